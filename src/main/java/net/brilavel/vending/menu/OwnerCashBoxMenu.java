/*
 * Lets a vending machine's managers deposit currency into its owner cash drawer and pay the drawer
 * out. Putting currency into the single cash-in slot deposits it at once on the server and pushes
 * the drawer's counts to the client with CashBoxSyncPacket, and button 0 triggers a payout. The
 * server constructor acquires a VENDING session at the machine's position from
 * MachineAccessManager. stillValid closes the menu when no session was granted, and removed
 * returns undeposited cash and releases the session. Deposits, payouts and accepted items all
 * follow viewedMode.
 */
package net.brilavel.vending.menu;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.brilavel.vending.VendingConfig;
import net.brilavel.vending.blockentity.VendingMachineBlockEntity;
import net.brilavel.vending.client.screen.CashBoxClientState;
import net.brilavel.vending.currency.CurrencyHelper;
import net.brilavel.vending.network.CashBoxSyncPacket;

public class OwnerCashBoxMenu extends AbstractContainerMenu implements MachineAccessManager.MachineSessionMenu {
    private final BlockPos blockPos;
    private final long machineSessionToken;
    /**
     * Null when no vending block entity stood at the position at creation, which makes stillValid
     * fail and disables deposits and payouts.
     */
    @Nullable private final VendingMachineBlockEntity vending;
    private SimpleContainer cashInContainer;
    /**
     * Set during a deposit so the setChanged fired by clearing the slot does not deposit a second
     * time.
     */
    private boolean processingCashIn;
    private CurrencyHelper.CurrencyMode viewedMode;

    public OwnerCashBoxMenu(int id, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        // Client-side constructor: the position is the only data read from the opening buffer.
        this(id, playerInv, buf.readBlockPos());
    }

    public OwnerCashBoxMenu(int id, Inventory playerInv, BlockPos blockPos) {
        super(ModMenus.OWNER_CASH_BOX.get(), id);
        this.viewedMode = CurrencyHelper.currentMode();
        this.blockPos = blockPos;
        this.vending = playerInv.player.level().getBlockEntity(blockPos) instanceof VendingMachineBlockEntity machine ? machine : null;
        // Client copies get NO_SESSION; a refused server acquire also yields it, and stillValid
        // then closes the menu.
        this.machineSessionToken = playerInv.player instanceof ServerPlayer serverPlayer
                ? MachineAccessManager.tryAcquire(serverPlayer, MachineAccessManager.MachineType.VENDING, blockPos,
                VendingConfig.VM_LIMITED_MAX_CONCURRENT_USERS.get())
                : MachineAccessManager.NO_SESSION;

        // Menu slot 0 is the cash-in slot, 1 to 27 hold the main inventory (inventory indexes 9 to
        // 35) and 28 to 36 the hotbar; quickMoveStack relies on slot 0 being its only target.
        addCashInSlot(playerInv.player);
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                addSlot(new Slot(playerInv, col + row * 9 + 9, 19 + col * 18, 150 + row * 18));
            }
        }
        for (int col = 0; col < 9; ++col) {
            addSlot(new Slot(playerInv, col, 19 + col * 18, 208));
        }
    }

    private void addCashInSlot(Player player) {
        cashInContainer = new SimpleContainer(1) {
            @Override
            public void setChanged() {
                super.setChanged();
                // Deposits run only on the server, only with a machine present, and not while one
                // is already in progress.
                if (processingCashIn || player.level().isClientSide || vending == null) return;

                ItemStack stack = getItem(0);
                if (stack.isEmpty() || !CurrencyHelper.isCurrency(stack, viewedMode)) return;

                processingCashIn = true;
                // Deposits the whole stack as counted in viewedMode; if the drawer refuses it, the
                // stack stays in the slot and removed hands it back.
                if (vending.depositOwnerCash(viewedMode, CurrencyHelper.countsFor(stack, viewedMode))) {
                    setItem(0, ItemStack.EMPTY);
                    if (player instanceof ServerPlayer serverPlayer) {
                        CashBoxSyncPacket.send(serverPlayer, CashBoxClientState.Box.OWNER, blockPos, true,
                                0, vending.ownerCashDrawer().counts(viewedMode), viewedMode);
                    }
                }
                processingCashIn = false;
            }
        };
        Slot cashInSlot = new Slot(cashInContainer, 0, 4, 28) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return CurrencyHelper.isCurrency(stack, viewedMode);
            }
        };
        addSlot(cashInSlot);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Button 0 pays out only for a player who can manage a machine without infinite stock, and
        // the fresh drawer counts are then sent to the client.
        if (id == 0 && player instanceof ServerPlayer serverPlayer
                && vending != null && vending.canManage(player) && !vending.isInfiniteStock()) {
            vending.payOutOwnerCashBox(serverPlayer, viewedMode);
            CashBoxSyncPacket.send(serverPlayer, CashBoxClientState.Box.OWNER, blockPos, true,
                    0, vending.ownerCashDrawer().counts(viewedMode), viewedMode);
            return true;
        }
        return super.clickMenuButton(player, id);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Index 0, the cash-in slot, yields nothing, so cash cannot be shift-clicked back out.
        if (index <= 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;

        ItemStack original = slot.getItem();
        ItemStack copy = original.copy();

        if (!CurrencyHelper.isCurrency(original, viewedMode)) return ItemStack.EMPTY;
        // Moving into slot 0 fires its setChanged, which deposits the stack straight away.
        if (!moveItemStackTo(original, 0, 1, false)) return ItemStack.EMPTY;

        if (original.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        // Checked on both sides, but the session token only counts on the server. The check also
        // fails if the block entity at the position was replaced or the player lost management
        // rights.
        return (player.level().isClientSide || machineSessionToken != MachineAccessManager.NO_SESSION)
                && vending != null
                && player.level().getBlockEntity(blockPos) == vending
                && vending.canManage(player)
                && !vending.isInfiniteStock()
                && vending.stillValid(player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        if (!player.level().isClientSide && cashInContainer != null) {
            // Returns whatever is still in the cash-in slot to the player.
            clearContainer(player, cashInContainer);
        }
        // release ignores client players and NO_SESSION, so this call needs no guard.
        MachineAccessManager.release(player, MachineAccessManager.MachineType.VENDING, blockPos, machineSessionToken);
    }

    @Override
    public MachineAccessManager.MachineType machineSessionType() {
        return MachineAccessManager.MachineType.VENDING;
    }

    @Override
    public BlockPos machineSessionPos() {
        return blockPos;
    }

    @Override
    public long machineSessionToken() {
        return machineSessionToken;
    }

    public BlockPos blockPos() { return blockPos; }

    public CurrencyHelper.CurrencyMode viewedMode() { return viewedMode; }

    public CurrencyHelper.CurrencyMode nocbMode() {
        // Uses the machine's own mode, falling back to the current global mode when no machine was
        // found.
        return vending == null ? CurrencyHelper.currentMode() : vending.effectiveCurrencyMode();
    }

    public void setViewedMode(CurrencyHelper.CurrencyMode mode) {
        // Null resets the view to the current mode.
        this.viewedMode = mode == null ? CurrencyHelper.currentMode() : mode;
    }
}
