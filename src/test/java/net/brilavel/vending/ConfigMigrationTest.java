/*
 * Checks that an old common TOML config is rewritten both when the mod loads and when
 * ConfigMigration.migrateCommonConfigOnce is called directly. In the rewrite the removed
 * price-list keys move to a separate price-bases text file, the version marker becomes 7, and the
 * currency and ATM settings carry over. Three scenarios run in order on the same config directory.
 * The second relies on the bases file written by the first, and the third deletes that file so the
 * list must be saved again.
 */
package net.brilavel.vending;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.item.Items;
import net.brilavel.vending.currency.CurrencyHelper;
import net.brilavel.vending.currency.ExchangeRateSavedData;
import net.brilavel.vending.pricing.PriceBaseStore;
import net.brilavel.vending.pricing.PriceManager;
import org.junit.jupiter.api.Test;

/** Own class, so its JVM starts the mod on the old config file written here. */
class ConfigMigrationTest {
    @Test
    void oldCommonConfigIsMigratedWhenTheModLoads() throws Exception {
        // The old file must exist before GameTestSupport.game() first starts the mod, because the
        // load-time migration reads it then.
        Path config = GameTestSupport.gameDir().resolve("config");
        Files.createDirectories(config);
        Path toml = config.resolve("speakepieeconomy-common.toml");
        // "no price here" has no '=' and is expected to be dropped: the bases file below lists
        // only the diamond and apple entries.
        Files.writeString(toml, String.join("\n",
                "[prices]",
                "\ttradeable_items = [\"minecraft:diamond=1800\", \"minecraft:apple=15\"]",
                "\ttradeable_items_dollar_bases = [\"minecraft:diamond=12.00\", \"minecraft:apple=0.10\", \"no price here\"]",
                "\ttradeable_items_display_snapshot = [\"minecraft:diamond=1800\", \"minecraft:apple=15\"]",
                "",
                "[currency]",
                "\tuse_yen = true",
                "\tatm_exchange_rate_pounds_per_dollar = 1.5",
                "\tatm_exchange_rate_yen_per_dollar = 150",
                "",
                "[atm]",
                "\tdefault_loan_term_days = 30",
                "",
                "[migration]",
                "\tconfig_version = 5",
                ""));

        // Starting the game loads the mod, which migrates the file written above.
        GameTestSupport.game();

        String migrated = Files.readString(toml);
        assertFalse(migrated.contains("tradeable_items_dollar_bases"), migrated);
        assertFalse(migrated.contains("tradeable_items_display_snapshot"), migrated);
        assertTrue(migrated.contains("config_version = 7"), migrated);
        assertEquals(CurrencyHelper.CurrencyMode.YEN, CurrencyHelper.currentMode());
        assertEquals(150L, ExchangeRateSavedData.configYenPerDollar());
        // The plain number 1.5 is carried over as the pounds-format string "1.5.00".
        assertEquals("1.5.00", VendingConfig.ATM_EXCHANGE_RATE_POUNDS_PER_DOLLAR.get());
        assertEquals(30, VendingConfig.ATM_DEFAULT_LOAN_TERM_DAYS.get());
        // The first two lines of the bases file are not checked, so the comparison starts at index
        // 2.
        List<String> bases = Files.readAllLines(config.resolve("speakepieeconomy-price-bases.txt"));
        assertEquals(List.of("[dollar_bases]", "minecraft:diamond=12.00", "minecraft:apple=0.10", "",
                "[display_snapshot]", "minecraft:diamond=1800", "minecraft:apple=15"), bases.subList(2, bases.size()));
        // The migrated dollar base 12.00 is now the live diamond base price, in the same units
        // parseDisplayValue gives for dollars.
        assertEquals(CurrencyHelper.parseDisplayValue("12.00", CurrencyHelper.CurrencyMode.DOLLAR),
                PriceManager.basePrice(Items.DIAMOND).orElseThrow().units());

        // A file that already names its currency_mode is edited in place, and only once.
        Files.writeString(toml, String.join("\n",
                "[prices]",
                "\ttradeable_items_dollar_bases = [",
                "\t\t\"minecraft:diamond=8000.00\"",
                "\t]",
                "[currency]",
                "\tcurrency_mode = \"POUND\"",
                "\tatm_exchange_rate_pounds_per_dollar = 0.8",
                "\textra_key = 1",
                "[migration]",
                "\tconfig_version = 6",
                ""));
        // This file is already at version 6 and names its currency_mode, so only the pounds rate
        // is reformatted ("0.8" to "0.8.00"). The unknown key extra_key is kept and the
        // dollar-bases list is removed.
        ConfigMigration.migrateCommonConfigOnce();
        migrated = Files.readString(toml);
        assertTrue(migrated.contains("atm_exchange_rate_pounds_per_dollar = \"0.8.00\"") && migrated.contains("extra_key = 1")
                && migrated.contains("config_version = 7") && !migrated.contains("8000"), migrated);
        // A second run must leave the file unchanged byte for byte.
        ConfigMigration.migrateCommonConfigOnce();
        assertEquals(migrated, Files.readString(toml));
        // The bases file still holds the first scenario's entries, so the 8000.00 diamond base was
        // not stored while a bases file already existed.
        assertEquals(bases, Files.readAllLines(config.resolve("speakepieeconomy-price-bases.txt")));

        // With no stored bases, a price list written across several lines is stored before the
        // rewrite removes it.
        Files.delete(config.resolve("speakepieeconomy-price-bases.txt"));
        Files.writeString(toml, String.join("\n",
                "[prices]",
                "\ttradeable_items_dollar_bases = [",
                "\t\t\"minecraft:diamond=8000.00\",",
                "\t\t\"minecraft:apple=0.20\"",
                "\t]",
                ""));
        // Both entries of the multi-line array are read and saved, one per element.
        ConfigMigration.migrateCommonConfigOnce();
        assertEquals(List.of("minecraft:diamond=8000.00", "minecraft:apple=0.20"), PriceBaseStore.load().dollarBases());
    }
}
