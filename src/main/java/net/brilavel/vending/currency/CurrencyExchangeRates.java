/*
 * Converts amounts between the DOLLAR, POUND and YEN currency modes by turning the source amount
 * into dollars and then into the target mode, using BigDecimal so large long amounts keep their
 * precision. The rates come from one of three places, chosen by the Level: the server's saved
 * data, the snapshot synced to the client, or the config defaults. Each public conversion has an
 * overload that takes a Level and one that uses only config rates, and both call the same private
 * method. convertFloor rounds the target amount down, sourceUnitsForTarget rounds the needed
 * source amount up, and both cap at Long.MAX_VALUE.
 */
package net.brilavel.vending.currency;

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class CurrencyExchangeRates {
    /**
     * Upper limit used by capped and convertFareRateUnits when a result is too large for a long.
     */
    private static final BigDecimal MAX_LONG = BigDecimal.valueOf(Long.MAX_VALUE);
    /**
     * Dollar units per dollar as a BigDecimal, used as the divisor and multiplier for DOLLAR in
     * the two helpers below.
     */
    private static final BigDecimal DOLLAR_UNITS = BigDecimal.valueOf(CurrencyHelper.UNITS_PER_DOLLAR);

    private CurrencyExchangeRates() {
    }

    /**
     * The compact constructor rejects zero or negative rates, which keeps the divisions in
     * dollarsFromRateUnits and yenPerPound from dividing by zero.
     */
    public record Rates(long yenPerDollar, long poundUnitsPerDollar) {
        public Rates {
            if (yenPerDollar <= 0L || poundUnitsPerDollar <= 0L) {
                throw new IllegalArgumentException("Exchange rates must be positive");
            }
        }

        public double poundsPerDollar() {
            // Divides the stored integer by 2000, so a value of 1600 gives 0.8.
            return poundUnitsPerDollar / 2000.0;
        }

        public double yenPerPound() {
            // With 150 yen per dollar and 1600 pound units per dollar, this is 150 / 0.8 = 187.5.
            return yenPerDollar / poundsPerDollar();
        }
    }

    public static Rates configRates() {
        return new Rates(ExchangeRateSavedData.configYenPerDollar(), ExchangeRateSavedData.configPoundUnitsPerDollar());
    }

    /**
     * ServerLevel is checked before isClientSide. A null level, or one that is neither a server
     * level nor client side, falls back to config rates.
     */
    public static Rates rates(Level level) {
        if (level instanceof ServerLevel serverLevel) {
            return ExchangeRateSavedData.get(serverLevel).snapshot();
        }
        if (level != null && level.isClientSide) {
            return ExchangeRateClientState.snapshot().rates();
        }
        return configRates();
    }

    /**
     * The overloads without a Level always use config rates and ignore any rates saved for a
     * world.
     */
    public static double yenPerDollar() {
        return configRates().yenPerDollar();
    }

    public static double yenPerDollar(Level level) {
        return rates(level).yenPerDollar();
    }

    public static double poundsPerDollar() {
        return configRates().poundsPerDollar();
    }

    public static double poundsPerDollar(Level level) {
        return rates(level).poundsPerDollar();
    }

    public static double yenPerPound() {
        return configRates().yenPerPound();
    }

    public static double yenPerPound(Level level) {
        return rates(level).yenPerPound();
    }

    public static long convertFloor(CurrencyHelper.CurrencyMode sourceMode, CurrencyHelper.CurrencyMode targetMode, long sourceUnits) {
        return convertFloor(configRates(), sourceMode, targetMode, sourceUnits);
    }

    public static long convertFloor(Level level, CurrencyHelper.CurrencyMode sourceMode, CurrencyHelper.CurrencyMode targetMode, long sourceUnits) {
        return convertFloor(rates(level), sourceMode, targetMode, sourceUnits);
    }

    public static long sourceUnitsForTarget(CurrencyHelper.CurrencyMode sourceMode, CurrencyHelper.CurrencyMode targetMode, long targetUnits) {
        return sourceUnitsForTarget(configRates(), sourceMode, targetMode, targetUnits);
    }

    public static long sourceUnitsForTarget(Level level, CurrencyHelper.CurrencyMode sourceMode, CurrencyHelper.CurrencyMode targetMode, long targetUnits) {
        return sourceUnitsForTarget(rates(level), sourceMode, targetMode, targetUnits);
    }

    public static double convertFareRateUnits(CurrencyHelper.CurrencyMode sourceMode, CurrencyHelper.CurrencyMode targetMode, double sourceRateUnits) {
        return convertFareRateUnits(configRates(), sourceMode, targetMode, sourceRateUnits);
    }

    public static double convertFareRateUnits(Level level, CurrencyHelper.CurrencyMode sourceMode, CurrencyHelper.CurrencyMode targetMode, double sourceRateUnits) {
        return convertFareRateUnits(rates(level), sourceMode, targetMode, sourceRateUnits);
    }

    /**
     * With 150 yen and 1600 pound units per dollar, 300 yen becomes 300 / 150 = 2 dollars and then
     * 2 * 1600 = 3200 pound units. That is truncated to a whole number and passed through
     * floorToSmallest for POUND. A zero or negative input gives 0.
     */
    private static long convertFloor(Rates rates, CurrencyHelper.CurrencyMode sourceMode, CurrencyHelper.CurrencyMode targetMode, long sourceUnits) {
        if (sourceUnits <= 0L) {
            return 0L;
        }
        if (sourceMode == targetMode) {
            // The same mode skips the dollar step but still goes through floorToSmallest.
            return CurrencyHelper.floorToSmallest(sourceUnits, targetMode);
        }
        BigDecimal targetUnits = unitsFromDollars(rates, targetMode, dollarsFromUnits(rates, sourceMode, sourceUnits));
        return CurrencyHelper.floorToSmallest(capped(targetUnits, RoundingMode.DOWN), targetMode);
    }

    /**
     * At the same rates, getting 100 pound units from yen needs 100 / 1600 = 0.0625 dollars, then
     * 0.0625 * 150 = 9.375 yen. That is raised to 10 and passed through ceilToSmallest for YEN.
     */
    private static long sourceUnitsForTarget(Rates rates, CurrencyHelper.CurrencyMode sourceMode, CurrencyHelper.CurrencyMode targetMode, long targetUnits) {
        if (targetUnits <= 0L) {
            return 0L;
        }
        if (sourceMode == targetMode) {
            return CurrencyHelper.ceilToSmallest(targetUnits, sourceMode);
        }
        BigDecimal sourceUnits = unitsFromDollars(rates, sourceMode, dollarsFromUnits(rates, targetMode, targetUnits));
        return CurrencyHelper.ceilToSmallest(capped(sourceUnits, RoundingMode.CEILING), sourceMode);
    }

    private static double convertFareRateUnits(Rates rates, CurrencyHelper.CurrencyMode sourceMode, CurrencyHelper.CurrencyMode targetMode, double sourceRateUnits) {
        // NaN, infinities, zero and negative rates all return 0.
        if (!Double.isFinite(sourceRateUnits) || sourceRateUnits <= 0.0D) {
            return 0.0D;
        }
        if (sourceMode == targetMode) {
            // The same mode returns the input unchanged, with no rounding.
            return sourceRateUnits;
        }
        BigDecimal targetUnits = unitsFromDollars(rates, targetMode, dollarsFromRateUnits(rates, sourceMode, BigDecimal.valueOf(sourceRateUnits)));
        // The result keeps its fraction as a double. Anything above the long range becomes
        // Long.MAX_VALUE.
        return targetUnits.compareTo(MAX_LONG) > 0 ? Long.MAX_VALUE : Math.max(0.0D, targetUnits.doubleValue());
    }

    private static BigDecimal dollarsFromUnits(Rates rates, CurrencyHelper.CurrencyMode mode, long units) {
        return dollarsFromRateUnits(rates, mode, BigDecimal.valueOf(units));
    }

    /**
     * The quotient is cut to 16 decimal places with no rounding up, so the dollar value can be a
     * little below the exact quotient.
     */
    private static BigDecimal dollarsFromRateUnits(Rates rates, CurrencyHelper.CurrencyMode mode, BigDecimal amount) {
        return switch (mode) {
            case DOLLAR -> amount.divide(DOLLAR_UNITS, 16, RoundingMode.DOWN);
            case POUND -> amount.divide(BigDecimal.valueOf(rates.poundUnitsPerDollar()), 16, RoundingMode.DOWN);
            case YEN -> amount.divide(BigDecimal.valueOf(rates.yenPerDollar()), 16, RoundingMode.DOWN);
        };
    }

    private static BigDecimal unitsFromDollars(Rates rates, CurrencyHelper.CurrencyMode mode, BigDecimal dollars) {
        return switch (mode) {
            case DOLLAR -> dollars.multiply(DOLLAR_UNITS);
            case POUND -> dollars.multiply(BigDecimal.valueOf(rates.poundUnitsPerDollar()));
            case YEN -> dollars.multiply(BigDecimal.valueOf(rates.yenPerDollar()));
        };
    }

    /**
     * The value is rounded to a whole number in the given mode. Anything above Long.MAX_VALUE is
     * clamped to it, and anything negative becomes 0.
     */
    private static long capped(BigDecimal value, RoundingMode roundingMode) {
        BigDecimal whole = value.setScale(0, roundingMode);
        return whole.compareTo(MAX_LONG) > 0 ? Long.MAX_VALUE : Math.max(0L, whole.longValue());
    }
}
