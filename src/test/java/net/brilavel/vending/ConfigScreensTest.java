/*
 * Drives the mod's config screens through a simulated client and checks what each screen writes to
 * the common TOML and the price-bases file. Game.Hands supplies the clicks, typing, key holds and
 * scrolling. The helpers open the root screen through the mod container's IConfigScreenFactory,
 * retype text boxes with Ctrl+A and Backspace, and find widgets by class, visibility and message
 * text. The tests cover currency cycling with price and fare conversion, editing vending prices
 * and fare tiers, saving reserve and exchange defaults with no level loaded, and creative
 * pick-block copying block-entity data.
 */
package net.brilavel.vending;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.brilavel.vending.blockentity.TeleStationBlockEntity;
import net.brilavel.vending.blockentity.VendingMachineBlockEntity;
import net.brilavel.vending.client.screen.BrilaVelEconomyConfigScreen;
import net.brilavel.vending.client.screen.CentralReserveDefaultsScreen;
import net.brilavel.vending.client.screen.ExchangeRateDefaultsScreen;
import net.brilavel.vending.pricing.PriceManager;
import net.brilavel.vending.registry.ModItems;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import standin.Game;

class ConfigScreensTest {
    /** Opens the mod's config screen as the mods list does. */
    static Game.Hands openConfig(Game.Hands hands) {
        // Looked up by mod id, the same way the mods list finds the container whose screen factory
        // it calls.
        ModContainer container = GameTestSupport.game().mod("speakepieeconomy");
        // No parent screen is passed to the factory.
        hands.openScreen(container.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(container, null));
        assertInstanceOf(BrilaVelEconomyConfigScreen.class, hands.screen());
        return hands;
    }

    /** Clicks a text box, selects all its text and types over it. */
    static void retype(Game.Hands hands, EditBox box, String text) {
        hands.click(box);
        // Ctrl is held only while A is pressed, so A selects all the text.
        hands.holdKey(GLFW.GLFW_KEY_LEFT_CONTROL, true);
        hands.pressKey(GLFW.GLFW_KEY_A);
        // Ctrl is released before Backspace so that a plain Backspace deletes the whole selection.
        hands.holdKey(GLFW.GLFW_KEY_LEFT_CONTROL, false);
        hands.pressKey(GLFW.GLFW_KEY_BACKSPACE);
        hands.type(text);
    }

    /** The nth visible widget of a kind whose message reads as given. */
    static <T extends AbstractWidget> T widget(Game.Hands hands, Class<T> kind, String message, int nth) {
        // Hidden widgets, such as rows scrolled out of view, are filtered out. Matches are counted
        // in children() order, and orElseThrow fails the test when there are not nth + 1 of them.
        return hands.screen().children().stream().filter(c -> kind.isInstance(c) && ((AbstractWidget) c).visible
                && ((AbstractWidget) c).getMessage().getString().equals(message)).map(kind::cast).skip(nth).findFirst().orElseThrow();
    }

    static EditBox box(Game.Hands hands, String message, int nth) {
        return widget(hands, EditBox.class, message, nth);
    }

    static String commonToml() throws Exception {
        // Reads the file under FMLPaths.CONFIGDIR, the same file the screens save to.
        return Files.readString(FMLPaths.CONFIGDIR.get().resolve("speakepieeconomy-common.toml"));
    }

    @Test
    void currencyToggleCyclesTheModesAndConvertsPricesAndFares() throws Exception {
        Game.Hands ann = openConfig(GameTestSupport.newWorld().login("Ann"));
        // Fares are set in dollars first so their conversion can be traced. Switching to yen turns
        // "1000=1.00" into "1000=2000" and "*=0.60" into "*=1200", that is times 2000.
        VendingConfig.TELESTATION_FARE_TIERS.set(List.of("1000=1.00", "*=0.60"));
        // The button label names the current mode, and each click moves to the next: Dollar, Yen,
        // Pound, Unlisted, then Dollar again.
        ann.clickButton("Currency: Dollar");
        String toml = commonToml();
        assertTrue(toml.contains("currency_mode = \"YEN\""), toml);
        assertTrue(toml.contains("\"minecraft:emerald=2000\""), toml);
        assertTrue(toml.contains("fare_tiers = [\"1000=2000\", \"*=1200\"]"), toml);
        ann.clickButton("Currency: Yen");
        toml = commonToml();
        assertTrue(toml.contains("currency_mode = \"POUND\""), toml);
        // The emerald price that read 2000 in yen reads one pound, "1.0.00", after the switch to
        // Pound.
        assertTrue(toml.contains("\"minecraft:emerald=1.0.00\""), toml);
        ann.clickButton("Currency: Pound");
        toml = commonToml();
        assertTrue(toml.contains("currency_mode = \"UNLISTED\""), toml);
        assertTrue(toml.contains("\"minecraft:emerald=1.00\""), toml);
        // In Unlisted mode the tiers are back to dollar amounts, with trailing zeros dropped ("1",
        // "0.6").
        assertTrue(toml.contains("fare_tiers = [\"1000=1\", \"*=0.6\"]"), toml);
        ann.clickButton("Currency: Unlisted");
        assertTrue(commonToml().contains("currency_mode = \"DOLLAR\""));
        assertTrue(ann.screenTexts().contains("Active currency: Dollar"));
    }

    @Test
    void vendingPricesAreSearchedAddedUpdatedRemovedAndSavedWithDone() throws Exception {
        Game game = GameTestSupport.newWorld();
        Game.Hands ann = openConfig(game.login("Ann"));
        ann.clickButton("Vending Prices");
        // With the search text typed, the list is read only after a client tick.
        ann.click(ann.widget("Search"));
        ann.type("diamond");
        game.tick();
        // Index 0 is the add row's Item box, so index 1 is the first listed result.
        assertEquals("minecraft:diamond", box(ann, "Item", 1).getValue());
        retype(ann, box(ann, "Search", 0), "apple");
        game.tick();
        assertEquals("minecraft:apple", box(ann, "Item", 1).getValue());
        // "x" on the first listed row removes apple, which is confirmed by its absence from the
        // saved TOML.
        ann.clickButton("x");

        ann.click(box(ann, "Item", 0));
        ann.type("no_such_thing_qq");
        ann.click(box(ann, "Price", 0));
        ann.type("3");
        ann.clickButton("+");
        // An id that is not in the item registry is refused with a message, and no row is added.
        assertTrue(ann.screenTexts().contains("Unknown item"));
        // The price box still holds "3", so only the item is changed before the retry.
        retype(ann, box(ann, "Item", 0), "iron_block");
        ann.clickButton("+");
        assertTrue(ann.screenTexts().contains("Added minecraft:iron_block"));
        ann.click(box(ann, "Item", 0));
        ann.type("diamond");
        ann.click(box(ann, "Price", 0));
        ann.type("12.5");
        ann.clickButton("+");
        // Diamond is already listed, so "+" replaces its price instead of adding a second row.
        assertTrue(ann.screenTexts().contains("Updated the price of minecraft:diamond"));
        // Done saves to both the TOML and the bases file, then returns to the root config screen.
        ann.clickButton("Done");

        assertInstanceOf(BrilaVelEconomyConfigScreen.class, ann.screen());
        String toml = commonToml();
        assertTrue(toml.contains("\"minecraft:iron_block=3.00\"") && toml.contains("\"minecraft:diamond=12.50\""), toml);
        assertFalse(toml.contains("\"minecraft:apple="), toml);
        String bases = Files.readString(FMLPaths.CONFIGDIR.get().resolve("speakepieeconomy-price-bases.txt"));
        assertTrue(bases.contains("minecraft:iron_block=3.00") && !bases.contains("minecraft:apple="), bases);
        // The saved 3.00 becomes 6000 units, at 2000 units per dollar.
        assertEquals(6000L, PriceManager.basePrice(Items.IRON_BLOCK).orElseThrow().units());
    }

    @Test
    void fareTiersAreEditedAddedRemovedAndSavedWithDone() throws Exception {
        Game.Hands ann = openConfig(GameTestSupport.newWorld().login("Ann"));
        ann.clickButton("TeleStation Fares");
        // One row high, the focused box of a row scrolled out of view takes no keys.
        Screen fares = ann.screen();
        // Reinitialising at a height of 140 leaves room for one row, so scrolling can push the
        // focused row out of view.
        ann.minecraft.runAs(() -> fares.init(ann.minecraft, fares.width, 140));
        ann.click(box(ann, "Distance", 0));
        ann.scroll(10, 10, -1);
        // The typed "9" is ignored: the first tier is still saved with distance 1000.
        ann.type("9");
        // Restoring a tall screen makes every row visible again for the remaining edits.
        ann.minecraft.runAs(() -> fares.init(ann.minecraft, fares.width, 480));
        retype(ann, box(ann, "Fare", 0), "1.5");
        // The second "x" removes the second tier.
        ann.click(widget(ann, Button.class, "x", 1));
        ann.clickButton("+");
        // Box index 2 belongs to the row added by "+", which is saved third, before the "*" tier.
        ann.click(box(ann, "Distance", 2));
        ann.type("0");
        ann.click(box(ann, "Fare", 2));
        ann.type("0.25");
        retype(ann, box(ann, "Fare", 3), "0.4");
        ann.clickButton("Done");
        // Done refuses a distance of 0 with a message and keeps the screen open, so the fix and a
        // second Done follow.
        assertTrue(ann.screenTexts().contains("Distances must be numbers above zero"));
        retype(ann, box(ann, "Distance", 2), "500");
        ann.clickButton("Done");

        assertInstanceOf(BrilaVelEconomyConfigScreen.class, ann.screen());
        String toml = commonToml();
        assertTrue(toml.contains("fare_tiers = [\"1000=1.5\", \"1000=0.7\", \"500=0.25\", \"*=0.4\"]"), toml);
    }

    @Test
    void reserveAndExchangeRateDefaultsAreEditedAndSavedOutsideAWorld() throws Exception {
        Game.Hands ann = GameTestSupport.newWorld().login("Ann");
        // Ann's client has left the world: as at the title screen, it holds no level and no player.
        ann.minecraft.level = null;
        ann.minecraft.player = null;
        openConfig(ann).clickButton("Central Reserve");
        assertInstanceOf(CentralReserveDefaultsScreen.class, ann.screen());
        // The reserve rows' boxes have an empty message, so the first one is picked by index.
        EditBox topRow = box(ann, "", 0);
        retype(ann, topRow, "12345");
        // The box shows the typed number with digit grouping, but the TOML stores the bare digits.
        assertEquals("12,345", topRow.getValue());
        ann.clickButton("Save Defaults");
        assertTrue(commonToml().contains("\"half_cent=12345\""));
        ann.clickButton("Done");

        ann.clickButton("Exchange Rates");
        assertInstanceOf(ExchangeRateDefaultsScreen.class, ann.screen());
        retype(ann, box(ann, "Yen per Dollar", 0), "150");
        // The pounds rate is typed in the pounds.shillings.pence form and saved as that string.
        retype(ann, box(ann, "Pounds per Dollar", 0), "0.8.05");
        ann.clickButton("Save Defaults");
        String toml = commonToml();
        assertTrue(toml.contains("atm_exchange_rate_yen_per_dollar = 150")
                && toml.contains("atm_exchange_rate_pounds_per_dollar = \"0.8.05\""), toml);
        // Reset writes the defaults straight to the TOML: 2000 yen and "1.0.00" pounds per dollar.
        ann.clickButton("Reset");
        toml = commonToml();
        assertTrue(toml.contains("atm_exchange_rate_yen_per_dollar = 2000")
                && toml.contains("atm_exchange_rate_pounds_per_dollar = \"1.0.00\""), toml);
        ann.clickButton("Done");
        assertInstanceOf(BrilaVelEconomyConfigScreen.class, ann.screen());
    }

    @Test
    void creativePickBlockWithShiftOrCtrlCopiesAMachineAndAStationWithTheirData() {
        Game game = GameTestSupport.newWorld();
        Game.Hands ann = game.login("Ann");
        ann.setGameMode(GameType.CREATIVE);
        ann.give(new ItemStack(ModItems.VENDING_MACHINE.get()));
        // Placing against the top face of (2, 0, 2) puts the machine at (2, 1, 2), where its block
        // entity is read.
        ann.placeAgainst(new BlockPos(2, 0, 2), Direction.UP, Direction.NORTH);
        VendingMachineBlockEntity machine = (VendingMachineBlockEntity) game.server().overworld().getBlockEntity(new BlockPos(2, 1, 2));
        machine.addToSlot(0, new ItemStack(Items.DIAMOND, 5), 5);
        machine.setSlotPrice(0, 4000L);
        // Ticks pass before picking so the stock and price just set on the server are in place.
        game.tick(2);
        ann.pickBlock(new BlockPos(2, 2, 2));
        // A plain pick gives the item without BLOCK_ENTITY_DATA.
        assertFalse(ann.player.getItemInHand(InteractionHand.MAIN_HAND).has(DataComponents.BLOCK_ENTITY_DATA));
        ann.holdKey(GLFW.GLFW_KEY_LEFT_SHIFT, true);
        // With Shift held, the pick at y = 2, above the block entity's position, carries the
        // machine's data.
        ann.pickBlock(new BlockPos(2, 2, 2));
        ann.holdKey(GLFW.GLFW_KEY_LEFT_SHIFT, false);
        ann.placeAgainst(new BlockPos(6, 0, 2), Direction.UP, Direction.NORTH);
        VendingMachineBlockEntity copy = (VendingMachineBlockEntity) game.server().overworld().getBlockEntity(new BlockPos(6, 1, 2));
        // The placed copy has the same stock of 5 and fixed price of 4000 as the original.
        assertEquals(5, copy.stockCount(0));
        assertEquals(4000L, copy.fixedPriceForSlot(0));

        ann.give(new ItemStack(ModItems.TELESTATIONS.values().iterator().next().get()));
        ann.select(1);
        ann.placeAgainst(new BlockPos(2, 0, 6), Direction.UP, Direction.NORTH);
        // Placing a station opens a naming screen whose focused box takes the name.
        retype(ann, (EditBox) ann.screen().getFocused(), "Alpha");
        ann.clickButton("Done");
        // Ctrl works like Shift for the copy, and the station's name travels with the item.
        ann.holdKey(GLFW.GLFW_KEY_LEFT_CONTROL, true);
        ann.pickBlock(new BlockPos(2, 1, 6));
        ann.holdKey(GLFW.GLFW_KEY_LEFT_CONTROL, false);
        ann.placeAgainst(new BlockPos(6, 0, 6), Direction.UP, Direction.NORTH);
        TeleStationBlockEntity station = (TeleStationBlockEntity) game.server().overworld().getBlockEntity(new BlockPos(6, 1, 6));
        assertEquals("Alpha", station.getStationName());
    }
}
