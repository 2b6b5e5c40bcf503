// Stand-in for Fabric Loader's main entrypoint, run once at start.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
