/*
 * Entry point of the mod: at class load it registers two chunk ticket types under its own
 * namespace, and on initialization it loads the config, hands it to the language and benchmark
 * subsystems, and hooks command registration and server lifecycle events.
 */
package io.github.jaldevia;

import io.github.jaldevia.bench.BenchManager;
import io.github.jaldevia.bench.Wand;
import io.github.jaldevia.command.JaldeViaCommand;
import io.github.jaldevia.debug.RealCounter;
import io.github.jaldevia.sandbox.Sandbox;
import io.github.jaldevia.sandbox.SandboxClock;
import io.github.jaldevia.text.Lang;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.TicketType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JaldeVia implements ModInitializer {

    public static final String MOD_ID = "jaldevia";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public static final TicketType OBSERVER_TICKET =
            Registry.register(BuiltInRegistries.TICKET_TYPE, id("observer"), new TicketType(0, 14));
    public static final TicketType REGION_TICKET =
            Registry.register(BuiltInRegistries.TICKET_TYPE, id("region"), new TicketType(0, 2));

    @Override
    public void onInitialize() {
        // Loaded first because the next two calls read values from it; load() has already clamped
        // the tick budget.
        JaldeViaConfig config = JaldeViaConfig.load();
        Lang.load(config.consoleLanguage);
        BenchManager.init(config);
        Wand.init();
        RealCounter.init();

        CommandRegistrationCallback.EVENT.register((dispatcher, access, environment) -> JaldeViaCommand.register(dispatcher));
        ServerLifecycleEvents.SERVER_STARTED.register(SandboxClock::onServerStarted);
        // Sandboxes are cleared while the server is still stopping, and their saved data is
        // removed only once it has fully stopped.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> Sandbox.clearAll());
        ServerLifecycleEvents.SERVER_STOPPED.register(Sandbox::deleteSavedData);

        LOGGER.info("JaldeVia loaded");
    }

    /**
     * Namespaces a path under MOD_ID; the ticket fields above call it during static
     * initialization.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
