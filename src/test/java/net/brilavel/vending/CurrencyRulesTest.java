/*
 * Tests the money rules both as plain calls and inside a running world. Covered are parsing and
 * formatting of dollars, pounds and yen, the worth of currency items, and change-making. Also
 * covered are payout plans under piece caps, purchase change taken from a drawer or the central
 * reserve, and exchange through dollars. The world tests cover loans, transfers and bank-data
 * repair, the price-bases file, and loading of TeleStation data. Amounts are whole units: a dollar
 * is 2000 units and a half cent 10, a pound is 2000, a shilling 200 and a penny 10, and a yen is 1
 * unit.
 */
package net.brilavel.vending;

import static net.brilavel.vending.currency.CashPayoutPlanner.planChange;
import static net.brilavel.vending.currency.CashPayoutPlanner.planCompactWithdrawal;
import static net.brilavel.vending.currency.CurrencyExchangeRates.convertFloor;
import static net.brilavel.vending.currency.CurrencyExchangeRates.sourceUnitsForTarget;
import static net.brilavel.vending.currency.CurrencyHelper.format;
import static net.brilavel.vending.currency.CurrencyHelper.parsePounds;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.FMLPaths;
import net.brilavel.vending.bank.BankSavedData;
import net.brilavel.vending.currency.CashDrawer;
import net.brilavel.vending.currency.CashTransactionHelper;
import net.brilavel.vending.currency.CentralReserveSavedData;
import net.brilavel.vending.currency.CurrencyHelper;
import net.brilavel.vending.currency.CurrencyHelper.CurrencyMode;
import net.brilavel.vending.currency.CurrencyItems;
import net.brilavel.vending.currency.ExchangeRateSavedData;
import net.brilavel.vending.menu.AtmMenu;
import net.brilavel.vending.pricing.PriceBaseStore;
import net.brilavel.vending.pricing.PriceManager;
import net.brilavel.vending.registry.ModItems;
import net.brilavel.vending.telestation.TeleStationSavedData;
import net.brilavel.vending.telestation.TeleStationVariant;
import org.junit.jupiter.api.Test;
import standin.Game;

class CurrencyRulesTest {
    private static final CurrencyMode DOLLAR = CurrencyMode.DOLLAR;
    private static final CurrencyMode YEN = CurrencyMode.YEN;
    private static final CurrencyMode POUND = CurrencyMode.POUND;

    /** Counts per denomination index of a mode, given as index, count pairs. */
    private static long[] counts(CurrencyMode mode, int... pairs) {
        long[] counts = new long[CurrencyHelper.denominationsFor(mode).size()];
        for (int i = 0; i < pairs.length; i += 2) {
            counts[pairs[i]] = pairs[i + 1];
        }
        return counts;
    }

    private static Item vanilla(String name) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(name));
    }

    private static List<String> names(List<TeleStationSavedData.Record> records) {
        return records.stream().map(TeleStationSavedData.Record::name).toList();
    }

    @Test
    void dollarsRoundUpToAHalfCentAndPrintInCentsOrDollars() {
        GameTestSupport.game();
        // Spaces, '$' and ',' are accepted: 1,234.5 dollars × 2000 = 2,469,000 units.
        assertEquals(2_469_000L, CurrencyHelper.parseDollars(" $1,234.5 "));
        assertEquals(2_010L, CurrencyHelper.parseDollars("1.005"));
        // 0.0004 dollars is 0.8 units, rounded up to one half cent, which is 10 units.
        assertEquals(10L, CurrencyHelper.parseDollars("0.0004"));
        // "99999999999999999" fails because the unit amount would not fit in a long.
        for (String bad : new String[]{"", ".", "12a", "99999999999999999"}) {
            assertThrows(NumberFormatException.class, () -> CurrencyHelper.parseDollars(bad), bad);
        }
        // 30 units, under a dollar, prints as 1.5 cents. 1995 units is 99.75 cents and prints
        // rounded as "$1.00", while 2010 keeps the half cent as "$1.005".
        assertEquals("1.5c", format(30L, DOLLAR));
        assertEquals("$1.00", format(1_995L, DOLLAR));
        assertEquals("$1.005", format(2_010L, DOLLAR));
        assertEquals("-$1,234.50", format(-2_469_000L, DOLLAR));
        assertEquals("$500", CurrencyHelper.formatDenomination(1_000_000L, DOLLAR));
        assertFalse(CurrencyHelper.isValidTypedValue("12.3456", DOLLAR));
        // 2015 lies halfway between 2010 and 2020 and rounds up. Taking the ceiling of
        // Long.MAX_VALUE − 3 would overflow, so the largest multiple of 10 that fits,
        // Long.MAX_VALUE − 7, is returned.
        assertEquals(2_020L, CurrencyHelper.roundToSmallest(2_015L, DOLLAR));
        assertEquals(Long.MAX_VALUE - 7L, CurrencyHelper.ceilToSmallest(Long.MAX_VALUE - 3L, DOLLAR));
    }

    @Test
    void poundsReadShillingsAndPenceAndRefuseMalformedParts() {
        GameTestSupport.game();
        // 1 pound, 6 shillings and 3 pence: 2000 + 1200 + 30 = 3230 units.
        assertEquals((200 + 6 * 20 + 3) * 10L, parsePounds("1.6.03"));
        // A single pence digit counts as tens: "1" is read as 10 pence.
        assertEquals((200 + 6 * 20 + 10) * 10L, parsePounds("£1.6.1"));
        assertEquals(3 * 20 * 10L, parsePounds(".3"));
        assertEquals(1_000 * 2_000L, parsePounds("1,000."));
        // Refused, among others: a shilling part of 10, pence of 20 (including "3", read as 30), a
        // fourth part, a sign, and non-digits.
        for (String bad : new String[]{"£", "1.10", "1.2.20", "1.2.3", "1.2.3.4", "-1.2", "1.2.x"}) {
            assertThrows(NumberFormatException.class, () -> parsePounds(bad), bad);
        }
        assertEquals("£1,000 6s 3p", format(2_001_230L, POUND));
        assertEquals("1.6.10", CurrencyHelper.normalizePriceInput("1.6.1", POUND));
        assertFalse(CurrencyHelper.isValidTypedValue("1.6.2", POUND));
        assertFalse(CurrencyHelper.isValidTypedValue("1 .6", POUND));
        assertEquals(1_500L, CurrencyHelper.parseYen("¥1,500"));
        // Yen has no fractional part, so "1.5" is refused.
        assertThrows(NumberFormatException.class, () -> CurrencyHelper.parseYen("1.5"));
        // TeleStation fares: four dollar decimals, hundredths of a penny.
        assertThrows(NumberFormatException.class, () -> CurrencyHelper.parseTeleStationFareRateUnits("1.00001", DOLLAR));
        // Fares keep fractions of a penny: 12.5 pence gives (200 + 160 + 12.5) × 10 = 3725 units.
        assertEquals((200 + 8 * 20 + 12.5) * 10, CurrencyHelper.parseTeleStationFareRateUnits("1.8.125", POUND), 1e-9);
        // 3724.5 units minus the pound (2000) and 8 shillings (1600) leaves 124.5 units, which is
        // 12.45 pence, printed as "1245".
        assertEquals("1.8.1245", CurrencyHelper.formatTeleStationFareRaw(3_724.5D, POUND));
    }

    @Test
    void piecesAreWorthTheirFaceValueAndChangeGoesLargestFirst() {
        GameTestSupport.game();
        assertEquals(1_000L, CurrencyHelper.unitValue(new ItemStack(CurrencyItems.FIVE_SHILLINGS.get()), POUND));
        ItemStack named = new ItemStack(CurrencyItems.ONE_DOLLAR.get());
        named.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, net.minecraft.network.chat.Component.literal("x"));
        // A currency item with a custom name is worth nothing.
        assertEquals(0L, CurrencyHelper.unitValue(named, DOLLAR));
        assertEquals(List.of(CurrencyItems.FIVE_DOLLARS.get(), CurrencyItems.TEN_CENTS.get()),
                CurrencyHelper.makeChange(10_200L, DOLLAR).stream().map(ItemStack::getItem).toList());
        // 700,000 yen comes out as 70 pieces of 10,000 yen, split into stacks of at most 64.
        assertEquals(List.of(64, 6), CurrencyHelper.makeChange(700_000L, YEN).stream().map(ItemStack::getCount).toList());
        // 15 units is not a multiple of a half cent, so no change is made.
        assertTrue(CurrencyHelper.makeChange(15L, DOLLAR).isEmpty());
    }

    @Test
    void payoutsAreExactWithinCapsAndAroundAMissingDenomination() {
        GameTestSupport.game();
        long[] full = new long[18];
        Arrays.fill(full, 100L);
        // 7700 units is $3.85, paid one piece each at indices 9 to 13: 4000 + 2000 + 1000 + 500 +
        // 200.
        assertArrayEquals(counts(DOLLAR, 9, 1, 10, 1, 11, 1, 12, 1, 13, 1), planChange(DOLLAR, 7_700L, full).counts());
        full[10] = 0L;
        // With index 10 empty, the missing 2000 is made from three index-11 pieces instead (3 ×
        // 1000).
        assertArrayEquals(counts(DOLLAR, 9, 1, 11, 3, 12, 1, 13, 1), planChange(DOLLAR, 7_700L, full).counts());
        assertFalse(planChange(DOLLAR, 15L, full).success());
        long[] cents = counts(DOLLAR, 16, 300);
        // Default caps: 10 per denomination, 20 in an emergency, 200 pieces per ATM withdrawal.
        assertArrayEquals(counts(DOLLAR, 16, 15), planChange(DOLLAR, 300L, cents).counts());
        assertFalse(planChange(DOLLAR, 500L, cents).success());
        // 4000 units takes exactly 200 pieces, the withdrawal cap, and 4020 would need 201.
        assertArrayEquals(counts(DOLLAR, 16, 200), planCompactWithdrawal(DOLLAR, 4_000L, cents).counts());
        assertFalse(planCompactWithdrawal(DOLLAR, 4_020L, cents).success());
        // Greedy takes a quarter and is stuck; the search pays three dimes.
        long[] quartersAndDimes = counts(DOLLAR, 12, 2, 13, 3);
        // 600 units: after one 500-unit quarter, 100 units is left and no piece fits.
        assertFalse(planCompactWithdrawal(DOLLAR, 600L, quartersAndDimes).success());
        assertArrayEquals(counts(DOLLAR, 13, 3), planChange(DOLLAR, 600L, quartersAndDimes).counts());
    }

    @Test
    void purchaseKeepsNeededTenderAndPaysChangeFromDrawerOrReserve() {
        GameTestSupport.game();
        CentralReserveSavedData reserve = new CentralReserveSavedData();
        CashDrawer drawer = new CashDrawer();
        long[] fiveAndOne = counts(DOLLAR, 8, 1, 10, 1);
        // A $1.50 price is paid with $5 and $1. Only the $5 is kept, the $1 is handed back, and
        // $3.50 change comes from the drawer.
        CashTransactionHelper.PurchasePlan plan = CashTransactionHelper.planPurchaseChange(DOLLAR, 3_000L, fiveAndOne, drawer, reserve, 2_500_000);
        assertArrayEquals(counts(DOLLAR, 10, 1), plan.returnedTender());
        assertArrayEquals(counts(DOLLAR, 8, 1), plan.acceptedTender());
        assertEquals(CashTransactionHelper.PayoutSource.DRAWER, plan.change().source());
        assertEquals(7_000L, CashTransactionHelper.value(DOLLAR, plan.change().counts()));
        long before = drawer.value(DOLLAR);
        assertTrue(CashTransactionHelper.applyPurchasePlan(DOLLAR, drawer, reserve, plan));
        // The drawer gains the $5 and loses the $3.50 change.
        assertEquals(before + 10_000L - 7_000L, drawer.value(DOLLAR));

        // Far above 30% of the drawer profile's value: paid straight from the reserve.
        CentralReserveSavedData fresh = new CentralReserveSavedData();
        // 10,000,000 units is $5000.
        CashTransactionHelper.PayoutChoice large = CashTransactionHelper.planDrawerOrReserveChange(DOLLAR, 10_000_000L, new CashDrawer(), fresh, 2_500_000);
        assertEquals(CashTransactionHelper.PayoutSource.RESERVE, large.source());
        long reserveValue = fresh.reserveValue(DOLLAR);
        assertTrue(CashTransactionHelper.applyPayoutChoice(DOLLAR, new CashDrawer(), fresh, large));
        assertEquals(reserveValue - 10_000_000L, fresh.reserveValue(DOLLAR));
        // The reserve's loss reappears as value in use.
        assertEquals(10_000_000L, fresh.inUseValue(DOLLAR));

        // A reserve of $5 notes only cannot make $3.50 change.
        for (int i = 0; i < 18; i++) {
            fresh.setReserveCount(DOLLAR, i, i == 8 ? 1_000L : 0L);
        }
        // With only $5 notes left in the reserve and an empty drawer, no $3.50 change can be made,
        // so the plan fails.
        assertFalse(CashTransactionHelper.planPurchaseChange(DOLLAR, 3_000L, counts(DOLLAR, 8, 1), new CashDrawer(), fresh, 2_500_000).success());
    }

    @Test
    void exchangeGoesThroughDollarsFlooringForwardAndCeilingBack() {
        ServerLevel level = GameTestSupport.newWorld().server().overworld();
        // The rates are 150 yen per dollar and 1600 pound units (0.8 pounds) per dollar.
        ExchangeRateSavedData.get(level).setRates(150L, 1_600L);
        // 4000 units is $2, which gives 300 yen.
        assertEquals(300L, convertFloor(level, DOLLAR, YEN, 4_000L));
        // 100 yen is 100/150 dollars, or 1333.3 units, floored to 1330.
        assertEquals(1_330L, convertFloor(level, YEN, DOLLAR, 100L));
        // 2000 pound units is 1.25 dollars, 187.5 yen, floored to 187.
        assertEquals(187L, convertFloor(level, POUND, YEN, 2_000L));
        assertEquals(1_610L, convertFloor(level, DOLLAR, POUND, 2_015L));
        // Paying 100 yen needs 1333.3 dollar units, which rounds up to 1340.
        assertEquals(1_340L, sourceUnitsForTarget(level, DOLLAR, YEN, 100L));
        assertEquals(151L, sourceUnitsForTarget(level, YEN, DOLLAR, 2_010L)); // 150.75 yen
        assertEquals(4_000L, convertFloor(DOLLAR, POUND, 4_000L)); // config: 1.0.00 pounds per dollar
    }

    @Test
    void loansChargeInterestByTermAndMalformedBankDataIsRepaired() {
        Game game = GameTestSupport.newWorld();
        ServerLevel level = game.server().overworld();
        // The world starts on day 10, so due days below are 10 plus the term.
        level.setDayTime(10 * 24_000L);
        Game.Hands ann = game.login("Ann");
        ann.give(new ItemStack(ModItems.ATM_MACHINE.get()));
        ann.select(0);
        ann.placeAgainst(new BlockPos(0, 0, 2), Direction.UP, Direction.NORTH);
        ann.rightClick(new BlockPos(0, 1, 2));
        AtmMenu menu = (AtmMenu) ann.player.containerMenu;
        BankSavedData bank = BankSavedData.get(level);
        BankSavedData.Account account = bank.account(ann.player.getUUID());
        UUID bob = UUID.randomUUID();
        UUID cy = UUID.randomUUID();
        // Bob's balance is set to the minimum long to test repair on reload.
        bank.account(bob).bankBalanceUnits = Long.MIN_VALUE;
        // 2% per 365 days: 73 days cost 0.4%, the default 365-day term 2%, the 7300-day cap 40%.
        menu.takeLoan(ann.player, 200_000L, 73);
        assertEquals(200_800L, account.outstandingLoanUnits);
        // A term of 0 takes the 365-day default, adding 4000 interest.
        menu.takeLoan(ann.player, 200_000L, 0);
        assertEquals(200_800L + 204_000L, account.outstandingLoanUnits);
        assertEquals(375L, account.loanDueDay);
        // The term is capped at 7300 days: 40% interest, 80,000, due day 7310.
        menu.takeLoan(ann.player, 200_000L, 99_999);
        assertEquals(200_800L + 204_000L + 280_000L, account.outstandingLoanUnits);
        assertEquals(7_310L, account.loanDueDay);
        // The three loans credited 600,000, so 684,800 − 600,000 leaves 84,800.
        menu.repayLoan(ann.player, 1_000_000L); // capped by the 600000 balance
        assertEquals(84_800L, account.outstandingLoanUnits);

        account.bankBalanceUnits = 80_000L;
        // 80,010 is more than the 80,000 balance and is refused.
        menu.transfer(ann.player, cy, 80_010L);
        bank.account(cy).bankBalanceUnits = Long.MAX_VALUE - 10L;
        // Crediting Cy would push his balance past Long.MAX_VALUE, so the transfer is refused and
        // Ann keeps 80,000.
        menu.transfer(ann.player, cy, 30_000L);
        assertEquals(80_000L, account.bankBalanceUnits);

        bank.setLoanSettings(5.5D, 99_999);
        CompoundTag tag = bank.save(new CompoundTag(), level.registryAccess());
        CompoundTag odd = new CompoundTag();
        odd.putUUID("Id", cy);
        odd.putLong("BankBalance", 2_015L);
        odd.putLong("OutstandingLoan", -50L);
        // NBT list type 10 is compound. Cy is already in the saved list, and this later entry for
        // the same id is the one loaded.
        tag.getList("Accounts", 10).add(odd);
        BankSavedData loaded = BankSavedData.load(tag, level.registryAccess());
        // The minimum long is repaired to the negative of the largest multiple of 10 that fits.
        assertEquals(-(Long.MAX_VALUE - 7L), loaded.account(bob).bankBalanceUnits);
        // The balance is rounded to a half cent (2015 to 2020), and the negative loan is read as
        // 0.
        assertEquals(2_020L, loaded.account(cy).bankBalanceUnits);
        assertEquals(0L, loaded.account(cy).outstandingLoanUnits);
        // The stored 99,999-day term loads capped at 7300.
        assertEquals(7_300, loaded.loanTermDays());
    }

    @Test
    void priceBasesFileSkipsMalformedLinesAndFeedsThePrices() throws Exception {
        Game game = GameTestSupport.newWorld();
        // Lines before any header go to the dollar bases, and headers are matched regardless of
        // case. Lines with no '=' and ids with no namespace colon are skipped. Unparsable prices
        // and unknown items are kept in the list.
        Files.write(FMLPaths.CONFIGDIR.get().resolve("speakepieeconomy-price-bases.txt"), List.of(
                "# comment=a:b", "minecraft:diamond = 5.00", "[DISPLAY_SNAPSHOT]", "minecraft:dirt=1.00", "[dollar_bases]",
                "minecraft:stone", "nocolon=1.00", "minecraft:stone=abc", "minecraft:no_such_item=1.00",
                "minecraft:dirt=0.0004"));
        PriceBaseStore.State state = PriceBaseStore.load();
        assertEquals(List.of("minecraft:diamond = 5.00", "minecraft:stone=abc", "minecraft:no_such_item=1.00",
                "minecraft:dirt=0.0004"), state.dollarBases());
        assertEquals(List.of("minecraft:dirt=1.00"), state.displaySnapshot());

        PriceBaseStore.save(state.dollarBases(), List.of());
        // Clears the cached prices so that basePrice reads the saved file.
        PriceManager.invalidateCache();
        // 0.0004 dollars is rounded up to 10 units.
        assertEquals(10L, PriceManager.basePrice(vanilla("dirt")).orElseThrow().units());
        // "abc" stays in the file but gives stone no price.
        assertTrue(PriceManager.basePrice(vanilla("stone")).isEmpty());

        VendingConfig.DAILY_PRICE_SWING.set(0.0D);
        // With no daily swing, the vending price equals the 5.00 base of 10,000 units.
        assertEquals(10_000L, PriceManager.vendingPrice(game.server().overworld(), BlockPos.ZERO, vanilla("diamond")));
        // VendingConfig values are static, so the swing is set back after this test.
        VendingConfig.DAILY_PRICE_SWING.set(0.02D);
    }

    @Test
    void stationLoadSkipsMalformedEntriesAndLinksNoColourToAClassicOne() {
        ServerLevel level = GameTestSupport.newWorld().server().overworld();
        TeleStationSavedData data = TeleStationSavedData.get(level);
        BlockPos here = new BlockPos(1, 1, 1);
        data.upsert(Level.OVERWORLD, here, TeleStationVariant.RED, "Here");
        CompoundTag tag = data.save(new CompoundTag(), level.registryAccess());
        CompoundTag packedOnly = new CompoundTag();
        packedOnly.putString("Dimension", "minecraft:overworld");
        packedOnly.putLong("Pos", new BlockPos(-4, 2, 6).asLong());
        packedOnly.putString("Name", "Packed");
        CompoundTag badDimension = packedOnly.copy();
        // Copied before Variant is set, and given a dimension id that is not valid.
        badDimension.putString("Dimension", "Bad Dim!");
        packedOnly.putString("Variant", "red_telestation");
        CompoundTag noVariant = packedOnly.copy();
        noVariant.remove("Variant");
        tag.getList("Stations", 10).addAll(List.of(packedOnly, noVariant, badDimension));
        TeleStationSavedData loaded = TeleStationSavedData.load(tag, level.registryAccess());
        // Only "Packed" is listed: the station at here is excluded, the station without a Variant
        // is not RED, and the invalid dimension entry is not loaded.
        assertEquals(List.of("Packed"), names(loaded.stationsExcept(Level.OVERWORLD, here, TeleStationVariant.RED)));
        // A station without a stored colour (read as CLASSIC) is linked to no colour at all.
        assertTrue(loaded.stationsExcept(Level.OVERWORLD, here, TeleStationVariant.CLASSIC).isEmpty());
    }
}
