// Stand-in for the game's AbstractContainerMenu: slots, data slots, the carried stack, clicks and server-to-client sync.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    private final List<Integer> remoteDataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private ItemStack remoteCarried = ItemStack.EMPTY;
    @Nullable
    private final MenuType<?> menuType;
    public final int containerId;
    @Nullable
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        remoteSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot dataSlot) {
        dataSlots.add(dataSlot);
        remoteDataSlots.add(0);
        return dataSlot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        broadcastFullState();
    }

    /** Sends every slot, data slot and the carried stack that changed since the last call. */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack current = slots.get(i).getItem();
            if (remoteSlots.get(i) == null || !ItemStack.matches(remoteSlots.get(i), current)) {
                ItemStack copy = current.copy();
                remoteSlots.set(i, copy);
                if (synchronizer != null) {
                    synchronizer.sendSlotChange(this, i, copy.copy());
                }
            }
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            int value = dataSlots.get(i).get();
            if (remoteDataSlots.get(i) != value) {
                remoteDataSlots.set(i, value);
                if (synchronizer != null) {
                    synchronizer.sendDataChange(this, i, value);
                }
            }
        }
        if (remoteCarried == null || !ItemStack.matches(remoteCarried, carried)) {
            remoteCarried = carried.copy();
            if (synchronizer != null) {
                synchronizer.sendCarriedChange(this, remoteCarried.copy());
            }
        }
    }

    /** Sends everything again, so the client's copy matches the server's whatever it predicted. */
    public void broadcastFullState() {
        // Clears the remote copies so that the next pass resends each one as a separate change;
        // the game sends all slots, data slots and the carried stack in one initial-data message.
        for (int i = 0; i < remoteSlots.size(); i++) {
            remoteSlots.set(i, null);
        }
        for (int i = 0; i < remoteDataSlots.size(); i++) {
            remoteDataSlots.set(i, Integer.MIN_VALUE);
        }
        remoteCarried = null;
        broadcastChanges();
    }

    /**
     * The state id is ignored here; the game stores it.
     */
    public void setItem(int slot, int stateId, ItemStack stack) {
        getSlot(slot).set(stack);
    }

    public void setData(int id, int value) {
        dataSlots.get(id).set(value);
    }

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    public void slotsChanged(Container container) {
        broadcastChanges();
    }

    /** The carried stack goes back to the player's inventory, or is dropped, when the menu closes. */
    public void removed(Player player) {
        // Always puts the stack back; the game drops it instead for a player who is gone or
        // disconnected, and on the client it leaves the carried stack untouched.
        if (player instanceof ServerPlayer && !carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
        }
        carried = ItemStack.EMPTY;
    }

    /** Gives what the container holds back to the player. */
    protected void clearContainer(Player player, Container container) {
        // Gives items back on either side; the game does so only for a server player, and drops
        // them for one who is gone or disconnected.
        for (int i = 0; i < container.getContainerSize(); i++) {
            player.getInventory().placeItemBackInInventory(container.removeItemNoUpdate(i));
        }
    }

    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        doClick(slotId, button, clickType, player);
    }

    private void doClick(int slotId, int button, ClickType clickType, Player player) {
        Inventory inventory = player.getInventory();
        // Only pickup, quick move, throw and swap clicks are handled; clone, pickup-all and drag
        // (quick craft) clicks do nothing here, unlike in the game.
        if (clickType == ClickType.PICKUP && (button == 0 || button == 1)) {
            if (slotId == SLOT_CLICKED_OUTSIDE) {
                if (!carried.isEmpty()) {
                    player.drop(button == 0 ? carried : carried.split(1), true);
                    if (button == 0) {
                        carried = ItemStack.EMPTY;
                    }
                }
                return;
            }
            if (slotId < 0) {
                return;
            }
            Slot slot = slots.get(slotId);
            ItemStack slotStack = slot.getItem();
            if (slotStack.isEmpty()) {
                if (!carried.isEmpty()) {
                    setCarried(slot.safeInsert(carried, button == 0 ? carried.getCount() : 1));
                }
            } else if (slot.mayPickup(player)) {
                if (carried.isEmpty()) {
                    int amount = button == 0 ? slotStack.getCount() : (slotStack.getCount() + 1) / 2;
                    Optional<ItemStack> taken = slot.tryRemove(amount, Integer.MAX_VALUE, player);
                    taken.ifPresent(stack -> {
                        setCarried(stack);
                        slot.onTake(player, stack);
                    });
                } else if (slot.mayPlace(carried)) {
                    if (ItemStack.isSameItemSameComponents(slotStack, carried)) {
                        setCarried(slot.safeInsert(carried, button == 0 ? carried.getCount() : 1));
                    } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                        ItemStack old = slotStack;
                        slot.setByPlayer(carried);
                        setCarried(old);
                    }
                } else if (ItemStack.isSameItemSameComponents(slotStack, carried)) {
                    slot.tryRemove(slotStack.getCount(), carried.getMaxStackSize() - carried.getCount(), player)
                            .ifPresent(stack -> {
                                carried.grow(stack.getCount());
                                slot.onTake(player, stack);
                            });
                }
            }
            slot.setChanged();
        } else if (clickType == ClickType.QUICK_MOVE && (button == 0 || button == 1)) {
            if (slotId < 0) {
                return;
            }
            Slot slot = slots.get(slotId);
            if (!slot.mayPickup(player)) {
                return;
            }
            ItemStack moved = quickMoveStack(player, slotId);
            while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
                moved = quickMoveStack(player, slotId);
            }
        } else if (clickType == ClickType.THROW && carried.isEmpty() && slotId >= 0) {
            Slot slot = slots.get(slotId);
            int amount = button == 0 ? 1 : slot.getItem().getCount();
            ItemStack thrown = slot.safeTake(amount, Integer.MAX_VALUE, player);
            if (!thrown.isEmpty()) {
                player.drop(thrown, true);
            }
        } else if (clickType == ClickType.SWAP && slotId >= 0 && (button >= 0 && button < 9 || button == 40)) {
            Slot slot = slots.get(slotId);
            ItemStack fromInventory = inventory.getItem(button);
            ItemStack fromSlot = slot.getItem();
            if (fromInventory.isEmpty() && fromSlot.isEmpty()) {
                return;
            }
            if (fromInventory.isEmpty()) {
                if (slot.mayPickup(player)) {
                    inventory.setItem(button, fromSlot);
                    slot.setByPlayer(ItemStack.EMPTY);
                    slot.onTake(player, fromSlot);
                }
            } else if (fromSlot.isEmpty()) {
                if (slot.mayPlace(fromInventory)) {
                    int max = slot.getMaxStackSize(fromInventory);
                    slot.setByPlayer(fromInventory.getCount() > max ? fromInventory.split(max) : fromInventory);
                    if (fromInventory.getCount() <= max) {
                        inventory.setItem(button, ItemStack.EMPTY);
                    }
                }
            } else if (slot.mayPickup(player) && slot.mayPlace(fromInventory)
                    && fromInventory.getCount() <= slot.getMaxStackSize(fromInventory)) {
                // When the inventory stack is over the slot's limit, nothing is swapped here; the
                // game puts the limit's worth in the slot and adds the slot's old stack to the
                // inventory, dropping it if it won't fit.
                slot.setByPlayer(fromInventory);
                inventory.setItem(button, fromSlot);
                slot.onTake(player, fromSlot);
            }
        }
    }

    /** Merges the stack into slots [start, end), filling matching stacks first, then empty slots. */
    protected boolean moveItemStackTo(ItemStack stack, int startIndex, int endIndex, boolean reverseDirection) {
        boolean moved = false;
        if (stack.isStackable()) {
            int i = reverseDirection ? endIndex - 1 : startIndex;
            while (!stack.isEmpty() && (reverseDirection ? i >= startIndex : i < endIndex)) {
                Slot slot = slots.get(i);
                ItemStack target = slot.getItem();
                if (!target.isEmpty() && ItemStack.isSameItemSameComponents(stack, target)) {
                    int total = target.getCount() + stack.getCount();
                    int max = slot.getMaxStackSize(target);
                    if (total <= max) {
                        stack.setCount(0);
                        target.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (target.getCount() < max) {
                        stack.shrink(max - target.getCount());
                        target.setCount(max);
                        slot.setChanged();
                        moved = true;
                    }
                }
                i += reverseDirection ? -1 : 1;
            }
        }
        if (!stack.isEmpty()) {
            int i = reverseDirection ? endIndex - 1 : startIndex;
            while (reverseDirection ? i >= startIndex : i < endIndex) {
                Slot slot = slots.get(i);
                if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                    int max = slot.getMaxStackSize(stack);
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                    slot.setChanged();
                    moved = true;
                    break;
                }
                i += reverseDirection ? -1 : 1;
            }
        }
        return moved;
    }
}
