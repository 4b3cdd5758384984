package net.brilavel.vending.block;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;
import net.brilavel.vending.blockentity.TeleStationBlockEntity;
import net.brilavel.vending.currency.CurrencyHelper;
import net.brilavel.vending.menu.TeleStationMenu;
import net.brilavel.vending.network.OpenTeleStationNameScreenPacket;
import net.brilavel.vending.registry.ModItems;
import net.brilavel.vending.telestation.TeleStationVariant;

/**
 * Two-block-tall telestation of one colour. Only the lower half has a block entity, so every
 * interaction and every copy of the station's data goes through the lower position.
 */
public class TeleStationBlock extends Block implements EntityBlock {
    /**
     * The same property object VendingMachineBlock.HALF uses, which is why its removeOtherHalf
     * works for stations too.
     */
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    /**
     * The side the station's front faces; TeleStationMenu lands travellers on that side first.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * Fixed per block instance; it picks the item that createStationStackWithData builds.
     */
    private final TeleStationVariant variant;

    public TeleStationBlock(TeleStationVariant variant, BlockBehaviour.Properties properties) {
        super(properties);
        this.variant = variant;
        // FACING is left at whatever any() chose; getStateForPlacement always sets it.
        registerDefaultState(stateDefinition.any().setValue(HALF, DoubleBlockHalf.LOWER));
    }

    public TeleStationVariant getVariant() {
        return variant;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HALF, FACING);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The upper half has no block entity, so data is always looked up at the lower position.
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? new TeleStationBlockEntity(pos, state) : null;
    }

    /**
     * Refused (null) when the block above is not free or lies outside the world, since the upper
     * half goes there. The front faces the placer.
     */
    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        if (!VendingMachineBlock.hasRoomAbove(context)) {
            return null;
        }
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    /**
     * The naming screen is sent from here only, and the authorization it needs is granted here
     * only, so a station can be named by whoever placed it (or by an operator later).
     */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The upper half copies this state, FACING included, and changes only HALF. This runs on
        // both sides so the client shows both halves at once.
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
        if (level.isClientSide() || !(level.getBlockEntity(pos) instanceof TeleStationBlockEntity station)) {
            return;
        }
        // Present on copies made by createStationStackWithData; a plain crafted item has none and
        // keeps the fresh station's defaults.
        CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        if (data != null && !data.isEmpty()) {
            station.loadWithComponents(data.copyTag(), level.registryAccess());
            // As for a vending machine copy, the original keeps the drawer's notes.
            if (VendingMachineBlock.isCreativeClone(stack)) {
                for (CurrencyHelper.CurrencyMode mode : CurrencyHelper.CurrencyMode.values()) {
                    station.cashDrawer().clear(mode);
                }
            }
            // Marks the loaded data, and any emptied drawer, to be saved, then pushes it to
            // clients.
            station.setChanged();
            station.syncToClient();
        }
        // setLevel registered the station before any data was loaded, so the index may hold the
        // wrong name until this runs.
        station.refreshStationRegistration();
        // Only a server player placer gets naming rights and the screen; a placement without a
        // player leaves the station as loaded.
        if (placer instanceof ServerPlayer player) {
            station.authorizeInitialNaming(player);
            PacketDistributor.sendToPlayer(player, new OpenTeleStationNameScreenPacket(pos, station.getStationName()));
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            // Either half opens the same station, since the menu is always given the lower
            // position.
            TeleStationMenu.openScreen(serverPlayer, lowerPos(pos, state));
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    /**
     * The station leaves the destination index and its drawer goes back to the reserve. There is
     * no loot table; creative players get no item.
     */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Server only. The station leaves the index and its drawer goes back to the reserve before
        // the block is gone, while the block entity can still be read.
        if (level instanceof ServerLevel serverLevel) {
            BlockPos lowerPos = lowerPos(pos, state);
            if (level.getBlockEntity(lowerPos) instanceof TeleStationBlockEntity station) {
                station.unregisterStation();
                station.returnCashDrawerToReserve(serverLevel);
            }
            if (!player.isCreative()) {
                // A plain stack, dropped at the lower position whichever half was hit; the
                // station's name and data are not carried.
                popResource(level, lowerPos, new ItemStack(this));
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        super.onRemove(state, level, pos, newState, movedByPiston);
        // super runs first; then the partner half goes too, whatever removed this one.
        VendingMachineBlock.removeOtherHalf(this, state, level, pos, newState);
    }

    /**
     * saveWithId, not saveWithoutMetadata: the game refuses to save block entity data without an id.
     */
    public static ItemStack createStationStackWithData(Level level, BlockPos pos, TeleStationVariant variant) {
        ItemStack stack = new ItemStack(ModItems.teleStation(variant).get());
        if (level.getBlockEntity(pos) instanceof TeleStationBlockEntity station) {
            // With no station at pos the stack is returned plain, without block entity data.
            stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(station.saveWithId(level.registryAccess())));
        }
        return stack;
    }

    public static ItemStack markCreativeClone(ItemStack stack) {
        // Shares the vending machine's flag, so isCreativeClone recognises copies of both blocks.
        return VendingMachineBlock.markCreativeClone(stack);
    }

    private static BlockPos lowerPos(BlockPos pos, BlockState state) {
        // Assumes the upper half sits directly above the lower one, as setPlacedBy puts it.
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? pos : pos.below();
    }
}
