// Stand-in for the game's Items: air, the vanilla items that the mod names, and block items for the host's blocks.
package net.minecraft.world.item;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

public class Items {
    /**
     * Air is a BlockItem here, unlike the game's air item, so instanceof BlockItem checks differ.
     */
    public static final Item AIR = register("air", new BlockItem(Blocks.AIR, new Item.Properties()));
    public static final Item STONE = register("stone", new BlockItem(Blocks.STONE, new Item.Properties()));
    public static final Item IRON_BLOCK = register("iron_block", new BlockItem(Blocks.IRON_BLOCK, new Item.Properties()));

    static {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Items.class.getResourceAsStream("/standin/vanilla_items.txt"), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                ResourceLocation id = ResourceLocation.withDefaultNamespace(line.trim());
                if (!BuiltInRegistries.ITEM.containsKey(id)) {
                    // Each listed id gets a plain item that stacks to 64, even where the game
                    // makes that item unstackable.
                    BuiltInRegistries.ITEM.register(id, new Item(new Item.Properties()));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Item DIAMOND = BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace("diamond"));

    private static Item register(String name, Item item) {
        return BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(name), item);
    }
}
