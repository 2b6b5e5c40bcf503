// Stand-in for Minecraft's Player: a profile, an inventory, held items and looking at blocks.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    public AbstractContainerMenu containerMenu = new AbstractContainerMenu();

    protected Player(EntityType<?> type, ServerLevel level, GameProfile profile) {
        super(type, level);
        this.profile = profile;
        setUUID(profile.id());
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public NameAndId nameAndId() {
        return new NameAndId(profile.id(), profile.name());
    }

    @Override
    public Component getName() {
        return Component.literal(profile.name());
    }

    public Inventory getInventory() {
        return inventory;
    }

    /**
     * The off hand always gives EMPTY here; Minecraft returns the stack in the off-hand slot.
     */
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelectedItem() : ItemStack.EMPTY;
    }

    public abstract boolean isSpectator();

    public Vec3 getEyePosition() {
        return position().add(0, 1.62, 0);
    }

    public Vec3 getLookAngle() {
        double yaw = Math.toRadians(getYRot());
        double pitch = Math.toRadians(getXRot());
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /** The first block hit along the look direction within {@code distance}; fluids are passed unless asked for. */
    public HitResult pick(double distance, float partialTick, boolean hitFluids) {
        Vec3 eye = getEyePosition();
        Vec3 look = getLookAngle();
        // Samples the ray every 0.05 blocks, counts any non-air block as a full cube and always
        // reports the UP face; Minecraft traces exact block shapes and the face hit.
        for (double travelled = 0; travelled <= distance; travelled += 0.05) {
            Vec3 point = eye.add(look.scale(travelled));
            BlockPos pos = BlockPos.containing(point);
            var state = level().getBlockState(pos);
            if (!state.isAir() && (hitFluids || !state.is(Blocks.WATER))) {
                return new BlockHitResult(point, Direction.UP, pos, false);
            }
        }
        Vec3 end = eye.add(look.scale(distance));
        return BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end));
    }

    /** An item entity for the stack at eye height, not yet added to the level. */
    public ItemEntity createItemStackToDrop(ItemStack stack, boolean throwRandomly, boolean retainOwnership) {
        // Both flags are ignored and no velocity is set, unlike Minecraft.
        ItemEntity entity = EntityTypes.ITEM.create(level(), EntitySpawnReason.NATURAL);
        entity.setItem(stack);
        entity.snapTo(getEyePosition().add(0, -0.3, 0));
        return entity;
    }
}
