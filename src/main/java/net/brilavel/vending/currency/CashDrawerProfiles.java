/*
 * Works out how many of each denomination a cash drawer should get. It scales the central
 * reserve's counts down by one of four divisors, rounding each result half up. If that gives all
 * zeros, or the reserve holds no more than a twentieth of CashReserveDefaults' total, it uses a
 * fixed per-mode profile instead, capped at what the reserve has. Resetting a drawer and retiring
 * the old one-million profile are both passed to CentralReserveSavedData.
 * LEGACY_ONE_MILLION_DIVISOR is not in DIVISORS, so normalizeDivisor turns it into the first
 * divisor.
 */
package net.brilavel.vending.currency;

public final class CashDrawerProfiles {
    public static final int LEGACY_ONE_MILLION_DIVISOR = 1_000_000;
    /**
     * Ordered from smallest to largest divisor. A smaller divisor gives a bigger share of the
     * reserve, so index 0 is the largest capacity.
     */
    public static final int[] DIVISORS = {
            2_500_000,
            5_000_000,
            10_000_000,
            15_000_000
    };
    /**
     * Each entry pairs with the denomination at the same index; cappedToReserve cuts off or
     * zero-fills the result if the lengths differ from the reserve array.
     */
    private static final long[] DOLLAR_FIXED_PROFILE = {0L, 0L, 0L, 0L, 5L, 10L, 20L, 30L, 30L, 10L, 50L, 20L, 20L, 30L, 25L, 5L, 40L, 5L};
    private static final long[] POUND_FIXED_PROFILE = {0L, 0L, 0L, 0L, 5L, 10L, 20L, 25L, 30L, 10L, 50L, 30L, 30L, 30L, 30L, 10L, 5L, 5L};
    private static final long[] YEN_FIXED_PROFILE = {60L, 40L, 5L, 100L, 50L, 50L, 50L, 50L, 50L, 50L};

    private CashDrawerProfiles() {
    }

    public static int normalizeDivisor(int divisor) {
        for (int candidate : DIVISORS) {
            if (candidate == divisor) {
                return candidate;
            }
        }
        // Any divisor not in the list, including 1,000,000, falls back to 2,500,000.
        return DIVISORS[0];
    }

    public static boolean isLegacyOneMillionProfile(int divisor) {
        return divisor == LEGACY_ONE_MILLION_DIVISOR;
    }

    public static int nextLargerCapacity(int divisor) {
        int current = normalizeDivisor(divisor);
        // Steps one place toward index 0: 10M gives 5M and 15M gives 10M. 2.5M has no smaller
        // neighbour, so it stays 2.5M.
        for (int index = 1; index < DIVISORS.length; index++) {
            if (DIVISORS[index] == current) {
                return DIVISORS[index - 1];
            }
        }
        return DIVISORS[0];
    }

    public static String nameOf(int divisor) {
        return switch (normalizeDivisor(divisor)) {
            case 2_500_000 -> "2.5M";
            case 5_000_000 -> "5M";
            case 10_000_000 -> "10M";
            default -> "15M";
        };
    }

    public static long[] target(CentralReserveSavedData reserve, CurrencyHelper.CurrencyMode mode, int divisor) {
        return targetForAvailable(reserve.reserveCounts(mode), mode, divisor);
    }

    public static long[] targetForAvailable(long[] available, CurrencyHelper.CurrencyMode mode, int divisor) {
        // A null or wrong-length array returns all zeros, skipping the fixed-profile fallback.
        if (available == null || available.length != CurrencyHelper.denominationsFor(mode).size()) {
            return new long[CurrencyHelper.denominationsFor(mode).size()];
        }

        long[] target = new long[available.length];
        int safeDivisor = normalizeDivisor(divisor);
        for (int index = 0; index < available.length; index++) {
            long count = Math.max(0L, available[index]);
            long quotient = count / safeDivisor;
            long remainder = count % safeDivisor;
            // Rounds half up. With 2,500,000 and a count of 3,750,000, the quotient is 1 and the
            // remainder 1,250,000 doubles to 2,500,000, so the target is 2. A count of 1,249,999
            // gives 0.
            target[index] = quotient + (remainder * 2L >= safeDivisor ? 1L : 0L);
        }

        long[] defaults = CashReserveDefaults.forMode(mode);
        if (isEmpty(target) || isAtOrBelowFivePercentOfDefault(available, defaults)) {
            return cappedToReserve(fixedProfile(mode), available);
        }
        return target;
    }

    private static long[] fixedProfile(CurrencyHelper.CurrencyMode mode) {
        return switch (mode) {
            case DOLLAR -> DOLLAR_FIXED_PROFILE;
            case POUND -> POUND_FIXED_PROFILE;
            case YEN -> YEN_FIXED_PROFILE;
        };
    }

    private static boolean isEmpty(long[] counts) {
        for (long count : counts) {
            if (count > 0L) {
                return false;
            }
        }
        return true;
    }

    private static boolean isAtOrBelowFivePercentOfDefault(long[] available, long[] defaults) {
        long availableTotal = total(available);
        long defaultTotal = total(defaults);
        // Five percent is defaultTotal / 20, at least 1. A default total of 1,000 falls back at 50
        // or fewer; a zero default total never does.
        return defaultTotal > 0L && availableTotal <= Math.max(1L, defaultTotal / 20L);
    }

    private static long[] cappedToReserve(long[] requested, long[] available) {
        long[] result = new long[available.length];
        for (int index = 0; index < result.length && index < requested.length; index++) {
            // Each slot gets the smaller of the profile count and the reserve count, with
            // negatives treated as zero.
            result[index] = Math.min(Math.max(0L, requested[index]), Math.max(0L, available[index]));
        }
        return result;
    }

    private static long total(long[] counts) {
        long total = 0L;
        for (long count : counts) {
            total = CurrencyHelper.saturatingAdd(total, Math.max(0L, count));
        }
        return total;
    }

    public static boolean resetToProfile(
            CashDrawer drawer,
            CentralReserveSavedData reserve,
            CurrencyHelper.CurrencyMode mode,
            int divisor
    ) {
        return reserve.resetDrawerToProfile(drawer, mode, divisor);
    }

    public static boolean retireLegacyOneMillionProfile(
            CashDrawer drawer,
            CentralReserveSavedData reserve
    ) {
        return reserve.returnAllDrawersToReserve(drawer);
    }
}
