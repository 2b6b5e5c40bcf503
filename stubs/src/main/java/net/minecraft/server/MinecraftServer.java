// Stand-in for Minecraft's server: levels and registries built from the data on the classpath, and one tick.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.saveddata.WeatherData;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PrimaryLevelData;

import org.jspecify.annotations.Nullable;

public class MinecraftServer implements CommandSource {
    private final LevelStorageSource.LevelStorageAccess storage;
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final Registry<WorldClock> clocks = new Registry<>(Registries.WORLD_CLOCK);
    private final Registry<DimensionType> dimensionTypes = new Registry<>(Registries.DIMENSION_TYPE);
    private final Registry<Biome> biomes = new Registry<>(Registries.BIOME);
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final ServerClockManager clockManager;
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final GameRules gameRules = new GameRules();
    private final WeatherData weatherData = new WeatherData();
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private int tickCount;
    private long averageTickTimeNanos;
    private boolean running = true;

    /** Builds the vanilla dimensions plus one level for each dimension file in the data on the classpath. */
    public MinecraftServer(Path worldDirectory) {
        this.storage = new LevelStorageSource.LevelStorageAccess(worldDirectory);
        registryAccess.add(clocks);
        registryAccess.add(dimensionTypes);
        registryAccess.add(biomes);
        registryAccess.add(new Registry<Structure>(Registries.STRUCTURE));
        clock("minecraft:overworld");
        clock("minecraft:the_end");
        data("world_clock").keySet().forEach(this::clock);
        dimensionType("minecraft:overworld", true, false, -64, 384, "minecraft:overworld");
        dimensionType("minecraft:the_nether", false, true, 0, 256, null);
        dimensionType("minecraft:the_end", false, false, 0, 256, "minecraft:the_end");
        data("dimension_type").forEach((id, json) -> dimensionType(id, json.get("has_skylight").getAsBoolean(),
                json.get("has_ceiling").getAsBoolean(), json.get("min_y").getAsInt(), json.get("height").getAsInt(),
                json.has("default_clock") ? json.get("default_clock").getAsString() : null));
        this.clockManager = new ServerClockManager(clocks);

        PrimaryLevelData overworldData = new PrimaryLevelData();
        addLevel(Level.OVERWORLD, overworldData, "minecraft:overworld", "minecraft:plains", true);
        addLevel(Level.NETHER, new DerivedLevelData(overworldData), "minecraft:the_nether", "minecraft:nether_wastes", false);
        addLevel(Level.END, new DerivedLevelData(overworldData), "minecraft:the_end", "minecraft:the_end", false);
        // Each dimension file must name one biome at generator.settings.biome or the constructor
        // throws; Minecraft also accepts noise generators and other biome sources.
        data("dimension").forEach((id, json) -> addLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(id)),
                new DerivedLevelData(overworldData), json.get("type").getAsString(),
                json.getAsJsonObject("generator").getAsJsonObject("settings").get("biome").getAsString(), false));
        ChunkPos spawn = ChunkPos.containing(overworldData.getRespawnData().pos());
        overworld().getChunkSource().addTicketWithRadius(TicketType.START, spawn, 2);
    }

    private void clock(String id) {
        Registry.register(clocks, Identifier.parse(id), new WorldClock());
    }

    private void dimensionType(String id, boolean skyLight, boolean ceiling, int minY, int height, @Nullable String clock) {
        Optional<Holder<WorldClock>> defaultClock = Optional.ofNullable(clock)
                .map(c -> clocks.get(ResourceKey.create(Registries.WORLD_CLOCK, Identifier.parse(c))).orElseThrow());
        Registry.register(dimensionTypes, Identifier.parse(id), new DimensionType(skyLight, ceiling, minY, height, defaultClock));
    }

    private void addLevel(ResourceKey<Level> key, net.minecraft.world.level.storage.ServerLevelData data, String type, String biome, boolean tickTime) {
        Identifier biomeId = Identifier.parse(biome);
        // Unknown biome ids are registered as blank biomes, where Minecraft requires them in its
        // biome registry.
        if (biomes.getValue(biomeId) == null) Registry.register(biomes, biomeId, new Biome());
        LevelStem stem = new LevelStem(dimensionTypes.get(ResourceKey.create(Registries.DIMENSION_TYPE, Identifier.parse(type))).orElseThrow(),
                biomes.wrapAsHolder(biomes.getValue(biomeId)));
        // Every level gets seed 0 and no custom spawners; Minecraft passes the world's hashed seed
        // and gives the overworld its phantom, patrol, cat and other spawners.
        levels.put(key, new ServerLevel(this, Runnable::run, storage, data, key, stem, false, 0L, List.of(), tickTime));
    }

    /** Every {@code data/<namespace>/<folder>/<name>.json} on the classpath, by {@code namespace:name}. */
    private static Map<String, JsonObject> data(String folder) {
        Map<String, JsonObject> found = new TreeMap<>();
        try {
            for (URL url : Collections.list(MinecraftServer.class.getClassLoader().getResources("data"))) {
                List<String> names = new ArrayList<>();
                if (url.getProtocol().equals("jar")) {
                    ((JarURLConnection) url.openConnection()).getJarFile().stream()
                            .forEach(entry -> names.add(entry.getName()));
                } else {
                    Path root = Path.of(url.toURI()).getParent();
                    try (Stream<Path> files = Files.walk(root.resolve("data"))) {
                        files.forEach(file -> names.add(root.relativize(file).toString().replace('\\', '/')));
                    }
                }
                for (String name : names) {
                    String[] parts = name.split("/");
                    // Only files directly inside data/<namespace>/<folder>/ match, so
                    // worldgen/biome or a subfolder is never read, unlike Minecraft's datapack
                    // loading.
                    if (parts.length != 4 || !parts[0].equals("data") || !parts[2].equals(folder) || !parts[3].endsWith(".json")) continue;
                    try (var reader = new InputStreamReader(MinecraftServer.class.getClassLoader().getResourceAsStream(name), StandardCharsets.UTF_8)) {
                        found.put(parts[1] + ":" + parts[3].substring(0, parts[3].length() - 5), JsonParser.parseReader(reader).getAsJsonObject());
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    /** One server tick: the clocks, every level, then the end-of-tick event. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        long start = System.nanoTime();
        tickCount++;
        // No START_SERVER_TICK event fires and the player list is not ticked, unlike Minecraft
        // with Fabric loaded.
        clockManager.tick();
        for (ServerLevel level : getAllLevels()) level.tick(hasTimeLeft);
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        // The newest tick weighs a hundredth (an average of 50 ms and a 150 ms tick give 51 ms),
        // where Minecraft weighs it by about a fifth.
        averageTickTimeNanos = (averageTickTimeNanos * 99 + System.nanoTime() - start) / 100;
    }

    public @Nullable ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Collection<ServerLevel> getAllLevels() {
        return List.copyOf(levels.values());
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ServerClockManager clockManager() {
        return clockManager;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public WeatherData getWeatherData() {
        return weatherData;
    }

    public ServerTickRateManager tickRateManager() {
        return tickRateManager;
    }

    public int getTickCount() {
        return tickCount;
    }

    public long getAverageTickTimeNanos() {
        return averageTickTimeNanos;
    }

    /** A dedicated server has no singleplayer owner. */
    public boolean isSingleplayerOwner(NameAndId player) {
        return false;
    }

    public LevelBasedPermissionSet getProfilePermissions(NameAndId player) {
        // Every operator gets the owner set whatever level their op entry records; Minecraft
        // grants that level.
        return playerList.isOp(player) ? LevelBasedPermissionSet.OWNER : LevelBasedPermissionSet.ALL;
    }

    public Path getWorldPath(LevelResource resource) {
        return storage.getLevelPath(resource);
    }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel overworld = overworld();
        return new CommandSourceStack(this, net.minecraft.world.phys.Vec3.atLowerCornerOf(overworld.getLevelData().getRespawnData().pos()),
                overworld, LevelBasedPermissionSet.OWNER, "Server", this, null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        // Prints to standard output, where Minecraft writes the message to its log.
        System.out.println(message.getString());
    }

    public boolean isRunning() {
        return running;
    }

    public void halt() {
        running = false;
    }
}
