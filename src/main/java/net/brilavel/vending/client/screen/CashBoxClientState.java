/*
 * Keeps one cash-box snapshot for each Box kind in an EnumMap. Each snapshot is filled with a
 * placeholder when the class loads and is later replaced whole by update. Screens read the
 * snapshot for their own kind and must check its position and mode before trusting the counts.
 */
package net.brilavel.vending.client.screen;

import java.util.EnumMap;

import net.minecraft.core.BlockPos;
import net.brilavel.vending.currency.CashDrawerProfiles;
import net.brilavel.vending.currency.CurrencyHelper;

public final class CashBoxClientState {
    public enum Box {
        DEFAULT,
        OWNER,
        NOCB
    }

    private static final EnumMap<Box, Snapshot> snapshots = new EnumMap<>(Box.class);

    static {
        for (Box box : Box.values()) {
            // Every kind starts disallowed at BlockPos.ZERO with the first drawer divisor and no
            // counts, so snapshot(box) never returns null for any Box value.
            snapshots.put(box, new Snapshot(false, BlockPos.ZERO, CurrencyHelper.currentMode(), CashDrawerProfiles.DIVISORS[0], new long[0]));
        }
    }

    private CashBoxClientState() {
    }

    public static void update(Box box, boolean allowed, BlockPos pos, CurrencyHelper.CurrencyMode mode, int profileDivisor, long[] counts) {
        // A null counts array becomes an empty one; otherwise the array is cloned, so the caller's
        // array can change without touching the stored snapshot.
        snapshots.put(box, new Snapshot(allowed, pos, mode, profileDivisor, counts == null ? new long[0] : counts.clone()));
    }

    public static Snapshot snapshot() {
        return snapshot(Box.DEFAULT);
    }

    public static Snapshot snapshot(Box box) {
        return snapshots.get(box);
    }

    public record Snapshot(boolean allowed, BlockPos pos, CurrencyHelper.CurrencyMode mode, int profileDivisor, long[] counts) {
    }
}
