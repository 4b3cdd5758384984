// Stand-in for the game's Player: inventory, game mode abilities, permission level and the open menu.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final GameProfile gameProfile;
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private final List<Component> messages = new ArrayList<>();

    protected Player(Level level, GameProfile gameProfile) {
        super(level, gameProfile.getId());
        this.gameProfile = gameProfile;
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    public abstract boolean isCreative();

    public abstract boolean isSpectator();

    protected abstract int getPermissionLevel();

    public boolean hasPermissions(int level) {
        return getPermissionLevel() >= level;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand.get(0);
    }

    /** The stack falls at the player's feet, where the level keeps it. */
    @Nullable
    public Object drop(ItemStack stack, boolean includeThrowerName) {
        // Returns the stack where the game returns the item entity it makes; here the level
        // receives a copy of the stack at the block position.
        if (stack.isEmpty()) {
            return null;
        }
        if (!level.isClientSide()) {
            level.addDroppedItem(blockPosition(), stack.copy());
        }
        return stack;
    }

    /** An overlay (action bar) or chat line shown to this player, kept for a run to read. */
    public void displayClientMessage(Component message, boolean overlay) {
        messages.add(message);
    }

    public List<Component> messages() {
        return messages;
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }
}
