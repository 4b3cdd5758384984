/*
 * Runs a vending machine's container menu on both server and client. Customers insert currency,
 * which is turned into per-denomination counts instead of being kept as items. Items bought from
 * the 63 stock slots go straight into the player's inventory as unpaid pending purchases, and they
 * are charged only when button 0 (Done) is pressed. Items placed in the one-slot sell container
 * are sold into a chosen stock slot. Owners can switch on a backend mode in which the stock slots
 * act as editable storage. Server values reach the client through 16-bit DataSlots and a packet of
 * changed per-slot stock and prices. Closing the menu cancels unpaid purchases, returns items and
 * cash, and releases the access session.
 */
package net.brilavel.vending.menu;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.brilavel.vending.VendingConfig;
import net.brilavel.vending.blockentity.VendingMachineBlockEntity;
import net.brilavel.vending.currency.CashTransactionHelper;
import net.brilavel.vending.currency.CurrencyHelper;
import net.brilavel.vending.network.VendingMachineSharedStatePacket;
import net.brilavel.vending.registry.ModSounds;

public class VendingMachineMenu extends AbstractContainerMenu implements MachineAccessManager.MachineSessionMenu {

    /**
     * Upper bound on how many items one shift-click buy in quickBuyStockSlot can take, before
     * money, stock and inventory space shrink it further.
     */
    private static final int SHIFT_BUY_MAX_ITEMS = 200;
    /**
     * Lower and upper clamps for the configured item-slot stack limit, applied in
     * itemSlotMaxStack; for example, a configured 0 becomes 1 and 20000 becomes 10000.
     */
    private static final int MIN_ITEM_SLOT_LIMIT = 1;
    private static final int MAX_ITEM_SLOT_LIMIT = 10000;
    /**
     * Added on top of itemSlotMaxStack to get the stock slot capacity, so a configured limit of 64
     * lets a stock slot hold 65.
     */
    private static final int STOCK_TEMPLATE_RESERVE = 1;
    private static final int STOCK_ROWS = 7;
    private static final int STOCK_COLUMNS = 9;
    /**
     * 7 × 9 = 63 stock slots, which is exactly as many as fit as bits in a long, as the stock and
     * price masks in syncSharedStateIfChanged need.
     */
    private static final int STOCK_SLOT_COUNT = STOCK_ROWS * STOCK_COLUMNS;

    private static final int CASH_SLOT_X = 8;
    private static final int CASH_SLOT_Y = 18;
    private static final int SELL_SLOT_X = 30;
    private static final int SELL_SLOT_Y = 18;
    private static final int STOCK_START_X = 19;
    private static final int STOCK_START_Y = 50;

    /**
     * Menu slot layout: 0 is the cash slot, 1 is the sell slot, 2 to 64 are stock, and 65 to 100
     * are the player inventory. These bounds must match the order in which the constructor calls
     * addSlot.
     */
    private static final int STOCK_SLOT_START = 2;
    private static final int STOCK_SLOT_END = STOCK_SLOT_START + STOCK_SLOT_COUNT;
    private static final int PLAYER_INVENTORY_START = STOCK_SLOT_END;
    private static final int PLAYER_INVENTORY_END = PLAYER_INVENTORY_START + 36;

    /**
     * Null when no vending block entity sits at blockPos; most methods check for null before
     * touching it.
     */
    private final VendingMachineBlockEntity blockEntity;
    /**
     * Either the block entity itself or, when there is none, a plain 63-slot container, so the
     * stock slots always have something to point at.
     */
    private final Container stockContainer;
    /**
     * Single sell slot whose limit comes from itemSlotMaxStack, so it can hold more than an item's
     * usual stack size.
     */
    private final SimpleContainer sellContainer = new SimpleContainer(1) {
        @Override
        public int getMaxStackSize() {
            return itemSlotMaxStack();
        }
    };
    private final Inventory playerInventory;
    private final BlockPos blockPos;
    /**
     * Zero on the client; on the server it is whatever tryAcquire returned. stillValid treats zero
     * as no session on the server side, and removed() passes it back to release.
     */
    private final long machineSessionToken;
    /**
     * Set when the menu opens and by button 5. On the client it is also overwritten by the
     * currency DataSlot, so formatting and placement checks use the machine's mode.
     */
    private CurrencyHelper.CurrencyMode sessionCurrencyMode;
    /**
     * Unpaid purchases keyed by stock container slot index (0 to 62), not by menu slot index.
     */
    private final Map<Integer, PendingPurchase> pendingPurchasedSlots = new HashMap<>();
    /**
     * Increasing counter stamped onto pending entries when they are created or added to;
     * findNewestPendingSlot picks the entry with the highest stamp.
     */
    private long nextPendingPurchaseOrder;
    /**
     * Counts of sold items keyed by vend identity; the unit price map keeps the first price
     * recorded for each key.
     */
    private final Map<PendingStackKey, Integer> pendingSoldItems = new HashMap<>();
    private final Map<PendingStackKey, Long> pendingSoldUnitPrices = new HashMap<>();
    /**
     * One count per denomination of the session currency mode. Its length must match that mode's
     * denominations, which is why button 5 reallocates it.
     */
    private long[] insertedCashCounts;
    /**
     * Client-side 16-bit pieces of the synced long values, rebuilt by composeSyncedLong; the
     * server never reads them.
     */
    private final int[] syncedCashParts = new int[4];
    private final int[] syncedCashBoxBalanceParts = new int[4];
    private final int[] syncedOwnerBankParts = new int[4];
    private final int[] syncedPendingParts = new int[4];
    private final int[] syncedSellAmountParts = new int[4];
    /**
     * On the server these are the last stock counts and fixed prices sent, used for diffing. On
     * the client applySharedState fills them from the packet.
     */
    private final int[] syncedStockCounts = new int[STOCK_SLOT_COUNT];
    private final long[] syncedFixedPrices = new long[STOCK_SLOT_COUNT];
    /**
     * Long.MIN_VALUE means nothing has been sent yet, which makes the first sync include all 63
     * slots.
     */
    private long lastSharedStateRevision = Long.MIN_VALUE;
    private int syncedInfiniteStock;
    private int syncedOwnerAccess;
    private int syncedBackendMode;
    private int syncedMachineCurrency;
    private int syncedStatusCode;
    /**
     * Client copy of the selected sell slot; -1 means none is selected.
     */
    private int syncedSelectedSellSlot = -1;
    private int statusCode;
    /**
     * Stock container index the sell slot's item will be sold into, or -1; checked against
     * canSellIntoSlot whenever the sell item changes.
     */
    private int selectedSellSlot = -1;
    /**
     * Sum of price × count over the pending entries, using saturating arithmetic; it is reserved
     * against inserted cash when affordability is worked out.
     */
    private long pendingPurchaseCost;
    private boolean purchaseFinalized;
    /**
     * Re-entry guard: clearing the cash slot from inside its own setChanged calls setChanged
     * again, and this flag makes that inner call return at once.
     */
    private boolean processingCashDeposit;
    /**
     * The owner's requested mode. It only takes effect through cachedIsBackendMode, which also
     * requires canManage.
     */
    private boolean backendMode;
    /**
     * Starts at -30 so a deposit at game time 0 still plays the sound, because 0 - (-30) = 30 is
     * not below the 30-tick gap.
     */
    private long lastCashSoundTime = -30L;
    private boolean cachedIsOwner;
    private boolean cachedIsBackendMode;

    /**
     * Client-side constructor: reads the machine position that the server wrote into the open-menu
     * buffer.
     */
    public VendingMachineMenu(int containerId, Inventory playerInventory, FriendlyByteBuf data) {
        this(containerId, playerInventory, data.readBlockPos());
    }

    /**
     * Order matters here. The block entity is resolved first because the currency mode, the
     * concurrent-user limit (unlimited or limited machine) and the stock container all depend on
     * it. The owner cache is refreshed before slots are added because the slot predicates read it.
     */
    public VendingMachineMenu(int containerId, Inventory playerInventory, BlockPos blockPos) {
        super(ModMenus.VENDING_MACHINE.get(), containerId);
        this.playerInventory = playerInventory;
        this.blockPos = blockPos;
        this.blockEntity = resolveBlockEntity(playerInventory, blockPos);
        this.sessionCurrencyMode = this.blockEntity == null
                ? CurrencyHelper.currentMode()
                : this.blockEntity.effectiveCurrencyMode();
        // Only a server player takes an access session, and the permitted number of concurrent
        // users depends on whether the machine has infinite stock.
        this.machineSessionToken = playerInventory.player instanceof ServerPlayer serverPlayer
            ? MachineAccessManager.tryAcquire(
                serverPlayer,
                MachineAccessManager.MachineType.VENDING,
                blockPos,
                this.blockEntity != null && this.blockEntity.isInfiniteStock()
                    ? VendingConfig.VM_UNLIMITED_MAX_CONCURRENT_USERS.get()
                    : VendingConfig.VM_LIMITED_MAX_CONCURRENT_USERS.get())
                : 0L;
            // Sized from sessionCurrencyMode, so it must come after that field is set.
            this.insertedCashCounts = new long[CurrencyHelper.denominationsFor(currencyMode()).size()];

            if (this.blockEntity != null && playerInventory.player instanceof ServerPlayer serverPlayer) {
                // Server-only preparation of the machine's cash drawer before any payment can
                // touch it.
                this.blockEntity.prepareCashDrawer(serverPlayer.serverLevel());
            }

            this.stockContainer = this.blockEntity == null ? new SimpleContainer(STOCK_SLOT_COUNT) : this.blockEntity;
            refreshOwnerCache();

            // Slots must be added in this order to line up with the STOCK_SLOT and
            // PLAYER_INVENTORY index constants.
            this.addCashSlot();
            this.addSellSlot();
            this.addStockSlots();
            this.addPlayerInventory(playerInventory);

            // SYNC DATA SLOTS (For Client Rendering)
            this.addCashSyncSlots();
            // The five long values take four DataSlots each (20 in all), followed by six single
            // slots. The client maps slots by registration index, so this order must be identical
            // on both sides.
            this.addCashBoxBalanceSyncSlots();
            this.addOwnerBankSyncSlots();
            this.addPendingSyncSlots();
            this.addSellAmountSyncSlots();
            this.addInfiniteStockSyncSlot();
            this.addOwnerAccessSyncSlot();
            this.addBackendModeSyncSlot();
            this.addMachineCurrencySyncSlot();
            this.addStatusSyncSlot();
            this.addSelectedSellSlotSyncSlot();
        }

    /**
     * A player only gets effective backend mode while they can still manage the machine. Called at
     * the start of each click and button press, so losing rights drops backend access on the next
     * action even though backendMode stays true.
     */
    private void refreshOwnerCache() {
        this.cachedIsOwner = this.blockEntity != null && this.blockEntity.canManage(this.playerInventory.player);
        this.cachedIsBackendMode = this.backendMode && this.cachedIsOwner;
    }

    /**
     * Cash slot whose container consumes currency as soon as it lands. In backend mode it goes to
     * the owner through depositOwnerCash; otherwise it is added to insertedCashCounts. When
     * accepted, the item is removed. When refused, it stays in the slot and removed() returns it.
     * mayPickup is false, so deposited items cannot be taken back as items.
     */
    private void addCashSlot() {
        this.addSlot(new Slot(new SimpleContainer(1) {
            @Override
            public void setChanged() {
                super.setChanged();

                if (VendingMachineMenu.this.processingCashDeposit) {
                    return;
                }

                ItemStack stack = this.getItem(0);
                CurrencyHelper.CurrencyMode mode = VendingMachineMenu.this.currencyMode();

                if (!stack.isEmpty() && CurrencyHelper.isCurrency(stack, mode) && VendingMachineMenu.this.blockEntity != null) {
                    // Set before setItem below, because clearing the slot triggers this same
                    // setChanged again.
                    VendingMachineMenu.this.processingCashDeposit = true;

                    if (VendingMachineMenu.this.cachedIsBackendMode) {
                        if (!VendingMachineMenu.this.blockEntity.depositOwnerCash(mode, CurrencyHelper.countsFor(stack, mode))) {
                            VendingMachineMenu.this.processingCashDeposit = false;
                            return;
                        }
                    } else if (!CashTransactionHelper.tryAddCounts(VendingMachineMenu.this.insertedCashCounts, CurrencyHelper.countsFor(stack, mode))) {
                        VendingMachineMenu.this.processingCashDeposit = false;
                        return;
                    }
                    VendingMachineMenu.this.playCashInSound();
                    VendingMachineMenu.this.setStatus(0);
                    // Cleared only after the counts were recorded, so an accepted deposit is never
                    // both counted and left as an item.
                    this.setItem(0, ItemStack.EMPTY);
                    VendingMachineMenu.this.processingCashDeposit = false;
                }
            }
        }, 0, CASH_SLOT_X, CASH_SLOT_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // Accepts only currency of the session mode. On the server isBackendMode returns
                // cachedIsBackendMode, so the second clause always holds there; on the client it
                // compares the synced flag with the local cache.
                return CurrencyHelper.isCurrency(stack, VendingMachineMenu.this.currencyMode()) && (!VendingMachineMenu.this.isBackendMode() || VendingMachineMenu.this.cachedIsBackendMode);
            }

            @Override
            public boolean mayPickup(Player player) {
                return false;
            }
        });
    }

    /**
     * The sell slot refuses currency items and refuses everything in effective backend mode. Its
     * stack limit is the configured one, and every change revalidates the chosen sell target.
     */
    private void addSellSlot() {
        this.addSlot(new Slot(this.sellContainer, 0, SELL_SLOT_X, SELL_SLOT_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return !VendingMachineMenu.this.cachedIsBackendMode && !CurrencyHelper.isCurrencyItem(stack);
            }

            @Override
            public int getMaxStackSize() {
                return VendingMachineMenu.itemSlotMaxStack();
            }

            @Override
            public int getMaxStackSize(ItemStack stack) {
                return VendingMachineMenu.itemSlotMaxStack();
            }

            @Override
            public void setChanged() {
                super.setChanged();
                VendingMachineMenu.this.validateSelectedSellSlot();
            }
        });
    }

    /**
     * Server-only cash-in sound, throttled to once every 30 game ticks per menu. A deposit at tick
     * 100 plays, one at tick 120 is silent, and one at tick 130 plays.
     */
    private void playCashInSound() {
        if (this.blockEntity == null || this.playerInventory.player.level().isClientSide) {
            return;
        }

        long gameTime = this.playerInventory.player.level().getGameTime();

        if (gameTime - this.lastCashSoundTime < 30L) {
            return;
        }

        this.lastCashSoundTime = gameTime;

        // A null player argument means no listener is excluded, so the depositing player hears it
        // too.
        this.playerInventory.player.level().playSound(
                null,
                this.blockPos,
                ModSounds.CASH_IN.get(),
                SoundSource.BLOCKS,
                1.0F,
                1.0F
        );
    }

    /**
     * Container index is column + row × 9, and menu slot is that plus 2. For example, row 1 column
     * 2 is container index 11, menu slot 13, at x = 55 and y = 68.
     */
    private void addStockSlots() {
        for (int row = 0; row < STOCK_ROWS; row++) {
            for (int column = 0; column < STOCK_COLUMNS; column++) {
                int slotIndex = column + row * STOCK_COLUMNS;
                int x = STOCK_START_X + column * 18;
                int y = STOCK_START_Y + row * 18;

                this.addSlot(new BigStockSlot(this.stockContainer, slotIndex, x, y));
            }
        }
    }

    /**
     * Stock slot whose shown count on the client is the synced logical count rather than the
     * container stack's count, and which appears empty when that count is 0. Players can only pick
     * up, place into or remove from it in effective backend mode; customer buying goes through
     * clicked().
     */
    private final class BigStockSlot extends Slot {
        BigStockSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public ItemStack getItem() {
                ItemStack stack = super.getItem();

            if (!stack.isEmpty() && VendingMachineMenu.this.playerInventory.player.level().isClientSide) {

                int count = VendingMachineMenu.this.stockCountForSlot(this.getContainerSlot());
                if (count <= 0) {
                    // The slot looks empty even though the container still holds a stack for this
                    // index.
                    return ItemStack.EMPTY;
                }

                if (count != stack.getCount()) {
                    ItemStack visible = stack.copy();
                    visible.setCount(count);
                    return visible;
                }
            }

            return stack;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return VendingMachineMenu.this.cachedIsBackendMode && !CurrencyHelper.isCurrencyItem(stack);
        }

        @Override
        public boolean mayPickup(Player player) {
            return VendingMachineMenu.this.cachedIsBackendMode;
        }

        @Override
        public ItemStack remove(int amount) {
            // Outside backend mode vanilla removal gets nothing, so stock only leaves through the
            // buy paths that record pending purchases.
            return VendingMachineMenu.this.cachedIsBackendMode
                    ? super.remove(amount)
                    : ItemStack.EMPTY;
        }

        @Override
        public int getMaxStackSize() {
            return VendingMachineMenu.stockSlotMaxStack();
        }

        @Override
        public int getMaxStackSize(ItemStack stack) {
            return VendingMachineMenu.stockSlotMaxStack();
        }
    }

    /**
     * Adds the 27 main inventory slots (inventory indices 9 to 35) first and the 9 hotbar slots (0
     * to 8) last. The grid starts at y = 50 + 126 + 10 = 186, so the hotbar sits at y = 244.
     */
    private void addPlayerInventory(Inventory inventory) {
        int playerInventoryY = STOCK_START_Y + STOCK_ROWS * 18 + 10;

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                int x = STOCK_START_X + column * 18;
                int y = playerInventoryY + row * 18;
                    this.addSlot(new Slot(inventory, column + row * 9 + 9, x, y));
                }
            }

        for (int column = 0; column < 9; column++) {
                int x = STOCK_START_X + column * 18;
            int y = playerInventoryY + 58;
                this.addSlot(new Slot(inventory, column, x, y));
            }
    }

    /**
     * Button ids: 0 Done/pay, 1 creative infinite-stock toggle, 2 owner payout, 3 backend toggle,
     * 4 sell, 5 cycle currency. Handled ids return true even when nothing happened, and the owner
     * cache is refreshed first so each id sees current rights.
     */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        this.refreshOwnerCache();

        if (id == 0 && player instanceof ServerPlayer serverPlayer && this.blockEntity != null) {
            if (this.cachedIsBackendMode) {
                return true;
            }
            // When payment fails, the inserted cash stays in the machine and finalizePurchase has
            // already set the status.
            if (!this.finalizePurchase(serverPlayer)) {
                return true;
            }
            // With nothing pending, finalizePurchase returns true without touching the counts, so
            // Done just hands back all inserted cash; after a paid purchase the counts were
            // already zeroed.
            this.returnInsertedCash(serverPlayer);
            this.setStatus(0);
            // Marks the purchase as paid, so removed() does not cancel or charge for pending items
            // on close, until addPending records a new unpaid item.
            this.purchaseFinalized = true;
            return true;
        }

        // Requires only creative mode, not ownership.
        if (id == 1 && player.isCreative() && this.blockEntity != null) {
            this.blockEntity.setInfiniteStock(!this.blockEntity.isInfiniteStock());
            return true;
        }

        // Payout runs only for an owner in backend mode on the server. Infinite-stock machines pay
        // out the cash box; others pay out the owner's money.
        if (id == 2 && this.blockEntity != null && this.cachedIsOwner) {
            if (player instanceof ServerPlayer serverPlayer) {
                if (!this.isBackendMode()) {
                    return true;
                }
                if (this.blockEntity.isInfiniteStock()) {
                    this.blockEntity.payOutCashBox(serverPlayer);
                } else {
                    this.blockEntity.payOutOwnerMoney(serverPlayer);
                }
                return true;
            }
        }

        // Flips the requested mode and recomputes the effective flag at once, so the slot
        // predicates change on this same tick.
        if (id == 3 && this.blockEntity != null && this.cachedIsOwner) {
            this.backendMode = !this.backendMode;
            this.refreshOwnerCache();
            this.setStatus(0);
            return true;
        }

        // Sells the sell-slot item first, then settles any queued sold items.
        if (id == 4 && player instanceof ServerPlayer serverPlayer && this.blockEntity != null) {
            if (this.cachedIsBackendMode) {
                return true;
            }
            this.sellInsertedItem(serverPlayer);
            this.finalizePendingSoldItems(serverPlayer);
            return true;
        }

        // The currency can only change when no money or goods are in flight, because
        // insertedCashCounts is reallocated for the new mode's denominations and any old counts
        // would be lost.
        if (id == 5
                && this.blockEntity != null
                && this.cachedIsOwner
                && this.cachedIsBackendMode
                && CurrencyHelper.isUnlistedMode()) {
            // Any inserted cash, pending cost, pending purchase or pending sale blocks the change.
            if (this.insertedCashUnits() > 0L
                    || this.pendingPurchaseCost > 0L
                    || !this.pendingPurchasedSlots.isEmpty()
                    || !this.pendingSoldItems.isEmpty()) {
                return true;
            }
            this.blockEntity.cycleMachineCurrency();
            this.sessionCurrencyMode = this.blockEntity.effectiveCurrencyMode();
            // Fresh all-zero counts sized for the new mode's denominations.
            this.insertedCashCounts = new long[CurrencyHelper.denominationsFor(this.sessionCurrencyMode).size()];
            return true;
        }

        return super.clickMenuButton(player, id);
    }

    private void addCashSyncSlots() {
        this.addLongSyncSlots(this::insertedCashUnits, this.syncedCashParts);
    }

    /**
     * Shows the cash drawer's value in the session mode for infinite-stock machines and
     * getCashUnits otherwise, the same choice made in getCashBoxBalanceText.
     */
    private void addCashBoxBalanceSyncSlots() {
        this.addLongSyncSlots(() -> {
            if (this.blockEntity == null) {
                return 0L;
            }

            CurrencyHelper.CurrencyMode mode = this.currencyMode();

            return this.blockEntity.isInfiniteStock()
                    ? this.blockEntity.cashDrawer().value(mode)
                    : this.blockEntity.getCashUnits();
        }, this.syncedCashBoxBalanceParts);
    }

    private void addOwnerBankSyncSlots() {
        this.addLongSyncSlots(() -> this.blockEntity == null ? 0L : this.blockEntity.getOwnerBankUnits(), this.syncedOwnerBankParts);
    }

    private void addPendingSyncSlots() {
        this.addLongSyncSlots(() -> this.pendingPurchaseCost, this.syncedPendingParts);
    }

    private void addSellAmountSyncSlots() {
        this.addLongSyncSlots(this::calculateSellAmount, this.syncedSellAmountParts);
    }

    private void addInfiniteStockSyncSlot() {
        this.addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return VendingMachineMenu.this.blockEntity != null && VendingMachineMenu.this.blockEntity.isInfiniteStock() ? 1 : 0;
            }

            @Override
            public void set(int value) {
                VendingMachineMenu.this.syncedInfiniteStock = value;
            }
        });
    }

    private void addOwnerAccessSyncSlot() {
        this.addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return VendingMachineMenu.this.cachedIsOwner ? 1 : 0;
            }

            @Override
            public void set(int value) {
                VendingMachineMenu.this.syncedOwnerAccess = value;
            }
        });
    }

    private void addBackendModeSyncSlot() {
        this.addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return VendingMachineMenu.this.cachedIsBackendMode ? 1 : 0;
            }

            @Override
            public void set(int value) {
                VendingMachineMenu.this.syncedBackendMode = value;
            }
        });
    }

    /**
     * Sends the mode's ordinal. On the client, set also switches sessionCurrencyMode to that mode
     * and ignores ordinals outside the enum.
     */
    private void addMachineCurrencySyncSlot() {
        this.addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return VendingMachineMenu.this.sessionCurrencyMode.ordinal();
            }

            @Override
            public void set(int value) {
                VendingMachineMenu.this.syncedMachineCurrency = value;
                CurrencyHelper.CurrencyMode[] modes = CurrencyHelper.CurrencyMode.values();
                if (value >= 0 && value < modes.length) {
                    VendingMachineMenu.this.sessionCurrencyMode = modes[value];
                }
            }
        });
    }

    private void addStatusSyncSlot() {
        this.addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return VendingMachineMenu.this.statusCode;
            }

            @Override
            public void set(int value) {
                VendingMachineMenu.this.syncedStatusCode = value;
            }
        });
    }

    /**
     * Offset by one so "none" (-1) travels as 0. The getter validates the selection first, so a
     * target that no longer fits reaches the client as none.
     */
    private void addSelectedSellSlotSyncSlot() {
        this.addDataSlot(new DataSlot() {
            @Override
            public int get() {
                VendingMachineMenu.this.validateSelectedSellSlot();
                return VendingMachineMenu.this.selectedSellSlot + 1;
            }

            @Override
            public void set(int value) {
                VendingMachineMenu.this.syncedSelectedSellSlot = value - 1;
            }
        });
    }

    /**
     * Spreads a 64-bit value over four 16-bit DataSlots. The part-0 slot takes a fresh snapshot
     * and the later parts read that same snapshot, relying on vanilla polling data slots in
     * registration order. For example, 70000 is 0x11170, sent as parts 4464, 1, 0, 0.
     */
    private void addLongSyncSlots(LongSupplier supplier, int[] clientParts) {
        final long[] serverSnapshot = new long[1];

        for (int part = 0; part < clientParts.length; part++) {
            int shift = part * 16;
            int index = part;
            this.addDataSlot(new DataSlot() {
                @Override
                public int get() {
                    if (index == 0) {
                        serverSnapshot[0] = supplier.getAsLong();
                    }

                    // Each part carries 16 bits, because vanilla sends data slot values as shorts.
                    return (int) ((serverSnapshot[0] >>> shift) & 0xFFFFL);
                }

                @Override
                public void set(int value) {
                    // Masking undoes sign extension on receipt, so a part sent as 0xFFFF that
                    // arrives as -1 is stored as 65535.
                    clientParts[index] = value & 0xFFFF;
                }
            });
        }
    }

    /**
     * Runs the vanilla DataSlot and item sync, then sends the per-slot stock and price packet if
     * the machine's revision moved.
     */
    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        this.syncSharedStateIfChanged();
    }

    /**
     * Server-only. It skips work while the block entity's sharedMenuRevision is unchanged, sends
     * every slot on the first call, and otherwise sends only slots whose stock count or fixed
     * price differs from what this menu last sent. Bit n of a mask stands for stock slot n.
     */
    private void syncSharedStateIfChanged() {
        if (!(this.playerInventory.player instanceof ServerPlayer serverPlayer) || this.blockEntity == null) {
            return;
        }

        long revision = this.blockEntity.sharedMenuRevision();
        if (revision == this.lastSharedStateRevision) {
            return;
        }

        boolean initial = this.lastSharedStateRevision == Long.MIN_VALUE;
        long stockMask = 0L;
        long priceMask = 0L;

        for (int slot = 0; slot < STOCK_SLOT_COUNT; slot++) {
            int count = this.blockEntity.stockCountForSync(slot);
            if (initial || count != this.syncedStockCounts[slot]) {
                stockMask |= 1L << slot;
            }

            long price = this.blockEntity.fixedPriceForSync(slot);
            if (initial || price != this.syncedFixedPrices[slot]) {
                priceMask |= 1L << slot;
            }
        }

        // Recorded before the early return, so a revision with no visible changes is not rescanned
        // on the next tick.
        this.lastSharedStateRevision = revision;

        if (stockMask == 0L && priceMask == 0L) {
            return;
        }

        // Array sizes equal the number of set bits, and values are packed in ascending slot order,
        // which applySharedState relies on when it unpacks them.
        int[] changedStock = new int[Long.bitCount(stockMask)];
        long[] changedPrices = new long[Long.bitCount(priceMask)];
        int stockIndex = 0;
        int priceIndex = 0;

        for (int slot = 0; slot < STOCK_SLOT_COUNT; slot++) {
            if ((stockMask & (1L << slot)) != 0L) {
                int count = this.blockEntity.stockCountForSync(slot);
                this.syncedStockCounts[slot] = count;
                changedStock[stockIndex++] = count;
            }

            if ((priceMask & (1L << slot)) != 0L) {
                long price = this.blockEntity.fixedPriceForSync(slot);
                this.syncedFixedPrices[slot] = price;
                changedPrices[priceIndex++] = price;
            }
        }

        VendingMachineSharedStatePacket.send(serverPlayer, this.containerId, stockMask, changedStock, priceMask, changedPrices);
    }

    /**
     * Client side of the shared-state packet. It walks slots in ascending order and takes the next
     * value for each set mask bit, matching how the sender packed them. Counts are clamped to 0
     * through stockSlotMaxStack and prices to at least 0. A loop stops early when its array runs
     * out of values.
     */
    public void applySharedState(long stockMask, int[] stockCounts, long priceMask, long[] fixedPrices) {
        int valueIndex = 0;
        for (int slot = 0; slot < STOCK_SLOT_COUNT && valueIndex < stockCounts.length; slot++) {
            if ((stockMask & (1L << slot)) != 0L) {
                this.syncedStockCounts[slot] = Math.max(0, Math.min(stockSlotMaxStack(), stockCounts[valueIndex++]));
            }
        }

        valueIndex = 0;
        for (int slot = 0; slot < STOCK_SLOT_COUNT && valueIndex < fixedPrices.length; slot++) {
            if ((priceMask & (1L << slot)) != 0L) {
                this.syncedFixedPrices[slot] = Math.max(0L, fixedPrices[valueIndex++]);
            }
        }
    }

    /**
     * Routes clicks before vanilla handling. The order of checks matters: throw protection comes
     * first, then shift-click buying and returning, backend stock edits, blocked swap keys, sell
     * slot handling, and customer stock clicks.
     */
    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        this.refreshOwnerCache();

        // While purchases are unpaid, items matching any pending entry cannot be thrown from a
        // slot or dropped from the cursor outside the window (slot -999). Matching is by vend
        // identity, so this also covers equal items the player already owned.
        if (!this.cachedIsBackendMode && !this.pendingPurchasedSlots.isEmpty()) {
            if (clickType == ClickType.THROW
                    && slotId >= 0
                    && slotId < this.slots.size()
                    && this.isPendingPurchaseStack(this.slots.get(slotId).getItem())) {
                return;
            }

            if (slotId == -999
                    && (clickType == ClickType.PICKUP || clickType == ClickType.THROW)
                    && this.isPendingPurchaseStack(this.getCarried())) {
                return;
            }
        }

        // Shift-click on stock buys in bulk. Shift-click in the player inventory first tries to
        // hand matching pending items back; only when none go back does it fall through to
        // quickMoveStack.
        if (clickType == ClickType.QUICK_MOVE) {
            if (slotId >= STOCK_SLOT_START && slotId < STOCK_SLOT_END && !this.cachedIsBackendMode) {
                this.quickBuyStockSlot(this.slots.get(slotId), player);
                return;
            }

            if (slotId >= PLAYER_INVENTORY_START && slotId < PLAYER_INVENTORY_END && !this.cachedIsBackendMode) {
                if (this.returnAllPendingFromPlayerSlot(this.slots.get(slotId), player)) {
                    return;
                }

                this.quickMoveStack(player, slotId);
                return;
            }
        }

        if (this.cachedIsBackendMode && clickType == ClickType.PICKUP && slotId >= STOCK_SLOT_START && slotId < STOCK_SLOT_END) {
            this.handleBackendStockClick(this.slots.get(slotId), button);
            return;
        }

        // A swap key would trade a stocked slot's count-one template for its whole stock, so it
        // is ignored there.
        if (clickType == ClickType.SWAP && slotId >= STOCK_SLOT_START && slotId < STOCK_SLOT_END && this.slots.get(slotId).hasItem()) {
            return;
        }

        // Slot 1 is the sell slot; its pickups use handleSellSlotClick so stacks above the item's
        // normal size work.
        if (!this.cachedIsBackendMode && clickType == ClickType.PICKUP && slotId == 1) {
            this.handleSellSlotClick(button);
            return;
        }

        if (!this.cachedIsBackendMode && clickType == ClickType.PICKUP && slotId >= STOCK_SLOT_START && slotId < STOCK_SLOT_END) {
            this.handleStockClick(slotId, button, player);
            return;
        }

        super.clicked(slotId, button, clickType, player);
    }

    /**
     * Shift-click transfers. From stock, backend mode moves logical stock to the player and
     * customer mode buys. From the player inventory, currency goes into the cash slot, where its
     * setChanged deposits it, and other items go to stock (backend) or the sell slot (customer). A
     * non-empty result means something moved.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);

        if (slot == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();

        if (index >= STOCK_SLOT_START && index < STOCK_SLOT_END) {
            if (this.cachedIsBackendMode) {
                return this.moveLogicalStockToPlayer(slot, player);
            }

            return this.quickBuyStockSlot(slot, player);
        }

        if (index >= PLAYER_INVENTORY_START && index < PLAYER_INVENTORY_END) {
            // Range 0 to 1 targets only the cash slot.
            if (CurrencyHelper.isCurrency(stack, this.currencyMode()) && this.moveItemStackTo(stack, 0, 1, false)) {
                    if (stack.isEmpty()) {
                        slot.set(ItemStack.EMPTY);
                    } else {
                        slot.setChanged();
                    }

                    slot.onTake(player, original);
                return original;
                }

            if (!CurrencyHelper.isCurrencyItem(stack)) {
                // cachedIsBackendMode can only be true when blockEntity is present, since
                // refreshOwnerCache requires it for cachedIsOwner.
                if (this.cachedIsBackendMode && this.moveOversizedStackToStock(stack)) {
                if (stack.isEmpty()) {
                    slot.set(ItemStack.EMPTY);
                } else {
                        slot.setChanged();
                    }

                    slot.onTake(player, original);
                    return original;
                }

                if (!this.cachedIsBackendMode && this.moveOversizedStackToSellSlot(stack)) {
                    if (stack.isEmpty()) {
                        slot.set(ItemStack.EMPTY);
                } else {
                    slot.setChanged();
                }

                slot.onTake(player, original);
                return original;
                }
            }

            return ItemStack.EMPTY;
        }

        return ItemStack.EMPTY;
    }

    /**
     * Backend shift-click out of a stock slot. It offers the block entity's logical count, which
     * can exceed a normal stack, to the player's inventory and removes from stock only what fit.
     * For example, with 150 in stock and room for 100, 100 move and 50 stay. The slot price is
     * cleared once the slot is empty.
     */
    private ItemStack moveLogicalStockToPlayer(Slot slot, Player player) {
        if (this.blockEntity == null || slot == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        int slotIndex = slot.getContainerSlot();
        int logicalCount = this.blockEntity.stockCount(slotIndex);

        if (logicalCount <= 0) {
            return ItemStack.EMPTY;
        }

        ItemStack movedStack = slot.getItem().copy();
        movedStack.setCount(logicalCount);

        ItemStack remainder = movedStack.copy();
        player.getInventory().add(remainder);

        int moved = logicalCount - remainder.getCount();

        if (moved <= 0) {
            return ItemStack.EMPTY;
        }

        ItemStack result = movedStack.copy();
        result.setCount(moved);

        this.blockEntity.removeFromSlot(slotIndex, moved);

        if (this.blockEntity.stockCount(slotIndex) <= 0) {
            this.clearSlotPrice(slotIndex);
        }

        // Pushes the new count to the client at once, not waiting for the next tick.
        this.broadcastChanges();
        slot.onTake(player, result);

        return result;
    }

    /**
     * Backend cursor editing of a stock slot by logical count. With an empty cursor, left click
     * takes all and right click takes half rounded up (7 gives 4), both capped by
     * maxCursorExtractionCount. With an item on the cursor, left click adds all and right click
     * adds one, only into an empty slot or one holding the same vend item. addToSlot reports how
     * many it actually took.
     */
    private void handleBackendStockClick(Slot slot, int button) {
        if (slot == null) {
            return;
        }

        ItemStack carried = this.getCarried();
        ItemStack stock = slot.getItem();

        if (carried.isEmpty()) {
            if (stock.isEmpty()) {
                return;
            }

            int current = this.stockCount(slot);
            // Button 1 is right click.
            int requested = button == 1 ? (current + 1) / 2 : current;
            int taken = Math.min(requested, maxCursorExtractionCount(stock));
            ItemStack pickedUp = stock.copy();
            pickedUp.setCount(taken);

            this.blockEntity.removeFromSlot(slot.getContainerSlot(), taken);
            this.setCarried(pickedUp);
            if (this.stockCount(slot) <= 0) {
                // The fixed price is dropped once the slot runs empty, so a later different item
                // does not inherit it.
                this.clearSlotPriceIfEmpty(slot);
            }
            this.broadcastChanges();
            return;
        }

        if (CurrencyHelper.isCurrencyItem(carried)) {
            return;
        }

        if (!stock.isEmpty() && !VendingMachineBlockEntity.sameVendItem(stock, carried)) {
            return;
        }

        // addToSlot can take fewer than asked, so the cursor shrinks only by the accepted amount.
        int moved = button == 1 ? 1 : carried.getCount();
        moved = this.blockEntity.addToSlot(slot.getContainerSlot(), carried, moved);
        if (moved <= 0) {
            return;
        }

        carried.shrink(moved);
        if (carried.isEmpty()) {
            this.setCarried(ItemStack.EMPTY);
        }
        this.broadcastChanges();
    }

    /**
     * Custom sell slot pickup that ignores vanilla stack limits. With an empty cursor, right click
     * takes one (not half) and left click takes up to maxCursorExtractionCount. Placing moves all
     * or one, capped by itemSlotMaxStack minus what is already there; with a limit of 100, 80
     * present and 64 carried, a left click moves 20.
     */
    private void handleSellSlotClick(int button) {
        Slot slot = this.slots.get(1);
        ItemStack carried = this.getCarried();
        ItemStack selling = this.sellContainer.getItem(0);

        if (carried.isEmpty()) {
            if (selling.isEmpty()) {
                return;
            }

            int taken = button == 1 ? 1 : Math.min(selling.getCount(), maxCursorExtractionCount(selling));
            ItemStack pickedUp = selling.copy();
            pickedUp.setCount(taken);

            selling.shrink(taken);
            this.setCarried(pickedUp);
            if (selling.isEmpty()) {
                this.sellContainer.setItem(0, ItemStack.EMPTY);
            } else {
                this.sellContainer.setChanged();
            }
            return;
        }

        if (CurrencyHelper.isCurrencyItem(carried)) {
            return;
        }

        if (!selling.isEmpty() && !VendingMachineBlockEntity.sameVendItem(selling, carried)) {
            return;
        }

        int moved = button == 1 ? 1 : carried.getCount();

        if (selling.isEmpty()) {
            moved = Math.min(moved, itemSlotMaxStack());
            ItemStack placed = carried.copy();
            placed.setCount(moved);
            this.sellContainer.setItem(0, placed);
        } else {
            moved = Math.min(moved, itemSlotMaxStack() - selling.getCount());
            if (moved <= 0) {
                return;
            }

            selling.grow(moved);
            this.sellContainer.setChanged();
        }

        carried.shrink(moved);
        if (carried.isEmpty()) {
            this.setCarried(ItemStack.EMPTY);
        }
        this.validateSelectedSellSlot();
        slot.setChanged();
    }

    /**
     * Backend shift-click into stock: addBoughtItem decides the target slots and returns how many
     * it accepted, and only that many leave the source stack.
     */
    private boolean moveOversizedStackToStock(ItemStack stack) {
        if (stack.isEmpty() || CurrencyHelper.isCurrencyItem(stack)) {
            return false;
        }

        int moved = this.blockEntity.addBoughtItem(stack, stack.getCount());
        boolean movedAny = moved > 0;
        if (movedAny) {
            stack.shrink(moved);
        }

        if (movedAny) {
            this.stockContainer.setChanged();
            this.broadcastChanges();
        }

        return movedAny;
    }

    /**
     * Customer shift-click into the sell slot, with the same caps as handleSellSlotClick. It
     * refuses when a different item is already waiting to be sold.
     */
    private boolean moveOversizedStackToSellSlot(ItemStack stack) {
        if (stack.isEmpty() || CurrencyHelper.isCurrencyItem(stack)) {
            return false;
        }

        ItemStack selling = this.sellContainer.getItem(0);
        if (!selling.isEmpty() && !VendingMachineBlockEntity.sameVendItem(selling, stack)) {
            return false;
        }

        int moved = selling.isEmpty()
                ? Math.min(stack.getCount(), itemSlotMaxStack())
                : Math.min(stack.getCount(), itemSlotMaxStack() - selling.getCount());
        if (moved <= 0) {
            return false;
        }

        if (selling.isEmpty()) {
            ItemStack placed = stack.copy();
            placed.setCount(moved);
            this.sellContainer.setItem(0, placed);
        } else {
            selling.grow(moved);
            this.sellContainer.setChanged();
        }

        stack.shrink(moved);
        this.validateSelectedSellSlot();
        this.sellContainer.setChanged();
        this.broadcastChanges();
        return true;
    }

    /**
     * Sells a whole player stack straight into stock. The count is bounded by
     * largestPayableSellCount, and acceptSoldItem places the items before paying. When paySeller
     * refuses, the items come back out of stock and the player's stack is restored. Status codes
     * match sellInsertedItem.
     */
    private ItemStack quickSellStackToStock(Slot slot, Player player) {
        if (this.blockEntity == null || slot == null || !slot.hasItem() || this.cachedIsBackendMode || !(player instanceof ServerPlayer serverPlayer)) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = slot.getItem();

        if (CurrencyHelper.isCurrencyItem(stack)) {
                return ItemStack.EMPTY;
            }

        if (!this.blockEntity.canBuyFromPlayer(stack)) {
            this.setStatus(5);
            return ItemStack.EMPTY;
        }

        long buyPrice = this.blockEntity.buyPriceFor(stack);
        if (buyPrice <= 0L) {
            this.setStatus(1);
            return ItemStack.EMPTY;
        }

        int payableCount = this.largestPayableSellCount(serverPlayer, stack, buyPrice, stack.getCount());
        if (payableCount <= 0) {
            this.setStatus(6);
            return ItemStack.EMPTY;
            }

        int moved = this.blockEntity.acceptSoldItem(stack, payableCount);
        if (moved <= 0) {
            this.setStatus(4);
            return ItemStack.EMPTY;
        }

        ItemStack sold = stack.copy();
        sold.setCount(moved);
        stack.shrink(moved);

        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }

        if (!this.blockEntity.paySeller(
                serverPlayer,
                CurrencyHelper.safeMultiply(buyPrice, moved),
                this.shouldDebitSellerPayment(sold))) {
            this.rollbackAcceptedSale(sold, moved);
            stack.grow(moved);
            slot.set(stack);
            this.setStatus(6);
            return ItemStack.EMPTY;
        }

        slot.onTake(player, sold);
        this.setStatus(0);

        return sold;
    }

    /**
     * Shift-click buy amount: the smallest of 200, what the remaining cash affords, the stock
     * count (unless infinite) and the inventory room. For example, 1000 units left at price 30
     * afford 33, and 20 in stock gives 20. buyFromStock then recomputes every limit itself.
     */
    private ItemStack quickBuyStockSlot(Slot slot, Player player) {
        if (this.blockEntity == null || slot == null || !slot.hasItem() || this.cachedIsBackendMode) {
            return ItemStack.EMPTY;
        }

        ItemStack stock = slot.getItem();
        long price = this.stockPrice(slot);

        if (price <= 0L) {
            this.setStatus(1);
            return ItemStack.EMPTY;
        }

        long availableUnits = Math.max(0L, this.insertedCashUnits() - this.pendingPurchaseCost);
        int affordable = (int) Math.min(Integer.MAX_VALUE, availableUnits / price);
        int count = Math.min(SHIFT_BUY_MAX_ITEMS, affordable);

        if (!this.blockEntity.isInfiniteStock()) {
            count = Math.min(count, this.stockCount(slot));
        }

        count = Math.min(count, this.inventorySpaceFor(player, stock));

        if (count <= 0) {
            // Status 2 (not enough money) when not even one is affordable; otherwise some other
            // limit hit zero and status 3 is used.
            this.setStatus(affordable <= 0 ? 2 : 3);
            return ItemStack.EMPTY;
        }

        return this.buyFromStock(slot, count, player);
    }

    /**
     * Scroll-wheel trading. Over a stock slot, scrolling toward the inventory buys one and
     * scrolling away returns one pending item from anywhere in the inventory. Over a player slot,
     * it finds the newest pending entry matching that stack and buys one more from that stock slot
     * or returns one from this exact slot.
     */
    public void scrollTradeMenuSlot(int menuSlot, boolean intoPlayerInventory, Player player) {
        if (this.cachedIsBackendMode || menuSlot < STOCK_SLOT_START || menuSlot >= PLAYER_INVENTORY_END) {
            return;
        }

        Slot stockSlot;
        Slot playerSlot = null;

        if (menuSlot < STOCK_SLOT_END) {
            stockSlot = this.slots.get(menuSlot);

            if (intoPlayerInventory) {
                this.buySingleStockItem(stockSlot, player);
            } else {
                this.returnSinglePendingItem(stockSlot, player, null);
            }

            return;
        }

        playerSlot = this.slots.get(menuSlot);
        if (!playerSlot.hasItem()) {
            return;
        }

        int sourceSlot = this.findNewestPendingSlot(playerSlot.getItem(), null);
        if (sourceSlot < 0) {
            return;
        }

        stockSlot = this.slots.get(STOCK_SLOT_START + sourceSlot);

        if (intoPlayerInventory) {
            this.buySingleStockItem(stockSlot, player);
        } else {
            this.returnSinglePendingItem(stockSlot, player, playerSlot);
        }
    }

    private void buySingleStockItem(Slot slot, Player player) {
        this.buyFromStock(slot, 1, player);
    }

    /**
     * Returns one pending unit to its stock slot and refunds its price. It refuses when a limited
     * slot is already at stockSlotMaxStack. With a preferred slot only that stack is used;
     * otherwise the first matching inventory slot in index order gives up the item.
     */
    private boolean returnSinglePendingItem(Slot slot, Player player, Slot preferredPlayerSlot) {
        if (this.blockEntity == null || slot == null) {
            return false;
        }

        int sourceSlot = slot.getContainerSlot();
        PendingPurchase pending = this.pendingPurchasedSlots.get(sourceSlot);

        if (pending == null || pending.count <= 0) {
            return false;
        }

        if (!this.blockEntity.isInfiniteStock() && this.stockCount(slot) >= stockSlotMaxStack()) {
            return false;
        }

        if (preferredPlayerSlot != null) {
            ItemStack playerStack = preferredPlayerSlot.getItem();

            if (playerStack.isEmpty() || !pending.matches(playerStack)) {
                return false;
            }

            if (!this.returnOnePendingItem(sourceSlot, pending, playerStack)) {
                return false;
            }

            preferredPlayerSlot.setChanged();
            return true;
        }

        Inventory inventory = player.getInventory();

        for (int i = 0, invSize = inventory.getContainerSize(); i < invSize; i++) {
            ItemStack stack = inventory.getItem(i);

            if (stack.isEmpty() || !pending.matches(stack)) {
                continue;
            }

            if (this.returnOnePendingItem(sourceSlot, pending, stack)) {
                if (stack.isEmpty()) {
                    // Empties the inventory slot when the shrink brought its stack to zero.
                    inventory.setItem(i, ItemStack.EMPTY);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * For limited stock the unit must be accepted back by the block entity before the player's
     * stack shrinks. For infinite stock the item is simply taken away. In both cases removePending
     * takes its price off pendingPurchaseCost.
     */
    private boolean returnOnePendingItem(int sourceSlot, PendingPurchase pending, ItemStack playerStack) {
        if (!this.blockEntity.isInfiniteStock()) {
            int moved = this.blockEntity.addToSlot(sourceSlot, pending.stack, 1);
            if (moved <= 0) {
                return false;
            }
        }

        playerStack.shrink(1);
        this.removePending(sourceSlot, 1);

        if (!this.blockEntity.isInfiniteStock()) {
            this.broadcastChanges();
        }

        this.setStatus(0);
        return true;
    }

    /**
     * Returns items from one player slot one at a time, each to the newest matching pending entry,
     * until the slot is empty, nothing matches or a return fails. With 5 in the slot and 3
     * pending, 3 go back, 2 stay, and it reports true.
     */
    private boolean returnAllPendingFromPlayerSlot(Slot playerSlot, Player player) {
        if (playerSlot == null || !playerSlot.hasItem()) {
            return false;
        }

        boolean returned = false;

        while (playerSlot.hasItem()) {
            int sourceSlot = this.findNewestPendingSlot(playerSlot.getItem(), null);

            if (sourceSlot < 0) {
                break;
            }

            Slot stockSlot = this.slots.get(STOCK_SLOT_START + sourceSlot);

            if (!this.returnSinglePendingItem(stockSlot, player, playerSlot)) {
                break;
            }

            returned = true;
        }

        return returned;
    }

    /**
     * Rough room estimate: each empty slot counts the bought item's max stack size, and each slot
     * of the same item adds its remaining space. It only bounds the count; buyFromStock still
     * checks what add actually inserted.
     */
    private int inventorySpaceFor(Player player, ItemStack stack) {
        int space = 0;
        Inventory inventory = player.getInventory();

        for (int i = 0, invSize = inventory.getContainerSize(); i < invSize; i++) {
            ItemStack existing = inventory.getItem(i);

            if (existing.isEmpty()) {
                space += stack.getMaxStackSize();
            } else if (ItemStack.isSameItemSameComponents(existing, stack)) {
                space += Math.min(existing.getMaxStackSize(), inventory.getMaxStackSize()) - existing.getCount();
            }
        }

        return Math.max(0, space);
    }

    /**
     * With an empty cursor and something in the sell slot, a click picks the sell target instead
     * of buying. Otherwise left click (button 0) buys or returns 10 and right click does 1; a
     * non-empty cursor means returning pending items.
     */
    private void handleStockClick(int slotId, int button, Player player) {
        Slot slot = this.slots.get(slotId);
        ItemStack carried = this.getCarried();

        if (carried.isEmpty() && this.hasSellItem()) {
            this.selectSellTarget(slot);
            return;
        }

        int amount = button == 0 ? 10 : 1;

        if (carried.isEmpty()) {
            this.takeFromStock(slot, amount, player);
        } else {
            this.putBackIntoStock(slot, amount, player);
        }
    }

    private void takeFromStock(Slot slot, int amount, Player player) {
        this.buyFromStock(slot, amount, player);
    }

    /**
     * Core buy path: no money moves until Done. For example, with 500 inserted, 200 pending and
     * price 40, 7 are affordable, so a request for 10 becomes 7, then 5 if only 5 are stocked.
     * Limited stock is removed before items are handed over, any part that did not fit is put
     * back, and only the inserted amount is recorded as pending at the price used.
     */
    private ItemStack buyFromStock(Slot slot, int requestedCount, Player player) {
        if (this.blockEntity == null || slot == null || !slot.hasItem() || this.cachedIsBackendMode || requestedCount <= 0) {
            return ItemStack.EMPTY;
        }

        ItemStack stock = slot.getItem();
        long price = this.stockPrice(slot);
        PendingPurchase pending = this.pendingPurchasedSlots.get(slot.getContainerSlot());

        // More of an item still unpaid from this slot keeps that entry's price, so addPending can
        // record and charge it even if the slot's price changed meanwhile.
        if (pending != null && pending.matches(stock)) {
            price = pending.price;
        }

        if (price <= 0L) {
            this.setStatus(1);
            return ItemStack.EMPTY;
        }

        long availableUnits = Math.max(0L, this.insertedCashUnits() - this.pendingPurchaseCost);
        // Integer division rounds down, and the cast is capped at Integer.MAX_VALUE for very large
        // balances.
        int affordable = (int) Math.min(Integer.MAX_VALUE, availableUnits / price);
        int count = Math.min(requestedCount, affordable);

        if (!this.blockEntity.isInfiniteStock()) {
            count = Math.min(count, this.stockCount(slot));
        }

        count = Math.min(count, this.inventorySpaceFor(player, stock));

        if (count <= 0) {
            this.setStatus(affordable <= 0 ? 2 : 3);
            return ItemStack.EMPTY;
        }

        int stockSlot = slot.getContainerSlot();
        boolean limitedStock = !this.blockEntity.isInfiniteStock();

        if (limitedStock) {
            // removeFromSlot reports how many it actually removed, which may be fewer than
            // requested.
            count = this.blockEntity.removeFromSlot(stockSlot, count);

            if (count <= 0) {
                this.setStatus(3);
                return ItemStack.EMPTY;
            }
        }

        ItemStack bought = stock.copy();
        bought.setCount(count);

        ItemStack remainder = bought.copy();
        player.getInventory().add(remainder);

        int inserted = count - remainder.getCount();

        // Whatever add could not place goes straight back into the same stock slot.
        if (limitedStock && inserted < count) {
            ItemStack unused = stock.copy();
            unused.setCount(count - inserted);
            this.blockEntity.addToSlot(stockSlot, unused, unused.getCount());
        }

        if (inserted <= 0) {
            this.setStatus(3);
            return ItemStack.EMPTY;
        }

        bought.setCount(inserted);

        if (limitedStock) {
            this.broadcastChanges();
        }

        this.addPending(stockSlot, bought, inserted, price);
        this.setStatus(0);

        return bought;
    }

    /**
     * The slot's own priceForSlot wins when it is positive; otherwise the machine's priceFor the
     * slot's item applies. An empty slot has price 0, which callers treat as "no price".
     */
    private long stockPrice(Slot slot) {
        if (this.blockEntity == null || slot == null || !slot.hasItem()) {
            return 0L;
        }

        long price = this.blockEntity.priceForSlot(slot.getContainerSlot());
        return price > 0L ? price : this.blockEntity.priceFor(slot.getItem());
    }

    private int stockCount(Slot slot) {
        if (this.blockEntity == null || slot == null || !slot.hasItem()) {
            return 0;
        }

        return this.blockEntity.stockCount(slot.getContainerSlot());
    }

    /**
     * Lets a customer put back only what is pending from this exact slot for the same item. The
     * count is the smallest of the click amount, the cursor size and the pending count, then of
     * the free space when the slot has stock. For example, 10, 6 and 4 give 4, and a slot at 62 of
     * 65 cuts that to 3. The refund comes from removePending.
     */
    private void putBackIntoStock(Slot slot, int amount, Player player) {
        if (this.blockEntity == null || slot == null || this.cachedIsBackendMode) {
            return;
        }

        ItemStack carried = this.getCarried();

        if (carried.isEmpty() || CurrencyHelper.isCurrencyItem(carried)) {
            return;
        }

        int sourceSlot = slot.getContainerSlot();
        PendingPurchase pending = this.pendingPurchasedSlots.get(sourceSlot);

        if (pending == null || !pending.matches(carried)) {
            return;
        }

        int count = Math.min(Math.min(amount, carried.getCount()), pending.count);

        if (this.stockCount(slot) > 0) {
            count = Math.min(count, stockSlotMaxStack() - this.stockCount(slot));
        }

        if (count <= 0) {
            return;
        }

        if (!this.blockEntity.isInfiniteStock()) {
            ItemStack returned = pending.stack.copy();
            returned.setCount(count);

            count = this.blockEntity.addToSlot(sourceSlot, returned, count);
            if (count <= 0) {
                return;
            }
        }

        carried.shrink(count);
        if (carried.isEmpty()) {
            this.setCarried(ItemStack.EMPTY);
        }

        this.removePending(sourceSlot, count);

        if (!this.blockEntity.isInfiniteStock()) {
            this.broadcastChanges();
        }
    }

    /**
     * Charges the pending total from the inserted cash. It returns true with nothing to pay, and
     * false with status 2 when cash falls short or status 6 when the owner cannot take the money
     * or a payment step fails. On success the counts and cost are zeroed, prices of emptied slots
     * are cleared, and the pending entries are dropped, so nothing is cancelled on close.
     */
    private boolean finalizePurchase(Player player) {
        if (this.blockEntity == null || this.pendingPurchaseCost <= 0L) {
            return true;
        }

        if (!(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }

        if (this.insertedCashUnits() < this.pendingPurchaseCost) {
            this.setStatus(2);
            return false;
        }

        if (!this.blockEntity.canAcceptOwnerMoney(this.pendingPurchaseCost)) {
            this.setStatus(6);
            return false;
        }

        if (!this.blockEntity.completeCustomerPayment(
                serverPlayer,
                this.sessionCurrencyMode,
                this.pendingPurchaseCost,
                this.insertedCashCounts)) {
            this.setStatus(6);
            return false;
        }

        if (!this.blockEntity.depositOwnerMoney(this.pendingPurchaseCost)) {
            this.setStatus(6);
            return false;
        }

        Arrays.fill(this.insertedCashCounts, 0L);
        this.pendingPurchaseCost = 0L;
        this.clearDepletedPendingSlotPrices();
        this.pendingPurchasedSlots.clear();

        return true;
    }

    /**
     * Creates an entry stamped with the next order when none exists. Counts are added only when
     * the item and unit price equal the entry's; buyFromStock passes the entry's price for a
     * matching item to keep them equal. Each addition moves the entry to newest and marks the
     * purchase unpaid again.
     */
    private void addPending(int stockSlot, ItemStack stack, int count, long price) {
        if (stack.isEmpty() || count <= 0) {
            return;
        }

        PendingPurchase pending = this.pendingPurchasedSlots.get(stockSlot);
        if (pending == null) {
            pending = new PendingPurchase(stack, price, ++this.nextPendingPurchaseOrder);
            this.pendingPurchasedSlots.put(stockSlot, pending);
        }

        if (pending.matches(stack) && pending.price == price) {
            pending.count += count;
            pending.order = ++this.nextPendingPurchaseOrder;
            this.pendingPurchaseCost = CurrencyHelper.saturatingAdd(this.pendingPurchaseCost, CurrencyHelper.safeMultiply(price, count));
            this.purchaseFinalized = false;
        }
    }

    /**
     * Takes up to count units off an entry and subtracts their cost, never going below zero, and
     * removes the entry once it is empty. It does nothing for a slot with no entry.
     */
    private void removePending(int stockSlot, int count) {
        PendingPurchase pending = this.pendingPurchasedSlots.get(stockSlot);

        if (pending == null || count <= 0) {
            return;
        }

        int removed = Math.min(count, pending.count);
        pending.count -= removed;
        this.pendingPurchaseCost = Math.max(0L, CurrencyHelper.saturatingSubtract(this.pendingPurchaseCost, CurrencyHelper.safeMultiply(pending.price, removed)));

        if (pending.count <= 0) {
            this.pendingPurchasedSlots.remove(stockSlot);
        }
    }

    private int pendingCount(int stockSlot) {
        PendingPurchase pending = this.pendingPurchasedSlots.get(stockSlot);
        return pending == null ? 0 : pending.count;
    }

    /**
     * True when any pending entry with units left matches the stack's vend identity.
     */
    private boolean isPendingPurchaseStack(ItemStack stack) {
        return this.findNewestPendingSlot(stack, null) >= 0;
    }

    /**
     * Sells the sell-slot stack into the selected stock slot. If the machine does not buy that
     * item, the stack goes back to the player. The count is the smaller of what can be paid and
     * the slot space. For example, 40 items at 5 with an owner bank of 150 allow 30, and 20 free
     * spaces make it 20, paying 100. Items enter stock before payment and come back out if
     * paySeller refuses.
     */
    private void sellInsertedItem(ServerPlayer player) {
        if (this.blockEntity == null || this.isBackendMode()) {
            return;
        }

        this.validateSelectedSellSlot();
        ItemStack stack = this.sellContainer.getItem(0);

        if (stack.isEmpty()) {
            return;
        }

        if (!this.blockEntity.canBuyFromPlayer(stack)) {
            this.setStatus(5);
            this.returnInsertedSellItem(player);
            return;
        }

        if (this.selectedSellSlot < 0) {
            this.setStatus(8);
            return;
        }

        if (!this.blockEntity.canSellIntoSlot(this.selectedSellSlot, stack)) {
            this.setStatus(8);
            return;
        }

        long buyPrice = this.blockEntity.buyPriceForSlot(this.selectedSellSlot);

        if (buyPrice <= 0L) {
            this.setStatus(1);
            return;
        }

        int count = stack.getCount();
        int payableCount = this.largestPayableSellCount(player, stack, buyPrice, count);
        int slotSpace = this.blockEntity.spaceForSlot(this.selectedSellSlot, stack);
        int sellableCount = Math.min(payableCount, slotSpace);

        if (sellableCount <= 0) {
            this.setStatus(slotSpace <= 0 ? 4 : 6);
            return;
        }

        // When lack of space cut the count below the amount already checked, the payout is checked
        // again for the smaller total.
        if (sellableCount != payableCount
                && !this.blockEntity.canMakeSellerPayout(
                player,
                CurrencyHelper.safeMultiply(buyPrice, sellableCount),
                this.shouldDebitSellerPayment(stack))) {
            this.setStatus(6);
            return;
        }

        int soldCount = this.blockEntity.acceptSoldItemIntoSlot(this.selectedSellSlot, stack, sellableCount);

        if (soldCount <= 0) {
            this.setStatus(4);
            return;
        }

        ItemStack sold = stack.copy();
        sold.setCount(soldCount);
        stack.shrink(soldCount);

        if (stack.isEmpty()) {
            this.sellContainer.setItem(0, ItemStack.EMPTY);
        } else {
            this.sellContainer.setChanged();
        }

        if (!this.blockEntity.paySeller(
                player,
                CurrencyHelper.safeMultiply(buyPrice, soldCount),
                this.shouldDebitSellerPayment(sold))) {
            this.rollbackAcceptedSale(sold, soldCount);
            stack.grow(soldCount);
            this.sellContainer.setItem(0, stack);
            this.setStatus(6);
            return;
        }

        this.setStatus(0);
    }

    /**
     * Payout preview shown as PAYOUT. It repeats sellInsertedItem's checks but uses
     * payableSellCount without the canMakeSellerPayout tests, so it shows the amount bounded by
     * the bank and slot space. The server runs it through the sell amount sync slot on every
     * broadcast.
     */
    private long calculateSellAmount() {
        if (this.blockEntity == null || this.isBackendMode()) {
            return 0L;
        }

        this.validateSelectedSellSlot();
        ItemStack stack = this.sellContainer.getItem(0);

        if (stack.isEmpty() || CurrencyHelper.isCurrencyItem(stack) || !this.blockEntity.canBuyFromPlayer(stack)) {
            return 0L;
        }

        if (this.selectedSellSlot < 0 || !this.blockEntity.canSellIntoSlot(this.selectedSellSlot, stack)) {
            return 0L;
        }

        long buyPrice = this.blockEntity.buyPriceForSlot(this.selectedSellSlot);

        if (buyPrice <= 0L) {
            return 0L;
        }

        int payableCount = this.payableSellCount(stack, buyPrice, stack.getCount());
        int slotSpace = this.blockEntity.spaceForSlot(this.selectedSellSlot, stack);
        int sellableCount = Math.min(payableCount, slotSpace);

        return Math.max(0L, CurrencyHelper.safeMultiply(buyPrice, sellableCount));
    }

    /**
     * Infinite-stock machines and diamond buyback items are not limited by the owner's bank.
     * Otherwise the count is the bank divided by the unit price, rounded down; a bank of 95 at
     * price 10 allows 9.
     */
    private int payableSellCount(ItemStack stack, long buyPrice, int count) {
        if (this.blockEntity == null || buyPrice <= 0L || count <= 0) {
            return 0;
        }

        if (this.blockEntity.isInfiniteStock() || VendingMachineBlockEntity.isDiamondBuyback(stack)) {
            return count;
        }

        return (int) Math.min(count, this.blockEntity.getOwnerBankUnits() / buyPrice);
    }

    /**
     * Counts down from the bank-bounded maximum until canMakeSellerPayout accepts the total. For
     * example, with a maximum of 9 and totals above 70 refused at price 10, it returns 7. This
     * makes up to maximum calls.
     */
    private int largestPayableSellCount(ServerPlayer player, ItemStack stack, long buyPrice, int count) {
        int maximum = this.payableSellCount(stack, buyPrice, count);
        boolean debitOwnerBank = this.shouldDebitSellerPayment(stack);

        for (int candidate = maximum; candidate > 0; candidate--) {
            if (this.blockEntity.canMakeSellerPayout(
                    player,
                    CurrencyHelper.safeMultiply(buyPrice, candidate),
                    debitOwnerBank)) {
                return candidate;
            }
        }

        return 0;
    }

    /**
     * The seller is paid out of the owner's bank only for limited-stock machines and
     * non-diamond-buyback items, the same exemption that payableSellCount applies.
     */
    private boolean shouldDebitSellerPayment(ItemStack stack) {
        return this.blockEntity != null
                && !this.blockEntity.isInfiniteStock()
                && !VendingMachineBlockEntity.isDiamondBuyback(stack);
    }

    /**
     * Settles the queued sales. For each item the recorded unit price is used, or the current buy
     * price when none was recorded. The largest payable count is paid and the rest is taken back
     * out of stock and returned. If paySeller then fails, the paid part is returned too. Both
     * queues are cleared afterwards.
     */
    private void finalizePendingSoldItems(ServerPlayer player) {
        if (this.blockEntity == null || this.pendingSoldItems.isEmpty()) {
            return;
        }

        for (Map.Entry<PendingStackKey, Integer> entry : this.pendingSoldItems.entrySet()) {
            PendingStackKey key = entry.getKey();
            int count = entry.getValue();

            if (count <= 0) {
                continue;
            }

            ItemStack pricedStack = key.stack(1);
            long buyPrice = this.pendingSoldUnitPrices.getOrDefault(key, this.blockEntity.buyPriceFor(pricedStack));
            // A non-positive price pays nothing, so the whole count is returned.
            int paidCount = buyPrice > 0L ? this.largestPayableSellCount(player, pricedStack, buyPrice, count) : 0;
            int unpaidCount = count - paidCount;

            if (unpaidCount > 0) {
                this.returnStockItems(key, unpaidCount, player);
            }

            if (paidCount <= 0) {
                continue;
            }

            if (!this.blockEntity.paySeller(
                    player,
                    CurrencyHelper.safeMultiply(buyPrice, paidCount),
                    this.shouldDebitSellerPayment(pricedStack))) {
                this.returnStockItems(key, paidCount, player);
            }
        }

        this.pendingSoldItems.clear();
        this.pendingSoldUnitPrices.clear();
    }

    /**
     * Items that are the same vend item share one entry; counts are summed and the first unit
     * price recorded is kept.
     */
    private void addPendingSold(ItemStack stack, int count, long buyPrice) {
        if (stack.isEmpty() || count <= 0) {
            return;
        }

        PendingStackKey key = new PendingStackKey(stack);
        this.pendingSoldItems.merge(key, count, Integer::sum);
        this.pendingSoldUnitPrices.putIfAbsent(key, buyPrice);
    }

    /**
     * Pulls the items back out of machine stock and hands them to the player, dropping what does
     * not fit.
     */
    private void returnStockItems(PendingStackKey key, int count, Player player) {
        ItemStack returned = this.removeStockItems(key, count);

        if (returned.isEmpty()) {
            return;
        }

        giveToPlayerOrDrop(player, returned);
    }

    /**
     * Undoes the stock side of a sale whose payment failed. It does nothing for infinite-stock
     * machines or diamond buyback items, matching shouldDebitSellerPayment. The removed items are
     * not handed out, because the caller restores the seller's stack itself.
     */
    private void rollbackAcceptedSale(ItemStack sold, int count) {
        if (this.blockEntity == null || this.blockEntity.isInfiniteStock() || VendingMachineBlockEntity.isDiamondBuyback(sold)) {
            return;
        }

        this.removeStockItems(new PendingStackKey(sold), count);
    }

    /**
     * Collects up to count matching items from the stock slots, highest index first, going by
     * logical counts, and clears the price of each slot it empties. The result starts at count 0;
     * needing 10 with 4 in slot 62 and 20 in slot 40 takes 4 and then 6.
     */
    private ItemStack removeStockItems(PendingStackKey key, int count) {
        if (this.blockEntity == null || count <= 0) {
            return ItemStack.EMPTY;
        }

        ItemStack removed = key.stack(0);

        for (int i = this.stockContainer.getContainerSize() - 1; i >= 0 && removed.getCount() < count; i--) {
            ItemStack stock = this.stockContainer.getItem(i);

            if (stock.isEmpty() || !key.matches(stock)) {
                continue;
            }

            int taken = Math.min(count - removed.getCount(), this.blockEntity.stockCount(i));
            int removedNow = this.blockEntity.removeFromSlot(i, taken);
            removed.grow(removedNow);

            if (this.blockEntity.stockCount(i) <= 0) {
                this.clearSlotPrice(i);
            }
        }

        return removed;
    }

    private void returnInsertedSellItem(Player player) {
        ItemStack remainder = this.sellContainer.getItem(0);

        if (remainder.isEmpty()) {
            return;
        }

        giveToPlayerOrDrop(player, remainder);
        this.sellContainer.setItem(0, ItemStack.EMPTY);
        this.validateSelectedSellSlot();
    }

    /**
     * add works on a copy, and whatever it leaves is dropped at the player. Callers clear the
     * source slot themselves afterwards.
     */
    private static void giveToPlayerOrDrop(Player player, ItemStack stack) {
        ItemStack remainder = stack.copy();
        player.getInventory().add(remainder);

        if (!remainder.isEmpty()) {
            player.drop(remainder, false);
        }
    }

    /**
     * Turns the remaining denomination counts back into currency stacks of the session mode, gives
     * or drops them, and zeroes the counts.
     */
    private void returnInsertedCash(ServerPlayer player) {
        if (this.insertedCashUnits() <= 0L) {
            return;
        }

        CashTransactionHelper.giveToPlayerOrDrop(
                player,
                CurrencyHelper.makeStacks(this.currencyMode(), this.insertedCashCounts));

        Arrays.fill(this.insertedCashCounts, 0L);
    }

    /**
     * Server-only cleanup on close. Unpaid purchases and sales are cancelled before inserted cash
     * is returned, so charges for items that cannot be taken back come out of the cash first. Then
     * the sell item and any refused deposit are returned, and last the access session is released.
     */
    @Override
    public void removed(Player player) {
        super.removed(player);

        if (player.level().isClientSide) {
            return;
        }

        if (!this.purchaseFinalized) {
            this.cancelPendingPurchase(player);
            this.cancelPendingSoldItems(player);
        }

        ItemStack unsold = this.sellContainer.getItem(0);

        if (!unsold.isEmpty()) {
            giveToPlayerOrDrop(player, unsold);
            this.sellContainer.setItem(0, ItemStack.EMPTY);
        }

        // A refused cash deposit stays in the cash slot, so it goes back as well.
        ItemStack refusedCash = this.slots.get(0).getItem();

        if (!refusedCash.isEmpty()) {
            giveToPlayerOrDrop(player, refusedCash);
            this.slots.get(0).set(ItemStack.EMPTY);
        }

        if (player instanceof ServerPlayer serverPlayer) {
            this.returnInsertedCash(serverPlayer);
        }

        MachineAccessManager.release(
                player,
                MachineAccessManager.MachineType.VENDING,
                this.blockPos,
                this.machineSessionToken);
    }

    /**
     * Takes back unpaid items from the cursor and then from the inventory. Recovered units return
     * to limited stock, and units that cannot be found are charged at their entry price. For
     * example, with 10 bought at 5 and 7 found, 7 are restored and 15 is charged. All pending
     * state is cleared at the end.
     */
    private void cancelPendingPurchase(Player player) {
        if (this.blockEntity == null || this.pendingPurchasedSlots.isEmpty()) {
            return;
        }

        // Per stock slot, how many units are still to be found; the scans below count it down.
        Map<Integer, Integer> remaining = new HashMap<>();
        for (Map.Entry<Integer, PendingPurchase> entry : this.pendingPurchasedSlots.entrySet()) {
            remaining.put(entry.getKey(), entry.getValue().count);
        }

        ItemStack carried = this.getCarried();

        if (!carried.isEmpty()) {
            this.removeCanceledItemsFromStack(carried, remaining);
            if (carried.isEmpty()) {
                this.setCarried(ItemStack.EMPTY);
            }
        }

        for (int i = 0, invSize = player.getInventory().getContainerSize(); i < invSize; i++) {
            ItemStack stack = player.getInventory().getItem(i);

            if (!stack.isEmpty()) {
                this.removeCanceledItemsFromStack(stack, remaining);
            }
        }

        long missingCost = 0L;

        for (Map.Entry<Integer, PendingPurchase> entry : this.pendingPurchasedSlots.entrySet()) {
            int stockSlot = entry.getKey();
            PendingPurchase pending = entry.getValue();
            int missing = remaining.getOrDefault(stockSlot, 0);
            int recovered = pending.count - missing;

            if (recovered > 0 && !this.blockEntity.isInfiniteStock()) {
                this.restoreCanceledStock(stockSlot, pending, recovered);
            }

            if (missing > 0) {
                missingCost = CurrencyHelper.saturatingAdd(missingCost, CurrencyHelper.safeMultiply(pending.price, missing));
            }
        }

        // The inserted counts are cleared, and the owner credited as Done does, only if the
        // charge succeeds. Otherwise returnInsertedCash hands them back afterwards.
        if (missingCost > 0L && player instanceof ServerPlayer serverPlayer
                && this.blockEntity.completeCustomerPayment(
                serverPlayer,
                this.sessionCurrencyMode,
                missingCost,
                this.insertedCashCounts)) {
            Arrays.fill(this.insertedCashCounts, 0L);
            this.blockEntity.depositOwnerMoney(missingCost);
        }

        this.pendingPurchasedSlots.clear();
        this.pendingPurchaseCost = 0L;
    }

    /**
     * Reverses queued sales without paying: the items are taken back out of stock and returned to
     * the player.
     */
    private void cancelPendingSoldItems(Player player) {
        if (this.pendingSoldItems.isEmpty()) {
            return;
        }

        for (Map.Entry<PendingStackKey, Integer> entry : this.pendingSoldItems.entrySet()) {
            this.returnStockItems(entry.getKey(), entry.getValue(), player);
        }

        this.pendingSoldItems.clear();
        this.pendingSoldUnitPrices.clear();
    }

    /**
     * Assigns a stack's units to the newest pending entries that still need units and takes them
     * away. A stack of 12 where the newest slot needs 5 and an older one needs 10 gives up 5 and
     * then 7.
     */
    private void removeCanceledItemsFromStack(ItemStack stack, Map<Integer, Integer> remaining) {
        while (!stack.isEmpty()) {
            int stockSlot = this.findNewestPendingSlot(stack, remaining);

            if (stockSlot < 0) {
                return;
            }

            int needed = remaining.getOrDefault(stockSlot, 0);
            int removed = Math.min(needed, stack.getCount());
            stack.shrink(removed);
            remaining.put(stockSlot, needed - removed);
        }
    }

    /**
     * Puts recovered units back into their original stock slot as copies of the entry's item.
     */
    private void restoreCanceledStock(int stockSlot, PendingPurchase pending, int count) {
        ItemStack restored = pending.stack.copy();
        restored.setCount(count);
        this.blockEntity.addToSlot(stockSlot, restored, count);
    }

    /**
     * Returns the stock slot of the highest-order entry that matches the stack and has units
     * available, or -1. With remaining set to null it uses the entries' own counts.
     */
    private int findNewestPendingSlot(ItemStack stack, Map<Integer, Integer> remaining) {
        if (stack.isEmpty()) {
            return -1;
        }

        int result = -1;
        long newestOrder = Long.MIN_VALUE;

        for (Map.Entry<Integer, PendingPurchase> entry : this.pendingPurchasedSlots.entrySet()) {
            PendingPurchase pending = entry.getValue();
            int available = remaining == null ? pending.count : remaining.getOrDefault(entry.getKey(), 0);

            if (available > 0 && pending.matches(stack) && pending.order > newestOrder) {
                result = entry.getKey();
                newestOrder = pending.order;
            }
        }

        return result;
    }

    /**
     * After a paid purchase on a limited machine, asks the block entity to drop fixed prices on
     * slots that purchases emptied.
     */
    private void clearDepletedPendingSlotPrices() {
        if (this.blockEntity == null || this.blockEntity.isInfiniteStock()) {
            return;
        }

        this.blockEntity.clearFixedPricesForEmptySlotsAfterPurchase();
    }

    /**
     * The client skips the session check. On the server a zero token fails, as does a block entity
     * that is no longer the one at its position or whose own stillValid fails.
     */
    @Override
    public boolean stillValid(Player player) {
        return (player.level().isClientSide || this.machineSessionToken != 0L)
                && this.blockEntity != null
                && player.level().getBlockEntity(this.blockEntity.getBlockPos()) == this.blockEntity
                && this.blockEntity.stillValid(player);
    }

    @Override
    public MachineAccessManager.MachineType machineSessionType() {
        return MachineAccessManager.MachineType.VENDING;
    }

    @Override
    public BlockPos machineSessionPos() {
        return this.blockPos;
    }

    @Override
    public long machineSessionToken() {
        return this.machineSessionToken;
    }

    public BlockPos getBlockPos() {
        return this.blockPos;
    }

    /**
     * This and the other text getters read live state on the server and the synced copies on the
     * client.
     */
    public Component getCashText() {
        long cashUnits = composeSyncedLong(this.syncedCashParts);

        if (this.blockEntity != null && !this.playerInventory.player.level().isClientSide) {
            cashUnits = this.insertedCashUnits();
        }

        return Component.literal("CASH: " + CurrencyHelper.format(cashUnits, currencyMode()));
    }

    public Component getCashBoxBalanceText() {
        long cashUnits = composeSyncedLong(this.syncedCashBoxBalanceParts);

        if (this.blockEntity != null && !this.playerInventory.player.level().isClientSide) {
            CurrencyHelper.CurrencyMode mode = this.currencyMode();

            cashUnits = this.blockEntity.isInfiniteStock()
                    ? this.blockEntity.cashDrawer().value(mode)
                    : this.blockEntity.getCashUnits();
        }

        return Component.literal("CASH BOX BALANCE: " + CurrencyHelper.format(cashUnits, currencyMode()));
    }

    public Component getRemainText() {
        return Component.literal("REMAIN: " + CurrencyHelper.format(getRemainUnits(), currencyMode()));
    }

    /**
     * Inserted cash minus pending cost, never below zero; clients use the synced parts, the server
     * uses live values.
     */
    public long getRemainUnits() {
        long cashUnits = composeSyncedLong(this.syncedCashParts);
        long pendingUnits = composeSyncedLong(this.syncedPendingParts);

        if (this.blockEntity != null && !this.playerInventory.player.level().isClientSide) {
            cashUnits = this.insertedCashUnits();
            pendingUnits = this.pendingPurchaseCost;
        }

        return Math.max(0L, cashUnits - pendingUnits);
    }

    /**
     * Value of the inserted denomination counts in the session currency mode.
     */
    private long insertedCashUnits() {
        return CashTransactionHelper.value(this.currencyMode(), this.insertedCashCounts);
    }

    public Component getPayoutText() {
        return Component.literal("PAYOUT: " + CurrencyHelper.format(getSellAmountUnits(), currencyMode()));
    }

    public long getSellAmountUnits() {
        if (this.blockEntity != null && !this.playerInventory.player.level().isClientSide) {
            return this.calculateSellAmount();
        }

        return composeSyncedLong(this.syncedSellAmountParts);
    }

    public boolean hasSellItem() {
        return !this.sellContainer.getItem(0).isEmpty();
    }

    /**
     * The client returns the synced selection; the server validates and returns its live value.
     */
    public int selectedSellSlot() {
        if (this.blockEntity == null || this.playerInventory.player.level().isClientSide) {
            return this.syncedSelectedSellSlot;
        }

        this.validateSelectedSellSlot();
        return this.selectedSellSlot;
    }

    public Component getOwnerBankText() {
        long bankUnits = composeSyncedLong(this.syncedOwnerBankParts);

        if (this.blockEntity != null && !this.playerInventory.player.level().isClientSide) {
            bankUnits = this.blockEntity.getOwnerBankUnits();
        }

        return Component.literal("BACKEND: " + CurrencyHelper.format(bankUnits, currencyMode()));
    }

    /**
     * Reverses addLongSyncSlots; for example, parts 4464, 1, 0, 0 rebuild 70000.
     */
    private long composeSyncedLong(int[] parts) {
        return (parts[0] & 0xFFFFL)
                | ((parts[1] & 0xFFFFL) << 16)
                | ((parts[2] & 0xFFFFL) << 32)
                | ((parts[3] & 0xFFFFL) << 48);
    }

    public boolean isInfiniteStock() {
        if (this.blockEntity != null && !this.playerInventory.player.level().isClientSide) {
            return this.blockEntity.isInfiniteStock();
        }

        return this.syncedInfiniteStock != 0;
    }

    public boolean isOwner() {
        if (this.blockEntity != null && !this.playerInventory.player.level().isClientSide) {
            return this.cachedIsOwner;
        }

        return this.syncedOwnerAccess != 0;
    }

    /**
     * Live canManage check for any player, unlike the no-argument form, which uses the cache or
     * the synced flag.
     */
    public boolean isOwner(Player player) {
        return this.blockEntity != null && this.blockEntity.canManage(player);
    }

    public boolean isUnlistedMode() {
        return CurrencyHelper.isUnlistedMode();
    }

    public CurrencyHelper.CurrencyMode currencyMode() {
        return this.sessionCurrencyMode;
    }

    public boolean isBackendMode() {
        if (this.blockEntity != null && !this.playerInventory.player.level().isClientSide) {
            return this.cachedIsBackendMode;
        }

        return this.syncedBackendMode != 0;
    }

    /**
     * Both helpers return the cached flag for this menu's own player; the argument is not
     * consulted.
     */
    private boolean canAdministerStock(Player player) {
        return this.cachedIsBackendMode;
    }

    private boolean isBackendModeFor(Player player) {
        return this.cachedIsBackendMode;
    }

    /**
     * Logical stock count for a container index. On the client it comes from the shared-state
     * packets and on the server from the block entity; out-of-range indexes give 0. BigStockSlot
     * uses it for display.
     */
    public int stockCountForSlot(int stockSlot) {
        if (stockSlot < 0 || stockSlot >= STOCK_SLOT_COUNT) {
            return 0;
        }

        if (this.playerInventory.player.level().isClientSide) {
            return this.syncedStockCounts[stockSlot];
        }

        return this.blockEntity == null ? 0 : this.blockEntity.stockCount(stockSlot);
    }

    /**
     * Uses the fixed price when it is positive, otherwise the block entity's priceForSlot. On the
     * client the block entity is the one in the client level, if any.
     */
    public long priceForStockSlot(int stockSlot) {
        long fixedPrice = this.fixedPriceForStockSlot(stockSlot);

        if (fixedPrice > 0L) {
            return fixedPrice;
        }

        return this.blockEntity == null ? 0L : this.blockEntity.priceForSlot(stockSlot);
    }

    public long fixedPriceForStockSlot(int stockSlot) {
        if (stockSlot < 0 || stockSlot >= STOCK_SLOT_COUNT) {
            return 0L;
        }

        if (this.playerInventory.player.level().isClientSide) {
            return this.syncedFixedPrices[stockSlot];
        }

        return this.blockEntity == null ? 0L : this.blockEntity.fixedPriceForSlot(stockSlot);
    }

    /**
     * Only an owner in backend mode may set a price. A negative price sets status 7, and zero is
     * stored like any other value, after which stockPrice falls back to the item price.
     */
    public void setFixedPriceForStockSlot(int stockSlot, long units, Player player) {
        if (this.blockEntity == null || !this.cachedIsOwner || !this.isBackendMode()) {
            return;
        }

        if (units < 0L) {
            this.setStatus(7);
            return;
        }

        this.blockEntity.setSlotPrice(stockSlot, units);
        this.setStatus(0);
    }

    /**
     * Maps status codes to translated messages; the client uses the synced code, and 0 or an
     * unknown code shows empty text.
     */
    public Component getStatusText() {
        int code = this.blockEntity == null || this.playerInventory.player.level().isClientSide
                ? this.syncedStatusCode
                : this.statusCode;

        return switch (code) {
            case 1 -> Component.translatable("message.speakepieeconomy.no_price");
            case 2 -> Component.translatable("message.speakepieeconomy.not_enough_money_short");
            case 3 -> Component.translatable("message.speakepieeconomy.no_inventory_space");
            case 4 -> Component.translatable("message.speakepieeconomy.no_stock_space");
            case 5 -> Component.translatable("message.speakepieeconomy.no_stock");
            case 6 -> Component.translatable("message.speakepieeconomy.vm_no_money");
            case 7 -> Component.translatable("screen.speakepieeconomy.config.invalid_negative_price");
            case 8 -> Component.translatable("message.speakepieeconomy.select_stock_slot_to_sell");
            default -> Component.empty();
        };
    }

    /**
     * Server value read by the status DataSlot; callers reset it to 0 after successful actions.
     */
    public void setStatus(int code) {
        this.statusCode = code;
    }

    private static VendingMachineBlockEntity resolveBlockEntity(Inventory playerInventory, BlockPos pos) {
        return playerInventory.player.level().getBlockEntity(pos) instanceof VendingMachineBlockEntity vendingMachineBlockEntity
                ? vendingMachineBlockEntity
                : null;
    }

    /**
     * Selects a stock slot as sell target only when canSellIntoSlot accepts the current sell item;
     * otherwise the old selection stays. An empty or currency sell slot clears it.
     */
    private void selectSellTarget(Slot slot) {
        if (this.blockEntity == null || slot == null || this.cachedIsBackendMode) {
            return;
        }

        ItemStack selling = this.sellContainer.getItem(0);

        if (selling.isEmpty() || CurrencyHelper.isCurrencyItem(selling)) {
            this.selectedSellSlot = -1;
            return;
        }

        int stockSlot = slot.getContainerSlot();

        if (this.blockEntity.canSellIntoSlot(stockSlot, selling)) {
            this.selectedSellSlot = stockSlot;
            this.setStatus(0);
        }
    }

    /**
     * Drops the selection when it no longer accepts the current sell item. It runs from the sell
     * slot's setChanged, from the sync getter and before every sell computation.
     */
    private void validateSelectedSellSlot() {
        ItemStack selling = this.sellContainer.getItem(0);

        if (this.blockEntity == null) {
            this.selectedSellSlot = -1;
            return;
        }

        // An empty or currency sell slot keeps the current selection.
        if (selling.isEmpty() || CurrencyHelper.isCurrencyItem(selling)) {
            return;
        }

        if (!this.blockEntity.canSellIntoSlot(this.selectedSellSlot, selling)) {
            this.selectedSellSlot = -1;
        }
    }

    /**
     * Configured item-slot limit clamped to 1 through 10000; it is read on each call, so config
     * changes apply at once.
     */
    public static int itemSlotMaxStack() {
        int configured = VendingConfig.VM_ITEM_SLOT_MAX_STACK.get();
        return Math.max(MIN_ITEM_SLOT_LIMIT, Math.min(MAX_ITEM_SLOT_LIMIT, configured));
    }

    /**
     * Never more than the item's own max stack size, and at least 1; ender pearls (16) with a
     * limit of 100 give 16.
     */
    private static int maxCursorExtractionCount(ItemStack stack) {
        return Math.max(1, Math.min(itemSlotMaxStack(), stack.getMaxStackSize()));
    }

    public static int stockSlotMaxStack() {
            return itemSlotMaxStack() + STOCK_TEMPLATE_RESERVE;
    }

    /**
     * Clears the price only when the slot holds no stack at all.
     */
    private void clearSlotPriceIfEmpty(Slot slot) {
        if (slot == null || slot.hasItem()) {
            return;
        }

        this.clearSlotPrice(slot.getContainerSlot());
    }

    /**
     * Writes price 0 for a valid stock index and ignores indexes outside 0 to 62.
     */
    private void clearSlotPrice(int stockSlot) {
        if (this.blockEntity != null && stockSlot >= 0 && stockSlot < STOCK_SLOT_COUNT) {
            this.blockEntity.setSlotPrice(stockSlot, 0L);
        }
    }

    /**
     * One unpaid purchase from a stock slot: an identity copy of the item, the unit price fixed
     * when the entry was created, the unit count, and the order stamp used to find the newest
     * entry.
     */
    private static final class PendingPurchase {
        private final ItemStack stack;
        private final long price;
        private int count;
        private long order;

        private PendingPurchase(ItemStack stack, long price, long order) {
            this.stack = VendingMachineBlockEntity.vendingIdentityCopy(stack);
            this.price = price;
            this.order = order;
        }

        private boolean matches(ItemStack other) {
            return VendingMachineBlockEntity.sameVendItem(this.stack, other);
        }
    }

    /**
     * HashMap key comparing stacks by vend identity. Lookups rely on vendingIdentityHash giving
     * equal hashes to stacks that sameVendItem treats as equal, and the hash is computed once from
     * the stored copy.
     */
    private static final class PendingStackKey {
        private final ItemStack stack;
        private final int hash;

        private PendingStackKey(ItemStack source) {
            this.stack = VendingMachineBlockEntity.vendingIdentityCopy(source);
            this.hash = VendingMachineBlockEntity.vendingIdentityHash(this.stack);
        }

        /**
         * Copy of the key item with the given count; stack(0) serves as an empty accumulator in
         * removeStockItems.
         */
        private ItemStack stack(int count) {
            ItemStack copy = this.stack.copy();
            copy.setCount(count);
            return copy;
        }

        private boolean matches(ItemStack other) {
            return VendingMachineBlockEntity.sameVendItem(this.stack, other);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (!(obj instanceof PendingStackKey other)) {
                return false;
            }

            return VendingMachineBlockEntity.sameVendItem(this.stack, other.stack);
        }

        @Override
        public int hashCode() {
            return this.hash;
        }
    }
}
