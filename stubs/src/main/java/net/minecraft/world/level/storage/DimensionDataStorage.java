// Stand-in for the game's DimensionDataStorage: SavedData by name, read from and written to data/<name>.dat.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Path dataFolder;
    private final Map<String, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            Path file = dataFolder.resolve(name + ".dat");
            try {
                // A read error throws here; the game logs it and starts with a fresh instance from
                // the constructor.
                data = Files.exists(file)
                        ? factory.deserializer().apply(NbtIo.readCompressed(file).getCompound("data"), RegistryAccess.INSTANCE)
                        : factory.constructor().get();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            cache.put(name, data);
        }
        return (T) data;
    }

    /** Writes every dirty SavedData, as the game does when the world saves. */
    public void save() {
        cache.forEach((name, data) -> {
            if (data.isDirty()) {
                CompoundTag root = new CompoundTag();
                root.put("data", data.save(new CompoundTag(), RegistryAccess.INSTANCE));
                try {
                    NbtIo.writeCompressed(root, dataFolder.resolve(name + ".dat"));
                } catch (IOException e) {
                    // A write error ends the save here; the game logs it.
                    throw new UncheckedIOException(e);
                }
                data.setDirty(false);
            }
        });
    }
}
