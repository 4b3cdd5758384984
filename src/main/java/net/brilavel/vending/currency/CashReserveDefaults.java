/*
 * Reads and writes each currency mode's default reserve counts as "id=count" text rows in the
 * config, converting between those rows and an array in CurrencyHelper's denomination order.
 */
package net.brilavel.vending.currency;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brilavel.vending.VendingConfig;

/**
 * Config-backed default reserve counts per currency mode, stored as
 * {@code id=count} entries.
 */
public final class CashReserveDefaults {
	private CashReserveDefaults() {
	}

	public static long[] forMode(CurrencyHelper.CurrencyMode mode) {
		List<? extends String> rows = switch (mode) {
			case DOLLAR -> VendingConfig.DOLLAR_RESERVE_DEFAULTS.get();
			case POUND -> VendingConfig.POUND_RESERVE_DEFAULTS.get();
			case YEN -> VendingConfig.YEN_RESERVE_DEFAULTS.get();
		};

		Map<String, Long> parsed = new HashMap<>();
		for (String row : rows) {
			// Splits at the first '=' only, and rows without one are skipped; commas are stripped
			// from the count, negative counts become 0, and a repeated id keeps its last value.
			String[] parts = row.split("=", 2);
			if (parts.length != 2)
				continue;
			try {
				parsed.put(parts[0].trim(), Math.max(0L, Long.parseLong(parts[1].trim().replace(",", ""))));
			} catch (NumberFormatException ignored) {
				// malformed entries are skipped
			}
		}

		List<CurrencyHelper.Denomination> denominations = CurrencyHelper.denominationsFor(mode);
		long[] counts = new long[denominations.size()];
		// Denominations absent from the config default to 0, and ids the mode does not list are
		// ignored.
		for (int i = 0; i < denominations.size(); i++)
			counts[i] = parsed.getOrDefault(denominations.get(i).id(), 0L);
		return counts;
	}

	/**
	 * Persists the given reserve counts to the config.
	 * The array uses the denomination order exposed by {@link CurrencyHelper}.
	 */
	public static void setForMode(CurrencyHelper.CurrencyMode mode, long[] counts) {
		List<CurrencyHelper.Denomination> denominations = CurrencyHelper.denominationsFor(mode);
		// A null or wrongly sized array leaves the config unchanged.
		if (counts == null || counts.length != denominations.size())
			return;

		List<String> rows = new ArrayList<>(denominations.size());
		for (int i = 0; i < denominations.size(); i++)
			rows.add(denominations.get(i).id() + "=" + Math.max(0L, counts[i]));

		switch (mode) {
			case DOLLAR -> VendingConfig.DOLLAR_RESERVE_DEFAULTS.set(rows);
			case POUND -> VendingConfig.POUND_RESERVE_DEFAULTS.set(rows);
			case YEN -> VendingConfig.YEN_RESERVE_DEFAULTS.set(rows);
		}
		VendingConfig.SPEC.save();
	}
}
