/*
 * Keeps a count of each denomination for every currency mode, with one long array per mode sized
 * to that mode's denomination list. add, remove and replace first validate input through matches,
 * so a wrong length, null or negative entry is rejected. add and remove then check every entry
 * before changing any, so a failed call leaves the counts untouched. value converts counts to
 * units without overflowing. A random per-drawer seed sets the low-stock threshold and is saved
 * with the counts in NBT. freshlyResetModes holds one bit per mode and is not saved.
 */
package net.brilavel.vending.currency;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class CashDrawer {
    /**
     * The arrays are changed in place by add, remove, set, clear and load; replace swaps in a
     * fresh copy.
     */
    private final EnumMap<CurrencyHelper.CurrencyMode, long[]> counts = new EnumMap<>(CurrencyHelper.CurrencyMode.class);
    /**
     * Starts random for each new drawer and is kept only if load finds no saved seed.
     */
    private long cashierStyleSeed = ThreadLocalRandom.current().nextLong();
    /**
     * Bit n belongs to the mode with ordinal n, so this holds at most 32 modes.
     */
    private int freshlyResetModes;

    public CashDrawer() {
        for (CurrencyHelper.CurrencyMode mode : CurrencyHelper.CurrencyMode.values()) {
            this.counts.put(mode, new long[CurrencyHelper.denominationsFor(mode).size()]);
        }
    }

    public long[] counts(CurrencyHelper.CurrencyMode mode) {
        long[] values = this.counts.get(mode);
        // Returns a copy, so callers cannot change the stored counts through it.
        return Arrays.copyOf(values, values.length);
    }

    public long cashierStyleSeed() {
        return this.cashierStyleSeed;
    }

    public int lowStockThresholdPercent() {
        // floorMod keeps the offset in 0..4 even for negative seeds, giving a threshold of 18 to
        // 22. For example, a seed of -7 gives floorMod 3, so the threshold is 21.
        return 18 + (int) Math.floorMod(this.cashierStyleSeed, 5L);
    }

    public long value(CurrencyHelper.CurrencyMode mode) {
        List<CurrencyHelper.Denomination> denominations = CurrencyHelper.denominationsFor(mode);
        long total = 0L;
        long[] values = this.counts.get(mode);
        for (int index = 0; index < values.length; index++) {
            // Tests the product against Long.MAX_VALUE by division before multiplying. With 100
            // units, any count above Long.MAX_VALUE / 100 takes Long.MAX_VALUE instead of a
            // wrapped product.
            long part = values[index] > Long.MAX_VALUE / denominations.get(index).units()
                    ? Long.MAX_VALUE
                    : values[index] * denominations.get(index).units();
            total = CurrencyHelper.saturatingAdd(total, part);
        }
        return total;
    }

    public boolean add(CurrencyHelper.CurrencyMode mode, long[] additions) {
        if (!matches(mode, additions)) {
            return false;
        }
        long[] values = this.counts.get(mode);
        for (int index = 0; index < values.length; index++) {
            // Entries are known to be non-negative here, so this detects any sum that would pass
            // Long.MAX_VALUE. The whole call fails before anything is added.
            if (additions[index] > Long.MAX_VALUE - values[index]) {
                return false;
            }
        }
        for (int index = 0; index < values.length; index++) {
            values[index] += additions[index];
        }
        return true;
    }

    public boolean replace(CurrencyHelper.CurrencyMode mode, long[] replacement) {
        if (!matches(mode, replacement)) {
            return false;
        }
        // A copy is stored, so later changes to the caller's array do not reach the drawer.
        this.counts.put(mode, Arrays.copyOf(replacement, replacement.length));
        return true;
    }

    public boolean remove(CurrencyHelper.CurrencyMode mode, long[] removals) {
        if (!matches(mode, removals)) {
            return false;
        }
        long[] values = this.counts.get(mode);
        for (int index = 0; index < values.length; index++) {
            // Every denomination is checked first, so counts never go negative and a short drawer
            // changes nothing.
            if (values[index] < removals[index]) {
                return false;
            }
        }
        for (int index = 0; index < values.length; index++) {
            values[index] -= removals[index];
        }
        return true;
    }

    public boolean set(CurrencyHelper.CurrencyMode mode, int index, long value) {
        long[] values = this.counts.get(mode);
        // Rejects an out-of-range index or a negative value, keeping every count at zero or above.
        if (index < 0 || index >= values.length || value < 0L) {
            return false;
        }
        values[index] = value;
        return true;
    }

    public long[] clear(CurrencyHelper.CurrencyMode mode) {
        long[] values = this.counts.get(mode);
        // Returns the counts as they were before zeroing.
        long[] removed = Arrays.copyOf(values, values.length);
        Arrays.fill(values, 0L);
        return removed;
    }

    public void markProfileReset(CurrencyHelper.CurrencyMode mode) {
        // Marking twice has the same effect as marking once.
        this.freshlyResetModes |= 1 << mode.ordinal();
    }

    public boolean consumeProfileReset(CurrencyHelper.CurrencyMode mode) {
        int bit = 1 << mode.ordinal();
        boolean fresh = (this.freshlyResetModes & bit) != 0;
        // The bit is cleared on read, so one mark is reported once: mark then consume gives true,
        // and a second consume gives false.
        this.freshlyResetModes &= ~bit;
        return fresh;
    }

    public void save(CompoundTag tag, String key) {
        CompoundTag drawer = new CompoundTag();
        for (CurrencyHelper.CurrencyMode mode : CurrencyHelper.CurrencyMode.values()) {
            // Arrays are keyed by the enum constant's name, so a stored key no longer matching any
            // mode is ignored on load and that mode loads as zeros.
            drawer.putLongArray(mode.name(), this.counts.get(mode));
        }
        tag.put(key, drawer);
        // The seed sits beside the drawer compound in the parent tag, not inside it.
        tag.putLong(key + "CashierStyleSeed", this.cashierStyleSeed);
    }

    /**
     * Counts are zeroed first, so a missing tag or a missing mode loads as an empty drawer. Stored
     * arrays of the wrong length are cut short or zero-padded, and negative values are clamped to
     * 0.
     */
    public void load(CompoundTag tag, String key) {
        for (CurrencyHelper.CurrencyMode mode : CurrencyHelper.CurrencyMode.values()) {
            Arrays.fill(this.counts.get(mode), 0L);
        }
        if (!tag.contains(key, Tag.TAG_COMPOUND)) {
            return;
        }
        CompoundTag drawer = tag.getCompound(key);
        for (CurrencyHelper.CurrencyMode mode : CurrencyHelper.CurrencyMode.values()) {
            long[] stored = drawer.getLongArray(mode.name());
            long[] values = this.counts.get(mode);
            for (int index = 0; index < Math.min(stored.length, values.length); index++) {
                values[index] = Math.max(0L, stored[index]);
            }
        }
        // Without a saved seed, the drawer keeps whatever seed it already had.
        if (tag.contains(key + "CashierStyleSeed", Tag.TAG_LONG)) {
            this.cashierStyleSeed = tag.getLong(key + "CashierStyleSeed");
        }
    }

    private static boolean matches(CurrencyHelper.CurrencyMode mode, long[] values) {
        if (values == null || values.length != CurrencyHelper.denominationsFor(mode).size()) {
            return false;
        }
        for (long value : values) {
            if (value < 0L) {
                return false;
            }
        }
        return true;
    }
}
