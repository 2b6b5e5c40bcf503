// Stand-in for Minecraft's ServerLevel: blocks, entities, players, ticks and the tick loop of one dimension.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.CustomSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.ticks.LevelTicks;

import org.jspecify.annotations.Nullable;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerLevelData serverLevelData;
    private final boolean tickTime;
    private final PalettedContainerFactory palettedContainerFactory;
    private final ServerChunkCache chunkSource;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final LevelTicks<Block> blockTicks = new LevelTicks<>();
    private final LevelTicks<Fluid> fluidTicks = new LevelTicks<>();
    private final PoiManager poiManager = new PoiManager();
    private final StructureManager structureManager = new StructureManager(this);
    private final Random random = new Random();
    private float rainLevel;
    private float thunderLevel;

    public ServerLevel(MinecraftServer server, Executor executor, LevelStorageSource.LevelStorageAccess storageAccess,
                       ServerLevelData levelData, ResourceKey<Level> dimension, LevelStem levelStem, boolean debug,
                       long seed, List<CustomSpawner> customSpawners, boolean tickTime) {
        // The executor, debug flag, seed and custom spawners are ignored in this stub; the game's
        // ServerLevel uses the seed and runs the custom spawners each tick.
        super(levelData, dimension, levelStem.type());
        this.server = server;
        this.serverLevelData = levelData;
        this.tickTime = tickTime;
        this.palettedContainerFactory = new PalettedContainerFactory(levelStem.biome());
        this.chunkSource = new ServerChunkCache(this);
        try {
            Files.createDirectories(DimensionType.getStorageFolder(dimension, storageAccess.getLevelPath(LevelResource.ROOT)).resolve("data"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevelData getLevelData() {
        return serverLevelData;
    }

    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    public GameRules getGameRules() {
        return server.getGameRules();
    }

    public ServerClockManager clockManager() {
        return server.clockManager();
    }

    /** Total ticks of the overworld's default clock. */
    public long getOverworldClockTime() {
        Holder<WorldClock> clock = server.overworld().dimensionType().defaultClock().orElseThrow();
        return clockManager().getInstance(clock).totalTicks();
    }

    public Random getRandom() {
        return random;
    }

    // --- ticking

    public void tick(BooleanSupplier hasTimeLeft) {
        advanceWeatherCycle();
        if (tickTime) ((PrimaryLevelData) serverLevelData).setGameTime(getGameTime() + 1);
        blockTicks.tick(getGameTime());
        fluidTicks.tick(getGameTime());
        chunkSource.tick(hasTimeLeft, true);
        // Every entity that has not been removed is ticked each tick in this stub, wherever it
        // stands; the game ticks only entities in chunks that are ticking.
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (!entity.isRemoved()) entity.tick();
        }
    }

    /** Rain follows the server's weather. */
    public void advanceWeatherCycle() {
        // Rain jumps straight to 0 or 1 here and thunder is left alone, whereas the game moves
        // both levels a small step each tick toward their target.
        rainLevel = server.getWeatherData().isRaining() ? 1.0F : 0.0F;
    }

    public void setRainLevel(float level) {
        rainLevel = level;
    }

    public void setThunderLevel(float level) {
        thunderLevel = level;
    }

    public float getRainLevel(float partialTick) {
        // The partial tick is ignored in this stub; the game blends the previous and current rain
        // level by it.
        return rainLevel;
    }

    /** Block ticks here have no behaviour; a chunk tick counts its inhabited time. */
    public void tickChunk(LevelChunk chunk, int randomTickSpeed) {
        // The random tick speed is ignored and no block gets a random tick in this stub, unlike
        // the game, where that speed sets how many random blocks of each section are ticked.
        chunk.setInhabitedTime(chunk.getInhabitedTime() + 1);
    }

    // --- blocks and chunks

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public PalettedContainerFactory palettedContainerFactory() {
        return palettedContainerFactory;
    }

    public LevelChunk getChunk(int x, int z) {
        return chunkSource.getChunk(x, z);
    }

    public ChunkAccess getChunk(int x, int z, ChunkStatus status) {
        // The requested status is ignored: the stub always hands back the chunk from the cache,
        // where the game can load or generate it up to that status.
        return chunkSource.getChunk(x, z);
    }

    public LevelChunk getChunk(BlockPos pos) {
        return getChunkAt(pos);
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
    }

    public boolean areEntitiesActuallyLoadedAndTicking(ChunkPos pos) {
        return chunkSource.getChunkNow(pos.x(), pos.z()) != null;
    }

    private boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < getMinY() || pos.getY() > getMaxY();
    }

    public BlockState getBlockState(BlockPos pos) {
        // The stub gives plain air above or below the build height; the game gives void air there.
        return isOutsideBuildHeight(pos) ? Blocks.AIR.defaultBlockState() : getChunkAt(pos).getBlockState(pos);
    }

    /** Sets a block; every change passes through {@link #updatePOIOnBlockStateChange}. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored in this stub, so there are no neighbour updates and nothing is
        // sent to clients, unlike the game, where the flags choose these.
        if (isOutsideBuildHeight(pos)) return false;
        BlockState old = getChunkAt(pos).setBlockState(pos, state);
        if (old == state) return false;
        updatePOIOnBlockStateChange(pos.immutable(), old, state);
        return true;
    }

    public void updatePOIOnBlockStateChange(BlockPos pos, BlockState oldState, BlockState newState) {
        poiManager.remove(pos);
        PoiTypes.forState(newState).ifPresent(type -> poiManager.add(pos, type));
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return isOutsideBuildHeight(pos) ? null : getChunkAt(pos).getBlockEntity(pos);
    }

    public int getBrightness(LightLayer layer, BlockPos pos) {
        return chunkSource.getLightEngine().getLayerListener(layer).getLightValue(pos);
    }

    public Holder<Biome> getNoiseBiome(int qx, int qy, int qz) {
        return getChunk(qx >> 2, qz >> 2).getNoiseBiome(qx, qy, qz);
    }

    public LevelTicks<Block> getBlockTicks() {
        return blockTicks;
    }

    public LevelTicks<Fluid> getFluidTicks() {
        return fluidTicks;
    }

    public PoiManager getPoiManager() {
        return poiManager;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    /** Sends a level event to every player of the server, whatever level they are in. */
    public void globalLevelEvent(int type, BlockPos pos, int data) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.connection.send(new ClientboundLevelEventPacket(type, pos, data, true));
        }
    }

    // --- entities and players

    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        // A second entity with the same UUID silently replaces the first here and the call still
        // returns true; the game refuses a duplicate UUID and returns false.
        entities.put(entity.getUUID(), entity);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        return true;
    }

    public void addFreshEntityWithPassengers(Entity entity) {
        entity.getSelfAndPassengers().forEach(this::addFreshEntity);
    }

    /** Called by an entity that is removed or leaves this level. */
    public void removeEntity(Entity entity) {
        entities.remove(entity.getUUID());
        if (entity instanceof ServerPlayer player) players.remove(player);
    }

    public void addPlayer(ServerPlayer player) {
        players.add(player);
        addFreshEntity(player);
        chunkSource.move(player);
    }

    public List<ServerPlayer> players() {
        return players;
    }

    public @Nullable Entity getEntity(UUID uuid) {
        return entities.get(uuid);
    }

    public Iterable<Entity> getAllEntities() {
        return List.copyOf(entities.values());
    }

    /** This level first, then every other level of the server. */
    public @Nullable Entity getEntityInAnyDimension(UUID uuid) {
        Entity own = getEntity(uuid);
        if (own != null) return own;
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(uuid);
            if (entity != null) return entity;
        }
        return null;
    }

    public @Nullable Player getPlayerInAnyDimension(UUID uuid) {
        return server.getPlayerList().getPlayer(uuid);
    }

    @Override
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            // Only the entity's position is tested against the box in this stub; the game tests
            // whether the entity's bounding box intersects it.
            if (entity != except && box.contains(entity.position()) && predicate.test(entity)) found.add(entity);
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntities(null, box, type::isInstance).stream().map(type::cast).toList();
    }

    /** The nearest player within {@code maxDistance} (negative: any distance) that passes {@code predicate}. */
    public @Nullable Player getNearestPlayer(double x, double y, double z, double maxDistance, @Nullable Predicate<Entity> predicate) {
        Player nearest = null;
        double best = -1;
        for (ServerPlayer player : players) {
            if (predicate != null && !predicate.test(player)) continue;
            double distance = player.distanceToSqr(x, y, z);
            if ((maxDistance < 0 || distance < maxDistance * maxDistance) && (best < 0 || distance < best)) {
                nearest = player;
                best = distance;
            }
        }
        return nearest;
    }

    public @Nullable Player getNearestPlayer(Entity entity, double maxDistance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), maxDistance, null);
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().identifier() + "]";
    }
}
