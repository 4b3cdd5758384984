/*
 * Stores the latest central reserve data as one static snapshot, which update replaces whole and
 * snapshot returns. It starts disallowed, with an empty world name and empty arrays.
 */
package net.brilavel.vending.client.screen;

import java.util.Arrays;

import net.brilavel.vending.currency.CurrencyHelper;

public final class CentralReserveClientState {
    private static Snapshot snapshot = new Snapshot(false, "", CurrencyHelper.CurrencyMode.DOLLAR, new long[0], new long[0]);

    private CentralReserveClientState() {
    }

    public static void update(boolean allowed, String worldName, CurrencyHelper.CurrencyMode mode, long[] reserve, long[] inUse) {
        // Both arrays are copied at full length, so later writes by the caller do not reach the
        // snapshot; a null array throws here.
        snapshot = new Snapshot(allowed, worldName, mode, Arrays.copyOf(reserve, reserve.length), Arrays.copyOf(inUse, inUse.length));
    }

    public static Snapshot snapshot() {
        return snapshot;
    }

    public record Snapshot(boolean allowed, String worldName, CurrencyHelper.CurrencyMode mode, long[] reserve, long[] inUse) {
    }
}
