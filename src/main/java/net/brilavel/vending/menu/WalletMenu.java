/*
 * Shows a wallet item's 36 currency slots above the player's inventory. The wallet stays in the
 * inventory slot given at creation, or in the offhand. Its contents live in the stack's custom
 * data as a "WalletItems" list; they are read into a container once when the menu is built and
 * written back after every container change and again on close. The wallet's own slot is guarded
 * against pickup, placement, swap keys and shift-clicks so the stack being edited stays put, and
 * stillValid closes the menu once that slot no longer holds a wallet.
 */
package net.brilavel.vending.menu;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.brilavel.vending.currency.CurrencyHelper;
import net.brilavel.vending.registry.ModItems;

public class WalletMenu extends AbstractContainerMenu {
    public static final int WALLET_COLS = 9;
    public static final int WALLET_ROWS = 4;
    public static final int WALLET_SIZE = WALLET_COLS * WALLET_ROWS; // 36

    public static final int WALLET_SLOT_X = 50;
    public static final int WALLET_SLOT_Y = 48;
    public static final int PLAYER_SLOT_X = 48;
    public static final int PLAYER_INV_Y  = 172;
    public static final int HOTBAR_Y      = 230;

    /**
     * Menu slot ranges, end exclusive: wallet 0 to 35, main inventory 36 to 62, hotbar 63 to 71,
     * in the order the constructor adds them.
     */
    private static final int WALLET_START      = 0;
    private static final int WALLET_END        = 36;
    private static final int PLAYER_INV_START  = 36;
    private static final int PLAYER_INV_END    = 63;
    private static final int HOTBAR_START      = 63;
    private static final int HOTBAR_END        = 72;

    private final SimpleContainer walletContainer;
    private final Inventory playerInventory;
    /**
     * Inventory index of the wallet: 0 to 35, or Inventory.SLOT_OFFHAND for the offhand.
     */
    private final int walletSlotIndex;

    public WalletMenu(int id, Inventory playerInv, FriendlyByteBuf buf) {
        // Client-side constructor that reads the wallet's inventory index from the opening buffer.
        this(id, playerInv, buf.readInt());
    }

    public WalletMenu(int id, Inventory playerInv, int walletSlotIndex) {
        super(ModMenus.WALLET.get(), id);
        this.playerInventory = playerInv;
        this.walletSlotIndex = walletSlotIndex;
        // playerInventory and walletSlotIndex must already be set, because loading reads the
        // wallet stack and the player's registry access.
        this.walletContainer = loadFromNbt(getWalletStack());
        // Every change to the wallet container reaches slotsChanged, which saves it into the item.
        this.walletContainer.addListener(this::slotsChanged);

        addWalletSlots();
        addPlayerInventory(playerInv);
    }

    private void addWalletSlots() {
        for (int row = 0; row < WALLET_ROWS; row++) {
            for (int col = 0; col < WALLET_COLS; col++) {
                int idx = col + row * WALLET_COLS;
                // For example, idx 10 is column 1 of row 1, drawn at x 68, y 66.
                int x   = WALLET_SLOT_X + col * 18;
                int y   = WALLET_SLOT_Y + row * 18;
                addSlot(new BigCurrencySlot(walletContainer, idx, x, y));
            }
        }
    }
    /**
     * Wallet slot that takes any recognized currency, whatever the current mode, up to 100 per
     * slot regardless of the item's own stack limit.
     */
    private static final class BigCurrencySlot extends Slot {
        BigCurrencySlot(Container c, int idx, int x, int y) { super(c, idx, x, y); }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return CurrencyHelper.isRecognizedCurrency(stack);
        }

        @Override
        public int getMaxStackSize() {
            return 100;
        }

        @Override
        public int getMaxStackSize(ItemStack stack) {
            return 100;
        }
    }

    private void addPlayerInventory(Inventory playerInv) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                int playerIdx = col + row * 9 + 9;
                int x = PLAYER_SLOT_X + col * 18;
                int y = PLAYER_INV_Y  + row * 18;
                addSlot(lockedWalletSlot(playerInv, playerIdx, x, y));
            }
        }

        for (int col = 0; col < 9; col++) {
            int x = PLAYER_SLOT_X + col * 18;
            int y = HOTBAR_Y;
            addSlot(lockedWalletSlot(playerInv, col, x, y));
        }
    }

    /**
     * Player slot that refuses pickup and placement only when it is the wallet's own slot. With
     * the wallet in the offhand (index 40), no slot here matches and all of them stay usable.
     */
    private Slot lockedWalletSlot(Inventory playerInv, int inventorySlot, int x, int y) {
        return new Slot(playerInv, inventorySlot, x, y) {
            @Override
            public boolean mayPickup(Player player) {
                return inventorySlot != walletSlotIndex;
            }

            @Override
            public boolean mayPlace(ItemStack stack) {
                return inventorySlot != walletSlotIndex;
            }
        };
    }

    /**
     * A hotbar or offhand swap key reaches the inventory directly, past the locked slot, so a swap
     * that would move the open wallet is ignored.
     */
    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // For a swap, button carries the hotbar index 0 to 8, or 40 for the offhand key, so it
        // compares directly with walletSlotIndex.
        if (clickType == ClickType.SWAP && button == walletSlotIndex) {
            return;
        }
        super.clicked(slotId, button, clickType, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;

        // The wallet item itself cannot be shift-clicked
        if (index >= PLAYER_INV_START && slot.getContainerSlot() == walletSlotIndex) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = slot.getItem();
        ItemStack copy  = stack.copy();

        if (index < PLAYER_INV_START) {
            // Wallet currency goes to the player inventory, trying the hotbar first because the
            // search runs from the end; a stack above the item's normal limit may be split across
            // several slots.
            if (!moveItemStackTo(stack, PLAYER_INV_START, HOTBAR_END, true)) {
                return ItemStack.EMPTY;
            }
        } else {
            // Only recognized currency may enter the wallet; anything else stays where it is.
            if (!CurrencyHelper.isRecognizedCurrency(stack)) return ItemStack.EMPTY;
            if (!moveItemStackTo(stack, WALLET_START, WALLET_END, false)) {
                return ItemStack.EMPTY;
            }
        }

        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        slot.onTake(player, copy);
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        ItemStack wallet = getWalletStack();
        // Closes the menu once the wallet slot is empty or holds another item, for instance after
        // the wallet was dropped.
        return !wallet.isEmpty() && wallet.getItem() == ModItems.WALLET.get();
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Saves again on close, in addition to the per-change saves done in slotsChanged.
        saveToNbt(getWalletStack(), walletContainer);
    }

    @Override
    public void slotsChanged(Container container) {
        super.slotsChanged(container);
        if (container == walletContainer) {
            saveToNbt(getWalletStack(), walletContainer);
        }
    }

    private SimpleContainer loadFromNbt(ItemStack walletStack) {
        // The container keeps up to 100 of an item, as the wallet slots do, so a full slot is not
        // cut back to the item's own stack limit.
        SimpleContainer c = new SimpleContainer(WALLET_SIZE) {
            @Override
            public int getMaxStackSize(ItemStack stack) {
                return 100;
            }
        };
        if (walletStack.isEmpty()) return c;

        CustomData cd = walletStack.get(DataComponents.CUSTOM_DATA);
        if (cd == null || cd.isEmpty()) return c;

        CompoundTag tag = cd.copyTag();
        // Data that is not a list is ignored and gives an empty wallet.
        if (!tag.contains("WalletItems", Tag.TAG_LIST)) return c;

        ListTag list = tag.getList("WalletItems", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag itemTag = list.getCompound(i);
            // The & 255 reads the signed byte as 0 to 255, and entries for slots past the wallet's
            // size are skipped.
            int slot = itemTag.getByte("Slot") & 255;
            if (slot < WALLET_SIZE) {
                ItemStack stack = ItemStack.parseOptional(playerInventory.player.registryAccess(), itemTag);
                // Entries are saved with a count of 1, so WalletCount restores the real count; an
                // entry without it keeps the parsed count.
                if (itemTag.contains("WalletCount")) {
                    stack.setCount(itemTag.getInt("WalletCount"));
                }
                c.setItem(slot, stack);
            }
        }
        return c;
    }

    private void saveToNbt(ItemStack walletStack, SimpleContainer container) {
        if (walletStack.isEmpty()) return;

        ListTag list = new ListTag();
        for (int i = 0; i < WALLET_SIZE; i++) {
            ItemStack stack = container.getItem(i);
            if (!stack.isEmpty()) {
                // The item codec takes counts up to 99 only, while a wallet slot holds 100, so the
                // item is saved as one and its count beside it.
                CompoundTag tag = (CompoundTag) stack.copyWithCount(1).save(playerInventory.player.registryAccess(), new CompoundTag());
                tag.putByte("Slot", (byte) i);
                tag.putInt("WalletCount", stack.getCount());
                list.add(tag);
            }
        }

        // Other custom data on the wallet is kept and only the WalletItems list is replaced; the
        // edited copy is written back as a new component.
        CompoundTag root = walletStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        root.put("WalletItems", list);
        CustomData.set(DataComponents.CUSTOM_DATA, walletStack, root);
    }

    private ItemStack getWalletStack() {
        // Inventory.SLOT_OFFHAND is not an index into items, so the offhand stack is read from its
        // own list.
        if (walletSlotIndex == Inventory.SLOT_OFFHAND) return playerInventory.offhand.get(0);
        return playerInventory.items.get(walletSlotIndex);
    }
}
