/*
 * Holds the latest ATM denomination choices as one immutable snapshot in a static field, which
 * update replaces whole and snapshot returns.
 */
package net.brilavel.vending.client.screen;

import java.util.List;

import net.brilavel.vending.currency.CurrencyHelper;

public final class AtmDenominationClientState {
    private static Snapshot snapshot = Snapshot.empty();

    private AtmDenominationClientState() {
    }

    public static void update(CurrencyHelper.CurrencyMode mode, long sourceUnits, int sourceIndex, long sourceCount, List<Choice> larger, List<Choice> smaller) {
        // List.copyOf makes unmodifiable copies, so later changes to the caller's lists do not
        // reach the snapshot; it throws on a null list or element.
        snapshot = new Snapshot(mode, sourceUnits, sourceIndex, sourceCount, List.copyOf(larger), List.copyOf(smaller));
    }

    public static Snapshot snapshot() {
        return snapshot;
    }

    public record Choice(int targetIndex, long targetCount) {
    }

    public record Snapshot(CurrencyHelper.CurrencyMode mode, long sourceUnits, int sourceIndex, long sourceCount,
                           List<Choice> larger, List<Choice> smaller) {
        public static Snapshot empty() {
            // A source index of -1 with empty choice lists means no source denomination has been
            // received yet.
            return new Snapshot(CurrencyHelper.CurrencyMode.DOLLAR, 0L, -1, 0L, List.of(), List.of());
        }
    }
}
