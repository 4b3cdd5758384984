// Stand-in for the game's DataComponents: the item components that the mod reads and writes.
package net.minecraft.core.component;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.CustomData;

public class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA =
            new DataComponentType<>("minecraft:custom_data", CustomData::copyTag, tag -> CustomData.of((CompoundTag) tag));
    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA =
            new DataComponentType<>("minecraft:block_entity_data", CustomData::copyTag, tag -> CustomData.of((CompoundTag) tag));
    /**
     * Only the plain text is saved, without style; the game stores the name as a JSON text
     * component.
     */
    public static final DataComponentType<Component> CUSTOM_NAME =
            new DataComponentType<>("minecraft:custom_name", c -> StringTag.valueOf(c.getString()), tag -> Component.literal(tag.getAsString()));

    public static final List<DataComponentType<?>> ALL = List.of(CUSTOM_DATA, BLOCK_ENTITY_DATA, CUSTOM_NAME);
}
