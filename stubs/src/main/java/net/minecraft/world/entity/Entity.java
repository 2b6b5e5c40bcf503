// Stand-in for Minecraft's Entity: a positioned thing in a level, with passengers, saved to tags.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public abstract class Entity {
    private final EntityType<?> type;
    private ServerLevel level;
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private final List<Entity> passengers = new ArrayList<>();
    private @Nullable Entity vehicle;
    private boolean removed;

    protected Entity(EntityType<?> type, ServerLevel level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public ServerLevel level() {
        return level;
    }

    public void setLevel(ServerLevel level) {
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    protected void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position);
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void snapTo(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(double x, double y, double z) {
        return position.distanceToSqr(x, y, z);
    }

    public Component getName() {
        return type.getDescription();
    }

    // --- passengers

    public boolean isPassenger() {
        return vehicle != null;
    }

    public void startRiding(Entity vehicle) {
        this.vehicle = vehicle;
        // No checks are made here and the rider is not taken off a previous vehicle; the game's
        // startRiding can refuse the ride and returns whether it happened.
        vehicle.passengers.add(this);
    }

    public Stream<Entity> getSelfAndPassengers() {
        return Stream.concat(Stream.of(this), passengers.stream().flatMap(Entity::getSelfAndPassengers));
    }

    // --- life

    public void tick() {
    }

    public boolean isRemoved() {
        return removed;
    }

    public boolean isAlive() {
        return !removed;
    }

    public void discard() {
        removed = true;
        level.removeEntity(this);
    }

    // --- saving

    public ProblemReporter.PathElement problemPath() {
        return () -> "entity[" + uuid + "]";
    }

    /** Saves the entity with its id and passengers; removed entities and passengers are not saved alone. */
    public boolean save(TagValueOutput output) {
        if (removed || isPassenger()) return false;
        saveWithPassengers(output.tag());
        return true;
    }

    private void saveWithPassengers(CompoundTag tag) {
        tag.putString("id", EntityType.getKey(type).toString());
        // Stored as a string in this stub, whereas the game saves the UUID as an array of four
        // ints.
        tag.putString("UUID", uuid.toString());
        ListTag pos = new ListTag();
        pos.add(position.x);
        pos.add(position.y);
        pos.add(position.z);
        tag.put("Pos", pos);
        addAdditionalSaveData(tag);
        if (!passengers.isEmpty()) {
            ListTag list = new ListTag();
            for (Entity passenger : passengers) {
                CompoundTag passengerTag = new CompoundTag();
                passenger.saveWithPassengers(passengerTag);
                list.add(passengerTag);
            }
            tag.put("Passengers", list);
        }
    }

    public void load(CompoundTag tag) {
        // Reads the string form written by saveWithPassengers, so tags written by the game, where
        // the UUID is an int array, would not yield an id here.
        tag.getString("UUID").ifPresent(id -> uuid = UUID.fromString(id));
        ListTag pos = tag.getListOrEmpty("Pos");
        if (pos.size() == 3) setPos((Double) pos.get(0), (Double) pos.get(1), (Double) pos.get(2));
        readAdditionalSaveData(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "', l='" + level.dimension().identifier()
                + "', x=" + String.format(java.util.Locale.ROOT, "%.2f, y=%.2f, z=%.2f", getX(), getY(), getZ()) + "]";
    }
}
