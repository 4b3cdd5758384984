/*
 * Drives the Central Reserve and Exchange Rate config screens as a player. It checks that an
 * operator at permission level 2 can change the world's reserve counts and exchange rates, and
 * that the change lands in the saved data. Each test opens the config menu with
 * ConfigScreensTest.openConfig, edits text boxes found with box, applies, and then reads the
 * server-side saved data directly. A second player at default permission sees a refusal text, and
 * the data stays unchanged.
 */
package net.brilavel.vending;

import static net.brilavel.vending.ConfigScreensTest.box;
import static net.brilavel.vending.ConfigScreensTest.openConfig;
import static net.brilavel.vending.ConfigScreensTest.retype;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.neoforged.neoforge.network.PacketDistributor;
import net.brilavel.vending.client.screen.CentralReserveScreen;
import net.brilavel.vending.client.screen.ExchangeRateScreen;
import net.brilavel.vending.currency.CashReserveDefaults;
import net.brilavel.vending.currency.CentralReserveSavedData;
import net.brilavel.vending.currency.CurrencyExchangeRates;
import net.brilavel.vending.currency.CurrencyHelper;
import net.brilavel.vending.currency.ExchangeRateSavedData;
import net.brilavel.vending.network.ExchangeRateRequestPacket;
import net.brilavel.vending.network.ExchangeRateSyncPacket;
import org.junit.jupiter.api.Test;
import standin.Game;

class ReserveAndRatesTest {
    private static final CurrencyHelper.CurrencyMode DOLLAR = CurrencyHelper.CurrencyMode.DOLLAR;

    @Test
    void opSetsAReserveCountAndResetsWithThreePressesWhileANonOpIsRefused() {
        Game game = GameTestSupport.newWorld();
        CentralReserveSavedData reserve = CentralReserveSavedData.get(game.server().overworld());
        Game.Hands ann = game.login("Ann");
        // Ann is raised to level 2. Bob, logged in later, keeps the default level and is refused.
        ann.setPermissionLevel(2);
        openConfig(ann).clickButton("Central Reserve");
        assertInstanceOf(CentralReserveScreen.class, ann.screen());
        // One tick lets the screen receive the server's reserve data before its texts and boxes
        // are read.
        game.tick();
        assertTrue(ann.screenTexts().contains("Active currency: DOLLAR"));
        // The first box shows the default count at index 17 of reserveCounts, with comma grouping.
        assertEquals("16,000,000", box(ann, "", 0).getValue());
        retype(ann, box(ann, "", 0), "500");
        retype(ann, box(ann, "", 1), "7");
        ann.clickButton("Apply");
        // The boxes run from the last array index downward: box 0 edits index 17 and box 1 edits
        // index 16.
        assertEquals(500L, reserve.reserveCounts(DOLLAR)[17]);
        assertEquals(7L, reserve.reserveCounts(DOLLAR)[16]);
        ann.clickButton("Reset to Defaults (3 presses)");
        ann.clickButton("Reset to Defaults (3 presses)");
        // Waiting 61 ticks after two presses discards them. The next two presses count afresh, so
        // index 17 still holds 500 afterwards.
        game.tick(61);
        ann.clickButton("Reset to Defaults (3 presses)");
        ann.clickButton("Reset to Defaults (3 presses)");
        assertEquals(500L, reserve.reserveCounts(DOLLAR)[17]);
        // This is the third press in a row, which replaces every dollar count with
        // CashReserveDefaults.forMode(DOLLAR).
        ann.clickButton("Reset to Defaults (3 presses)");
        assertArrayEquals(CashReserveDefaults.forMode(DOLLAR), reserve.reserveCounts(DOLLAR));
        game.tick();
        // After a tick, the screen shows the restored default in its first box.
        assertEquals("16,000,000", box(ann, "", 0).getValue());

        Game.Hands bob = game.login("Bob");
        openConfig(bob).clickButton("Central Reserve");
        game.tick();
        assertTrue(bob.screenTexts().contains("Server OP permission required"));
        // Bob can still type and press Apply, but the server leaves every count at its default.
        retype(bob, box(bob, "", 0), "1");
        bob.clickButton("Apply");
        assertArrayEquals(CashReserveDefaults.forMode(DOLLAR), reserve.reserveCounts(DOLLAR));
    }

    @Test
    void opSetsTheWorldsRatesForEveryPlayerAndResetsThemWhileANonOpIsRefused() {
        Game game = GameTestSupport.newWorld();
        ExchangeRateSavedData rates = ExchangeRateSavedData.get(game.server().overworld());
        Game.Hands ann = game.login("Ann");
        ann.setPermissionLevel(2);
        Game.Hands bob = game.login("Bob");
        openConfig(ann).clickButton("Exchange Rates");
        assertInstanceOf(ExchangeRateScreen.class, ann.screen());
        game.tick();
        // Before any change, the yen box shows the configured 2000.
        assertEquals("2000", box(ann, "Yen per Dollar", 0).getValue());
        retype(ann, box(ann, "Yen per Dollar", 0), "150");
        // The pound rate is typed in the dotted form that CurrencyHelper.parsePounds reads, and
        // the expected value goes through the same parser.
        retype(ann, box(ann, "Pounds per Dollar", 0), "0.8.05");
        ann.clickButton("Apply");
        CurrencyExchangeRates.Rates set = new CurrencyExchangeRates.Rates(150L, CurrencyHelper.parsePounds("0.8.05"));
        assertEquals(set, rates.snapshot());
        // Applying pushes a sync packet to every player. Bob's latest payload carries the new
        // rates with allowed false, because he is not an operator.
        ExchangeRateSyncPacket toBob = (ExchangeRateSyncPacket) bob.minecraft.receivedPayloads().get(bob.minecraft.receivedPayloads().size() - 1);
        assertEquals(set, new CurrencyExchangeRates.Rates(toBob.yenPerDollar(), toBob.poundUnitsPerDollar()));
        assertFalse(toBob.allowed());

        ann.clickButton("Reset to Config");
        // Reset to Config copies CurrencyExchangeRates.configRates back into the world's saved
        // data.
        assertEquals(CurrencyExchangeRates.configRates(), rates.snapshot());

        openConfig(bob).clickButton("Exchange Rates");
        game.tick();
        assertTrue(bob.screenTexts().contains("Server OP permission required"));
        // For a non-operator, the Apply button is drawn but inactive.
        assertFalse(bob.widget("Apply").active);
        // Sending a SET request straight from Bob's client skips the inactive button. The server
        // must still refuse it, so the rates stay at the config values.
        bob.minecraft.runAs(() -> PacketDistributor.sendToServer(new ExchangeRateRequestPacket(ExchangeRateRequestPacket.Action.SET, 1L, 1L)));
        assertEquals(CurrencyExchangeRates.configRates(), rates.snapshot());
    }
}
