/*
 * Runs the ATM container screen. On the server it reads and changes bank accounts in BankSavedData
 * and cash in CentralReserveSavedData; on the client it shows values that arrive through data
 * slots. Cash placed in the single cash slot is absorbed at once into per-currency tallies: a
 * total in units plus a count per denomination. Deposit, exchange and denomination-swap actions
 * use up those tallies, and closing the menu returns whatever is left as items. Most server-side
 * account actions apply daily interest first and mark the bank data dirty after a change. The
 * client constructor must read the buffer in exactly the order writeClientData writes it, and the
 * server constructor takes the session token that stillValid and removed depend on.
 */
package net.brilavel.vending.menu;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.UUID;
import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.brilavel.vending.VendingConfig;
import net.brilavel.vending.bank.BankSavedData;
import net.brilavel.vending.blockentity.AtmBlockEntity;
import net.brilavel.vending.currency.CashPayoutPlanner;
import net.brilavel.vending.currency.CashTransactionHelper;
import net.brilavel.vending.currency.CentralReserveSavedData;
import net.brilavel.vending.currency.CurrencyExchangeRates;
import net.brilavel.vending.currency.CurrencyHelper;
import net.brilavel.vending.network.AtmDenominationOptionsSyncPacket;
import net.brilavel.vending.network.ExchangeRateSyncPacket;

public class AtmMenu extends AbstractContainerMenu implements MachineAccessManager.MachineSessionMenu {
    private final Inventory playerInventory;
    private final BlockPos atmPos;
    private final long machineSessionToken;
    private final AtmBlockEntity atmBlockEntity;
    private final List<KnownPlayerEntry> knownPlayers;
    /**
     * Overriding setChanged routes every change to the cash slot into absorbInsertedCash. Inserted
     * notes therefore become tallies straight away instead of staying in the container.
     */
    private final SimpleContainer cashContainer = new SimpleContainer(1) {
        @Override
        public void setChanged() {
            super.setChanged();
            absorbInsertedCash();
        }
    };
    /**
     * Client-side receivers for six synced longs, one array each. Every value arrives as four
     * 16-bit parts, and composeSyncedLong rebuilds it from them.
     */
    private final int[] bankParts = new int[4];
    private final int[] loanParts = new int[4];
    private final int[] dueDayParts = new int[4];
    private final int[] insertedDollarParts = new int[4];
    private final int[] insertedYenParts = new int[4];
    private final int[] insertedPoundParts = new int[4];
    /**
     * Re-entry guard. absorbInsertedCash empties the slot with setItem, and that call fires
     * setChanged again.
     */
    private boolean processingCashDeposit;
    /**
     * Server-side running totals of inserted cash in smallest units, one per currency. They are
     * read directly only on the server; the client rebuilds them from synced parts.
     */
    private long insertedDollarUnits;
    private long insertedYenUnits;
    private long insertedPoundUnits;
    /**
     * Shared across all currencies. cancelInsertedPayout uses these to tell when exactly one item
     * was inserted.
     */
    private int insertedItemCount;
    private long singleInsertedItemUnits;
    /**
     * Per-currency arrays of inserted item counts by denomination index. insertedCounts creates
     * each array the first time it is asked for.
     */
    private final EnumMap<CurrencyHelper.CurrencyMode, long[]> insertedDenominationCounts = new EnumMap<>(CurrencyHelper.CurrencyMode.class);

    /**
     * Client copies written by the plain int data slots in addSyncSlots.
     */
    private int syncedUnlimitedMode;
    private int syncedMachineCurrency;
    private int syncedLoanRateHundredths;
    private int syncedLoanTermDays;

    /**
     * GUI pixel positions. The player grid uses 18-pixel spacing from these origins.
     */
    public static final int CASH_SLOT_X = 20;
    public static final int CASH_SLOT_Y = 138;
    public static final int PLAYER_SLOT_X = 59;
    public static final int PLAYER_INV_Y = 210;
    public static final int HOTBAR_Y = 268;

    /**
     * Client-side constructor. It reads the block position, the known-player count, one id/name
     * pair per player, and the loan term, in the order writeClientData writes them. The token
     * stays 0, which stillValid checks only on the server.
     */
    public AtmMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
        super(ModMenus.ATM_MACHINE.get(), id);
        this.playerInventory = inventory;
        this.atmPos = buffer.readBlockPos();
        this.machineSessionToken = 0L;
        this.atmBlockEntity = resolveBlockEntity(inventory, atmPos);

        int count = buffer.readVarInt();
        List<KnownPlayerEntry> entries = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            UUID playerId = UUID.fromString(buffer.readUtf());
            String name = buffer.readUtf();
            entries.add(new KnownPlayerEntry(playerId, name));
        }
        this.knownPlayers = entries;
        // Seeds the term before the first data-slot update. The loan-term data slot later
        // overwrites it.
        this.syncedLoanTermDays = buffer.readVarInt();

        // Both constructors add slots and data slots in the same order, so ids match across sides.
        // The cash slot is index 0 and player slots are 1 to 36, which quickMoveStack relies on.
        addCashSlot();
        addPlayerInventory(inventory);
        addSyncSlots();
    }

    /**
     * Server-side constructor. If no session could be acquired, the token is 0, and stillValid
     * then returns false on the server.
     */
    public AtmMenu(int id, Inventory inventory, BlockPos pos) {
        super(ModMenus.ATM_MACHINE.get(), id);
        this.playerInventory = inventory;
        this.atmPos = pos;
        this.atmBlockEntity = resolveBlockEntity(inventory, atmPos);
        this.machineSessionToken = inventory.player instanceof ServerPlayer serverPlayer
                ? MachineAccessManager.tryAcquire(serverPlayer, MachineAccessManager.MachineType.ATM, pos, VendingConfig.ATM_MAX_CONCURRENT_USERS.get())
                : 0L;
        this.knownPlayers = inventory.player instanceof ServerPlayer serverPlayer ? initKnownPlayers(serverPlayer) : List.of();

        addCashSlot();
        addPlayerInventory(inventory);
        addSyncSlots();
        if (inventory.player instanceof ServerPlayer serverPlayer) {
            // Pushes the current exchange rates to this player. The flag is whether they hold
            // permission level 2.
            ExchangeRateSyncPacket.send(serverPlayer, serverPlayer.hasPermissions(2));
        }
    }

    /**
     * Writes the extra open data that the client constructor reads: position, known players as
     * string UUID plus name, then the loan term. Changing this order requires the same change in
     * the buffer constructor.
     */
    public static void writeClientData(FriendlyByteBuf buffer, ServerLevel level, BlockPos pos) {
        buffer.writeBlockPos(pos);
        List<BankSavedData.KnownPlayer> knownPlayers = BankSavedData.get(level).listKnownPlayers();
        buffer.writeVarInt(knownPlayers.size());
        for (BankSavedData.KnownPlayer entry : knownPlayers) {
            buffer.writeUtf(entry.id().toString());
            buffer.writeUtf(entry.name());
        }
        buffer.writeVarInt(BankSavedData.get(level).loanTermDays());
    }

    /**
     * The cash slot accepts only recognized currency that matches any currency already inserted.
     * It never lets items be picked up, so inserted cash can only come back through removed or a
     * completed action. Stacks are capped at 100 items.
     */
    private void addCashSlot() {
        this.addSlot(new Slot(cashContainer, 0, CASH_SLOT_X, CASH_SLOT_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return canInsertRecognizedCurrency(stack);
            }

            @Override
            public boolean mayPickup(Player player) {
                return false;
            }

            @Override
            public int getMaxStackSize() {
                return 100;
            }

            @Override
            public int getMaxStackSize(ItemStack stack) {
                return 100;
            }
        });
    }

    /**
     * Inventory indices 9 to 35 form the three main rows and 0 to 8 the hotbar below them.
     */
    private void addPlayerInventory(Inventory inventory) {
        for (int row = 0; row < 3; ++row)
            for (int col = 0; col < 9; ++col)
                this.addSlot(new Slot(inventory, col + row * 9 + 9, PLAYER_SLOT_X + col * 18, PLAYER_INV_Y + row * 18));
        for (int col = 0; col < 9; ++col)
            this.addSlot(new Slot(inventory, col, PLAYER_SLOT_X + col * 18, HOTBAR_Y));
    }

    /**
     * Adds 24 slots (six longs of four parts each), then four int slots: unlimited flag, machine
     * currency ordinal, loan rate in hundredths, and loan term. Getters run on the server and
     * setters on the client.
     */
    private void addSyncSlots() {
        addLongSyncSlots(this::bankBalanceUnits, bankParts);
        addLongSyncSlots(this::loanBalanceUnits, loanParts);
        addLongSyncSlots(this::loanDueDay, dueDayParts);
        addLongSyncSlots(this::insertedDollarUnits, insertedDollarParts);
        addLongSyncSlots(this::insertedYenUnits, insertedYenParts);
        addLongSyncSlots(this::insertedPoundUnits, insertedPoundParts);
        this.addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return atmBlockEntity != null && atmBlockEntity.isUnlimitedMode() ? 1 : 0;
            }

            @Override
            public void set(int value) {
                syncedUnlimitedMode = value;
            }
        });
        this.addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return atmBlockEntity == null ? CurrencyHelper.CurrencyMode.DOLLAR.ordinal()
                        : atmBlockEntity.machineCurrency().ordinal();
            }

            @Override
            public void set(int value) {
                syncedMachineCurrency = value;
            }
        });
        this.addDataSlot(new DataSlot() {
            @Override
            public int get() {
                // Sends the rate as a whole number of hundredths. For example, 5.25% is sent as
                // 525, and loanInterestPercent divides it back to 5.25.
                return (int) Math.round(loanInterestPercent() * 100.0);
            }

            @Override
            public void set(int value) {
                syncedLoanRateHundredths = value;
            }
        });
        this.addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return loanTermDays();
            }

            @Override
            public void set(int value) {
                syncedLoanTermDays = value;
            }
        });
    }

    // Syncs a long as 16-bit parts; reading the first part refreshes the shared snapshot.
    private void addLongSyncSlots(LongSupplier supplier, int[] clientParts) {
        // A one-element array shared by the four slots of one value. Parts 1 to 3 reuse the value
        // captured when part 0 was read, so all four parts come from the same reading as long as
        // they are polled in the order they were added.
        long[] serverSnapshot = new long[1];
        for (int index = 0; index < clientParts.length; index++) {
            final int shift = index * 16;
            final int partIndex = index;
            this.addDataSlot(new DataSlot() {
                @Override
                public int get() {
                    if (partIndex == 0) {
                        serverSnapshot[0] = supplier.getAsLong();
                    }
                    // Picks out 16 bits per part. For 0x0001000200030004, part 0 yields 0x0004 and
                    // part 3 yields 0x0001.
                    return (int) ((serverSnapshot[0] >>> shift) & 0xFFFFL);
                }

                @Override
                public void set(int value) {
                    // Masking undoes any sign extension of the received value. For example, a part
                    // of 0xFFFF that arrives as -1 is stored as 65535.
                    clientParts[partIndex] = value & 0xFFFF;
                }
            });
        }
    }

    public List<KnownPlayerEntry> knownPlayers() {
        return knownPlayers;
    }

    /**
     * Chooses pounds first, then yen, then dollars, and returns the first non-zero tally. With
     * nothing inserted it returns the dollar tally, which is 0.
     */
    public long insertedUnits() {
        if (insertedPoundUnits() > 0) {
            return insertedPoundUnits();
        }
        long yenUnits = insertedYenUnits();
        return yenUnits > 0 ? yenUnits : insertedDollarUnits();
    }

    /**
     * True when yen are inserted and dollars are not. The pound tally is not checked.
     */
    public boolean insertedIsYen() {
        return insertedYenUnits() > 0 && insertedDollarUnits() == 0;
    }

    /**
     * Returns yen or pound only when that currency is the sole non-zero tally. Any other
     * combination, including nothing inserted, gives DOLLAR.
     */
    public CurrencyHelper.CurrencyMode insertedMode() {
        if (insertedYenUnits() > 0 && insertedDollarUnits() == 0 && insertedPoundUnits() == 0) return CurrencyHelper.CurrencyMode.YEN;
        if (insertedPoundUnits() > 0 && insertedDollarUnits() == 0 && insertedYenUnits() == 0) return CurrencyHelper.CurrencyMode.POUND;
        return CurrencyHelper.CurrencyMode.DOLLAR;
    }

    /**
     * Server reads the live field; client rebuilds the value from the four synced parts. The yen
     * and pound getters below follow the same pattern.
     */
    public long insertedDollarUnits() {
        if (playerInventory.player instanceof ServerPlayer) {
            return insertedDollarUnits;
        }
        return composeSyncedLong(insertedDollarParts);
    }

    public long insertedYenUnits() {
        if (playerInventory.player instanceof ServerPlayer) {
            return insertedYenUnits;
        }
        return composeSyncedLong(insertedYenParts);
    }

    public long insertedPoundUnits() {
        if (playerInventory.player instanceof ServerPlayer) {
            return insertedPoundUnits;
        }
        return composeSyncedLong(insertedPoundParts);
    }

    /**
     * The server asks the block entity directly. The client, or a missing block entity, falls back
     * to the synced flag.
     */
    public boolean isUnlimitedMode() {
        if (atmBlockEntity != null && !playerInventory.player.level().isClientSide) {
            return atmBlockEntity.isUnlimitedMode();
        }
        return syncedUnlimitedMode != 0;
    }

    public boolean canChangeMachineCurrency() {
        return playerInventory.player.hasPermissions(2);
    }

    public boolean isUnlistedMode() {
        return CurrencyHelper.isUnlistedMode();
    }

    /**
     * On the client, when unlisted mode is off, the global currency mode wins. Otherwise the
     * synced ordinal is used, and an out-of-range ordinal falls back to DOLLAR.
     */
    public CurrencyHelper.CurrencyMode currencyMode() {
        if (atmBlockEntity != null && !playerInventory.player.level().isClientSide) {
            return atmBlockEntity.effectiveCurrencyMode();
        }
        if (!CurrencyHelper.isUnlistedMode()) return CurrencyHelper.currentMode();
        CurrencyHelper.CurrencyMode[] modes = CurrencyHelper.CurrencyMode.values();
        return syncedMachineCurrency >= 0 && syncedMachineCurrency < modes.length
                ? modes[syncedMachineCurrency] : CurrencyHelper.CurrencyMode.DOLLAR;
    }

    /**
     * Needs unlisted mode, permission level 2, a block entity, and no inserted cash. With cash
     * present the change is refused, so the tallies are never counted in one currency and spent in
     * another.
     */
    public void cycleMachineCurrency(ServerPlayer player) {
        if (!CurrencyHelper.isUnlistedMode() || !player.hasPermissions(2) || atmBlockEntity == null
                || activeInsertedMode() != null) {
            return;
        }
        atmBlockEntity.cycleMachineCurrency();
    }

    /**
     * Allows creative players or those with permission level 2. canToggleUnlimitedMode is stricter
     * and requires both.
     */
    public boolean canAdmin() {
        return playerInventory.player.hasPermissions(2) || playerInventory.player.isCreative();
    }

    public double loanInterestPercent() {
        if (playerInventory.player instanceof ServerPlayer serverPlayer) {
            return BankSavedData.get(serverPlayer.serverLevel()).annualLoanInterestPercent();
        }
        return syncedLoanRateHundredths / 100.0;
    }

    public int loanTermDays() {
        if (playerInventory.player instanceof ServerPlayer serverPlayer) {
            return BankSavedData.get(serverPlayer.serverLevel()).loanTermDays();
        }
        return syncedLoanTermDays;
    }

    public long bankBalanceUnits() {
        if (playerInventory.player instanceof ServerPlayer serverPlayer) {
            return account(serverPlayer).bankBalanceUnits;
        }
        return composeSyncedLong(bankParts);
    }

    public long loanBalanceUnits() {
        if (playerInventory.player instanceof ServerPlayer serverPlayer) {
            return account(serverPlayer).outstandingLoanUnits;
        }
        return composeSyncedLong(loanParts);
    }

    public long loanDueDay() {
        if (playerInventory.player instanceof ServerPlayer serverPlayer) {
            return account(serverPlayer).loanDueDay;
        }
        return composeSyncedLong(dueDayParts);
    }

    /**
     * Converts world time to whole days at 24000 ticks per day. Example: due day 12 at day time
     * 250000 gives day 10 and 2 days left. A due day of 0 or less returns 0, as does a past due
     * day.
     */
    public long remainingLoanDays() {
        long dueDay = loanDueDay();
        if (dueDay <= 0) {
            return 0;
        }
        long day = playerInventory.player.level().getDayTime() / 24000L;
        return Math.max(0, dueDay - day);
    }

    public Component bankBalanceText() {
        return Component.literal("Bank Balance: " + CurrencyHelper.format(bankBalanceUnits(), currencyMode()));
    }

    public Component negativeNoteText() {
        return Component.empty();
    }

    public double exchangeRateNow() {
        return CurrencyExchangeRates.yenPerDollar(playerInventory.player.level());
    }

    public double exchangeRatePoundsPerDollar() {
        return CurrencyExchangeRates.poundsPerDollar(playerInventory.player.level());
    }

    public double exchangeRateYenPerPound() {
        return CurrencyExchangeRates.yenPerPound(playerInventory.player.level());
    }

    public void toggleUnlimitedMode(ServerPlayer player) {
        if (!canToggleUnlimitedMode(player) || atmBlockEntity == null) {
            return;
        }
        atmBlockEntity.toggleUnlimitedMode();
    }

    /**
     * Deposits only the tally of the machine's current currency, so a tally in another currency
     * gives 0 units and nothing happens. If the balance cannot take the full amount, the notes go
     * back as items and the tally is cleared. If the reserve refuses the cash, the tally is kept
     * for a retry or for return on close. In unlimited mode the reserve still receives the cash,
     * but no balance is credited.
     */
    public void depositInserted(ServerPlayer player) {
        BankSavedData data = bank(player);
        data.applyDailyInterest(player.serverLevel());
        CurrencyHelper.CurrencyMode inputMode = currencyMode();
        long units = insertedUnitsFor(inputMode);
        if (units <= 0) return;
        if (!isUnlimitedMode()) {
            BankSavedData.Account account = account(player);
            long accepted = CurrencyHelper.acceptedToLongMax(account.bankBalanceUnits, units);
            if (accepted < units) {
                giveOrDrop(player, CurrencyHelper.makeStacks(inputMode, insertedCounts(inputMode)));
                clearInserted(inputMode);
                return;
            }
        }
        if (!CentralReserveSavedData.get(player.serverLevel()).depositFromOutside(inputMode, insertedCounts(inputMode))) {
            player.displayClientMessage(Component.translatable("message.speakepieeconomy.atm_out_of_suitable_cash"), true);
            return;
        }
        if (!isUnlimitedMode()) {
            BankSavedData.Account account = account(player);
            account.bankBalanceUnits = CurrencyHelper.saturatingAdd(account.bankBalanceUnits, units);
        }
        clearInserted(inputMode);
        data.setDirty();
    }

    /**
     * Deposits matching currency from the player's main inventory list up to the balance headroom.
     * Items are shrunk only after the reserve accepts the combined counts, so a refused deposit
     * leaves the inventory unchanged.
     */
    public void depositAll(ServerPlayer player) {
        BankSavedData data = bank(player);
        data.applyDailyInterest(player.serverLevel());
        CurrencyHelper.CurrencyMode inputMode = currencyMode();
        long totalAccepted = 0L;
        BankSavedData.Account account = account(player);
        long remaining = isUnlimitedMode() ? Long.MAX_VALUE
                : CurrencyHelper.acceptedToLongMax(account.bankBalanceUnits, Long.MAX_VALUE);
        List<ItemStack> items = player.getInventory().items;
        int[] acceptedBySlot = new int[items.size()];
        long[] aggregateCounts = new long[CurrencyHelper.denominationsFor(inputMode).size()];
        for (int index = 0; index < items.size(); index++) {
            ItemStack stack = items.get(index);
            if (!CurrencyHelper.isCurrency(stack, inputMode)) {
                continue;
            }
            long unit = CurrencyHelper.unitValue(stack, inputMode);
            // Takes as many items from the stack as the remaining budget covers. Example:
            // remaining 250, unit value 100, 5 items gives 2 items. Math.max guards against
            // dividing by a zero unit value.
            int accepted = isUnlimitedMode() ? stack.getCount()
                    : (int) Math.min(stack.getCount(), remaining / Math.max(1L, unit));
            if (accepted <= 0) {
                continue;
            }
            ItemStack acceptedStack = stack.copy();
            acceptedStack.setCount(accepted);
            long[] acceptedCounts = CurrencyHelper.countsFor(acceptedStack, inputMode);
            // A stack whose counts cannot be added to the aggregate is skipped. Its slot then
            // stays at 0 and it is not shrunk later.
            if (!CashTransactionHelper.tryAddCounts(aggregateCounts, acceptedCounts)) {
                continue;
            }
            long acceptedUnits = CurrencyHelper.safeMultiply(unit, accepted);
            totalAccepted = CurrencyHelper.saturatingAdd(totalAccepted, acceptedUnits);
            remaining = Math.max(0L, remaining - acceptedUnits);
            acceptedBySlot[index] = accepted;
        }
        if (totalAccepted > 0) {
            if (!CentralReserveSavedData.get(player.serverLevel()).depositFromOutside(inputMode, aggregateCounts)) {
                player.displayClientMessage(Component.translatable("message.speakepieeconomy.atm_out_of_suitable_cash"), true);
                return;
            }
            for (int index = 0; index < acceptedBySlot.length; index++) {
                if (acceptedBySlot[index] > 0) {
                    items.get(index).shrink(acceptedBySlot[index]);
                }
            }
            if (!isUnlimitedMode()) {
                account.bankBalanceUnits = CurrencyHelper.saturatingAdd(account.bankBalanceUnits, totalAccepted);
            }
            data.setDirty();
        }
    }

    /**
     * Caps the request at the positive balance unless unlimited mode is on. withdrawCompactToUse
     * returns null when it cannot supply the amount. The balance is debited only after real stacks
     * exist, so every failure path leaves the account unchanged.
     */
    public void withdraw(ServerPlayer player, long units) {
        if (units <= 0) {
            return;
        }
        BankSavedData data = bank(player);
        data.applyDailyInterest(player.serverLevel());
        BankSavedData.Account account = account(player);
        if (!isUnlimitedMode() && account.bankBalanceUnits <= 0) {
            return;
        }
        CurrencyHelper.CurrencyMode outputMode = currencyMode();
        long withdrawable = isUnlimitedMode() ? units : Math.min(units, Math.max(0, account.bankBalanceUnits));
        CentralReserveSavedData reserve = CentralReserveSavedData.get(player.serverLevel());
        long[] payoutCounts = reserve.withdrawCompactToUse(outputMode, withdrawable);
        if (payoutCounts == null) {
            player.displayClientMessage(Component.translatable("message.speakepieeconomy.atm_out_of_suitable_cash"), true);
            return;
        }
        List<ItemStack> change = CurrencyHelper.makeStacks(outputMode, payoutCounts);
        // When the planned counts produce no items, they are moved back from use to reserve before
        // the message is shown.
        if (change.isEmpty() && withdrawable > 0) {
            reserve.moveUseToReserve(outputMode, payoutCounts);
            player.displayClientMessage(Component.translatable("message.speakepieeconomy.atm_out_of_suitable_cash"), true);
            return;
        }
        if (!isUnlimitedMode()) {
            account.bankBalanceUnits = CurrencyHelper.saturatingSubtract(account.bankBalanceUnits, withdrawable);
            data.setDirty();
        }
        giveOrDrop(player, change);
    }

    /**
     * Does nothing in unlimited mode. Flooring the balance to the currency's smallest payable step
     * keeps the withdraw request to an amount that can be paid in notes or coins.
     */
    public void withdrawAll(ServerPlayer player) {
        if (isUnlimitedMode()) {
            return;
        }
        CurrencyHelper.CurrencyMode outputMode = currencyMode();
        long all = CurrencyHelper.floorToSmallest(Math.max(0, account(player).bankBalanceUnits), outputMode);
        if (all <= 0) return;
        withdraw(player, all);
    }

    /**
     * Rejects a null target, the sender themself, and non-positive amounts. It also rejects a
     * short sender balance or a sum that would overflow the receiver. Example: a receiver at
     * Long.MAX_VALUE - 10 cannot take 20. A negative receiver balance counts as 0 in that check.
     */
    public void transfer(ServerPlayer player, UUID targetId, long units) {
        if (targetId == null || targetId.equals(player.getUUID()) || units <= 0) {
            return;
        }
        BankSavedData data = bank(player);
        data.applyDailyInterest(player.serverLevel());
        BankSavedData.Account sender = account(player);
        BankSavedData.Account receiver = data.account(targetId);
        if (sender.bankBalanceUnits < units || units > Long.MAX_VALUE - Math.max(0, receiver.bankBalanceUnits)) {
            return;
        }
        sender.bankBalanceUnits -= units;
        receiver.bankBalanceUnits += units;
        data.setDirty();
    }

    public void takeLoan(ServerPlayer player, long units, int termDays) {
        if (units <= 0) {
            return;
        }
        BankSavedData data = bank(player);
        data.applyDailyInterest(player.serverLevel());
        // Clamps the term to between 1 day and the configured maximum, and a term of 0 or less
        // uses the bank default. Example: request 0, default 30, maximum 14 gives 14.
        int effectiveTermDays = Math.max(1, Math.min(termDays > 0 ? termDays : data.loanTermDays(), VendingConfig.ATM_MAX_LOAN_DAYS.get()));
        BankSavedData.Account account = account(player);
        long bankCapacity = CurrencyHelper.acceptedToLongMax(account.bankBalanceUnits, units);
        long debtCapacity = Math.max(0, Long.MAX_VALUE - Math.max(0, account.outstandingLoanUnits));
        // The principal is limited both by what the balance can hold and by the debt headroom for
        // the interest-bearing repayment.
        long accepted = maxAffordableLoanPrincipal(bankCapacity, debtCapacity, data.annualLoanInterestPercent(), effectiveTermDays, currencyMode());
        if (accepted <= 0) return;
        account.bankBalanceUnits = CurrencyHelper.saturatingAdd(account.bankBalanceUnits, accepted);
        account.outstandingLoanUnits = CurrencyHelper.saturatingAdd(account.outstandingLoanUnits,
                loanRepaymentUnits(accepted, data.annualLoanInterestPercent(), effectiveTermDays, currencyMode()));
        // The due day is reset for the whole outstanding loan, not only the new part.
        account.loanDueDay = data.currentDay(player.serverLevel()) + effectiveTermDays;
        data.setDirty();
    }

    /**
     * Finds the largest principal, up to the requested amount, whose repayment fits debtCapacity.
     * When the full request fits, it returns at once. Otherwise it binary-searches, taking the
     * upper midpoint so that low = mid always makes progress; low + (high - low + 1) / 2 also
     * avoids overflowing low + high.
     */
    private static long maxAffordableLoanPrincipal(long requested, long debtCapacity, double annualInterestPercent,
                                                   int termDays, CurrencyHelper.CurrencyMode mode) {
        long low = 0L;
        long high = Math.max(0L, requested);
        if (high == 0L || debtCapacity <= 0L) {
            return 0L;
        }
        if (loanRepaymentUnits(high, annualInterestPercent, termDays, mode) <= debtCapacity) {
            return high;
        }
        while (low < high) {
            long mid = low + ((high - low + 1L) / 2L);
            if (loanRepaymentUnits(mid, annualInterestPercent, termDays, mode) <= debtCapacity) {
                low = mid;
            } else {
                high = mid - 1L;
            }
        }
        return low;
    }

    /**
     * Simple interest: principal × (1 + rate × days / 36500), where 36500 is 365 days times 100
     * percent. Example: 10000 at 10% for 73 days gives a multiplier of 1.02 and 10200. The rate is
     * clamped to ±1000, totals of 0 or less give 0, and the result is capped at Long.MAX_VALUE
     * before rounding up to the smallest step.
     */
    private static long loanRepaymentUnits(long principal, double annualInterestPercent, int termDays, CurrencyHelper.CurrencyMode mode) {
        if (principal <= 0L) {
            return 0L;
        }
        double safeRate = Math.max(-1000.0D, Math.min(1000.0D, annualInterestPercent));
        BigDecimal multiplier = BigDecimal.ONE.add(
                BigDecimal.valueOf(safeRate)
                        .multiply(BigDecimal.valueOf(termDays))
                        .divide(BigDecimal.valueOf(36500L), 12, RoundingMode.HALF_UP));
        BigDecimal total = BigDecimal.valueOf(principal).multiply(multiplier).setScale(0, RoundingMode.HALF_UP);
        if (total.signum() <= 0) {
            return 0L;
        }
        long rounded = total.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) > 0
                ? Long.MAX_VALUE
                : total.longValue();
        return CurrencyHelper.ceilToSmallest(rounded, mode);
    }

    public void repayLoan(ServerPlayer player, long units) {
        if (units <= 0) {
            return;
        }
        BankSavedData data = bank(player);
        data.applyDailyInterest(player.serverLevel());
        BankSavedData.Account account = account(player);
        // Pays the least of the request, the positive balance, and the positive debt. Example: 500
        // requested, balance 300, debt 1000 gives 300. The due day is left unchanged.
        long repayable = Math.min(units, Math.min(Math.max(0, account.bankBalanceUnits), Math.max(0, account.outstandingLoanUnits)));
        if (repayable <= 0) {
            return;
        }
        account.bankBalanceUnits = CurrencyHelper.saturatingSubtract(account.bankBalanceUnits, repayable);
        account.outstandingLoanUnits = CurrencyHelper.saturatingSubtract(account.outstandingLoanUnits, repayable);
        data.setDirty();
    }

    /**
     * Converts the inserted cash into the target currency and returns any unconvertible remainder
     * in the source currency. Both payouts are planned and checked before any state changes, and
     * the tally is cleared only after depositAndWithdraw succeeds.
     */
    public void exchangeInserted(ServerPlayer player, CurrencyHelper.CurrencyMode targetMode) {
        CurrencyHelper.CurrencyMode sourceMode = activeInsertedMode();
        if (sourceMode == null || targetMode == null || sourceMode == targetMode) {
            return;
        }
        long sourceUnits = insertedUnitsFor(sourceMode);
        ExchangeAmounts exchange = calculateExchange(player.level(), sourceMode, targetMode, sourceUnits);
        CentralReserveSavedData reserve = CentralReserveSavedData.get(player.serverLevel());
        CashPayoutPlanner.PayoutPlan targetPlan = exchange.targetUnits() > 0
                ? CashPayoutPlanner.planChange(targetMode, exchange.targetUnits(), reserve.reserveCounts(targetMode))
                : CashPayoutPlanner.PayoutPlan.empty(targetMode);
        // Plans remainder change as though the inserted cash were already in the source reserve,
        // so the inserted notes themselves can count toward the remainder.
        long[] projectedSourceReserve = reserve.reserveCounts(sourceMode);
        if (!CashTransactionHelper.tryAddCounts(projectedSourceReserve, insertedCounts(sourceMode))) {
            player.displayClientMessage(Component.translatable("message.speakepieeconomy.atm_out_of_suitable_cash"), true);
            return;
        }
        CashPayoutPlanner.PayoutPlan remainderPlan = exchange.remainderUnits() > 0
                ? CashPayoutPlanner.planChange(sourceMode, exchange.remainderUnits(), projectedSourceReserve)
                : CashPayoutPlanner.PayoutPlan.empty(sourceMode);
        if (!targetPlan.success() || !remainderPlan.success()) {
            player.displayClientMessage(Component.translatable("message.speakepieeconomy.atm_out_of_suitable_cash"), true);
            return;
        }
        List<ItemStack> payout = new ArrayList<>();
        if (exchange.targetUnits() > 0) {
            List<ItemStack> targetStacks = CurrencyHelper.makeStacks(targetMode, targetPlan.counts());
            if (targetStacks.isEmpty()) {
                // Returning here leaves the tally in place, so the cash is still refunded on
                // close.
                return;
            }
            payout.addAll(targetStacks);
        }
        if (exchange.remainderUnits() > 0) {
            List<ItemStack> remainderStacks = CurrencyHelper.makeStacks(sourceMode, remainderPlan.counts());
            if (remainderStacks.isEmpty()) {
                return;
            }
            payout.addAll(remainderStacks);
        }
        if (payout.isEmpty()) {
            return;
        }
        if (!reserve.depositAndWithdraw(
                sourceMode, insertedCounts(sourceMode),
                targetMode, targetPlan.counts(),
                sourceMode, remainderPlan.counts())) {
            return;
        }
        clearInserted(sourceMode);
        giveOrDrop(player, payout);
    }

    public void sendDenominationOptions(ServerPlayer player) {
        AtmDenominationOptionsSyncPacket.send(player, denominationOptions(player));
    }

    /**
     * Rebuilds the options on the server and accepts only an index found in them, then checks the
     * reserve count again. Options are re-sent on failure and after success, so the client's list
     * matches the current tallies.
     */
    public void exchangeInsertedDenomination(ServerPlayer player, int targetIndex) {
        DenominationOptions options = denominationOptions(player);
        DenominationChoice choice = findChoice(options, targetIndex);
        if (choice == null) {
            player.displayClientMessage(Component.translatable("message.speakepieeconomy.atm_out_of_suitable_cash"), true);
            sendDenominationOptions(player);
            return;
        }
        long[] payoutCounts = new long[CurrencyHelper.denominationsFor(options.mode()).size()];
        // Only the chosen denomination has a non-zero count, so the payout is a single
        // denomination.
        payoutCounts[targetIndex] = choice.targetCount();
        List<ItemStack> payout = CurrencyHelper.makeStacks(options.mode(), payoutCounts);
        if (payout.isEmpty()) {
            return;
        }
        CentralReserveSavedData reserve = CentralReserveSavedData.get(player.serverLevel());
        if (countAt(reserve.reserveCounts(options.mode()), targetIndex) < choice.targetCount()) {
            player.displayClientMessage(Component.translatable("message.speakepieeconomy.atm_out_of_suitable_cash"), true);
            sendDenominationOptions(player);
            return;
        }
        long[] noSecondaryPayout = new long[payoutCounts.length];
        if (!reserve.depositAndWithdraw(
                options.mode(), insertedCounts(options.mode()),
                options.mode(), payoutCounts,
                options.mode(), noSecondaryPayout)) {
            return;
        }
        clearInserted(options.mode());
        giveOrDrop(player, payout);
        sendDenominationOptions(player);
    }

    /**
     * Offers swaps only when all inserted cash is one denomination and count × value equals the
     * tallied units. The division check also blocks overflow. Lower indices are taken as larger
     * denominations: up to two nearest above and up to three nearest below.
     */
    private DenominationOptions denominationOptions(ServerPlayer player) {
        CurrencyHelper.CurrencyMode mode = activeInsertedMode();
        if (mode == null) {
            return DenominationOptions.empty(currencyMode());
        }
        long[] sourceCounts = insertedCounts(mode);
        int sourceIndex = singleDenominationIndex(sourceCounts);
        if (sourceIndex < 0) {
            return DenominationOptions.empty(mode);
        }
        long sourceCount = sourceCounts[sourceIndex];
        long sourceUnits = insertedUnitsFor(mode);
        long sourceUnitValue = CurrencyHelper.denominationsFor(mode).get(sourceIndex).units();
        if (sourceCount <= 0 || sourceCount > Long.MAX_VALUE / sourceUnitValue || sourceCount * sourceUnitValue != sourceUnits) {
            return DenominationOptions.empty(mode);
        }
        long[] reserveCounts = CentralReserveSavedData.get(player.serverLevel()).reserveCounts(mode);
        List<DenominationChoice> larger = new ArrayList<>();
        List<DenominationChoice> smaller = new ArrayList<>();
        List<CurrencyHelper.Denomination> denominations = CurrencyHelper.denominationsFor(mode);
        for (int index = sourceIndex - 1; index >= 0 && larger.size() < 2; index--) {
            addExactDenominationChoice(larger, sourceUnits, reserveCounts, denominations, index);
        }
        for (int index = sourceIndex + 1; index < denominations.size() && smaller.size() < 3; index++) {
            addExactDenominationChoice(smaller, sourceUnits, reserveCounts, denominations, index);
        }
        return new DenominationOptions(mode, sourceUnits, sourceIndex, sourceCount, List.copyOf(larger), List.copyOf(smaller));
    }

    /**
     * Adds a choice only when the total splits evenly into the target value and the reserve holds
     * enough. Example: 2000 units with a value of 500 needs 4 notes; a value of 300 is skipped
     * because 2000 % 300 is not 0.
     */
    private static void addExactDenominationChoice(
            List<DenominationChoice> choices,
            long sourceUnits,
            long[] reserveCounts,
            List<CurrencyHelper.Denomination> denominations,
            int targetIndex) {
        long targetUnitValue = denominations.get(targetIndex).units();
        if (targetUnitValue <= 0 || sourceUnits % targetUnitValue != 0) {
            return;
        }
        long targetCount = sourceUnits / targetUnitValue;
        if (targetCount > 0 && countAt(reserveCounts, targetIndex) >= targetCount) {
            choices.add(new DenominationChoice(targetIndex, targetCount));
        }
    }

    /**
     * Returns the index of the only positive count. It returns -1 when there is none or more than
     * one. Example: [0, 3, 0] gives 1 and [1, 2, 0] gives -1.
     */
    private static int singleDenominationIndex(long[] counts) {
        int sourceIndex = -1;
        for (int index = 0; index < counts.length; index++) {
            if (counts[index] <= 0) {
                continue;
            }
            if (sourceIndex >= 0) {
                return -1;
            }
            sourceIndex = index;
        }
        return sourceIndex;
    }

    private static DenominationChoice findChoice(DenominationOptions options, int targetIndex) {
        for (DenominationChoice choice : options.larger()) {
            if (choice.targetIndex() == targetIndex) {
                return choice;
            }
        }
        for (DenominationChoice choice : options.smaller()) {
            if (choice.targetIndex() == targetIndex) {
                return choice;
            }
        }
        return null;
    }

    /**
     * Treats a null array, an out-of-range index, or a negative count as 0.
     */
    private static long countAt(long[] counts, int index) {
        return counts == null || index < 0 || index >= counts.length ? 0 : Math.max(0, counts[index]);
    }

    /**
     * Returns 0 with nothing inserted or when the target matches the source. The source amount
     * comes from insertedUnitsFor, which reads the raw tally fields.
     */
    public long exchangePreviewUnits(CurrencyHelper.CurrencyMode targetMode) {
        CurrencyHelper.CurrencyMode sourceMode = activeInsertedMode();
        if (sourceMode == null || sourceMode == targetMode) {
            return 0;
        }
        return calculateExchange(playerInventory.player.level(), sourceMode, targetMode, insertedUnitsFor(sourceMode)).targetUnits();
    }

    /**
     * The target amount is the rounded-down conversion. The source cost of that target is
     * subtracted, capped at the source amount, and the rest is returned as the remainder. Example:
     * if 1050 source units convert to 7 target units that cost 1000 source units, the remainder is
     * 50.
     */
    private static ExchangeAmounts calculateExchange(Level level,
                                                     CurrencyHelper.CurrencyMode sourceMode,
                                                     CurrencyHelper.CurrencyMode targetMode,
                                                     long sourceUnits) {
        if (sourceUnits <= 0L) {
            return new ExchangeAmounts(0L, Math.max(0L, sourceUnits));
        }
        long targetUnits = CurrencyExchangeRates.convertFloor(level, sourceMode, targetMode, sourceUnits);
        long consumedSourceUnits = Math.min(
                sourceUnits,
                CurrencyExchangeRates.sourceUnitsForTarget(level, sourceMode, targetMode, targetUnits));
        long remainderUnits = Math.max(0L, sourceUnits - consumedSourceUnits);
        return new ExchangeAmounts(targetUnits, remainderUnits);
    }

    public void adminAdjustBalance(ServerPlayer player, UUID targetId, long units, AdminAdjustMode mode) {
        if (!canAdminPlayer(player) || targetId == null) {
            return;
        }
        BankSavedData data = bank(player);
        data.applyDailyInterest(player.serverLevel());
        BankSavedData.Account target = data.account(targetId);
        switch (mode) {
            // SET turns a negative amount into 0. ADD and REMOVE saturate instead of overflowing.
            case SET -> target.bankBalanceUnits = Math.max(0L, units);
            case ADD -> target.bankBalanceUnits = CurrencyHelper.saturatingAdd(target.bankBalanceUnits, units);
            case REMOVE -> target.bankBalanceUnits = CurrencyHelper.saturatingSubtract(target.bankBalanceUnits, units);
        }
        data.setDirty();
    }

    /**
     * Records the player's profile on every access, which keeps the known-player list used for
     * transfers filled.
     */
    private BankSavedData bank(ServerPlayer player) {
        BankSavedData data = BankSavedData.get(player.serverLevel());
        data.rememberProfile(player.getGameProfile());
        return data;
    }

    private List<KnownPlayerEntry> initKnownPlayers(ServerPlayer player) {
        BankSavedData data = bank(player);
        data.applyDailyInterest(player.serverLevel());
        return data.listKnownPlayers().stream()
                .map(entry -> new KnownPlayerEntry(entry.id(), entry.name()))
                .toList();
    }

    private BankSavedData.Account account(ServerPlayer player) {
        BankSavedData data = bank(player);
        return data.account(player.getUUID());
    }

    private static boolean canAdminPlayer(ServerPlayer player) {
        return player.isCreative() || player.hasPermissions(2);
    }

    private static boolean canToggleUnlimitedMode(ServerPlayer player) {
        return player.isCreative() && player.hasPermissions(2);
    }

    /**
     * Works out the currency by checking yen first, then pounds, and otherwise treats the stack as
     * dollars. It adds unit value × count to that tally and records the denomination counts.
     * Emptying the slot calls setChanged again, which the guard turns into a no-op, and the
     * finally block makes sure the guard is cleared.
     */
    private void absorbInsertedCash() {
        if (processingCashDeposit) {
            return;
        }
        ItemStack stack = cashContainer.getItem(0);
        if (!canInsertRecognizedCurrency(stack)) {
            return;
        }
        processingCashDeposit = true;
        try {
            if (CurrencyHelper.isCurrency(stack, true)) {
                trackInsertedStack(stack, CurrencyHelper.CurrencyMode.YEN);
                insertedYenUnits = CurrencyHelper.saturatingAdd(
                        insertedYenUnits,
                        CurrencyHelper.safeMultiply(CurrencyHelper.unitValue(stack, true), stack.getCount()));
            } else if (CurrencyHelper.isCurrency(stack, CurrencyHelper.CurrencyMode.POUND)) {
                trackInsertedStack(stack, CurrencyHelper.CurrencyMode.POUND);
                insertedPoundUnits = CurrencyHelper.saturatingAdd(
                        insertedPoundUnits,
                        CurrencyHelper.safeMultiply(CurrencyHelper.unitValue(stack, CurrencyHelper.CurrencyMode.POUND), stack.getCount()));
            } else {
                trackInsertedStack(stack, CurrencyHelper.CurrencyMode.DOLLAR);
                insertedDollarUnits = CurrencyHelper.saturatingAdd(
                        insertedDollarUnits,
                        CurrencyHelper.safeMultiply(CurrencyHelper.unitValue(stack, false), stack.getCount()));
            }
            cashContainer.setItem(0, ItemStack.EMPTY);
        } finally {
            processingCashDeposit = false;
        }
    }

    /**
     * Allows only one currency in the tally at a time. Once any tally is non-zero, only stacks of
     * that currency are accepted.
     */
    private boolean canInsertRecognizedCurrency(ItemStack stack) {
        if (stack.isEmpty() || !CurrencyHelper.isRecognizedCurrency(stack)) {
            return false;
        }
        CurrencyHelper.CurrencyMode insertedMode = activeInsertedMode();
        return insertedMode == null || CurrencyHelper.isCurrency(stack, insertedMode);
    }

    /**
     * Returns the first non-zero tally in the order dollar, yen, pound, or null when nothing is
     * inserted. The getters it calls make this work on both sides.
     */
    private CurrencyHelper.CurrencyMode activeInsertedMode() {
        if (insertedDollarUnits() > 0L) {
            return CurrencyHelper.CurrencyMode.DOLLAR;
        }
        if (insertedYenUnits() > 0L) {
            return CurrencyHelper.CurrencyMode.YEN;
        }
        if (insertedPoundUnits() > 0L) {
            return CurrencyHelper.CurrencyMode.POUND;
        }
        return null;
    }

    /**
     * false clears dollars and true clears yen.
     */
    private void clearInserted(boolean yen) {
        clearInserted(yen ? CurrencyHelper.CurrencyMode.YEN : CurrencyHelper.CurrencyMode.DOLLAR);
    }

    private void clearInserted(CurrencyHelper.CurrencyMode mode) {
        switch (mode) {
            case YEN -> insertedYenUnits = 0L;
            case POUND -> insertedPoundUnits = 0L;
            case DOLLAR -> insertedDollarUnits = 0L;
        }
        // Clears the live denomination array in place, and the tracking of a single inserted item
        // is reset for every currency.
        Arrays.fill(insertedCounts(mode), 0L);
        resetInsertedTracking();
    }

    private long insertedUnitsFor(CurrencyHelper.CurrencyMode mode) {
        return switch (mode) {
            case YEN -> insertedYenUnits;
            case POUND -> insertedPoundUnits;
            case DOLLAR -> insertedDollarUnits;
        };
    }

    /**
     * Reverses the split made in addLongSyncSlots. Parts {4, 3, 2, 1} give 0x0001000200030004.
     */
    private long composeSyncedLong(int[] parts) {
        return (long) (parts[0] & 0xFFFF)
                | ((long) (parts[1] & 0xFFFF) << 16)
                | ((long) (parts[2] & 0xFFFF) << 32)
                | ((long) (parts[3] & 0xFFFF) << 48);
    }

    /**
     * Each stack is copied before being handed to the inventory. Whatever add reports it could not
     * place, if still non-empty, is dropped at the player.
     */
    private static void giveOrDrop(Player player, List<ItemStack> stacks) {
        for (ItemStack stack : stacks) {
            ItemStack remainder = stack.copy();
            if (!player.getInventory().add(remainder) && !remainder.isEmpty()) {
                player.drop(remainder, false);
            }
        }
    }

    /**
     * Shift-clicking the cash slot (index 0) moves into the player slots, filling from the end.
     * Recognized currency from the player slots goes to the cash slot, where mayPlace and the
     * 100-item cap apply and absorption then runs. Anything else is left where it is.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem())
            return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (index == 0) {
            if (!this.moveItemStackTo(stack, 1, this.slots.size(), true))
                return ItemStack.EMPTY;
        } else if (CurrencyHelper.isRecognizedCurrency(stack)) {
            if (!this.moveItemStackTo(stack, 0, 1, false))
                return ItemStack.EMPTY;
        } else
            return ItemStack.EMPTY;
        if (stack.isEmpty())
            slot.set(ItemStack.EMPTY);
        else
            slot.setChanged();
        slot.onTake(player, original);
        return original;
    }

    /**
     * On the server this returns any item still in the cash slot and rebuilds items from each
     * currency's tally. It clears all three tallies and hands everything to the player. The
     * session is released on both sides.
     */
    @Override
    public void removed(Player player) {
        super.removed(player);
        if (!player.level().isClientSide) {
            List<ItemStack> payout = new ArrayList<>();
            ItemStack inserted = cashContainer.getItem(0);
            if (!inserted.isEmpty()) {
                payout.add(inserted.copy());
                cashContainer.setItem(0, ItemStack.EMPTY);
            }
            payout.addAll(cancelInsertedPayout(insertedDollarUnits, CurrencyHelper.CurrencyMode.DOLLAR));
            payout.addAll(cancelInsertedPayout(insertedYenUnits, CurrencyHelper.CurrencyMode.YEN));
            payout.addAll(cancelInsertedPayout(insertedPoundUnits, CurrencyHelper.CurrencyMode.POUND));
            clearInserted(false);
            clearInserted(true);
            clearInserted(CurrencyHelper.CurrencyMode.POUND);
            giveOrDrop(player, payout);
        }
        MachineAccessManager.release(player, MachineAccessManager.MachineType.ATM, atmPos, machineSessionToken);
    }

    @Override
    public boolean stillValid(Player player) {
        // On the server, a menu opened without a session token is closed at once.
        if (!player.level().isClientSide && machineSessionToken == 0L) {
            return false;
        }
        // The same block entity instance must still be at the position, and the player must be
        // within 8 blocks (64 squared) of its center.
        return atmBlockEntity != null
                && player.level().getBlockEntity(atmPos) == atmBlockEntity
                && player.distanceToSqr(atmPos.getX() + 0.5D, atmPos.getY() + 0.5D, atmPos.getZ() + 0.5D) <= 64.0D;
    }

    public enum AdminAdjustMode {
        SET,
        ADD,
        REMOVE
    }

    /**
     * One bank account holder as listed for transfers, with a UUID and a display name.
     */
    public record KnownPlayerEntry(UUID id, String name) {
    }

    public record DenominationChoice(int targetIndex, long targetCount) {
    }

    /**
     * Swap choices for one inserted denomination. sourceIndex is -1 in the empty value, meaning no
     * single-denomination source exists.
     */
    public record DenominationOptions(
            CurrencyHelper.CurrencyMode mode,
            long sourceUnits,
            int sourceIndex,
            long sourceCount,
            List<DenominationChoice> larger,
            List<DenominationChoice> smaller) {
        public static DenominationOptions empty(CurrencyHelper.CurrencyMode mode) {
            return new DenominationOptions(mode, 0L, -1, 0L, List.of(), List.of());
        }
    }

    /**
     * Target amount paid in the target currency, and the leftover source units returned in the
     * source currency.
     */
    private record ExchangeAmounts(long targetUnits, long remainderUnits) {
    }

    @Override
    public MachineAccessManager.MachineType machineSessionType() {
        return MachineAccessManager.MachineType.ATM;
    }

    @Override
    public BlockPos machineSessionPos() {
        return atmPos;
    }

    @Override
    public long machineSessionToken() {
        return machineSessionToken;
    }

    /**
     * Returns null when the block at the position is not an ATM. stillValid then fails, and the
     * block-entity getters fall back to synced or default values.
     */
    private static AtmBlockEntity resolveBlockEntity(Inventory inventory, BlockPos pos) {
        BlockEntity blockEntity = inventory.player.level().getBlockEntity(pos);
        return blockEntity instanceof AtmBlockEntity atm ? atm : null;
    }

    /**
     * insertedItemCount totals items across every absorbed stack. singleInsertedItemUnits holds a
     * value only while exactly one item has been inserted in total. Example: one 100-unit note
     * stores 100, and any further insert resets it to 0.
     */
    private void trackInsertedStack(ItemStack stack, CurrencyHelper.CurrencyMode mode) {
        long units = CurrencyHelper.unitValue(stack, mode);
        int count = stack.getCount();
        if (units <= 0L || count <= 0) {
            return;
        }
        insertedItemCount = Math.min(Integer.MAX_VALUE, insertedItemCount + count);
        if (insertedItemCount == 1) {
            singleInsertedItemUnits = units;
        } else {
            singleInsertedItemUnits = 0L;
        }
        long[] tracked = insertedCounts(mode);
        long[] added = CurrencyHelper.countsFor(stack, mode);
        for (int index = 0; index < tracked.length; index++) {
            tracked[index] = CurrencyHelper.saturatingAdd(tracked[index], added[index]);
        }
    }

    private void resetInsertedTracking() {
        insertedItemCount = 0;
        singleInsertedItemUnits = 0L;
    }

    /**
     * Prefers returning the exact denominations that were inserted. If those give no stacks and
     * exactly one item of this value was inserted, it tries change that avoids that item's own
     * value. Otherwise it makes ordinary change for the amount.
     */
    private List<ItemStack> cancelInsertedPayout(long units, CurrencyHelper.CurrencyMode mode) {
        if (units <= 0L) {
            return List.of();
        }
        List<ItemStack> original = CurrencyHelper.makeStacks(mode, insertedCounts(mode));
        if (!original.isEmpty()) {
            return original;
        }
        if (insertedItemCount == 1 && singleInsertedItemUnits > 0L && units == singleInsertedItemUnits) {
            List<ItemStack> smallerChange = CurrencyHelper.makeChangeExcludingUnitValue(units, mode, singleInsertedItemUnits);
            if (!smallerChange.isEmpty()) {
                return smallerChange;
            }
        }
        return CurrencyHelper.makeChange(units, mode);
    }

    /**
     * Returns the live array sized to the currency's denomination list. Callers that fill or
     * change it directly alter the tally.
     */
    private long[] insertedCounts(CurrencyHelper.CurrencyMode mode) {
        return insertedDenominationCounts.computeIfAbsent(mode, key -> new long[CurrencyHelper.denominationsFor(key).size()]);
    }
}
