/*
 * Plans which bill and coin counts pay an exact amount from a drawer whose counts are indexed in
 * CurrencyHelper's denomination order for the mode. Shop change, internal exchange and cashier
 * change all run the bounded depth-first Search, which walks the denominations in list order and
 * fixes a count for each. The plain form tries counts from highest down, so its first match is a
 * compact set; the cashier form reorders counts with seeded preferences to produce alternatives.
 * Cashier change then scores the compact plan and those alternatives and draws one at random among
 * the strongest. Withdrawals use a separate greedy pass with no search.
 */
package net.brilavel.vending.currency;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.brilavel.vending.VendingConfig;

public final class CashPayoutPlanner {

	/**
	 * Upper bound on visits plus count attempts per Search; once it is exceeded the search reports
	 * failure even if an exact payout exists.
	 */
	private static final int MAX_SEARCH_NODES = 12_000;
	/**
	 * Number of seeded alternative searches run per cashier payout, on top of the compact plan.
	 */
	private static final int CASHIER_CANDIDATES = 12;

	private CashPayoutPlanner() {
	}

	/**
	 * Picks a legitimate change note-set from a shop drawer.
	 *
	 * <p>The first pass is deterministic and prefers a compact payout within the
	 * normal per-denomination cap. If that fails, it retries with the emergency
	 * per-denomination cap.</p>
	 */
	public static PayoutPlan planChange(CurrencyHelper.CurrencyMode mode, long amountToReturn,
			long[] availableCounts) {
		// Arrays must have one slot per denomination of the mode; a negative amount or a
		// mismatched array fails before any search.
		if (amountToReturn < 0L || !matches(mode, availableCounts))
			return PayoutPlan.failure();
		if (amountToReturn == 0L)
			return PayoutPlan.empty(mode);

		// Both passes share the item cap and only the per-denomination cap widens; Limits keeps
		// the emergency cap at least the normal one.
		Limits limits = Limits.forMode(mode);
		PayoutPlan normal = solve(mode, amountToReturn, availableCounts,
				limits.maxItems(), limits.normalPerDenomination());
		if (normal.success())
			return normal;

		return solve(mode, amountToReturn, availableCounts,
				limits.maxItems(), limits.emergencyPerDenomination());
	}

	/**
	 * Chooses a replacement bill set for an internal merchant exchange.
	 *
	 * <p>Unlike shop change, the piece limit is not taken from the configured change
	 * limits; it follows the amount in smallest units, bounded by the total number
	 * of available pieces.</p>
	 */
	public static PayoutPlan planInternalExchange(CurrencyHelper.CurrencyMode mode, long value,
			long[] availableCirculation) {
		if (value < 0L || !matches(mode, availableCirculation))
			return PayoutPlan.failure();
		if (value == 0L)
			return PayoutPlan.empty(mode);

		// Negative counts add nothing, and the saturating sum cannot wrap when counts are huge.
		long totalAvailable = 0L;
		for (long count : availableCirculation)
			totalAvailable = CurrencyHelper.saturatingAdd(totalAvailable, Math.max(0L, count));
		if (totalAvailable <= 0L)
			return PayoutPlan.failure();

		List<CurrencyHelper.Denomination> denominations = CurrencyHelper.denominationsFor(mode);
		long smallestUnits = denominations.get(denominations.size() - 1).units();
		// The budget is the number of smallest-unit pieces the value would need, e.g. value 250
		// with a smallest unit of 5 gives 50, but never more than the pieces held and never below
		// 1; the same number also serves as the per-denomination cap.
		long piecesInSmallest = ceilDiv(value, smallestUnits);
		int itemBudget = (int) Math.min(Integer.MAX_VALUE,
				Math.min(totalAvailable, Math.max(1L, piecesInSmallest)));
		return solve(mode, value, availableCirculation, itemBudget, itemBudget);
	}

	/**
	 * Chooses human-looking till change.
	 *
	 * <p>The compact planner result is always a candidate and sets the soft piece cap
	 * for the alternatives. This method then searches several legitimate exact
	 * alternatives and picks one at random among the strong ones, weighted by the
	 * profile's reserve target, branch circulation, current holdings, the cashier
	 * style seed and per-transaction variation.</p>
	 */
	public static PayoutPlan planCashierChange(CurrencyHelper.CurrencyMode mode, long amountToReturn,
			long[] availableCounts, long[] branchCirculationCounts, long[] safeReserveCounts,
			long cashierStyleSeed) {
		if (amountToReturn < 0L || !matches(mode, availableCounts)
				|| !matches(mode, branchCirculationCounts) || !matches(mode, safeReserveCounts))
			return PayoutPlan.failure();
		if (amountToReturn == 0L)
			return PayoutPlan.empty(mode);

		Limits limits = Limits.forMode(mode);
		PayoutPlan compact = solve(mode, amountToReturn, availableCounts,
			limits.maxItems(), limits.normalPerDenomination());
		// If the normal cap yields nothing, the emergency cap is used both for the compact plan
		// and for every alternative search below.
		boolean emergency = !compact.success();
		int maxPerDenomination = emergency
			? limits.emergencyPerDenomination() : limits.normalPerDenomination();
		if (emergency)
			compact = solve(mode, amountToReturn, availableCounts,
				limits.maxItems(), maxPerDenomination);
		if (!compact.success())
			return PayoutPlan.failure();

		// Alternatives may use more pieces than the compact plan, but only up to this soft cap.
		int softItemCap = humanItemCap(compact.totalPieces(), limits.maxItems());
		// Each call draws fresh randomness mixed with the cashier seed, so the same cashier and
		// amount can get different change from call to call.
		long transactionSeed = mix(cashierStyleSeed ^ ThreadLocalRandom.current().nextLong());
		CashierPreferences preferences = preferences(availableCounts, branchCirculationCounts,
			safeReserveCounts, cashierStyleSeed, transactionSeed);
		List<PayoutPlan> candidates = new ArrayList<>(CASHIER_CANDIDATES + 1);
		// The compact plan goes in first, so index 0 is always the compact plan, which the picker
		// falls back to.
		addDistinct(candidates, compact);

		for (int i = 0; i < CASHIER_CANDIDATES; i++) {
			// Each attempt gets its own seed from the transaction seed plus a fixed odd step times
			// the attempt number; searches that fail or repeat an existing set add nothing.
			long candidateSeed = mix(transactionSeed + 0x9e3779b97f4a7c15L * (i + 1L));
			Search search = new Search(mode, amountToReturn, availableCounts, softItemCap,
				maxPerDenomination, preferences.combined(), candidateSeed);
			if (search.solve())
				addDistinct(candidates, new PayoutPlan(true, search.result));
		}

		// The best score sets the threshold for the random draw.
		double bestScore = Double.NEGATIVE_INFINITY;
		for (PayoutPlan candidate : candidates)
			bestScore = Math.max(bestScore, cashierScore(candidate, compact.totalPieces(), softItemCap, preferences));

		return pickRandomStrongCandidate(candidates, compact.totalPieces(), softItemCap,
			preferences, bestScore, transactionSeed);
	}

	/**
	 * Compact ATM withdrawal planning.
	 *
	 * <p>Greedy, largest denomination first, instead of the recursive search used
	 * for vending/till change. Fails when the amount cannot be paid exactly or the
	 * payout would exceed the configured piece cap.</p>
	 */
	public static PayoutPlan planCompactWithdrawal(CurrencyHelper.CurrencyMode mode,
			long amountToDispense, long[] availableCounts) {
		if (amountToDispense < 0L || !matches(mode, availableCounts))
			return PayoutPlan.failure();

		// Counts start at zero, so an amount of 0 returns success with an all-zero set.
		long[] counts = new long[availableCounts.length];
		long remaining = amountToDispense;
		long totalPieces = 0L;
		long safetyCap = Math.max(1, VendingConfig.ATM_MAX_COMPACT_WITHDRAWAL_PIECES.get());
		List<CurrencyHelper.Denomination> denominations = CurrencyHelper.denominationsFor(mode);
		for (int i = 0; i < denominations.size(); i++) {
			long value = denominations.get(i).units();
			long usable = Math.max(0L, availableCounts[i]);
			// Takes as many of each unit as fit with no backtracking, so an amount that only a
			// different mix could pay ends in failure.
			long maxUsefulAtThisDenomination = remaining / value;
			long use = Math.min(usable, maxUsefulAtThisDenomination);
			counts[i] = use;
			remaining -= use * value;
			// Compared as a difference rather than a sum, so the piece total cannot overflow
			// before the cap check.
			if (use > safetyCap - totalPieces)
				return PayoutPlan.failure();
			totalPieces += use;
		}
		return remaining == 0L ? new PayoutPlan(true, counts) : PayoutPlan.failure();
	}

	/**
	 * Allows four extra pieces or two and a half times the fewest, whichever is more, within the
	 * hard cap: 3 fewest gives max(7, 8) = 8, and 1 fewest gives max(5, 3) = 5.
	 */
	private static int humanItemCap(long fewestPieces, int hardCap) {
		long humanCap = Math.max(fewestPieces + 4L, (long) Math.ceil(fewestPieces * 2.5D));
		return (int) Math.max(1L, Math.min(hardCap, humanCap));
	}

	/**
	 * Compares count contents, since PayoutPlan's record equality would compare array references.
	 */
	private static void addDistinct(List<PayoutPlan> candidates, PayoutPlan plan) {
		for (PayoutPlan existing : candidates)
			if (java.util.Arrays.equals(existing.counts(), plan.counts()))
				return;
		candidates.add(plan);
	}

	private static CashierPreferences preferences(long[] available, long[] circulation, long[] reserve,
			long styleSeed, long transactionSeed) {
		// Maxima start at 1, so the divisions and the log below never divide by zero.
		double maxCirculation = 1D;
		double maxAvailable = 1D;
		for (int i = 0; i < available.length; i++) {
			maxCirculation = Math.max(maxCirculation, Math.max(0L, circulation[i]));
			maxAvailable = Math.max(maxAvailable, Math.max(0L, available[i]));
		}
		double logMaxAvailable = Math.log1p(maxAvailable);
		double[] circulationPreference = new double[available.length];
		double[] availabilityPreference = new double[available.length];
		double[] personalityNoise = new double[available.length];
		double[] combined = new double[available.length];
		for (int i = 0; i < combined.length; i++) {
			// Circulation is scaled to [0, 1] against the largest branch count.
			double circulationScore = Math.max(0L, circulation[i]) / Math.max(1D, maxCirculation);
			// The reserve score reaches 1 once holdings meet the reserve target, which counts as
			// at least 1; e.g. 6 held against a target of 12 gives 0.5.
			double reserveTarget = Math.max(1D, Math.max(0L, reserve[i]));
			double reserveScore = Math.min(1D, Math.max(0L, available[i]) / reserveTarget);
			// Log scaling keeps a huge stock of one denomination from dominating the others.
			double outstandingScore = Math.log1p(Math.max(0L, available[i])) / logMaxAvailable;
			circulationPreference[i] = circulationScore;
			availabilityPreference[i] = reserveScore * 0.75D + outstandingScore * 0.25D;
			double denominationSeed = signedUnit(mix(styleSeed + i * 0x9e3779b97f4a7c15L));
			double transactionNoise = signedUnit(mix(transactionSeed + i * -3335678366873096957L));
			// Averages a fixed per-denomination style value and a per-transaction value, each
			// mapped into [0, 1).
			personalityNoise[i] = ((denominationSeed + 1D) * 0.5D
				+ (transactionNoise + 1D) * 0.5D) * 0.5D;
			// Each part lies in [0, 1], so the combined preference that steers the count order
			// lies in [0, 3].
			combined[i] = circulationPreference[i] + availabilityPreference[i] + personalityNoise[i];
		}
		return new CashierPreferences(circulationPreference, availabilityPreference,
			personalityNoise, combined);
	}

	/**
	 * Averages each preference per piece, so a plan is not rewarded merely for having more pieces,
	 * then adds a bonus for staying near the compact piece count.
	 */
	private static double cashierScore(PayoutPlan plan, long compactFloor, int softItemCap,
			CashierPreferences preferences) {
		long pieces = plan.totalPieces();
		double circulationScore = 0D;
		double availabilityScore = 0D;
		double personalityScore = 0D;
		for (int i = 0; i < plan.counts().length; i++) {
			long count = plan.counts()[i];
			if (count <= 0L)
				continue;
			circulationScore += count * preferences.circulationPreference()[i];
			availabilityScore += count * preferences.availabilityPreference()[i];
			personalityScore += count * preferences.personalityNoise()[i];
		}

		double itemWindow = Math.max(1D, softItemCap - compactFloor);
		// The bonus is 1 at the compact count and falls linearly to 0 at the soft cap; with
		// compact 3 and cap 8, a 5-piece plan gets 1 - 2/5 = 0.6.
		double exactMoneyPreference = 1D - Math.min(1D,
			Math.max(0D, pieces - compactFloor) / itemWindow);
		return circulationScore / Math.max(1L, pieces)
			+ availabilityScore / Math.max(1L, pieces)
			+ personalityScore / Math.max(1L, pieces)
			+ exactMoneyPreference;
	}

	private static PayoutPlan pickRandomStrongCandidate(List<PayoutPlan> candidates, long compactFloor,
			int softItemCap, CashierPreferences preferences, double bestScore, long transactionSeed) {
		// Only candidates scoring at least 80 percent of the best enter a draw weighted by score.
		double floor = bestScore * 0.80D;
		double totalWeight = 0D;
		for (PayoutPlan candidate : candidates) {
			double score = cashierScore(candidate, compactFloor, softItemCap, preferences);
			if (score >= floor)
				totalWeight += score;
		}
		// With no positive weight, the compact plan at index 0 is returned.
		if (totalWeight <= 0D)
			return candidates.get(0);

		// Subtracts scores from a seeded point in [0, totalWeight) until it reaches zero;
		// lastStrong covers rounding that leaves a small remainder.
		double selected = unit(mix(transactionSeed ^ 0x94d049bb133111ebL)) * totalWeight;
		PayoutPlan lastStrong = candidates.get(0);
		for (PayoutPlan candidate : candidates) {
			double score = cashierScore(candidate, compactFloor, softItemCap, preferences);
			if (score < floor)
				continue;
			lastStrong = candidate;
			selected -= score;
			if (selected <= 0D)
				return candidate;
		}
		return lastStrong;
	}

	/**
	 * Without preferences, Search tries counts from highest to lowest, which makes its first match
	 * the compact one.
	 */
	private static PayoutPlan solve(CurrencyHelper.CurrencyMode mode, long amountToReturn,
			long[] availableCounts, int maxItems, int maxPerDenomination) {
		Search search = new Search(mode, amountToReturn, availableCounts, maxItems, maxPerDenomination, null, 0L);
		return search.solve() ? new PayoutPlan(true, search.result) : PayoutPlan.failure();
	}

	private static boolean matches(CurrencyHelper.CurrencyMode mode, long[] arr) {
		return arr != null && arr.length == CurrencyHelper.denominationsFor(mode).size();
	}

	/**
	 * Rounds up for positive operands, e.g. 7 and 3 give 3.
	 */
	private static long ceilDiv(long numerator, long denominator) {
		return numerator / denominator + (numerator % denominator == 0L ? 0L : 1L);
	}

	/**
	 * Scrambles all 64 bits so nearby seeds give unrelated outputs, while the same input always
	 * gives the same output.
	 */
	private static long mix(long x) {
		x ^= (x >>> 33);
		x *= 0xff51afd7ed558ccdL;
		x ^= (x >>> 33);
		x *= 0xc4ceb9fe1a85ec53L;
		return x ^ (x >>> 33);
	}

	/**
	 * Keeps the top 53 bits as a fraction in [0, 1) and maps it to [-1, 1).
	 */
	private static double signedUnit(long seed) {
		return ((seed >>> 11) * (1.0D / (1L << 53))) * 2.0D - 1.0D;
	}

	private static double unit(long seed) {
		return (seed >>> 11) * (1.0D / (1L << 53));
	}

	/**
	 * Yen has its own config keys; every other mode reads the shared dollar/pound keys.
	 */
	private record Limits(int maxItems, int normalPerDenomination,
			int emergencyPerDenomination) {
		static Limits forMode(CurrencyHelper.CurrencyMode mode) {
			if (mode == CurrencyHelper.CurrencyMode.YEN) {
				int normal = VendingConfig.YEN_NORMAL_MAX_PER_DENOMINATION.get();
				return new Limits(
						VendingConfig.YEN_MAX_CHANGE_ITEMS.get(),
						normal,
						Math.max(normal, VendingConfig.YEN_EMERGENCY_MAX_PER_DENOMINATION.get())
				);
			}

			int normal = VendingConfig.DOLLAR_POUND_NORMAL_MAX_PER_DENOMINATION.get();
			return new Limits(
					VendingConfig.DOLLAR_POUND_MAX_CHANGE_ITEMS.get(),
					normal,
					Math.max(normal, VendingConfig.DOLLAR_POUND_EMERGENCY_MAX_PER_DENOMINATION.get())
			);
		}
	}

	/**
	 * counts is indexed by denomination order; a failure carries an empty array, so its
	 * totalPieces is 0.
	 */
	public record PayoutPlan(boolean success, long[] counts) {
		public static PayoutPlan failure() {
			return new PayoutPlan(false, new long[0]);
		}

		public static PayoutPlan empty(CurrencyHelper.CurrencyMode mode) {
			return new PayoutPlan(true, new long[CurrencyHelper.denominationsFor(mode).size()]);
		}

		public long totalPieces() {
			long total = 0;
			for (long count : counts)
				total += count;
			return total;
		}
	}

	private record CashierPreferences(double[] circulationPreference,
			double[] availabilityPreference, double[] personalityNoise,
			double[] combined) {
	}

	/**
	 * Depth-first search over the denominations in list order that fixes a count for each; working
	 * holds the counts of the current branch, and result holds the first exact match.
	 */
	private static final class Search {
		private final List<CurrencyHelper.Denomination> denominations;
		private final long[] available;
		private final long[] working;
		private final int maxItems;
		private final int maxPerDenomination;
		private final double[] preferences;
		private final long candidateSeed;
		private final long remainingAtStart;
		/**
		 * For each index, the value payable from that index onward under the per-denomination cap,
		 * and the gcd of those units, both used to prune dead branches early.
		 */
		private final long[] suffixAvailableValue;
		private final long[] suffixUnitGcd;
		private final int[][] preferredCountOrders;
		private long nodes;
		private long[] result;

		private Search(CurrencyHelper.CurrencyMode mode, long amountToReturn, long[] availableCounts,
				int maxItems, int maxPerDenomination, double[] preferences, long candidateSeed) {
			this.denominations = CurrencyHelper.denominationsFor(mode);
			this.available = java.util.Arrays.copyOf(availableCounts, availableCounts.length);
			this.working = new long[availableCounts.length];
			this.maxItems = Math.max(1, maxItems);
			this.maxPerDenomination = Math.max(1, maxPerDenomination);
			this.preferences = preferences;
			this.candidateSeed = candidateSeed;
			this.remainingAtStart = amountToReturn;
			this.suffixAvailableValue = new long[availableCounts.length];
			this.suffixUnitGcd = new long[availableCounts.length];
			long valueSum = 0L;
			long gcd = 0L;
			// Builds the suffix tables from the end, saturating at Long.MAX_VALUE instead of
			// overflowing.
			for (int i = availableCounts.length - 1; i >= 0; i--) {
				long unit = denominations.get(i).units();
				long usable = Math.min(Math.max(0L, availableCounts[i]), this.maxPerDenomination);
				long denominationValue = usable > Long.MAX_VALUE / unit
					? Long.MAX_VALUE : usable * unit;
				valueSum = CurrencyHelper.saturatingAdd(valueSum, denominationValue);
				gcd = gcd(gcd, unit);
				suffixAvailableValue[i] = valueSum;
				suffixUnitGcd[i] = gcd;
			}
			this.preferredCountOrders = preferences == null ? null : buildPreferredCountOrders();
		}

		private boolean solve() {
			return visit(0, remainingAtStart, maxItems);
		}

		private boolean visit(int index, long remaining, int piecesLeft) {
			// The node count is shared across the whole search, so one expensive branch can end
			// it.
			if (++nodes > MAX_SEARCH_NODES)
				return false;
			// Copies the counts because working keeps changing as the search backs out.
			if (remaining == 0L) {
				result = java.util.Arrays.copyOf(working, working.length);
				return true;
			}
			if (index >= denominations.size() || piecesLeft <= 0)
				return false;
			long value = denominations.get(index).units();
			// Prunes when the rest cannot cover the amount, when the remainder is not a multiple
			// of the remaining units' gcd (gcd 10 rejects 25), or when even pieces of this unit
			// would exceed the piece budget.
			if (remaining > suffixAvailableValue[index]
					|| remaining % suffixUnitGcd[index] != 0L
					|| ceilDiv(remaining, value) > piecesLeft)
				return false;

			long avail = Math.max(0L, available[index]);
			// The count here is bounded by the cap, the holdings, the pieces left and how many
			// pieces fit in the remainder.
			int maxUseful = (int) Math.min(Math.min(maxPerDenomination, avail),
					Math.min(piecesLeft, remaining / value));
			if (preferences == null) {
				// Highest count first, so the first match uses as many large pieces as possible.
				for (int count = maxUseful; count >= 0; count--) {
					if (++nodes > MAX_SEARCH_NODES)
						return false;
					if (tryCount(index, remaining, piecesLeft, count))
						return true;
				}
			} else {
				// The precomputed order ranks every count up to the cap; counts above this
				// branch's bound are skipped but still use nodes.
				for (int count : preferredCountOrders[index]) {
					if (++nodes > MAX_SEARCH_NODES)
						return false;
					if (count <= maxUseful && tryCount(index, remaining, piecesLeft, count))
						return true;
				}
			}
			// Resets this slot on failure, so a result copied higher in the recursion keeps no
			// stale counts from abandoned branches.
			working[index] = 0;
			return false;
		}

		private boolean tryCount(int index, long remaining, int piecesLeft, int count) {
			long value = denominations.get(index).units();
			long next = remaining - count * value;
			if (next < 0L)
				return false;
			if (index + 1 < denominations.size()) {
				long lastValue = denominations.get(denominations.size() - 1).units();
				int piecesLeftAfter = piecesLeft - count;
				// Rejects the count if the next unit cannot cover the rest within the pieces that
				// remain.
				if (next > 0L && ceilDiv(next, denominations.get(index + 1).units()) > piecesLeftAfter)
					return false;
				// A remainder that is not a multiple of the last unit can never be paid exactly.
				if (next % lastValue != 0L)
					return false;
			}
			working[index] = count;
			return visit(index + 1, next, piecesLeft - count);
		}

		/**
		 * Sorts the counts 0..max for each denomination by descending countChoiceScore with an
		 * insertion sort; the scores are fixed for a given seed, so rescoring during comparisons
		 * stays consistent.
		 */
		private int[][] buildPreferredCountOrders() {
			int[][] orders = new int[denominations.size()][];
			for (int i = 0; i < denominations.size(); i++) {
				int max = (int) Math.min(Math.min(maxPerDenomination, Math.max(0L, available[i])), maxItems);
				int[] order = new int[max + 1];
				for (int count = 0; count <= max; count++)
					order[count] = count;
				for (int j = 1; j < order.length; j++) {
					int count = order[j];
					double score = countChoiceScore(i, count);
					int k = j - 1;
					while (k >= 0 && score > countChoiceScore(i, order[k])) {
						order[k + 1] = order[k];
						k--;
					}
					order[k + 1] = count;
				}
				orders[i] = order;
			}
			return orders;
		}

		private double countChoiceScore(int index, int count) {
			if (count == 0)
				return -0.10D;
			double tieNoise = signedUnit(mix(candidateSeed + index * 0x9e3779b97f4a7c15L
				+ count * -3335678366873096957L));
			// A linear term favours preferred denominations, a quadratic penalty keeps single
			// counts small, and noise adds up to ±1.10; e.g. preference 2.0 and count 2 give 1.6 -
			// 0.64 = 0.96 before noise, above the fixed -0.10 for count 0.
			return count * (preferences[index] - 1.20D) - count * count * 0.16D + tieNoise * 1.10D;
		}

		/**
		 * Euclid's algorithm; starting from 0, it returns the first unit itself.
		 */
		private static long gcd(long a, long b) {
			while (b != 0L) {
				long next = a % b;
				a = b;
				b = next;
			}
			return Math.abs(a);
		}
	}
}
