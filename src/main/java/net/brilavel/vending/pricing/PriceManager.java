/*
 * Resolves vending prices by parsing per-item base prices in dollar units from the tradeable items
 * config and caching them; vendingPrice then applies a deterministic daily swing and converts the
 * result to the active currency. The cache is rebuilt whenever the config list object, the
 * currency mode or either exchange rate changes, or after invalidateCache. The swing is seeded
 * from the price day, the block position and the item id, so a machine shows the same price for an
 * item all day, while machines at different positions can differ.
 */
package net.brilavel.vending.pricing;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SplittableRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.brilavel.vending.VendingConfig;
import net.brilavel.vending.currency.CurrencyExchangeRates;
import net.brilavel.vending.currency.CurrencyHelper;

public class PriceManager {
    private static final ResourceLocation GOLD_INGOT = ResourceLocation.tryParse("minecraft:gold_ingot");
    private static final ResourceLocation GOLD_NUGGET = ResourceLocation.tryParse("minecraft:gold_nugget");
    private static final ResourceLocation GOLD_BAR = ResourceLocation.tryParse("speakepieeconomy:gold_bar");
    private static final long DEFAULT_GOLD_BAR_UNITS = 1_200_000L;

    /**
     * Cache state is read and written only inside the synchronized basePrices and invalidateCache;
     * null and NaN mark an empty cache.
     */
    private static List<?> cachedConfigRef = null;
    private static Map<ResourceLocation, BasePrice> cachedBasePrices = null;
    private static CurrencyHelper.CurrencyMode cachedCurrencyMode = null;
    private static double cachedYenPerDollar = Double.NaN;
    private static double cachedPoundsPerDollar = Double.NaN;

    public static Optional<BasePrice> basePrice(Item item) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        if (id == null) {
            return Optional.empty();
        }
        Map<ResourceLocation, BasePrice> prices = basePrices();
        BasePrice price = prices.get(id);
        // A gold bar missing from the config still gets a default base price.
        if (price == null && GOLD_BAR.equals(id)) {
            price = new BasePrice(item, DEFAULT_GOLD_BAR_UNITS);
        }
        return Optional.ofNullable(price);
    }

    /** Internal canonical base prices in dollar units. The price value is exchanged at request-time. */
    public static synchronized Map<ResourceLocation, BasePrice> basePrices() {
        List<?> visibleConfig = VendingConfig.TRADEABLE_ITEMS.get();
        CurrencyHelper.CurrencyMode currencyMode = CurrencyHelper.currentMode();
        double yenPerDollar = CurrencyExchangeRates.yenPerDollar();
        double poundsPerDollar = CurrencyExchangeRates.poundsPerDollar();
        // The config list is compared by reference, so a new list object triggers a rebuild;
        // Double.compare treats NaN as equal to NaN, unlike ==.
        boolean needsRefresh = cachedBasePrices == null
                || visibleConfig != cachedConfigRef
                || currencyMode != cachedCurrencyMode
                || Double.compare(yenPerDollar, cachedYenPerDollar) != 0
                || Double.compare(poundsPerDollar, cachedPoundsPerDollar) != 0;

        if (needsRefresh) {
            List<?> configList = VendingConfig.synchronizeDollarLockedTradeableItems();
            cachedBasePrices = buildBasePrices(configList);
            // The reference is read again after the synchronize call instead of reusing
            // visibleConfig, so a list stored by that call matches on the next check and does not
            // force another rebuild.
            cachedConfigRef = VendingConfig.TRADEABLE_ITEMS.get();
            cachedCurrencyMode = currencyMode;
            cachedYenPerDollar = yenPerDollar;
            cachedPoundsPerDollar = poundsPerDollar;
        }
        return cachedBasePrices;
    }

    public static synchronized void invalidateCache() {
        cachedConfigRef = null;
        cachedBasePrices = null;
        cachedCurrencyMode = null;
        cachedYenPerDollar = Double.NaN;
        cachedPoundsPerDollar = Double.NaN;
    }

    private static Map<ResourceLocation, BasePrice> buildBasePrices(List<?> entries) {
        Map<ResourceLocation, BasePrice> prices = new HashMap<>();
        for (Object raw : entries) {
            String entry = (String) raw;
            // Rows are split at the first equals sign, so minecraft:apple=1.50 gives the id and
            // the value text; the value is parsed as a dollar amount whatever the current currency
            // is.
            String[] parts = entry.split("=", 2);
            if (parts.length != 2) {
                continue;
            }
            ResourceLocation id = ResourceLocation.tryParse(parts[0].trim());
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
                continue;
            }
            try {
                long units = CurrencyHelper.parseDisplayValue(parts[1], CurrencyHelper.CurrencyMode.DOLLAR);
                prices.put(id, new BasePrice(BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR), units));
            } catch (NumberFormatException ignored) {
                // Invalid rows are skipped; the remaining catalogue still works.
            }
        }
        return prices;
    }

    /** Dollar base price with the daily swing applied, converted to the current currency. */
    public static long vendingPrice(Level level, BlockPos pos, Item item) {
        // Items without a base price cost 0.
        return basePrice(item)
                .map(price -> CurrencyExchangeRates.convertFloor(
                    level,
                    CurrencyHelper.CurrencyMode.DOLLAR,
                    CurrencyHelper.currentMode(),
                    swing(price.units(), seed(level, pos, item))))
                .orElse(0L);
    }

    public static boolean isSpecialGoldItem(Item item) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        return GOLD_INGOT.equals(id) || GOLD_NUGGET.equals(id) || GOLD_BAR.equals(id);
    }

    private static long swing(long units, long seed) {
        if (units <= 0L) {
            return 0L;
        }
        double swing = VendingConfig.DAILY_PRICE_SWING.get();
        SplittableRandom random = new SplittableRandom(seed);
        // The multiplier is uniform in [1 - swing, 1 + swing); with swing 0.1 and a draw of 0.75
        // it is 0.9 + 0.15 = 1.05, so 1000 units become 1050, kept at 1 or more, before rounding
        // to cents.
        double multiplier = 1.0 - swing + random.nextDouble() * swing * 2.0;

        return CurrencyHelper.roundToCents(Math.max(1L, CurrencyHelper.ceilPositiveUnits(units * multiplier)));
    }

    private static long seed(Level level, BlockPos pos, Item item) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        long day = level == null ? 0L : priceDay(level, item);
        long location = pos == null ? 0L : pos.asLong();
        // Multiplication binds tighter than XOR, so the day is scaled first and then mixed with
        // the packed position and the id hash; a null level or position contributes 0.
        return day * 31_415_927L ^ location ^ (id == null ? 0 : id.hashCode());
    }

    // Gold items roll over to the next price day once the day time passes 18000.
    private static long priceDay(Level level, Item item) {
        long dayTime = level.getDayTime();
        long day = dayTime / 24_000L;
        // For dayTime 42000 the day is 1 and the remainder is 18000, so gold items use day 2 and
        // other items use day 1.
        return isSpecialGoldItem(item) && dayTime % 24_000L >= 18_000L ? day + 1L : day;
    }

    public record BasePrice(Item item, long units) {
    }
}
