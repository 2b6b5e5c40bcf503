// Stand-in for Fabric Loader and the dedicated server's start: loads the mods, runs the server and its console.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class Main {
    private static boolean modsLoaded;
    private final MinecraftServer server;
    /** Every player who joined, kept after leaving so that joining again restores where they were. */
    private final Map<String, ServerPlayer> known = new HashMap<>();

    public Main(MinecraftServer server) {
        this.server = server;
    }

    /** Creates and initialises each "main" entrypoint of every fabric.mod.json, once per JVM. */
    public static synchronized void loadMods() throws Exception {
        if (modsLoaded) return;
        modsLoaded = true;
        for (URL url : Collections.list(Main.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                var entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
                // Only "main" entrypoints run here, while Fabric Loader on a dedicated server also
                // runs each mod's "server" entrypoints after them.
                if (entrypoints == null || !entrypoints.has("main")) continue;
                for (JsonElement entry : entrypoints.getAsJsonArray("main")) {
                    // An object entry's value is taken as a plain class name and its adapter is
                    // ignored, while Fabric Loader also accepts Class::member references and other
                    // language adapters.
                    String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                    ((ModInitializer) Class.forName(name).getDeclaredConstructor().newInstance()).onInitialize();
                }
            }
        }
    }

    /** Loads the mods, builds the server, registers the commands and fires SERVER_STARTED. */
    public static MinecraftServer startServer(Path worldDirectory) throws Exception {
        loadMods();
        MinecraftServer server = new MinecraftServer(worldDirectory);
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(),
                new CommandBuildContext(server.registryAccess()), Commands.CommandSelection.DEDICATED);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        return server;
    }

    public static void stopServer(MinecraftServer server) {
        // Nothing is saved and no player is disconnected between these two events, unlike a real
        // server stop.
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
    }

    /** Runs one console line: a console command, or {@code <Name> ...} for a player. */
    public void handle(String line) {
        line = line.strip();
        if (line.isEmpty()) return;
        if (!line.startsWith("<")) {
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
            return;
        }
        int close = line.indexOf('>');
        String name = line.substring(1, close);
        String rest = line.substring(close + 1).strip();
        ServerPlayer player = join(name);
        String[] words = rest.split(" ");
        switch (words[0]) {
            case "leave" -> server.getPlayerList().remove(player);
            case "lang" -> player.updateOptions(new ClientInformation(words[1]));
            case "attack" -> AttackBlockCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND,
                    blockPos(words), Direction.UP);
            case "use" -> UseBlockCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(blockPos(words)), Direction.UP, blockPos(words), false));
            default -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), rest);
        }
    }

    private static BlockPos blockPos(String[] words) {
        return new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
    }

    /** The online player of that name; a new one joins at the world spawn, a known one where they left. */
    public ServerPlayer join(String name) {
        ServerPlayer online = server.getPlayerList().getPlayerByName(name);
        if (online != null) return online;
        ServerPlayer player = known.computeIfAbsent(name, n -> {
            GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + n).getBytes(StandardCharsets.UTF_8)), n);
            ServerPlayer created = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
            BlockPos spawn = server.overworld().getLevelData().getRespawnData().pos();
            created.snapTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0, 0);
            return created;
        });
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    public static void main(String[] args) throws Exception {
        // The world folder is fixed here, while a real dedicated server takes it from level-name
        // in server.properties.
        MinecraftServer server = startServer(Path.of("world"));
        Main console = new Main(server);
        ConcurrentLinkedQueue<String> lines = new ConcurrentLinkedQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        reader.setDaemon(true);
        reader.start();
        System.out.println("Done! Type commands, or <Name> /command to act as player Name.");
        long next = System.nanoTime();
        while (server.isRunning()) {
            for (String line; server.isRunning() && (line = lines.poll()) != null; ) console.handle(line);
            long deadline = next + 50_000_000L;
            server.tickServer(() -> System.nanoTime() < deadline);
            next = deadline;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L);
            else next = System.nanoTime();
        }
        stopServer(server);
    }
}
