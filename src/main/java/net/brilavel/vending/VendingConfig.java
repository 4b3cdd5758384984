package net.brilavel.vending;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;
import net.brilavel.vending.currency.CurrencyExchangeRates;
import net.brilavel.vending.currency.CurrencyHelper;
import net.brilavel.vending.pricing.PriceBaseStore;

/**
 * Common config for the Vending mod.
 *
 * <p>Sections:</p>
 * <ul>
 *   <li>{@code prices} - Sell prices and pricing rules</li>
 *   <li>{@code currency} - Active currency and exchange settings</li>
 *   <li>{@code atm} - ATM loan defaults</li>
 *   <li>{@code cash_reserve} - Central Reserve defaults and change caps</li>
 *   <li>{@code machine_access} - Concurrent-use limits for VM, ATM, and TeleStation</li>
 *   <li>{@code telestation} - TeleStation fare tiers</li>
 *   <li>{@code migration} - Internal config migration tracking</li>
 * </ul>
 *
 * <p>Sell prices are shown in the active currency; matching Dollar base prices
 * are stored separately through {@link PriceBaseStore}.</p>
 */
public class VendingConfig {

    /** Current config version, used as the value and upper bound of {@link #MIGRATION_CONFIG_VERSION}. */
    public static final int CONFIG_VERSION = 7;

    public static final ModConfigSpec SPEC;

    // ── Prices ────────────────────────────────────────────────────────

    public static final ModConfigSpec.ConfigValue<List<? extends String>> TRADEABLE_ITEMS;

    /** Daily price swing as a fraction. {@code 0.02} = ±2%. */
    public static final ModConfigSpec.DoubleValue DAILY_PRICE_SWING;

    /** Minimum buy price as a fraction of sell price (vending machine pays this). Default: 0.50 (50%) */
    public static final ModConfigSpec.DoubleValue VM_BUY_MIN;

    /** Maximum buy price as a fraction of sell price (vending machine pays this). Default: 0.70 (70%) */
    public static final ModConfigSpec.DoubleValue VM_BUY_MAX;

    /** Maximum quantity a vending-machine sell-input cell accepts. Existing stock slots keep one template item too. */
    public static final ModConfigSpec.IntValue VM_ITEM_SLOT_MAX_STACK;

    public static final ModConfigSpec.ConfigValue<List<? extends String>> TELESTATION_FARE_TIERS;

    // ── Currency ──────────────────────────────────────────────────────

    /** Active currency mode. Valid values: DOLLAR, YEN, POUND, UNLISTED. */
    public static final ModConfigSpec.ConfigValue<String> CURRENCY_MODE;

    /** Legacy boolean kept for older configs. Use {@link #CURRENCY_MODE} instead. */
    public static final ModConfigSpec.BooleanValue USE_YEN;

    /** Dollar to Pound exchange rate in pounds.shillings.pence format. */
    public static final ModConfigSpec.ConfigValue<String> ATM_EXCHANGE_RATE_POUNDS_PER_DOLLAR;

    /** Dollar to Yen exchange rate. Stored internally as yen per dollar. Example: 2000 = $1.00 buys ¥2000. */
    public static final ModConfigSpec.IntValue ATM_EXCHANGE_RATE_YEN_PER_DOLLAR;

    // ── ATM ───────────────────────────────────────────────────────────

    /** Default ATM loan interest percent per 365 Minecraft days. */
    public static final ModConfigSpec.DoubleValue ATM_DEFAULT_LOAN_INTEREST_PERCENT;

    /** Default loan due time in Minecraft days. Default: 365 days. */
    public static final ModConfigSpec.IntValue ATM_DEFAULT_LOAN_TERM_DAYS;

    /** Maximum allowed loan term in Minecraft days. Default: 7300 days (~20 years). */
    public static final ModConfigSpec.IntValue ATM_MAX_LOAN_DAYS;

    // ── Cash reserve defaults ─────────────────────────────────────────

    /** Default Dollar Central Reserve counts. Format: denomination_id=count. */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> DOLLAR_RESERVE_DEFAULTS;

    /** Default Pound Central Reserve counts. Format: denomination_id=count. */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> POUND_RESERVE_DEFAULTS;

    /** Default Yen Central Reserve counts. Format: denomination_id=count. */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> YEN_RESERVE_DEFAULTS;

    public static final ModConfigSpec.IntValue DOLLAR_POUND_MAX_CHANGE_ITEMS;
    public static final ModConfigSpec.IntValue DOLLAR_POUND_NORMAL_MAX_PER_DENOMINATION;
    public static final ModConfigSpec.IntValue DOLLAR_POUND_EMERGENCY_MAX_PER_DENOMINATION;
    public static final ModConfigSpec.IntValue YEN_MAX_CHANGE_ITEMS;
    public static final ModConfigSpec.IntValue YEN_NORMAL_MAX_PER_DENOMINATION;
    public static final ModConfigSpec.IntValue YEN_EMERGENCY_MAX_PER_DENOMINATION;

    /** Hard safety cap for a single physical-cash ATM withdrawal. Excess exact value is cancelled, not flooded. */
    public static final ModConfigSpec.IntValue ATM_MAX_COMPACT_WITHDRAWAL_PIECES;

    // ── Machine access limits ────────────────────────────────────────

    /** Simultaneous users for an Unlimited-ON vending machine. */
    public static final ModConfigSpec.IntValue VM_UNLIMITED_MAX_CONCURRENT_USERS;

    /** Simultaneous users for an Unlimited-OFF vending machine. */
    public static final ModConfigSpec.IntValue VM_LIMITED_MAX_CONCURRENT_USERS;

    /** Simultaneous users for one ATM. */
    public static final ModConfigSpec.IntValue ATM_MAX_CONCURRENT_USERS;

    /** Simultaneous users for one TeleStation. */
    public static final ModConfigSpec.IntValue TELESTATION_MAX_CONCURRENT_USERS;

    /** Tracks the migration version that was last applied. Do not edit. */
    public static final ModConfigSpec.IntValue MIGRATION_CONFIG_VERSION;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // ── Prices ────────────────────────────────────────────────────

        b.push("prices");

        TRADEABLE_ITEMS = b
                .comment(
                        "Sell prices shown in the active currency. Editing this list locks each entered value as its Dollar base. "
                        + "Pound format is pounds.shillings.pence, e.g. minecraft:wheat=1.2.18."
                )
                .defineListAllowEmpty(
                        List.of("tradeable_items"),
                        VendingConfig::defaultTradeableItems,
                        elem -> elem instanceof String s && s.contains("=") && s.contains(":")
                );

        DAILY_PRICE_SWING = b
                .comment("Daily random sell price swing. 0.02 means +/-2% around the configured base price.")
                .defineInRange("daily_price_swing", 0.02, 0.0, 1.0);

        VM_BUY_MIN = b
                .comment("Minimum vending machine buyback multiplier. 0.50 means VMs buy from players for 50% of sell price.")
                .defineInRange("vm_buy_min", 0.5, 0.0, 1.0);

        VM_BUY_MAX = b
                .comment("Maximum vending machine buyback multiplier. 0.70 means VMs buy from players for 70% of sell price.")
                .defineInRange("vm_buy_max", 0.7, 0.0, 1.0);

        VM_ITEM_SLOT_MAX_STACK = b
                .comment("Maximum items in the VM sell-input cell. Default: 1000. Maximum: 10000. A selected stock cell also reserves its existing one-item template.")
                .defineInRange("vm_item_slot_max_stack", 1000, 1, 10000);

        b.pop();

        // ── Currency ──────────────────────────────────────────────────

        b.push("currency");

        CURRENCY_MODE = b
                .comment(
                        "World currency policy. Valid values: DOLLAR, YEN, POUND, UNLISTED.",
                        "UNLISTED lets every ATM, VM, and TeleStation select its own transaction currency."
                )
                .define("currency_mode", CurrencyHelper.CurrencyMode.DOLLAR.name(), elem ->
                        elem instanceof String s && isCurrencyModeName(s));

        USE_YEN = b
                .comment("Legacy setting kept for old configs. Use currency_mode instead.")
                .define("use_yen", false);

        ATM_EXCHANGE_RATE_POUNDS_PER_DOLLAR = b
                .comment(
                        "Dollar to Pound conversion shown as: $1.00 = \u00a31.0.00",
                        "Use pounds.shillings.pence format. Example: 1.2.13 means $1.00 = \u00a31 2s 13p."
                )
                .define("atm_exchange_rate_pounds_per_dollar", "1.0.00", VendingConfig::isPoundExchangeRate);

        ATM_EXCHANGE_RATE_YEN_PER_DOLLAR = b
                .comment(
                        "Dollar to Yen conversion shown as: $1.00 = \u00a52000",
                        "Stored as yen per dollar. 2000 means $1.00 = \u00a52000."
                )
                .defineInRange("atm_exchange_rate_yen_per_dollar", 2000, 1, Integer.MAX_VALUE);

        b.pop();

        // ── ATM ───────────────────────────────────────────────────────

        b.push("atm");

        ATM_DEFAULT_LOAN_INTEREST_PERCENT = b
                .comment("Default ATM loan interest percent per 365 Minecraft days.")
                .defineInRange("default_loan_interest_percent", 2.0, -1000.0, 1000.0);

        ATM_DEFAULT_LOAN_TERM_DAYS = b
                .comment("Default ATM loan due time in Minecraft days.")
                .defineInRange("default_loan_term_days", 365, 1, 7300);

        ATM_MAX_LOAN_DAYS = b
                .comment("Maximum loan term allowed in the ATM UI.")
                .defineInRange("max_loan_days", 7300, 1, 100000);

        b.pop();

        // ── Cash reserve defaults ─────────────────────────────────────

        b.push("cash_reserve");

        DOLLAR_RESERVE_DEFAULTS = b
                .comment("Default Central Reserve counts. Format: denomination_id=count.")
                .defineListAllowEmpty(
                        List.of("dollar_reserve_defaults"),
                        VendingConfig::defaultDollarReserve,
                        VendingConfig::isReserveEntry
                );

        POUND_RESERVE_DEFAULTS = b
                .comment("Default Pound Central Reserve counts. Format: denomination_id=count.")
                .defineListAllowEmpty(
                        List.of("pound_reserve_defaults"),
                        VendingConfig::defaultPoundReserve,
                        VendingConfig::isReserveEntry
                );

        YEN_RESERVE_DEFAULTS = b
                .comment("Default Yen Central Reserve counts. Format: denomination_id=count.")
                .defineListAllowEmpty(
                        List.of("yen_reserve_defaults"),
                        VendingConfig::defaultYenReserve,
                        VendingConfig::isReserveEntry
                );

        DOLLAR_POUND_MAX_CHANGE_ITEMS = b
                .comment("Hard cap for generated Dollar/Pound change pieces; returned tender is excluded.")
                .defineInRange("dollar_pound_max_change_items", 48, 1, 512);

        DOLLAR_POUND_NORMAL_MAX_PER_DENOMINATION = b
                .comment("Normal generated count cap for one Dollar/Pound denomination.")
                .defineInRange("dollar_pound_normal_max_per_denomination", 10, 1, 128);

        DOLLAR_POUND_EMERGENCY_MAX_PER_DENOMINATION = b
                .comment("Emergency generated count cap for one Dollar/Pound denomination.")
                .defineInRange("dollar_pound_emergency_max_per_denomination", 20, 1, 256);

        YEN_MAX_CHANGE_ITEMS = b
                .comment("Hard cap for generated Yen change pieces; returned tender is excluded.")
                .defineInRange("yen_max_change_items", 20, 1, 512);

        YEN_NORMAL_MAX_PER_DENOMINATION = b
                .comment("Normal generated count cap for one Yen denomination.")
                .defineInRange("yen_normal_max_per_denomination", 5, 1, 128);

        YEN_EMERGENCY_MAX_PER_DENOMINATION = b
                .comment("Emergency generated count cap for one Yen denomination.")
                .defineInRange("yen_emergency_max_per_denomination", 10, 1, 256);

        ATM_MAX_COMPACT_WITHDRAWAL_PIECES = b
                .comment("Maximum physical notes or coins an ATM may generate for one withdrawal. Cancels instead of flooding inventory.")
                .defineInRange("atm_max_compact_withdrawal_pieces", 200, 1, 10_000);

        b.pop();

        // ── Machine access ────────────────────────────────────────────

        b.push("machine_access");

        VM_UNLIMITED_MAX_CONCURRENT_USERS = b
                .comment("Maximum players simultaneously using one Unlimited-ON vending machine.")
                .defineInRange("vm_unlimited_max_concurrent_users", 10, 1, 128);

        VM_LIMITED_MAX_CONCURRENT_USERS = b
                .comment("Maximum players simultaneously using one Unlimited-OFF vending machine.")
                .defineInRange("vm_limited_max_concurrent_users", 5, 1, 128);

        ATM_MAX_CONCURRENT_USERS = b
                .comment("Maximum players simultaneously using one ATM.")
                .defineInRange("atm_max_concurrent_users", 10, 1, 128);

        TELESTATION_MAX_CONCURRENT_USERS = b
                .comment("Maximum players simultaneously using one TeleStation.")
                .defineInRange("telestation_max_concurrent_users", 20, 1, 128);

        b.pop();

        // ── TeleStation travel ────────────────────────────────────────

        b.push("telestation");

        TELESTATION_FARE_TIERS = b
                .comment("Progressive TeleStation fare tiers as meters=price_per_meter_in_active_currency. Use *=price for all remaining distance.")
                .defineListAllowEmpty(
                        List.of("fare_tiers"),
                        () -> List.of(
                                "1000=1.00",
                                "1000=0.80",
                                "1000=0.70",
                                "*=0.60"
                        ),
                        elem -> elem instanceof String s && s.contains("=")
                );

        b.pop();

        // ── Migration ─────────────────────────────────────────────────

        b.push("migration");

        MIGRATION_CONFIG_VERSION = b
                .comment("Internal config migration version. Do not edit.")
                .defineInRange("config_version", CONFIG_VERSION, 0, CONFIG_VERSION);

        b.pop();

        SPEC = b.build();
    }

    /**
     * Returns the default tradeable_items list, used as the default supplier
     * for {@link #TRADEABLE_ITEMS}.
     */
    private static List<String> defaultTradeableItems() {
        return List.of(
            "minecraft:acacia_leaves=0.03",
            "minecraft:acacia_log=0.04",
            "minecraft:acacia_sapling=0.17",
            "minecraft:andesite=0.02",
            "minecraft:anvil=34.25",
            "minecraft:azalea=0.20",
            "minecraft:azalea_leaves=0.02",
            "minecraft:bamboo=0.05",
            "minecraft:bamboo_block=0.06",
            "minecraft:bamboo_sapling=0.02",
            "minecraft:bell=8.40",
            "minecraft:birch_leaves=0.02",
            "minecraft:birch_log=0.03",
            "minecraft:birch_sapling=0.17",
            "minecraft:blackstone=0.06",
            "minecraft:blast_furnace=7.22",
            "minecraft:bricks=0.08",
            "minecraft:brown_mushroom=0.09",
            "minecraft:calcite=0.09",
            "minecraft:candle=0.12",
            "minecraft:cartography_table=0.13",
            "minecraft:cauldron=9.95",
            "minecraft:chain=1.23",
            "minecraft:cherry_leaves=0.04",
            "minecraft:cherry_log=0.09",
            "minecraft:cherry_sapling=0.28",
            "minecraft:chiseled_bookshelf=0.13",
            "minecraft:chiseled_stone_bricks=0.03",
            "minecraft:clay=0.01",
            "minecraft:coarse_dirt=0.01",
            "minecraft:cobblestone=0.01",
            "minecraft:comparator=2.10",
            "minecraft:composter=0.23",
            "minecraft:crafting_table=0.07",
            "minecraft:crimson_stem=0.95",
            "minecraft:dark_oak_leaves=0.03",
            "minecraft:dark_oak_log=0.03",
            "minecraft:dark_oak_sapling=0.17",
            "minecraft:decorated_pot=0.07",
            "minecraft:deepslate=0.02",
            "minecraft:diorite=0.03",
            "minecraft:dirt=0.01",
            "minecraft:dirt_path=0.03",
            "minecraft:dripstone_block=0.04",
            "minecraft:end_stone=0.20",
            "minecraft:end_stone_bricks=0.21",
            "minecraft:fletching_table=0.25",
            "minecraft:flowering_azalea=0.21",
            "minecraft:flowering_azalea_leaves=0.04",
            "minecraft:furnace=0.30",
            "minecraft:glass=0.03",
            "minecraft:granite=0.02",
            "minecraft:grass_block=0.03",
            "minecraft:gravel=0.01",
            "minecraft:grindstone=0.40",
            "minecraft:ice=0.05",
            "minecraft:jungle_leaves=0.02",
            "minecraft:jungle_log=0.03",
            "minecraft:jungle_sapling=0.17",
            "minecraft:ladder=0.07",
            "minecraft:lantern=1.60",
            "minecraft:lectern=0.78",
            "minecraft:lever=0.06",
            "minecraft:loom=0.29",
            "minecraft:mangrove_leaves=0.04",
            "minecraft:mangrove_log=0.09",
            "minecraft:mangrove_propagule=0.29",
            "minecraft:melon=0.80",
            "minecraft:moss_block=0.06",
            "minecraft:mud=0.01",
            "minecraft:mud_bricks=0.07",
            "minecraft:mycelium=0.20",
            "minecraft:nether_bricks=0.19",
            "minecraft:netherrack=0.04",
            "minecraft:oak_leaves=0.03",
            "minecraft:oak_log=0.03",
            "minecraft:oak_sapling=0.17",
            "minecraft:podzol=0.01",
            "minecraft:polished_andesite=0.03",
            "minecraft:polished_blackstone=0.07",
            "minecraft:polished_blackstone_bricks=0.07",
            "minecraft:polished_deepslate=0.03",
            "minecraft:polished_diorite=0.03",
            "minecraft:polished_granite=0.04",
            "minecraft:pumpkin=0.57",
            "minecraft:purpur_block=0.28",
            "minecraft:quartz_block=0.20",
            "minecraft:red_mushroom=0.09",
            "minecraft:red_sand=0.02",
            "minecraft:red_sandstone=0.21",
            "minecraft:redstone_lamp=2.63",
            "minecraft:redstone_torch=0.27",
            "minecraft:repeater=2.10",
            "minecraft:rooted_dirt=0.10",
            "minecraft:sand=0.01",
            "minecraft:sandstone=0.03",
            "minecraft:scaffolding=0.49",
            "minecraft:smithing_table=3.63",
            "minecraft:smoker=0.64",
            "minecraft:smooth_stone=0.03",
            "minecraft:snow_block=0.01",
            "minecraft:spruce_leaves=0.02",
            "minecraft:spruce_log=0.03",
            "minecraft:spruce_sapling=0.17",
            "minecraft:stone=0.02",
            "minecraft:stone_bricks=0.03",
            "minecraft:stonecutter=1.75",
            "minecraft:stripped_warped_stem=0.95",
            "minecraft:torch=0.04",
            "minecraft:tripwire_hook=0.84",
            "minecraft:tuff=0.06",
            "minecraft:white_banner=0.72",
            "minecraft:white_wool=0.11",

            "minecraft:armor_stand=0.13",

            "minecraft:apple=0.07",
            "minecraft:baked_potato=0.09",
            "minecraft:beef=1.00",
            "minecraft:beetroot=0.05",
            "minecraft:beetroot_seeds=0.02",
            "minecraft:beetroot_soup=0.22",
            "minecraft:black_dye=0.02",
            "minecraft:blue_dye=0.01",
            "minecraft:bone=0.04",
            "minecraft:bone_meal=0.02",
            "minecraft:book=0.23",
            "minecraft:bow=3.27",
            "minecraft:bowl=0.01",
            "minecraft:bread=0.07",
            "minecraft:brick=0.02",
            "minecraft:brown_dye=0.01",
            "minecraft:bucket=4.97",
            "minecraft:carrot=0.05",
            "minecraft:charcoal=0.07",
            "minecraft:chicken=0.75",
            "minecraft:coal=0.19",
            "minecraft:cocoa_beans=0.08",
            "minecraft:cod=0.35",
            "minecraft:compass=7.40",
            "minecraft:cooked_beef=0.56",
            "minecraft:cooked_chicken=0.48",
            "minecraft:cooked_cod=0.31",
            "minecraft:cooked_mutton=0.53",
            "minecraft:cooked_porkchop=0.57",
            "minecraft:cooked_rabbit=0.97",
            "minecraft:cooked_salmon=0.32",
            "minecraft:cookie=0.04",
            "minecraft:copper_ingot=0.65",
            "minecraft:crossbow=5.50",
            "minecraft:cyan_dye=0.01",
            "minecraft:diamond=10000.00",
            "minecraft:dried_kelp=0.04",
            "minecraft:egg=0.01",
            "minecraft:emerald=1.00",
            "minecraft:feather=0.03",
            "minecraft:flint=0.14",
            "minecraft:flint_and_steel=1.94",
            "minecraft:flower_pot=0.07",
            "minecraft:glass_bottle=0.03",
            "minecraft:glow_berries=0.17",
            "minecraft:glow_ink_sac=0.01",
            "minecraft:glowstone_dust=0.25",
            "minecraft:gold_ingot=1800.00",
            "minecraft:gold_nugget=50.00",
            "speakepieeconomy:gold_bar=600.00",
            "minecraft:gray_dye=0.01",
            "minecraft:green_dye=0.02",
            "minecraft:gunpowder=0.08",
            "minecraft:honey_bottle=0.25",
            "minecraft:honeycomb=0.09",
            "minecraft:iron_axe=5.00",
            "minecraft:iron_hoe=3.35",
            "minecraft:iron_ingot=1.50",
            "minecraft:iron_pickaxe=5.00",
            "minecraft:iron_shovel=1.75",
            "minecraft:iron_sword=3.25",
            "minecraft:item_frame=0.16",
            "minecraft:lapis_lazuli=1.75",
            "minecraft:lead=0.05",
            "minecraft:leather=0.14",
            "minecraft:light_blue_dye=0.01",
            "minecraft:light_gray_dye=0.01",
            "minecraft:lime_dye=0.01",
            "minecraft:magenta_dye=0.01",
            "minecraft:melon_seeds=0.01",
            "minecraft:melon_slice=0.11",
            "minecraft:milk_bucket=0.35",
            "minecraft:mushroom_stew=0.29",
            "minecraft:mutton=0.80",
            "minecraft:name_tag=2.29",
            "minecraft:nether_brick=0.04",
            "minecraft:orange_dye=0.01",
            "minecraft:paper=0.03",
            "minecraft:pink_dye=0.01",
            "minecraft:porkchop=1.00",
            "minecraft:potato=0.05",
            "minecraft:potion.effect.healing=1.27",
            "minecraft:potion.effect.regeneration=1.64",
            "minecraft:pumpkin_pie=0.34",
            "minecraft:pumpkin_seeds=0.01",
            "minecraft:purple_dye=0.01",
            "minecraft:quartz=0.06",
            "minecraft:rabbit=0.70",
            "minecraft:rabbit_hide=0.13",
            "minecraft:rabbit_stew=1.50",
            "minecraft:raw_gold=1610.00",
            "minecraft:red_dye=0.01",
            "minecraft:redstone=0.25",
            "minecraft:saddle=14.49",
            "minecraft:salmon=0.35",
            "minecraft:shears=3.23",
            "minecraft:splash_potion.effect.healing=1.35",
            "minecraft:splash_potion.effect.regeneration=1.75",
            "minecraft:spyglass=44.75",
            "minecraft:string=0.05",
            "minecraft:sugar=0.07",
            "minecraft:sweet_berries=0.23",
            "minecraft:tropical_fish=1.05",
            "minecraft:wheat=0.04",
            "minecraft:wheat_seeds=0.00",
            "minecraft:white_dye=0.01",
            "minecraft:writable_book=0.55",
            "minecraft:yellow_dye=0.01"
        );
    }

    /**
     * Cycles the world currency policy: DOLLAR, YEN, POUND, UNLISTED, then
     * back to DOLLAR, converting prices and fare tiers along the way.
     */
    public static void toggleCurrencyMode() {
        if (CurrencyHelper.isUnlistedMode()) {
            setCurrencyMode(CurrencyHelper.CurrencyMode.DOLLAR);
            return;
        }
        CurrencyHelper.CurrencyMode oldMode = CurrencyHelper.currentMode();
        if (oldMode == CurrencyHelper.CurrencyMode.POUND) {
            setUnlistedMode();
            return;
        }
        setCurrencyMode(oldMode == CurrencyHelper.CurrencyMode.DOLLAR
                ? CurrencyHelper.CurrencyMode.YEN
                : CurrencyHelper.CurrencyMode.POUND);
    }

    private static void setUnlistedMode() {
        CurrencyHelper.CurrencyMode old = CurrencyHelper.currentMode();
        if (old != CurrencyHelper.CurrencyMode.DOLLAR) {
            List<String> dollarBases = copyEntries(synchronizeDollarLockedTradeableItems());
            List<String> dollarDisplay = formatDollarTradeableItems(dollarBases, CurrencyHelper.CurrencyMode.DOLLAR);
            TRADEABLE_ITEMS.set(dollarDisplay);
            PriceBaseStore.save(dollarBases, dollarDisplay);
            TELESTATION_FARE_TIERS.set(convertFareTiers(TELESTATION_FARE_TIERS.get(), old, CurrencyHelper.CurrencyMode.DOLLAR));
        }
        CURRENCY_MODE.set("UNLISTED");
        USE_YEN.set(false);
    }

    /** Switches to YEN when {@code useYen} is true, otherwise to DOLLAR. */
    public static void setUseYen(boolean useYen) {
        setCurrencyMode(useYen ? CurrencyHelper.CurrencyMode.YEN : CurrencyHelper.CurrencyMode.DOLLAR);
    }

    public static void setCurrencyMode(CurrencyHelper.CurrencyMode newMode) {
        CurrencyHelper.CurrencyMode oldMode = CurrencyHelper.currentMode();
        if (oldMode == newMode) {
            CURRENCY_MODE.set(newMode.name());
            USE_YEN.set(newMode == CurrencyHelper.CurrencyMode.YEN);
            return;
        }
        List<String> dollarPriceBases = copyEntries(synchronizeDollarLockedTradeableItems());
        List<String> convertedDisplay = formatDollarTradeableItems(dollarPriceBases, newMode);
        TRADEABLE_ITEMS.set(convertedDisplay);
        PriceBaseStore.save(dollarPriceBases, convertedDisplay);
        TELESTATION_FARE_TIERS.set(convertFareTiers(
                TELESTATION_FARE_TIERS.get(), oldMode, newMode));
        CURRENCY_MODE.set(newMode.name());
        USE_YEN.set(newMode == CurrencyHelper.CurrencyMode.YEN);
    }

    /**
     * Stores values the user sees as the active server currency. The matching
     * Dollar values are persisted separately.
     */
    public static void setTradeableItems(List<? extends String> values) {
        CurrencyHelper.CurrencyMode sourceMode = CurrencyHelper.currentMode();
        List<String> canonicalDisplay = canonicalizeTradeableItems(values, sourceMode);
        List<String> dollarBases = toDollarTradeableItems(canonicalDisplay, sourceMode);
        TRADEABLE_ITEMS.set(canonicalDisplay);
        PriceBaseStore.save(dollarBases, canonicalDisplay);
    }

    private static List<String> canonicalizeTradeableItems(
            List<? extends String> values,
            CurrencyHelper.CurrencyMode mode) {
        List<String> result = new ArrayList<>(values.size());
        for (String entry : values) {
            String[] parts = entry.split("=", 2);
            if (parts.length != 2) {
                result.add(entry);
                continue;
            }
            try {
                result.add(parts[0].trim() + "="
                        + CurrencyHelper.normalizePriceInput(parts[1].trim(), mode));
            } catch (NumberFormatException ignored) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Rebuilds the Dollar bases from the displayed list when none are stored or
     * the list differs from the last saved snapshot, then refreshes the display
     * and stored snapshot from those bases.
     */
    public static List<? extends String> synchronizeDollarLockedTradeableItems() {
        List<String> currentDisplay = copyEntries(TRADEABLE_ITEMS.get());
        PriceBaseStore.State stored = PriceBaseStore.load();
        List<String> dollarBases = copyEntries(stored.dollarBases());
        List<String> storedDisplay = copyEntries(stored.displaySnapshot());

        boolean editedDisplay = !storedDisplay.isEmpty() && !currentDisplay.equals(storedDisplay);
        if (dollarBases.isEmpty() || editedDisplay) {
            dollarBases = toDollarTradeableItems(currentDisplay, CurrencyHelper.currentMode());
        }
        List<String> normalizedDisplay =
                formatDollarTradeableItems(dollarBases, CurrencyHelper.currentMode());
        if (!currentDisplay.equals(normalizedDisplay)) TRADEABLE_ITEMS.set(normalizedDisplay);
        if (!storedDisplay.equals(normalizedDisplay)) {
            PriceBaseStore.save(dollarBases, normalizedDisplay);
        }
        return dollarBases;
    }

    private static List<String> toDollarTradeableItems(
            List<? extends String> values,
            CurrencyHelper.CurrencyMode sourceMode) {
        List<String> result = new ArrayList<>(values.size());
        for (String entry : values) {
            String[] parts = entry.split("=", 2);
            if (parts.length != 2) {
                result.add(entry);
                continue;
            }
            try {
                long sourceValue = CurrencyHelper.parseDisplayValue(parts[1].trim(), sourceMode);
                long dollarValue = CurrencyExchangeRates.sourceUnitsForTarget(
                        CurrencyHelper.CurrencyMode.DOLLAR, sourceMode, sourceValue);
                result.add(parts[0].trim() + "=" + CurrencyHelper.formatRaw(
                        dollarValue, CurrencyHelper.CurrencyMode.DOLLAR));
            } catch (NumberFormatException ignored) {
                result.add(entry);
            }
        }
        return result;
    }

    private static List<String> formatDollarTradeableItems(
            List<? extends String> values,
            CurrencyHelper.CurrencyMode targetMode) {
        List<String> result = new ArrayList<>(values.size());
        for (String entry : values) {
            String[] parts = entry.split("=", 2);
            if (parts.length != 2) {
                result.add(entry);
                continue;
            }
            try {
                long dollarValue = CurrencyHelper.parseDisplayValue(
                        parts[1].trim(), CurrencyHelper.CurrencyMode.DOLLAR);
                long targetValue = CurrencyExchangeRates.convertFloor(
                        CurrencyHelper.CurrencyMode.DOLLAR, targetMode, dollarValue);
                result.add(parts[0].trim() + "=" + CurrencyHelper.formatRaw(targetValue, targetMode));
            } catch (NumberFormatException ignored) {
                result.add(entry);
            }
        }
        return result;
    }

    private static List<String> copyEntries(List<? extends String> values) {
        return values == null || values.isEmpty() ? List.of() : List.copyOf(values);
    }

    private static List<String> convertFareTiers(List<? extends String> values, boolean fromYen, boolean toYen) {
        return convertFareTiers(values,
                fromYen ? CurrencyHelper.CurrencyMode.YEN : CurrencyHelper.CurrencyMode.DOLLAR,
                toYen ? CurrencyHelper.CurrencyMode.YEN : CurrencyHelper.CurrencyMode.DOLLAR);
    }

    private static List<String> convertFareTiers(List<? extends String> values,
            CurrencyHelper.CurrencyMode fromMode, CurrencyHelper.CurrencyMode toMode) {
        List<String> result = new ArrayList<>(values.size());
        for (String entry : values) {
            String[] parts = entry.split("=", 2);
            if (parts.length != 2) {
                result.add(entry);
                continue;
            }
            try {
                double raw = CurrencyHelper.parseTeleStationFareRateUnits(parts[1].trim(), fromMode);
                double converted = CurrencyExchangeRates.convertFareRateUnits(fromMode, toMode, raw);
                result.add(parts[0].trim() + "=" + CurrencyHelper.formatTeleStationFareRaw(converted, toMode));
            } catch (NumberFormatException ignored) {
                result.add(entry);
            }
        }
        return result;
    }

    private static boolean isCurrencyModeName(String value) {
        if ("UNLISTED".equalsIgnoreCase(value.trim())) return true;
        try {
            CurrencyHelper.CurrencyMode.valueOf(value.trim().toUpperCase());
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    private static boolean isPoundExchangeRate(Object value) {
        if (!(value instanceof String string)) return false;
        try {
            return CurrencyHelper.parsePounds(string) > 0L;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private static boolean isReserveEntry(Object value) {
        if (!(value instanceof String entry)) return false;
        String[] parts = entry.split("=", 2);
        if (parts.length != 2 || parts[0].isBlank()) return false;
        try {
            return Long.parseLong(parts[1].trim().replace(",", "")) >= 0L;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private static List<String> defaultDollarReserve() {
        return List.of(
                "half_cent=16000000",
                "one_cent=270000000",
                "two_cents=42000000",
                "five_cents=173000000",
                "ten_cents=176000000",
                "twenty_five_cents=118000000",
                "fifty_cents=104000000",
                "one_dollar=350000000",
                "two_dollars=60000000",
                "five_dollars=235000000",
                "ten_dollars=180000000",
                "twenty_dollars=115000000",
                "fifty_dollars=46000000",
                "one_hundred_dollars=30000000",
                "five_hundred_dollars=1200000",
                "one_thousand_dollars=1300000",
                "ten_thousand_dollars=100000",
                "one_hundred_thousand_dollars=25000"
        );
    }

    private static List<String> defaultPoundReserve() {
        return List.of(
                "one_penny=70000000",
                "two_pence=70000000",
                "five_pence=115000000",
                "ten_pence=200000000",
                "one_shilling=200000000",
                "two_shillings=130000000",
                "five_shillings=118000000",
                "one_pound=350000000",
                "two_pounds=60000000",
                "five_pounds=235000000",
                "ten_pounds=180000000",
                "twenty_pounds=115000000",
                "fifty_pounds=46000000",
                "one_hundred_pounds=30000000",
                "five_hundred_pounds=1200000",
                "one_thousand_pounds=1300000",
                "ten_thousand_pounds=100000",
                "one_hundred_thousand_pounds=25000"
        );
    }

    private static List<String> defaultYenReserve() {
        return List.of(
                "one_yen=181000000",
                "five_yen=252000000",
                "ten_yen=500000000",
                "fifty_yen=320000000",
                "one_hundred_yen=1100000000",
                "five_hundred_yen=440000000",
                "one_thousand_yen=4400000000",
                "two_thousand_yen=21000000",
                "five_thousand_yen=300000000",
                "ten_thousand_yen=2700000000"
        );
    }
}
