// Stand-in for the game's RandomizableContainerBlockEntity: a container block entity that may name a loot table.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public abstract class RandomizableContainerBlockEntity extends BaseContainerBlockEntity {
    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** This host has no loot tables, so nothing is ever loaded from one. */
    protected boolean tryLoadLootTable(CompoundTag tag) {
        return false;
    }

    /**
     * Never writes a loot table here.
     */
    protected boolean trySaveLootTable(CompoundTag tag) {
        return false;
    }
}
