// Stand-in for the game's integrated server: its dimensions, players, ops, tick tasks and world saving.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.WorldData;

public class MinecraftServer {
    private final Path worldFolder;
    private final WorldData worldData;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Map<String, Integer> permissions = new HashMap<>();
    private final List<TickTask> pendingTasks = new ArrayList<>();
    private int tickCount;

    public MinecraftServer(Path worldFolder, WorldData worldData) {
        this.worldFolder = worldFolder;
        this.worldData = worldData;
        DimensionDataStorage storage = new DimensionDataStorage(worldFolder.resolve("data"));
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            ServerLevel level = new ServerLevel(this, key, storage);
            levels.put(key, level);
            Path file = blocksFile(key);
            if (Files.exists(file)) {
                try {
                    level.loadBlocks(NbtIo.readCompressed(file));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
    }

    private Path blocksFile(ResourceKey<Level> key) {
        return worldFolder.resolve("blocks_" + key.location().getPath() + ".dat");
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.INSTANCE;
    }

    public boolean isDedicatedServer() {
        return false;
    }

    /** A singleplayer world that was not opened to LAN. */
    public boolean isPublished() {
        return false;
    }

    public int getTickCount() {
        return tickCount;
    }

    public void setPermissionLevel(GameProfile profile, int level) {
        permissions.put(profile.getName(), level);
    }

    public int getProfilePermissions(GameProfile profile) {
        // Reads a map keyed by profile name that only setPermissionLevel fills, giving 0 to anyone
        // not in it; the game reads its operator list instead.
        return permissions.getOrDefault(profile.getName(), 0);
    }

    public void tell(TickTask task) {
        pendingTasks.add(task);
    }

    /** One server tick: due tasks, time, then each player's menu checks and sync. */
    public void tickServer() {
        tickCount++;
        runDueTasks();
        for (ServerLevel level : levels.values()) {
            level.tickTime();
        }
        for (ServerPlayer player : new ArrayList<>(playerList.getPlayers())) {
            player.tick();
        }
    }

    private void runDueTasks() {
        List<TickTask> due = new ArrayList<>();
        pendingTasks.removeIf(task -> {
            if (task.getTick() <= tickCount) {
                due.add(task);
                return true;
            }
            return false;
        });
        due.forEach(TickTask::run);
    }

    /** Writes each dimension's blocks and the overworld's SavedData into the world folder. */
    public void saveAllChunks() {
        for (Map.Entry<ResourceKey<Level>, ServerLevel> e : levels.entrySet()) {
            CompoundTag blocks = e.getValue().saveBlocks();
            try {
                NbtIo.writeCompressed(blocks, blocksFile(e.getKey()));
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
        overworld().getDataStorage().save();
    }
}
