package net.brilavel.vending.item;

import net.minecraft.world.item.Item;

/**
 * The wallet item. Opening it and moving its cash is handled by WalletMenu, which keeps the
 * contents in this stack's own data.
 */
public class WalletItem extends Item {
    /**
     * No other properties are set, so the wallet has no durability and the default rarity.
     */
    public WalletItem() {
        // Each wallet carries its own cash in its stack data, so two wallets must never merge into
        // one stack: the contents of one would be lost.
        super(new Item.Properties().stacksTo(1));
    }
}
