/*
 * Registers the mod's menu types in a deferred register under the "speakepieeconomy" namespace.
 * Each type is built with IMenuTypeExtension.create, so the client constructs its menu from the
 * extra data buffer the server writes when it opens the menu. register must receive the mod event
 * bus before any holder's get() is used, because the menus' constructors call get() to obtain
 * their type.
 */
package net.brilavel.vending.menu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModMenus {
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "speakepieeconomy");

    public static final DeferredHolder<MenuType<?>, MenuType<VendingMachineMenu>> VENDING_MACHINE =
            MENUS.register("vending_machine",
                    () -> IMenuTypeExtension.create(VendingMachineMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<OwnerCashBoxMenu>> OWNER_CASH_BOX =
            MENUS.register("owner_cash_box",
                    () -> IMenuTypeExtension.create(OwnerCashBoxMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<WalletMenu>> WALLET =
            MENUS.register("wallet",
                    () -> IMenuTypeExtension.create(WalletMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<TeleStationMenu>> TELESTATION =
            MENUS.register("telestation",
                    () -> IMenuTypeExtension.create(TeleStationMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<AtmMenu>> ATM_MACHINE =
            MENUS.register("atm_machine",
                    () -> IMenuTypeExtension.create(AtmMenu::new));

    public static void register(IEventBus bus) {
        // Attaches the register to the bus so the menu types are created when the registry events
        // fire.
        MENUS.register(bus);
    }
}
