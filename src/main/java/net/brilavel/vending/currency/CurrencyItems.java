/*
 * Registers the mod's currency items and a gold bar in the game item registry, all under the
 * speakepieeconomy namespace, through one DeferredRegister. Each entry is a plain Item with
 * default properties, so nothing in this class gives an item a value, a behavior or a link to a
 * currency mode. Only the registry id tells one denomination from another. The entries are grouped
 * as cent and dollar names, then yen names, then pence, shilling and pound names, with the gold
 * bar last. The holders resolve only after register has been called with the event bus and
 * registration has run.
 */
package net.brilavel.vending.currency;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds only static registration fields and a single entry point, so no instance of this class is
 * needed.
 */
public class CurrencyItems {
    /**
     * The one register for every item below. The namespace string becomes the first part of every
     * item id, so changing it renames all of these items, and stacks already saved in worlds will
     * no longer match.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(BuiltInRegistries.ITEM, "speakepieeconomy");

    /**
     * Each supplier runs later, during the registry event, and not when this static field is set
     * up. Calling get() on the holder before then fails. The id string must be unique within the
     * namespace and is what saved item stacks refer to.
     */
    public static final DeferredHolder<Item, Item> HALF_CENT = ITEMS.register("half_cent",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> ONE_CENT = ITEMS.register("one_cent",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> TWO_CENTS = ITEMS.register("two_cents",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> FIVE_CENTS = ITEMS.register("five_cents",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> TEN_CENTS = ITEMS.register("ten_cents",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> TWENTY_FIVE_CENTS = ITEMS.register("twenty_five_cents",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> FIFTY_CENTS = ITEMS.register("fifty_cents",
            () -> new Item(new Item.Properties()));

    /**
     * Whole-dollar ids, from one_dollar up to one_hundred_thousand_dollars. As with the cent
     * entries, any amount tied to these ids is kept outside this class.
     */
    public static final DeferredHolder<Item, Item> ONE_DOLLAR = ITEMS.register("one_dollar",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> TWO_DOLLARS = ITEMS.register("two_dollars",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> FIVE_DOLLARS = ITEMS.register("five_dollars",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> TEN_DOLLARS = ITEMS.register("ten_dollars",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> TWENTY_DOLLARS = ITEMS.register("twenty_dollars",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> FIFTY_DOLLARS = ITEMS.register("fifty_dollars",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> ONE_HUNDRED_DOLLARS = ITEMS.register("one_hundred_dollars",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> FIVE_HUNDRED_DOLLARS = ITEMS.register("five_hundred_dollars",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> ONE_THOUSAND_DOLLARS = ITEMS.register("one_thousand_dollars",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> TEN_THOUSAND_DOLLARS = ITEMS.register("ten_thousand_dollars",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> ONE_HUNDRED_THOUSAND_DOLLARS = ITEMS.register("one_hundred_thousand_dollars",
            () -> new Item(new Item.Properties()));

    /**
     * Ten yen ids, from one_yen to ten_thousand_yen, each a plain default Item like the others.
     */
    public static final DeferredHolder<Item, Item> ONE_YEN = ITEMS.register("one_yen",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> FIVE_YEN = ITEMS.register("five_yen",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> TEN_YEN = ITEMS.register("ten_yen",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> FIFTY_YEN = ITEMS.register("fifty_yen",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> ONE_HUNDRED_YEN = ITEMS.register("one_hundred_yen",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> FIVE_HUNDRED_YEN = ITEMS.register("five_hundred_yen",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> ONE_THOUSAND_YEN = ITEMS.register("one_thousand_yen",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> TWO_THOUSAND_YEN = ITEMS.register("two_thousand_yen",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> FIVE_THOUSAND_YEN = ITEMS.register("five_thousand_yen",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> TEN_THOUSAND_YEN = ITEMS.register("ten_thousand_yen",
            () -> new Item(new Item.Properties()));

    /**
     * Pence ids come first in the pound group, before the shilling and pound names.
     */
    public static final DeferredHolder<Item, Item> ONE_PENNY = ITEMS.register("one_penny",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> TWO_PENCE = ITEMS.register("two_pence",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> FIVE_PENCE = ITEMS.register("five_pence",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> TEN_PENCE = ITEMS.register("ten_pence",
            () -> new Item(new Item.Properties()));

    /**
     * Shilling ids sit between the pence and whole-pound ids. This class gives them no amount, so
     * their worth in pound units is set elsewhere, if anywhere.
     */
    public static final DeferredHolder<Item, Item> ONE_SHILLING = ITEMS.register("one_shilling",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> TWO_SHILLINGS = ITEMS.register("two_shillings",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> FIVE_SHILLINGS = ITEMS.register("five_shillings",
            () -> new Item(new Item.Properties()));

    /**
     * Whole-pound ids, from one_pound up to one_hundred_thousand_pounds.
     */
    public static final DeferredHolder<Item, Item> ONE_POUND = ITEMS.register("one_pound",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> TWO_POUNDS = ITEMS.register("two_pounds",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> FIVE_POUNDS = ITEMS.register("five_pounds",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> TEN_POUNDS = ITEMS.register("ten_pounds",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> TWENTY_POUNDS = ITEMS.register("twenty_pounds",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> FIFTY_POUNDS = ITEMS.register("fifty_pounds",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> ONE_HUNDRED_POUNDS = ITEMS.register("one_hundred_pounds",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> FIVE_HUNDRED_POUNDS = ITEMS.register("five_hundred_pounds",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> ONE_THOUSAND_POUNDS = ITEMS.register("one_thousand_pounds",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> TEN_THOUSAND_POUNDS = ITEMS.register("ten_thousand_pounds",
            () -> new Item(new Item.Properties()));

    public static final DeferredHolder<Item, Item> ONE_HUNDRED_THOUSAND_POUNDS = ITEMS.register("one_hundred_thousand_pounds",
            () -> new Item(new Item.Properties()));

    /**
     * Registered after all the currency groups. Nothing here ties it to a currency mode or an
     * amount.
     */
    public static final DeferredHolder<Item, Item> GOLD_BAR = ITEMS.register("gold_bar",
            () -> new Item(new Item.Properties()));

    /**
     * Attaches ITEMS to the given event bus. It must run once, during mod setup, so that every
     * holder above is filled when the registry event fires. Without this call, none of these items
     * exist in the game.
     */
    public static void register(IEventBus eventBus) {
        ITEMS.register(eventBus);
    }

}
