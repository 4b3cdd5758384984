// Part of the host stand-in: writes a block state as its block id and property values, and reads it back.
package net.minecraft.server.level;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

final class BlockStateIO {
    private BlockStateIO() {
    }

    static CompoundTag save(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        CompoundTag properties = new CompoundTag();
        for (Property<?> property : state.getBlock().getStateDefinition().getProperties()) {
            // Writes each value's enum constant name and casts every value to Enum, so only enum
            // properties work, while the game's NbtUtils writes each property's serialized name
            // and also handles boolean and integer properties.
            properties.putString(property.getName(), ((Enum<?>) state.getValue(property)).name());
        }
        tag.put("Properties", properties);
        return tag;
    }

    static BlockState load(CompoundTag tag) {
        BlockState state = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(tag.getString("Name"))).defaultBlockState();
        CompoundTag properties = tag.getCompound("Properties");
        for (Property<?> property : state.getBlock().getStateDefinition().getProperties()) {
            state = withValue(state, property, properties.getString(property.getName()));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String name) {
        for (T value : property.getPossibleValues()) {
            if (((Enum<?>) value).name().equals(name)) {
                return state.setValue(property, value);
            }
        }
        return state;
    }
}
