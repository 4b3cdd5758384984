/*
 * Drives a simulated server and per-player clients through a two-block vending machine, checking
 * its block entity, players' inventories and what the screens show. Each test starts with world(),
 * which replaces the shared game and looks up the items, so it must run before any helper that
 * reads them. Players act through Game.Hands by clicking menu slots and buttons, scrolling and
 * typing. game.tick() follows most actions so the server handles them before the test asserts.
 * Money is counted in units: $10 plus $20 gives 60_000, so one dollar is 2_000 units.
 */
package net.brilavel.vending;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.brilavel.vending.block.VendingMachineBlock;
import net.brilavel.vending.blockentity.VendingMachineBlockEntity;
import net.brilavel.vending.client.screen.OwnerCashBoxScreen;
import net.brilavel.vending.client.screen.VendingMachineScreen;
import net.brilavel.vending.currency.CentralReserveSavedData;
import net.brilavel.vending.currency.CurrencyExchangeRates;
import net.brilavel.vending.currency.CurrencyHelper;
import net.brilavel.vending.currency.CurrencyItems;
import net.brilavel.vending.menu.VendingMachineMenu;
import net.brilavel.vending.pricing.PriceManager;
import net.brilavel.vending.registry.ModItems;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import standin.Game;

class VendingMachineTest {
    /**
     * The machine's lower half stands here, and place() builds it on the block below; UPPER is its
     * top half.
     */
    private static final BlockPos LOWER = new BlockPos(3, 1, 0);
    private static final BlockPos UPPER = LOWER.above();
    /**
     * Menu slot indices: the cash input, the sell slot and the first stock slot; STOCK + 1 is the
     * second stock slot, which holds apples in every test that restocks bells before apples.
     */
    private static final int CASH = 0;
    private static final int SELL = 1;
    private static final int STOCK = 2;
    /**
     * Instance fields despite their capitals, filled by world() after the game is built, so they
     * are null until world() runs.
     */
    private Item BELL;
    private Item APPLE;

    /**
     * Looks up an item by path in the default namespace, so "bell" resolves to minecraft:bell.
     */
    private static Item item(String name) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(name));
    }

    private Game game;

    /**
     * Each call replaces game, so any Hands or machine from an earlier world must not be reused.
     */
    private Game.Hands world(String owner) {
        game = GameTestSupport.newWorld();
        BELL = item("bell");
        APPLE = item("apple");
        return game.login(owner);
    }

    /**
     * Gives one machine item, selects its inventory slot and places it on top of the block under
     * LOWER facing north. The tick lets the server finish placing before the block entity is read
     * back.
     */
    private VendingMachineBlockEntity place(Game.Hands hands) {
        hands.give(new ItemStack(ModItems.VENDING_MACHINE.get()));
        hands.select(slotOf(hands, ModItems.VENDING_MACHINE.get()));
        hands.placeAgainst(LOWER.below(), Direction.UP, Direction.NORTH);
        game.tick();
        return machine();
    }

    /**
     * Always reads the lower half, which is where the tests expect the machine's state.
     */
    private VendingMachineBlockEntity machine() {
        return (VendingMachineBlockEntity) game.server().overworld().getBlockEntity(LOWER);
    }

    /**
     * Scans the 36 main inventory slots, hotbar first, and returns the first match or -1. A
     * missing item makes menuSlotOf return 92 - 1 = 91, which is still an inventory slot, so
     * callers must hold the item.
     */
    private static int slotOf(Game.Hands hands, Item item) {
        for (int i = 0; i < 36; i++) {
            if (hands.player.getInventory().getItem(i).is(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The menu slot of an item in the player's inventory: main rows 65..91, hotbar 92..100. */
    private static int menuSlotOf(Game.Hands hands, Item item) {
        int i = slotOf(hands, item);
        // Hotbar index 3 maps to 95; index 12 maps to 56 + 12 = 68.
        return i < 9 ? 92 + i : 56 + i;
    }

    /**
     * A refused open leaves no screen, so this returns null rather than throwing, which the busy
     * test relies on.
     */
    private VendingMachineScreen open(Game.Hands hands, BlockPos pos) {
        hands.rightClick(pos);
        game.tick();
        return (VendingMachineScreen) hands.screen();
    }

    /** Backend on, then every stack of the items shift-clicked into stock. */
    private void restock(Game.Hands owner, Item... items) {
        // The label shows the current state, so clicking "Backend: OFF" turns the owner backend on
        // and the final click turns it off again. Each item gets one shift-click on its first
        // inventory stack.
        owner.clickButton("Backend: OFF");
        game.tick();
        for (Item stock : items) {
            // Shift-click (true) moves the whole stack; the tick above has already switched the
            // mode, so these moves go into stock.
            owner.clickSlot(menuSlotOf(owner, stock), 0, true);
        }
        owner.clickButton("Backend: ON");
        game.tick();
    }

    /** Picks a note up from the inventory and drops it on the cash slot. */
    private void insert(Game.Hands hands, Item note) {
        // The first left-click lifts the whole stack onto the cursor and the second drops it on
        // the cash slot; the tick lets the server credit it.
        hands.clickSlot(menuSlotOf(hands, note), 0, false);
        hands.clickSlot(CASH, 0, false);
        game.tick();
    }

    /**
     * Targets the middle of the 16-pixel slot by adding 8 to its GUI position. In the buy test -1
     * adds one item and +1 takes it back.
     */
    private static void scrollOn(Game.Hands hands, int menuSlot, double amount) {
        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) hands.screen();
        Slot slot = screen.getMenu().getSlot(menuSlot);
        hands.scroll(screen.getGuiLeft() + slot.x + 8, screen.getGuiTop() + slot.y + 8, amount);
    }

    /**
     * Dollar value of everything in the main inventory: each stack's unit value times its count,
     * so one $10 and one $20 note give 60_000.
     */
    private static long cash(Game.Hands hands) {
        long total = 0;
        for (int i = 0; i < 36; i++) {
            ItemStack stack = hands.player.getInventory().getItem(i);
            total += CurrencyHelper.unitValue(stack, CurrencyHelper.CurrencyMode.DOLLAR) * stack.getCount();
        }
        return total;
    }

    /**
     * After a break, the dropped machine item keeps its stock in block-entity data, and whoever
     * places it next becomes the owner.
     */
    @Test
    void placeMakesTheOwnerAndBreakGivesTheMachineWithItsStockAndReturnsTheDrawer() {
        Game.Hands ann = world("Ann");
        CentralReserveSavedData reserve = CentralReserveSavedData.get(game.server().overworld());
        // Snapshot before placing. Restocking fills the machine's drawer, and matching this
        // snapshot after the break shows that the drawer's notes went back to the reserve.
        long[] before = reserve.reserveCounts(CurrencyHelper.CurrencyMode.DOLLAR);
        VendingMachineBlockEntity machine = place(ann);
        assertEquals(DoubleBlockHalf.UPPER, game.server().overworld().getBlockState(UPPER).getValue(VendingMachineBlock.HALF));
        assertEquals("Ann", machine.getOwnerName());
        ann.give(new ItemStack(BELL, 5));
        open(ann, LOWER);
        restock(ann, BELL);
        ann.closeScreen();
        assertTrue(machine.cashDrawer().value(CurrencyHelper.CurrencyMode.DOLLAR) > 0);

        // Breaking the top half must remove the lower half as well.
        ann.breakBlock(UPPER);
        assertTrue(game.server().overworld().getBlockState(LOWER).isAir());
        assertArrayEquals(before, reserve.reserveCounts(CurrencyHelper.CurrencyMode.DOLLAR));
        ann.pickUpDrops();
        assertEquals(1, GameTestSupport.count(ann, ModItems.VENDING_MACHINE.get()));
        assertNotNull(ann.player.getInventory().getItem(slotOf(ann, ModItems.VENDING_MACHINE.get())).get(DataComponents.BLOCK_ENTITY_DATA));

        Game.Hands bob = game.login("Bob");
        // Moves the single machine item from Ann to Bob, so the re-placed machine should keep the
        // 5 bells in slot 0 under a new owner.
        bob.give(ann.player.getInventory().removeItem(slotOf(ann, ModItems.VENDING_MACHINE.get()), 1));
        machine = place(bob);
        assertEquals("Bob", machine.getOwnerName());
        assertEquals(5, machine.stockCount(0));
        assertEquals(BELL, machine.getItem(0).getItem());
    }

    /**
     * Sets the user limit to 1 so Bob is turned away while Ann has the screen open; the finally
     * block puts the shared config value back to 5 for other tests.
     */
    @Test
    void eitherHalfOpensTheMachineUntilItIsBusy() {
        Game.Hands ann = world("Ann");
        place(ann);
        Game.Hands bob = game.login("Bob");
        VendingConfig.VM_LIMITED_MAX_CONCURRENT_USERS.set(1);
        try {
            assertNotNull(open(ann, UPPER));
            assertNull(open(bob, LOWER));
            assertEquals("This machine is busy, try again later", bob.player.messages().get(0).getString());
            ann.closeScreen();
            assertNotNull(open(bob, UPPER));
            assertInstanceOf(VendingMachineMenu.class, bob.player.containerMenu);
        } finally {
            VendingConfig.VM_LIMITED_MAX_CONCURRENT_USERS.set(5);
        }
    }

    /**
     * Bob has $30, or 60_000 units. Ten apples plus one bell fit in $10, but a second bell does
     * not until the $20 goes in. Nothing is charged until Done, which takes 2 bells and 40 apples
     * and moves the same amount into the owner's bank.
     */
    @Test
    void customerBuysByClickRightClickShiftClickAndScrollThenPaysWithDone() {
        Game.Hands ann = world("Ann");
        VendingMachineBlockEntity machine = place(ann);
        ann.give(new ItemStack(BELL, 3));
        ann.give(new ItemStack(APPLE, 40));
        open(ann, LOWER);
        restock(ann, BELL, APPLE);
        ann.closeScreen();
        // Prices are read before Bob shops, so cost assumes they stay the same during the test.
        long bell = machine.priceForSlot(0);
        long apple = machine.priceForSlot(1);

        Game.Hands bob = game.login("Bob");
        bob.give(new ItemStack(CurrencyItems.TEN_DOLLARS.get()));
        bob.give(new ItemStack(CurrencyItems.TWENTY_DOLLARS.get()));
        VendingMachineScreen screen = open(bob, LOWER);
        insert(bob, CurrencyItems.TEN_DOLLARS.get());
        assertTrue(bob.screenTexts().contains("CASH: $10.00"), bob.screenTexts().toString());
        bob.clickSlot(STOCK + 1, 0, false);              // ten apples
        bob.clickSlot(STOCK, 1, false);                  // one bell
        scrollOn(bob, STOCK + 1, -1);                    // one more apple
        scrollOn(bob, STOCK + 1, 1);                     // and back
        assertEquals(10, GameTestSupport.count(bob, APPLE));
        bob.clickSlot(STOCK, 1, false);                  // a second bell is too dear
        game.tick();
        assertTrue(bob.screenTexts().contains("Not enough money"), bob.screenTexts().toString());
        insert(bob, CurrencyItems.TWENTY_DOLLARS.get());
        bob.clickSlot(STOCK, 1, false);
        bob.clickSlot(STOCK + 1, 0, true);               // as many apples as remain
        assertEquals(2, GameTestSupport.count(bob, BELL));
        assertEquals(40, GameTestSupport.count(bob, APPLE));
        bob.clickButton("Done");
        game.tick();
        // Worked total: 2 × bell + 40 × apple, charged once at Done; after closing, Bob's cash and
        // bells are unchanged because they were paid for.
        long cost = 2 * bell + 40 * apple;
        assertEquals(60_000 - cost, cash(bob));
        assertEquals(cost, machine.getOwnerBankUnits());
        assertEquals(1, machine.stockCount(0));
        assertEquals(0, machine.stockCount(1));
        bob.closeScreen();
        assertEquals(2, GameTestSupport.count(bob, BELL));
        assertEquals(60_000 - cost, cash(bob));
    }

    /** Ann's machine with bells in stock slot 0 and apples in slot 1. */
    private VendingMachineBlockEntity stockedMachine(Game.Hands ann, int bells, int apples) {
        VendingMachineBlockEntity machine = place(ann);
        ann.give(new ItemStack(BELL, bells));
        ann.give(new ItemStack(APPLE, apples));
        open(ann, LOWER);
        restock(ann, BELL, APPLE);
        ann.closeScreen();
        return machine;
    }

    /**
     * Ann funds the machine with $50 (100_000 units). Bob's 2 bells go to stock slot 0, raising it
     * from 3 to 5, and his payout of 2 × buy price comes out of that bank.
     */
    @Test
    void customerSellsIntoAStockedSlotAndIsPaidFromTheOwnersMoney() {
        Game.Hands ann = world("Ann");
        VendingMachineBlockEntity machine = place(ann);
        ann.give(new ItemStack(BELL, 3));
        ann.give(new ItemStack(CurrencyItems.FIFTY_DOLLARS.get()));
        open(ann, LOWER);
        restock(ann, BELL);
        // With the backend on, a note dropped on the cash slot goes to the owner's bank instead of
        // paying for goods.
        ann.clickButton("Backend: OFF");
        game.tick();
        insert(ann, CurrencyItems.FIFTY_DOLLARS.get());
        ann.closeScreen();
        assertEquals(100_000, machine.getOwnerBankUnits());

        Game.Hands bob = game.login("Bob");
        bob.give(new ItemStack(BELL, 2));
        open(bob, LOWER);
        bob.clickSlot(menuSlotOf(bob, BELL), 0, false);
        bob.clickSlot(SELL, 0, false);
        game.tick();
        // The payout is shown only once a stock slot is chosen; SELL before that is refused with a
        // message.
        bob.clickButton("SELL");                         // no stock slot chosen yet
        game.tick();
        assertTrue(bob.screenTexts().contains("Select a stock slot to sell into"), bob.screenTexts().toString());
        bob.clickSlot(STOCK, 0, false);
        game.tick();
        long paid = 2 * machine.buyPriceForSlot(0);
        assertTrue(bob.screenTexts().contains("PAYOUT: " + CurrencyHelper.format(paid, CurrencyHelper.CurrencyMode.DOLLAR)), bob.screenTexts().toString());
        bob.clickButton("SELL");
        game.tick();
        assertEquals(paid, cash(bob));
        assertEquals(0, GameTestSupport.count(bob, BELL));
        assertEquals(5, machine.stockCount(0));
        assertEquals(100_000 - paid, machine.getOwnerBankUnits());
    }

    /**
     * Nothing is paid because Done is never pressed. Closing sends the 10 apples and 1 bell back
     * to stock (1 → 2), hands back the same $10 and $5 notes and the 4 stone from the sell slot,
     * and leaves the owner's bank at 0.
     */
    @Test
    void closingPutsUnpaidItemsBackAndReturnsTheCashAndTheSellItem() {
        Game.Hands ann = world("Ann");
        VendingMachineBlockEntity machine = stockedMachine(ann, 2, 20);
        Game.Hands bob = game.login("Bob");
        bob.give(new ItemStack(CurrencyItems.TEN_DOLLARS.get()));
        bob.give(new ItemStack(CurrencyItems.FIVE_DOLLARS.get()));
        bob.give(new ItemStack(Items.STONE, 4));
        open(bob, LOWER);
        insert(bob, CurrencyItems.TEN_DOLLARS.get());
        insert(bob, CurrencyItems.FIVE_DOLLARS.get());
        bob.clickSlot(STOCK + 1, 0, false);
        bob.clickSlot(STOCK, 1, false);
        bob.clickSlot(menuSlotOf(bob, Items.STONE), 0, false);
        bob.clickSlot(SELL, 0, false);
        assertEquals(10, GameTestSupport.count(bob, APPLE));
        assertEquals(1, machine.stockCount(0));
        bob.closeScreen();
        assertNull(bob.screen());
        assertEquals(2, machine.stockCount(0));
        assertEquals(20, machine.stockCount(1));
        assertEquals(0, GameTestSupport.count(bob, APPLE));
        assertEquals(0, GameTestSupport.count(bob, BELL));
        assertEquals(4, GameTestSupport.count(bob, Items.STONE));
        assertEquals(1, GameTestSupport.count(bob, CurrencyItems.TEN_DOLLARS.get()));
        assertEquals(1, GameTestSupport.count(bob, CurrencyItems.FIVE_DOLLARS.get()));
        assertEquals(0, machine.getOwnerBankUnits());
    }

    /**
     * The first 10 apples are paid at Done. After the $20 goes in, 10 more apples and 1 bell are
     * taken unpaid, and the bell is moved to the sell slot. On close the unpaid apples return to
     * stock (10 left), while the bell comes back to Bob and is charged: his cash falls by 10
     * apples plus one bell, and the owner's bank rises by the same.
     */
    @Test
    void onCloseItemsBoughtAfterDoneGoBackAndOneLeftInTheSellSlotIsChargedToTheOwner() {
        Game.Hands ann = world("Ann");
        VendingMachineBlockEntity machine = stockedMachine(ann, 2, 20);
        long bell = machine.priceForSlot(0);
        long apple = machine.priceForSlot(1);
        Game.Hands bob = game.login("Bob");
        bob.give(new ItemStack(CurrencyItems.TEN_DOLLARS.get()));
        bob.give(new ItemStack(CurrencyItems.TWENTY_DOLLARS.get()));
        open(bob, LOWER);
        insert(bob, CurrencyItems.TEN_DOLLARS.get());
        bob.clickSlot(STOCK + 1, 0, false);
        bob.clickButton("Done");
        game.tick();
        insert(bob, CurrencyItems.TWENTY_DOLLARS.get());
        bob.clickSlot(STOCK + 1, 0, false);
        bob.clickSlot(STOCK, 1, false);
        bob.clickSlot(menuSlotOf(bob, BELL), 0, false);
        bob.clickSlot(SELL, 0, false);
        assertEquals(20, GameTestSupport.count(bob, APPLE));
        bob.closeScreen();
        assertEquals(10, GameTestSupport.count(bob, APPLE));
        assertEquals(10, machine.stockCount(1));
        assertEquals(1, GameTestSupport.count(bob, BELL));
        assertEquals(1, machine.stockCount(0));
        assertEquals(60_000 - 10 * apple - bell, cash(bob));
        assertEquals(10 * apple + bell, machine.getOwnerBankUnits());
    }

    /**
     * Clicks the box, then presses 259 (GLFW backspace) once per character to empty it before
     * typing. Empty text clears the fixed price.
     */
    private void typePrice(Game.Hands owner, String text) {
        EditBox box = (EditBox) owner.widget("Price");
        owner.click(box);
        for (int i = box.getValue().length(); i > 0; i--) {
            owner.pressKey(259);
        }
        owner.type(text);
        game.tick();
        owner.clickButton("Set Price");
        game.tick();
    }

    /**
     * In the backend, a right-click on 20 apples lifts half (10), which are dropped on slot 100,
     * the last hotbar slot. A shift-click returns all 3 bells. Q then throws one apple from stock,
     * leaving 9. A left-click on a stock slot selects it for pricing and fills the Price box.
     * "12.50" is stored as 25_000 units.
     */
    @Test
    void ownerRestocksUnstocksPricesASlotAndCyclesTheMachineCurrency() {
        Game.Hands ann = world("Ann");
        VendingMachineBlockEntity machine = place(ann);
        ann.give(new ItemStack(BELL, 3));
        ann.give(new ItemStack(APPLE, 20));
        open(ann, LOWER);
        restock(ann, BELL, APPLE);
        ann.clickButton("Backend: OFF");
        game.tick();
        ann.clickSlot(STOCK + 1, 1, false);              // half the apples on the cursor
        ann.clickSlot(100, 0, false);                    // into the last hotbar slot
        ann.clickSlot(STOCK, 1, true);                   // every bell back
        assertEquals(10, GameTestSupport.count(ann, APPLE));
        assertEquals(3, GameTestSupport.count(ann, BELL));
        assertEquals(10, machine.stockCount(1));
        assertEquals(0, machine.stockCount(0));
        ann.hoverSlot(STOCK + 1);
        ann.pressKey(GLFW.GLFW_KEY_Q);                   // one apple thrown from stock
        ann.pressKey(GLFW.GLFW_KEY_5);                   // no swap with a hotbar slot
        assertEquals(9, machine.stockCount(1));

        ann.clickSlot(STOCK + 1, 0, false);              // selects the slot for pricing
        assertEquals(CurrencyHelper.formatRaw(machine.priceForSlot(1), CurrencyHelper.CurrencyMode.DOLLAR), ((EditBox) ann.widget("Price")).getValue());
        typePrice(ann, "12.50");
        assertEquals(25_000, machine.fixedPriceForSlot(1));
        ann.hoverSlot(STOCK + 1);
        assertTrue(ann.screenTexts().contains("Fixed VM slot price"));
        typePrice(ann, "");                              // nothing typed: back to the listed price
        assertEquals(0, machine.fixedPriceForSlot(1));

        typePrice(ann, "12.50");
        // With this config value the currency button cycles. Clicking "DOLLAR" moves the machine
        // to POUND and converts the fixed price with convertFloor on 25_000.
        VendingConfig.CURRENCY_MODE.set("UNLISTED");
        try {
            game.tick();
            ann.clickButton("DOLLAR");
            game.tick();
            assertEquals(CurrencyHelper.CurrencyMode.POUND, machine.machineCurrency());
            assertNotNull(ann.widget("POUND"));
            assertEquals(CurrencyExchangeRates.convertFloor(game.server().overworld(), CurrencyHelper.CurrencyMode.DOLLAR,
                    CurrencyHelper.CurrencyMode.POUND, 25_000), machine.fixedPriceForSlot(1));
        } finally {
            VendingConfig.CURRENCY_MODE.set("DOLLAR");
        }
    }

    /**
     * The cash box's inventory slots are 28 + inventory index. $10 plus $5 puts 30_000 units in
     * both the owner's drawer and bank. Currency buttons cycle Dollar, Yen, Pound and back. Cash
     * Out in yen pays nothing, and in dollars it moves all 30_000 into Ann's inventory. NOCB shows
     * the machine drawer's balance, OCB returns, and closing the cash box goes back to the vending
     * screen and menu.
     */
    @Test
    void ownerCashBoxTakesCashInPaysItOutSwitchesCurrencyShowsTheNocbAndGoesBack() {
        Game.Hands ann = world("Ann");
        VendingMachineBlockEntity machine = place(ann);
        ann.give(new ItemStack(CurrencyItems.TEN_DOLLARS.get()));
        ann.give(new ItemStack(CurrencyItems.FIVE_DOLLARS.get()));
        open(ann, LOWER);
        ann.clickButton("Backend: OFF");
        game.tick();
        ann.clickButton("Cash Box");
        game.tick();
        assertInstanceOf(OwnerCashBoxScreen.class, ann.screen());
        ann.clickSlot(28 + slotOf(ann, CurrencyItems.TEN_DOLLARS.get()), 0, true);
        ann.clickSlot(28 + slotOf(ann, CurrencyItems.FIVE_DOLLARS.get()), 0, true);
        game.tick();
        assertEquals(30_000, machine.ownerCashDrawer().value(CurrencyHelper.CurrencyMode.DOLLAR));
        assertEquals(30_000, machine.getOwnerBankUnits());
        assertTrue(ann.screenTexts().contains("Cash Box Balance: $15.00"), ann.screenTexts().toString());

        ann.clickButton("Dollar");
        game.tick();
        assertTrue(ann.screenTexts().contains("Cash Box Balance: " + CurrencyHelper.format(0, CurrencyHelper.CurrencyMode.YEN)));
        ann.clickButton("Cash Out");                     // nothing in yen
        assertEquals(30_000, machine.getOwnerBankUnits());
        ann.clickButton("Yen");
        game.tick();
        ann.clickButton("Pound");
        game.tick();
        ann.clickButton("Cash Out");
        assertEquals(0, machine.getOwnerBankUnits());
        assertEquals(30_000, cash(ann));

        ann.clickButton("NOCB");
        game.tick();
        assertTrue(ann.screenTexts().contains("Cash Box Balance: "
                + CurrencyHelper.format(machine.cashDrawer().value(CurrencyHelper.CurrencyMode.DOLLAR), CurrencyHelper.CurrencyMode.DOLLAR)));
        ann.clickButton("OCB");
        assertInstanceOf(OwnerCashBoxScreen.class, ann.screen());
        ann.closeScreen();
        game.tick();
        assertInstanceOf(VendingMachineScreen.class, ann.screen());
        assertInstanceOf(VendingMachineMenu.class, ann.player.containerMenu);
    }

    /**
     * The Infinite button appears only in creative mode. With infinite stock on, the cash box's
     * edit boxes set drawer counts: the eleventh box shows count [10] of the dollar drawer.
     * Raising it by 7 takes 7 from the reserve's count. Bob then buys 10 apples while the stock
     * stays at 20.
     */
    @Test
    void creativeTogglesInfiniteStockWhoseCashBoxSetsDrawerCounts() {
        Game.Hands ann = world("Ann");
        VendingMachineBlockEntity machine = stockedMachine(ann, 1, 20);
        open(ann, LOWER);
        assertFalse(ann.screen().children().stream().anyMatch(w -> w instanceof Button b && b.getMessage().getString().startsWith("Infinite")));
        ann.closeScreen();
        ann.setGameMode(GameType.CREATIVE);
        open(ann, LOWER);
        ann.clickButton("Infinite: OFF");
        game.tick();
        assertTrue(machine.isInfiniteStock());
        assertNotNull(ann.widget("Infinite: ON"));

        ann.clickButton("Backend: OFF");
        game.tick();
        ann.clickButton("Cash Box");
        game.tick();
        CentralReserveSavedData reserve = CentralReserveSavedData.get(game.server().overworld());
        long drawer = machine.cashDrawer().counts(CurrencyHelper.CurrencyMode.DOLLAR)[10];
        long reserved = reserve.reserveCounts(CurrencyHelper.CurrencyMode.DOLLAR)[10];
        // Picks the box by its position among the screen's edit boxes, so it depends on the order
        // in which the screen adds them.
        EditBox ones = (EditBox) ann.screen().children().stream().filter(w -> w instanceof EditBox).toList().get(10);
        assertEquals(String.valueOf(drawer), ones.getValue());
        ann.click(ones);
        for (int i = ones.getValue().length(); i > 0; i--) {
            ann.pressKey(259);
        }
        ann.type(String.valueOf(drawer + 7));
        ann.clickButton("Apply");
        assertEquals(drawer + 7, machine.cashDrawer().counts(CurrencyHelper.CurrencyMode.DOLLAR)[10]);
        assertEquals(reserved - 7, reserve.reserveCounts(CurrencyHelper.CurrencyMode.DOLLAR)[10]);
        ann.clickButton("Done");
        assertInstanceOf(VendingMachineScreen.class, ann.screen());

        Game.Hands bob = game.login("Bob");
        bob.give(new ItemStack(CurrencyItems.FIVE_DOLLARS.get()));
        open(bob, LOWER);
        insert(bob, CurrencyItems.FIVE_DOLLARS.get());
        bob.clickSlot(STOCK + 1, 0, false);
        bob.clickButton("Done");
        assertEquals(10, GameTestSupport.count(bob, APPLE));
        assertEquals(20, machine.stockCount(1));
    }

    /**
     * A bell's price is about 8.40 dollars (16_800 units, within 2%, i.e. 336). It differs at
     * another position two blocks away and changes when the day time moves to 24_000. Bob's unpaid
     * bell keeps the price from when it was taken, and the second bell joins it at that price, so
     * he pays 40_000 - 2 × today. After the switch to pounds, the hover shows tomorrow's price
     * converted with convertFloor.
     */
    @Test
    void priceIsTheBasePriceWithADailySwingPerMachineInTheMachinesCurrency() {
        Game.Hands ann = world("Ann");
        stockedMachine(ann, 3, 1);
        ServerLevel level = game.server().overworld();
        Game.Hands bob = game.login("Bob");
        bob.give(new ItemStack(CurrencyItems.TWENTY_DOLLARS.get()));
        open(bob, LOWER);
        insert(bob, CurrencyItems.TWENTY_DOLLARS.get());
        bob.clickSlot(STOCK, 1, false);                  // one bell, unpaid
        long today = PriceManager.vendingPrice(level, LOWER, BELL);
        assertTrue(Math.abs(today - 16_800) <= 336, "8.40 dollars within 2%: " + today);
        assertNotEquals(today, PriceManager.vendingPrice(level, LOWER.offset(2, 0, 0), BELL));
        bob.hoverSlot(STOCK);
        assertTrue(bob.screenTexts().contains("Price: " + CurrencyHelper.format(today, CurrencyHelper.CurrencyMode.DOLLAR)));

        // Moving to the next day and ticking 20 times gives the price time to update before it is
        // read.
        level.setDayTime(24_000);
        game.tick(20);
        long tomorrow = PriceManager.vendingPrice(level, LOWER, BELL);
        assertNotEquals(today, tomorrow);
        bob.hoverSlot(STOCK);
        assertTrue(bob.screenTexts().contains("Price: " + CurrencyHelper.format(tomorrow, CurrencyHelper.CurrencyMode.DOLLAR)), bob.screenTexts().toString());
        bob.clickSlot(STOCK, 1, false);                  // a second joins the first at its price
        bob.clickButton("Done");
        game.tick();
        assertEquals(2, GameTestSupport.count(bob, BELL));
        assertEquals(40_000 - 2 * today, cash(bob));

        bob.closeScreen();
        VendingConfig.CURRENCY_MODE.set("UNLISTED");
        try {
            open(ann, LOWER);
            ann.clickButton("Backend: OFF");
            game.tick();
            ann.clickButton("DOLLAR");
            game.tick();
            open(bob, LOWER);
            long pounds = CurrencyExchangeRates.convertFloor(level, CurrencyHelper.CurrencyMode.DOLLAR, CurrencyHelper.CurrencyMode.POUND, tomorrow);
            bob.hoverSlot(STOCK);
            assertTrue(bob.screenTexts().contains("Price: " + CurrencyHelper.format(pounds, CurrencyHelper.CurrencyMode.POUND)), bob.screenTexts().toString());
        } finally {
            VendingConfig.CURRENCY_MODE.set("DOLLAR");
        }
    }

    /**
     * A customer without permission gets no backend button (widget lookup throws). A yen note is
     * not taken, and stone with no matching stock is refused as out of stock. Bells sold to a
     * machine whose owner has no money are refused and come back on close. With permission level 2
     * the same player sees the backend button.
     */
    @Test
    void foreignCashUnstockedItemsAndAPennilessOwnerAreRefusedAndAnOpManagesAnyMachine() {
        Game.Hands ann = world("Ann");
        stockedMachine(ann, 1, 1);
        Game.Hands bob = game.login("Bob");
        Item yen = CurrencyItems.TEN_YEN.get();
        bob.give(new ItemStack(yen));
        bob.give(new ItemStack(Items.STONE, 3));
        bob.give(new ItemStack(BELL, 2));
        open(bob, LOWER);
        assertThrows(IllegalStateException.class, () -> bob.widget("Backend: OFF"));
        bob.clickSlot(menuSlotOf(bob, yen), 0, true);
        assertEquals(1, GameTestSupport.count(bob, yen));
        bob.clickSlot(menuSlotOf(bob, Items.STONE), 0, true);
        game.tick();
        bob.clickButton("SELL");
        game.tick();
        assertTrue(bob.screenTexts().contains("Out of stock"));
        assertEquals(3, GameTestSupport.count(bob, Items.STONE));
        bob.clickSlot(menuSlotOf(bob, BELL), 0, true);
        bob.clickSlot(STOCK, 0, false);
        game.tick();
        bob.clickButton("SELL");
        game.tick();
        assertTrue(bob.screenTexts().contains("The machine cannot pay for this"));
        bob.closeScreen();
        assertEquals(2, GameTestSupport.count(bob, BELL));

        bob.setPermissionLevel(2);
        open(bob, LOWER);
        assertNotNull(bob.widget("Backend: OFF"));
    }
}
