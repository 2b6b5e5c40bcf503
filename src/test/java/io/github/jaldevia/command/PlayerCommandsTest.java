/*
 * Checks the player-facing /jaldevia commands, and the /fb name for them, by typing lines as
 * players and reading back their chat replies and their selections in BenchManager. One server
 * serves every test in the class, so each test uses its own player name to keep selections apart.
 * Any change to the shared config is undone in a finally block. say clears a player's pending
 * messages before typing, so its return holds only that line's reply.
 */
package io.github.jaldevia.command;

import static org.junit.jupiter.api.Assertions.*;

import io.github.jaldevia.TestServer;
import io.github.jaldevia.bench.BenchManager;
import io.github.jaldevia.bench.Selection;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PlayerCommandsTest {
    /**
     * Shared by all tests: started once before them and closed once after them.
     */
    private static TestServer test;

    @BeforeAll
    static void start() throws Exception {
        test = new TestServer();
    }

    @AfterAll
    static void stop() {
        test.close();
    }

    /** What the player received for one typed line. */
    private static String say(String name, String line) {
        ServerPlayer player = test.player(name);
        TestServer.take(player);
        test.run("<" + name + "> " + line);
        return TestServer.take(player);
    }

    private static Selection sel(String name) {
        return BenchManager.selection(test.player(name));
    }

    private static ClickEvent click(Component c) {
        if (c.getStyle().getClickEvent() != null) return c.getStyle().getClickEvent();
        // Searches depth first: the component's own style, then each sibling in order. It returns
        // null when no part carries a click event.
        return c.getSiblings().stream().map(PlayerCommandsTest::click).filter(e -> e != null).findFirst().orElse(null);
    }

    @Test
    void onlyGamemastersOrEveryoneWhenAllowed() {
        // Without operator rights, help is withheld and /fb pos1 leaves the corner unset.
        assertFalse(say("Nia", "/jaldevia").contains("farm tests"));
        say("Nia", "/fb pos1 1 64 1");
        assertNull(sel("Nia").pos1());
        // allowEveryone opens the commands to non-operators. It is reset in finally because the
        // server and its config are shared.
        BenchManager.config().allowEveryone = true;
        try {
            assertTrue(say("Nia", "/jaldevia").contains("farm tests"));
        } finally {
            BenchManager.config().allowEveryone = false;
        }
        test.op("Nia");
        assertTrue(say("Nia", "/fb").contains("farm tests"));
    }

    @Test
    void helpListsClickableCommandsUnderBothNamesAndInGerman() {
        ServerPlayer hal = test.op("Hal");
        for (String line : List.of("/jaldevia", "/jaldevia help", "/fb", "/fb help")) {
            hal.connection.sent().clear();
            test.run("<Hal> " + line);
            List<Component> lines = hal.connection.sent().stream().filter(Component.class::isInstance)
                .map(Component.class::cast).toList();
            // Expects a header plus 15 entries. Each entry must suggest a /jaldevia command and
            // display that command first, followed by " – ", even when help was asked for under
            // /fb.
            assertEquals(16, lines.size(), line);
            assertTrue(lines.get(0).getString().contains("farm tests"));
            for (Component entry : lines.subList(1, 16)) {
                String command = ((ClickEvent.SuggestCommand) click(entry)).command();
                assertTrue(command.startsWith("/jaldevia ") && entry.getString().startsWith(" " + command + " – "), entry.getString());
            }
        }
        // lang switches this player's language, so the next reply comes in German.
        test.run("<Hal> lang de_de");
        String german = say("Hal", "/jaldevia");
        assertTrue(german.contains("Farmtests") && german.contains("Auswahlstab"), german);
    }

    @Test
    void wandGoesIntoSlotZeroOrIsDroppedWhenTheInventoryIsFull() {
        ServerPlayer wyn = test.op("Wyn");
        assertTrue(say("Wyn", "/jaldevia wand").contains("Wand given"));
        assertEquals("JaldeVia wand", wyn.getInventory().getItem(0).getHoverName().getString());
        // Slots 0..35 are the main inventory. Filling them overwrites the first wand in slot 0 and
        // leaves no room, so the second wand must drop as exactly one item entity.
        for (int i = 0; i < 36; i++) wyn.getInventory().setItem(i, new ItemStack(Item.byName("stone"), 64));
        test.run("<Wyn> /jaldevia wand");
        long drops = 0;
        for (var e : wyn.level().getAllEntities()) {
            if (e instanceof ItemEntity item && item.getItem().getHoverName().getString().equals("JaldeVia wand")) drops++;
        }
        assertEquals(1, drops);
    }

    @Test
    void wandClicksSetCornersAndOtherItemsDoNot() {
        ServerPlayer cai = test.op("Cai");
        // A blaze rod merely named like the wand must not set corners, so the wand is recognised
        // by more than its name.
        ItemStack lookalike = new ItemStack(Items.BLAZE_ROD);
        lookalike.set(DataComponents.CUSTOM_NAME, Component.literal("JaldeVia wand"));
        cai.getInventory().setItem(0, lookalike);
        // With the wand held, attack sets corner 1 and use sets corner 2.
        test.run("<Cai> attack 1 64 1");
        test.run("<Cai> use 1 64 1");
        assertNull(sel("Cai").pos1());
        assertNull(sel("Cai").pos2());
        cai.getInventory().setItem(0, ItemStack.EMPTY);
        test.run("<Cai> /jaldevia wand");
        test.run("<Cai> attack 1 64 1");
        String reply = say("Cai", "use 3 66 4");
        assertEquals(new BlockPos(1, 64, 1), sel("Cai").pos1());
        assertEquals(new BlockPos(3, 66, 4), sel("Cai").pos2());
        assertEquals(Level.OVERWORLD, sel("Cai").dimension());
        // x 1..3, y 64..66 and z 1..4 give 3 × 3 × 4 = 36 blocks.
        assertTrue(reply.contains("3 × 3 × 4 (36 blocks)"), reply);
        // A corner set in another dimension drops the other corner.
        cai.teleportTo(test.server.getLevel(Level.NETHER), 0.5, 64, 0.5, 0, 0);
        test.run("<Cai> /jaldevia pos1 0 64 0");
        assertNull(sel("Cai").pos2());
        assertEquals(Level.NETHER, sel("Cai").dimension());
    }

    @Test
    void cornerIsThePositionElseTheLookedAtBlockElseTheFeet() {
        test.op("Pia");
        test.run("setblock 0 65 4 minecraft:stone");
        test.run("tp Pia 0.5 64 0.5 0 0");
        // Facing south from eye height, the player looks at the stone at 0 65 4, which becomes
        // corner 1. With only one corner set, no size is shown.
        assertFalse(say("Pia", "/jaldevia pos1").contains("Selection:"));
        assertEquals(new BlockPos(0, 65, 4), sel("Pia").pos1());
        // Looking straight up hits nothing, so corner 2 falls back to the feet block 5 70 5. The
        // box x 0..5, y 65..70, z 4..5 is 6 × 6 × 2 = 72 blocks.
        test.run("tp Pia 5.5 70 5.5 0 -90");
        assertTrue(say("Pia", "/jaldevia pos2").contains("6 × 6 × 2 (72 blocks)"));
        assertEquals(new BlockPos(5, 70, 5), sel("Pia").pos2());
        say("Pia", "/jaldevia pos1 -2 60 3");
        assertEquals(new BlockPos(-2, 60, 3), sel("Pia").pos1());
    }

    @Test
    void afkIsThePositionElseTheFeet() {
        test.op("Ada");
        test.run("tp Ada 3.5 64 7.25 0 0");
        say("Ada", "/jaldevia afk");
        // Unlike a corner, the AFK spot keeps the exact feet position rather than a block
        // position.
        assertEquals(new Vec3(3.5, 64, 7.25), sel("Ada").afk());
        assertTrue(say("Ada", "/jaldevia afk 1.5 70.0 -2.5").contains("AFK spot set to 1.5 70.0 -2.5"));
        assertEquals(new Vec3(1.5, 70, -2.5), sel("Ada").afk());
    }

    @Test
    void outputsNeedAContainerAndATargetAndAreKeptOnce() {
        test.op("Oto");
        test.run("setblock 8 64 0 minecraft:chest");
        test.run("setblock 9 64 0 minecraft:hopper");
        test.run("setblock 10 64 0 minecraft:stone");
        // The list is read once, and the assertions below see later commands change it, so the
        // selection hands out its live list.
        List<BlockPos> outputs = sel("Oto").outputs();
        assertTrue(say("Oto", "/jaldevia output add 10 64 0").contains("has no container"));
        assertTrue(outputs.isEmpty());
        test.run("tp Oto 8.5 66 0.5 0 -90");
        // Looking up at nothing, output add without a position is refused; outputs have no
        // fallback to the feet.
        assertTrue(say("Oto", "/jaldevia output add").contains("Look at a block"));
        test.run("tp Oto 8.5 66 0.5 0 90");
        // Looking down from y 66, the player targets the chest at 8 64 0, which is added.
        say("Oto", "/jaldevia output add");
        // Adding the same chest again keeps the total at 1.
        assertTrue(say("Oto", "/jaldevia output add 8 64 0").contains("(1 in total)"));
        say("Oto", "/jaldevia output add 9 64 0");
        assertEquals(List.of(new BlockPos(8, 64, 0), new BlockPos(9, 64, 0)), outputs);
        // Without a position, remove takes the chest still being looked at, which leaves only the
        // hopper.
        say("Oto", "/jaldevia output remove");
        assertEquals(List.of(new BlockPos(9, 64, 0)), outputs);
        say("Oto", "/jaldevia output add 8 64 0");
        say("Oto", "/jaldevia output clear");
        assertTrue(outputs.isEmpty());
    }

    @Test
    void infoShowsCornersSizeAfkAndOutputs() {
        test.op("Ivo");
        String empty = say("Ivo", "/jaldevia info");
        assertTrue(empty.contains("Corner 1: not set") && empty.contains("Outputs: none"), empty);
        test.run("setblock 12 64 0 minecraft:chest");
        for (String line : List.of("pos1 12 64 0", "pos2 13 65 1", "afk 12.5 64.0 0.5", "output add 12 64 0")) {
            test.run("<Ivo> /jaldevia " + line);
        }
        String info = say("Ivo", "/jaldevia info");
        // 2 × 2 × 2 comes from x 12..13, y 64..65 and z 0..1.
        for (String part : List.of("Corner 1: 12 64 0", "Corner 2: 13 65 1", "2 × 2 × 2 (8 blocks)",
                "AFK spot: 12.5 64.0 0.5", "Outputs: 1", "• 12 64 0")) {
            assertTrue(info.contains(part), info);
        }
    }
}
