/*
 * Registers one creative-mode tab under the "speakepieeconomy" namespace through a deferred
 * register. The tab lists the currency items in a fixed order, followed by the machines, one tele
 * station per variant, the wallet and the chip. The tab is created only after register is handed
 * the mod event bus, and its icon and contents are supplied lazily through lambdas.
 */
package net.brilavel.vending.currency;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.brilavel.vending.registry.ModItems;
import net.brilavel.vending.telestation.TeleStationVariant;

public class CurrencyCreativeTab {
    /**
     * Entries added here are not created until register(eventBus) attaches this register to the
     * bus.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "speakepieeconomy");

    /**
     * The builder lambda runs when the registry is filled. The icon supplier calls
     * ONE_DOLLAR.get() only when the icon is needed, after items exist.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> CURRENCY_TAB =
            CREATIVE_MODE_TABS.register("currency_tab", () -> CreativeModeTab.builder()
                    .icon(() -> new ItemStack(CurrencyItems.ONE_DOLLAR.get()))
                    .title(Component.translatable("creativetab.speakepieeconomy.currency"))
                    .displayItems((parameters, output) -> {
                        // The order of accept calls is the order shown in the tab, running from
                        // the smallest coins upward within each currency group.
                        output.accept(CurrencyItems.HALF_CENT.get());
                        output.accept(CurrencyItems.ONE_CENT.get());
                        output.accept(CurrencyItems.TWO_CENTS.get());
                        output.accept(CurrencyItems.FIVE_CENTS.get());
                        output.accept(CurrencyItems.TEN_CENTS.get());
                        output.accept(CurrencyItems.TWENTY_FIVE_CENTS.get());
                        output.accept(CurrencyItems.FIFTY_CENTS.get());

                        output.accept(CurrencyItems.ONE_DOLLAR.get());
                        output.accept(CurrencyItems.TWO_DOLLARS.get());
                        output.accept(CurrencyItems.FIVE_DOLLARS.get());
                        output.accept(CurrencyItems.TEN_DOLLARS.get());
                        output.accept(CurrencyItems.TWENTY_DOLLARS.get());
                        output.accept(CurrencyItems.FIFTY_DOLLARS.get());
                        output.accept(CurrencyItems.ONE_HUNDRED_DOLLARS.get());
                        output.accept(CurrencyItems.FIVE_HUNDRED_DOLLARS.get());
                        output.accept(CurrencyItems.ONE_THOUSAND_DOLLARS.get());
                        output.accept(CurrencyItems.TEN_THOUSAND_DOLLARS.get());
                        output.accept(CurrencyItems.ONE_HUNDRED_THOUSAND_DOLLARS.get());
                        // The yen pieces follow the dollar group directly, from smallest to
                        // largest.
                        output.accept(CurrencyItems.ONE_YEN.get());
                        output.accept(CurrencyItems.FIVE_YEN.get());
                        output.accept(CurrencyItems.TEN_YEN.get());
                        output.accept(CurrencyItems.FIFTY_YEN.get());
                        output.accept(CurrencyItems.ONE_HUNDRED_YEN.get());
                        output.accept(CurrencyItems.FIVE_HUNDRED_YEN.get());
                        output.accept(CurrencyItems.ONE_THOUSAND_YEN.get());
                        output.accept(CurrencyItems.TWO_THOUSAND_YEN.get());
                        output.accept(CurrencyItems.FIVE_THOUSAND_YEN.get());
                        output.accept(CurrencyItems.TEN_THOUSAND_YEN.get());
                        // The penny, shilling and pound pieces come next, from smallest to
                        // largest.
                        output.accept(CurrencyItems.ONE_PENNY.get());
                        output.accept(CurrencyItems.TWO_PENCE.get());
                        output.accept(CurrencyItems.FIVE_PENCE.get());
                        output.accept(CurrencyItems.TEN_PENCE.get());
                        output.accept(CurrencyItems.ONE_SHILLING.get());
                        output.accept(CurrencyItems.TWO_SHILLINGS.get());
                        output.accept(CurrencyItems.FIVE_SHILLINGS.get());
                        output.accept(CurrencyItems.ONE_POUND.get());
                        output.accept(CurrencyItems.TWO_POUNDS.get());
                        output.accept(CurrencyItems.FIVE_POUNDS.get());
                        output.accept(CurrencyItems.TEN_POUNDS.get());
                        output.accept(CurrencyItems.TWENTY_POUNDS.get());
                        output.accept(CurrencyItems.FIFTY_POUNDS.get());
                        output.accept(CurrencyItems.ONE_HUNDRED_POUNDS.get());
                        output.accept(CurrencyItems.FIVE_HUNDRED_POUNDS.get());
                        output.accept(CurrencyItems.ONE_THOUSAND_POUNDS.get());
                        output.accept(CurrencyItems.TEN_THOUSAND_POUNDS.get());
                        output.accept(CurrencyItems.ONE_HUNDRED_THOUSAND_POUNDS.get());
                        // The gold bar ends the currency section.
                        output.accept(CurrencyItems.GOLD_BAR.get());

                        // The machine and accessory items follow the currency.
                        output.accept(ModItems.VENDING_MACHINE.get());
                        // Adds one item per TeleStationVariant in enum declaration order, so a new
                        // variant appears here without any change to this list.
                        for (TeleStationVariant variant : TeleStationVariant.values()) {
                            output.accept(ModItems.teleStation(variant).get());
                        }
                        output.accept(ModItems.ATM_MACHINE.get());
                        output.accept(ModItems.WALLET.get());
                        output.accept(ModItems.ELECTRONIC_CHIP.get());
                    }).build());

    /**
     * Must be called with the mod event bus during mod setup for CURRENCY_TAB to resolve.
     */
    public static void register(IEventBus eventBus) {
        CREATIVE_MODE_TABS.register(eventBus);
    }
}
