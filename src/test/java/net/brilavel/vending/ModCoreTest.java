/*
 * Checks, against a running game from GameTestSupport, that the mod's load-time registrations and
 * config files exist. It also checks that a world's stored exchange rates reach a client when a
 * player logs in, that an item with a vending price gets that price added to its tooltip, and that
 * the currency creative tab lists the mod's items. Tests that only need the registries call
 * GameTestSupport.game(), which reuses the one game already started in this JVM. Tests that need a
 * player build a fresh world with newWorld() first.
 */
package net.brilavel.vending;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.brilavel.vending.currency.CurrencyCreativeTab;
import net.brilavel.vending.currency.CurrencyExchangeRates;
import net.brilavel.vending.currency.CurrencyHelper;
import net.brilavel.vending.currency.CurrencyItems;
import net.brilavel.vending.currency.ExchangeRateClientState;
import net.brilavel.vending.currency.ExchangeRateSavedData;
import net.brilavel.vending.menu.ModMenus;
import net.brilavel.vending.pricing.PriceManager;
import net.brilavel.vending.registry.ModBlockEntities;
import net.brilavel.vending.registry.ModBlocks;
import net.brilavel.vending.registry.ModItems;
import net.brilavel.vending.registry.ModSounds;
import net.brilavel.vending.telestation.TeleStationVariant;
import org.junit.jupiter.api.Test;
import standin.Game;

class ModCoreTest {
    @Test
    void loadRegistersEverythingAndWritesBothConfigs() throws Exception {
        // Starting or reusing the game runs the mod's load, so the registries and both config
        // files checked below exist by the next line.
        GameTestSupport.game();
        assertTrue(BuiltInRegistries.BLOCK.containsKey(ModBlocks.VENDING_MACHINE.getId()));
        // There is one block per TeleStationVariant: the map must be as large as the enum, and
        // every entry must be in the block registry.
        assertEquals(TeleStationVariant.values().length, ModBlocks.TELESTATIONS.size());
        ModBlocks.TELESTATIONS.values().forEach(h -> assertTrue(BuiltInRegistries.BLOCK.containsKey(h.getId())));
        assertTrue(BuiltInRegistries.ITEM.containsKey(ModItems.WALLET.getId()));
        assertTrue(BuiltInRegistries.ITEM.containsKey(CurrencyItems.ONE_DOLLAR.getId()));
        // Counts only the deferred block-entity entries that actually reached the game's registry,
        // and exactly three must have.
        assertEquals(3, ModBlockEntities.BLOCK_ENTITIES.getEntries().stream().filter(h -> BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(h.getId())).count());
        // MenuScreens.has is false for any menu type with no client screen registered, and the
        // menu id goes into the failure message.
        ModMenus.MENUS.getEntries().forEach(h -> assertTrue(MenuScreens.has(h.get()), h.getId() + " has a screen"));
        assertTrue(BuiltInRegistries.SOUND_EVENT.containsKey(ModSounds.CASH_IN.getId()));
        // Fourteen network payloads in total, so adding or removing a packet changes this count.
        assertEquals(14, PayloadRegistrar.REGISTERED.size());
        // Both config files are written on load with their defaults: dollar mode on the common
        // side and one time tick per block on the client side.
        assertTrue(Files.readString(FMLPaths.CONFIGDIR.get().resolve("speakepieeconomy-common.toml")).contains("currency_mode = \"DOLLAR\""));
        assertTrue(Files.readString(FMLPaths.CONFIGDIR.get().resolve("speakepieeconomy-client.toml")).contains("time_ticks_per_block = 1.0"));
    }

    @Test
    void loginSendsTheWorldsExchangeRates() {
        Game game = GameTestSupport.newWorld();
        // The rates are stored in the world's saved data before Ann logs in, so they can only
        // reach ExchangeRateClientState through the login sync.
        ExchangeRateSavedData.get(game.server().overworld()).setRates(1500L, 2500L);
        game.login("Ann");
        assertEquals(1500L, ExchangeRateClientState.snapshot().rates().yenPerDollar());
        assertEquals(2500L, ExchangeRateClientState.snapshot().rates().poundUnitsPerDollar());
    }

    @Test
    void tooltipOfAPricedItemEndsWithItsPriceInGold() {
        Game.Hands player = GameTestSupport.newWorld().login("Ann");
        player.give(new ItemStack(Items.DIAMOND));
        player.openScreen(new InventoryScreen(player.minecraft.player));
        // Slot 36 of the vanilla inventory menu is the first hotbar slot. Hovering it makes the
        // screen draw that slot's tooltip.
        player.hoverSlot(36);
        // The expected price comes from PriceManager at the player's position, so the check holds
        // for whatever positive price the world gives a diamond.
        long price = PriceManager.vendingPrice(player.minecraft.player.level(), player.minecraft.player.blockPosition(), Items.DIAMOND);
        assertTrue(price > 0);
        String priced = " - " + CurrencyHelper.format(price);
        assertTrue(player.screenTexts().stream().anyMatch(text -> text.endsWith(priced)), player.screenTexts().toString());
        List<Component> lines = new ItemStack(Items.DIAMOND).getTooltipLines(player.minecraft.player);
        // The price is added as a sibling of the first tooltip line, and the last sibling must
        // carry gold formatting.
        List<Component> parts = ((MutableComponent) lines.get(0)).getSiblings();
        assertTrue(((MutableComponent) parts.get(parts.size() - 1)).getStyle().contains(ChatFormatting.GOLD));
        // The wallet's first tooltip line must equal its bare name, with nothing added.
        List<Component> plain = new ItemStack(ModItems.WALLET.get()).getTooltipLines(player.minecraft.player);
        assertEquals(ModItems.WALLET.get().getName(ItemStack.EMPTY).getString(), plain.get(0).getString());
    }

    @Test
    void creativeTabListsCurrencyAndMachines() {
        GameTestSupport.game();
        // Every variant's station item must appear exactly once, found by matching each tab stack
        // against the registered station items.
        List<ItemStack> items = CurrencyCreativeTab.CURRENCY_TAB.get().getDisplayItems();
        assertTrue(items.stream().anyMatch(s -> s.is(CurrencyItems.ONE_DOLLAR.get())));
        assertTrue(items.stream().anyMatch(s -> s.is(ModItems.VENDING_MACHINE.get())));
        assertEquals(TeleStationVariant.values().length, items.stream().filter(s -> ModItems.TELESTATIONS.values().stream().anyMatch(h -> s.is(h.get()))).count());
        assertTrue(items.stream().anyMatch(s -> s.is(ModItems.ATM_MACHINE.get())));
        assertTrue(items.stream().anyMatch(s -> s.is(ModItems.WALLET.get())));
        assertTrue(items.stream().anyMatch(s -> s.is(ModItems.ELECTRONIC_CHIP.get())));
    }
}
