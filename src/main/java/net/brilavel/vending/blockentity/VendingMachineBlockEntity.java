/*
 * Runs a vending machine block that sells stocked items, buys items back from players and settles
 * both in physical currency notes. Each of the 63 slots holds a count-one template stack, while
 * the real amount lives in slotCounts; a fixed price set for a slot overrides the computed price.
 * The class holds money in four places: the customer credit cashUnits, the owner balance
 * ownerBankUnits, the owner cash drawer whose notes back that balance, and the machine change
 * drawer, which trades notes with the world's central reserve. Owner and seller payouts are first
 * planned on copies of drawer counts and only then applied. Most state changes end in
 * syncToClient, which sends at most one block update per tick.
 */
package net.brilavel.vending.blockentity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.brilavel.vending.VendingConfig;
import net.brilavel.vending.currency.CashDrawer;
import net.brilavel.vending.currency.CashDrawerProfiles;
import net.brilavel.vending.currency.CashPayoutPlanner;
import net.brilavel.vending.currency.CashTransactionHelper;
import net.brilavel.vending.currency.CentralReserveSavedData;
import net.brilavel.vending.currency.CurrencyExchangeRates;
import net.brilavel.vending.currency.CurrencyHelper;
import net.brilavel.vending.menu.VendingMachineMenu;
import net.brilavel.vending.pricing.PriceManager;
import net.brilavel.vending.registry.ModBlockEntities;
import net.brilavel.vending.registry.ModSounds;

public class VendingMachineBlockEntity extends RandomizableContainerBlockEntity {
    /**
     * Fixed size of the stock container; getContainerSize returns it and slotCounts is sized by
     * it.
     */
    public static final int STOCK_SLOT_COUNT = 63;
    /**
     * Buy price of one diamond, in dollar units; diamondBuyPrice converts it when the effective
     * mode is unlisted.
     */
    public static final long DIAMOND_BUY_PRICE_UNITS = 2_000_000L;

    /**
     * Each non-empty entry is a count-one template with its custom name removed;
     * normalizeDisplayStack restores that form after changes.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(STOCK_SLOT_COUNT, ItemStack.EMPTY);
    /**
     * Real stock per slot: 0 for an empty slot, otherwise between 1 and stockSlotMaxStack.
     */
    private final int[] slotCounts = new int[STOCK_SLOT_COUNT];
    /**
     * Owner-set prices per slot, in the units of fixedPriceCurrency; a slot with no entry uses the
     * computed price.
     */
    private final Map<Integer, Long> fixedPrices = new HashMap<>();
    /**
     * Currency the fixedPrices values are stated in; synchronizeSlotPricesCurrency converts them
     * lazily whenever it differs from the effective mode.
     */
    private CurrencyHelper.CurrencyMode fixedPriceCurrency = CurrencyHelper.CurrencyMode.DOLLAR;
    /**
     * Customer credit: depositCash raises it, debitCash lowers it and payOutChange hands it back
     * as change; it never drops below zero.
     */
    private long cashUnits;
    /**
     * Owner balance; depositOwnerCash raises it together with ownerCashDrawer so that the notes
     * there back it, and owner payouts lower it by the amount paid.
     */
    private long ownerBankUnits;
    private final CashDrawer ownerCashDrawer = new CashDrawer();
    /**
     * Machine change drawer, reset per mode to a profile and exchanging notes with the central
     * reserve.
     */
    private final CashDrawer cashDrawer = new CashDrawer();
    /**
     * Zero until prepareCashDrawer picks a profile; the getter returns the normalized value.
     */
    private int cashDrawerProfileDivisor;
    /**
     * Bit mask with one bit per CurrencyMode ordinal, set once that mode's drawer has been reset
     * to its profile, so the reset runs at most once per mode unless retiring the legacy profile
     * clears the mask.
     */
    private int initializedCashDrawerModes;
    private CurrencyHelper.CurrencyMode machineCurrency = CurrencyHelper.CurrencyMode.DOLLAR;
    /**
     * When set, sold items are not stored, seller payouts do not draw on the owner drawer, and
     * customer tender stays in the machine drawer instead of going to the owner drawer.
     */
    private boolean infiniteStock;
    @Nullable
    private UUID preparedOwnerPaymentPlayer;
    private long preparedOwnerPaymentUnits;
    @Nullable
    private OwnerPaymentPlan preparedOwnerPayment;
    @Nullable
    private UUID ownerUuid;
    private String ownerName = "";
    /**
     * Bumped by setChanged and by shared edits; it wraps back to 1 instead of overflowing.
     */
    private long sharedMenuRevision = 1L;
    /**
     * True while a block update is scheduled for the next tick, so further syncToClient calls in
     * the same tick add no second task.
     */
    private boolean clientSyncQueued;

    public VendingMachineBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.VENDING_MACHINE.get(), pos, state);
    }

    public long getCashUnits() {
        return cashUnits;
    }

    public long getOwnerBankUnits() {
        return ownerBankUnits;
    }

    public CashDrawer cashDrawer() {
        return cashDrawer;
    }

    public CashDrawer ownerCashDrawer() {
        return ownerCashDrawer;
    }

    public CurrencyHelper.CurrencyMode machineCurrency() {
        return machineCurrency;
    }

    /**
     * Mode used for all prices and cash; CurrencyHelper may map the stored machineCurrency to a
     * different mode.
     */
    public CurrencyHelper.CurrencyMode effectiveCurrencyMode() {
        return CurrencyHelper.effectiveMode(machineCurrency);
    }

    /**
     * The first synchronize brings the fixed prices into the old effective mode if they lag
     * behind, and the second converts them into the new one, so every fixed price ends up stated
     * in the new mode. On the server the drawer for the new mode is then prepared, which resets it
     * to its profile the first time that mode is used.
     */
    public void cycleMachineCurrency() {
        synchronizeSlotPricesCurrency();
        machineCurrency = CurrencyHelper.nextMode(machineCurrency);
        synchronizeSlotPricesCurrency();
        if (level instanceof ServerLevel serverLevel) {
            prepareCashDrawer(serverLevel);
        }
        syncToClient();
    }

    public int cashDrawerProfileDivisor() {
        // Callers get a normalized divisor even while the stored field is still zero.
        return CashDrawerProfiles.normalizeDivisor(cashDrawerProfileDivisor);
    }

    public void setCashDrawerProfileDivisor(int divisor) {
        cashDrawerProfileDivisor = CashDrawerProfiles.normalizeDivisor(divisor);
        setChanged();
    }

    /**
     * Sets the drawer up for the effective mode. A machine on the legacy one-million profile moves
     * to the first divisor once retirement succeeds, and its mode mask is cleared so every mode is
     * reset again. A zero divisor then gets a value derived from position and seed, the current
     * mode is reset to its profile only the first time, and touchDrawerProfile runs on every call.
     */
    public void prepareCashDrawer(ServerLevel level) {
        CentralReserveSavedData reserve = CentralReserveSavedData.get(level);
        if (CashDrawerProfiles.isLegacyOneMillionProfile(cashDrawerProfileDivisor)
                && CashDrawerProfiles.retireLegacyOneMillionProfile(cashDrawer, reserve)) {
            cashDrawerProfileDivisor = CashDrawerProfiles.DIVISORS[0];
            initializedCashDrawerModes = 0;
        }
        if (cashDrawerProfileDivisor == 0) {
            // Pick a stable profile per machine from its position and the world seed.
            int[] divisors = CashDrawerProfiles.DIVISORS;
            // The 64-bit position is XORed with the seed and cut to int; floorMod keeps the index
            // in range even for negative values, so with four divisors a mixed value of -7 picks
            // index 1.
            int index = Math.floorMod((int) (worldPosition.asLong() ^ level.getSeed()), divisors.length);
            cashDrawerProfileDivisor = divisors[index];
        }
        CurrencyHelper.CurrencyMode mode = effectiveCurrencyMode();
        // One bit per mode ordinal, so ordinal 2 gives bit value 4; the bit is set only when
        // resetToProfile reports success, so a failed reset is tried again on the next call.
        int bit = 1 << mode.ordinal();
        if ((initializedCashDrawerModes & bit) == 0
                && CashDrawerProfiles.resetToProfile(cashDrawer, reserve, mode, cashDrawerProfileDivisor)) {
            initializedCashDrawerModes |= bit;
        }
        // Receives the normalized divisor, while the legacy check and the reset above use the raw
        // field.
        CashTransactionHelper.touchDrawerProfile(level, cashDrawer, reserve, mode, cashDrawerProfileDivisor());
        setChanged();
    }

    public boolean hasStockedItem(ItemStack stack) {
        return findSlotFor(stack) >= 0;
    }

    /**
     * Diamonds are always bought back, even when no slot stocks them; any other item needs a
     * matching stocked slot.
     */
    public boolean canBuyFromPlayer(ItemStack stack) {
        return isDiamondBuyback(stack) || hasStockedItem(stack);
    }

    /**
     * With infinite stock the owner balance is not checked; otherwise it must cover the amount.
     */
    public boolean canPaySeller(long units) {
        return units > 0L && (infiniteStock || ownerBankUnits >= units);
    }

    public boolean canAcceptOwnerMoney(long units) {
        // Overflow guard written as a subtraction: with a balance of Long.MAX_VALUE - 10, a
        // deposit of 10 is accepted and one of 11 refused; zero and negative amounts are refused
        // too.
        return units > 0L && units <= Long.MAX_VALUE - Math.max(0L, ownerBankUnits);
    }

    public boolean depositOwnerMoney(long units) {
        if (!canAcceptOwnerMoney(units)) {
            return false;
        }
        ownerBankUnits += units;
        syncToClient();
        return true;
    }

    /**
     * The value is checked for overflow first and the drawer add runs only when that check passes,
     * so the balance rises only when the notes were actually stored.
     */
    public boolean depositOwnerCash(CurrencyHelper.CurrencyMode mode, long[] counts) {
        long value = CashTransactionHelper.value(mode, counts);
        if (!canAcceptOwnerMoney(value) || !ownerCashDrawer.add(mode, counts)) {
            return false;
        }
        ownerBankUnits += value;
        syncToClient();
        return true;
    }

    public void payOutOwnerCashBox(ServerPlayer player) {
        payOutOwnerCashBox(player, effectiveCurrencyMode());
    }

    /**
     * Empties the owner drawer for one mode and hands every note to the player; the balance drops
     * by their value and is floored at zero.
     */
    public void payOutOwnerCashBox(ServerPlayer player, CurrencyHelper.CurrencyMode mode) {
        long[] cash = ownerCashDrawer.clear(mode);
        long value = CashTransactionHelper.value(mode, cash);
        if (value <= 0L) {
            player.displayClientMessage(Component.translatable("message.speakepieeconomy.no_owner_money"), true);
            return;
        }
        ownerBankUnits = Math.max(0L, CurrencyHelper.saturatingSubtract(ownerBankUnits, value));
        syncToClient();
        playCashBackSound(player);
        CashTransactionHelper.giveToPlayerOrDrop(player, CurrencyHelper.makeStacks(mode, cash));
        player.displayClientMessage(Component.translatable("message.speakepieeconomy.owner_money_paid",
                CurrencyHelper.format(value, mode)), true);
    }

    /**
     * Pays at most maxEfficientChangeAmount per call, so a larger balance takes several calls; the
     * balance is debited only after the plan has been applied to the drawers.
     */
    public void payOutOwnerMoney(ServerPlayer player) {
        if (ownerBankUnits <= 0L) {
            player.displayClientMessage(Component.translatable("message.speakepieeconomy.no_owner_money"), true);
            return;
        }
        CurrencyHelper.CurrencyMode mode = effectiveCurrencyMode();
        // With a balance of 5000 and a cap of 2000, for example, this call pays 2000 and leaves
        // 3000.
        long paid = Math.min(ownerBankUnits, CurrencyHelper.maxEfficientChangeAmount(mode));
        // The notes come out of the owner drawer that backs the bank, as a seller payout's do, so
        // the owner cash box cannot pay the same value out again.
        prepareCashDrawer(player.serverLevel());
        CentralReserveSavedData reserve = CentralReserveSavedData.get(player.serverLevel());
        OwnerPaymentPlan plan = planOwnerPayout(mode, paid, reserve);
        // If the owner drawer cannot pay the amount, the method returns before debiting, so the
        // balance stays as it was.
        if (!plan.success() || !applyOwnerPayoutPlan(mode, reserve, plan)) {
            return;
        }
        ownerBankUnits = CurrencyHelper.saturatingSubtract(ownerBankUnits, paid);
        syncToClient();
        playCashBackSound(player);
        CashTransactionHelper.giveToPlayerOrDrop(player, CurrencyHelper.makeStacks(mode, plan.customerCounts()));
        player.displayClientMessage(Component.translatable("message.speakepieeconomy.owner_money_paid", CurrencyHelper.format(paid, mode)), true);
    }

    /**
     * Empties the machine change drawer for the effective mode into the player's inventory; the
     * owner balance is not touched.
     */
    public void payOutCashBox(ServerPlayer player) {
        CurrencyHelper.CurrencyMode mode = effectiveCurrencyMode();
        long[] cash = cashDrawer.clear(mode);
        if (CashTransactionHelper.value(mode, cash) <= 0L) {
            // Nothing of value came out, so the cleared counts go back into the drawer.
            cashDrawer.add(mode, cash);
            player.displayClientMessage(Component.translatable("message.speakepieeconomy.no_owner_money"), true);
            return;
        }
        syncToClient();
        playCashBackSound(player);
        CashTransactionHelper.giveToPlayerOrDrop(player, CurrencyHelper.makeStacks(mode, cash));
        player.displayClientMessage(Component.translatable("message.speakepieeconomy.owner_money_paid",
                CurrencyHelper.format(CashTransactionHelper.value(mode, cash), mode)), true);
    }

    /**
     * Pays a seller for items sold to the machine. With limited stock and a balance debit the
     * notes come from the owner drawer through an owner payout plan; otherwise they come from the
     * machine drawer or the reserve. Each step returns false on failure before the balance is
     * debited and before any notes reach the player.
     */
    public boolean paySeller(ServerPlayer player, long amount, boolean debitOwnerBank) {
        // An infinite-stock payout that debits the balance must be covered up front, because the
        // later branch only floors the balance at zero.
        if (amount <= 0L || (infiniteStock && debitOwnerBank && ownerBankUnits < amount)) {
            return false;
        }
        CurrencyHelper.CurrencyMode mode = effectiveCurrencyMode();
        prepareCashDrawer(player.serverLevel());
        CentralReserveSavedData reserve = CentralReserveSavedData.get(player.serverLevel());
        if (!infiniteStock && debitOwnerBank) {
            // A plan from canMakeSellerPayout is reused only for the same player and amount;
            // otherwise a fresh plan is made against the current drawer counts.
            OwnerPaymentPlan plan = takePreparedOwnerPayout(player, mode, amount);
            if (plan == null) {
                plan = planOwnerPayout(mode, amount, reserve);
            }
            if (!plan.success() || !applyOwnerPayoutPlan(mode, reserve, plan)) {
                return false;
            }
            ownerBankUnits = Math.max(0L, CurrencyHelper.saturatingSubtract(ownerBankUnits, amount));
            syncToClient();
            playCashBackSound(player);
            CashTransactionHelper.giveToPlayerOrDrop(player, CurrencyHelper.makeStacks(mode, plan.customerCounts()));
            return true;
        }
        // Chooses change from the machine drawer or from the reserve, together with the profile
        // divisor the plan settles on.
        CashTransactionHelper.PayoutChoice payout = CashTransactionHelper.planDrawerOrReserveChange(
                mode, amount, cashDrawer, reserve, cashDrawerProfileDivisor());
        if (!payout.success()) {
            return false;
        }
        DrawerSettlement settlement = !infiniteStock && debitOwnerBank
                ? planDrawerSettlement(mode, amount, ownerCashDrawer.counts(mode), payout, reserve)
                : DrawerSettlement.empty(mode);
        if (!settlement.success()) {
            return false;
        }
        // The divisor chosen by the plan is stored before any notes move.
        setCashDrawerProfileDivisor(payout.profileDivisor());
        if (!CashTransactionHelper.applyPayoutChoice(mode, cashDrawer, reserve, payout)) {
            return false;
        }
        if (!applyDrawerSettlement(mode, reserve, settlement)) {
            return false;
        }
        // On this path the balance is debited only with infinite stock, floored at zero.
        if (debitOwnerBank) {
            ownerBankUnits = Math.max(0L, CurrencyHelper.saturatingSubtract(ownerBankUnits, amount));
        }
        syncToClient();
        playCashBackSound(player);
        CashTransactionHelper.giveToPlayerOrDrop(player, CurrencyHelper.makeStacks(mode, payout.counts()));
        return true;
    }

    /**
     * Dry run of paySeller that takes the same branches but moves no notes. prepareCashDrawer
     * still runs; a successful owner plan is cached for paySeller, and a failed one clears the
     * cache.
     */
    public boolean canMakeSellerPayout(ServerPlayer player, long amount, boolean debitOwnerBank) {
        if (amount <= 0L || (infiniteStock && debitOwnerBank && ownerBankUnits < amount)) {
            return false;
        }
        CurrencyHelper.CurrencyMode mode = effectiveCurrencyMode();
        prepareCashDrawer(player.serverLevel());
        if (!infiniteStock && debitOwnerBank) {
            OwnerPaymentPlan plan = planOwnerPayout(mode, amount,
                    CentralReserveSavedData.get(player.serverLevel()));
            if (plan.success()) {
                // Remember the plan so the following paySeller call can reuse it.
                preparedOwnerPaymentPlayer = player.getUUID();
                preparedOwnerPaymentUnits = amount;
                preparedOwnerPayment = plan;
                return true;
            }
            preparedOwnerPaymentPlayer = null;
            preparedOwnerPayment = null;
            return false;
        }
        CashTransactionHelper.PayoutChoice choice = CashTransactionHelper.planDrawerOrReserveChange(
                mode, amount, cashDrawer,
                CentralReserveSavedData.get(player.serverLevel()),
                cashDrawerProfileDivisor());
        if (choice.success() && !infiniteStock && debitOwnerBank) {
            if (!planDrawerSettlement(mode, amount, ownerCashDrawer.counts(mode), choice,
                    CentralReserveSavedData.get(player.serverLevel())).success()) {
                choice = CashTransactionHelper.PayoutChoice.failure(cashDrawerProfileDivisor());
            }
        }
        // A successful plan still stores its profile divisor on the machine, so this check changes
        // state.
        if (choice.success()) {
            setCashDrawerProfileDivisor(choice.profileDivisor());
        }
        return choice.success();
    }

    public void setOwner(Player player) {
        ownerUuid = player.getUUID();
        ownerName = player.getName().getString();
        syncToClient();
    }

    /**
     * A machine with no recorded owner treats every player as its owner.
     */
    public boolean isOwner(Player player) {
        return ownerUuid == null || player.getUUID().equals(ownerUuid);
    }

    public boolean canManage(Player player) {
        // Players with permission level 2 or above may manage any machine.
        return isOwner(player) || player.hasPermissions(2);
    }

    /**
     * True when anything of value is held: credit, balance, a stocked slot with a positive count,
     * or notes in either drawer in any mode.
     */
    public boolean hasPreservedContents() {
        if (cashUnits > 0L || ownerBankUnits > 0L) {
            return true;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty() && slotCounts[i] > 0) {
                return true;
            }
        }
        for (CurrencyHelper.CurrencyMode mode : CurrencyHelper.CurrencyMode.values()) {
            if (cashDrawer.value(mode) > 0L || ownerCashDrawer.value(mode) > 0L) {
                return true;
            }
        }
        return false;
    }

    public String getOwnerName() {
        // Falls back to "Unknown" for a null or blank stored name.
        return ownerName == null || ownerName.isBlank() ? "Unknown" : ownerName;
    }

    public boolean isInfiniteStock() {
        return infiniteStock;
    }

    public void setInfiniteStock(boolean infiniteStock) {
        this.infiniteStock = infiniteStock;
        syncToClient();
    }

    /**
     * Non-positive amounts are ignored; the credit saturates instead of overflowing.
     */
    public void depositCash(long units) {
        if (units <= 0L) {
            return;
        }
        cashUnits = CurrencyHelper.saturatingAdd(cashUnits, units);
        syncToClient();
    }

    /**
     * The credit never drops below zero, even when more is debited than it holds.
     */
    public void debitCash(long units) {
        if (units <= 0L) {
            return;
        }
        cashUnits = Math.max(0L, CurrencyHelper.saturatingSubtract(cashUnits, units));
        syncToClient();
    }

    /**
     * PriceManager's price is in dollar units; in an unlisted mode it is converted to the
     * effective mode, rounding down. Without a level, or for an empty stack, the price is zero.
     */
    public long priceFor(ItemStack stack) {
        Level level = getLevel();
        if (level == null || stack.isEmpty()) {
            return 0L;
        }
        long price = PriceManager.vendingPrice(level, worldPosition, stack.getItem());
        if (CurrencyHelper.isUnlistedMode()) {
            price = CurrencyExchangeRates.convertFloor(level, CurrencyHelper.CurrencyMode.DOLLAR,
                    effectiveCurrencyMode(), price);
        }
        return price;
    }

    /**
     * Diamonds have a fixed buy price and special gold items are bought at their full sell price;
     * any other item gets a daily random fraction of its sell price, seeded by the item's hash
     * code.
     */
    public long buyPriceFor(ItemStack stack) {
        if (isDiamondBuyback(stack)) {
            return diamondBuyPrice();
        }
        Level level = getLevel();
        if (level == null || stack.isEmpty()) return 0L;
        long sellPrice = priceFor(stack);
        if (sellPrice <= 0L) return 0L;
        if (PriceManager.isSpecialGoldItem(stack.getItem())) return sellPrice;
        return buybackFromSellPrice(sellPrice, stack.getItem().hashCode());
    }

    /**
     * The reference stack comes from a clamped index, so slot -1 reads slot 0, while the sell
     * price uses the raw index and is zero out of range. The slot index seeds the daily fraction,
     * so two slots with the same item can have different buy prices.
     */
    public long buyPriceForSlot(int slot) {
        int safeSlot = Math.max(0, Math.min(slot, items.size() - 1));
        ItemStack referenceStack = items.get(safeSlot);
        if (isDiamondBuyback(referenceStack)) {
            return diamondBuyPrice();
        }
        long sellPrice = priceForSlot(slot);
        if (sellPrice <= 0L) return 0L;
        if (PriceManager.isSpecialGoldItem(referenceStack.getItem())) return sellPrice;
        return buybackFromSellPrice(sellPrice, slot);
    }

    /**
     * Scales the sell price by a fraction drawn between VM_BUY_MIN and VM_BUY_MAX. The generator
     * is rebuilt from the seed on each call, so the same day, machine and seed always give the
     * same price and no random state is kept.
     */
    private long buybackFromSellPrice(long sellPrice, int seed) {
        Level level = getLevel();
        if (level == null || sellPrice <= 0L) return 0L;

        double minFraction = VendingConfig.VM_BUY_MIN.get();
        double maxFraction = VendingConfig.VM_BUY_MAX.get();
        long dayTime = level.getDayTime();
        // A day is 24000 ticks, so a day time of 50000 falls on day index 2, and the price changes
        // only when this index does.
        long dayIndex = dayTime / 24000L;
        long posSeed = getBlockPos().asLong();
        // The buyback rate changes once per in-game day and differs per machine.
        long seed64 = dayIndex ^ posSeed ^ seed;
        SplittableRandom random = new SplittableRandom(seed64);
        double fraction = minFraction + (maxFraction - minFraction) * random.nextDouble();
        long buyback = Math.max(1L,
                CurrencyHelper.ceilPositiveUnits(sellPrice * fraction));
        return CurrencyHelper.roundToSmallest(buyback, effectiveCurrencyMode());
    }

    /**
     * How many items the credit pays for: with 250 credit, a price of 100 and a request of 5 the
     * result is 2. A free item or a non-positive request gives 0.
     */
    public int maxAffordableCount(ItemStack stack, int requested) {
        long price = priceFor(stack);
        if (price <= 0L || requested <= 0) {
            return 0;
        }
        long affordable = cashUnits / price;
        return (int) Math.max(0L, Math.min(requested, affordable));
    }

    /**
     * A positive fixed price takes precedence over the computed price for the slot's item; empty
     * or out-of-range slots cost zero.
     */
    public long priceForSlot(int slot) {
        if (slot < 0 || slot >= items.size()) {
            return 0L;
        }
        Level level = getLevel();
        if (level == null || items.get(slot).isEmpty()) {
            return 0L;
        }
        long fixed = fixedPriceForSlot(slot);
        if (fixed > 0L) {
            return fixed;
        }
        return priceFor(items.get(slot));
    }

    private long diamondBuyPrice() {
        return CurrencyHelper.isUnlistedMode()
                ? CurrencyExchangeRates.convertFloor(getLevel(), CurrencyHelper.CurrencyMode.DOLLAR,
                        effectiveCurrencyMode(), DIAMOND_BUY_PRICE_UNITS)
                : DIAMOND_BUY_PRICE_UNITS;
    }

    /**
     * Converts the stored prices to the effective mode first, so this read can change state and
     * mark the block changed.
     */
    public long fixedPriceForSlot(int slot) {
        if (slot < 0 || slot >= items.size()) {
            return 0L;
        }
        synchronizeSlotPricesCurrency();
        return Math.max(0L, fixedPrices.getOrDefault(slot, 0L));
    }

    /**
     * Reads the stored value with no conversion and no side effects, so the result is in
     * fixedPriceCurrency.
     */
    public long fixedPriceForSync(int slot) {
        if (slot < 0 || slot >= items.size()) {
            return 0L;
        }
        return Math.max(0L, fixedPrices.getOrDefault(slot, 0L));
    }

    public long sharedMenuRevision() {
        return sharedMenuRevision;
    }

    private void advanceSharedMenuRevision() {
        // Wraps to 1 after Long.MAX_VALUE, so the revision stays positive.
        sharedMenuRevision = sharedMenuRevision == Long.MAX_VALUE ? 1L : sharedMenuRevision + 1L;
    }

    /**
     * The revision is bumped here because syncToClient calls the parent setChanged and does not
     * bump it.
     */
    private void syncSharedToClient() {
        advanceSharedMenuRevision();
        syncToClient();
    }

    /**
     * Prices are synchronized first, so the new value is stored in the effective mode. A zero or
     * negative price removes the fixed price, and an empty slot cannot be priced.
     */
    public void setSlotPrice(int slot, long units) {
        if (slot < 0 || slot >= items.size()) {
            return;
        }
        synchronizeSlotPricesCurrency();
        long safeUnits = Math.max(0L, units);
        ItemStack priced = items.get(slot);
        if (priced.isEmpty()) {
            return;
        }
        if (safeUnits > 0L) {
            fixedPrices.put(slot, safeUnits);
        } else {
            fixedPrices.remove(slot);
        }
        syncSharedToClient();
    }

    /**
     * Drops prices whose slot is out of range, empty or without stock; stockCount may repair a
     * slot's count while this runs. A sync follows only when something was removed.
     */
    public void clearFixedPricesForEmptySlotsAfterPurchase() {
        boolean changed = fixedPrices.entrySet().removeIf(entry ->
                entry.getKey() < 0
                        || entry.getKey() >= items.size()
                        || items.get(entry.getKey()).isEmpty()
                        || stockCount(entry.getKey()) <= 0);
        if (changed) {
            syncSharedToClient();
        }
    }

    /**
     * Remaining room for the same item in one slot; zero for an empty slot or a different item.
     */
    public int spaceForSlot(int slot, ItemStack stack) {
        if (slot < 0 || slot >= items.size() || stack.isEmpty()) {
            return 0;
        }
        ItemStack existing = items.get(slot);
        if (existing.isEmpty() || !sameVendItem(existing, stack)) {
            return 0;
        }
        return Math.max(0, VendingMachineMenu.stockSlotMaxStack() - stockCount(slot));
    }

    /**
     * Requires an existing matching template; unlike addToSlot, it never accepts an empty slot.
     */
    public boolean canSellIntoSlot(int slot, ItemStack stack) {
        return slot >= 0 && slot < items.size()
                && !stack.isEmpty()
                && !items.get(slot).isEmpty()
                && sameVendItem(items.get(slot), stack);
    }

    /**
     * True only when the whole stack fit; the part that did fit stays stored even when this
     * returns false.
     */
    public boolean addBoughtItem(ItemStack stack) {
        return addBoughtItem(stack, stack.getCount()) == stack.getCount();
    }

    /**
     * Works on a sanitized copy, so the caller's stack is not shrunk. The first pass tops up slots
     * already holding the item and the second fills empty slots, each up to stockSlotMaxStack.
     * With a cap of 100, a slot holding 90 and 30 offered, 10 go to that slot and 20 start the
     * first empty slot.
     */
    public int addBoughtItem(ItemStack stack, int maxCount) {
        ItemStack copy = sanitizeVendStack(stack);
        copy.setCount(Math.min(stack.getCount(), maxCount));
        int originalCount = copy.getCount();
        int limit = items.size();

        for (int i = 0; i < limit && !copy.isEmpty(); i++) {
            ItemStack existing = items.get(i);
            if (!existing.isEmpty() && sameVendItem(existing, copy)) {
                int current = stockCount(i);
                int maxCanAdd = VendingMachineMenu.stockSlotMaxStack() - current;
                // A full slot is skipped and the remainder moves on to the next match.
                if (maxCanAdd > 0) {
                    int toAdd = Math.min(copy.getCount(), maxCanAdd);
                    slotCounts[i] += toAdd;
                    normalizeDisplayStack(i);
                    copy.shrink(toAdd);
                }
            }
        }
        for (int i = 0; i < limit && !copy.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                // The new slot gets a count-one template and its amount goes into slotCounts.
                int toMove = Math.min(copy.getCount(), VendingMachineMenu.stockSlotMaxStack());
                ItemStack placed = sanitizeVendStack(copy);
                placed.setCount(1);
                items.set(i, placed);
                slotCounts[i] = toMove;
                normalizeDisplayStack(i);
                copy.shrink(toMove);
            }
        }
        int accepted = originalCount - copy.getCount();
        if (accepted > 0) syncSharedToClient();
        return accepted;
    }

    /**
     * Diamonds are accepted without being stored. With infinite stock only the stocked template is
     * re-normalized and the items are not kept; otherwise they are added to stock and the count
     * that fit is returned.
     */
    public int acceptSoldItem(ItemStack stack, int maxCount) {
        if (stack.isEmpty() || maxCount <= 0 || !canBuyFromPlayer(stack)) return 0;
        if (isDiamondBuyback(stack)) {
            return Math.min(stack.getCount(), maxCount);
        }
        if (infiniteStock) {
            keepStockedTemplateAtOne(stack);
            return Math.min(stack.getCount(), maxCount);
        }
        return addBoughtItem(stack, maxCount);
    }

    public int acceptSoldItemIntoSlot(int slot, ItemStack stack, int maxCount) {
        if (stack.isEmpty() || maxCount <= 0) {
            return 0;
        }
        // Diamonds skip the slot match entirely; other items must match the slot's template.
        if (isDiamondBuyback(stack)) {
            return Math.min(stack.getCount(), maxCount);
        }
        if (!canSellIntoSlot(slot, stack)) {
            return 0;
        }
        if (infiniteStock) {
            keepStockedTemplateAtOne(stack);
            return Math.min(stack.getCount(), maxCount);
        }
        return addToSlot(slot, stack, maxCount);
    }

    /**
     * Also repairs state: an empty slot's count resets to 0, and a stocked slot with no count
     * takes its stack's count, at least 1, so reading the count can change it.
     */
    public int stockCount(int slot) {
        if (slot < 0 || slot >= items.size()) {
            return 0;
        }
        ItemStack stack = items.get(slot);
        if (stack.isEmpty()) {
            slotCounts[slot] = 0;
            return 0;
        }
        if (slotCounts[slot] <= 0) {
            slotCounts[slot] = Math.max(1, Math.min(VendingMachineMenu.stockSlotMaxStack(), stack.getCount()));
        }
        normalizeDisplayStack(slot);
        return slotCounts[slot];
    }

    /**
     * Same result as stockCount but changes no field.
     */
    public int stockCountForSync(int slot) {
        if (slot < 0 || slot >= items.size()) {
            return 0;
        }
        ItemStack stack = items.get(slot);
        if (stack.isEmpty()) {
            return 0;
        }
        int count = slotCounts[slot];
        if (count <= 0) {
            count = Math.max(1, stack.getCount());
        }
        return Math.min(VendingMachineMenu.stockSlotMaxStack(), count);
    }

    /**
     * An empty slot gets a new template with up to stockSlotMaxStack items; a filled slot takes
     * only the same item, up to its free room.
     */
    public int addToSlot(int slot, ItemStack stack, int maxCount) {
        if (slot < 0 || slot >= items.size() || stack.isEmpty() || maxCount <= 0) {
            return 0;
        }
        ItemStack existing = items.get(slot);
        if (existing.isEmpty()) {
            int toMove = Math.min(Math.min(stack.getCount(), maxCount), VendingMachineMenu.stockSlotMaxStack());
            if (toMove <= 0) {
                return 0;
            }
            ItemStack placed = sanitizeVendStack(stack);
            placed.setCount(1);
            items.set(slot, placed);
            slotCounts[slot] = toMove;
            normalizeDisplayStack(slot);
            syncSharedToClient();
            return toMove;
        }
        if (!sameVendItem(existing, stack)) {
            return 0;
        }
        int toMove = Math.min(Math.min(stack.getCount(), maxCount),
                Math.max(0, VendingMachineMenu.stockSlotMaxStack() - stockCount(slot)));
        if (toMove <= 0) {
            return 0;
        }
        slotCounts[slot] += toMove;
        normalizeDisplayStack(slot);
        syncSharedToClient();
        return toMove;
    }

    public int removeFromSlot(int slot, int requestedAmount) {
        if (slot < 0 || slot >= items.size() || requestedAmount <= 0) {
            return 0;
        }
        int current = stockCount(slot);
        int removed = Math.min(requestedAmount, current);
        if (removed <= 0) {
            return 0;
        }
        int remaining = current - removed;
        // Removing the last item clears the template too; the slot's fixed price stays until
        // clearFixedPricesForEmptySlotsAfterPurchase runs.
        if (remaining <= 0) {
            items.set(slot, ItemStack.EMPTY);
            slotCounts[slot] = 0;
        } else {
            slotCounts[slot] = remaining;
            normalizeDisplayStack(slot);
        }
        syncSharedToClient();
        return removed;
    }

    /**
     * Returns the customer credit as stacks built by makeChange, at most maxEfficientChangeAmount
     * per call; no notes are taken from either drawer.
     */
    public void payOutChange(ServerPlayer player) {
        if (cashUnits <= 0L) {
            player.displayClientMessage(Component.translatable("message.speakepieeconomy.no_change"), true);
            return;
        }
        CurrencyHelper.CurrencyMode mode = effectiveCurrencyMode();
        long paid = Math.min(cashUnits, CurrencyHelper.maxEfficientChangeAmount(mode));
        List<ItemStack> change = CurrencyHelper.makeChange(paid, mode);
        // If no stacks could be built for a positive amount, nothing is debited.
        if (change.isEmpty() && paid > 0L) {
            return;
        }
        cashUnits = CurrencyHelper.saturatingSubtract(cashUnits, paid);
        syncToClient();
        playCashBackSound(player);
        for (ItemStack stack : change) {
            ItemStack remaining = stack.copy();
            // Stacks that do not fit in the inventory are dropped at the player.
            if (!player.getInventory().add(remaining)) {
                player.drop(remaining, false);
            }
        }
        player.displayClientMessage(Component.translatable("message.speakepieeconomy.change_paid", CurrencyHelper.format(paid, mode)), true);
    }

    public boolean completeCustomerPayment(
            ServerPlayer player, long itemPriceUnits, long[] counts) {
        return completeCustomerPayment(player, effectiveCurrencyMode(), itemPriceUnits, counts);
    }

    /**
     * Takes the tendered notes for a purchase and pays any change. The mode must equal the
     * effective mode. With infinite stock the plan is applied to the machine drawer directly;
     * otherwise applyLimitedPurchase puts the tender into the owner drawer. Failures after
     * planning show the no-change message and return false.
     */
    public boolean completeCustomerPayment(
            ServerPlayer player, CurrencyHelper.CurrencyMode mode,
            long itemPriceUnits, long[] tenderedCounts) {
        if (mode == null || mode != effectiveCurrencyMode()) {
            return false;
        }
        prepareCashDrawer(player.serverLevel());
        CentralReserveSavedData reserve = CentralReserveSavedData.get(player.serverLevel());
        CashTransactionHelper.PurchasePlan purchase =
                CashTransactionHelper.planPurchaseChange(mode, itemPriceUnits,
                        tenderedCounts, cashDrawer, reserve,
                        cashDrawerProfileDivisor());
        if (!purchase.success()) {
            player.displayClientMessage(Component.translatable("message.speakepieeconomy.no_change"), true);
            return false;
        }
        // The divisor the change plan settles on is stored before either apply path runs.
        setCashDrawerProfileDivisor(purchase.change().profileDivisor());
        if (infiniteStock) {
            if (!CashTransactionHelper.applyPurchasePlan(mode, cashDrawer, reserve, purchase)) {
                player.displayClientMessage(Component.translatable("message.speakepieeconomy.no_change"), true);
                return false;
            }
        } else if (!applyLimitedPurchase(mode, reserve, purchase)) {
            player.displayClientMessage(Component.translatable("message.speakepieeconomy.no_change"), true);
            return false;
        }
        syncToClient();
        // Change stacks come from the plan; no sound plays when there is nothing to hand back.
        List<ItemStack> payout = CashTransactionHelper.stacksForPurchase(
                mode, purchase);
        if (!payout.isEmpty()) {
            playCashBackSound(player);
            CashTransactionHelper.giveToPlayerOrDrop(player, payout);
        }
        return true;
    }

    /**
     * With limited stock the tender goes to the owner drawer, the change still comes from the
     * machine drawer or the reserve, and the owner drawer then repays the change value through a
     * drawer settlement. The settlement is planned on owner counts that already include the
     * tender, because the tender is added before the settlement is applied.
     */
    private boolean applyLimitedPurchase(CurrencyHelper.CurrencyMode mode,
            CentralReserveSavedData reserve, CashTransactionHelper.PurchasePlan purchase) {
        long[] tendered = purchase.acceptedTender();
        long changeValue = CashTransactionHelper.value(mode, purchase.change().counts());
        long[] ownerAfterTender = ownerCashDrawer.counts(mode);
        CashTransactionHelper.addCounts(ownerAfterTender, tendered);
        DrawerSettlement settlement = planDrawerSettlement(mode, changeValue, ownerAfterTender,
                purchase.change(), reserve);
        if (!settlement.success()) {
            return false;
        }
        // The steps run in this order, and each later failure undoes the earlier ones; here, the
        // tender is removed again if the change payout fails.
        if (!ownerCashDrawer.add(mode, tendered)) {
            return false;
        }
        if (!CashTransactionHelper.applyPayoutChoice(mode, cashDrawer, reserve, purchase.change())) {
            ownerCashDrawer.remove(mode, tendered);
            return false;
        }
        if (!applyDrawerSettlement(mode, reserve, settlement)) {
            // Roll back the change payout and the accepted tender.
            if (purchase.change().source() == CashTransactionHelper.PayoutSource.DRAWER) {
                cashDrawer.add(mode, purchase.change().counts());
            } else if (purchase.change().source() == CashTransactionHelper.PayoutSource.RESERVE) {
                reserve.moveUseToReserve(mode, purchase.change().counts());
            }
            ownerCashDrawer.remove(mode, tendered);
            return false;
        }
        return true;
    }

    /**
     * Works on copies of both drawers: owner notes move into the machine drawer, then the refund
     * returns from the machine drawer or from the reserve. The drawers are replaced only at the
     * end, so a failed count check leaves both unchanged.
     */
    private boolean applyDrawerSettlement(CurrencyHelper.CurrencyMode mode,
            CentralReserveSavedData reserve, DrawerSettlement settlement) {
        long[] ownerAfter = ownerCashDrawer.counts(mode);
        long[] nocbAfter = cashDrawer.counts(mode);
        if (!subtractExact(ownerAfter, settlement.ownerToNocb())
                || !addExact(nocbAfter, settlement.ownerToNocb())) {
            return false;
        }
        if (settlement.returnSource() == CashTransactionHelper.PayoutSource.DRAWER) {
            if (!subtractExact(nocbAfter, settlement.returnCounts())
                    || !addExact(ownerAfter, settlement.returnCounts())) {
                return false;
            }
        } else if (settlement.returnSource() == CashTransactionHelper.PayoutSource.RESERVE
                && (!addExact(ownerAfter, settlement.returnCounts())
                || !reserve.moveReserveToUse(mode, settlement.returnCounts()))) {
            return false;
        }
        return ownerCashDrawer.replace(mode, ownerAfter)
                && cashDrawer.replace(mode, nocbAfter);
    }

    /**
     * Plans how the owner drawer covers an amount in notes. It first tries an exact set of owner
     * notes; failing that, it hands over the smallest covering owner tender and plans the refund,
     * first from the machine drawer, then from the reserve. A zero amount needs nothing and
     * succeeds.
     */
    private DrawerSettlement planDrawerSettlement(CurrencyHelper.CurrencyMode mode, long amount,
            long[] ownerAvailable, CashTransactionHelper.PayoutChoice customerPayoutSource,
            CentralReserveSavedData reserve) {
        if (amount <= 0L) {
            return DrawerSettlement.empty(mode);
        }
        CashPayoutPlanner.PayoutPlan exact =
                CashPayoutPlanner.planInternalExchange(mode, amount, ownerAvailable);
        if (exact.success()) {
            return DrawerSettlement.exact(exact.counts());
        }

        // If the owner must cover 30 but holds only one 50 note, the tender is that note and the
        // refund is 20.
        long[] tender = smallestTenderAtLeast(mode, ownerAvailable, amount);
        long tenderValue = CashTransactionHelper.value(mode, tender);
        if (tenderValue < amount) {
            return DrawerSettlement.failure(mode);
        }

        long refund = tenderValue - amount;
        // The refund is planned on the machine drawer as it will be: without the customer payout
        // if that comes from the drawer, and with the owner's tender added.
        long[] nocbForReturn = cashDrawer.counts(mode);
        if (customerPayoutSource.source() == CashTransactionHelper.PayoutSource.DRAWER) {
            CashTransactionHelper.subtractCounts(nocbForReturn,
                    customerPayoutSource.counts());
        }
        CashTransactionHelper.addCounts(nocbForReturn, tender);
        CashPayoutPlanner.PayoutPlan drawerReturn =
                CashPayoutPlanner.planInternalExchange(mode, refund, nocbForReturn);
        if (drawerReturn.success()) {
            return DrawerSettlement.withReturn(tender,
                    CashTransactionHelper.PayoutSource.DRAWER, drawerReturn.counts());
        }

        // The reserve is tried only when the drawer cannot make the refund, and a customer payout
        // taken from the reserve is subtracted first.
        long[] reserveForReturn = reserve.reserveCounts(mode);
        if (customerPayoutSource.source() == CashTransactionHelper.PayoutSource.RESERVE) {
            CashTransactionHelper.subtractCounts(reserveForReturn,
                    customerPayoutSource.counts());
        }
        CashPayoutPlanner.PayoutPlan reserveReturn =
                CashPayoutPlanner.planInternalExchange(mode, refund, reserveForReturn);
        if (reserveReturn.success()) {
            return DrawerSettlement.withReturn(tender,
                    CashTransactionHelper.PayoutSource.RESERVE, reserveReturn.counts());
        }
        return DrawerSettlement.failure(mode);
    }

    /**
     * Chooses owner notes worth at least the amount. If no single available note covers it, the
     * denominations are walked in list order, taking as many of each as are still needed; all
     * zeros come back when the available notes cannot reach the amount.
     */
    private static long[] smallestTenderAtLeast(CurrencyHelper.CurrencyMode mode,
            long[] available, long amount) {
        List<CurrencyHelper.Denomination> denominations =
                CurrencyHelper.denominationsFor(mode);
        // Prefer a single available note that covers the whole amount.
        int bestSingle = -1;
        for (int index = 0; index < denominations.size()
                && index < available.length; index++) {
            if (available[index] <= 0L || denominations.get(index).units() < amount) {
                continue;
            }
            // Among notes that each cover the amount the smallest wins, so for 30 with 50 and 100
            // available the 50 is chosen.
            if (bestSingle < 0 || denominations.get(index).units()
                    < denominations.get(bestSingle).units()) {
                bestSingle = index;
            }
        }
        long[] tender = new long[denominations.size()];
        if (bestSingle >= 0) {
            tender[bestSingle] = 1L;
            return tender;
        }

        long total = 0L;
        for (int index = 0; index < denominations.size()
                && index < available.length && total < amount; index++) {
            long units = denominations.get(index).units();
            long missing = amount - total;
            // Ceiling of the missing part over the note value, at least 1. With denominations
            // listed as 50 then 20, one 50 and five 20s available and an amount of 70, the walk
            // takes the one 50 (two were needed), then one 20, for exactly 70.
            long denominationNeed = Math.max(1L, missing / units
                    + (missing % units == 0L ? 0L : 1L));
            long use = Math.min(Math.max(0L, available[index]), denominationNeed);
            tender[index] = use;
            // The product is capped at Long.MAX_VALUE before the saturating add, so it cannot
            // overflow.
            total = CurrencyHelper.saturatingAdd(total,
                    use > Long.MAX_VALUE / units ? Long.MAX_VALUE : units * use);
        }
        return total >= amount ? tender : new long[denominations.size()];
    }

    /**
     * ownerToNocb holds the owner notes moved into the machine drawer; returnSource and
     * returnCounts describe the refund that goes back to the owner.
     */
    private record DrawerSettlement(boolean success, long[] ownerToNocb,
            CashTransactionHelper.PayoutSource returnSource, long[] returnCounts) {
        /**
         * Zero arrays sized to the mode's denominations, marked unsuccessful.
         */
        private static DrawerSettlement failure(CurrencyHelper.CurrencyMode mode) {
            return new DrawerSettlement(false,
                    new long[CurrencyHelper.denominationsFor(mode).size()],
                    CashTransactionHelper.PayoutSource.NONE,
                    new long[CurrencyHelper.denominationsFor(mode).size()]);
        }

        /**
         * Successful but moves nothing; used when no settlement is needed.
         */
        private static DrawerSettlement empty(CurrencyHelper.CurrencyMode mode) {
            return new DrawerSettlement(true,
                    new long[CurrencyHelper.denominationsFor(mode).size()],
                    CashTransactionHelper.PayoutSource.NONE,
                    new long[CurrencyHelper.denominationsFor(mode).size()]);
        }

        /**
         * The owner notes match the amount exactly, so there is no refund.
         */
        private static DrawerSettlement exact(long[] tender) {
            return new DrawerSettlement(true, tender,
                    CashTransactionHelper.PayoutSource.NONE, new long[tender.length]);
        }

        private static DrawerSettlement withReturn(long[] tender,
                CashTransactionHelper.PayoutSource returnSource, long[] returnCounts) {
            return new DrawerSettlement(true, tender, returnSource, returnCounts);
        }
    }

    /**
     * Returns the cached plan only for the same player and amount and clears the cache on every
     * call, so a plan is used at most once and a mismatch discards it.
     */
    @Nullable
    private OwnerPaymentPlan takePreparedOwnerPayout(
            ServerPlayer player, CurrencyHelper.CurrencyMode mode, long amount) {
        OwnerPaymentPlan plan = preparedOwnerPaymentPlayer != null
                && preparedOwnerPaymentPlayer.equals(player.getUUID())
                && preparedOwnerPaymentUnits == amount
                ? preparedOwnerPayment : null;
        preparedOwnerPaymentPlayer = null;
        preparedOwnerPayment = null;
        return plan;
    }

    /**
     * Tries three ways to pay an amount from the owner's funds: directly from owner notes in this
     * mode; by filling the gap with owner notes of another currency through the reserve; or by
     * breaking a larger owner note for change from the machine drawer or the reserve. Every
     * attempt works on copies; nothing moves here.
     */
    private OwnerPaymentPlan planOwnerPayout(
            CurrencyHelper.CurrencyMode mode, long amount,
            CentralReserveSavedData reserve) {
        long[] available = ownerCashDrawer.counts(mode);
        CashPayoutPlanner.PayoutPlan direct = planOwnerCashierPayout(
                mode, amount, available, reserve);
        if (direct.success()) {
            return OwnerPaymentPlan.direct(mode, direct.counts());
        }

        OwnerForeignFunding funding = planForeignFunding(
                mode, amount, available, reserve);
        if (funding.success()) {
            // The payout is planned as if the converted notes were already in the owner drawer.
            long[] fundedAvailable = ownerCashDrawer.counts(mode);
            CashTransactionHelper.addCounts(fundedAvailable, funding.targetCounts());
            CashPayoutPlanner.PayoutPlan funded = planOwnerCashierPayout(
                    mode, amount, fundedAvailable, reserve);
            if (funded.success()) {
                return OwnerPaymentPlan.foreign(mode, funded.counts(), funding);
            }
        }

        // Last option: the smallest covering tender is exchanged, and the payout is planned on the
        // owner counts after the tender leaves and its breakdown arrives.
        long[] tender = smallestTenderAtLeast(mode, available, amount);
        long tenderValue = CashTransactionHelper.value(mode, tender);
        if (tenderValue < amount) {
            return OwnerPaymentPlan.failure(mode);
        }
        CashTransactionHelper.PayoutChoice change =
                CashTransactionHelper.planDrawerOrReserveBreakdown(mode,
                        tenderValue, amount, cashDrawer, reserve,
                        cashDrawerProfileDivisor());
        if (!change.success()) {
            return OwnerPaymentPlan.failure(mode);
        }
        long[] afterPayment = ownerCashDrawer.counts(mode);
        CashTransactionHelper.subtractCounts(afterPayment, tender);
        CashTransactionHelper.addCounts(afterPayment, change.counts());
        CashPayoutPlanner.PayoutPlan customer = planOwnerCashierPayout(
                mode, amount, afterPayment, reserve);
        return customer.success()
                ? OwnerPaymentPlan.exchange(mode, customer.counts(), tender, change)
                : OwnerPaymentPlan.failure(mode);
    }

    /**
     * Plans cashier-style change from the given notes, aiming at a note mix derived from the
     * reserve's circulation and this machine's profile divisor, with the owner drawer's style
     * seed.
     */
    private CashPayoutPlanner.PayoutPlan planOwnerCashierPayout(
            CurrencyHelper.CurrencyMode mode, long amount, long[] available,
            CentralReserveSavedData reserve) {
        long[] circulation = reserve.reserveCounts(mode);
        long[] target = CashDrawerProfiles.targetForAvailable(
                circulation, mode, cashDrawerProfileDivisor());
        return CashPayoutPlanner.planCashierChange(mode, amount, available,
                circulation, target, ownerCashDrawer.cashierStyleSeed());
    }

    /**
     * Only the part the owner's target-mode notes cannot cover is funded. Other currencies are
     * tried in enum order; the first wins whose owner notes, converted rounding down, cover the
     * gap and whose converted value can be laid out in target notes from the reserve.
     */
    private OwnerForeignFunding planForeignFunding(
            CurrencyHelper.CurrencyMode target, long amount,
            long[] ownerAvailable, CentralReserveSavedData reserve) {
        long deficit = Math.max(0L,
                amount - CashTransactionHelper.value(target, ownerAvailable));
        // With no gap the result is the empty funding, which is marked unsuccessful, so
        // planOwnerPayout moves on to the exchange option.
        if (deficit <= 0L) {
            return OwnerForeignFunding.empty(target);
        }
        for (CurrencyHelper.CurrencyMode source : CurrencyHelper.CurrencyMode.values()) {
            if (source == target) {
                continue;
            }
            long sourceTargetUnits = sourceUnitsForTarget(source, target, deficit);
            long[] sourcePayment = smallestTenderAtLeast(
                    source, ownerCashDrawer.counts(source), sourceTargetUnits);
            long sourceUnits = CashTransactionHelper.value(source, sourcePayment);
            // Conversion rounds down, so a tender that looks sufficient before conversion can
            // still fall short, and that currency is skipped.
            long targetUnits = convertUnits(source, target, sourceUnits);
            if (sourceUnits <= 0L || targetUnits < deficit) {
                continue;
            }
            long[] circulation = reserve.reserveCounts(target);
            long[] targetProfile = CashDrawerProfiles.targetForAvailable(
                    circulation, target, cashDrawerProfileDivisor());
            // The reserve circulation serves as both the available notes and the circulation
            // reference, and the whole converted value goes to the owner drawer, not just the gap.
            CashPayoutPlanner.PayoutPlan targetCounts =
                    CashPayoutPlanner.planCashierChange(target, targetUnits,
                            circulation, circulation, targetProfile,
                            ownerCashDrawer.cashierStyleSeed());
            if (targetCounts.success()) {
                return new OwnerForeignFunding(
                        true, source, sourcePayment, targetCounts.counts());
            }
        }
        return OwnerForeignFunding.failure(target);
    }

    /**
     * Applies a plan on copies: foreign funding first moves source notes out and target notes in,
     * an exchange then swaps the tender for its breakdown, and the customer notes come out last.
     * Reserve moves follow, and the drawers are replaced only at the end.
     */
    private boolean applyOwnerPayoutPlan(CurrencyHelper.CurrencyMode mode,
            CentralReserveSavedData reserve, OwnerPaymentPlan plan) {
        if (!plan.success()) {
            return false;
        }
        long[] ownerTarget = ownerCashDrawer.counts(mode);
        long[] nocb = cashDrawer.counts(mode);
        CurrencyHelper.CurrencyMode sourceMode = null;
        long[] sourceCounts = null;
        if (plan.foreignFunding().success()) {
            OwnerForeignFunding funding = plan.foreignFunding();
            sourceMode = funding.sourceMode();
            sourceCounts = ownerCashDrawer.counts(sourceMode);
            if (!subtractExact(sourceCounts, funding.sourceTender())
                    || !addExact(ownerTarget, funding.targetCounts())) {
                return false;
            }
        }
        if (plan.exchangeReturn().success()) {
            CashTransactionHelper.PayoutChoice change = plan.exchangeReturn();
            if (!subtractExact(ownerTarget, plan.exchangeTender())
                    || !addExact(ownerTarget, change.counts())) {
                return false;
            }
            // With a drawer breakdown the machine drawer gives the change notes and keeps the
            // tender; a reserve breakdown is settled through the reserve below.
            if (change.source() == CashTransactionHelper.PayoutSource.DRAWER
                    && (!subtractExact(nocb, change.counts())
                    || !addExact(nocb, plan.exchangeTender()))) {
                return false;
            }
        }
        if (!subtractExact(ownerTarget, plan.customerCounts())) {
            return false;
        }

        // An all-zero array of this mode's length, passed as the last leg of each
        // depositAndWithdraw call below.
        long[] noCustomerChange = new long[CurrencyHelper.denominationsFor(mode).size()];
        if (plan.foreignFunding().success()) {
            OwnerForeignFunding funding = plan.foreignFunding();
            if (!reserve.depositAndWithdraw(funding.sourceMode(), funding.sourceTender(),
                    mode, funding.targetCounts(), mode, noCustomerChange)) {
                return false;
            }
        } else if (plan.exchangeReturn().success()
                && plan.exchangeReturn().source() == CashTransactionHelper.PayoutSource.RESERVE
                && !reserve.depositAndWithdraw(mode, plan.exchangeTender(),
                mode, plan.exchangeReturn().counts(), mode, noCustomerChange)) {
            return false;
        }

        // The source-mode copy is written back only when foreign funding changed it.
        if (sourceMode != null && !ownerCashDrawer.replace(sourceMode, sourceCounts)) {
            return false;
        }
        return ownerCashDrawer.replace(mode, ownerTarget)
                && cashDrawer.replace(mode, nocb);
    }

    /**
     * Checks every entry before changing any, so a failed call leaves the target untouched;
     * negative additions, sums past Long.MAX_VALUE, and null or different-length arrays are
     * refused.
     */
    private static boolean addExact(long[] target, long[] additions) {
        if (target == null || additions == null || target.length != additions.length) {
            return false;
        }
        for (int i = 0; i < target.length; i++) {
            if (additions[i] < 0L || additions[i] > Long.MAX_VALUE - target[i]) {
                return false;
            }
        }
        for (int i = 0; i < target.length; i++) {
            target[i] += additions[i];
        }
        return true;
    }

    /**
     * Same all-or-nothing pattern: a negative amount, or any entry that would drop below zero,
     * refuses the whole subtraction.
     */
    private static boolean subtractExact(long[] target, long[] subtractions) {
        if (target == null || subtractions == null || target.length != subtractions.length) {
            return false;
        }
        for (int i = 0; i < target.length; i++) {
            if (subtractions[i] < 0L || target[i] < subtractions[i]) {
                return false;
            }
        }
        for (int i = 0; i < target.length; i++) {
            target[i] -= subtractions[i];
        }
        return true;
    }

    private static boolean hasAtLeast(long[] available, long[] required) {
        if (available == null || required == null || available.length != required.length) {
            return false;
        }
        for (int i = 0; i < available.length; i++) {
            if (required[i] < 0L || available[i] < required[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts at the level's exchange rates, rounding down.
     */
    private long convertUnits(CurrencyHelper.CurrencyMode source,
            CurrencyHelper.CurrencyMode target, long units) {
        return CurrencyExchangeRates.convertFloor(getLevel(), source, target, units);
    }

    private long sourceUnitsForTarget(CurrencyHelper.CurrencyMode source,
            CurrencyHelper.CurrencyMode target, long targetUnits) {
        return CurrencyExchangeRates.sourceUnitsForTarget(
                getLevel(), source, target, targetUnits);
    }

    /**
     * Success false means no foreign funding is used; sourceTender is owner notes in sourceMode
     * and targetCounts the target notes they buy.
     */
    private record OwnerForeignFunding(boolean success,
            CurrencyHelper.CurrencyMode sourceMode, long[] sourceTender, long[] targetCounts) {
        private static OwnerForeignFunding empty(CurrencyHelper.CurrencyMode target) {
            return new OwnerForeignFunding(false, target,
                    new long[CurrencyHelper.denominationsFor(target).size()],
                    new long[CurrencyHelper.denominationsFor(target).size()]);
        }

        /**
         * Failure and the no-gap case return the same unsuccessful value.
         */
        private static OwnerForeignFunding failure(CurrencyHelper.CurrencyMode target) {
            return empty(target);
        }
    }

    /**
     * A failed exchangeReturn marks that no exchange takes place, just as an unsuccessful
     * foreignFunding marks that no foreign path is used.
     */
    private record OwnerPaymentPlan(boolean success, long[] customerCounts,
            OwnerForeignFunding foreignFunding, long[] exchangeTender,
            CashTransactionHelper.PayoutChoice exchangeReturn) {
        private static OwnerPaymentPlan direct(CurrencyHelper.CurrencyMode mode,
                long[] customerCounts) {
            return new OwnerPaymentPlan(true, customerCounts,
                    OwnerForeignFunding.empty(mode), new long[customerCounts.length],
                    CashTransactionHelper.PayoutChoice.failure(1));
        }

        private static OwnerPaymentPlan foreign(CurrencyHelper.CurrencyMode mode,
                long[] customerCounts, OwnerForeignFunding funding) {
            return new OwnerPaymentPlan(true, customerCounts, funding,
                    new long[customerCounts.length],
                    CashTransactionHelper.PayoutChoice.failure(1));
        }

        private static OwnerPaymentPlan exchange(CurrencyHelper.CurrencyMode mode,
                long[] customerCounts, long[] tender,
                CashTransactionHelper.PayoutChoice returned) {
            return new OwnerPaymentPlan(true, customerCounts,
                    OwnerForeignFunding.empty(mode), tender, returned);
        }

        private static OwnerPaymentPlan failure(CurrencyHelper.CurrencyMode mode) {
            int length = CurrencyHelper.denominationsFor(mode).size();
            return new OwnerPaymentPlan(false, new long[length],
                    OwnerForeignFunding.empty(mode), new long[length],
                    CashTransactionHelper.PayoutChoice.failure(1));
        }
    }

    /**
     * Hands every machine drawer note back to the reserve.
     */
    public void returnCashDrawerToReserve(ServerLevel level) {
        CentralReserveSavedData reserve = CentralReserveSavedData.get(level);
        reserve.returnAllDrawersToReserve(cashDrawer);
        syncToClient();
    }

    private void playCashBackSound(ServerPlayer player) {
        player.level().playSound(null, player.blockPosition(), ModSounds.CASH_CHANGE_BACK.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    @Override
    public void setChanged() {
        // Every persistent change also bumps the menu revision.
        super.setChanged();
        advanceSharedMenuRevision();
    }

    @Override
    public int getContainerSize() {
        return STOCK_SLOT_COUNT;
    }

    @Override
    public int getMaxStackSize() {
        // Container stacks may go up to the stock cap rather than a normal stack size.
        return VendingMachineMenu.stockSlotMaxStack();
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        // A replaced list is turned back into count-one templates.
        this.items = items;
        normalizeAllDisplayStacks();
    }

    /**
     * Container access takes from the slot's stock count, since the stored stack is only a
     * count-one template.
     */
    @Override
    public ItemStack removeItem(int index, int amount) {
        // The template is copied before removal, because removing the last item clears the slot;
        // taking 5 from a slot of 20 returns a stack of 5 and leaves 15.
        ItemStack template = index < 0 || index >= items.size() ? ItemStack.EMPTY : items.get(index).copy();
        int removed = removeFromSlot(index, amount);
        return removed > 0 ? template.copyWithCount(removed) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItemNoUpdate(int index) {
        // Takes the slot's whole stock count, not just the template.
        return removeItem(index, stockCount(index));
    }

    /**
     * Stores a count-one template and keeps the stack's count, clamped to between 1 and
     * stockSlotMaxStack, as the stock; fixed prices are left as they are.
     */
    @Override
    public void setItem(int index, ItemStack stack) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        if (stack.isEmpty()) {
            items.set(index, ItemStack.EMPTY);
            slotCounts[index] = 0;
            syncSharedToClient();
            return;
        }
        int count = Math.max(1, Math.min(VendingMachineMenu.stockSlotMaxStack(), stack.getCount()));
        ItemStack copy = sanitizeVendStack(stack);
        copy.setCount(1);
        items.set(index, copy);
        slotCounts[index] = count;
        syncSharedToClient();
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A fresh list, so slots absent from the tag come back empty.
        items = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY);
        if (!this.tryLoadLootTable(tag)) {
            ContainerHelper.loadAllItems(tag, items, registries);
        }
        // Negative stored balances are clamped to zero.
        cashUnits = Math.max(0L, tag.getLong("CashUnits"));
        ownerBankUnits = Math.max(0L, tag.getLong("OwnerBankUnits"));
        ownerCashDrawer.load(tag, "OwnerCashDrawer");
        cashDrawer.load(tag, "CashDrawer");
        cashDrawerProfileDivisor = tag.getInt("CashDrawerProfile");
        initializedCashDrawerModes = tag.getInt("CashDrawerModes");
        infiniteStock = tag.getBoolean("InfiniteStock");
        machineCurrency = parseMachineCurrency(tag.getString("MachineCurrency"));
        ownerName = tag.getString("OwnerName");
        if (tag.hasUUID("OwnerUuid")) {
            ownerUuid = tag.getUUID("OwnerUuid");
        } else {
            ownerUuid = null;
        }
        fixedPrices.clear();
        fixedPriceCurrency = CurrencyHelper.CurrencyMode.DOLLAR;
        boolean legacyPerPriceCurrency = false;
        if (tag.contains("SlotPricesCurrency", Tag.TAG_STRING)) {
            fixedPriceCurrency = parseSlotPricesCurrency(
                    tag.getString("SlotPricesCurrency"));
        }
        ListTag prices = tag.getList("SlotPrices", Tag.TAG_COMPOUND);
        for (int i = 0; i < prices.size(); i++) {
            CompoundTag entry = prices.getCompound(i);
            int slot = entry.getInt("Slot");
            long price = entry.getLong("Price");
            // Without a list-wide currency, entries that carry their own PriceMode are converted
            // into the effective mode one by one.
            if (!tag.contains("SlotPricesCurrency", Tag.TAG_STRING)
                    && entry.contains("PriceMode", Tag.TAG_STRING)) {
                CurrencyHelper.CurrencyMode oldMode = parseSlotPricesCurrency(
                        entry.getString("PriceMode"));
                price = CurrencyExchangeRates.convertFloor(getLevel(), oldMode,
                        effectiveCurrencyMode(), price);
                legacyPerPriceCurrency = true;
            } else if (!tag.contains("SlotPricesCurrency", Tag.TAG_STRING)
                    && !entry.getBoolean("DollarBase")) {
                // Entries without DollarBase are read as effective-mode prices and turned into the
                // dollar units that buy them, since the list is then marked as dollars.
                price = CurrencyExchangeRates.sourceUnitsForTarget(getLevel(),
                        CurrencyHelper.CurrencyMode.DOLLAR,
                        effectiveCurrencyMode(), price);
                fixedPriceCurrency = CurrencyHelper.CurrencyMode.DOLLAR;
            }
            // Out-of-range slots and non-positive prices are dropped.
            if (slot >= 0 && slot < items.size() && price > 0L) {
                fixedPrices.put(slot, price);
            }
        }
        // Once any entry was converted on its own, the whole list is stated in the effective mode.
        if (legacyPerPriceCurrency) {
            fixedPriceCurrency = effectiveCurrencyMode();
        }
        Arrays.fill(slotCounts, 0);
        ListTag counts = tag.getList("SlotCounts", Tag.TAG_COMPOUND);
        // Without a SlotCounts list, the stock comes from the stored stacks' own counts, clamped
        // to between 1 and stockSlotMaxStack.
        if (!counts.isEmpty()) {
            for (int i = 0; i < counts.size(); i++) {
                CompoundTag entry = counts.getCompound(i);
                int slot = entry.getInt("Slot");
                int count = entry.getInt("Count");
                if (slot >= 0 && slot < items.size()) {
                    slotCounts[slot] = Math.max(0, Math.min(VendingMachineMenu.stockSlotMaxStack(), count));
                }
            }
        } else {
            for (int i = 0; i < items.size(); i++) {
                ItemStack stored = items.get(i);
                slotCounts[i] = stored.isEmpty() ? 0 : Math.max(1, Math.min(VendingMachineMenu.stockSlotMaxStack(), stored.getCount()));
            }
        }
        // Every stack becomes a count-one template now that the counts live in slotCounts.
        normalizeAllDisplayStacks();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Templates are normalized first, so stacks are saved with count one.
        normalizeAllDisplayStacks();
        if (!this.trySaveLootTable(tag)) {
            ContainerHelper.saveAllItems(tag, items, registries);
        }
        tag.putLong("CashUnits", cashUnits);
        tag.putLong("OwnerBankUnits", ownerBankUnits);
        ownerCashDrawer.save(tag, "OwnerCashDrawer");
        cashDrawer.save(tag, "CashDrawer");
        tag.putInt("CashDrawerProfile", cashDrawerProfileDivisor);
        tag.putInt("CashDrawerModes", initializedCashDrawerModes);
        tag.putBoolean("InfiniteStock", infiniteStock);
        tag.putString("MachineCurrency", machineCurrency.name());
        if (ownerUuid != null) {
            tag.putUUID("OwnerUuid", ownerUuid);
        }
        tag.putString("OwnerName", ownerName);
        // Prices are converted to the effective mode before writing, so SlotPricesCurrency names
        // their currency.
        synchronizeSlotPricesCurrency();
        tag.putString("SlotPricesCurrency", fixedPriceCurrency.name());
        ListTag prices = new ListTag();
        for (Map.Entry<Integer, Long> entry : fixedPrices.entrySet()) {
            if (entry.getValue() > 0L) {
                CompoundTag price = new CompoundTag();
                price.putInt("Slot", entry.getKey());
                price.putLong("Price", entry.getValue());
                // Written beside SlotPricesCurrency; loadAdditional reads this flag only when that
                // currency field is missing.
                price.putBoolean("DollarBase",
                        fixedPriceCurrency == CurrencyHelper.CurrencyMode.DOLLAR);
                prices.add(price);
            }
        }
        tag.put("SlotPrices", prices);
        ListTag counts = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            // Only stocked slots are written; loadAdditional starts every other slot at zero.
            if (!items.get(i).isEmpty() && slotCounts[i] > 0) {
                CompoundTag entry = new CompoundTag();
                entry.putInt("Slot", i);
                entry.putInt("Count", slotCounts[i]);
                counts.add(entry);
            }
        }
        tag.put("SlotCounts", counts);
    }

    @Nullable
    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet carries getUpdateTag, which is the full saved state, balances and drawers
        // included.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return this.saveWithoutMetadata(registries);
    }

    @Override
    public boolean stillValid(Player player) {
        // 64 is the square of 8, so the menu stays valid within 8 blocks of the block's centre.
        return player.distanceToSqr(worldPosition.getX() + 0.5D, worldPosition.getY() + 0.5D, worldPosition.getZ() + 0.5D) <= 64.0D;
    }

    public Component getCashLabel() {
        return Component.literal("CASH: " + CurrencyHelper.format(cashUnits, effectiveCurrencyMode()));
    }

    /**
     * Returns the first slot holding the same vend item, or -1.
     */
    private int findSlotFor(ItemStack stack) {
        if (stack.isEmpty()) {
            return -1;
        }
        int limit = items.size();
        for (int i = 0; i < limit; i++) {
            ItemStack existing = items.get(i);
            if (!existing.isEmpty() && sameVendItem(existing, stack)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * With infinite stock sold items are not stored; this only resets the matching template to
     * count one and syncs.
     */
    private void keepStockedTemplateAtOne(ItemStack stack) {
        int slot = findSlotFor(stack);
        if (slot < 0) {
            return;
        }
        normalizeDisplayStack(slot);
        syncToClient();
    }

    public static boolean isDiamondBuyback(ItemStack stack) {
        return !stack.isEmpty() && stack.is(Items.DIAMOND);
    }

    /**
     * Converts every fixed price from fixedPriceCurrency to the effective mode, rounding down,
     * then records the new currency. Because each conversion rounds down, switching currencies
     * back and forth can lower prices. The block is marked changed only on the server.
     */
    private void synchronizeSlotPricesCurrency() {
        CurrencyHelper.CurrencyMode target = effectiveCurrencyMode();
        if (fixedPriceCurrency == target) {
            return;
        }
        for (Map.Entry<Integer, Long> entry : fixedPrices.entrySet()) {
            entry.setValue(CurrencyExchangeRates.convertFloor(getLevel(),
                    fixedPriceCurrency, target, Math.max(0L, entry.getValue())));
        }
        fixedPriceCurrency = target;
        Level level = getLevel();
        if (level != null && !level.isClientSide) {
            setChanged();
        }
    }

    /**
     * Unknown names fall back to DOLLAR instead of failing the load.
     */
    private static CurrencyHelper.CurrencyMode parseSlotPricesCurrency(String value) {
        try {
            return CurrencyHelper.CurrencyMode.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return CurrencyHelper.CurrencyMode.DOLLAR;
        }
    }

    private static CurrencyHelper.CurrencyMode parseMachineCurrency(String value) {
        try {
            return CurrencyHelper.CurrencyMode.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return CurrencyHelper.CurrencyMode.DOLLAR;
        }
    }

    private void normalizeAllDisplayStacks() {
        for (int i = 0; i < items.size(); i++) {
            normalizeDisplayStack(i);
        }
    }

    /**
     * Repairs one slot: an empty slot gets count 0, a stocked slot with no count takes its stack's
     * count, the custom name is stripped and the stack count is forced to 1.
     */
    private void normalizeDisplayStack(int index) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        ItemStack stack = items.get(index);
        if (stack.isEmpty()) {
            slotCounts[index] = 0;
            return;
        }
        if (slotCounts[index] <= 0) {
            slotCounts[index] = Math.max(1, Math.min(VendingMachineMenu.stockSlotMaxStack(), stack.getCount()));
        }
        ItemStack sanitized = sanitizeVendStack(stack);
        if (!ItemStack.isSameItemSameComponents(stack, sanitized)) {
            items.set(index, sanitized);
            stack = sanitized;
        }
        // The stored stack is only a display template; the real amount lives in slotCounts.
        if (stack.getCount() != 1) {
            stack.setCount(1);
        }
    }

    /**
     * Items match when they are equal apart from count and custom name, so a renamed item goes
     * into the same slot as a plain one.
     */
    public static boolean sameVendItem(ItemStack a, ItemStack b) {
        return !a.isEmpty() && !b.isEmpty() && ItemStack.isSameItemSameComponents(vendingIdentityCopy(a), vendingIdentityCopy(b));
    }

    public static ItemStack vendingIdentityCopy(ItemStack stack) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }

        ItemStack copy = stack.copy();
        copy.setCount(1);

        copy.remove(DataComponents.CUSTOM_NAME);
        return copy;
    }

    /**
     * Hash consistent with sameVendItem, ignoring count and custom name.
     */
    public static int vendingIdentityHash(ItemStack stack) {
        if (stack.isEmpty()) {
            return 0;
        }
        return ItemStack.hashItemAndComponents(vendingIdentityCopy(stack));
    }

    /**
     * Unlike vendingIdentityCopy, this keeps the count; only the custom name is removed.
     */
    public static ItemStack sanitizeVendStack(ItemStack stack) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack copy = stack.copy();
        copy.remove(DataComponents.CUSTOM_NAME);
        return copy;
    }

    /**
     * Runs only on the server. It marks the block changed through the parent method, so the menu
     * revision is not bumped here, and schedules one block update for the next tick.
     */
    public void syncToClient() {
        Level level = getLevel();
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        super.setChanged();
        // Send at most one block update per tick.
        if (clientSyncQueued) {
            return;
        }
        clientSyncQueued = true;
        MinecraftServer server = serverLevel.getServer();
        server.tell(new TickTask(server.getTickCount() + 1, () -> {
            clientSyncQueued = false;
            // The update is skipped if the block was removed or moved to another level in the
            // meantime.
            if (isRemoved() || getLevel() != serverLevel) {
                return;
            }
            BlockState state = getBlockState();
            serverLevel.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_ALL);
        }));
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.speakepieeconomy.vending_machine");
    }

    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        // The menu receives the block position rather than this object.
        return new VendingMachineMenu(containerId, inventory, worldPosition);
    }
}
