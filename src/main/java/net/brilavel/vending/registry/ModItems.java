/*
 * Registers block items for the vending machine, the ATM and each telestation variant, plus two
 * standalone items. The telestation items mirror ModBlocks: one per variant under the same
 * registry name, kept in an unmodifiable enum-keyed map. Each supplier dereferences its block
 * holder only when item registration runs. The register must be attached to the mod event bus
 * through register.
 */
package net.brilavel.vending.registry;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.brilavel.vending.item.WalletItem;
import net.brilavel.vending.telestation.TeleStationVariant;

public class ModItems {
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(BuiltInRegistries.ITEM, "speakepieeconomy");

    public static final DeferredHolder<Item, Item> VENDING_MACHINE = ITEMS.register(
            "vending_machine",
            () -> new BlockItem(ModBlocks.VENDING_MACHINE.get(), new Item.Properties())
    );

    /**
     * This map must be initialised before TELESTATION, since teleStation() reads it during static
     * initialisation.
     */
    public static final Map<TeleStationVariant, DeferredHolder<Item, Item>> TELESTATIONS = registerTeleStations();
    public static final DeferredHolder<Item, Item> TELESTATION = teleStation(TeleStationVariant.CLASSIC);

    public static final DeferredHolder<Item, Item> ATM_MACHINE = ITEMS.register(
            "atm_machine",
            () -> new BlockItem(ModBlocks.ATM_MACHINE.get(), new Item.Properties())
    );

    public static final DeferredHolder<Item, Item> WALLET = ITEMS.register(
            "wallet",
            WalletItem::new
    );

    /**
     * A plain Item with default properties and no behaviour of its own in this class.
     */
    public static final DeferredHolder<Item, Item> ELECTRONIC_CHIP = ITEMS.register(
            "electronic_chip",
            () -> new Item(new Item.Properties())
    );

    /**
     * Each variant gets a BlockItem under the same registry name as its block, for example
     * "red_telestation". The captured variant makes each supplier look up its own block holder
     * lazily.
     */
    private static Map<TeleStationVariant, DeferredHolder<Item, Item>> registerTeleStations() {
        EnumMap<TeleStationVariant, DeferredHolder<Item, Item>> items = new EnumMap<>(TeleStationVariant.class);
        for (TeleStationVariant variant : TeleStationVariant.values()) {
            items.put(variant, ITEMS.register(
                    variant.registryName(),
                    () -> new BlockItem(ModBlocks.teleStation(variant).get(), new Item.Properties())
            ));
        }
        return Collections.unmodifiableMap(items);
    }

    public static DeferredHolder<Item, Item> teleStation(TeleStationVariant variant) {
        return TELESTATIONS.get(variant);
    }

    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }
}
