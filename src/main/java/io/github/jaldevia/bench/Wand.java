package io.github.jaldevia.bench;

import io.github.jaldevia.text.Lang;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

/**
 * The selection wand: left-clicking a block sets corner 1, right-clicking sets corner 2. The
 * corners and the AFK spot of a {@link Selection} are written only here.
 */
public final class Wand {

    /** Marker in the wand's custom data, so a renamed item is never taken for the wand. */
    private static final String MARKER = "jaldevia_wand";

    private Wand() {
    }

    public static void init() {
        AttackBlockCallback.EVENT.register((player, world, hand, pos, direction) -> click(player, hand, 1, pos));
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> click(player, hand, 2, hit.getBlockPos()));
    }

    private static InteractionResult click(Player player, InteractionHand hand, int which, BlockPos pos) {
        // A click with any other item, or by a non-server player, is left to the game.
        if (!(player instanceof ServerPlayer serverPlayer) || !isWand(player.getItemInHand(hand))) {
            return InteractionResult.PASS;
        }
        setCorner(serverPlayer, which, pos);
        // Handled, so the wand neither breaks nor uses the clicked block.
        return InteractionResult.SUCCESS;
    }

    /** The wand item, named in {@code lang}. */
    public static ItemStack create(Lang.Language lang) {
        ItemStack wand = new ItemStack(Items.BLAZE_ROD);
        wand.set(DataComponents.CUSTOM_NAME, Lang.tr(lang, "wand.name").withStyle(ChatFormatting.GOLD));
        CompoundTag marker = new CompoundTag();
        marker.putBoolean(MARKER, true);
        wand.set(DataComponents.CUSTOM_DATA, CustomData.of(marker));
        return wand;
    }

    private static boolean isWand(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && data.copyTag().getBooleanOr(MARKER, false);
    }

    /** Stores corner {@code which} in the player's dimension and tells the size once both are set. */
    public static void setCorner(ServerPlayer player, int which, BlockPos pos) {
        Selection selection = BenchManager.selection(player);
        selection.setCorner(which, pos, player.level().dimension());
        Lang.Language lang = Lang.of(player);
        player.sendSystemMessage(Lang.tr(lang, "pos.set", which, Lang.pos(pos)).withStyle(ChatFormatting.GRAY));
        BoundingBox box = selection.box();
        if (box != null) {
            // The long cast keeps a large selection's volume from overflowing an int.
            long volume = (long) box.getXSpan() * box.getYSpan() * box.getZSpan();
            player.sendSystemMessage(Lang.tr(lang, "pos.size", box.getXSpan(), box.getYSpan(), box.getZSpan(), volume)
                .withStyle(ChatFormatting.GRAY));
        }
    }

    public static void setAfk(ServerPlayer player, Vec3 pos) {
        BenchManager.selection(player).setAfk(pos);
        player.sendSystemMessage(Lang.tr(Lang.of(player), "afk.set", Lang.pos(pos)).withStyle(ChatFormatting.GRAY));
    }
}
