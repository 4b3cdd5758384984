/*
 * Converts between long amounts of internal units and the text and item forms of three currency
 * modes. It parses and validates typed prices and finer-grained TeleStation fares, formats amounts
 * for display and for editable fields, and moves real currency items. currentMode reads the config
 * on every call, so results follow config changes. Payment runs availableMoney, then
 * selectedPayment (an exact subset-sum search or a greedy fallback), then shrinks the chosen
 * inventory stacks; change goes the other way through the greedy makeChange and giveChange.
 * Denomination lists run largest first, and their items, per-mode arrays and item-to-value maps
 * are resolved lazily and cached in shared concurrent maps.
 */
package net.brilavel.vending.currency;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.brilavel.vending.VendingConfig;

/**
 * Central currency layer for the mod.
 *
 * All machine trade/storage/income values are measured in internal units.
 * Dollar mode treats 2,000 units as one dollar, Yen mode treats one
 * unit as one Yen, and Pound mode treats 10 units as one penny.
 */
public class CurrencyHelper {
    /**
     * Namespace for every Denomination item lookup; an id missing under it resolves to Items.AIR.
     */
    public static final String CURRENCY_MOD_ID = "speakepieeconomy";
    /**
     * Units per dollar, so one cent is 20 units and the half-cent step returned by smallestUnit is
     * 10 units.
     */
    public static final long UNITS_PER_DOLLAR = 2_000L;
    public static final long YEN_PER_DOLLAR = 2_000L;
    /**
     * Pre-decimal pounds: 10 shillings × 20 pence = 200 pence per pound, and each penny is 10
     * units (smallestUnit), so one pound is 2,000 units and one shilling 200.
     */
    public static final long PENCE_PER_POUND = 200L;
    public static final long SHILLINGS_PER_POUND = 10L;
    public static final long PENCE_PER_SHILLING = 20L;
    /**
     * Upper bound on stacks in a single change list; makeChange returns an empty list past it, and
     * maxEfficientChangeAmount sizes its limit from it.
     */
    private static final int MAX_CHANGE_STACKS = 2048;

    /**
     * Limits for the exact payment search in selectedPayment: the target may be at most 200,000
     * units, and target × number of individual items at most 20,000,000, otherwise greedyPayment
     * is used. The first bounds the three DP arrays, the second the inner loop count.
     */
    private static final int MAX_PAYMENT_DP_CAP = 200_000;
    private static final long MAX_PAYMENT_DP_WORK = 20_000_000L;

    /**
     * Typed-price shapes are checked while the user is still typing, so partial input such as
     * "12." or an empty string matches; dollars allow up to three decimals because a half cent is
     * the smallest step.
     */
    private static final Pattern DOLLAR_INPUT = Pattern.compile("\\d*(?:\\.\\d{0,3})?");
    private static final Pattern YEN_INPUT = Pattern.compile("\\d*");
    /**
     * Pound input is pounds.shillings.pence: any pounds digits, one shillings digit, and pence
     * starting with 0 or 1 plus an optional second digit, e.g. "1.6.05"; each part may still be
     * empty mid-typing.
     */
    private static final Pattern POUND_INPUT = Pattern
            .compile("\\d*(?:\\.\\d?)?(?:\\.(?:[01]\\d?)?)?");
    /**
     * Fare patterns allow finer precision than prices: pound pence take up to four digits (two
     * whole pence plus hundredths), dollar fares four decimals and yen fares one.
     */
    private static final Pattern POUND_TELESTATION_FARE_INPUT = Pattern
            .compile("\\d*(?:\\.\\d?)?(?:\\.(?:[01]\\d{0,3})?)?");
    private static final Pattern DOLLAR_TELESTATION_FARE_INPUT = Pattern
            .compile("\\d*(?:\\.\\d{0,4})?");
    private static final Pattern YEN_TELESTATION_FARE_INPUT = Pattern
            .compile("\\d*(?:\\.\\d{0,1})?");

    /**
     * All formats use US symbols, so grouping is ',' and the decimal point '.' whatever the server
     * locale; the parsers rely on this when they strip commas.
     */
    private static final DecimalFormat DOLLAR_FORMAT = new DecimalFormat(
            "#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
    private static final DecimalFormat DOLLAR_HALF_CENT_FORMAT = new DecimalFormat(
            "#,##0.000", DecimalFormatSymbols.getInstance(Locale.US));
    private static final DecimalFormat RAW_DOLLAR_FORMAT = new DecimalFormat(
            "0.00", DecimalFormatSymbols.getInstance(Locale.US));
    private static final DecimalFormat RAW_DOLLAR_HALF_CENT_FORMAT = new DecimalFormat(
            "0.000", DecimalFormatSymbols.getInstance(Locale.US));
    private static final DecimalFormat YEN_FORMAT = new DecimalFormat(
            "#,##0", DecimalFormatSymbols.getInstance(Locale.US));
    private static final DecimalFormat RAW_YEN_FORMAT = new DecimalFormat("0",
            DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * Fare formats use optional '#' digits, so trailing zeros are dropped: 1.2000 prints as "1.2"
     * and 100.0 yen as "100".
     */
    private static final DecimalFormat RAW_TELESTATION_FARE_FORMAT = new DecimalFormat(
            "0.####", DecimalFormatSymbols.getInstance(Locale.US));
    private static final DecimalFormat RAW_YEN_TELESTATION_FARE_FORMAT = new DecimalFormat(
            "0.#", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * Ceiling used to reject parsed BigDecimal amounts before they are narrowed to long or double.
     */
    private static final BigDecimal MAX_LONG_DECIMAL = BigDecimal
            .valueOf(Long.MAX_VALUE);

    /**
     * Array copy of the mode's denomination list, created once per mode and cached; it keeps the
     * largest-first order that exactSingleTradeStack and maxEfficientChangeAmount rely on.
     */
    private static Denomination[] denominations(CurrencyMode mode) {
        return DENOMINATION_ARRAYS.computeIfAbsent(mode, currentMode -> switch (currentMode) {
            case DOLLAR -> DOLLAR_DENOMINATIONS.toArray(new Denomination[0]);
            case YEN -> YEN_DENOMINATIONS.toArray(new Denomination[0]);
            case POUND -> POUND_DENOMINATIONS.toArray(new Denomination[0]);
        });
    }

    /**
     * As with every boolean overload in this class, true selects yen and false dollars; pounds
     * cannot be reached through it.
     */
    private static Denomination[] denominations(boolean useYen) {
        return denominations(useYen ? CurrencyMode.YEN : CurrencyMode.DOLLAR);
    }

    /**
     * Ordered largest first: makeChange's greedy walk depends on this, and makeStacks and
     * countsFor use these positions as array indices. Values are in internal units, so the half
     * cent at 10 units is the smallest dollar item.
     */
    private static final List<Denomination> DOLLAR_DENOMINATIONS = List.of(
            new Denomination("one_hundred_thousand_dollars", 200_000_000L),
            new Denomination("ten_thousand_dollars", 20_000_000L),
            new Denomination("one_thousand_dollars", 2_000_000L),
            new Denomination("five_hundred_dollars", 1_000_000L),
            new Denomination("one_hundred_dollars", 200_000L),
            new Denomination("fifty_dollars", 100_000L),
            new Denomination("twenty_dollars", 40_000L),
            new Denomination("ten_dollars", 20_000L),
            new Denomination("five_dollars", 10_000L),
            new Denomination("two_dollars", 4_000L),
            new Denomination("one_dollar", 2_000L),
            new Denomination("fifty_cents", 1_000L),
            new Denomination("twenty_five_cents", 500L),
            new Denomination("ten_cents", 200L),
            new Denomination("five_cents", 100L),
            new Denomination("two_cents", 40L),
            new Denomination("one_cent", 20L),
            new Denomination("half_cent", 10L));
    /**
     * Yen values equal their face value because one unit is one yen; the one-yen coin leaves no
     * remainder, so only the stack limit can make yen change fail.
     */
    private static final List<Denomination> YEN_DENOMINATIONS = List.of(
            new Denomination("ten_thousand_yen", 10_000L),
            new Denomination("five_thousand_yen", 5_000L),
            new Denomination("two_thousand_yen", 2_000L),
            new Denomination("one_thousand_yen", 1_000L),
            new Denomination("five_hundred_yen", 500L),
            new Denomination("one_hundred_yen", 100L),
            new Denomination("fifty_yen", 50L),
            new Denomination("ten_yen", 10L),
            new Denomination("five_yen", 5L),
            new Denomination("one_yen", 1L));
    /**
     * From one pound upward the pound items share the dollar unit values; below that come five
     * shillings (1,000), two shillings (400), one shilling (200) and pence at 10 units each.
     */
    private static final List<Denomination> POUND_DENOMINATIONS = List.of(
            new Denomination("one_hundred_thousand_pounds", 200_000_000L),
            new Denomination("ten_thousand_pounds", 20_000_000L),
            new Denomination("one_thousand_pounds", 2_000_000L),
            new Denomination("five_hundred_pounds", 1_000_000L),
            new Denomination("one_hundred_pounds", 200_000L),
            new Denomination("fifty_pounds", 100_000L),
            new Denomination("twenty_pounds", 40_000L),
            new Denomination("ten_pounds", 20_000L),
            new Denomination("five_pounds", 10_000L),
            new Denomination("two_pounds", 4_000L),
            new Denomination("one_pound", 2_000L),
            new Denomination("five_shillings", 1_000L),
            new Denomination("two_shillings", 400L),
            new Denomination("one_shilling", 200L),
            new Denomination("ten_pence", 100L),
            new Denomination("five_pence", 50L),
            new Denomination("two_pence", 20L),
            new Denomination("one_penny", 10L));
    /**
     * Lazily filled per-mode caches; ConcurrentHashMap.computeIfAbsent lets several threads ask at
     * once and builds each entry at most once.
     */
    private static final Map<CurrencyMode, Denomination[]> DENOMINATION_ARRAYS = new ConcurrentHashMap<>();
    private static final Map<CurrencyMode, Map<Item, Long>> DENOMINATION_VALUES = new ConcurrentHashMap<>();

    /**
     * Maps each denomination item to its unit value for the lookup in rawUnitValue. Items are
     * resolved while this map is built, so the first call per mode triggers the registry lookups.
     */
    private static Map<Item, Long> denominationValues(CurrencyMode mode) {
        return DENOMINATION_VALUES.computeIfAbsent(mode, currentMode -> {
            Map<Item, Long> values = new HashMap<>();
            for (Denomination denomination : denominations(currentMode)) {
                Item item = denomination.item();
                if (item != null) {
                    values.put(item, denomination.units());
                }
            }
            return values;
        });
    }

    /**
     * A recognised CURRENCY_MODE string wins; otherwise, including when the config value is null
     * or not a mode name, the USE_YEN flag chooses between yen and dollars.
     */
    public static CurrencyMode currentMode() {
        String configuredMode = VendingConfig.CURRENCY_MODE == null ? null : VendingConfig.CURRENCY_MODE.get();
        return CurrencyMode.fromConfig(
                configuredMode,
                VendingConfig.USE_YEN != null && VendingConfig.USE_YEN.get());
    }

    /**
     * UNLISTED is not a CurrencyMode constant, so currentMode falls back to USE_YEN for it;
     * effectiveMode is where a per-machine mode takes over instead.
     */
    public static boolean isUnlistedMode() {
        return VendingConfig.CURRENCY_MODE != null
                && "UNLISTED".equalsIgnoreCase(VendingConfig.CURRENCY_MODE.get());
    }

    /**
     * The machine's own mode is used only in UNLISTED mode and only when it is non-null; every
     * other case follows the global config.
     */
    public static CurrencyMode effectiveMode(CurrencyMode machineMode) {
        return isUnlistedMode() && machineMode != null ? machineMode : currentMode();
    }

    /**
     * Cycles DOLLAR → POUND → YEN → DOLLAR; a null mode is treated as DOLLAR, so it yields POUND.
     */
    public static CurrencyMode nextMode(CurrencyMode mode) {
        return switch (mode == null ? CurrencyMode.DOLLAR : mode) {
            case DOLLAR -> CurrencyMode.POUND;
            case YEN -> CurrencyMode.DOLLAR;
            case POUND -> CurrencyMode.YEN;
        };
    }

    public static boolean isYenEnabled() {
        return currentMode() == CurrencyMode.YEN;
    }

    public static boolean isPoundEnabled() {
        return currentMode() == CurrencyMode.POUND;
    }

    /**
     * Strips the dollar sign and grouping commas before parseDecimalCurrency converts and rounds;
     * e.g. "$1,234.5" gives 1234.5 × 2,000 = 2,469,000 units. Malformed text throws
     * NumberFormatException from BigDecimal, and a negative amount comes back as 0.
     */
    public static long parseDollars(String value) {
        String sanitized = value.trim().replace("$", "").replace(",", "");
        return parseDecimalCurrency(sanitized, CurrencyMode.DOLLAR);
    }

    /**
     * Yen are typed as whole numbers only: after removing the yen sign variants and commas,
     * anything but digits (a sign, a decimal point, spaces) is rejected.
     */
    public static long parseYen(String value) {
        String sanitized = value.trim().replace("¥", "").replace("Â¥", "").replace(",", "");
        if (sanitized.isEmpty() || !sanitized.chars().allMatch(Character::isDigit)) {
            throw new NumberFormatException("Invalid yen amount: " + value);
        }
        // Long.parseLong itself throws NumberFormatException past Long.MAX_VALUE, so callers see
        // one exception type for every bad input.
        long units = Long.parseLong(sanitized);
        if (units > maxTypedUnits(CurrencyMode.YEN)) {
            throw new NumberFormatException("Yen amount is too large: " + value);
        }
        return units;
    }

    /**
     * Pounds are pounds.shillings.pence rather than decimal; after the pound sign variants and
     * commas are removed, the compound parser does the work.
     */
    public static long parsePounds(String value) {
        String sanitized = value.trim().replace("£", "").replace("Â£", "").replace(",", "");
        return parsePoundCompoundCurrency(sanitized);
    }

    public static long parseDisplayValue(String value) {
        return parseDisplayValue(value, currentMode());
    }

    public static long parseDisplayValue(String value, boolean useYen) {
        return parseDisplayValue(value, useYen ? CurrencyMode.YEN : CurrencyMode.DOLLAR);
    }

    /**
     * Each branch returns a whole number of units on the mode's smallest step, or throws
     * NumberFormatException.
     */
    public static long parseDisplayValue(String value, CurrencyMode mode) {
        return switch (mode) {
            case DOLLAR -> parseDollars(value);
            case YEN -> parseYen(value);
            case POUND -> parsePounds(value);
        };
    }

    /**
     * This rounds up to the current mode's smallest step, not to cents: 1,231 dollar units become
     * 1,240, a half-cent multiple.
     */
    public static long roundToCents(long units) {
        return roundToSmallest(units, currentMode());
    }

    /**
     * Rounds down to a multiple of the step: 1,239 dollar units become 1,230. Zero and negative
     * input give 0, and yen (step 1) is returned unchanged.
     */
    public static long floorToSmallest(long units, CurrencyMode mode) {
        if (units <= 0L) {
            return 0L;
        }
        long smallestUnit = smallestUnit(mode);
        if (smallestUnit <= 1L) {
            return units;
        }
        return Math.max(0L, (units / smallestUnit) * smallestUnit);
    }

    /**
     * Rounds up to the next step: 1,231 has remainder 1 and addition 9, giving 1,240. Non-positive
     * input gives 0.
     */
    public static long ceilToSmallest(long units, CurrencyMode mode) {
        if (units <= 0L) {
            return 0L;
        }
        long smallestUnit = smallestUnit(mode);
        long remainder = units % smallestUnit;
        if (remainder == 0L) {
            return units;
        }
        long addition = smallestUnit - remainder;
        // When adding would pass Long.MAX_VALUE, the result saturates to the largest step multiple
        // instead, which is then a round-down.
        if (units > Long.MAX_VALUE - addition) {
            return floorToSmallest(Long.MAX_VALUE, mode);
        }
        return units + addition;
    }

    public static long roundToSmallest(long units, CurrencyMode mode) {
        return ceilToSmallest(units, mode);
    }

    /**
     * Rounds a positive unit amount up to a whole unit. Non-finite values and
     * values at or beyond the long range saturate to Long.MAX_VALUE.
     */
    public static long ceilPositiveUnits(double units) {
        // 9.223372036854776E18 is 2^63 as a double, the first value a long cannot hold, so the
        // cast below only sees values in range. Examples: 12.01 gives 13, -5.0 gives 0.
        if (!Double.isFinite(units) || units >= 9.223372036854776E18D) {
            return Long.MAX_VALUE;
        }
        return units <= 0.0D ? 0L : (long) Math.ceil(units);
    }

    /**
     * Smallest cashable step, in units, for each currency mode.
     */
    public static long smallestUnit(CurrencyMode mode) {
        // Dollars step by 10 units (a half cent, as one cent is 20 units), pounds by 10 units (one
        // penny), yen by 1.
        return switch (mode) {
            case DOLLAR -> 10L;
            case YEN -> 1L;
            case POUND -> 10L;
        };
    }

    /**
     * Largest amount a typed price may reach: Long.MAX_VALUE rounded down to the step, i.e.
     * 9,223,372,036,854,775,800 for dollars and pounds and Long.MAX_VALUE itself for yen.
     */
    public static long maxTypedUnits(CurrencyMode mode) {
        return floorToSmallest(Long.MAX_VALUE, mode);
    }

    /**
     * Add/subtract cap only at the 64-bit boundary.
     */
    public static long saturatingAdd(long current, long amount) {
        // A non-positive amount leaves current unchanged instead of subtracting. Overflow is only
        // possible when current is non-negative, so only that case is checked: Long.MAX_VALUE - 5
        // plus 10 gives Long.MAX_VALUE.
        if (amount <= 0L) {
            return current;
        }
        if (current >= 0L && amount > Long.MAX_VALUE - current) {
            return Long.MAX_VALUE;
        }
        return current + amount;
    }

    /**
     * Mirror of saturatingAdd toward Long.MIN_VALUE: non-positive amounts are ignored, and only a
     * negative current can underflow.
     */
    public static long saturatingSubtract(long current, long amount) {
        if (amount <= 0L) {
            return current;
        }
        if (current < 0L) {
            // room is current - Long.MIN_VALUE, computed without overflow; for current -10 it is
            // Long.MAX_VALUE - 9, the most that can still be subtracted.
            long room = Long.MAX_VALUE + current + 1L;
            if (amount > room) {
                return Long.MIN_VALUE;
            }
        }
        return current - amount;
    }

    /**
     * How much of requested fits on top of current before Long.MAX_VALUE; e.g. current
     * Long.MAX_VALUE - 100 and requested 500 accepts 100. A non-positive current can take any
     * positive request in full.
     */
    public static long acceptedToLongMax(long current, long requested) {
        if (requested <= 0L) {
            return 0L;
        }
        if (current <= 0L) {
            return requested;
        }
        return Math.min(requested, Long.MAX_VALUE - current);
    }

    /** @return units actually removable without crossing Long.MIN_VALUE. */
    public static long subtractableToLongMin(long current, long requested) {
        // Same room formula as saturatingSubtract; a non-negative current can always give up the
        // full request, since the result stays above Long.MIN_VALUE.
        if (requested <= 0L) {
            return 0L;
        }
        if (current >= 0L) {
            return requested;
        }
        long room = Long.MAX_VALUE + current + 1L;
        return Math.min(requested, room);
    }

    /**
     * Gives 0 when either factor is non-positive and Long.MAX_VALUE when value × count would
     * overflow, which is detected by division before multiplying.
     */
    public static long safeMultiply(long value, int count) {
        if (value <= 0L || count <= 0) {
            return 0L;
        }
        if (value > Long.MAX_VALUE / count) {
            return Long.MAX_VALUE;
        }
        return value * count;
    }

    public static String format(long units) {
        return format(units, currentMode());
    }

    public static String format(long units, boolean useYen) {
        return format(units, useYen ? CurrencyMode.YEN : CurrencyMode.DOLLAR);
    }

    /**
     * Formats the magnitude and prefixes '-' for negatives. Long.MIN_VALUE has no positive long,
     * so Math.abs would return it unchanged; it is mapped to Long.MAX_VALUE instead. Dollar and
     * pound display round the magnitude up to the smallest step.
     */
    public static String format(long units, CurrencyMode mode) {
        boolean negative = units < 0L;
        long clamped = units == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(units);
        String value = switch (mode) {
            case DOLLAR -> formatDollarDisplay(clamped);
            case YEN -> "¥" + YEN_FORMAT.format(clamped);
            case POUND -> formatPoundDisplay(clamped);
        };
        return negative ? "-" + value : value;
    }

    /**
     * Face-value labels for denominations: negatives clamp to zero, and whole-dollar values drop
     * the cents (see formatDollarDenomination).
     */
    public static String formatDenomination(long units, CurrencyMode mode) {
        long clamped = Math.max(0L, units);
        return switch (mode) {
            case DOLLAR -> formatDollarDenomination(clamped);
            case YEN -> "¥" + YEN_FORMAT.format(clamped);
            case POUND -> formatPoundDisplay(clamped);
        };
    }

    public static String formatRaw(long units) {
        return formatRaw(units, currentMode());
    }

    public static String formatRaw(long units, boolean useYen) {
        return formatRaw(units, useYen ? CurrencyMode.YEN : CurrencyMode.DOLLAR);
    }

    /**
     * Editable form without grouping or currency sign, which parseDisplayValue accepts back:
     * dollars as "1234.50", yen as "1234", pounds as "1.6.00".
     */
    public static String formatRaw(long units, CurrencyMode mode) {
        long clamped = units == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(units);
        String value = switch (mode) {
            case DOLLAR -> formatDollarRaw(clamped);
            case YEN -> RAW_YEN_FORMAT.format(clamped);
            case POUND -> formatPoundInput(clamped);
        };
        return units < 0L ? "-" + value : value;
    }

    /**
     * Round-trips typed text through the parser, so "$1,234.5" becomes "1234.50" and the field
     * shows the step-rounded value; parse errors propagate as NumberFormatException.
     */
    public static String normalizePriceInput(String value, CurrencyMode mode) {
        return formatRaw(parseDisplayValue(value, mode), mode);
    }

    public static String normalizePriceInput(String value) {
        return normalizePriceInput(value, currentMode());
    }

    public static String inputHint() {
        return inputHint(currentMode());
    }

    /**
     * Example input per mode; "1.6.0" is one pound six shillings, 3,200 units.
     */
    public static String inputHint(CurrencyMode mode) {
        return switch (mode) {
            case DOLLAR -> "1.00";
            case YEN -> "100";
            case POUND -> "1.6.0";
        };
    }

    public static boolean isValidTypedValue(String value) {
        return isValidTypedValue(value, currentMode());
    }

    /**
     * Blank input counts as valid so an empty field is allowed. Pounds reject any whitespace,
     * including leading or trailing, because the pattern is matched on trimmed text. After the
     * shape check the text is fully parsed, so shapes the parser refuses, such as "." for dollars,
     * or amounts above maxTypedUnits are rejected here.
     */
    public static boolean isValidTypedValue(String value, CurrencyMode mode) {
        if (value == null || value.isBlank()) {
            return true;
        }
        if (mode == CurrencyMode.POUND && value.chars().anyMatch(Character::isWhitespace)) {
            return false;
        }
        String trimmed = value.trim();
        boolean shapeValid = switch (mode) {
            case DOLLAR -> DOLLAR_INPUT.matcher(trimmed).matches();
            case YEN -> YEN_INPUT.matcher(trimmed).matches();
            case POUND -> POUND_INPUT.matcher(trimmed).matches();
        };
        if (!shapeValid) {
            return false;
        }
        try {
            return parseDisplayValue(trimmed, mode) <= maxTypedUnits(mode);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * TeleStation fares use their own input rules, separate from normal trade
     * prices, and allow finer precision.
     */
    public static String teleStationFareInputHint() {
        // "1.8.1245" is one pound, eight shillings and 12.45 pence; the dollar hint shows the four
        // fare decimals and the yen hint the single one.
        return switch (currentMode()) {
            case DOLLAR -> "1.0000";
            case YEN -> "100.0";
            case POUND -> "1.8.1245";
        };
    }

    /**
     * Keystroke-level check for fare fields. Dollar and yen input is only matched against the
     * pattern; pound input is also parsed, so an amount beyond the long range fails here too.
     */
    public static boolean isValidTeleStationFareTypedValue(String value) {
        if (value == null || value.isBlank()) {
            return true;
        }
        String trimmed = value.trim();
        CurrencyMode mode = currentMode();
        if (mode == CurrencyMode.YEN) {
            return YEN_TELESTATION_FARE_INPUT.matcher(trimmed).matches();
        }
        if (mode == CurrencyMode.POUND) {
            if (value.chars().anyMatch(Character::isWhitespace)
                    || !POUND_TELESTATION_FARE_INPUT.matcher(trimmed).matches()) {
                return false;
            }
            try {
                parsePoundTeleStationFareRateUnits(trimmed);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return DOLLAR_TELESTATION_FARE_INPUT.matcher(trimmed).matches();
    }

    /**
     * Full check of a finished fare: true only when parseTeleStationFareRateUnits succeeds in the
     * current mode, which also rejects partial text such as ".".
     */
    public static boolean isValidTeleStationFareValue(String value) {
        try {
            parseTeleStationFareRateUnits(value, currentMode());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static double parseTeleStationFareRateUnits(String value) {
        return parseTeleStationFareRateUnits(value, currentMode());
    }

    /**
     * Fares come back as fractional units in a double rather than rounded to the cash step. Pounds
     * take their own compound parser, because parseTeleStationFareAmount would apply the dollar
     * pattern to them. Dollars are then scaled: "1.2345" gives 1.2345 × 2,000 = 2469.0 units,
     * while yen "100.5" stays 100.5.
     */
    public static double parseTeleStationFareRateUnits(String value, CurrencyMode mode) {
        if (mode == CurrencyMode.POUND) {
            return parsePoundTeleStationFareRateUnits(value);
        }
        BigDecimal amount = parseTeleStationFareAmount(value, mode);
        if (amount.signum() < 0) {
            throw new NumberFormatException("Negative TeleStation fare: " + value);
        }
        if (mode == CurrencyMode.YEN) {
            return amount.doubleValue();
        }
        return amount.multiply(BigDecimal.valueOf(UNITS_PER_DOLLAR)).doubleValue();
    }

    /**
     * Inverse of parseTeleStationFareRateUnits for editable fields; negative rates are shown as
     * zero.
     */
    public static String formatTeleStationFareRaw(double rateUnits, CurrencyMode mode) {
        if (mode == CurrencyMode.YEN) {
            return RAW_YEN_TELESTATION_FARE_FORMAT.format(Math.max(0.0D, rateUnits));
        }
        if (mode == CurrencyMode.POUND) {
            return formatPoundTeleStationFareRaw(rateUnits);
        }
        // Convert the internal rate back to dollars, rounded to the fare scale.
        BigDecimal amount = BigDecimal.valueOf(Math.max(0.0D, rateUnits))
                .divide(BigDecimal.valueOf(UNITS_PER_DOLLAR), teleStationFareScale(mode),
                        RoundingMode.HALF_UP);
        // With the "0.####" pattern, 2469.0 units prints "1.2345" and 2000.0 prints "1".
        return RAW_TELESTATION_FARE_FORMAT.format(amount);
    }

    /**
     * Parses and re-formats a fare so the field shows its canonical text, e.g. dollar "1.50"
     * becomes "1.5"; invalid text throws NumberFormatException.
     */
    public static String normalizeTeleStationFareInput(String value, CurrencyMode mode) {
        return formatTeleStationFareRaw(parseTeleStationFareRateUnits(value, mode), mode);
    }

    public static String normalizeTeleStationFareInput(String value) {
        return normalizeTeleStationFareInput(value, currentMode());
    }

    public static String modeName() {
        return currentMode().name();
    }

    /**
     * Converts units to dollars at the given scale; with scale 3, 2,010 units become 1.005.
     */
    private static BigDecimal decimalAmount(long units, int scale) {
        return BigDecimal.valueOf(units).divide(BigDecimal.valueOf(UNITS_PER_DOLLAR),
                scale, RoundingMode.HALF_UP);
    }

    /**
     * Empty text and a lone '.' are rejected before BigDecimal sees them. Units are first rounded
     * half-up to a whole unit, then up to the half-cent step: "0.0012" gives 2.4, then 2, then 10
     * units. The upper bound is checked on the BigDecimal, so longValueExact cannot throw.
     */
    private static long parseDecimalCurrency(String sanitized, CurrencyMode mode) {
        if (sanitized.isEmpty() || ".".equals(sanitized)) {
            throw new NumberFormatException("Invalid amount");
        }
        BigDecimal amount = new BigDecimal(sanitized);
        BigDecimal units = amount.multiply(BigDecimal.valueOf(UNITS_PER_DOLLAR))
                .setScale(0, RoundingMode.HALF_UP);
        BigDecimal rounded = roundToSmallestDecimal(units, mode);
        BigDecimal max = BigDecimal.valueOf(maxTypedUnits(mode));
        if (rounded.compareTo(max) > 0 || rounded.compareTo(MAX_LONG_DECIMAL) > 0) {
            throw new NumberFormatException("Amount is too large");
        }
        return rounded.longValueExact();
    }

    /**
     * split with limit -1 keeps empty trailing parts, so "1." reads as one pound and zero
     * shillings, and an empty pounds part counts as zero. Worked example "2.3.15": 2 × 200 + 3 ×
     * 20 + 15 = 475 pence, × 10 = 4,750 units. Text with no digit at all, such as "..", is
     * rejected first.
     */
    private static long parsePoundCompoundCurrency(String sanitized) {
        if (sanitized.isEmpty() || sanitized.chars().noneMatch(Character::isDigit)) {
            throw new NumberFormatException("Invalid pound amount");
        }
        String[] parts = sanitized.split("\\.", -1);
        if (parts.length > 3) {
            throw new NumberFormatException("Pound amount must be pounds.shillings.pence");
        }
        BigInteger pounds = parseUnsignedBigIntegerPart(parts[0], "pounds");
        int shillings = parts.length > 1 ? parsePoundShillingsPart(parts[1]) : 0;
        int pence = parts.length > 2 ? parsePoundWholePencePart(parts[2]) : 0;
        BigInteger totalPence = pounds.multiply(BigInteger.valueOf(PENCE_PER_POUND))
                .add(BigInteger.valueOf(shillings * PENCE_PER_SHILLING + pence));
        // Kept in BigInteger so any length of pound digits is compared with the maximum before
        // narrowing, and longValueExact cannot throw.
        BigInteger units = totalPence.multiply(BigInteger.valueOf(smallestUnit(CurrencyMode.POUND)));
        BigInteger max = BigInteger.valueOf(maxTypedUnits(CurrencyMode.POUND));
        if (units.compareTo(max) > 0) {
            throw new NumberFormatException("Pound amount is too large");
        }
        return units.longValueExact();
    }

    /**
     * Unbounded whole-number part: empty means zero, and any non-digit throws.
     */
    private static BigInteger parseUnsignedBigIntegerPart(String part, String label) {
        if (part == null || part.isEmpty()) {
            return BigInteger.ZERO;
        }
        if (!part.chars().allMatch(Character::isDigit)) {
            throw new NumberFormatException("Invalid pound " + label);
        }
        return new BigInteger(part);
    }

    /**
     * Bounded small part: empty means zero, non-digits or a value over max throw, and a digit
     * string too long for int is reported as too large rather than as a raw parse error.
     */
    private static int parsePoundPart(String part, int max, String label) {
        if (part == null || part.isEmpty()) {
            return 0;
        }
        if (!part.chars().allMatch(Character::isDigit)) {
            throw new NumberFormatException("Invalid pound " + label);
        }
        int value;
        try {
            value = Integer.parseInt(part);
        } catch (NumberFormatException ex) {
            throw new NumberFormatException("Pound " + label + " is too large");
        }
        if (value > max) {
            throw new NumberFormatException("Pound " + label + " must be 0-" + max);
        }
        return value;
    }

    /**
     * Shillings are a single digit, 0 to 9, since ten make a pound.
     */
    private static int parsePoundShillingsPart(String part) {
        if (part != null && part.length() > 1) {
            throw new NumberFormatException("Pound shillings must be 0-9");
        }
        return parsePoundPart(part, 9, "shillings");
    }

    /**
     * Pence are two digits, 0 to 19; a single digit is read as tens, so "1" means 10 pence and "5"
     * becomes 50 and is rejected. That is why formatPoundInput always writes two pence digits.
     */
    private static int parsePoundWholePencePart(String part) {
        if (part == null || part.isEmpty()) {
            return 0;
        }
        if (!part.chars().allMatch(Character::isDigit) || part.length() > 2) {
            throw new NumberFormatException("Pound pence must use one or two digits");
        }
        return parsePoundPart(part.length() == 1 ? part + "0" : part, 19, "pence");
    }

    /**
     * Mirrors parsePoundCompoundCurrency in BigDecimal so pence may carry hundredths: "1.8.1245"
     * gives 200 + 160 + 12.45 = 372.45 pence, which is 3,724.5 units. The only size limit is the
     * long range, not the typed-price maximum.
     */
    private static double parsePoundTeleStationFareRateUnits(String value) {
        String sanitized = value.trim().replace("£", "").replace("Ã‚Â£", "").replace(",", "");
        if (sanitized.isEmpty() || sanitized.chars().noneMatch(Character::isDigit)) {
            throw new NumberFormatException("Invalid pound TeleStation fare");
        }
        String[] parts = sanitized.split("\\.", -1);
        if (parts.length > 3) {
            throw new NumberFormatException("Pound TeleStation fare must be pounds.shillings.pence");
        }
        BigDecimal pounds = new BigDecimal(parseUnsignedBigIntegerPart(parts[0], "pounds"));
        int shillings = parts.length > 1 ? parsePoundShillingsPart(parts[1]) : 0;
        BigDecimal pence = parts.length > 2
                ? parseTeleStationPencePart(parts[2])
                : BigDecimal.ZERO;
        BigDecimal totalPence = pounds.multiply(BigDecimal.valueOf(PENCE_PER_POUND))
                .add(BigDecimal.valueOf(shillings * PENCE_PER_SHILLING))
                .add(pence);
        BigDecimal units = totalPence.multiply(BigDecimal.valueOf(smallestUnit(CurrencyMode.POUND)));
        if (units.compareTo(MAX_LONG_DECIMAL) > 0) {
            throw new NumberFormatException("Pound TeleStation fare is too large");
        }
        return units.doubleValue();
    }

    /**
     * The first two digits are whole pence (a lone digit again counts as tens), and up to two more
     * are hundredths padded on the right, so "125" is 12.50 pence and "1245" is 12.45.
     */
    private static BigDecimal parseTeleStationPencePart(String part) {
        if (part == null || part.isEmpty()) {
            return BigDecimal.ZERO;
        }
        if (!part.chars().allMatch(Character::isDigit) || part.length() > 4) {
            throw new NumberFormatException("Invalid pound pence");
        }
        String paddedPence = part.length() == 1 ? part + "0" : part;
        if (paddedPence.length() <= 2) {
            return BigDecimal.valueOf(parsePoundPart(paddedPence, 19, "pence"));
        }
        int wholePence = parsePoundPart(paddedPence.substring(0, 2), 19, "pence");
        String fractional = paddedPence.substring(2);
        if (fractional.length() == 1) {
            fractional += "0";
        }
        return BigDecimal.valueOf(wholePence)
                .add(new BigDecimal(fractional).movePointLeft(2));
    }

    /**
     * Non-positive amounts become zero and a step of 1 leaves the value as is; otherwise the value
     * is rounded up (CEILING) to a multiple of the step, e.g. 1,231 gives 124 steps, which is
     * 1,240.
     */
    private static BigDecimal roundToSmallestDecimal(BigDecimal units, CurrencyMode mode) {
        long smallest = smallestUnit(mode);
        if (units.signum() <= 0 || smallest <= 1L) {
            return units.max(BigDecimal.ZERO);
        }
        BigDecimal step = BigDecimal.valueOf(smallest);
        BigDecimal rounded = units.divide(step, 0, RoundingMode.CEILING).multiply(step);
        return rounded.signum() <= 0 ? step : rounded;
    }

    /**
     * After signs and commas are stripped, the text must match the fare pattern for the mode, with
     * every non-yen mode using the dollar pattern.
     */
    private static BigDecimal parseTeleStationFareAmount(String value, CurrencyMode mode) {
        String sanitized = sanitizeAmount(value, mode);
        if (sanitized.isEmpty() || ".".equals(sanitized)) {
            throw new NumberFormatException("Invalid TeleStation fare: " + value);
        }
        Pattern pattern = mode == CurrencyMode.YEN
                ? YEN_TELESTATION_FARE_INPUT
                : DOLLAR_TELESTATION_FARE_INPUT;
        if (!pattern.matcher(sanitized).matches()) {
            throw new NumberFormatException("Invalid TeleStation fare: " + value);
        }
        BigDecimal amount = new BigDecimal(sanitized);
        // stripTrailingZeros can leave a negative scale for whole values (100 becomes 1E+2), hence
        // the clamp to zero before comparing with the allowed decimals.
        if (Math.max(0, amount.stripTrailingZeros().scale()) > teleStationFareScale(mode)) {
            throw new NumberFormatException("Too many TeleStation fare decimals: " + value);
        }
        return amount;
    }

    /**
     * Removes grouping commas and the mode's currency sign variants; unlike parseYen and
     * parsePounds, no digit check happens here.
     */
    private static String sanitizeAmount(String value, CurrencyMode mode) {
        String sanitized = value.trim().replace(",", "");
        return switch (mode) {
            case DOLLAR -> sanitized.replace("$", "");
            case YEN -> sanitized.replace("¥", "").replace("Ã‚Â¥", "");
            case POUND -> sanitized.replace("£", "").replace("Ã‚Â£", "");
        };
    }

    private static int teleStationFareScale(CurrencyMode mode) {
        // Yen fares allow one decimal place, other modes four.
        return mode == CurrencyMode.YEN ? 1 : 4;
    }

    /**
     * Pays price from the player's pristine currency in the current mode; a failure reports paid
     * and change as 0 together with the total held. The MoneyStack entries hold the inventory's
     * own stacks, so the shrink loop takes items out directly, and because selected lists one
     * entry per item, a stack picked three times shrinks by three. A price of zero selects nothing
     * and is reported as a failure.
     */
    public static Payment takePayment(Inventory inventory, long price) {
        List<MoneyStack> available = availableMoney(inventory);
        long total = 0L;
        for (MoneyStack money : available) {
            total = saturatingAdd(total, money.value());
        }
        // Checked before any search, so an unaffordable price changes nothing in the inventory.
        if (total < price) {
            return new Payment(false, 0L, 0L, total);
        }
        List<MoneyStack> selected = selectedPayment(available, price, total);
        if (selected.isEmpty()) {
            return new Payment(false, 0L, 0L, total);
        }
        long paid = 0L;
        for (MoneyStack money : selected) {
            paid = saturatingAdd(paid, money.unitValue());
        }
        for (MoneyStack money : selected) {
            money.stack().shrink(1);
        }
        // Change is paid - price and is not negative, because every non-empty selection covers the
        // price.
        return new Payment(true, paid, paid - price, total);
    }

    /**
     * Chooses which individual items to hand over, aiming for the smallest total at or above
     * price. The target is capped at price plus the largest denomination: if a set reached that
     * sum, removing any one item (worth at most the largest) would still cover the price, so the
     * best total never lies above the cap.
     */
    private static List<MoneyStack> selectedPayment(List<MoneyStack> available, long price, long totalAvailable) {
        List<Denomination> list = switch (currentMode()) {
            case DOLLAR -> DOLLAR_DENOMINATIONS;
            case YEN -> YEN_DENOMINATIONS;
            case POUND -> POUND_DENOMINATIONS;
        };
        long largest = list.stream()
                .mapToLong(Denomination::units)
                .max()
                .orElse(0L);
        // In dollar and pound mode the largest denomination is 200,000,000 units, so the cap is in
        // practice the total held, and the exact search runs only when that total is at most
        // 200,000 units.
        long cappedTarget = Math.min(totalAvailable, saturatingAdd(price, largest));
        long individualCount = 0L;
        for (MoneyStack money : available) {
            individualCount += money.stack().getCount();
        }

        // Targets or item counts too large for the exact search fall back to
        // greedy selection so the work stays bounded.
        if (cappedTarget > MAX_PAYMENT_DP_CAP || cappedTarget * individualCount > MAX_PAYMENT_DP_WORK) {
            return greedyPayment(available, price);
        }

        // The check above limits cap to 200,000, so the int cast keeps the value. previousAmount
        // and previousMoney record, for each reachable sum, the sum it was built from and the
        // index of the item added.
        int cap = (int) cappedTarget;
        boolean[] reachable = new boolean[cap + 1];
        int[] previousAmount = new int[cap + 1];
        int[] previousMoney = new int[cap + 1];
        List<MoneyStack> individualMoney = new ArrayList<>();
        reachable[0] = true;

        // Subset-sum over every single bill/coin, remembering how each
        // reachable amount was built.
        for (MoneyStack money : available) {
            // Each physical item becomes its own entry in individualMoney, so items of one stack
            // are separate 0/1 choices.
            for (int n = 0; n < money.stack().getCount(); n++) {
                individualMoney.add(money);
                int moneyIndex = individualMoney.size() - 1;
                int value = (int) money.unitValue();
                // Walking i downward means reachable[i - value] still reflects sums without this
                // item, so no item is used twice, and the !reachable[i] test keeps the first path
                // found. Yen example: holding 1000, 500, 100 and 100 with price 600, sums 0, 100,
                // 200, 500, 600, 700 and up become reachable and 600 is paid exactly, where
                // greedyPayment would hand over the 1000.
                for (int i = cap; i >= value; i--) {
                    if (!reachable[i] && reachable[i - value]) {
                        reachable[i] = true;
                        previousAmount[i] = i - value;
                        previousMoney[i] = moneyIndex;
                    }
                }
            }
        }

        // Pick the smallest reachable amount at or above the price.
        for (int i = (int) price; i <= cap; i++) {
            if (reachable[i]) {
                List<MoneyStack> selected = new ArrayList<>();
                // Following previousAmount from i down to 0 yields one item per step; the loop
                // ends because every back-pointer is strictly smaller.
                for (int cursor = i; cursor > 0; cursor = previousAmount[cursor]) {
                    selected.add(individualMoney.get(previousMoney[cursor]));
                }
                return selected;
            }
        }
        // Reached only when no sum between price and cap is reachable; takePayment then reports
        // failure.
        return List.of();
    }

    /**
     * Fallback for large amounts: takes items from the highest-valued stacks first, from each only
     * as many as are still needed (ceiling of remaining / value) and no more than the stack holds.
     * Example in dollar units, price 2,150 with one 2,000 item and three 1,000 items: one 2,000
     * item, then one 1,000 item, paying 3,000. Returns an empty list if everything together falls
     * short.
     */
    private static List<MoneyStack> greedyPayment(List<MoneyStack> available, long price) {
        List<MoneyStack> ordered = new ArrayList<>(available);
        ordered.sort((left, right) -> Long.compare(right.unitValue(), left.unitValue()));
        List<MoneyStack> selected = new ArrayList<>();
        long paid = 0L;
        for (MoneyStack money : ordered) {
            if (paid >= price) {
                break;
            }
            long remaining = price - paid;
            long value = money.unitValue();
            long needed = (remaining / value) + (remaining % value == 0L ? 0L : 1L);
            int count = (int) Math.min(money.stack().getCount(), needed);
            for (int i = 0; i < count; i++) {
                selected.add(money);
            }
            // safeMultiply and saturatingAdd keep the running total from overflowing with very
            // large stacks.
            paid = saturatingAdd(paid, safeMultiply(value, count));
        }
        return paid >= price ? selected : List.of();
    }

    /**
     * Pays amount back as currency items of the current mode. If makeChange cannot express it,
     * nothing is given and false is returned; an amount of zero gives nothing and returns true.
     */
    public static boolean giveChange(Inventory inventory, long amount) {
        List<ItemStack> change = makeChange(amount);
        if (change.isEmpty() && amount > 0L) {
            return false;
        }
        boolean allFit = true;
        for (ItemStack stack : change) {
            ItemStack remainder = stack.copy();
            // Inventory.add may put only part of the stack in; the rest is dropped at the player,
            // and the result reports that something did not fit.
            if (!inventory.add(remainder)) {
                allFit = false;
                inventory.player.drop(remainder, false);
            }
        }
        return allFit;
    }

    public static List<ItemStack> makeChange(long amount) {
        return makeChange(amount, currentMode());
    }

    public static List<ItemStack> makeChange(long amount, boolean useYen) {
        return makeChange(amount, useYen ? CurrencyMode.YEN : CurrencyMode.DOLLAR);
    }

    /**
     * Greedy change from the largest denomination down, at most 64 items per stack and as many
     * stacks of one denomination as needed. Example in dollar units, 2,530: one dollar (2,000),
     * one 25-cent (500), one cent (20) and one half cent (10). A remainder (e.g. a dollar amount
     * not a multiple of 10) or more than MAX_CHANGE_STACKS stacks yields an empty list, as does
     * zero.
     */
    public static List<ItemStack> makeChange(long amount, CurrencyMode mode) {
        List<ItemStack> result = new ArrayList<>();
        long remaining = amount;
        for (Denomination denomination : denominationList(mode)) {
            Item item = denomination.item();
            if (item == null) {
                continue;
            }
            // The int cast cannot truncate because Math.min caps the count at 64.
            int count = (int) Math.min(64L, remaining / denomination.units());
            while (count > 0) {
                if (result.size() >= MAX_CHANGE_STACKS) {
                    return List.of();
                }
                result.add(new ItemStack(item, count));
                remaining -= count * denomination.units();
                count = (int) Math.min(64L, remaining / denomination.units());
            }
        }
        return remaining == 0L ? result : List.of();
    }

    /**
     * Makes change without using the denomination worth excludedUnits.
     * Returns an empty list when the amount cannot be paid out that way.
     */
    public static List<ItemStack> makeChangeExcludingUnitValue(long amount, CurrencyMode mode,
            long excludedUnits) {
        // Same greedy walk as makeChange with one denomination left out, so its value must be
        // built from the others. Example in dollar units, 2,000 with the one-dollar value
        // excluded: two fifty-cent items. Non-positive amounts return an empty list at once.
        if (amount <= 0L) {
            return List.of();
        }

        List<ItemStack> result = new ArrayList<>();
        long remaining = amount;
        for (Denomination denomination : denominationList(mode)) {
            if (denomination.units() == excludedUnits) {
                continue;
            }
            Item item = denomination.item();
            if (item == null) {
                continue;
            }
            int count = (int) Math.min(64L, remaining / denomination.units());
            while (count > 0) {
                if (result.size() >= MAX_CHANGE_STACKS) {
                    return List.of();
                }
                result.add(new ItemStack(item, count));
                remaining -= count * denomination.units();
                count = (int) Math.min(64L, remaining / denomination.units());
            }
        }

        return remaining == 0L ? result : List.of();
    }

    /**
     * Builds real currency stacks for the selected money system's exact
     * denomination list. The supplied counts are ordered the same way as
     * {@link #denominationsFor(CurrencyMode)}.
     */
    public static List<ItemStack> makeStacks(CurrencyMode mode, long[] counts) {
        // All or nothing: a wrong-length array, any negative count or a denomination whose item
        // resolved to air yields an empty list. Each count is split into stacks of 64, so 130
        // gives 64, 64 and 2; unlike makeChange there is no stack limit.
        if (counts == null || counts.length != denominationsFor(mode).size()) {
            return List.of();
        }

        List<ItemStack> result = new ArrayList<>();
        List<Denomination> values = denominationsFor(mode);
        for (int index = 0; index < counts.length; index++) {
            long remaining = counts[index];
            if (remaining < 0L) {
                return List.of();
            }
            Item item = values.get(index).item();
            if (item == null || item == Items.AIR) {
                return List.of();
            }
            while (remaining > 0L) {
                int stackSize = (int) Math.min(64L, remaining);
                result.add(new ItemStack(item, stackSize));
                remaining -= stackSize;
            }
        }
        return result;
    }

    /**
     * Inverse of makeStacks for one stack: returns an array in denomination order with the stack's
     * count at its matching index and zeros elsewhere. Non-pristine and non-currency stacks give
     * all zeros.
     */
    public static long[] countsFor(ItemStack stack, CurrencyMode mode) {
        long[] counts = new long[denominationsFor(mode).size()];
        long unitValue = unitValue(stack, mode);
        if (unitValue <= 0L || stack.isEmpty()) {
            return counts;
        }
        List<Denomination> values = denominationsFor(mode);
        for (int index = 0; index < values.size(); index++) {
            // Both the value and the item must match, so the index chosen is the one whose item
            // this stack is.
            if (values.get(index).units() == unitValue && stack.is(values.get(index).item())) {
                counts[index] = stack.getCount();
                return counts;
            }
        }
        return counts;
    }

    /**
     * Worked numbers: for dollars 200,000,000 × 64 = 12,800,000,000 units per full stack, × (2,048
     * - 18 = 2,030) stacks = 25,984,000,000,000 units; for yen 640,000 × 2,038 = 1,304,320,000
     * units.
     */
    public static long maxEfficientChangeAmount(CurrencyMode mode) {
        Denomination[] values = denominations(mode);
        if (values.length == 0) {
            return 0L;
        }
        // Full stacks of the largest denomination, leaving one stack slot per
        // denomination (and at least one) for the remainder.
        long largestStackValue = safeMultiply(values[0].units(), 64);
        int largestStackBudget = Math.max(1, MAX_CHANGE_STACKS - values.length);
        return safeMultiply(largestStackValue, largestStackBudget);
    }

    public static ItemStack exactSingleTradeStack(long amount) {
        return exactSingleTradeStack(amount, currentMode());
    }

    public static ItemStack exactSingleTradeStack(long amount, boolean useYen) {
        return exactSingleTradeStack(amount, useYen ? CurrencyMode.YEN : CurrencyMode.DOLLAR);
    }

    /**
     * Looks for one stack of a single denomination worth exactly amount, trying the largest first
     * so the fewest items are used. Example in dollar units, 6,000: 10,000 and 4,000 do not divide
     * it, 2,000 does, giving three one-dollar items. Zero, amounts no denomination divides, and
     * counts above 64 give ItemStack.EMPTY.
     */
    public static ItemStack exactSingleTradeStack(long amount, CurrencyMode mode) {
        for (Denomination denomination : denominations(mode)) {
            if (amount % denomination.units() != 0L) {
                continue;
            }
            long count = amount / denomination.units();
            Item item = denomination.item();
            if (item != null && count > 0L && count <= 64L) {
                return new ItemStack(item, (int) count);
            }
        }
        return ItemStack.EMPTY;
    }

    public static boolean isCurrency(ItemStack stack) {
        return unitValue(stack) > 0L;
    }

    public static boolean isCurrency(ItemStack stack, boolean useYen) {
        return unitValue(stack, useYen) > 0L;
    }

    public static boolean isCurrency(ItemStack stack, CurrencyMode mode) {
        return unitValue(stack, mode) > 0L;
    }

    /**
     * True when the stack is pristine currency in any of the three modes, whatever the configured
     * mode.
     */
    public static boolean isRecognizedCurrency(ItemStack stack) {
        return unitValue(stack, CurrencyMode.DOLLAR) > 0L
                || unitValue(stack, CurrencyMode.YEN) > 0L
                || unitValue(stack, CurrencyMode.POUND) > 0L;
    }

    /**
     * Like isRecognizedCurrency but without the pristine check, so a renamed or otherwise modified
     * currency item still counts here though unitValue gives it no value.
     */
    public static boolean isCurrencyItem(ItemStack stack) {
        return rawUnitValue(stack, CurrencyMode.DOLLAR) > 0L
                || rawUnitValue(stack, CurrencyMode.YEN) > 0L
                || rawUnitValue(stack, CurrencyMode.POUND) > 0L;
    }

    public static long unitValue(ItemStack stack) {
        return unitValue(stack, currentMode());
    }

    public static long unitValue(ItemStack stack, boolean useYen) {
        return unitValue(stack, useYen ? CurrencyMode.YEN : CurrencyMode.DOLLAR);
    }

    /**
     * Value of a single item, not of the whole stack; stacks that fail the pristine check are
     * worth 0.
     */
    public static long unitValue(ItemStack stack, CurrencyMode mode) {
        return isPristineCurrencyStack(stack) ? rawUnitValue(stack, mode) : 0L;
    }

    /**
     * Empty stacks are rejected before the map lookup.
     */
    private static long rawUnitValue(ItemStack stack, CurrencyMode mode) {
        return stack.isEmpty() ? 0L : denominationValues(mode).getOrDefault(stack.getItem(), 0L);
    }

    private static boolean isPristineCurrencyStack(ItemStack stack) {
        // Stacks with any component changes (for example a custom name) are
        // not treated as plain cash.
        return !stack.isEmpty() && stack.getComponentsPatch().isEmpty();
    }

    /**
     * Collects every inventory.items stack worth something in the current mode, keeping the stack
     * objects themselves so takePayment can shrink them.
     */
    private static List<MoneyStack> availableMoney(Inventory inventory) {
        List<MoneyStack> result = new ArrayList<>();
        for (ItemStack stack : inventory.items) {
            long unitValue = unitValue(stack);
            if (unitValue > 0L) {
                result.add(new MoneyStack(stack, unitValue));
            }
        }
        return result;
    }

    private static List<Denomination> denominationList(CurrencyMode mode) {
        return switch (mode) {
            case DOLLAR -> DOLLAR_DENOMINATIONS;
            case YEN -> YEN_DENOMINATIONS;
            case POUND -> POUND_DENOMINATIONS;
        };
    }

    /**
     * Returns an unmodifiable copy so callers cannot alter the shared list; its indices match
     * makeStacks and countsFor.
     */
    public static List<Denomination> denominationsFor(CurrencyMode mode) {
        return List.copyOf(denominationList(mode));
    }

    /**
     * Rounds up to the half-cent step first. Below one dollar the amount is shown in cents: 1,000
     * units is 100 half cents, "50c", and 1,010 is "50.5c". From one dollar up, whole cents
     * (multiples of 20 units) use two decimals, e.g. 2,040 gives "$1.02", and an odd half cent
     * three, e.g. 2,010 gives "$1.005".
     */
    private static String formatDollarDisplay(long units) {
        long cashableUnits = ceilToSmallest(units, CurrencyMode.DOLLAR);
        long halfCents = cashableUnits / smallestUnit(CurrencyMode.DOLLAR);
        if (cashableUnits < UNITS_PER_DOLLAR && halfCents < 200L) {
            return halfCents % 2L == 0L
                    ? (halfCents / 2L) + "c"
                    : (halfCents / 2L) + ".5c";
        }
        return "$" + (cashableUnits % 20L == 0L
                ? DOLLAR_FORMAT.format(decimalAmount(cashableUnits, 2))
                : DOLLAR_HALF_CENT_FORMAT.format(decimalAmount(cashableUnits, 3)));
    }

    /**
     * Same two- or three-decimal choice as the display form but with no sign, grouping or cents
     * style: 1,000 units give "0.50".
     */
    private static String formatDollarRaw(long units) {
        long cashableUnits = ceilToSmallest(units, CurrencyMode.DOLLAR);
        return cashableUnits % 20L == 0L
                ? RAW_DOLLAR_FORMAT.format(decimalAmount(cashableUnits, 2))
                : RAW_DOLLAR_HALF_CENT_FORMAT.format(decimalAmount(cashableUnits, 3));
    }

    /**
     * Sub-dollar values read like "50c" or "0.5c", whole dollars drop the cents (200,000,000 units
     * give "$100,000", YEN_FORMAT serving only for its grouping), and anything else falls back to
     * the display form.
     */
    private static String formatDollarDenomination(long units) {
        long cashableUnits = ceilToSmallest(units, CurrencyMode.DOLLAR);
        long halfCents = cashableUnits / smallestUnit(CurrencyMode.DOLLAR);
        if (cashableUnits < UNITS_PER_DOLLAR && halfCents < 200L) {
            return halfCents % 2L == 0L
                    ? (halfCents / 2L) + "c"
                    : (halfCents / 2L) + ".5c";
        }
        if (cashableUnits % UNITS_PER_DOLLAR == 0L) {
            return "$" + YEN_FORMAT.format(cashableUnits / UNITS_PER_DOLLAR);
        }
        return formatDollarDisplay(cashableUnits);
    }

    /**
     * Splits rounded units into pounds, shillings and pence and prints only the non-zero parts:
     * 2,530 units are 253 pence, so £1 with 53 left, which is 2s and 13p, giving "£1 2s 13p"; 400
     * units give "2s" and zero gives "£0".
     */
    private static String formatPoundDisplay(long units) {
        long roundedUnits = roundToSmallest(units, CurrencyMode.POUND);
        long totalPence = roundedUnits / smallestUnit(CurrencyMode.POUND);
        long pounds = totalPence / PENCE_PER_POUND;
        long remainingPence = totalPence % PENCE_PER_POUND;
        long shillings = remainingPence / PENCE_PER_SHILLING;
        long pence = remainingPence % PENCE_PER_SHILLING;

        StringBuilder builder = new StringBuilder();
        if (pounds > 0L) {
            builder.append('£').append(YEN_FORMAT.format(pounds));
        }
        if (shillings > 0L) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(shillings).append('s');
        }
        if (pence > 0L) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(pence).append('p');
        }
        return builder.length() > 0 ? builder.toString() : "£0";
    }

    /**
     * Editable pounds.shillings.pence text that parsePoundCompoundCurrency reads back: 2,530 units
     * give "1.2.13" and 50 units "0.0.05". Pence are always two digits because the parser reads a
     * single pence digit as tens.
     */
    private static String formatPoundInput(long units) {
        long roundedUnits = roundToSmallest(units, CurrencyMode.POUND);
        long totalPence = roundedUnits / smallestUnit(CurrencyMode.POUND);
        long pounds = totalPence / PENCE_PER_POUND;
        long remainingPence = totalPence % PENCE_PER_POUND;
        long shillings = remainingPence / PENCE_PER_SHILLING;
        long pence = remainingPence % PENCE_PER_SHILLING;
        return pounds + "." + shillings + "." + String.format(Locale.ROOT, "%02d", pence);
    }

    /**
     * Turns fractional fare units back into pound text at hundredth-of-a-penny precision, rounding
     * half-up. Example: 3,724.5 units are 372.45 pence, 37,245 hundredths, so 1 pound (20,000), 8
     * shillings (2,000 each), and 1,245 left, which is 12 whole pence and 45 hundredths, giving
     * "1.8.1245". Trailing zero parts are left off: 3,600 units give "1.8" and 2,000 give "1".
     */
    private static String formatPoundTeleStationFareRaw(double rateUnits) {
        BigDecimal units = BigDecimal.valueOf(Math.max(0.0D, rateUnits));
        BigDecimal penceTotal = units.divide(BigDecimal.valueOf(smallestUnit(CurrencyMode.POUND)),
                2, RoundingMode.HALF_UP);
        BigDecimal penceHundredthsDecimal = penceTotal.multiply(BigDecimal.valueOf(100L))
                .setScale(0, RoundingMode.HALF_UP);
        // The value has scale 0 after the half-up rounding, so toBigIntegerExact does not throw.
        BigInteger penceHundredths = penceHundredthsDecimal.toBigIntegerExact();

        BigInteger hundredthsPerPound = BigInteger.valueOf(PENCE_PER_POUND * 100L);
        BigInteger hundredthsPerShilling = BigInteger.valueOf(PENCE_PER_SHILLING * 100L);
        BigInteger[] poundDiv = penceHundredths.divideAndRemainder(hundredthsPerPound);
        BigInteger[] shillingDiv = poundDiv[1].divideAndRemainder(hundredthsPerShilling);
        int wholePence = shillingDiv[1].divide(BigInteger.valueOf(100L)).intValue();
        int fraction = shillingDiv[1].remainder(BigInteger.valueOf(100L)).intValue();
        String penceText = String.format(Locale.ROOT, "%02d", wholePence);
        if (fraction != 0) {
            // Trailing zeros of the fraction are dropped, so 12.50 pence is written as "125"
            // rather than "1250".
            String fractionalText = String.format(Locale.ROOT, "%02d", fraction)
                    .replaceFirst("0+$", "");
            return poundDiv[0] + "." + shillingDiv[0] + "." + penceText + fractionalText;
        }
        if (wholePence != 0) {
            return poundDiv[0] + "." + shillingDiv[0] + "." + penceText;
        }
        if (shillingDiv[0].signum() != 0) {
            return poundDiv[0] + "." + shillingDiv[0];
        }
        return poundDiv[0].toString();
    }

    public enum CurrencyMode {
        DOLLAR,
        YEN,
        POUND;

        /**
         * Matches mode names case-insensitively after trimming; null, unknown names and UNLISTED
         * fall back to yen when fallbackYen is true and to dollars otherwise.
         */
        public static CurrencyMode fromConfig(String value, boolean fallbackYen) {
            if (value != null) {
                try {
                    return CurrencyMode.valueOf(value.trim().toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException ignored) {
                    // Unknown values fall back to the legacy yen flag below.
                }
            }
            return fallbackYen ? CurrencyMode.YEN : CurrencyMode.DOLLAR;
        }
    }

    /**
     * Result of takePayment: paid is the value handed over, change is paid minus price, and
     * available is the total currency held before paying; paid and change are 0 when success is
     * false.
     */
    public record Payment(boolean success, long paid, long change, long available) {
    }

    /**
     * One inventory stack with the value of a single item of it; value() multiplies that by the
     * stack count.
     */
    private record MoneyStack(ItemStack stack, long unitValue) {
        long value() {
            return stack.getCount() * unitValue;
        }
    }

    /**
     * An item id under CURRENCY_MOD_ID and its value in units. The item is looked up on the first
     * item() call and cached; an id missing from the registry resolves to Items.AIR, not null.
     */
    public static final class Denomination {
        private final String itemName;
        private final long units;
        // Resolved lazily from the item registry on first use.
        private volatile Item cachedItem;
        /**
         * Written after cachedItem; because both are volatile, a thread that sees resolved as true
         * also sees the item. Concurrent first calls may each do the lookup.
         */
        private volatile boolean resolved;

        public Denomination(String itemName, long units) {
            this.itemName = itemName;
            this.units = units;
        }

        public long units() {
            return units;
        }

        /**
         * Returns the registry path only, without the CURRENCY_MOD_ID namespace.
         */
        public String id() {
            return itemName;
        }

        public Item item() {
            if (!resolved) {
                cachedItem = BuiltInRegistries.ITEM
                        .getOptional(ResourceLocation.fromNamespaceAndPath(CURRENCY_MOD_ID, itemName))
                        .orElse(Items.AIR);
                resolved = true;
            }
            return cachedItem;
        }
    }
}
