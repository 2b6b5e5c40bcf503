package io.github.jaldevia;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Marker;

import io.github.jaldevia.bench.BenchManager;
import io.github.jaldevia.bench.BenchRun;

import standin.Main;

/**
 * A stand-in server with the mod loaded, started through the same code as the console, for tests
 * that type commands and tick it themselves.
 */
public final class TestServer implements AutoCloseable {
    public final MinecraftServer server;
    private final Main console;

    public TestServer() throws Exception {
        // Debug commands are registered in a development environment.
        System.setProperty("fabric.development", "true");
        server = Main.startServer(Files.createTempDirectory("world"));
        console = new Main(server);
    }

    /** A console line: a command, or "<Name> ..." for a player (who joins on first use). */
    public void run(String line) {
        console.handle(line);
    }

    public ServerPlayer player(String name) {
        return console.join(name);
    }

    /** A player who may use every command. */
    public ServerPlayer op(String name) {
        run("op " + name);
        return player(name);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer(() -> false);
    }

    /** Ticks until the condition holds; fails after {@code maxTicks}. */
    public void tickUntil(java.util.function.BooleanSupplier condition, int maxTicks) {
        for (int i = 0; i < maxTicks && !condition.getAsBoolean(); i++) tick(1);
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached in " + maxTicks + " ticks");
    }

    /** Every message the player received, as plain text, oldest first. */
    public static List<String> messages(ServerPlayer player) {
        return player.connection.sent().stream().filter(Component.class::isInstance)
                .map(message -> ((Component) message).getString()).toList();
    }

    /** The player's messages, joined by new lines, and forgotten. */
    public static String take(ServerPlayer player) {
        String text = String.join("\n", messages(player));
        player.connection.sent().clear();
        return text;
    }

    /** Runs the action on the first sandbox tick of the trial, from an entity ticking in the sandbox. */
    public static void onceMeasuring(ServerLevel sandbox, Runnable action) {
        atMeasuringTick(sandbox, 1, action);
    }

    /** Runs the action on the given sandbox tick of measuring (1 is the first), before that tick's checks. */
    public static void atMeasuringTick(ServerLevel sandbox, int tick, Runnable action) {
        Marker hook = new Marker(EntityTypes.MARKER, sandbox) {
            int seen;

            @Override
            public void tick() {
                if (BenchManager.active().phase() == BenchRun.Phase.MEASURE && ++seen == tick) action.run();
            }
        };
        hook.snapTo(1.5, 66, 1.5, 0, 0);
        sandbox.addFreshEntity(hook);
    }

    @Override
    public void close() {
        Main.stopServer(server);
    }

    public Path worldPath() {
        return server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT);
    }
}
