/*
 * Exercises the commands that start, queue, stop, inspect and watch tests, by typing them as
 * players and reading the replies, the queue and the stored results in BenchManager. A fresh
 * server is started before each test and closed after it, because runs, queue entries and results
 * outlive a single command. farm builds and selects a one-chest farm for an operator, and started
 * also launches a test on it. refused checks both the reply and that no run was registered for the
 * player.
 */
package io.github.jaldevia.command;

import static org.junit.jupiter.api.Assertions.*;

import io.github.jaldevia.TestServer;
import io.github.jaldevia.bench.BenchManager;
import io.github.jaldevia.bench.BenchRun;
import io.github.jaldevia.sandbox.Sandbox;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TestLifecycleCommandsTest {
    private TestServer test;

    @BeforeEach
    void start() throws Exception {
        test = new TestServer();
    }

    @AfterEach
    void stop() {
        test.close();
    }

    private String say(String name, String line) {
        ServerPlayer player = test.player(name);
        TestServer.take(player);
        test.run("<" + name + "> " + line);
        return TestServer.take(player);
    }

    /** An operator with a 3×2×3 farm holding a chest selected at x..x+2 64..65 2..4. */
    private ServerPlayer farm(String name, int x) {
        ServerPlayer player = test.op(name);
        test.run("setblock " + x + " 64 2 minecraft:chest");
        say(name, "/jaldevia pos1 " + x + " 64 2");
        say(name, "/jaldevia pos2 " + (x + 2) + " 65 4");
        return player;
    }

    private ServerPlayer started(String name, int x) {
        ServerPlayer player = farm(name, x);
        // custom 1 1 0 asks for one trial of one minute. The run waits in the queue until a tick
        // makes it active.
        assertTrue(say(name, "/jaldevia start custom 1 1 0").contains("Test started"));
        return player;
    }

    private void refused(String name, String line, String words) {
        String reply = say(name, line);
        assertTrue(reply.contains(words), reply);
        // runOf covers queued runs as well as the active one, so a refused start must leave
        // neither.
        assertNull(BenchManager.runOf(test.player(name).getUUID()));
    }

    private BenchRun result(ServerPlayer player) {
        return BenchManager.lastResult(player.getUUID());
    }

    @Test
    void startRefusesSelectionsItCannotTest() {
        test.op("Ann");
        refused("Ann", "/jaldevia start", "Set both corners");
        say("Ann", "/jaldevia pos1 0 -60 0");
        say("Ann", "/jaldevia pos2 200 200 200");
        // 201 × 261 × 201 = 10,544,661 blocks, far above the 1,000,000 allowed.
        refused("Ann", "/jaldevia start", "at most 1,000,000 are allowed");
        say("Ann", "/jaldevia pos1 0 300 0");
        say("Ann", "/jaldevia pos2 1 320 1");
        // The top corner at Y 320 lies above the allowed range.
        refused("Ann", "/jaldevia start", "between Y -64 and Y 319");
        say("Ann", "/jaldevia pos1 5000 64 5000");
        say("Ann", "/jaldevia pos2 5001 64 5001");
        // The chunks around 5000 5000 were never loaded on this fresh server.
        refused("Ann", "/jaldevia start", "not loaded");
        farm("Ann", 0);
        // Three trials of 481 minutes make 1,443 minutes, which is over the 1,440 limit even
        // though each trial alone is under it.
        refused("Ann", "/jaldevia start custom 3 481 0", "at most 1,440 are allowed");
        test.player("Ann").teleportTo(test.server.getLevel(Level.NETHER), 0.5, 64, 0.5, 0, 0);
        // The selection stays in the overworld while the player now stands in the nether.
        refused("Ann", "/jaldevia start quick", "another dimension");
        say("Ann", "/jaldevia afk 300.5 64.0 4.0");
        refused("Ann", "/jaldevia start quick", "more than 256 blocks away");
        say("Ann", "/jaldevia afk 258.5 64.0 4.0");
        // With an AFK spot within range, the quick start goes through although the player is still
        // in the nether.
        assertTrue(say("Ann", "/jaldevia start quick").contains("Test started"));

        // A selection inside the sandbox dimension itself is refused.
        test.op("Bob").teleportTo(test.server.getLevel(Sandbox.OVERWORLD), 0.5, 64, 0.5, 0, 0);
        say("Bob", "/jaldevia pos1 0 64 0");
        say("Bob", "/jaldevia pos2 1 64 1");
        refused("Bob", "/jaldevia start", "cannot be tested");
    }

    @Test
    void startRefusesASecondTestAndAFullQueue() {
        ServerPlayer ann = started("Ann", 0);
        assertTrue(say("Ann", "/jaldevia start custom 1 1 0").contains("already have a test"));
        // The first run is still queued, because no tick has passed since it was started.
        assertEquals(1, BenchManager.queued().size());
        farm("Bob", 4);
        // maxQueuedTests is shared config, so the finally block puts back 5.
        BenchManager.config().maxQueuedTests = 1;
        try {
            refused("Bob", "/jaldevia start custom 1 1 0", "queue is full (1 tests)");
        } finally {
            BenchManager.config().maxQueuedTests = 5;
        }
        // The refused start left the first owner's run alone at the head of the queue.
        assertSame(ann.getUUID(), BenchManager.queued().get(0).ownerId());
    }

    @Test
    void queueListsTheRunningAndTheWaitingTests() {
        test.op("Ann");
        assertTrue(say("Ann", "/jaldevia queue").contains("No tests running or waiting"));
        started("Ann", 0);
        // One tick moves the first run from the queue to running, so the second start is queued at
        // place 1.
        test.tick(1);
        farm("Bob", 4);
        assertTrue(say("Bob", "/jaldevia start custom 1 1 0").contains("Queued at place 1"));
        String queue = say("Ann", "/jaldevia queue");
        assertTrue(queue.contains("Running: Ann – ") && queue.contains("1. Bob – 1 trials of"), queue);
    }

    @Test
    void stopCancelsTheOwnTestAndOnlyARunningOneReports() {
        ServerPlayer ann = started("Ann", 0);
        ServerPlayer bob = started("Bob", 4);
        test.tick(1);
        // The second run is still queued. Stopping it removes it and stores no result.
        assertTrue(say("Bob", "/jaldevia stop").contains("Your test was cancelled"));
        assertNull(BenchManager.runOf(bob.getUUID()));
        assertNull(result(bob));
        // Only the running test leaves a result, and it is marked cancelled.
        assertTrue(say("Ann", "/jaldevia stop").contains("Your test was cancelled"));
        assertNull(BenchManager.active());
        assertTrue(result(ann).cancelled());
        assertTrue(say("Ann", "/jaldevia stop").contains("no running or queued test"));
    }

    @Test
    void onlyAGamemasterStopsAnotherPlayersTest() {
        ServerPlayer ann = started("Ann", 0);
        BenchManager.config().allowEveryone = true;
        try {
            // Even with allowEveryone, a non-operator cannot stop another player's test. The reply
            // is not checked, only that the run survives.
            say("Nia", "/jaldevia stop Ann");
        } finally {
            BenchManager.config().allowEveryone = false;
        }
        assertNotNull(BenchManager.runOf(ann.getUUID()));
        test.op("Gil");
        assertTrue(say("Gil", "/jaldevia stop Ann").contains("The test of Ann was cancelled"));
        assertNull(BenchManager.runOf(ann.getUUID()));
        assertTrue(say("Gil", "/jaldevia stop Ann").contains("Ann has no running"));
    }

    @Test
    void statusShowsLoadingThenTheTrial() {
        test.op("Ann");
        assertTrue(say("Ann", "/jaldevia status").contains("no running or queued test"));
        ServerPlayer ann = started("Ann", 0);
        // Before the first tick the run is not active yet, and status reports it as loading.
        assertTrue(say("Ann", "/jaldevia status").contains("still loading"));
        test.tickUntil(() -> BenchManager.runOf(ann.getUUID()).ticksDone() > 0, 500);
        assertTrue(say("Ann", "/jaldevia status").contains("Trial 1 of 1 · "));
    }

    @Test
    void resultRepeatsTheLastReport() {
        test.op("Ann");
        assertTrue(say("Ann", "/jaldevia result").contains("no test result yet"));
        ServerPlayer ann = started("Ann", 0);
        test.tickUntil(() -> result(ann) != null, 2000);
        String report = TestServer.take(ann);
        assertTrue(report.contains("Overworld"), report);
        // The report sent at the end and the one repeated by result are the same text.
        assertEquals(report, say("Ann", "/jaldevia result"));
    }

    @Test
    void watchTakesTheOwnerIntoTheSandboxUntilLeaveRejoinOrTheEnd() {
        ServerPlayer ann = started("Ann", 0);
        ServerLevel overworld = test.server.overworld();
        ServerLevel sandbox = test.server.getLevel(Sandbox.OVERWORLD);
        // Before the first tick there is no active run to watch.
        assertTrue(say("Ann", "/jaldevia watch").contains("No test is running"));
        test.tick(1);
        assertTrue(say("Ann", "/jaldevia leave").contains("not watching"));
        test.run("tp Ann 3.5 64 -1.5 0 0");
        say("Ann", "/jaldevia watch");
        assertSame(sandbox, ann.level());
        assertEquals(GameType.SPECTATOR, ann.gameMode());
        // Watching puts the owner into the sandbox as a spectator at the run's AFK spot.
        assertEquals(BenchManager.active().afk(), ann.position());
        assertTrue(say("Ann", "/jaldevia leave").contains("You left the sandbox"));
        assertSame(overworld, ann.level());
        assertNotEquals(GameType.SPECTATOR, ann.gameMode());
        // leave restores the level, the game mode and the exact position the owner had before
        // watching.
        assertEquals(new Vec3(3.5, 64, -1.5), ann.position());

        say("Ann", "/jaldevia watch");
        // This disconnects while watching. On rejoining, the same player object is back in the
        // overworld.
        test.run("<Ann> leave");
        assertSame(ann, test.player("Ann"));
        assertSame(overworld, ann.level());

        say("Ann", "/jaldevia watch");
        ServerPlayer gil = test.op("Gil");
        say("Gil", "/jaldevia watch");
        assertSame(sandbox, gil.level());
        // When the run ends, every watcher, including an operator who is not the owner, is sent
        // back to the overworld and leaves spectator mode.
        test.tickUntil(() -> result(ann) != null, 2000);
        assertSame(overworld, ann.level());
        assertSame(overworld, gil.level());
        assertNotEquals(GameType.SPECTATOR, gil.gameMode());
    }
}
