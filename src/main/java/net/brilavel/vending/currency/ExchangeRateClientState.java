/*
 * Holds the last exchange rates, world name and allowed flag received on the client. Each update
 * replaces the whole Snapshot, so readers see a consistent set. It starts as not allowed, with
 * config rates and version 0.
 */
package net.brilavel.vending.currency;

public final class ExchangeRateClientState {
    private static volatile Snapshot snapshot = new Snapshot(false, "", CurrencyExchangeRates.configRates(), 0L);

    private ExchangeRateClientState() {
    }

    public static void update(boolean allowed, String worldName, long yenPerDollar, long poundUnitsPerDollar) {
        // Rates are raised to at least 1 so the Rates constructor never throws. The version goes
        // up by one on each update.
        snapshot = new Snapshot(
                allowed,
                worldName,
                new CurrencyExchangeRates.Rates(Math.max(1L, yenPerDollar), Math.max(1L, poundUnitsPerDollar)),
                snapshot.version() + 1L);
    }

    public static Snapshot snapshot() {
        return snapshot;
    }

    public record Snapshot(boolean allowed, String worldName, CurrencyExchangeRates.Rates rates, long version) {
    }
}
