/*
 * Stores one pair of exchange rates in world saved data, starting from the config values. get
 * keeps the data in the overworld's storage, so every dimension on a server shares one instance.
 * load restores stored values, and save writes them back after setRates marks the data dirty.
 * snapshot and setRates are synchronized, so a reader never sees one rate changed without the
 * other.
 */
package net.brilavel.vending.currency;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.brilavel.vending.VendingConfig;

public final class ExchangeRateSavedData extends SavedData {
    private static final String DATA_NAME = "speakepieeconomy_exchange_rates";
    private static final String YEN_KEY = "YenPerDollar";
    private static final String POUND_KEY = "PoundUnitsPerDollar";

    private long yenPerDollar = configYenPerDollar();
    private long poundUnitsPerDollar = configPoundUnitsPerDollar();

    public static ExchangeRateSavedData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(ExchangeRateSavedData::new, ExchangeRateSavedData::load),
                DATA_NAME);
    }

    /**
     * A missing key keeps the config default set on the field. A stored value that is zero or
     * negative also falls back to config.
     */
    public static ExchangeRateSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        ExchangeRateSavedData data = new ExchangeRateSavedData();
        if (tag.contains(YEN_KEY)) {
            data.yenPerDollar = positiveOrDefault(tag.getLong(YEN_KEY), configYenPerDollar());
        }
        if (tag.contains(POUND_KEY)) {
            data.poundUnitsPerDollar = positiveOrDefault(tag.getLong(POUND_KEY), configPoundUnitsPerDollar());
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLong(YEN_KEY, yenPerDollar);
        tag.putLong(POUND_KEY, poundUnitsPerDollar);
        return tag;
    }

    public synchronized CurrencyExchangeRates.Rates snapshot() {
        return new CurrencyExchangeRates.Rates(yenPerDollar, poundUnitsPerDollar);
    }

    /**
     * Zero or negative input is ignored without any signal to the caller, and nothing is marked
     * dirty.
     */
    public synchronized void setRates(long yenPerDollar, long poundUnitsPerDollar) {
        if (yenPerDollar <= 0L || poundUnitsPerDollar <= 0L) {
            return;
        }
        this.yenPerDollar = yenPerDollar;
        this.poundUnitsPerDollar = poundUnitsPerDollar;
        // Without setDirty, the new rates stay only in memory and are not written out with the
        // world.
        setDirty();
    }

    public synchronized void resetToConfigDefaults() {
        setRates(configYenPerDollar(), configPoundUnitsPerDollar());
    }

    public static long configYenPerDollar() {
        return Math.max(1L, VendingConfig.ATM_EXCHANGE_RATE_YEN_PER_DOLLAR.get());
    }

    public static long configPoundUnitsPerDollar() {
        try {
            return Math.max(1L, CurrencyHelper.parsePounds(VendingConfig.ATM_EXCHANGE_RATE_POUNDS_PER_DOLLAR.get()));
        } catch (RuntimeException ignored) {
            return 2000L;
        }
    }

    private static long positiveOrDefault(long value, long fallback) {
        return value > 0L ? value : fallback;
    }
}
