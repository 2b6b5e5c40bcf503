/*
 * Drives complete benchmark runs of a small hopper, chest and stone farm through the console and
 * checks both ends of each run. startAndPlace builds the farm in the real overworld and starts a
 * test with the given arguments. Once the PLACING phase is over, it compares blocks, container
 * slots, the zombie, scheduled block ticks and time between the real level and the sandbox. finish
 * ticks until no run is active, then checks the stored result, the emptied boss bar and a sandbox
 * cleared of blocks, entities and ticks. Each test opens its own server, so runs and results do
 * not carry over between tests.
 */
package io.github.jaldevia.bench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.jaldevia.TestServer;
import io.github.jaldevia.sandbox.Sandbox;
import io.github.jaldevia.sandbox.SandboxClock;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.ticks.ScheduledTick;

import org.junit.jupiter.api.Test;

class BenchRunTest {
    /**
     * The farm's selection covers x 2..4, y 64..65 and z 2..4, which is 18 blocks. It is also the
     * area in which entities and scheduled ticks are compared.
     */
    private static final BoundingBox BOX = new BoundingBox(2, 64, 2, 4, 65, 4);
    private static final BlockPos HOPPER = new BlockPos(2, 64, 2), CHEST = new BlockPos(4, 64, 2), STONE = new BlockPos(3, 64, 3);
    private static final Item BONE = Item.byName("bone"), COBBLE = Item.byName("cobblestone");

    @Test
    void idealRunWithOutputReportsToTheOwnerAndLeavesTheSandboxEmpty() throws Exception {
        try (TestServer test = new TestServer()) {
            ServerPlayer alex = test.op("Alex");
            BenchRun run = startAndPlace(test, "custom 1 1 0", "<Alex> /jaldevia output add 2 64 2");
            // Counted once in the 1-minute trial: 5 a minute is 300 an hour; the 3 captured bones go in warm-up.
            TestServer.onceMeasuring(run.sandbox(), () -> container(run.sandbox(), HOPPER).setItem(1, new ItemStack(BONE, 5)));
            finish(test, run);
            // The last message sent carries the click that repeats the test. Its third number is
            // 5, although the run was started with 0.
            List<Object> sent = alex.connection.sent();
            assertEquals(new ClickEvent.RunCommand("/jaldevia start custom 1 1 5"),
                    ((Component) sent.get(sent.size() - 1)).getStyle().getClickEvent());
            String report = TestServer.take(alex);
            // An ideal run with one output container lists the bone rate, the output count and the
            // mode, and has no mob-spawn section.
            assertTrue(report.contains("JaldeVia report") && report.contains("Bone: 300 /h"), report);
            assertTrue(report.contains("Outputs: 1 containers") && report.contains("Mode: ideal"), report);
            assertFalse(report.contains("Mobs spawned"), report);
        }
    }

    @Test
    void realisticRunWithoutOutputCountsGainsAndTellsTheOfflineOwnerOnJoining() throws Exception {
        try (TestServer test = new TestServer()) {
            ServerPlayer alex = test.op("Alex");
            // The glass lies far outside the selection and is placed before the start, so the next
            // line shows that a realistic run copies the surroundings too.
            BenchRun run = startAndPlace(test, "custom 1 1 0 realistic", "setblock 40 70 -30 minecraft:glass");
            assertSame(Blocks.GLASS, run.sandbox().getBlockState(new BlockPos(40, 70, -30)).getBlock()); // surroundings too
            // Slots 0..25 already hold cobblestone, so filling slot 26 leaves the chest full. 64
            // bones in the one-minute trial give 64 × 60 = 3,840 an hour. The cobblestone that was
            // present before the start is not counted as a gain.
            TestServer.onceMeasuring(run.sandbox(), () -> container(run.sandbox(), CHEST).setItem(26, new ItemStack(BONE, 64)));
            test.run("<Alex> leave");
            // Messages received before going offline are dropped, so what arrives on rejoining can
            // be compared exactly.
            TestServer.take(alex);
            finish(test, run);
            // test.player makes the owner rejoin. The only text waiting is the notice; the full
            // report comes from /jaldevia result.
            assertEquals("Your JaldeVia test has finished. Click to see the report.", TestServer.take(test.player("Alex")));
            test.run("<Alex> /jaldevia result");
            String report = TestServer.take(alex);
            assertTrue(report.contains("Bone: 3,840 /h") && !report.contains("Cobblestone"), report);
            assertTrue(report.contains("1 output containers were full, e.g. at 4 64 2"), report);
            assertTrue(report.contains("1 entities (players, ender pearls) were not copied"), report);
        }
    }

    @Test
    void lagFailureOnTheLastMeasuringTickRecordsNoTrial() throws Exception {
        try (TestServer test = new TestServer()) {
            ServerPlayer alex = test.op("Alex");
            // 400 warm-up and 1,200 measuring ticks: the eighth lag window closes on the trial's last tick.
            BenchRun run = startAndPlace(test, "custom 1 1 20");
            // The limit lives in the shared config, so the old value is kept and put back in the
            // finally block. Without that, later runs on this server would see -1.
            int limit = BenchManager.config().maxSandboxTickMs;
            // The action runs before that tick's checks. Setting -1 on the last measuring tick
            // makes any tick exceed the limit exactly when the final lag window is evaluated.
            TestServer.atMeasuringTick(run.sandbox(), 1200, () -> BenchManager.config().maxSandboxTickMs = -1);
            try {
                test.tickUntil(() -> BenchManager.active() == null, 3000);
            } finally {
                BenchManager.config().maxSandboxTickMs = limit;
            }
            assertEquals("error.too_laggy", run.failure().key());
            // The failure lands before the trial is recorded, so no result is kept although all
            // measuring ticks ran.
            assertEquals(List.of(), run.results());
            assertTrue(TestServer.take(alex).contains("more than the limit of -1 ms"));
        }
    }

    /** Builds the farm, selects it as Alex and starts the test; checks the copy once PLACING is over. */
    private static BenchRun startAndPlace(TestServer test, String args, String... extra) throws Exception {
        ServerLevel real = test.server.overworld();
        List<String> lines = new ArrayList<>(List.of("setblock 2 64 2 minecraft:hopper", "setblock 4 64 2 minecraft:chest",
                "setblock 3 64 3 minecraft:stone", "<Alex> /jaldevia pos1 2 64 2", "<Alex> /jaldevia pos2 4 65 4"));
        lines.addAll(List.of(extra));
        lines.forEach(test::run);
        // The hopper gets 3 bones and the chest 26 full stacks, with slot 26 left free. This gives
        // the copy contents to compare, and gives a test room to fill the chest.
        container(real, HOPPER).setItem(0, new ItemStack(BONE, 3));
        for (int slot = 0; slot < 26; slot++) container(real, CHEST).setItem(slot, new ItemStack(COBBLE, 64));
        Entity zombie = EntityTypes.ZOMBIE.create(real, EntitySpawnReason.COMMAND);
        zombie.snapTo(3.5, 65, 3.5, 0, 0);
        real.addFreshEntity(zombie);
        // A stone tick due 100,000 ticks ahead stays pending throughout, so exactly one scheduled
        // tick is expected in the copy.
        real.getBlockTicks().schedule(new ScheduledTick<>(Blocks.STONE, STONE, real.getGameTime() + 100_000, 0));
        ServerPlayer alex = test.player("Alex");
        test.tick(20);
        // Game time and the source clock are read right before the start command is typed, with no
        // tick in between.
        long time = real.getGameTime(), clock = SandboxClock.sourceClockTime(real, -1);
        test.run("<Alex> /jaldevia start " + args);
        BenchRun run = BenchManager.runOf(alex.getUUID());
        // tickUntil throws if the run has not passed PLACING within 300 ticks, so a stalled copy
        // fails instead of hanging.
        test.tickUntil(() -> run.phase().compareTo(BenchRun.Phase.PLACING) > 0, 300);

        ServerLevel sandbox = run.sandbox();
        // Even after the placing ticks, the sandbox's game time and clock equal the real values
        // read just before start.
        assertEquals(List.of(time, clock), List.of(sandbox.getGameTime(), SandboxClock.get(test.server)));
        for (BlockPos pos : positions()) {
            assertSame(real.getBlockState(pos).getBlock(), sandbox.getBlockState(pos).getBlock(), pos.toString());
        }
        for (BlockPos pos : List.of(HOPPER, CHEST)) {
            for (int slot = 0; slot < container(real, pos).getContainerSize(); slot++) {
                // Slots are compared by toString, which shows both the count and the item.
                assertEquals(container(real, pos).getItem(slot).toString(), container(sandbox, pos).getItem(slot).toString());
            }
        }
        // Only zombies are selected, so other entities in the box do not affect this check. The
        // zombie's exact position must survive the copy.
        assertEquals(List.of(zombie.position()), sandbox.getEntities(null, AABB.of(BOX), e -> e.getType() == EntityTypes.ZOMBIE)
                .stream().map(Entity::position).toList());
        assertEquals(ticks(real), ticks(sandbox));
        assertEquals(1, ticks(sandbox).size());
        assertTrue(bossBar(run).getPlayers().contains(alex));
        return run;
    }

    /** Ticks to the end; the result is stored, the bar gone, and the sandbox area empty. */
    private static void finish(TestServer test, BenchRun run) throws Exception {
        // tickUntil throws if a run is still active after 3,000 ticks.
        test.tickUntil(() -> BenchManager.active() == null, 3000);
        assertSame(run, BenchManager.lastResult(run.ownerId()));
        assertEquals(1, run.results().size());
        assertTrue(bossBar(run).getPlayers().isEmpty());
        ServerLevel sandbox = run.sandbox();
        // Every chunk the snapshot copied must be empty again. The whole sandbox level, not only
        // the box, must hold no entity.
        for (ChunkPos chunk : run.snapshot().copiedChunks()) assertTrue(Sandbox.isEmpty(sandbox.getChunk(chunk.x(), chunk.z())));
        assertFalse(sandbox.getAllEntities().iterator().hasNext());
        assertEquals(List.of(), ticks(sandbox));
    }

    private static Container container(ServerLevel level, BlockPos pos) {
        // The same helper reads the chest or hopper in either the real farm or its copy, depending
        // on the level passed.
        return HopperBlockEntity.getContainerAt(level, pos);
    }

    @SuppressWarnings("unchecked")
    private static List<ScheduledTick<Block>> ticks(ServerLevel level) {
        // The cast relies on the level's block-tick container implementing TickCollector. The call
        // lists the scheduled block ticks inside BOX, and these lists are compared between the
        // real level and the sandbox.
        return ((TickCollector<Block>) level.getBlockTicks()).jaldevia$collect(BOX);
    }

    private static List<BlockPos> positions() {
        List<BlockPos> all = new ArrayList<>();
        // Walks BOX inclusively on every axis: 3 × 2 × 3 = 18 positions.
        for (int x = BOX.minX(); x <= BOX.maxX(); x++)
            for (int y = BOX.minY(); y <= BOX.maxY(); y++)
                for (int z = BOX.minZ(); z <= BOX.maxZ(); z++) all.add(new BlockPos(x, y, z));
        return all;
    }

    private static ServerBossEvent bossBar(BenchRun run) throws ReflectiveOperationException {
        // bossBar is a private field of BenchRun, read here by reflection; renaming the field
        // makes this helper throw NoSuchFieldException.
        Field field = BenchRun.class.getDeclaredField("bossBar");
        field.setAccessible(true);
        return (ServerBossEvent) field.get(run);
    }
}
