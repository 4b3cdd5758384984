package net.brilavel.vending.block;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.brilavel.vending.VendingConfig;
import net.brilavel.vending.blockentity.AtmBlockEntity;
import net.brilavel.vending.menu.AtmMenu;
import net.brilavel.vending.menu.MachineAccessManager;

/**
 * One-block ATM. Accounts live in BankSavedData, so breaking it loses nothing and the plain item
 * comes back.
 */
public class AtmBlock extends Block implements EntityBlock {
    public AtmBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every ATM gets a block entity; it holds only the unlimited switch and the machine
        // currency.
        return new AtmBlockEntity(pos, state);
    }

    /**
     * The menu is opened by the server only; the client just reports success so the hand swings.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Only the server opens the menu, and only while canOpen allows one more user at this
        // position under the configured cap. A refused player still gets the success result below.
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer
                && MachineAccessManager.canOpen(serverPlayer, MachineAccessManager.MachineType.ATM, pos,
                        VendingConfig.ATM_MAX_CONCURRENT_USERS.get())) {
            // The lambda builds the server menu. The buffer carries what the client-side menu is
            // built from, so its reader must consume exactly what writeClientData writes.
            serverPlayer.openMenu(new SimpleMenuProvider(
                            (id, inventory, p) -> new AtmMenu(id, inventory, pos),
                            Component.translatable("block.speakepieeconomy.atm_machine")),
                    buffer -> AtmMenu.writeClientData(buffer, serverPlayer.serverLevel(), pos));
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    /**
     * There is no loot table, so the block drops its own item; creative players get nothing, as with
     * vanilla blocks.
     */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide() && !player.isCreative()) {
            // A plain stack: the unlimited switch and machine currency are not copied, so a
            // replaced ATM starts with the switch off and in DOLLAR.
            popResource(level, pos, new ItemStack(this));
        }
        return super.playerWillDestroy(level, pos, state, player);
    }
}
