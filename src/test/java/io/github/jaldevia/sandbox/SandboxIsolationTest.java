/*
 * Boots a fresh TestServer for each test and checks that the sandbox overworld stays apart from
 * the real worlds. Its time and clock move only through SandboxTicker, and it gets no rain. Its
 * global events, clocks and entity or player lookups never reach the real side. An Observer stands
 * in for a player when distances are checked, mobs spawn and chunks are collected, and its storage
 * folders are deleted when the server stops. The last test also drives a bench run from a debug
 * command and reads the XP and monster counts from its English report.
 */
package io.github.jaldevia.sandbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.jaldevia.TestServer;
import io.github.jaldevia.bench.BenchManager;
import io.github.jaldevia.bench.BenchReport;
import io.github.jaldevia.bench.BenchRun;
import io.github.jaldevia.debug.DebugCommands;
import io.github.jaldevia.text.Lang;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.clock.PackedClockStates;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SandboxIsolationTest {
    private TestServer test;
    private ServerLevel real;
    private ServerLevel sandbox;

    @BeforeEach
    void start() throws Exception {
        test = new TestServer();
        real = test.server.overworld();
        sandbox = test.server.getLevel(Sandbox.OVERWORLD);
    }

    @AfterEach
    void stop() {
        // savedDataIsDeletedAfterTheServerStops closes the server itself, so close runs a second
        // time there.
        test.close();
    }

    @Test
    void ownTimePausedUnsentClockNoWeatherNoGlobalEvents() {
        ServerPlayer alex = test.player("Alex");
        // Start values for sandbox time, the sandbox clock and real time, compared after ticking.
        long time = sandbox.getGameTime(), clock = SandboxClock.get(test.server), realTime = real.getGameTime();
        test.server.getWeatherData().setRaining(true);
        // Five server ticks move real time by 5 but leave the sandbox time and clock unchanged.
        test.tick(5);
        assertEquals(List.of(realTime + 5, time, clock), List.of(real.getGameTime(), sandbox.getGameTime(), SandboxClock.get(test.server)));
        // One controlled tick advances both sandbox time and its clock by exactly 1.
        SandboxTicker.tick(sandbox);
        assertEquals(List.of(time + 1, clock + 1), List.of(sandbox.getGameTime(), SandboxClock.get(test.server)));
        // With rain turned on, the real world reports full rain (1) and the sandbox none (0).
        assertEquals(List.of(1F, 0F), List.of(real.getRainLevel(1F), sandbox.getRainLevel(1F)));

        // The first packet Alex received lists the real default clock but not the sandbox one.
        PackedClockStates packed = (PackedClockStates) alex.connection.sent().get(0);
        assertTrue(packed.clocks().containsKey(real.dimensionType().defaultClock().orElseThrow()));
        assertFalse(packed.clocks().containsKey(sandbox.dimensionType().defaultClock().orElseThrow()));

        alex.connection.sent().clear();
        BlockPos pos = new BlockPos(0, 64, 0);
        sandbox.globalLevelEvent(1023, pos, 0);
        real.globalLevelEvent(1023, pos, 0);
        // Only the real world's event reaches Alex; the sandbox event sends nothing.
        assertEquals(List.of(new ClientboundLevelEventPacket(1023, pos, 0, true)), alex.connection.sent());
    }

    @Test
    void entityAndPlayerLookupsStayApart() {
        ServerPlayer alex = test.player("Alex"), bob = test.player("Bob");
        bob.teleportTo(sandbox, 0.5, 64, 0.5, 0, 0);
        Entity inReal = spawn(real, EntityTypes.ZOMBIE, 0), inSandbox = spawn(sandbox, EntityTypes.MARKER, 0);
        Entity inNether = spawn(test.server.getLevel(Level.NETHER), EntityTypes.MARKER, 0);
        // Among real dimensions lookups still cross, so the overworld finds a Nether entity, and
        // the sandbox finds its own.
        assertSame(inNether, real.getEntityInAnyDimension(inNether.getUUID()));
        assertSame(inSandbox, sandbox.getEntityInAnyDimension(inSandbox.getUUID()));
        // Across the boundary each side gets null, for entities here and for players below.
        assertNull(real.getEntityInAnyDimension(inSandbox.getUUID()));
        assertNull(sandbox.getEntityInAnyDimension(inReal.getUUID()));
        assertSame(alex, real.getPlayerInAnyDimension(alex.getUUID()));
        assertNull(sandbox.getPlayerInAnyDimension(alex.getUUID()));
        assertSame(bob, sandbox.getPlayerInAnyDimension(bob.getUUID()));
    }

    @Test
    void observerAnswersSpawningAndDistanceChecksAndSpectatorsLoadNothing() {
        Sandbox.setObserver(sandbox, new Observer(sandbox, new Vec3(8.5, 64, 8.5), 10));
        ChunkMap map = sandbox.getChunkSource().chunkMap;
        // The observer at x 8.5 is about 22 blocks from x 30, inside 24, and about 31 from x 40,
        // outside it.
        assertTrue(map.anyPlayerCloseEnoughTo(new BlockPos(30, 64, 8), 24));
        assertFalse(map.anyPlayerCloseEnoughTo(new BlockPos(40, 64, 8), 24));
        // Spawning chunks are collected around the observer (chunk ticks count inhabited time).
        LevelChunk near = stone(1), far = stone(10);
        List<LevelChunk> spawning = new ArrayList<>();
        map.collectSpawningChunks(spawning);
        // Only chunk 1 is listed; chunk 10, 160 blocks out, is loaded but not collected.
        assertEquals(List.of(near), spawning);
        test.tick(1);
        // One server tick adds 1 to the listed chunk's inhabited time and nothing to the far one.
        assertEquals(List.of(1L, 0L), List.of(near.getInhabitedTime(), far.getInhabitedTime()));

        ServerPlayer watcher = test.player("Watcher"), walker = test.player("Walker");
        watcher.setGameMode(GameType.SPECTATOR);
        watcher.teleportTo(sandbox, 10_000, 64, 10_000, 0, 0);
        walker.teleportTo(sandbox, -10_000, 64, -10_000, 0, 0);
        test.tick(1);
        // 10,000 / 16 = 625, so the spectator's chunk stays unloaded while the walker's chunk at
        // -625 is loaded.
        assertNull(sandbox.getChunkSource().getChunkNow(625, 625));
        assertNotNull(sandbox.getChunkSource().getChunkNow(-625, -625));
    }

    @Test
    void savedDataIsDeletedAfterTheServerStops() {
        Path root = test.worldPath();
        // Storage folders of the three sandbox dimensions under the world folder.
        List<Path> folders = List.of(Sandbox.OVERWORLD, Sandbox.NETHER, Sandbox.END).stream()
                .map(key -> DimensionType.getStorageFolder(key, root)).toList();
        assertTrue(folders.stream().allMatch(Files::isDirectory));
        test.close();
        // After the server stops all three are gone, while the real Nether folder stays.
        assertTrue(folders.stream().noneMatch(Files::exists));
        assertTrue(Files.isDirectory(DimensionType.getStorageFolder(Level.NETHER, root)));
    }

    /** Issue 7: the five hooks joined to the game. */
    @Test
    void hooksCountXpAndMonstersFindTheObserverUseItsSpawnChunksAndTrackOncePerServerTick() {
        Observer observer = new Observer(sandbox, new Vec3(8.5, 64, 8.5), 10);
        Sandbox.setObserver(sandbox, observer);
        // The observer's player is nearest at (10, 10), about 2 blocks off and within 16; at (30,
        // 10) it is about 21.5 off, so null.
        assertSame(observer.player(), sandbox.getNearestPlayer(10, 64, 10, 16, null));
        assertNull(sandbox.getNearestPlayer(30, 64, 10, 16, null));
        test.tick(1);
        // 289 is a 17 by 17 square of chunks, eight chunks each way around the observer's chunk.
        assertEquals(289, sandbox.getChunkSource().getLastSpawnState().getSpawnableChunkCount());
        Sandbox.setObserver(sandbox, null);

        ServerPlayer bob = test.player("Bob");
        bob.teleportTo(sandbox, 0.5, 64, 0.5, 0, 0);
        // Marks the sandbox busy under this test object, so the server tick no longer ticks it and
        // only SandboxTicker does.
        Sandbox.setBusy(sandbox, this);
        test.tick(1);
        SandboxTicker.tick(sandbox);
        Entity marker = spawn(sandbox, EntityTypes.MARKER, 2);
        // This controlled tick falls in the same server tick as the one before the spawn, so
        // tracking does not run again and Bob can't see the marker yet.
        SandboxTicker.tick(sandbox);
        assertFalse(sandbox.getChunkSource().chunkMap.getPlayersSeeing(marker).contains(bob));
        test.tick(1); // a busy sandbox ticks only under control
        assertFalse(sandbox.getChunkSource().chunkMap.getPlayersSeeing(marker).contains(bob));
        SandboxTicker.tick(sandbox);
        // After a new server tick the next controlled tick runs tracking, and Bob sees the marker
        // two blocks away.
        assertTrue(sandbox.getChunkSource().chunkMap.getPlayersSeeing(marker).contains(bob));
        Sandbox.setBusy(sandbox, null);
        test.run("<Bob> leave");

        test.run("setblock 0 64 0 minecraft:hopper");
        test.run("/jaldevia debug runbox 0 64 0 2 65 2 0 64 0 0.5 64 0.5 1 1");
        // Waits up to 300 ticks until the bench run has moved past its placing phase.
        test.tickUntil(() -> BenchManager.active() != null && BenchManager.active().phase().compareTo(BenchRun.Phase.PLACING) > 0, 300);
        BlockPos pos = new BlockPos(1, 65, 1);
        // Runs once while the bench measures: a monster is spawned naturally at (1, 65, 1) and
        // each living entity in that block is killed.
        TestServer.onceMeasuring(sandbox, () -> {
            NaturalSpawner.spawnCategoryForPosition(MobCategory.MONSTER, sandbox, pos);
            // The zombie's death awards 5 experience.
            sandbox.getEntities(null, new AABB(pos), LivingEntity.class::isInstance)
                    .forEach(zombie -> ((LivingEntity) zombie).die(new DamageSource("generic")));
        });
        test.tickUntil(() -> BenchManager.active() == null, 3000);
        // The English report of the console's last result, joined into one string, one line per
        // component.
        String report = BenchReport.build(BenchManager.lastResult(DebugCommands.CONSOLE), Lang.Language.EN).stream()
                .map(Component::getString).collect(Collectors.joining("\n"));
        // One kill's 5 XP reads as 300 per hour and one zombie as 60, so the measured window is
        // scaled by 60 to an hour.
        assertTrue(report.contains("XP per hour: 300") && report.contains("Monsters spawned naturally"), report);
        assertTrue(report.contains("spawned per hour: Zombie 60") && report.contains("died per hour: Zombie 60"), report);
    }

    private LevelChunk stone(int chunkX) {
        // Flag 3 updates neighbours and sends the change to clients; setting the block loads the
        // chunk, which is then returned.
        sandbox.setBlock(new BlockPos(chunkX * 16, 64, 0), Blocks.STONE.defaultBlockState(), 3);
        return sandbox.getChunk(chunkX, 0);
    }

    private static Entity spawn(ServerLevel level, EntityType<?> type, double x) {
        // Created as by a command and placed at (x + 0.5, 64, 0.5), the middle of a block at y 64.
        Entity entity = type.create(level, EntitySpawnReason.COMMAND);
        entity.snapTo(x + 0.5, 64, 0.5, 0, 0);
        level.addFreshEntity(entity);
        return entity;
    }
}
