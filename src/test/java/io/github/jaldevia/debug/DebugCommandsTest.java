/*
 * Checks the /jaldevia debug subcommands on one server shared by every test in the class, using
 * one operator player and the console. The ann helper types a debug line as that player and
 * returns her messages. console swaps System.out for a buffer while the console runs a line,
 * because console feedback is printed rather than sent as chat. Tests put their farms at separate
 * coordinates and undo config changes in finally blocks, since blocks, entities, stored results
 * and the config persist between tests.
 */
package io.github.jaldevia.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.github.jaldevia.TestServer;
import io.github.jaldevia.bench.BenchManager;
import io.github.jaldevia.bench.BenchRun;
import io.github.jaldevia.sandbox.Sandbox;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DebugCommandsTest {
    private static TestServer test;
    private static ServerPlayer ann;
    private static ServerLevel world;

    @BeforeAll
    static void start() throws Exception {
        test = new TestServer();
        ann = test.op("Ann");
        world = test.server.overworld();
    }

    @AfterAll
    static void stop() {
        test.close();
    }

    /** Ann types {@code /jaldevia debug <line>}; returns what she was told. */
    private static String ann(String line) {
        TestServer.take(ann);
        test.run("<Ann> /jaldevia debug " + line);
        return TestServer.take(ann);
    }

    /** The console types {@code /jaldevia debug <line>}; returns its feedback. */
    private static String console(String line) {
        // System.out is restored in finally, so printing still works for later tests even if the
        // command throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // With autoflush on, each printed line reaches the buffer before the buffer is read.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            test.run("/jaldevia debug " + line);
        } finally {
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    private static <T extends Entity> T spawn(EntityType<T> type, ServerLevel level, double x, double y, double z) {
        T entity = type.create(level, EntitySpawnReason.COMMAND);
        entity.snapTo(x, y, z, 0, 0);
        level.addFreshEntity(entity);
        return entity;
    }

    @Test
    void buildThenBlocksListsTheFarm() {
        // The cactus scenario built at 0 64 0 covers x 0..4, y 64..66 and z 0..4, which is 5 × 3 ×
        // 5 blocks.
        assertEquals("Built cactus from 0, 64, 0 to 4, 66, 4", ann("build cactus 0 64 0"));
        spawn(EntityTypes.ZOMBIE, world, 2.5, 65, 2.5);
        String dump = ann("blocks 0 64 0 4 66 4");
        // The dump lists some blocks by position, marks block entities with BE, gives per-block
        // counts and names each entity in the box.
        for (String line : new String[] {"  2, 64, 2 Block{minecraft:sand}", "  2, 65, 2 Block{minecraft:cactus}",
                "  BE 1, 64, 2 Block{minecraft:hopper}", "  4 x Block{minecraft:hopper}", "  1 x Block{minecraft:cactus}",
                "  36 x Block{minecraft:glass}", "  1 x Block{minecraft:cobblestone}", "  entity Zombie["}) {
            assertTrue(dump.contains(line), line + " in\n" + dump);
        }
        // glass shows in the counts only
        assertFalse(dump.contains(", 64, 0 Block{minecraft:glass}"), dump);
    }

    @Test
    void runQueuesAPlayersTestWhoseReportResultShows() {
        ServerPlayer runner = test.op("Runner");
        test.run("<Runner> /jaldevia debug build cactus 32 64 0");
        TestServer.take(runner);
        test.run("<Runner> /jaldevia debug result");
        // Before any run, result has nothing stored for this player.
        assertEquals("No result yet", TestServer.take(runner));
        test.run("<Runner> /jaldevia debug run cactus 32 64 0 1 1 5");
        // The typed 1 1 5 becomes one trial of 1,200 ticks. The AFK spot and the 4 outputs are not
        // typed, so run takes them from the built scenario.
        assertTrue(TestServer.take(runner).startsWith("Queued cactus test (1 x 1200 ticks, afk (34.5, 65.0, -3.5), outputs 4"));
        test.tickUntil(() -> BenchManager.lastResult(runner.getUUID()) != null, 3000);
        test.run("<Runner> /jaldevia debug result");
        String report = TestServer.take(runner);
        assertTrue(report.contains("JaldeVia report") && report.contains("Test: 1 trials")
                && report.contains("Farm: 5 × 3 × 5"), report);
    }

    @Test
    void runboxStopAndResultUseTheConsoleSlot() {
        test.run("setblock 64 64 0 minecraft:chest");
        // An earlier test on this shared server may have left a console result, so completion is
        // detected by the stored result becoming a different object.
        BenchRun before = BenchManager.lastResult(DebugCommands.CONSOLE);
        // The first six numbers are the box corners, giving 3 × 2 × 3 blocks as the report later
        // shows. The chest placed just before sits at one corner.
        assertTrue(console("runbox 64 64 0 66 65 2 64 64 0 65.5 65 -2 1 1").startsWith("Queued box test, queue position"));
        test.tickUntil(() -> BenchManager.lastResult(DebugCommands.CONSOLE) != before, 5000);
        BenchRun done = BenchManager.lastResult(DebugCommands.CONSOLE);
        // Console runs are stored under DebugCommands.CONSOLE, with Server as the owner name.
        assertEquals("Server", done.ownerName());
        String report = console("result");
        assertTrue(report.contains("JaldeVia report") && report.contains("Farm: 3 × 2 × 3"), report);
        // a player's runbox is the console's too
        assertTrue(ann("runbox 64 64 0 66 65 2 64 64 0 65.5 65 -2 1 1").startsWith("Queued box test"));
        // The player's runbox went to the console slot, so the console can stop it. A second stop
        // finds nothing.
        assertTrue(console("stop").startsWith("Stopped the console test"));
        assertTrue(console("stop").startsWith("No console test running"));
    }

    @Test
    void realcountReportsPerHourUntilStopped() {
        ann("build cactus 0 64 32");
        assertTrue(ann("realcount start cactus 0 64 32").startsWith("Counting cactus in the real world from game time "));
        // The cactus build places a hopper at 1 64 34, the same offset as the block entity at 1 64
        // 2 in the build at the origin.
        Container hopper = (Container) world.getBlockEntity(new BlockPos(1, 64, 34));
        hopper.setItem(0, new ItemStack(Item.byName("cactus"), 5));
        LivingEntity zombie = spawn(EntityTypes.ZOMBIE, world, 2.5, 65, 34.5);
        // The zombie spawns and dies inside the box, so it counts once as spawned and once as
        // died.
        zombie.die(new DamageSource("generic"));
        spawn(EntityTypes.ZOMBIE, world, 2.5, 65, 60.5); // outside the box and its 8-block margin
        // A rate per hour is count × 72,000 / 100 ticks: 5 cactus give 3,600 and one zombie gives
        // 720.
        test.tick(100);
        assertEquals("Real world over 100 ticks (per hour):\n  item minecraft:cactus: 3600.0 (5 total)"
                + "\n  spawned minecraft:zombie: 720.0 (1 total)\n  died minecraft:zombie: 720.0 (1 total)",
                ann("realcount stop"));
        assertEquals("Not counting", ann("realcount stop"));
        assertEquals("Counting box in the real world", ann("realcount box 0 64 32 4 66 36"));
        hopper.setItem(0, new ItemStack(Item.byName("cactus"), 2)); // a loss is not reported
        test.tick(10);
        // When nothing is gained in the 10 ticks, only the header remains.
        assertEquals("Real world over 10 ticks (per hour):", ann("realcount stop"));
    }

    @Test
    void structuresAndVillagersListBothWorlds() {
        // A test structure is registered so that a start and a reference can be put into the chunk
        // holding 200 70 200.
        Structure tower = Registry.register(test.server.registryAccess().lookupOrThrow(Registries.STRUCTURE),
                Identifier.fromNamespaceAndPath("test", "tower"), new Structure());
        ChunkAccess chunk = world.getChunk(new BlockPos(200, 70, 200));
        chunk.setStartForStructure(tower, new StructureStart(tower, chunk.getPos(), new BoundingBox(196, 64, 196, 204, 80, 204)));
        chunk.addReferenceForStructure(tower, chunk.getPos().pack());
        String text = ann("structures 200 70 200");
        // 200 >> 4 = 12, so the chunk is [12, 12]. The real level shows the reference, the start
        // with its box, and a piece at the queried position.
        assertTrue(text.contains("minecraft:overworld chunk [12, 12]:\n  reference test:tower -> [[12, 12]]\n"
                + "  start test:tower box BoundingBox[minX=196, minY=64, minZ=196, maxX=204, maxY=80, maxZ=204]\n"
                + "  piece at pos: BoundingBox[minX=196"), text);
        // The sandbox overworld is listed for the same chunk but has no piece there.
        assertTrue(text.contains("jaldevia:sandbox_overworld chunk [12, 12]:\n  piece at pos: none"), text);

        spawn(EntityTypes.VILLAGER, world, 50.5, 64, 50.5);
        spawn(EntityTypes.ZOMBIE, world, 60.5, 64, 48.5);
        spawn(EntityTypes.VILLAGER, world, 80.5, 64, 48.5); // beyond 16 blocks
        text = ann("villagers 48 64 48");
        // Both the real overworld and the sandbox overworld are reported, each with its game time.
        assertTrue(text.contains("minecraft:overworld (gameTime ") && text.contains("jaldevia:sandbox_overworld (gameTime "), text);
        assertTrue(text.contains("  villager 50, 64, 50 sleeping=false panic=false"), text);
        assertTrue(text.contains("  zombie (60.5, 64.0, 48.5) alive=true"), text);
        // Splitting on "villager " counts exactly one match: the villager at 50 64 50. The zombie
        // 12.5 blocks away is listed with its exact position and alive flag.
        assertEquals(1, text.split("villager ").length - 1, text);
    }

    @Test
    void playertestRunsEveryPlayerCommand() {
        ann("build cactus 96 64 48");
        String text = ann("playertest 96 64 48");
        // Each player command that succeeds adds a line starting "ok: /jaldevia". Seventeen are
        // expected, and none may report FAILED.
        assertEquals(17, text.lines().filter(line -> line.startsWith("ok: /jaldevia")).count(), text);
        assertFalse(text.contains("FAILED"), text);
        assertTrue(text.contains("Inventory slot 0: 1 minecraft:blaze_rod, selection "
                + "BoundingBox[minX=96, minY=64, minZ=48, maxX=100, maxY=66, maxZ=52]"), text);
        // The fake player is fetched with the profile JaldeViaTester and UUID(1, 2). Its selection
        // still holds 4 outputs, and it has no run.
        FakePlayer tester = FakePlayer.get(world, new GameProfile(new UUID(1, 2), "JaldeViaTester"));
        assertEquals(4, BenchManager.selection(tester).outputs().size());
        assertEquals(null, BenchManager.runOf(tester.getUUID()));
    }

    @Test
    void sandboxAndIsolationInspectTheSandboxes() {
        String text = ann("sandbox");
        for (String name : new String[] {"overworld", "nether", "end"}) {
            // Each of the three sandbox dimensions must report a busy flag.
            assertTrue(text.contains("jaldevia:sandbox_" + name + ": busy="), text);
        }
        assertTrue(text.contains("\nweather raining=false rainTime=") && text.contains("\nsandbox clock="), text);
        assertFalse(text.contains("missing"), text);

        ServerLevel sandbox = test.server.getLevel(Sandbox.OVERWORLD);
        // A marker in the sandbox gives the isolation check an entity to look up from both sides.
        Entity marker = spawn(EntityTypes.MARKER, sandbox, 0.5, 64, 0.5);
        text = ann("isolation");
        // The marker is discarded before the assertion, so it is gone even if the check fails.
        marker.discard();
        assertTrue(text.startsWith("isolation: real->sandbox lookup leaks=false, sandbox->real lookup leaks=false "
                + "(checked with Marker["), text);
    }

    @Test
    void refusesUnknownScenariosAndNonGamemasters() {
        for (String line : new String[] {"build nope 0 64 0", "run nope 0 64 0 1 1 5", "realcount start nope 0 64 0"}) {
            // All three subcommands that take a scenario reject an unknown name with the same
            // words.
            assertTrue(ann(line).contains("Unknown scenario"), line);
        }
        ServerPlayer bob = test.player("Bob");
        BenchManager.config().allowEveryone = true;
        try {
            // With allowEveryone a non-operator gets help, but each debug subcommand below fails
            // to parse, so debug stays with operators.
            test.run("<Bob> /jaldevia help");
            assertFalse(TestServer.take(bob).isEmpty());
            for (String line : new String[] {"sandbox", "build cactus 0 64 0", "stop"}) {
                test.run("<Bob> /jaldevia debug " + line);
                String text = TestServer.take(bob);
                assertTrue(text.startsWith("Incorrect argument for command"), text);
            }
        } finally {
            BenchManager.config().allowEveryone = false;
        }
    }
}
