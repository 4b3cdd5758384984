package net.brilavel.vending.block;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.brilavel.vending.VendingConfig;
import net.brilavel.vending.blockentity.VendingMachineBlockEntity;
import net.brilavel.vending.currency.CurrencyHelper;
import net.brilavel.vending.menu.MachineAccessManager;
import net.brilavel.vending.menu.VendingMachineMenu;
import net.brilavel.vending.registry.ModItems;

/**
 * Two-block-tall vending machine. Only the lower half has a block entity, so every interaction and
 * every copy of the machine's data goes through the lower position.
 */
public class VendingMachineBlock extends Block implements EntityBlock {
    /**
     * Also read for tele stations through removeOtherHalf, since both blocks use this one
     * property.
     */
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    /**
     * CUSTOM_DATA flag of a creative pick-block copy. The machine it was copied from still stands
     * and still holds its drawer, whose notes the central reserve handed out once; placing the copy
     * therefore empties the copied drawer, which then refills from the reserve like any drawer.
     */
    private static final String CREATIVE_CLONE_KEY = "CreativeClone";

    public VendingMachineBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New machines always start as the lower half; setPlacedBy adds the upper one.
        registerDefaultState(stateDefinition.any().setValue(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HALF);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? new VendingMachineBlockEntity(pos, state) : null;
    }

    /**
     * Refused (null) when the block above is not free or lies outside the world, since the upper
     * half goes there.
     */
    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return hasRoomAbove(context) ? defaultBlockState() : null;
    }

    /**
     * Whether the upper half of a two-block machine fits above the clicked position.
     */
    static boolean hasRoomAbove(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        Level level = context.getLevel();
        // getMaxBuildHeight is exclusive. With a maximum of 320, the highest clicked Y allowed is
        // 318, putting the upper half at 319. Anything but air above, grass included, refuses the
        // placement.
        return pos.getY() < level.getMaxBuildHeight() - 1 && level.getBlockState(pos.above()).isAir();
    }

    /**
     * Data carried by the item is loaded before the owner is set, so the placer always becomes the
     * owner; an owner stored in the data survives only a placement without a player.
     */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Placed on both sides so the client shows both halves at once; only the server goes on to
        // load data.
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
        if (level.isClientSide() || !(level.getBlockEntity(pos) instanceof VendingMachineBlockEntity machine)) {
            return;
        }
        CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        if (data != null && !data.isEmpty()) {
            // Loading can set an owner from the copied data; the setOwner below then overwrites it
            // when a player placed the machine.
            machine.loadWithComponents(data.copyTag(), level.registryAccess());
            if (isCreativeClone(stack)) {
                // Every currency's drawer is emptied, not just the active one.
                for (CurrencyHelper.CurrencyMode mode : CurrencyHelper.CurrencyMode.values()) {
                    machine.cashDrawer().clear(mode);
                }
            }
            machine.syncToClient();
        }
        // Any Player qualifies here; client placements already returned above, so this runs on the
        // server only.
        if (placer instanceof Player player) {
            machine.setOwner(player);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Either half opens the same machine, and the access cap is counted against the lower
        // position.
        BlockPos lowerPos = lowerPos(pos, state);
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(lowerPos) instanceof VendingMachineBlockEntity machine) {
            // Same limit as the one VendingMachineMenu acquires with, so canOpen and tryAcquire agree.
            int limit = machine.isInfiniteStock()
                    ? VendingConfig.VM_UNLIMITED_MAX_CONCURRENT_USERS.get()
                    : VendingConfig.VM_LIMITED_MAX_CONCURRENT_USERS.get();
            if (MachineAccessManager.canOpen(serverPlayer, MachineAccessManager.MachineType.VENDING, lowerPos, limit)) {
                serverPlayer.openMenu(new SimpleMenuProvider(
                                (id, inventory, p) -> new VendingMachineMenu(id, inventory, lowerPos),
                                Component.translatable("container.speakepieeconomy.vending_machine")),
                        buffer -> buffer.writeBlockPos(lowerPos));
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    /**
     * The drawer goes back to the reserve before the item is made, so the item never carries
     * reserve notes and hasPreservedContents only sees what belongs to the machine. There is no loot
     * table; creative players get no item.
     */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (level instanceof ServerLevel serverLevel) {
            BlockPos lowerPos = lowerPos(pos, state);
            // The plain item unless the machine holds something worth keeping.
            ItemStack drop = new ItemStack(this);
            if (level.getBlockEntity(lowerPos) instanceof VendingMachineBlockEntity machine) {
                machine.returnCashDrawerToReserve(serverLevel);
                if (machine.hasPreservedContents()) {
                    // Built after the drawer was returned, so the saved data shows an emptied
                    // drawer.
                    drop = createMachineStackWithData(level, lowerPos);
                }
            }
            if (!player.isCreative()) {
                // Dropped at the lower position whichever half was hit.
                popResource(level, lowerPos, drop);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        super.onRemove(state, level, pos, newState, movedByPiston);
        removeOtherHalf(this, state, level, pos, newState);
    }

    /**
     * Removing either half of a two-block machine removes the other, whatever removed the first
     * one. Both machine blocks share HALF, the same property.
     */
    static void removeOtherHalf(Block block, BlockState state, Level level, BlockPos pos, BlockState newState) {
        // The same block staying in place, as on a state change, keeps its partner.
        if (newState.is(block)) {
            return;
        }
        BlockPos otherPos = state.getValue(HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
        BlockState other = level.getBlockState(otherPos);
        // Only a block of the opposite half is the partner, so a separate machine stacked next to
        // this one is left standing.
        if (other.is(block) && other.getValue(HALF) != state.getValue(HALF)) {
            // removeBlock drops nothing, so the only item is the one playerWillDestroy pops. When
            // the partner's own onRemove runs, this position already holds newState, so the
            // removal does not bounce back.
            level.removeBlock(otherPos, false);
        }
    }

    /**
     * saveWithId, not saveWithoutMetadata: the game refuses to save block entity data without an id.
     */
    public static ItemStack createMachineStackWithData(Level level, BlockPos lowerPos) {
        // Always the vending machine item; callers pass the lower position, where the block entity
        // lives.
        ItemStack stack = new ItemStack(ModItems.VENDING_MACHINE.get());
        if (level.getBlockEntity(lowerPos) instanceof VendingMachineBlockEntity machine) {
            stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(machine.saveWithId(level.registryAccess())));
        }
        return stack;
    }

    /**
     * Other custom data on the stack is kept; only the flag is added.
     */
    public static ItemStack markCreativeClone(ItemStack stack) {
        // A copy of the tag is edited and then set back, so any other custom data on the stack
        // stays.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putBoolean(CREATIVE_CLONE_KEY, true);
        CustomData.set(DataComponents.CUSTOM_DATA, stack, tag);
        return stack;
    }

    static boolean isCreativeClone(ItemStack stack) {
        // A stack without the key reads as false, so ordinary items are never treated as clones.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getBoolean(CREATIVE_CLONE_KEY);
    }

    private static BlockPos lowerPos(BlockPos pos, BlockState state) {
        // Assumes the upper half sits directly above the lower one, as setPlacedBy puts it.
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? pos : pos.below();
    }
}
