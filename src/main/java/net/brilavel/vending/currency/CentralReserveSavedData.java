/*
 * Keeps a server-wide ledger of currency counts for each currency mode, split into a reserve that
 * can be drawn from and an in-use tally of cash in circulation, and stores both as long arrays in
 * the overworld's saved data. Each count array is indexed in the order of denominationsFor(mode).
 * Every public mutator is synchronized and first checks array shape and non-negativity with fits.
 * Operations with several steps stage their changes on copies and write them back to the live
 * arrays only after every step succeeds, including any drawer replace, then call setDirty so
 * storage rewrites the data. Three quick reset presses from one player restore a mode's reserve to
 * its defaults.
 */
package net.brilavel.vending.currency;

import static net.brilavel.vending.currency.CurrencyHelper.denominationsFor;
import static net.brilavel.vending.currency.CurrencyHelper.saturatingAdd;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.brilavel.vending.currency.CurrencyHelper.CurrencyMode;
import net.brilavel.vending.currency.CurrencyHelper.Denomination;

public final class CentralReserveSavedData extends SavedData {
    private static final String DATA_NAME = "speakepieeconomy_central_reserve";
    /**
     * Counts still available to draw, per denomination index; seeded from CashReserveDefaults and
     * replaced wholesale by resetReserveAvailable.
     */
    private final EnumMap<CurrencyMode, long[]> reserve = new EnumMap<>(CurrencyMode.class);
    /**
     * Counts tracked as circulating; starts all zero with one slot per denomination, and deposits
     * from outside lower it but never below zero.
     */
    private final EnumMap<CurrencyMode, long[]> inUse = new EnumMap<>(CurrencyMode.class);
    /**
     * Pending reset presses per player; save writes only the two ledgers, so this map starts empty
     * after every load.
     */
    private final Map<UUID, ResetAttempt> resetAttempts = new HashMap<>();

    /**
     * Seeds every mode in both maps, so get(mode) never returns null for an enum value; load and
     * all mutators depend on that.
     */
    public CentralReserveSavedData() {
        for (CurrencyMode mode : CurrencyMode.values()) {
            this.reserve.put(mode, CashReserveDefaults.forMode(mode));
            this.inUse.put(mode, new long[denominationsFor(mode).size()]);
        }
    }

    /**
     * Always resolves through the overworld's storage, so calls from any dimension share one
     * instance, created or loaded on first use.
     */
    public static CentralReserveSavedData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(CentralReserveSavedData::new, CentralReserveSavedData::load),
                DATA_NAME);
    }

    /**
     * Builds the defaults first and then overlays the stored arrays, so a mode with no saved key
     * keeps its default reserve and a zeroed in-use tally.
     */
    public static CentralReserveSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        CentralReserveSavedData data = new CentralReserveSavedData();
        for (CurrencyMode mode : CurrencyMode.values()) {
            data.read(mode, tag.getLongArray("Reserve_" + mode.name()), data.reserve.get(mode));
            data.read(mode, tag.getLongArray("InUse_" + mode.name()), data.inUse.get(mode));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        for (CurrencyMode mode : CurrencyMode.values()) {
            // Key names must stay in step with load, or saved counts are lost and defaults come
            // back.
            tag.putLongArray("Reserve_" + mode.name(), this.reserve.get(mode));
            tag.putLongArray("InUse_" + mode.name(), this.inUse.get(mode));
        }
        return tag;
    }

    /**
     * Returns a copy so callers cannot change the ledger without going through the synchronized
     * mutators.
     */
    public synchronized long[] reserveCounts(CurrencyMode mode) {
        return Arrays.copyOf(this.reserve.get(mode), this.reserve.get(mode).length);
    }

    public synchronized long[] inUseCounts(CurrencyMode mode) {
        return Arrays.copyOf(this.inUse.get(mode), this.inUse.get(mode).length);
    }

    /**
     * Total in denomination units, capped at Long.MAX_VALUE instead of overflowing.
     */
    public synchronized long reserveValue(CurrencyMode mode) {
        return value(mode, this.reserve.get(mode));
    }

    public synchronized long inUseValue(CurrencyMode mode) {
        return value(mode, this.inUse.get(mode));
    }

    /**
     * All three checks run before move, so a failed call leaves both ledgers untouched; canAdd
     * stops the in-use counts from overflowing.
     */
    public synchronized boolean moveReserveToUse(CurrencyMode mode, long[] amounts) {
        if (!fits(mode, amounts) || !hasAtLeast(this.reserve.get(mode), amounts)
                || !canAdd(this.inUse.get(mode), amounts)) {
            return false;
        }
        move(this.reserve.get(mode), this.inUse.get(mode), amounts);
        setDirty();
        return true;
    }

    /**
     * Adds to in-use without drawing on the reserve, saturating rather than failing; input of the
     * wrong length or with negative counts is ignored, and setDirty runs only if some count was
     * positive.
     */
    public synchronized void registerCreatedInUse(CurrencyMode mode, long[] amounts) {
        if (!fits(mode, amounts)) {
            return;
        }
        long[] destination = this.inUse.get(mode);
        boolean changed = false;
        for (int i = 0; i < destination.length; i++) {
            if (amounts[i] > 0L) {
                destination[i] = saturatingAdd(destination[i], amounts[i]);
                changed = true;
            }
        }
        if (changed) {
            setDirty();
        }
    }

    /**
     * Returns the counts moved from reserve to in-use, or null for a non-positive value or any
     * failed step. The planner's result is checked again: if it sums to 149 units when 150 were
     * asked for, exactValue gives 149, the call returns null and nothing changes.
     */
    public synchronized long[] withdrawCompactToUse(CurrencyMode mode, long value) {
        if (value <= 0L) {
            return null;
        }
        // The planner gets a copy, so it cannot alter the live reserve.
        long[] availableReserve = Arrays.copyOf(this.reserve.get(mode), this.reserve.get(mode).length);
        CashPayoutPlanner.PayoutPlan plan =
                CashPayoutPlanner.planCompactWithdrawal(mode, value, availableReserve);
        if (!plan.success()) {
            return null;
        }

        long[] withdrawn = Arrays.copyOf(plan.counts(), plan.counts().length);
        // applyWithdrawal comes last in the chain, so it mutates the ledgers only after the shape
        // and exact-value checks pass.
        if (!fits(mode, withdrawn) || exactValue(mode, withdrawn) != value
                || !applyWithdrawal(this.reserve.get(mode), this.inUse.get(mode), withdrawn)) {
            return null;
        }

        setDirty();
        return withdrawn;
    }

    /**
     * Reverse of moveReserveToUse: in-use must hold at least the amounts, and the reserve must not
     * overflow.
     */
    public synchronized boolean moveUseToReserve(CurrencyMode mode, long[] amounts) {
        if (!fits(mode, amounts) || !hasAtLeast(this.inUse.get(mode), amounts)
                || !canAdd(this.reserve.get(mode), amounts)) {
            return false;
        }
        move(this.inUse.get(mode), this.reserve.get(mode), amounts);
        setDirty();
        return true;
    }

    /**
     * Unlike moveUseToReserve, this does not require in-use to hold the amounts. With in-use at 2
     * and a return of 5, the reserve gains 5 and in-use becomes 0.
     */
    public synchronized boolean returnDrawerToReserve(CurrencyMode mode, long[] amounts) {
        if (!fits(mode, amounts) || !canAdd(this.reserve.get(mode), amounts)) {
            return false;
        }
        long[] destination = this.reserve.get(mode);
        long[] source = this.inUse.get(mode);
        for (int i = 0; i < amounts.length; i++) {
            destination[i] += amounts[i];
            source[i] = Math.max(0L, source[i] - amounts[i]);
        }
        setDirty();
        return true;
    }

    /**
     * Runs in three phases: stage the drawer's counts as deposits for every mode on copies, empty
     * the drawer mode by mode, then commit. The ledger changes only after every replace has
     * returned true.
     */
    public synchronized boolean returnAllDrawersToReserve(CashDrawer drawer) {
        if (drawer == null) {
            return false;
        }

        EnumMap<CurrencyMode, long[]> drawerCounts = new EnumMap<>(CurrencyMode.class);
        EnumMap<CurrencyMode, long[]> nextReserve = copyLedger(this.reserve);
        EnumMap<CurrencyMode, long[]> nextInUse = copyLedger(this.inUse);
        for (CurrencyMode mode : CurrencyMode.values()) {
            long[] amounts = drawer.counts(mode);
            drawerCounts.put(mode, amounts);
            if (!applyOutsideDeposit(nextReserve.get(mode), nextInUse.get(mode), amounts)) {
                return false;
            }
        }

        for (CurrencyMode mode : CurrencyMode.values()) {
            // Empties the mode by replacing it with a zero array of the same length.
            if (!drawer.replace(mode, new long[drawerCounts.get(mode).length])) {
                return false;
            }
        }

        for (CurrencyMode mode : CurrencyMode.values()) {
            System.arraycopy(nextReserve.get(mode), 0, this.reserve.get(mode), 0, this.reserve.get(mode).length);
            System.arraycopy(nextInUse.get(mode), 0, this.inUse.get(mode), 0, this.inUse.get(mode).length);
        }
        setDirty();
        return true;
    }

    /**
     * Grows the reserve only; in-use is left as is, unlike depositFromOutside.
     */
    public synchronized boolean addToReserve(CurrencyMode mode, long[] amounts) {
        if (!fits(mode, amounts) || !canAdd(this.reserve.get(mode), amounts)) {
            return false;
        }
        add(this.reserve.get(mode), amounts);
        setDirty();
        return true;
    }

    /**
     * Cash coming back from circulation: the reserve grows and in-use shrinks, floored at zero.
     */
    public synchronized boolean depositFromOutside(CurrencyMode mode, long[] amounts) {
        if (!fits(mode, amounts) || !canAdd(this.reserve.get(mode), amounts)) {
            return false;
        }
        add(this.reserve.get(mode), amounts);
        subtractFloor(this.inUse.get(mode), amounts);
        setDirty();
        return true;
    }

    /** Applies one deposit and two withdrawals together; nothing changes unless all of them succeed. */
    public synchronized boolean depositAndWithdraw(CurrencyMode depositMode, long[] depositCounts,
                                                   CurrencyMode primaryWithdrawMode, long[] primaryWithdrawCounts,
                                                   CurrencyMode secondaryWithdrawMode, long[] secondaryWithdrawCounts) {
        // Shapes are checked before any copying, so malformed input fails without work.
        if (!fits(depositMode, depositCounts)
                || !fits(primaryWithdrawMode, primaryWithdrawCounts)
                || !fits(secondaryWithdrawMode, secondaryWithdrawCounts)) {
            return false;
        }

        EnumMap<CurrencyMode, long[]> nextReserve = copyLedger(this.reserve);
        EnumMap<CurrencyMode, long[]> nextInUse = copyLedger(this.inUse);
        // The steps run in order on the same staged copies, so a withdrawal can use counts
        // deposited earlier in this call, even when it is in the same mode.
        if (!applyOutsideDeposit(nextReserve.get(depositMode), nextInUse.get(depositMode), depositCounts)
                || !applyWithdrawal(nextReserve.get(primaryWithdrawMode), nextInUse.get(primaryWithdrawMode),
                primaryWithdrawCounts)
                || !applyWithdrawal(nextReserve.get(secondaryWithdrawMode), nextInUse.get(secondaryWithdrawMode),
                secondaryWithdrawCounts)) {
            return false;
        }

        // Every mode is committed, since any of the three modes may differ.
        for (CurrencyMode mode : CurrencyMode.values()) {
            System.arraycopy(nextReserve.get(mode), 0, this.reserve.get(mode), 0, this.reserve.get(mode).length);
            System.arraycopy(nextInUse.get(mode), 0, this.inUse.get(mode), 0, this.inUse.get(mode).length);
        }
        setDirty();
        return true;
    }

    /**
     * Atomically replace only one drawer's mode: remove cash from that drawer,
     * add it back to Reserve, then draw a fully exact replacement payout.
     */
    public synchronized boolean exchangeDrawerCash(CashDrawer drawer, CurrencyMode mode,
                                                   long[] accountedCounts, long[] targetCounts) {
        // Fails at once for a null drawer or malformed arrays, before the drawer or ledger is
        // touched.
        if (drawer == null || !fits(mode, accountedCounts) || !fits(mode, targetCounts)) {
            return false;
        }

        // New drawer contents are current counts minus accounted plus target. For example, [3,2]
        // minus [1,2] plus [4,0] gives [6,0], and this fails if the drawer holds fewer than the
        // accounted counts.
        long[] nextDrawer = drawer.counts(mode);
        if (!subtractExact(nextDrawer, accountedCounts) || !addExact(nextDrawer, targetCounts)) {
            return false;
        }

        long[] nextReserve = Arrays.copyOf(this.reserve.get(mode), this.reserve.get(mode).length);
        long[] nextInUse = Arrays.copyOf(this.inUse.get(mode), this.inUse.get(mode).length);
        // The accounted cash goes back to the reserve before the target is drawn, so the
        // replacement may reuse coins just returned.
        if (!applyOutsideDeposit(nextReserve, nextInUse, accountedCounts)
                || !applyWithdrawal(nextReserve, nextInUse, targetCounts)) {
            return false;
        }
        // The drawer is replaced only after the ledger staging succeeds, and the ledger is
        // committed only after the drawer accepts.
        if (!drawer.replace(mode, nextDrawer)) {
            return false;
        }

        System.arraycopy(nextReserve, 0, this.reserve.get(mode), 0, nextReserve.length);
        System.arraycopy(nextInUse, 0, this.inUse.get(mode), 0, nextInUse.length);
        setDirty();
        return true;
    }

    /**
     * Returns the drawer's whole holding for this mode to the reserve, asks CashDrawerProfiles for
     * a target based on the reserve after that deposit and on divisor, then draws the target into
     * the drawer. The profile-reset mark is set only when everything succeeds.
     */
    public synchronized boolean resetDrawerToProfile(CashDrawer drawer, CurrencyMode mode, int divisor) {
        if (drawer == null) {
            return false;
        }

        long[] accountedCounts = drawer.counts(mode);
        long[] nextReserve = Arrays.copyOf(this.reserve.get(mode), this.reserve.get(mode).length);
        long[] nextInUse = Arrays.copyOf(this.inUse.get(mode), this.inUse.get(mode).length);
        if (!applyOutsideDeposit(nextReserve, nextInUse, accountedCounts)) {
            return false;
        }

        long[] targetCounts = CashDrawerProfiles.targetForAvailable(nextReserve, mode, divisor);
        if (!applyWithdrawal(nextReserve, nextInUse, targetCounts) || !drawer.replace(mode, targetCounts)) {
            return false;
        }

        System.arraycopy(nextReserve, 0, this.reserve.get(mode), 0, nextReserve.length);
        System.arraycopy(nextInUse, 0, this.inUse.get(mode), 0, nextInUse.length);
        drawer.markProfileReset(mode);
        setDirty();
        return true;
    }

    /**
     * Lowers in-use only, floored at zero, and never touches the reserve; it marks dirty even when
     * no count changed.
     */
    public synchronized void removeFromUse(CurrencyMode mode, long[] amounts) {
        if (!fits(mode, amounts)) {
            return;
        }
        subtractFloor(this.inUse.get(mode), amounts);
        setDirty();
    }

    /**
     * Overwrites one reserve count directly and rejects an index out of range or a negative count;
     * in-use is unaffected.
     */
    public synchronized boolean setReserveCount(CurrencyMode mode, int denominationIndex, long count) {
        long[] amounts = this.reserve.get(mode);
        if (denominationIndex < 0 || denominationIndex >= amounts.length || count < 0L) {
            return false;
        }
        amounts[denominationIndex] = count;
        setDirty();
        return true;
    }

    /**
     * Replaces the array itself, so copies already returned by reserveCounts do not change; in-use
     * is untouched.
     */
    public synchronized void resetReserveAvailable(CurrencyMode mode) {
        this.reserve.put(mode, CashReserveDefaults.forMode(mode));
        setDirty();
    }

    /**
     * Returns true only on the third press for the same mode within 60 game-time units of the
     * first. Presses at 100, 130 and 150 count 1, 2 and 3, and the reserve is reset. Presses at
     * 100 and 170 restart at 1, because 70 > 60, and switching mode also restarts the count.
     */
    public synchronized boolean registerResetPress(UUID playerId, CurrencyMode mode, long gameTime) {
        // Drops stale entries for every player, which keeps the map from growing with players who
        // never finish a reset.
        this.resetAttempts.entrySet().removeIf(entry -> gameTime - entry.getValue().firstPressTime > 60L);

        ResetAttempt previous = this.resetAttempts.get(playerId);
        ResetAttempt current;
        if (previous == null || previous.mode != mode || gameTime - previous.firstPressTime > 60L) {
            current = new ResetAttempt(mode, gameTime, 1);
        } else {
            current = new ResetAttempt(mode, previous.firstPressTime, previous.pressCount + 1);
        }

        if (current.pressCount < 3) {
            this.resetAttempts.put(playerId, current);
            return false;
        }

        // The entry is removed before the reset, so the next press starts a new count.
        this.resetAttempts.remove(playerId);
        resetReserveAvailable(mode);
        return true;
    }

    /**
     * An empty loaded array means the key was missing, so the default stays. Otherwise the slots
     * are zeroed and filled up to the shorter length, with negatives clamped to 0: 3 loaded values
     * in a 5-slot array leave the last 2 at 0.
     */
    private void read(CurrencyMode mode, long[] loaded, long[] destination) {
        if (loaded.length == 0) {
            return;
        }
        Arrays.fill(destination, 0L);
        for (int i = 0; i < Math.min(loaded.length, destination.length); i++) {
            destination[i] = Math.max(0L, loaded[i]);
        }
    }

    /**
     * Rejects null, a length that differs from the mode's denomination count, or any negative
     * count. The loops that index amounts by the ledger's length rely on this check.
     */
    private static boolean fits(CurrencyMode mode, long[] amounts) {
        if (amounts == null || amounts.length != denominationsFor(mode).size()) {
            return false;
        }
        for (long amount : amounts) {
            if (amount < 0L) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks the length of have, so need must be at least as long; callers ensure this through
     * fits.
     */
    private static boolean hasAtLeast(long[] have, long[] need) {
        for (int i = 0; i < have.length; i++) {
            if (have[i] < need[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Overflow check written without adding: a destination of Long.MAX_VALUE - 5 and an amount of
     * 6 return false.
     */
    private static boolean canAdd(long[] destination, long[] amount) {
        for (int i = 0; i < destination.length; i++) {
            if (amount[i] > Long.MAX_VALUE - destination[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Deep copy, so staged edits never reach the live arrays before commit.
     */
    private static EnumMap<CurrencyMode, long[]> copyLedger(
            EnumMap<CurrencyMode, long[]> source) {
        EnumMap<CurrencyMode, long[]> copy = new EnumMap<>(CurrencyMode.class);
        for (CurrencyMode mode : CurrencyMode.values()) {
            copy.put(mode, Arrays.copyOf(source.get(mode), source.get(mode).length));
        }
        return copy;
    }

    private static boolean applyOutsideDeposit(long[] reserve, long[] inUse, long[] deposit) {
        if (!canAdd(reserve, deposit)) {
            return false;
        }
        add(reserve, deposit);
        subtractFloor(inUse, deposit);
        return true;
    }

    /**
     * The reserve must cover every denomination, and in-use must not overflow, before anything
     * moves.
     */
    private static boolean applyWithdrawal(long[] reserve, long[] inUse, long[] withdrawal) {
        if (!hasAtLeast(reserve, withdrawal) || !canAdd(inUse, withdrawal)) {
            return false;
        }
        move(reserve, inUse, withdrawal);
        return true;
    }

    private static boolean addExact(long[] destination, long[] amount) {
        if (!canAdd(destination, amount)) {
            return false;
        }
        add(destination, amount);
        return true;
    }

    private static boolean subtractExact(long[] destination, long[] amount) {
        if (!hasAtLeast(destination, amount)) {
            return false;
        }
        for (int i = 0; i < destination.length; i++) {
            destination[i] -= amount[i];
        }
        return true;
    }

    /**
     * Performs no checks; every caller validates with hasAtLeast and canAdd first.
     */
    private static void move(long[] source, long[] destination, long[] amounts) {
        for (int i = 0; i < amounts.length; i++) {
            source[i] -= amounts[i];
            destination[i] += amounts[i];
        }
    }

    private static void add(long[] destination, long[] amounts) {
        for (int i = 0; i < amounts.length; i++) {
            destination[i] += amounts[i];
        }
    }

    /**
     * Clamps at zero: 3 minus 5 leaves 0.
     */
    private static void subtractFloor(long[] destination, long[] amounts) {
        for (int i = 0; i < amounts.length; i++) {
            destination[i] = Math.max(0L, destination[i] - amounts[i]);
        }
    }

    /**
     * Saturating counterpart of exactValue, used for display totals; counts of zero or less add
     * nothing.
     */
    private static long value(CurrencyMode mode, long[] counts) {
        List<Denomination> denominations = denominationsFor(mode);
        long total = 0L;
        for (int i = 0; i < counts.length; i++) {
            total = saturatingAdd(total, saturatedMultiply(counts[i], denominations.get(i).units()));
        }
        return total;
    }

    /** Returns -1 rather than letting exact denominations overflow during account mutations. */
    private static long exactValue(CurrencyMode mode, long[] counts) {
        List<Denomination> denominations = denominationsFor(mode);
        long total = 0L;
        for (int i = 0; i < counts.length; i++) {
            long count = counts[i];
            long units = denominations.get(i).units();
            // With 100 units per piece, any count above Long.MAX_VALUE / 100 returns -1. No
            // positive requested value can equal -1, so withdrawCompactToUse rejects it.
            if (count < 0L || units <= 0L || count > Long.MAX_VALUE / units) {
                return -1L;
            }
            long term = count * units;
            if (term > Long.MAX_VALUE - total) {
                return -1L;
            }
            total += term;
        }
        return total;
    }

    /**
     * Non-positive inputs give 0, and products that would overflow give Long.MAX_VALUE; for
     * example, Long.MAX_VALUE / 2 + 1 times 2 is capped.
     */
    private static long saturatedMultiply(long amount, long units) {
        if (amount <= 0L || units <= 0L) {
            return 0L;
        }
        if (amount > Long.MAX_VALUE / units) {
            return Long.MAX_VALUE;
        }
        return amount * units;
    }

    /**
     * firstPressTime stays fixed across presses in one window, so the 60-unit limit is measured
     * from the first press, not the latest.
     */
    private record ResetAttempt(CurrencyMode mode, long firstPressTime, int pressCount) {
    }
}
