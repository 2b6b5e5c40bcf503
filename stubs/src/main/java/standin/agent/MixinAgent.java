// Stand-in for Fabric Loader's mixin start: applies the mod's mixin configs to the stand-in's net/minecraft classes.
package standin.agent;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent {
    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.SERVER);
        Enumeration<URL> modJsons = ClassLoader.getSystemClassLoader().getResources("fabric.mod.json");
        while (modJsons.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(modJsons.nextElement().openStream(), StandardCharsets.UTF_8)) {
                JsonElement mixins = JsonParser.parseReader(reader).getAsJsonObject().get("mixins");
                if (mixins == null) continue;
                for (JsonElement entry : mixins.getAsJsonArray()) {
                    // An entry is the config's name, or an object naming it under "config".
                    JsonElement config = entry.isJsonObject() ? entry.getAsJsonObject().get("config") : entry;
                    // An entry's "environment" key is ignored, so every config is added, unlike
                    // Fabric Loader, which skips configs for the other side.
                    Mixins.addConfiguration(config.getAsString());
                }
            }
        }
        AgentMixinService.phaseConsumer.accept(MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = AgentMixinService.transformerFactory().createTransformer();
        MixinExtrasBootstrap.init();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
                                    byte[] bytes) {
                // Only net/minecraft/ classes reach Mixin, unlike Fabric Loader, which offers
                // Mixin every class its loader defines.
                if (loader == null || redefined != null || name == null || !name.startsWith("net/minecraft/")) return null;
                try {
                    String className = name.replace('/', '.');
                    return transformer.transformClassBytes(className, className, bytes);
                } catch (Throwable t) {
                    // The JVM drops exceptions thrown here silently.
                    System.err.println("Mixin transformation of " + name + " failed:");
                    t.printStackTrace();
                    return null;
                }
            }
        });
    }
}
