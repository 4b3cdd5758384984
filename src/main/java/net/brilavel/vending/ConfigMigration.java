/*
 * Upgrades the common TOML config file of older releases at load time, using line-by-line text
 * processing rather than a TOML parser. migrateCommonConfigOnce reads the file, and readState
 * scans it into a MigrationState. The price lists found there go to PriceBaseStore before the file
 * is rewritten. One of two rewriters then produces the new text: one edits a file whose
 * currency_mode is already a known name in place, and the other rebuilds the currency and
 * migration sections from the values read. Both remove the tradeable_items price arrays and end
 * the file with a [migration] section holding the current version, which makes the next run return
 * early.
 */
package net.brilavel.vending;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.neoforged.fml.loading.FMLPaths;
import net.brilavel.vending.currency.CurrencyHelper;
import net.brilavel.vending.pricing.PriceBaseStore;

public final class ConfigMigration {
    /**
     * Taken from VendingConfig so the number written into [migration] matches what the config
     * expects; a file reporting this version or higher is left untouched.
     */
    private static final int CURRENT_CONFIG_VERSION = VendingConfig.CONFIG_VERSION;
    private static final String FILE_NAME = "speakepieeconomy-common.toml";

    private ConfigMigration() {
    }

    /**
     * Does nothing when the file is absent or already at the current version. The rewrite is
     * written back only when its text differs, and an IOException while reading or writing is
     * logged as a warning instead of being thrown.
     */
    public static void migrateCommonConfigOnce() {
        Path configPath = FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
        if (!Files.exists(configPath)) {
            return;
        }

        try {
            String original = Files.readString(configPath);
            MigrationState state = readState(original);
            // A missing or unparsable config_version reads as 0, so such files always go on to
            // migration.
            if (state.configVersion() >= CURRENT_CONFIG_VERSION) {
                return;
            }

            // This runs before the rewrite because both rewriters drop the
            // tradeable_items_dollar_bases and tradeable_items_display_snapshot arrays from the
            // file, so the lists read here are not carried forward in the rewritten text.
            PriceBaseStore.saveIfMissingOrEmpty(state.dollarBases(), state.displaySnapshot());
            // A recognised currency_mode means the [currency] section already has the newer
            // layout, so it is edited in place and user comments and extra keys survive. Without a
            // recognised mode, the [currency] and [migration] sections are regenerated from the
            // values read here, and [atm] only when the file has none.
            String migrated = isCurrencyModeName(state.currencyMode())
                    ? stripInternalPriceListsConvertPoundRateAndAppendMigrationVersion(original, state.poundRate())
                    : rebuildConfig(
                    original,
                    state.currencyMode(),
                    state.useYen(),
                    state.poundRate(),
                    state.yenRate()
            );
            // Comparing with the original avoids touching the file when the rewrite produced
            // identical text.
            if (!migrated.equals(original)) {
                Files.writeString(configPath, migrated);
            }
        } catch (IOException exception) {
            BrilaVelVendingMod.LOGGER.warn("Could not migrate {}", FILE_NAME, exception);
        }
    }

    /**
     * Tracks the current [section] header while scanning the raw text. Later occurrences of a key
     * overwrite earlier ones, and every value not found keeps its default: false, empty strings,
     * version 0 and empty lists.
     */
    private static MigrationState readState(String text) {
        boolean useYen = false;
        String currencyMode = "";
        int configVersion = 0;
        String currentSection = "";
        String poundRate = "";
        String yenRate = "";
        List<String> dollarBases = List.of();
        List<String> displaySnapshot = List.of();

        // Holds the text gathered so far of a price array that opened without closing; null when
        // no array is being joined.
        String pendingPriceArray = null;
        for (String rawLine : text.split("\\R")) {
            String line = rawLine.trim();
            // A price list array written across several lines is joined into one line, up to the
            // line that closes it, before it is parsed below.
            if (pendingPriceArray != null) {
                pendingPriceArray += " " + line;
                if (!line.contains("]")) {
                    continue;
                }
                line = pendingPriceArray;
                pendingPriceArray = null;
            } else if ("prices".equals(currentSection) && isRemovedInternalPriceLine(line) && !line.contains("]")) {
                pendingPriceArray = line;
                continue;
            }
            // Headers are recognised only when the trimmed line starts with [ and ends with ], so
            // a header followed by an inline comment is read as an ordinary line.
            if (line.startsWith("[") && line.endsWith("]")) {
                currentSection = sectionName(line);
                continue;
            }
            // use_yen and currency_mode are read in whichever section they appear, unlike the rate
            // and version keys below, which must sit in [currency] or [migration].
            if (line.startsWith("use_yen")) {
                int equals = line.indexOf('=');
                if (equals >= 0) {
                    useYen = Boolean.parseBoolean(line.substring(equals + 1).trim());
                }
            }
            if (line.startsWith("currency_mode")) {
                int equals = line.indexOf('=');
                if (equals >= 0) {
                    // Quotes are stripped so a value written with quotes around YEN is compared as
                    // plain YEN.
                    currencyMode = line.substring(equals + 1).trim().replace("\"", "");
                }
            }
            if ("currency".equals(currentSection) && line.startsWith("atm_exchange_rate_pounds_per_dollar")) {
                int equals = line.indexOf('=');
                if (equals >= 0) {
                    poundRate = line.substring(equals + 1).trim();
                }
            }
            if ("currency".equals(currentSection) && line.startsWith("atm_exchange_rate_yen_per_dollar")) {
                int equals = line.indexOf('=');
                if (equals >= 0) {
                    yenRate = line.substring(equals + 1).trim();
                }
            }
            if ("migration".equals(currentSection) && line.startsWith("config_version")) {
                int equals = line.indexOf('=');
                if (equals >= 0) {
                    try {
                        // A non-numeric version leaves configVersion at 0.
                        configVersion = Integer.parseInt(line.substring(equals + 1).trim());
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            // parseStringList needs both brackets on the same line, which the joining above gives
            // a multi-line array.
            if ("prices".equals(currentSection) && line.startsWith("tradeable_items_dollar_bases")) {
                dollarBases = parseStringList(line);
            }
            if ("prices".equals(currentSection) && line.startsWith("tradeable_items_display_snapshot")) {
                displaySnapshot = parseStringList(line);
            }
        }

        return new MigrationState(useYen, currencyMode, configVersion, poundRate, yenRate, dollarBases, displaySnapshot);
    }

    /**
     * Handles configs whose currency_mode is missing or unknown. All lines except the [currency]
     * and [migration] sections and the internal price arrays are copied as written. Canonical
     * [currency], optional [atm] and [migration] sections are then appended with normalized
     * values.
     */
    private static String rebuildConfig(
            String original,
            String currencyMode,
            boolean useYen,
            String poundRate,
            String yenRate
    ) {
        String activeMode = normalizeCurrencyMode(currencyMode, useYen);
        String normalizedPoundRate = normalizePoundRate(poundRate);
        String normalizedYenRate = normalizeYenRate(yenRate);
        List<String> keptLines = new ArrayList<>();
        String currentSection = "";
        boolean skipping = false;
        boolean skippingRemovedPriceArray = false;

        // The -1 limit keeps trailing empty strings so blank lines survive the split; trailing
        // blank lines are trimmed after the loop anyway.
        for (String rawLine : original.split("\\R", -1)) {
            String trimmed = rawLine.trim();
            // Lines of a dropped price array are skipped up to and including the first line
            // containing ].
            if (skippingRemovedPriceArray) {
                skippingRemovedPriceArray = !trimmed.contains("]");
                continue;
            }
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                currentSection = sectionName(trimmed);
                // The [currency] and [migration] sections are dropped in full, because fresh
                // copies are appended below. Skipping lasts until the next header that is not one
                // of these. An existing [atm] section is kept with the user's loan settings.
                skipping = shouldReplace(currentSection);
                if (skipping) {
                    continue;
                }
            }
            // Lines before the first header have an empty section name and are always kept.
            if (!skipping) {
                if ("prices".equalsIgnoreCase(currentSection) && isRemovedInternalPriceLine(trimmed)) {
                    skippingRemovedPriceArray = !trimmed.contains("]");
                    continue;
                }
                keptLines.add(rawLine);
            }
        }

        // Trailing blank lines are removed so that the appended sections follow exactly one blank
        // line, which the check below adds when anything was kept. An empty result starts directly
        // with [currency].
        while (!keptLines.isEmpty() && keptLines.get(keptLines.size() - 1).isBlank()) {
            keptLines.remove(keptLines.size() - 1);
        }

        StringBuilder builder = new StringBuilder();
        for (String line : keptLines) {
            builder.append(line).append(System.lineSeparator());
        }
        if (builder.length() > 0 && !builder.toString().endsWith(System.lineSeparator() + System.lineSeparator())) {
            builder.append(System.lineSeparator());
        }

        builder.append("[currency]").append(System.lineSeparator());
        builder.append("\t#Active currency mode. Valid values: DOLLAR, YEN, POUND. Older configs with use_yen=true are upgraded on launch.").append(System.lineSeparator());
        builder.append("\tcurrency_mode = \"").append(activeMode).append("\"").append(System.lineSeparator());
        builder.append("\t#Legacy setting kept for old configs. Use currency_mode instead.").append(System.lineSeparator());
        // use_yen is kept consistent with the chosen mode: it is true only for YEN, so POUND,
        // DOLLAR and UNLISTED all write false.
        builder.append("\tuse_yen = ").append("YEN".equals(activeMode)).append(System.lineSeparator());
        builder.append("\t#Dollar to Pound conversion shown as: $1.00 = £1.0.00").append(System.lineSeparator());
        builder.append("\t#Use pounds.shillings.pence format. Example: 1.2.13 means $1.00 = £1 2s 13p.").append(System.lineSeparator());
        builder.append("\tatm_exchange_rate_pounds_per_dollar = \"").append(normalizedPoundRate).append("\"").append(System.lineSeparator());
        builder.append("\t#Dollar to Yen conversion shown as: $1.00 = ¥2000").append(System.lineSeparator());
        builder.append("\t#Stored as yen per dollar. 2000 means $1.00 = ¥2000.").append(System.lineSeparator());
        builder.append("\t#Range: 1 ~ 2147483647").append(System.lineSeparator());
        builder.append("\tatm_exchange_rate_yen_per_dollar = ").append(normalizedYenRate).append(System.lineSeparator()).append(System.lineSeparator());

        // An existing [atm] header, matched case-insensitively after trimming, means the user's
        // ATM settings were kept above, so defaults are added only when none exists.
        if (keptLines.stream().noneMatch(line -> "[atm]".equalsIgnoreCase(line.trim()))) {
            builder.append("[atm]").append(System.lineSeparator());
            builder.append("\t#Default ATM loan interest percent per 365 Minecraft days.").append(System.lineSeparator());
            builder.append("\t#Range: -1000.0 ~ 1000.0").append(System.lineSeparator());
            builder.append("\tdefault_loan_interest_percent = 2.0").append(System.lineSeparator());
            builder.append("\t#Default ATM loan due time in Minecraft days.").append(System.lineSeparator());
            builder.append("\t#Range: 1 ~ 7300").append(System.lineSeparator());
            builder.append("\tdefault_loan_term_days = 365").append(System.lineSeparator());
            builder.append("\t#Maximum loan term allowed in the ATM UI.").append(System.lineSeparator());
            builder.append("\t#Range: 1 ~ 100000").append(System.lineSeparator());
            builder.append("\tmax_loan_days = 7300").append(System.lineSeparator()).append(System.lineSeparator());
        }

        builder.append("[migration]").append(System.lineSeparator());
        builder.append("\tconfig_version = ").append(CURRENT_CONFIG_VERSION).append(System.lineSeparator());
        return builder.toString();
    }

    /**
     * Used when currency_mode already names a known mode. Lines are copied unchanged except that
     * every [migration] section and the internal price arrays are dropped, and the pound rate line
     * is rewritten in three-part form with its canonical comments. A fresh [migration] section
     * closes the file.
     */
    private static String stripInternalPriceListsConvertPoundRateAndAppendMigrationVersion(String original, String poundRate) {
        String normalizedPoundRate = normalizePoundRate(poundRate);
        List<String> keptLines = new ArrayList<>();
        String currentSection = "";
        boolean skippingMigration = false;
        boolean skippingRemovedPriceArray = false;

        for (String rawLine : original.split("\\R", -1)) {
            String trimmed = rawLine.trim();
            if (skippingRemovedPriceArray) {
                skippingRemovedPriceArray = !trimmed.contains("]");
                continue;
            }
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                currentSection = sectionName(trimmed);
                // Skipping lasts from a [migration] header until the next header of any other
                // name, which is then kept.
                skippingMigration = "migration".equalsIgnoreCase(sectionName(trimmed));
                if (skippingMigration) {
                    continue;
                }
            }
            if (skippingMigration) {
                continue;
            }
            if ("prices".equalsIgnoreCase(currentSection) && isRemovedInternalPriceLine(trimmed)) {
                skippingRemovedPriceArray = !trimmed.contains("]");
                continue;
            }
            // Only the pound rate is converted here; the yen rate and currency_mode stay as the
            // user wrote them.
            if ("currency".equalsIgnoreCase(currentSection) && trimmed.startsWith("atm_exchange_rate_pounds_per_dollar")) {
                // Comment and blank lines directly above the old key are removed first, so the old
                // comments are replaced by the two written below rather than kept alongside them.
                removeTrailingComments(keptLines);
                keptLines.add("\t#Dollar to Pound conversion shown as: $1.00 = £1.0.00");
                keptLines.add("\t#Use pounds.shillings.pence format. Example: 1.2.13 means $1.00 = £1 2s 13p.");
                keptLines.add("\tatm_exchange_rate_pounds_per_dollar = \"" + normalizedPoundRate + "\"");
                continue;
            }
            keptLines.add(rawLine);
        }

        while (!keptLines.isEmpty() && keptLines.get(keptLines.size() - 1).isBlank()) {
            keptLines.remove(keptLines.size() - 1);
        }

        StringBuilder builder = new StringBuilder();
        for (String line : keptLines) {
            builder.append(line).append(System.lineSeparator());
        }
        if (builder.length() > 0 && !builder.toString().endsWith(System.lineSeparator() + System.lineSeparator())) {
            builder.append(System.lineSeparator());
        }
        builder.append("[migration]").append(System.lineSeparator());
        builder.append("\tconfig_version = ").append(CURRENT_CONFIG_VERSION).append(System.lineSeparator());
        return builder.toString();
    }

    /**
     * Pops lines from the end of the list while they are comments or blank, and stops at the first
     * other line, which stays.
     */
    private static void removeTrailingComments(List<String> lines) {
        while (!lines.isEmpty()) {
            String trimmed = lines.get(lines.size() - 1).trim();
            if (trimmed.startsWith("#") || trimmed.isBlank()) {
                lines.remove(lines.size() - 1);
                continue;
            }
            return;
        }
    }

    /**
     * Case-insensitive, so a header written as [Currency] is also replaced.
     */
    private static boolean shouldReplace(String section) {
        String normalized = section.toLowerCase(Locale.ROOT);
        return "currency".equals(normalized) || "migration".equals(normalized);
    }

    private static boolean isRemovedInternalPriceLine(String line) {
        return line.startsWith("tradeable_items_dollar_bases") || line.startsWith("tradeable_items_display_snapshot");
    }

    /**
     * Reads the quoted strings between the first [ and the last ] of a line that has already been
     * joined. Only entries containing both = and : are kept, so for the entries "a=1:b" and "x"
     * the result is just a=1:b. Missing or misordered brackets give an empty list, and the result
     * is unmodifiable.
     */
    private static List<String> parseStringList(String line) {
        int start = line.indexOf('[');
        int end = line.lastIndexOf(']');
        if (start < 0 || end <= start) {
            return List.of();
        }

        List<String> values = new ArrayList<>();
        String body = line.substring(start + 1, end);
        boolean inString = false;
        boolean escaping = false;
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (escaping) {
                current.append(c);
                escaping = false;
                continue;
            }
            // A backslash inside a string makes the next character literal; backslashes outside
            // quotes are ignored like any other unquoted character.
            if (c == '\\' && inString) {
                escaping = true;
                continue;
            }
            if (c == '"') {
                if (inString) {
                    String value = current.toString();
                    if (value.contains("=") && value.contains(":")) {
                        values.add(value);
                    }
                    current.setLength(0);
                }
                inString = !inString;
                continue;
            }
            if (inString) {
                current.append(c);
            }
        }
        return List.copyOf(values);
    }

    /**
     * Expects a line already checked to start with [ and end with ]; returns the text between
     * them, trimmed, with its case kept.
     */
    private static String sectionName(String line) {
        return line.substring(1, line.length() - 1).trim();
    }

    /**
     * A known mode name in any case and spacing is returned upper-cased. Otherwise the legacy
     * use_yen flag decides between YEN and DOLLAR, so an empty mode with use_yen = true becomes
     * YEN.
     */
    private static String normalizeCurrencyMode(String currencyMode, boolean useYen) {
        if (currencyMode != null) {
            String upper = currencyMode.trim().toUpperCase(Locale.ROOT);
            if ("DOLLAR".equals(upper) || "YEN".equals(upper) || "POUND".equals(upper) || "UNLISTED".equals(upper)) {
                return upper;
            }
        }
        return useYen ? "YEN" : "DOLLAR";
    }

    private static boolean isCurrencyModeName(String value) {
        if (value == null) {
            return false;
        }
        String upper = value.trim().toUpperCase(Locale.ROOT);
        return "DOLLAR".equals(upper) || "YEN".equals(upper) || "POUND".equals(upper) || "UNLISTED".equals(upper);
    }

    /**
     * Returns a pounds.shillings.pence string. A blank value, a non-positive amount, or anything
     * that can't be read gives the default 1.0.00.
     */
    private static String normalizePoundRate(String rawValue) {
        String value = rawValue == null ? "" : rawValue.trim().replace("\"", "");
        if (value.isBlank()) {
            return "1.0.00";
        }
        try {
            // A value already in three dot-separated parts is kept as is when CurrencyHelper reads
            // it as a positive amount. Two-part values such as 2.5 fall through to the decimal
            // conversion.
            if (value.split("\\.", -1).length == 3 && CurrencyHelper.parsePounds(value) > 0L) {
                return value;
            }
        } catch (NumberFormatException ignored) {
        }
        try {
            // Legacy decimal pound values: 200 pence per pound, 20 pence per shilling.
            BigDecimal decimalPounds = new BigDecimal(value);
            if (decimalPounds.signum() <= 0) {
                return "1.0.00";
            }
            // Converts to whole pence, rounding half up, then splits the total into pounds,
            // shillings and pence. With the counts stated above, 1.5 gives 300 pence: that is 1
            // pound with 100 pence left, which is 5 shillings and 0 pence, written as 1.5.00.
            BigDecimal totalPence = decimalPounds.multiply(BigDecimal.valueOf(CurrencyHelper.PENCE_PER_POUND)).setScale(0, RoundingMode.HALF_UP);
            // longValueExact throws ArithmeticException for amounts beyond a long, which also
            // falls back to the default.
            long pence = totalPence.longValueExact();
            long pounds = pence / CurrencyHelper.PENCE_PER_POUND;
            long remaining = pence % CurrencyHelper.PENCE_PER_POUND;
            long shillings = remaining / CurrencyHelper.PENCE_PER_SHILLING;
            long pennies = remaining % CurrencyHelper.PENCE_PER_SHILLING;
            return pounds + "." + shillings + "." + String.format(Locale.ROOT, "%02d", pennies);
        } catch (ArithmeticException | NumberFormatException ignored) {
            return "1.0.00";
        }
    }

    /**
     * Accepts a whole number, quoted or not, from 1 to Integer.MAX_VALUE. Anything else, including
     * blank, 0 or a decimal such as 2000.5, gives 2000.
     */
    private static String normalizeYenRate(String rawValue) {
        String value = rawValue == null ? "" : rawValue.trim().replace("\"", "");
        try {
            long parsed = Long.parseLong(value);
            if (parsed < 1L || parsed > Integer.MAX_VALUE) {
                return "2000";
            }
            return Long.toString(parsed);
        } catch (NumberFormatException ignored) {
            return "2000";
        }
    }

    /**
     * Carries what readState found to migrateCommonConfigOnce. The price lists go to
     * PriceBaseStore, and the other fields select a rewriter and supply its values.
     */
    private record MigrationState(
            boolean useYen,
            String currencyMode,
            int configVersion,
            String poundRate,
            String yenRate,
            List<String> dollarBases,
            List<String> displaySnapshot
    ) {
    }
}
