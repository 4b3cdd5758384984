/*
 * Drives a test world through logged-in players to check the ATM and wallet end to end. Players
 * place an ATM, open its screen by right-clicking, click widgets by their labels and type into
 * boxes. The results are read from the player's BankSavedData account and from the currency in
 * their inventory, both counted in units. Tests that change VendingConfig restore it in a finally
 * block so later tests start from the same settings.
 */
package net.brilavel.vending;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.brilavel.vending.bank.BankSavedData;
import net.brilavel.vending.client.screen.AtmScreen;
import net.brilavel.vending.client.screen.WalletScreen;
import net.brilavel.vending.currency.CurrencyExchangeRates;
import net.brilavel.vending.currency.CurrencyHelper;
import net.brilavel.vending.currency.CurrencyHelper.CurrencyMode;
import net.brilavel.vending.currency.CurrencyItems;
import net.brilavel.vending.registry.ModItems;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import standin.Game;

class AtmAndWalletTest {
    private static final BlockPos ATM = new BlockPos(0, 1, 2);
    /**
     * Units per dollar as these tests count them: $12.50 is 25,000 units and $40 is 80,000.
     */
    private static final long DOLLAR = 2_000L;

    /** Places an ATM in front of the player at (0, 1, 2). */
    private static void placeAtm(Game.Hands hands) {
        hands.give(new ItemStack(ModItems.ATM_MACHINE.get()));
        hands.select(hands.player.getInventory().findSlotMatchingItem(new ItemStack(ModItems.ATM_MACHINE.get())));
        // The ATM goes on top of the block below (0, 1, 2), clicked on its UP face, so it lands at
        // ATM.
        hands.placeAgainst(ATM.below(), Direction.UP, Direction.NORTH);
    }

    /** Picks up a stack from the player's inventory on the ATM screen and drops it into the cash slot. */
    private static void insert(Game.Hands hands, Item item) {
        int inv = hands.player.getInventory().findSlotMatchingItem(new ItemStack(item));
        // Maps an inventory index to the ATM menu's slot number: hotbar index 3 becomes slot 31,
        // and main index 9 becomes slot 1. The second click drops the carried stack into menu slot
        // 0.
        hands.clickSlot(inv < 9 ? 28 + inv : inv - 8, 0, false);
        hands.clickSlot(0, 0, false);
    }

    /** Clicks the last visible widget with this label: the action button, where a mode tab has the same one. */
    private static void action(Game.Hands hands, String label) {
        AbstractWidget last = null;
        // Children are walked in order and each match overwrites the previous one, so the later
        // widget wins when a tab and an action button share a label.
        for (Object child : hands.screen().children()) {
            if (child instanceof AbstractWidget widget && widget.visible && widget.getMessage().getString().equals(label)) {
                last = widget;
            }
        }
        hands.click(last);
    }

    /** Clicks a text box and types into it. */
    private static void typeInto(Game.Hands hands, String box, String text) {
        hands.clickButton(box);
        hands.type(text);
    }

    private static BankSavedData.Account account(Game game, Game.Hands hands) {
        // Accounts are read from the overworld's data by UUID, so the checks see server state
        // directly rather than screen text.
        return BankSavedData.get(game.server().overworld()).account(hands.player.getUUID());
    }

    private static long cash(Game.Hands hands, CurrencyMode mode) {
        // Sums unit value times count over the inventory's main item list; two $20 notes give 2 ×
        // 40,000 = 80,000.
        return hands.player.getInventory().items.stream().filter(s -> CurrencyHelper.isCurrency(s, mode))
                .mapToLong(s -> CurrencyHelper.unitValue(s, mode) * s.getCount()).sum();
    }

    @Test
    void atmOpensOnRightClickUpToTheUserLimit() {
        Game game = GameTestSupport.newWorld();
        Game.Hands ann = game.login("Ann");
        Game.Hands bob = game.login("Bob");
        placeAtm(ann);
        // The limit is lowered after placing, so only one player can hold the ATM open at a time.
        VendingConfig.ATM_MAX_CONCURRENT_USERS.set(1);
        try {
            ann.rightClick(ATM);
            assertInstanceOf(AtmScreen.class, ann.screen());
            bob.rightClick(ATM);
            assertNull(bob.screen());
            assertEquals("This machine is busy, try again later", bob.player.messages().get(0).getString());
            ann.closeScreen();
            // Bob's second attempt succeeds only because Ann's close released her place.
            bob.rightClick(ATM);
            assertInstanceOf(AtmScreen.class, bob.screen());
        } finally {
            // Put back to 10 even if an assertion fails, so the other tests are not limited to one
            // user.
            VendingConfig.ATM_MAX_CONCURRENT_USERS.set(10);
        }
    }

    @Test
    void depositAndWithdrawOnTheScreen() {
        Game game = GameTestSupport.newWorld();
        Game.Hands ann = game.login("Ann");
        placeAtm(ann);
        ann.give(new ItemStack(CurrencyItems.TWENTY_DOLLARS.get(), 2));
        ann.give(new ItemStack(CurrencyItems.FIVE_DOLLARS.get(), 3));
        ann.rightClick(ATM);
        ann.clickButton("Deposit");
        insert(ann, CurrencyItems.TWENTY_DOLLARS.get());
        // A tick lets the screen pick up the server's state before its texts are read.
        game.tick();
        assertTrue(ann.screenTexts().contains("Inserted: $40.00"), ann.screenTexts().toString());
        ann.clickButton("Done");
        // Done banks the inserted two $20 notes: 40 × 2,000 = 80,000 units.
        assertEquals(40 * DOLLAR, account(game, ann).bankBalanceUnits);
        // Deposit All takes the remaining three $5 notes, so the balance reaches $55 and no dollar
        // cash is left.
        ann.clickButton("Deposit All");
        assertEquals(55 * DOLLAR, account(game, ann).bankBalanceUnits);
        assertEquals(0L, cash(ann, CurrencyMode.DOLLAR));
        ann.clickButton("Withdraw");
        // With an empty amount box, Withdraw leaves the balance unchanged.
        action(ann, "Withdraw");
        assertEquals(55 * DOLLAR, account(game, ann).bankBalanceUnits);
        typeInto(ann, "Amount", "12.50");
        action(ann, "Withdraw");
        // 12.5 × DOLLAR is a double, so this uses the overload with a delta of zero.
        assertEquals(12.5 * DOLLAR, cash(ann, CurrencyMode.DOLLAR), 0.0);
        ann.clickButton("Withdraw All");
        assertEquals(0L, account(game, ann).bankBalanceUnits);
        // Withdraw All pays out the remaining $42.50, so the cash totals $55 again.
        assertEquals(55 * DOLLAR, cash(ann, CurrencyMode.DOLLAR));
        game.tick();
        assertTrue(ann.screenTexts().contains("0c"), ann.screenTexts().toString());
        ann.clickButton("Deposit");
        insert(ann, CurrencyItems.FIVE_DOLLARS.get());
        // A $5 note left in the cash slot when the screen closes comes back to the player, so the
        // cash is still $55.
        ann.closeScreen();
        assertEquals(55 * DOLLAR, cash(ann, CurrencyMode.DOLLAR));
    }

    @Test
    void exchangeIntoYenAndChangeNoteSizes() {
        Game game = GameTestSupport.newWorld();
        Game.Hands ann = game.login("Ann");
        placeAtm(ann);
        ann.give(new ItemStack(CurrencyItems.TWENTY_DOLLARS.get(), 2));
        ann.rightClick(ATM);
        insert(ann, CurrencyItems.TWENTY_DOLLARS.get());
        game.tick();
        // The expected yen comes from the same floor conversion, so the test does not depend on a
        // fixed rate.
        long yen = CurrencyExchangeRates.convertFloor(game.server().overworld(), CurrencyMode.DOLLAR, CurrencyMode.YEN, 40 * DOLLAR);
        assertTrue(ann.screenTexts().contains("Total Amount: " + CurrencyHelper.format(yen, CurrencyMode.YEN)), ann.screenTexts().toString());
        action(ann, "Exchange");
        assertEquals(yen, cash(ann, CurrencyMode.YEN));
        assertEquals(0L, cash(ann, CurrencyMode.DOLLAR));

        ann.give(new ItemStack(CurrencyItems.TWENTY_DOLLARS.get(), 2));
        ann.clickButton("Denomination");
        insert(ann, CurrencyItems.TWENTY_DOLLARS.get());
        game.tick();
        assertTrue(ann.screenTexts().contains("2x $20"), ann.screenTexts().toString());
        ann.clickButton("$10");
        // The $10 button splits the two $20 notes into four $10 notes and removes the twenties.
        assertEquals(4, GameTestSupport.count(ann, CurrencyItems.TEN_DOLLARS.get()));
        assertEquals(0, GameTestSupport.count(ann, CurrencyItems.TWENTY_DOLLARS.get()));
    }

    @Test
    void transferToAnotherPlayerWhoUsedAnAtm() {
        Game game = GameTestSupport.newWorld();
        Game.Hands ann = game.login("Ann");
        Game.Hands bob = game.login("Bob");
        placeAtm(ann);
        // Bob opens the ATM once so he counts as a player who has used an ATM and can receive a
        // transfer.
        bob.rightClick(ATM);
        bob.closeScreen();
        // The balance is set straight on the account object: 40 × 2,000 = 80,000 units.
        account(game, ann).bankBalanceUnits = 40 * DOLLAR;
        ann.rightClick(ATM);
        ann.clickButton("Transfer");
        ann.clickButton("Transfer Amount");
        game.tick();
        ann.clickButton("Confirm Transfer");
        // Confirming with no recipient chosen shows this error and moves no money.
        assertTrue(ann.screenTexts().contains("Choose a valid player."), ann.screenTexts().toString());
        typeInto(ann, "Player", "bo");
        game.tick();
        // Typing "bo" and ticking brings up a button for Bob, which selects him.
        ann.clickButton("Bob");
        typeInto(ann, "Amount", "15");
        ann.clickButton("Transfer Amount");
        game.tick();
        ann.clickButton("Confirm Transfer");
        // 40 − 15 leaves $25 with Ann; Bob gets the $15.
        assertEquals(25 * DOLLAR, account(game, ann).bankBalanceUnits);
        assertEquals(15 * DOLLAR, account(game, bob).bankBalanceUnits);
    }

    @Test
    void loanTakenRepaidAndCollectedWhenOverdue() {
        Game game = GameTestSupport.newWorld();
        Game.Hands ann = game.login("Ann");
        placeAtm(ann);
        ann.rightClick(ATM);
        ann.clickButton("Loan");
        typeInto(ann, "Amount", "100");
        ann.clickButton("Take Credit/Loan");
        game.tick();
        ann.clickButton("Confirm Loan");
        BankSavedData.Account account = account(game, ann);
        assertEquals(100 * DOLLAR, account.bankBalanceUnits);
        long owed = account.outstandingLoanUnits;
        // The debt is larger than the $100 paid out because interest is added when the loan is
        // taken.
        assertTrue(owed > 100 * DOLLAR, "interest is added: " + owed);
        assertEquals(365L, account.loanDueDay);
        typeInto(ann, "Amount", "30");
        ann.clickButton("Payback Credit/Loan");
        assertEquals(70 * DOLLAR, account.bankBalanceUnits);
        // Paying back $30 lowers both the balance and the debt by 30 × 2,000 units.
        assertEquals(owed - 30 * DOLLAR, account.outstandingLoanUnits);
        ann.closeScreen();
        // Day 365 at 24,000 ticks a day is the loan's due day; the next right-click collects what
        // is still owed from the balance.
        game.server().overworld().setDayTime(365 * 24000L);
        ann.rightClick(ATM);
        assertEquals(70 * DOLLAR - (owed - 30 * DOLLAR), account.bankBalanceUnits);
        assertEquals(0L, account.outstandingLoanUnits);
    }

    @Test
    void opAdjustsBalancesAndCreativeOpRunsUnlimited() {
        Game game = GameTestSupport.newWorld();
        Game.Hands ann = game.login("Ann");
        Game.Hands bob = game.login("Bob");
        placeAtm(ann);
        bob.rightClick(ATM);
        bob.closeScreen();
        ann.setPermissionLevel(2);
        ann.rightClick(ATM);
        ann.clickButton("Transfer");
        // Each step names Bob and an amount, then clicks one op button: set to $50, add $20,
        // remove $5, which leaves $65.
        for (String[] step : new String[][]{{"Set Balance", "50"}, {"Add", "20"}, {"Remove", "5"}}) {
            typeInto(ann, "Player", "Bob");
            typeInto(ann, "Amount", step[1]);
            game.tick();
            ann.clickButton(step[0]);
        }
        assertEquals(65 * DOLLAR, account(game, bob).bankBalanceUnits);

        ann.setGameMode(GameType.CREATIVE);
        game.tick();
        ann.clickButton("Unlimited: OFF");
        game.tick();
        ann.clickButton("Withdraw");
        typeInto(ann, "Amount", "7");
        action(ann, "Withdraw");
        // In unlimited mode the $7 is paid out while Ann's balance stays at zero.
        assertEquals(7 * DOLLAR, cash(ann, CurrencyMode.DOLLAR));
        assertEquals(0L, account(game, ann).bankBalanceUnits);

        // Under UNLISTED the machine's own currency counts; clicking the DOLLAR button cycles it,
        // and the withdrawal is expected to come out in pounds.
        VendingConfig.CURRENCY_MODE.set("UNLISTED");
        try {
            game.tick();
            ann.clickButton("DOLLAR");
            game.tick();
            typeInto(ann, "Amount", "3");
            action(ann, "Withdraw");
            assertEquals(CurrencyHelper.parseDisplayValue("3", CurrencyMode.POUND), cash(ann, CurrencyMode.POUND));
        } finally {
            VendingConfig.CURRENCY_MODE.set("DOLLAR");
        }
    }

    @Test
    void balancesLoansAndKnownPlayersSurviveAReload() {
        Game game = GameTestSupport.newWorld();
        Game.Hands ann = game.login("Ann");
        Game.Hands bob = game.login("Bob");
        placeAtm(ann);
        bob.rightClick(ATM);
        bob.closeScreen();
        ann.rightClick(ATM);
        ann.clickButton("Loan");
        typeInto(ann, "Amount", "30");
        ann.clickButton("Take Credit/Loan");
        ann.clickButton("Take Credit/Loan");
        long owed = account(game, ann).outstandingLoanUnits;
        // Players come back in login order, so index 0 is Ann.
        List<Game.Hands> again = game.saveAndReload();
        ann = again.get(0);
        assertEquals(30 * DOLLAR, account(game, ann).bankBalanceUnits);
        assertEquals(owed, account(game, ann).outstandingLoanUnits);
        // Known players survive the reload, listed in this order.
        assertEquals(List.of("Ann", "Bob"), BankSavedData.get(game.server().overworld()).listKnownPlayers().stream().map(BankSavedData.KnownPlayer::name).toList());
        ann.rightClick(ATM);
        game.tick();
        assertTrue(ann.screenTexts().contains("$30.00"), ann.screenTexts().toString());
    }

    @Test
    void walletOpensWithZAndKeepsItsCash() {
        Game game = GameTestSupport.newWorld();
        Game.Hands ann = game.login("Ann");
        ann.give(new ItemStack(ModItems.WALLET.get()));
        ann.give(new ItemStack(CurrencyItems.TEN_DOLLARS.get(), 3));
        ann.give(new ItemStack(CurrencyItems.ONE_THOUSAND_YEN.get(), 2));
        ann.openScreen(new InventoryScreen(ann.minecraft.player));
        // Slot 36 of the inventory screen is the first hotbar slot, where the wallet sits;
        // pressing Z over it opens the wallet.
        ann.hoverSlot(36);
        ann.pressKey(GLFW.GLFW_KEY_Z);
        assertInstanceOf(WalletScreen.class, ann.screen());
        ann.clickSlot(64, 0, false);
        ann.clickSlot(0, 0, false);
        // The tens go in by pick-up and place, the yen by shift-click; the wallet stack's
        // WalletItems list then has two compound entries (tag type 10).
        ann.clickSlot(65, 0, true);
        assertEquals(2, ann.player.getInventory().getItem(0).get(DataComponents.CUSTOM_DATA).copyTag().getList("WalletItems", 10).size());
        ann.closeScreen();
        // After the wallet closes, no cash is left in the inventory: it stays in the wallet's
        // stack data.
        assertEquals(0L, cash(ann, CurrencyMode.DOLLAR));
        assertEquals(0L, cash(ann, CurrencyMode.YEN));
        ann.openScreen(new InventoryScreen(ann.minecraft.player));
        ann.hoverSlot(36);
        ann.pressKey(GLFW.GLFW_KEY_Z);
        WalletScreen wallet = assertInstanceOf(WalletScreen.class, ann.screen());
        // Reopening the wallet shows the same three tens and two yen notes in its first two slots.
        assertEquals(3, wallet.getMenu().getSlot(0).getItem().getCount());
        assertEquals(2, wallet.getMenu().getSlot(1).getItem().getCount());
        // Pressing Z again while the wallet is open goes back to the inventory screen.
        ann.pressKey(GLFW.GLFW_KEY_Z);
        assertInstanceOf(InventoryScreen.class, ann.screen());
        ann.closeScreen();
        assertEquals(0L, cash(ann, CurrencyMode.DOLLAR));

        // A wallet slot holds 100 coins, and the 1 key cannot swap the open wallet out of its slot.
        ann.give(new ItemStack(CurrencyItems.ONE_CENT.get(), 64));
        // The two cent stacks add up to 100 and both go into wallet slot 2, more than the vanilla
        // stack limit of 64.
        ann.give(new ItemStack(CurrencyItems.ONE_CENT.get(), 36));
        ann.openScreen(new InventoryScreen(ann.minecraft.player));
        ann.hoverSlot(36);
        ann.pressKey(GLFW.GLFW_KEY_Z);
        ann.clickSlot(64, 0, false);
        ann.clickSlot(2, 0, false);
        ann.clickSlot(65, 0, false);
        ann.clickSlot(2, 0, false);
        ann.hoverSlot(40);
        ann.pressKey(GLFW.GLFW_KEY_1);
        // The wallet is still in inventory slot 0 after the number-key press.
        assertEquals(ModItems.WALLET.get(), ann.player.getInventory().getItem(0).getItem());
        ann.closeScreen();
        ann.openScreen(new InventoryScreen(ann.minecraft.player));
        ann.hoverSlot(36);
        ann.pressKey(GLFW.GLFW_KEY_Z);
        // After reopening, slot 2 still holds all 100 cents, so the count was kept in the wallet's
        // data.
        assertEquals(100, assertInstanceOf(WalletScreen.class, ann.screen()).getMenu().getSlot(2).getItem().getCount());
    }
}
