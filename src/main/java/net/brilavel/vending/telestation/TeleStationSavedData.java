/*
 * Keeps one list of telestation records (dimension, position, name, colour variant) for the whole
 * server, persisted as NBT in the overworld's data storage. get loads or creates that instance;
 * load and save convert between records and a list of compound tags. upsert and remove change the
 * list and mark it dirty so it is written back, and stationsExcept builds the destinations
 * reachable from a given station. A record's variantKnown flag records whether its variant came
 * from saved data or from the CLASSIC fallback.
 */
package net.brilavel.vending.telestation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.brilavel.vending.VendingStringLimits;

public class TeleStationSavedData extends SavedData {
    private static final String DATA_NAME = "speakepieeconomy_telestations";
    private static final String TAG_STATIONS = "Stations";
    private static final String TAG_DIMENSION = "Dimension";
    private static final String TAG_POS = "Pos";
    private static final String TAG_X = "X";
    private static final String TAG_Y = "Y";
    private static final String TAG_Z = "Z";
    private static final String TAG_NAME = "Name";
    private static final String TAG_VARIANT = "Variant";

    private final List<Record> records = new ArrayList<>();

    /**
     * Always goes through the overworld, so stations in every dimension share this one instance;
     * on first access computeIfAbsent either loads it with load or creates an empty one.
     */
    public static TeleStationSavedData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(TeleStationSavedData::new, TeleStationSavedData::load),
                DATA_NAME
        );
    }

    public static TeleStationSavedData load(CompoundTag tag, HolderLookup.Provider provider) {
        TeleStationSavedData data = new TeleStationSavedData();
        // TAG_COMPOUND selects compound entries; entries of any other type are not read.
        ListTag stations = tag.getList(TAG_STATIONS, Tag.TAG_COMPOUND);
        for (int i = 0; i < stations.size(); i++) {
            CompoundTag stationTag = stations.getCompound(i);
            ResourceLocation dimension = ResourceLocation.tryParse(stationTag.getString(TAG_DIMENSION));
            BlockPos pos = readPos(stationTag);
            // Entries whose dimension string does not parse are dropped, while a missing position
            // is still read by readPos. A missing Variant tag yields CLASSIC with variantKnown
            // false, but an unrecognised Variant string such as "teal" yields CLASSIC with
            // variantKnown true.
            if (dimension != null) {
                data.records.add(new Record(
                        dimension,
                        pos,
                        cleanName(stationTag.getString(TAG_NAME)),
                        TeleStationVariant.fromSerializedName(stationTag.getString(TAG_VARIANT)),
                        stationTag.contains(TAG_VARIANT, Tag.TAG_STRING)
                ));
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag stations = new ListTag();
        for (Record station : records) {
            CompoundTag stationTag = new CompoundTag();
            stationTag.putString(TAG_DIMENSION, station.dimension().toString());
            writePos(stationTag, station.pos());
            stationTag.putString(TAG_NAME, station.name());
            if (station.variantKnown()) {
                stationTag.putString(TAG_VARIANT, station.variant().registryName());
            }
            stations.add(stationTag);
        }
        tag.put(TAG_STATIONS, stations);
        return tag;
    }

    /**
     * Excludes the record at the caller's own dimension and position, and every record whose
     * variant is unknown or differs from targetVariant, then sorts by lower-cased name. From a RED
     * station, records {itself, BLUE "a", RED unknown "b", RED "Zed", RED "beta"} give ["beta",
     * "Zed"].
     */
    public List<Record> stationsExcept(ResourceKey<Level> fromDimension, BlockPos fromPos, TeleStationVariant targetVariant) {
        ResourceLocation from = fromDimension.location();
        List<Record> result = new ArrayList<>();
        for (Record record : records) {
            boolean current = record.dimension().equals(from) && record.pos().equals(fromPos);
            boolean differentFrequency = !record.variantKnown() || record.variant() != targetVariant;
            if (!current && !differentFrequency) {
                result.add(record);
            }
        }
        result.sort(Comparator.comparing(record -> record.name().toLowerCase()));
        return result;
    }

    /**
     * Removing first keeps at most one record per dimension and position. The position is stored
     * as an immutable copy, so later changes to a mutable position passed in cannot move the
     * record.
     */
    public void upsert(ResourceKey<Level> dimension, BlockPos pos, TeleStationVariant variant, String name) {
        remove(dimension, pos);
        records.add(new Record(dimension.location(), pos.immutable(), cleanName(name), variant, true));
        setDirty();
    }

    public void remove(ResourceKey<Level> dimension, BlockPos pos) {
        remove(dimension.location(), pos);
    }

    /**
     * Marks the data dirty only when a record was actually removed.
     */
    public void remove(ResourceLocation dimension, BlockPos pos) {
        if (records.removeIf(record -> record.dimension().equals(dimension) && record.pos().equals(pos))) {
            setDirty();
        }
    }

    /**
     * Returns the first record at that dimension and position, or null if there is none.
     */
    public Record find(ResourceLocation dimension, BlockPos pos) {
        for (Record record : records) {
            if (record.dimension().equals(dimension) && record.pos().equals(pos)) {
                return record;
            }
        }
        return null;
    }

    /**
     * A null or blank name becomes "<unnamed>"; otherwise the name is trimmed and cut to
     * VendingStringLimits.TELESTATION_NAME characters, so "  Spawn  " becomes "Spawn".
     */
    private static String cleanName(String rawName) {
        String cleaned = rawName == null || rawName.isBlank() ? "<unnamed>" : rawName.trim();
        return cleaned.length() > VendingStringLimits.TELESTATION_NAME ? cleaned.substring(0, VendingStringLimits.TELESTATION_NAME) : cleaned;
    }

    /**
     * Uses the separate X, Y and Z values when all three are numeric, and otherwise unpacks the
     * single packed Pos long.
     */
    private static BlockPos readPos(CompoundTag tag) {
        if (tag.contains(TAG_X, Tag.TAG_ANY_NUMERIC) && tag.contains(TAG_Y, Tag.TAG_ANY_NUMERIC) && tag.contains(TAG_Z, Tag.TAG_ANY_NUMERIC)) {
            return new BlockPos(tag.getInt(TAG_X), tag.getInt(TAG_Y), tag.getInt(TAG_Z));
        }
        return BlockPos.of(tag.getLong(TAG_POS));
    }

    /**
     * Writes both the packed long and the separate coordinates, so readPos works from either form.
     */
    private static void writePos(CompoundTag tag, BlockPos pos) {
        tag.putLong(TAG_POS, pos.asLong());
        tag.putInt(TAG_X, pos.getX());
        tag.putInt(TAG_Y, pos.getY());
        tag.putInt(TAG_Z, pos.getZ());
    }

    /**
     * When variantKnown is false, the variant is the CLASSIC fallback chosen at load, and
     * stationsExcept never offers the record as a destination.
     */
    public record Record(ResourceLocation dimension, BlockPos pos, String name, TeleStationVariant variant, boolean variantKnown) {
    }
}
