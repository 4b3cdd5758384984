// Stand-in for the game's Level: block states and block entities by position, time and dropped items.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    protected final Map<BlockPos, BlockState> states = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected long dayTime;
    protected long gameTime;
    private final List<DroppedItem> droppedItems = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(name));
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.INSTANCE;
    }

    @Nullable
    public MinecraftServer getServer() {
        return null;
    }

    public int getMaxBuildHeight() {
        // This value is fixed at 320 for every dimension; the game takes it from the dimension
        // type, so the nether and the end give 256.
        return 320;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return states.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /**
     * Replaces the state; the old block's onRemove runs and an EntityBlock gets its new block
     * entity. Returns false when nothing changed.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags argument is ignored here, so no neighbour updates or client syncs happen; in
        // the game the flags choose those.
        BlockState old = getBlockState(pos);
        if (old.equals(state)) {
            return false;
        }
        if (state.isAir()) {
            states.remove(pos);
        } else {
            states.put(pos, state);
        }
        old.onRemove(this, pos, state, false);
        BlockEntity existing = blockEntities.get(pos);
        if (existing != null) {
            existing.setBlockState(state);
        } else if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.newBlockEntity(pos, state);
            if (created != null) {
                setBlockEntity(created);
            }
        }
        onBlockChanged(pos, old, state);
        return true;
    }

    protected void onBlockChanged(BlockPos pos, BlockState old, BlockState state) {
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // This always sets air and ignores isMoving; the game leaves the block of the fluid that
        // was there, such as water, and passes isMoving on in the flags.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockEntity old = blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        if (old != null && old != blockEntity) {
            old.setRemoved();
        }
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) {
            removed.setRemoved();
        }
    }

    /** A block entity's data changed; the server's copy will be saved with the world. */
    public void blockEntityChanged(BlockPos pos) {
    }

    /** Tells the clients that watch the position about the block and its block entity. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public long getDayTime() {
        return dayTime;
    }

    public long getGameTime() {
        return gameTime;
    }

    public abstract List<? extends Player> players();

    /** Every non-air block is a full cube here; the box is free when it touches none. */
    public boolean noCollision(AABB box) {
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    if (!getBlockState(new BlockPos(x, y, z)).isAir()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * This stub's body is empty, so no sound is played.
     */
    public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void addDroppedItem(BlockPos pos, ItemStack stack) {
        droppedItems.add(new DroppedItem(pos, stack));
    }

    /** Item stacks lying in the world, as item entities would. */
    public List<DroppedItem> droppedItems() {
        return droppedItems;
    }

    public record DroppedItem(BlockPos pos, ItemStack stack) {
    }
}
