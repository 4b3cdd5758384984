/*
 * Plans and applies cash movements for vending sales in discrete denominations, using
 * per-denomination count arrays indexed like CurrencyHelper.denominationsFor(mode). A purchase
 * returns tender the bill does not need, then plans change from the cash drawer, retrying with
 * larger drawer profiles before falling back to the central reserve. Plans are computed first and
 * committed later by applyPurchasePlan or applyPayoutChoice, which undo earlier steps when a later
 * step fails. touchDrawerProfile compares the drawer with its reserve-derived target and either
 * refills empty denominations by exchanging with the reserve or resets the drawer. Count and value
 * arithmetic saturates or clamps instead of overflowing.
 */
package net.brilavel.vending.currency;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class CashTransactionHelper {
    private CashTransactionHelper() {}

    /**
     * Sums count times unit value over every denomination, clamping negative counts to zero; for
     * example, denominations worth 100 and 25 units with counts {2, 3} give 275.
     */
    public static long value(CurrencyHelper.CurrencyMode mode, long[] counts) {
        // An array of the wrong length yields 0, the same result as an empty wallet, so callers
        // cannot tell invalid input from no cash.
        if (counts == null || counts.length != CurrencyHelper.denominationsFor(mode).size()) return 0L;
        long value = 0L;
        List<CurrencyHelper.Denomination> denoms = CurrencyHelper.denominationsFor(mode);
        for (int i = 0; i < counts.length; i++) {
            long count = Math.max(0L, counts[i]);
            long units = denoms.get(i).units();
            // Saturates at Long.MAX_VALUE instead of wrapping, so a huge count cannot turn the
            // total negative.
            long itemValue = count > Long.MAX_VALUE / units ? Long.MAX_VALUE : count * units;
            value = CurrencyHelper.saturatingAdd(value, itemValue);
        }
        return value;
    }

    /**
     * Adds element-wise over the shorter of the two arrays, ignoring negative additions and
     * saturating each slot; extra slots in either array are left untouched.
     */
    public static void addCounts(long[] target, long[] additions) {
        for (int i = 0; i < target.length && i < additions.length; i++) {
            target[i] = CurrencyHelper.saturatingAdd(target[i], Math.max(0L, additions[i]));
        }
    }

    /**
     * All-or-nothing variant: the first pass rejects any slot that would overflow before anything
     * is written, so on false the target is unchanged.
     */
    public static boolean tryAddCounts(long[] target, long[] additions) {
        if (target == null || additions == null || target.length != additions.length) return false;
        for (int i = 0; i < target.length; i++) {
            long addition = Math.max(0L, additions[i]);
            if (addition > Long.MAX_VALUE - target[i]) return false;
        }
        for (int i = 0; i < target.length; i++) {
            target[i] += Math.max(0L, additions[i]);
        }
        return true;
    }

    /**
     * Subtracts element-wise and floors every slot at zero, so removing more than is present
     * empties the slot instead of going negative.
     */
    public static void subtractCounts(long[] target, long[] removals) {
        for (int i = 0; i < target.length && i < removals.length; i++) {
            target[i] = Math.max(0L, target[i] - Math.max(0L, removals[i]));
        }
    }

    public static long[] countsFor(ItemStack stack, CurrencyHelper.CurrencyMode mode) {
        return CurrencyHelper.countsFor(stack, mode);
    }

    /**
     * Produces a plan without touching the drawer or reserve; the plan holds tender to hand back,
     * tender to keep and the change payout, and must be committed with applyPurchasePlan.
     */
    public static PurchasePlan planPurchaseChange(
            CurrencyHelper.CurrencyMode mode,
            long billUnits,
            long[] tenderCounts,
            CashDrawer drawer,
            CentralReserveSavedData reserve,
            int profileDivisor
    ) {
        if (billUnits < 0L || tenderCounts == null || drawer == null || reserve == null) return PurchasePlan.failure();
        long paidUnits = value(mode, tenderCounts);
        if (paidUnits < billUnits) return PurchasePlan.failure();

        // Overpaying pieces go back as they are instead of being broken into change; see
        // splitRedundantTender for how they are chosen.
        long[] returnedTender = splitRedundantTender(mode, tenderCounts, billUnits);
        long[] acceptedTender = Arrays.copyOf(tenderCounts, tenderCounts.length);
        subtractCounts(acceptedTender, returnedTender);
        long acceptedValue = value(mode, acceptedTender);
        // Guards the split: what remains after returning pieces must still cover the bill.
        if (acceptedValue < billUnits) return PurchasePlan.failure();

        // The overpayment on the kept tender becomes the change owed, rounded by
        // CurrencyHelper.ceilToSmallest before planning.
        long changeUnits = CurrencyHelper.ceilToSmallest(acceptedValue - billUnits, mode);
        PayoutChoice change = planDrawerOrReserveChange(mode, changeUnits, drawer, reserve, profileDivisor);
        if (!change.success()) return PurchasePlan.failure();
        return new PurchasePlan(true, returnedTender, acceptedTender, change);
    }

    /**
     * Tries the drawer with the current profile first; amounts above 30% of the profile value go
     * straight to the reserve, smaller ones retry after resetting the drawer to ever larger
     * profiles. The returned divisor records which profile the plan was made under.
     */
    public static PayoutChoice planDrawerOrReserveChange(
            CurrencyHelper.CurrencyMode mode,
            long amount,
            CashDrawer drawer,
            CentralReserveSavedData reserve,
            int profileDivisor
    ) {
        // Nothing to pay succeeds with a zero payout and source NONE, which applyPayoutChoice
        // accepts without moving cash.
        if (amount <= 0L) return PayoutChoice.empty(mode, profileDivisor);
        int selectedDivisor = CashDrawerProfiles.normalizeDivisor(profileDivisor);
        long[] circulation = reserve.reserveCounts(mode);
        long[] profileTarget = CashDrawerProfiles.targetForAvailable(circulation, mode, selectedDivisor);
        long cashierStyleSeed = drawer.cashierStyleSeed();
        CashPayoutPlanner.PayoutPlan drawerChange = CashPayoutPlanner.planCashierChange(
                mode,
                amount,
                drawer.counts(mode),
                circulation,
                profileTarget,
                cashierStyleSeed
        );
        if (drawerChange.success()) return new PayoutChoice(true, PayoutSource.DRAWER, drawerChange.counts(), selectedDivisor);

        long targetValue = value(mode, profileTarget);
        // Example: if the profile target is worth 1000 units, any amount above 300 skips the
        // drawer reset loop and is paid from the reserve.
        if (targetValue > 0L && amount > percentFloor(targetValue, 30)) {
            return planReserveChange(mode, amount, reserve, circulation, cashierStyleSeed, selectedDivisor);
        }

        // Retry with progressively larger drawer profiles before falling back to the reserve.
        boolean freshProfileApplied = drawer.consumeProfileReset(mode);
        // The loop ends only on a drawer success or when the divisor equals DIVISORS[0], so it
        // depends on nextLargerCapacity eventually reaching that value.
        while (true) {
            // A pending fresh profile skips the reset on the first pass so the drawer is replanned
            // as already reset; a failed reset moves straight on to the next capacity.
            if (!freshProfileApplied && !CashDrawerProfiles.resetToProfile(drawer, reserve, mode, selectedDivisor)) {
                if (selectedDivisor == CashDrawerProfiles.DIVISORS[0]) {
                    return planReserveChange(mode, amount, reserve, reserve.reserveCounts(mode), cashierStyleSeed, selectedDivisor);
                }
                selectedDivisor = CashDrawerProfiles.nextLargerCapacity(selectedDivisor);
                freshProfileApplied = false;
                continue;
            }
            // Clears any pending reset flag so a later call does not treat this reset as fresh
            // again.
            drawer.consumeProfileReset(mode);
            // Circulation and target are reread because resetToProfile moves cash between drawer
            // and reserve.
            long[] freshCirculation = reserve.reserveCounts(mode);
            long[] freshTarget = CashDrawerProfiles.targetForAvailable(freshCirculation, mode, selectedDivisor);
            drawerChange = CashPayoutPlanner.planCashierChange(mode, amount, drawer.counts(mode), freshCirculation, freshTarget, cashierStyleSeed);
            if (drawerChange.success()) return new PayoutChoice(true, PayoutSource.DRAWER, drawerChange.counts(), selectedDivisor);
            if (selectedDivisor == CashDrawerProfiles.DIVISORS[0]) {
                return planReserveChange(mode, amount, reserve, reserve.reserveCounts(mode), cashierStyleSeed, selectedDivisor);
            }
            selectedDivisor = CashDrawerProfiles.nextLargerCapacity(selectedDivisor);
            freshProfileApplied = false;
        }
    }

    /**
     * Same strategy as planDrawerOrReserveChange, but the payout is split into a customer share
     * planned as cashier change and the remaining totalAmount minus customerAmount planned as an
     * internal exchange.
     */
    public static PayoutChoice planDrawerOrReserveBreakdown(
            CurrencyHelper.CurrencyMode mode,
            long totalAmount,
            long customerAmount,
            CashDrawer drawer,
            CentralReserveSavedData reserve,
            int profileDivisor
    ) {
        // Rejects a zero or negative total or customer share, and a customer share larger than the
        // total, as a failure rather than an empty payout.
        if (totalAmount <= 0L || customerAmount <= 0L || customerAmount > totalAmount) return PayoutChoice.failure(profileDivisor);
        int selectedDivisor = CashDrawerProfiles.normalizeDivisor(profileDivisor);
        long[] circulation = reserve.reserveCounts(mode);
        long[] profileTarget = CashDrawerProfiles.targetForAvailable(circulation, mode, selectedDivisor);
        long cashierStyleSeed = drawer.cashierStyleSeed();
        CashPayoutPlanner.PayoutPlan drawerBreakdown = planBreakdown(
                mode,
                totalAmount,
                customerAmount,
                drawer.counts(mode),
                circulation,
                profileTarget,
                cashierStyleSeed
        );
        if (drawerBreakdown.success()) return new PayoutChoice(true, PayoutSource.DRAWER, drawerBreakdown.counts(), selectedDivisor);

        long targetValue = value(mode, profileTarget);
        if (targetValue > 0L && totalAmount > percentFloor(targetValue, 30)) {
            return planReserveBreakdown(mode, totalAmount, customerAmount, reserve, circulation, cashierStyleSeed, selectedDivisor);
        }

        boolean freshProfileApplied = drawer.consumeProfileReset(mode);
        // Same profile escalation loop as in planDrawerOrReserveChange, applied to the two-part
        // breakdown.
        while (true) {
            if (!freshProfileApplied && !CashDrawerProfiles.resetToProfile(drawer, reserve, mode, selectedDivisor)) {
                if (selectedDivisor == CashDrawerProfiles.DIVISORS[0]) {
                    return planReserveBreakdown(mode, totalAmount, customerAmount, reserve, reserve.reserveCounts(mode), cashierStyleSeed, selectedDivisor);
                }
                selectedDivisor = CashDrawerProfiles.nextLargerCapacity(selectedDivisor);
                freshProfileApplied = false;
                continue;
            }
            drawer.consumeProfileReset(mode);
            long[] freshCirculation = reserve.reserveCounts(mode);
            long[] freshTarget = CashDrawerProfiles.targetForAvailable(freshCirculation, mode, selectedDivisor);
            drawerBreakdown = planBreakdown(
                    mode,
                    totalAmount,
                    customerAmount,
                    drawer.counts(mode),
                    freshCirculation,
                    freshTarget,
                    cashierStyleSeed
            );
            if (drawerBreakdown.success()) return new PayoutChoice(true, PayoutSource.DRAWER, drawerBreakdown.counts(), selectedDivisor);
            if (selectedDivisor == CashDrawerProfiles.DIVISORS[0]) {
                return planReserveBreakdown(mode, totalAmount, customerAmount, reserve, reserve.reserveCounts(mode), cashierStyleSeed, selectedDivisor);
            }
            selectedDivisor = CashDrawerProfiles.nextLargerCapacity(selectedDivisor);
            freshProfileApplied = false;
        }
    }

    /**
     * Reserve fallback for the breakdown; the reserve's own counts serve as both the available
     * cash and the profile target.
     */
    private static PayoutChoice planReserveBreakdown(
            CurrencyHelper.CurrencyMode mode,
            long totalAmount,
            long customerAmount,
            CentralReserveSavedData reserve,
            long[] circulation,
            long cashierStyleSeed,
            int profileDivisor
    ) {
        long[] reserveAvailable = reserve.reserveCounts(mode);
        CashPayoutPlanner.PayoutPlan reserveBreakdown = planBreakdown(
                mode,
                totalAmount,
                customerAmount,
                reserveAvailable,
                circulation,
                reserveAvailable,
                cashierStyleSeed
        );
        return reserveBreakdown.success()
                ? new PayoutChoice(true, PayoutSource.RESERVE, reserveBreakdown.counts(), profileDivisor)
                : PayoutChoice.failure(profileDivisor);
    }

    /**
     * Plans both parts against one working copy, so the caller's available array is never
     * modified.
     */
    private static CashPayoutPlanner.PayoutPlan planBreakdown(
            CurrencyHelper.CurrencyMode mode,
            long totalAmount,
            long customerAmount,
            long[] available,
            long[] circulation,
            long[] profileTarget,
            long cashierStyleSeed
    ) {
        long[] workingCash = Arrays.copyOf(available, available.length);
        CashPayoutPlanner.PayoutPlan customerPayout = CashPayoutPlanner.planCashierChange(
                mode,
                customerAmount,
                workingCash,
                circulation,
                profileTarget,
                cashierStyleSeed
        );
        if (!customerPayout.success()) return CashPayoutPlanner.PayoutPlan.failure();

        // Removes the customer's pieces before the operator part is planned, so the same piece
        // cannot be paid out twice.
        subtractCounts(workingCash, customerPayout.counts());
        // Example: total 100 and customer 60 leaves 40 for the operator, drawn only from what the
        // customer payout did not use.
        CashPayoutPlanner.PayoutPlan operatorPayout = CashPayoutPlanner.planInternalExchange(mode, totalAmount - customerAmount, workingCash);
        if (!operatorPayout.success()) return CashPayoutPlanner.PayoutPlan.failure();

        // The combined counts are returned as one plan; the caller cannot see which pieces belong
        // to which share.
        long[] totalPayout = Arrays.copyOf(customerPayout.counts(), customerPayout.counts().length);
        addCounts(totalPayout, operatorPayout.counts());
        return new CashPayoutPlanner.PayoutPlan(true, totalPayout);
    }

    /**
     * Reserve counts are passed as both available cash and profile target, so the planner has no
     * separate drawer shape to keep.
     */
    private static PayoutChoice planReserveChange(
            CurrencyHelper.CurrencyMode mode,
            long amount,
            CentralReserveSavedData reserve,
            long[] circulation,
            long cashierStyleSeed,
            int profileDivisor
    ) {
        long[] reserveAvailable = reserve.reserveCounts(mode);
        CashPayoutPlanner.PayoutPlan reserveChange = CashPayoutPlanner.planCashierChange(mode, amount, reserveAvailable, circulation, reserveAvailable, cashierStyleSeed);
        if (reserveChange.success()) return new PayoutChoice(true, PayoutSource.RESERVE, reserveChange.counts(), profileDivisor);
        return PayoutChoice.failure(profileDivisor);
    }

    /**
     * Adds the kept tender to the drawer before paying change; if the payout fails the tender is
     * removed again, leaving the drawer as before.
     */
    public static boolean applyPurchasePlan(CurrencyHelper.CurrencyMode mode, CashDrawer drawer, CentralReserveSavedData reserve, PurchasePlan plan) {
        if (!plan.success()) return false;
        if (!drawer.add(mode, plan.acceptedTender())) return false;
        if (applyPayoutChoice(mode, drawer, reserve, plan.change())) return true;
        drawer.remove(mode, plan.acceptedTender());
        return false;
    }

    /**
     * Commits a payout plan; returns false when the plan failed or any step failed, undoing
     * earlier steps where the code does so.
     */
    public static boolean applyPayoutChoice(CurrencyHelper.CurrencyMode mode, CashDrawer drawer, CentralReserveSavedData reserve, PayoutChoice choice) {
        if (!choice.success()) return false;
        if (choice.source() == PayoutSource.DRAWER) {
            return drawer.remove(mode, choice.counts());
        }
        // Reserve payouts pass through the drawer: cash moves from reserve to use, is added to the
        // drawer, then removed as the payout; a failed add or remove moves the counts back to the
        // reserve.
        if (choice.source() == PayoutSource.RESERVE && reserve.moveReserveToUse(mode, choice.counts())) {
            if (!drawer.add(mode, choice.counts())) {
                reserve.moveUseToReserve(mode, choice.counts());
                return false;
            }
            if (drawer.remove(mode, choice.counts())) return true;
            reserve.moveUseToReserve(mode, choice.counts());
            return false;
        }
        // A successful plan with source NONE, such as PayoutChoice.empty, commits nothing and
        // returns true; a RESERVE plan whose move fails lands here and returns false.
        return choice.source() == PayoutSource.NONE;
    }

    /**
     * Combines returned tender and change into item stacks for the buyer; a failed plan yields an
     * empty immutable list.
     */
    public static List<ItemStack> stacksForPurchase(CurrencyHelper.CurrencyMode mode, PurchasePlan plan) {
        if (!plan.success()) return List.of();
        List<ItemStack> result = new ArrayList<>();
        result.addAll(CurrencyHelper.makeStacks(mode, plan.returnedTender()));
        result.addAll(CurrencyHelper.makeStacks(mode, plan.change().counts()));
        return result;
    }

    /**
     * Gives each stack to the player and drops it at the player when the inventory add reports
     * failure and items remain.
     */
    public static void giveToPlayerOrDrop(Player player, List<ItemStack> stacks) {
        for (ItemStack stack : stacks) {
            // Works on a copy because Inventory.add may shrink the stack it is given, and the
            // caller's list should stay intact.
            ItemStack remainder = stack.copy();
            if (!player.getInventory().add(remainder) && !remainder.isEmpty()) {
                player.drop(remainder, false);
            }
        }
    }

    /**
     * Checks the drawer against the profile target for the given divisor and, if too depleted,
     * resets it; otherwise it tries to refill empty denominations and resets only if that fails.
     */
    public static void touchDrawerProfile(ServerLevel level, CashDrawer drawer, CentralReserveSavedData reserve, CurrencyHelper.CurrencyMode mode, int divisor) {
        long[] target = CashDrawerProfiles.target(reserve, mode, divisor);
        long[] counts = drawer.counts(mode);
        long currentValue = value(mode, counts);
        long targetValue = value(mode, target);
        int lowStockThresholdPercent = drawer.lowStockThresholdPercent();
        // A profile with no value gives nothing to compare against, so the drawer is left alone.
        if (targetValue <= 0L) return;

        int targetDenominations = 0;
        int lowDenominations = 0;
        long targetPieces = 0L;
        for (int i = 0; i < target.length; i++) {
            if (target[i] <= 0L) continue;
            targetDenominations++;
            targetPieces = CurrencyHelper.saturatingAdd(targetPieces, target[i]);
            // Counts a denomination as low when its drawer count is at or below the threshold
            // share of its target.
            if (counts[i] <= lowBoundary(target[i], lowStockThresholdPercent)) lowDenominations++;
        }

        if (requiresFullProfileReset(mode, counts, target, currentValue, targetValue, targetDenominations, lowDenominations, targetPieces)) {
            CashDrawerProfiles.resetToProfile(drawer, reserve, mode, divisor);
            return;
        }

        // True when an empty denomination could not be refilled by exchange.
        boolean refillFailed = tryRefillEmptyDenomination(mode, drawer, reserve, target, counts, divisor, lowStockThresholdPercent);
        if (refillFailed) {
            CashDrawerProfiles.resetToProfile(drawer, reserve, mode, divisor);
        }
    }

    private static boolean requiresFullProfileReset(
            CurrencyHelper.CurrencyMode mode,
            long[] counts,
            long[] target,
            long currentValue,
            long targetValue,
            int targetDenominations,
            int lowDenominations,
            long targetPieces
    ) {
        // Example: 7 targeted denominations need ceil(4.9) = 5 low ones; the floor of 1 means a
        // single targeted denomination that is low is enough.
        boolean mostlyLowDenominations = targetDenominations > 0 && lowDenominations >= Math.max(1, (int) Math.ceil(targetDenominations * 0.7d));
        // Example: a target worth 1000 units triggers a reset once the drawer holds 150 units or
        // less.
        boolean veryLowValue = currentValue <= Math.max(1L, percentFloor(targetValue, 15));
        // Between 15% and 60% of the target value, a reset needs a depleted denomination that
        // matters by value or by piece count.
        boolean missingImportantDenomination = currentValue <= Math.max(1L, percentFloor(targetValue, 60))
                && hasDepletedHighImpactDenomination(mode, counts, target, targetValue, targetPieces);
        return mostlyLowDenominations || veryLowValue || missingImportantDenomination;
    }

    /**
     * Recomputes the tallies that touchDrawerProfile gathers inline, for projected counts and
     * targets that have no precomputed totals.
     */
    private static boolean requiresFullProfileReset(CurrencyHelper.CurrencyMode mode, long[] counts, long[] target, int lowStockThresholdPercent) {
        long targetValue = value(mode, target);
        if (targetValue <= 0L) return false;
        int targetDenominations = 0;
        int lowDenominations = 0;
        long targetPieces = 0L;
        for (int i = 0; i < target.length; i++) {
            if (target[i] <= 0L) continue;
            targetDenominations++;
            targetPieces = CurrencyHelper.saturatingAdd(targetPieces, target[i]);
            if (counts[i] <= lowBoundary(target[i], lowStockThresholdPercent)) lowDenominations++;
        }
        return requiresFullProfileReset(mode, counts, target, value(mode, counts), targetValue, targetDenominations, lowDenominations, targetPieces);
    }

    /**
     * Reports whether a denomination the profile relies on has run out.
     */
    private static boolean hasDepletedHighImpactDenomination(CurrencyHelper.CurrencyMode mode, long[] counts, long[] target, long targetValue, long targetPieces) {
        List<CurrencyHelper.Denomination> denoms = CurrencyHelper.denominationsFor(mode);
        for (int i = 0; i < target.length && i < denoms.size(); i++) {
            long targetCount = target[i];
            if (targetCount <= 0L) continue;
            // A denomination targeted at one piece is depleted only at zero; any larger target
            // counts as depleted at one piece or fewer.
            boolean depleted = targetCount == 1L ? counts[i] == 0L : counts[i] <= 1L;
            if (!depleted) continue;

            long units = denoms.get(i).units();
            long targetDenominationValue = targetCount > Long.MAX_VALUE / units ? Long.MAX_VALUE : targetCount * units;
            boolean highValueImpact = targetDenominationValue >= Math.max(1L, percentFloor(targetValue, 5));
            // Example: with 40 target pieces, 15% rounds up to 6, so a denomination targeted at 6
            // or more pieces is high impact by count.
            boolean highPieceImpact = targetPieces > 0L && targetCount >= Math.max(1L, percentCeil(targetPieces, 15));
            if (highValueImpact || highPieceImpact) return true;
        }
        return false;
    }

    /**
     * Returns true as soon as one empty targeted denomination cannot be bought from the reserve,
     * which makes the caller reset the whole drawer; an empty first denomination always fails,
     * since the exchange rejects index 0.
     */
    private static boolean tryRefillEmptyDenomination(CurrencyHelper.CurrencyMode mode, CashDrawer drawer, CentralReserveSavedData reserve, long[] target, long[] counts, int divisor, int lowStockThresholdPercent) {
        for (int i = 0; i < target.length; i++) {
            if (target[i] <= 0L || counts[i] > 0L) continue;
            if (!tryExchangeLargerDrawerCashFor(mode, drawer, reserve, target, divisor, lowStockThresholdPercent, i, target[i])) return true;
            // Reloads counts because each exchange changes the drawer.
            counts = drawer.counts(mode);
        }
        return false;
    }

    /**
     * Buys requiredCount pieces of the target denomination from the reserve, paying with drawer
     * cash from up to five denominations listed before it, and receives any overpayment back as
     * change from the reserve.
     */
    private static boolean tryExchangeLargerDrawerCashFor(
            CurrencyHelper.CurrencyMode mode,
            CashDrawer drawer,
            CentralReserveSavedData reserve,
            long[] profileTarget,
            int divisor,
            int lowStockThresholdPercent,
            int targetIndex,
            long requiredCount
    ) {
        List<CurrencyHelper.Denomination> denoms = CurrencyHelper.denominationsFor(mode);
        // Index 0 has no earlier denominations to pay with, so it is rejected along with
        // out-of-range indexes and non-positive counts.
        if (targetIndex <= 0 || targetIndex >= denoms.size() || requiredCount <= 0L) return false;
        long cost = requiredCount > Long.MAX_VALUE / denoms.get(targetIndex).units() ? Long.MAX_VALUE : requiredCount * denoms.get(targetIndex).units();
        long[] eligibleDrawer = new long[denoms.size()];
        long[] drawerCounts = drawer.counts(mode);
        int minIndex = Math.max(0, targetIndex - 5);
        for (int i = minIndex; i < targetIndex; i++) {
            // Only drawer cash above protectedMinimum may be spent, so the exchange does not strip
            // a paying denomination down to nothing.
            eligibleDrawer[i] = Math.max(0L, drawerCounts[i] - protectedMinimum(profileTarget[i]));
        }

        long[] reserveCounts = reserve.reserveCounts(mode);
        // The reserve must hold every requested piece before any payment is planned.
        if (countAt(reserveCounts, targetIndex) < requiredCount) return false;

        CashPayoutPlanner.PayoutPlan paymentPlan = CashPayoutPlanner.planInternalExchange(mode, cost, eligibleDrawer);
        // If exact payment fails, largerTenderFor allows overpaying, and the excess comes back as
        // change.
        if (!paymentPlan.success()) paymentPlan = largerTenderFor(mode, eligibleDrawer, minIndex, targetIndex, cost);
        if (!paymentPlan.success()) return false;

        long paidValue = value(mode, paymentPlan.counts());
        if (paidValue < cost) return false;

        long[] acquiredCounts = new long[denoms.size()];
        acquiredCounts[targetIndex] = requiredCount;
        // Change is planned from the reserve after the bought pieces are set aside, so those
        // pieces cannot also be used as change.
        long[] remainingReserve = subtractAvailable(reserveCounts, acquiredCounts);
        if (remainingReserve == null) return false;
        CashPayoutPlanner.PayoutPlan acquiredChange = CashPayoutPlanner.planInternalExchange(mode, paidValue - cost, remainingReserve);
        if (!acquiredChange.success()) return false;
        addCounts(acquiredCounts, acquiredChange.counts());

        // Simulates the drawer and reserve after the swap and refuses an exchange that would leave
        // the drawer needing a full reset anyway.
        long[] projectedDrawerCounts = Arrays.copyOf(drawerCounts, drawerCounts.length);
        subtractCounts(projectedDrawerCounts, paymentPlan.counts());
        addCounts(projectedDrawerCounts, acquiredCounts);
        long[] projectedReserveCounts = Arrays.copyOf(reserveCounts, reserveCounts.length);
        subtractCounts(projectedReserveCounts, acquiredCounts);
        addCounts(projectedReserveCounts, paymentPlan.counts());
        long[] projectedTarget = CashDrawerProfiles.targetForAvailable(projectedReserveCounts, mode, divisor);
        if (requiresFullProfileReset(mode, projectedDrawerCounts, projectedTarget, lowStockThresholdPercent)) return false;
        // Only this final call moves cash; every earlier failure returns false with drawer and
        // reserve untouched.
        return reserve.exchangeDrawerCash(drawer, mode, paymentPlan.counts(), acquiredCounts);
    }

    /**
     * Greedy overpayment from the denomination just before the target down to minIndex, taking
     * enough pieces of each to cover what remains.
     */
    private static CashPayoutPlanner.PayoutPlan largerTenderFor(CurrencyHelper.CurrencyMode mode, long[] eligibleDrawer, int minIndex, int targetIndex, long cost) {
        List<CurrencyHelper.Denomination> denoms = CurrencyHelper.denominationsFor(mode);
        long[] tender = new long[denoms.size()];
        long remaining = cost;
        for (int i = targetIndex - 1; i >= minIndex && remaining > 0L; i--) {
            long available = countAt(eligibleDrawer, i);
            if (available <= 0L) continue;
            long units = denoms.get(i).units();
            // Example: 20 units still owed and an eligible 50-unit piece gives ceil(20/50) = 1
            // piece, paying 50; remaining floors to 0 and the 30 excess is returned as change.
            long needed = ceilDiv(remaining, units);
            long used = Math.min(available, needed);
            tender[i] = used;
            long paid = used > Long.MAX_VALUE / units ? Long.MAX_VALUE : used * units;
            remaining = Math.max(0L, remaining - paid);
        }
        return remaining == 0L ? new CashPayoutPlanner.PayoutPlan(true, tender) : CashPayoutPlanner.PayoutPlan.failure();
    }

    /**
     * Returns a reduced copy, or null when lengths differ or any slot is short; the input arrays
     * are not changed.
     */
    private static long[] subtractAvailable(long[] available, long[] required) {
        if (available == null || required == null || available.length != required.length) return null;
        long[] out = Arrays.copyOf(available, available.length);
        for (int i = 0; i < out.length; i++) {
            long needed = Math.max(0L, required[i]);
            if (out[i] < needed) return null;
            out[i] -= needed;
        }
        return out;
    }

    /**
     * Out-of-range indexes and null arrays read as 0, and negative counts are clamped to 0.
     */
    private static long countAt(long[] values, int index) {
        return values == null || index < 0 || index >= values.length ? 0L : Math.max(0L, values[index]);
    }

    /**
     * Targets of 0 or 1 protect exactly that many; larger targets protect a fifth rounded up, at
     * least 2. Example: target 12 protects 3 and target 3 protects 2.
     */
    private static long protectedMinimum(long targetCount) {
        if (targetCount <= 1L) return Math.max(0L, targetCount);
        return Math.max(2L, (targetCount + 4L) / 5L);
    }

    /**
     * Example: a target of 10 at a 25% threshold gives 2, so 2 or fewer pieces count as low.
     */
    private static long lowBoundary(long targetCount, int lowStockThresholdPercent) {
        return targetCount <= 0L ? 0L : percentFloor(targetCount, Math.max(0, Math.min(100, lowStockThresholdPercent)));
    }

    private static long percentFloor(long value, int percent) {
        if (value <= 0L || percent <= 0) return 0L;
        int safePercent = Math.min(100, percent);
        // Splits the value into hundreds and remainder so the multiply cannot overflow; example:
        // 15% of 1234 is 12*15 + (34*15)/100 = 180 + 5 = 185.
        return (value / 100L) * safePercent + ((value % 100L) * safePercent) / 100L;
    }

    private static long percentCeil(long value, int percent) {
        long floor = percentFloor(value, percent);
        // Adds one only when the remainder part leaves a fraction, since the hundreds part times
        // the percent is always whole; example: 15% of 1234 gives 34*15 = 510, not a multiple of
        // 100, so 186.
        return (value % 100L) * Math.min(100, Math.max(0, percent)) % 100L == 0L ? floor : floor + 1L;
    }

    /**
     * Expects a positive divisor; example: ceilDiv(20, 50) is 0 + 1 = 1.
     */
    private static long ceilDiv(long value, long denom) {
        return value / denom + (value % denom == 0L ? 0L : 1L);
    }

    /**
     * Walks denominations in list order and marks as returned as many pieces as fit inside the
     * current overpayment.
     */
    private static long[] splitRedundantTender(CurrencyHelper.CurrencyMode mode, long[] tenderCounts, long billUnits) {
        long[] returned = new long[tenderCounts.length];
        long remainingPaid = value(mode, tenderCounts);
        List<CurrencyHelper.Denomination> denoms = CurrencyHelper.denominationsFor(mode);
        for (int i = 0; i < tenderCounts.length; i++) {
            long units = denoms.get(i).units();
            // Example: bill 30, list holding a 50-unit then a 20-unit denomination, one of each
            // tendered: the 50 does not fit inside the 40 overpaid, the 20 does, so the 20 is
            // returned and 50 is kept.
            long maxReturn = Math.min(tenderCounts[i], Math.max(0L, (remainingPaid - billUnits) / units));
            if (maxReturn <= 0L) continue;
            returned[i] = maxReturn;
            remainingPaid -= maxReturn * units;
        }
        return returned;
    }

    /**
     * Record components hold the arrays as given, with no copying, so changes to them are seen
     * through the plan.
     */
    public record PurchasePlan(boolean success, long[] returnedTender, long[] acceptedTender, PayoutChoice change) {
        /**
         * Failure carries empty arrays and a failed change under the first divisor.
         */
        public static PurchasePlan failure() { return new PurchasePlan(false, new long[0], new long[0], PayoutChoice.failure(CashDrawerProfiles.DIVISORS[0])); }
    }

    /**
     * Source NONE means either a failed plan or a successful zero payout; success tells them
     * apart.
     */
    public record PayoutChoice(boolean success, PayoutSource source, long[] counts, int profileDivisor) {
        public static PayoutChoice failure(int divisor) { return new PayoutChoice(false, PayoutSource.NONE, new long[0], CashDrawerProfiles.normalizeDivisor(divisor)); }
        /**
         * A zero array of full length keeps downstream count arithmetic aligned with the
         * denomination list.
         */
        public static PayoutChoice empty(CurrencyHelper.CurrencyMode mode, int divisor) { return new PayoutChoice(true, PayoutSource.NONE, new long[CurrencyHelper.denominationsFor(mode).size()], CashDrawerProfiles.normalizeDivisor(divisor)); }
    }

    public enum PayoutSource {
        NONE,
        DRAWER,
        RESERVE
    }
}
