/*
 * Exercises the TeleStation blocks end to end through a player's client. It covers placing and
 * naming a station, listing the other stations of the same colour with distance-based fares, and
 * paying to travel, including across dimensions. It also covers operator renaming and cash box
 * edits, and what breaking or removing a station does to its listing and cash. The private helpers
 * place stations on the stone floor, type names on the naming screen, open a terminal from two
 * blocks south, shift-click notes into its cash slot, and click drawn text. The checks read the
 * server's TeleStationSavedData, the station block entity and the central reserve directly.
 */
package net.brilavel.vending;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.brilavel.vending.blockentity.TeleStationBlockEntity;
import net.brilavel.vending.client.screen.CashBoxScreen;
import net.brilavel.vending.client.screen.TeleStationNameScreen;
import net.brilavel.vending.client.screen.TeleStationScreen;
import net.brilavel.vending.currency.CashTransactionHelper;
import net.brilavel.vending.currency.CentralReserveSavedData;
import net.brilavel.vending.currency.CurrencyHelper;
import net.brilavel.vending.currency.CurrencyHelper.CurrencyMode;
import net.brilavel.vending.currency.CurrencyItems;
import net.brilavel.vending.registry.ModItems;
import net.brilavel.vending.telestation.TeleStationSavedData;
import net.brilavel.vending.telestation.TeleStationVariant;
import org.junit.jupiter.api.Test;
import standin.Game;

class TeleStationTest {
    /**
     * One dollar's worth in the units CashTransactionHelper.value returns. A $5 note counts as 5 *
     * DOLLAR, and the fares below are whole dollars times this.
     */
    private static final long DOLLAR = 2_000L;
    /**
     * JUnit builds a new instance for each test method, so every test gets its own fresh world
     * with Ann logged in. The fields initialise in this order because each one uses the one before
     * it.
     */
    private final Game game = GameTestSupport.newWorld();
    private final Game.Hands ann = game.login("Ann");
    private final ServerLevel overworld = game.server().overworld();

    /** Places a station facing south from 2 blocks south of it, and names it on the screen that opens. */
    private BlockPos place(Game.Hands hands, ServerLevel level, TeleStationVariant variant, int x, int z, String name) {
        // Changing dimension needs teleportTo, because moveTo below only positions the player
        // within the current level.
        if (hands.player.serverLevel() != level) {
            hands.player.teleportTo(level, x + 0.5, 1, z + 2.5, 0, 0);
        }
        // The player stands two blocks south, the same spot open uses later.
        hands.moveTo(x + 0.5, 1, z + 2.5);
        hands.give(new ItemStack(ModItems.teleStation(variant).get()));
        hands.select(hands.player.getInventory().findSlotMatchingItem(new ItemStack(ModItems.teleStation(variant).get())));
        // Clicking the top face of the floor block at y 0 puts the station's lower half at y 1,
        // which is the position returned.
        hands.placeAgainst(new BlockPos(x, 0, z), Direction.UP, Direction.SOUTH);
        // Placing opens the naming screen at once, so the name is typed before anything else
        // happens.
        name(hands, name);
        return new BlockPos(x, 1, z);
    }

    private static void name(Game.Hands hands, String name) {
        // Fails the test unless the naming screen is the one open.
        assertInstanceOf(TeleStationNameScreen.class, hands.screen());
        hands.holdKey(341, true);
        hands.pressKey(65);
        hands.holdKey(341, false);
        hands.pressKey(259);
        hands.type(name);
        // Done sends the typed name to the server, and the screen is closed afterwards, as the
        // placing test asserts.
        hands.clickButton("Done");
    }

    private static String nameAt(Level level, BlockPos pos) {
        // The lookup is by dimension id and lower-half position. A null record means the station
        // is not listed, which the break test relies on.
        TeleStationSavedData.Record record = TeleStationSavedData.get((ServerLevel) level).find(level.dimension().location(), pos);
        return record == null ? null : record.name();
    }

    private static long cash(Game.Hands hands) {
        // Sums the dollar value of every stack in the main item list, so a note sitting in a
        // terminal's cash slot counts for nothing here.
        return hands.player.getInventory().items.stream()
                .mapToLong(s -> CashTransactionHelper.value(CurrencyMode.DOLLAR, CurrencyHelper.countsFor(s, CurrencyMode.DOLLAR))).sum();
    }

    /** Opens the terminal standing 2 blocks south of it. */
    private TeleStationScreen open(Game.Hands hands, BlockPos pos) {
        hands.moveTo(pos.getX() + 0.5, 1, pos.getZ() + 2.5);
        // Right-clicks the upper half, standing where place stood.
        hands.rightClick(pos.above());
        return assertInstanceOf(TeleStationScreen.class, hands.screen());
    }

    /** Shift-clicks the note into the cash slot. */
    private static void insert(Game.Hands hands, ItemStack note) {
        hands.give(note);
        int inv = hands.player.getInventory().findSlotMatchingItem(note);
        // Maps an inventory index to the terminal menu's slot number. Hotbar 0 to 8 becomes 28 to
        // 36 and main slots 9 to 35 become 1 to 27, so index 3 is clicked as slot 31 and index 12
        // as slot 4. The true flag makes it a shift-click.
        hands.clickSlot(inv < 9 ? 28 + inv : inv - 8, 0, true);
    }

    /** Clicks the last text drawn that reads as given: a destination row, or the station's name. */
    private static void clickText(Game.Hands hands, String text) {
        // When the text is drawn more than once, the last one drawn wins, and orElseThrow fails
        // the test if it is not drawn at all. The click lands 2 right and 4 down from the text's
        // origin, inside the text.
        GuiGraphics.DrawnText drawn = hands.render().strings().stream().filter(t -> t.text().equals(text)).reduce((x, y) -> y).orElseThrow();
        hands.clickAt(drawn.x() + 2, drawn.y() + 4, 0);
    }

    @Test
    void placingOpensTheNamingScreenAndNamesTheStationOnce() {
        BlockPos alpha = place(ann, overworld, TeleStationVariant.RED, 0, -3, "Alpha");
        assertNull(ann.screen());
        assertEquals("Alpha", nameAt(overworld, alpha));
        assertEquals("Alpha", ((TeleStationBlockEntity) ann.minecraft.level.getBlockEntity(alpha)).getStationName());

        // A blank name is sent, stored as <unnamed>, and spends the placer's one right to name it.
        BlockPos blank = place(ann, overworld, TeleStationVariant.RED, 6, -3, "  ");
        assertNull(ann.screen());
        assertEquals("<unnamed>", nameAt(overworld, blank));
        open(ann, blank);
        assertTrue(ann.screenTexts().contains("<unnamed>"));
        // Clicking the station's own name reopens the naming screen. The stored name stays
        // <unnamed> because the placer has already used their one naming.
        clickText(ann, "<unnamed>");
        name(ann, "Bravo");
        assertEquals("<unnamed>", nameAt(overworld, blank));

        // saveAndReload returns the players logged back in, with Ann first. Alpha's name must
        // survive the saved-data round trip.
        Game.Hands again = game.saveAndReload().get(0);
        assertEquals("Alpha", nameAt(game.server().overworld(), alpha));
        open(again, blank);
        assertTrue(again.screenTexts().contains("Alpha"));
    }

    @Test
    void terminalListsTheOtherStationsOfItsColourWithFares() {
        BlockPos alpha = place(ann, overworld, TeleStationVariant.RED, 0, -3, "Alpha");
        place(ann, overworld, TeleStationVariant.RED, 0, -13, "Charlie");
        place(ann, overworld, TeleStationVariant.RED, 8, -3, "Bravo");
        // Delta is BLUE, so it must be left out of Alpha's RED list.
        place(ann, overworld, TeleStationVariant.BLUE, -5, -3, "Delta");
        // 1500 blocks away: the first 1000 at $1.00 a block, the next 500 at $0.80.
        overworld.setBlock(new BlockPos(0, 0, -1503), Blocks.STONE.defaultBlockState(), 3);
        // Stone is laid at z -1503 first because the newWorld floor reaches only 40 blocks out.
        place(ann, overworld, TeleStationVariant.RED, 0, -1503, "Foxtrot");
        open(ann, alpha);
        List<String> texts = ann.screenTexts();
        int start = texts.indexOf("Select your destination:");
        // Each row is a fare followed by a name, with fares rising. Bravo is 8 blocks east ($8)
        // and Charlie 10 north ($10). Foxtrot is 1500 north: 1000 × $1.00 + 500 × $0.80 = $1400.
        assertEquals(List.of(CurrencyHelper.format(8 * DOLLAR, CurrencyMode.DOLLAR), "Bravo",
                CurrencyHelper.format(10 * DOLLAR, CurrencyMode.DOLLAR), "Charlie",
                CurrencyHelper.format(1400 * DOLLAR, CurrencyMode.DOLLAR), "Foxtrot"), texts.subList(start + 1, start + 7));
        // Alpha's own name is drawn, but outside the six destination entries checked above.
        assertTrue(texts.contains("Alpha"));
        assertFalse(texts.contains("Delta"));
    }

    @Test
    void travelPaysTheFareGivesChangeAndLandsBesideTheDestination() {
        ServerLevel nether = game.server().getLevel(Level.NETHER);
        // The nether gets its own stone floor so Echo can be placed on it.
        GameTestSupport.floor(nether, 20);
        BlockPos echo = place(ann, nether, TeleStationVariant.RED, 0, -10, "Echo");
        ann.player.teleportTo(overworld, 0.5, 1, 0.5, 0, 0);
        // Alpha is 7 blocks from Echo's x and z, so the fare to Echo is $7 even though Echo is in
        // the nether.
        BlockPos alpha = place(ann, overworld, TeleStationVariant.RED, 0, -3, "Alpha");

        // Too little cash: the row stays shut, and closing gives the note back.
        open(ann, alpha);
        insert(ann, new ItemStack(CurrencyItems.FIVE_DOLLARS.get()));
        game.tick();
        // The note has left the inventory for the cash slot, so cash reads zero.
        assertEquals(0L, cash(ann));
        clickText(ann, "Echo");
        // $5 is below the $7 fare, so clicking Echo leaves the terminal open.
        assertInstanceOf(TeleStationScreen.class, ann.screen());
        ann.closeScreen();
        assertEquals(5 * DOLLAR, cash(ann));

        open(ann, alpha);
        insert(ann, new ItemStack(CurrencyItems.TWENTY_DOLLARS.get()));
        game.tick();
        // After a tick, the terminal shows the $20 now in its slot.
        assertTrue(ann.screenTexts().contains("Amount: " + CurrencyHelper.format(20 * DOLLAR, CurrencyMode.DOLLAR)));
        clickText(ann, "Echo");
        assertNull(ann.screen());
        // Travel moves both the server player and the client level into the nether.
        assertEquals(nether, ann.player.serverLevel());
        assertEquals(nether.dimension(), ann.minecraft.level.dimension());
        // Ann lands one block south of Echo's lower half.
        assertEquals(echo.relative(Direction.SOUTH), ann.player.blockPosition());
        // The $5 returned earlier, plus the $20 inserted, minus the $7 fare makes $18, so $13 came
        // back as change.
        assertEquals((5 + 20 - 7) * DOLLAR, cash(ann));
    }

    @Test
    void anOperatorRenamesEditsTheCashBoxAndCyclesTheCurrency() {
        BlockPos alpha = place(ann, overworld, TeleStationVariant.RED, 0, -3, "Alpha");
        open(ann, alpha);
        ann.clickButton("Cash Box");
        game.tick();
        // Ann, at default permission, is shown the refusal text for the cash box.
        assertTrue(ann.screenTexts().contains("Owner or OP only"));

        Game.Hands bob = game.login("Bob");
        bob.setPermissionLevel(2);
        open(bob, alpha);
        // Bob, an operator, renames the station by clicking its name, and the new name is stored.
        clickText(bob, "Alpha");
        name(bob, "Zulu");
        assertEquals("Zulu", nameAt(overworld, alpha));

        TeleStationBlockEntity station = (TeleStationBlockEntity) overworld.getBlockEntity(alpha);
        CentralReserveSavedData reserve = CentralReserveSavedData.get(overworld);
        long inReserve = reserve.reserveValue(CurrencyMode.DOLLAR);
        long inDrawer = station.cashDrawer().value(CurrencyMode.DOLLAR);
        open(bob, alpha);
        bob.clickButton("Cash Box");
        CashBoxScreen cashBox = assertInstanceOf(CashBoxScreen.class, bob.screen());
        game.tick();
        assertTrue(bob.screenTexts().contains("Cash Box Balance: " + CurrencyHelper.format(inDrawer, CurrencyMode.DOLLAR)));
        // Child 6 edits index 6 of the drawer counts. Typing that count plus 3 asks for three more
        // $20 notes.
        EditBox twenties = (EditBox) cashBox.children().get(6);
        long twentiesBefore = station.cashDrawer().counts(CurrencyMode.DOLLAR)[6];
        bob.click(twenties);
        bob.holdKey(341, true);
        bob.pressKey(65);
        bob.holdKey(341, false);
        bob.type(String.valueOf(twentiesBefore + 3));
        bob.clickButton("Apply");
        assertEquals(twentiesBefore + 3, station.cashDrawer().counts(CurrencyMode.DOLLAR)[6]);
        // Apply right after a resize, while the new fields are blank, clears no count.
        bob.minecraft.runAs(() -> cashBox.init(bob.minecraft, cashBox.width, cashBox.height));
        bob.clickButton("Apply");
        assertEquals(twentiesBefore + 3, station.cashDrawer().counts(CurrencyMode.DOLLAR)[6]);
        // The three twenties came out of the central reserve, so the reserve is down 60 × DOLLAR
        // and the drawer balance is up by the same.
        assertEquals(inReserve - 60 * DOLLAR, reserve.reserveValue(CurrencyMode.DOLLAR));
        assertTrue(bob.screenTexts().contains("Cash Box Balance: " + CurrencyHelper.format(inDrawer + 60 * DOLLAR, CurrencyMode.DOLLAR)));
        bob.clickButton("Done");
        assertInstanceOf(TeleStationScreen.class, bob.screen());

        // With a mode name outside the currency list, pressing the DOLLAR button lands on POUND.
        // The finally block restores DOLLAR because this config value is shared by the later tests
        // in this JVM.
        VendingConfig.CURRENCY_MODE.set("UNLISTED");
        try {
            open(bob, alpha);
            bob.clickButton("DOLLAR");
            // Both the block entity on the server and the open menu now report POUND.
            assertEquals(CurrencyMode.POUND, station.machineCurrency());
            assertEquals(CurrencyMode.POUND, ((TeleStationScreen) bob.screen()).getMenu().currencyMode());
            // The button is looked up again by its new label.
            bob.widget("POUND");
        } finally {
            VendingConfig.CURRENCY_MODE.set("DOLLAR");
        }
    }

    @Test
    void breakingEitherHalfUnlistsTheStationAndReturnsItsDrawerCash() {
        BlockPos alpha = place(ann, overworld, TeleStationVariant.RED, 0, -3, "Alpha");
        BlockPos bravo = place(ann, overworld, TeleStationVariant.RED, 6, -3, "Bravo");
        open(ann, alpha);
        ann.closeScreen();
        TeleStationBlockEntity station = (TeleStationBlockEntity) overworld.getBlockEntity(alpha);
        CentralReserveSavedData reserve = CentralReserveSavedData.get(overworld);
        long inDrawer = station.cashDrawer().value(CurrencyMode.DOLLAR);
        long inReserve = reserve.reserveValue(CurrencyMode.DOLLAR);
        // The drawer already holds cash, read after the terminal has been opened and closed once.
        assertTrue(inDrawer > 0L);

        // Breaking the upper half must clear both halves, drop the listing, and return the
        // drawer's value to the central reserve.
        ann.breakBlock(alpha.above());
        assertTrue(overworld.getBlockState(alpha).isAir());
        assertTrue(overworld.getBlockState(alpha.above()).isAir());
        assertNull(nameAt(overworld, alpha));
        assertEquals(inReserve + inDrawer, reserve.reserveValue(CurrencyMode.DOLLAR));
        ann.pickUpDrops();
        // Exactly one station item is dropped and picked up.
        assertEquals(1, GameTestSupport.count(ann, ModItems.teleStation(TeleStationVariant.RED).get()));
        open(ann, bravo);
        assertFalse(ann.screenTexts().contains("Alpha"));
        ann.closeScreen();

        // Removed by other means, a station stays listed until a traveller picks it.
        BlockPos charlie = place(ann, overworld, TeleStationVariant.RED, 12, -3, "Charlie");
        overworld.removeBlock(charlie, false);
        open(ann, bravo);
        insert(ann, new ItemStack(CurrencyItems.TWENTY_DOLLARS.get()));
        game.tick();
        // Picking the missing destination sends the message, removes the record, refreshes the
        // list and charges nothing, so the $20 is back in the inventory.
        clickText(ann, "Charlie");
        assertEquals("Destination no longer exists.", ann.player.messages().get(ann.player.messages().size() - 1).getString());
        assertNull(nameAt(overworld, charlie));
        assertFalse(ann.screenTexts().contains("Charlie"));
        assertEquals(20 * DOLLAR, cash(ann));
    }

    @Test
    void singleplayerTravelAddsWorldTimePerBlockButCreativeTravelIsFreeAndTimeless() {
        BlockPos alpha = place(ann, overworld, TeleStationVariant.RED, 0, -3, "Alpha");
        BlockPos charlie = place(ann, overworld, TeleStationVariant.RED, 0, -23, "Charlie");
        place(ann, overworld, TeleStationVariant.RED, 5, -3, "Bravo");
        // At 2.5 ticks per block, the 20 blocks from Alpha to Charlie should add 50 ticks to the
        // day time. The finally block restores the 1.0 default.
        TeleStationClientConfig.TIME_TICKS_PER_BLOCK.set(2.5D);
        try {
            open(ann, alpha);
            insert(ann, new ItemStack(CurrencyItems.TWENTY_DOLLARS.get()));
            game.tick();
            long time = overworld.getDayTime();
            TeleStationScreen screen = (TeleStationScreen) ann.screen();
            // Clicks a point inside the terminal. Typing "char" after that narrows the list so
            // that Bravo is no longer drawn.
            ann.clickAt(screen.getGuiLeft() + 30, screen.getGuiTop() + 58, 0);
            ann.type("char");
            assertFalse(ann.screenTexts().contains("Bravo"));
            clickText(ann, "Charlie");
            assertEquals(charlie.relative(Direction.SOUTH), ann.player.blockPosition());
            assertEquals(time + 50L, overworld.getDayTime());
            // Charlie is 20 blocks away, so the $20 inserted pays the fare exactly and no change
            // comes back.
            assertEquals(0L, cash(ann));

            // In creative, travel to Alpha happens with no cash inserted, and the day time stays
            // where the first trip left it.
            ann.setGameMode(GameType.CREATIVE);
            open(ann, charlie);
            clickText(ann, "Alpha");
            assertEquals(alpha.relative(Direction.SOUTH), ann.player.blockPosition());
            assertEquals(time + 50L, overworld.getDayTime());
        } finally {
            TeleStationClientConfig.TIME_TICKS_PER_BLOCK.set(1.0D);
        }
    }
}
