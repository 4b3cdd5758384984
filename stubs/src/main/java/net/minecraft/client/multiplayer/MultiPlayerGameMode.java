// Stand-in for the game's MultiPlayerGameMode: the client's clicks, predicted here and applied on the server.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

public class MultiPlayerGameMode {
    /** The click runs on the client's menu, then on the server's, which then sends its state back. */
    public void handleInventoryMouseClick(int containerId, int slotId, int mouseButton, ClickType clickType, Player player) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu.containerId != containerId) {
            return;
        }
        if (slotId >= -1 && slotId >= menu.slots.size() || slotId < -1 && slotId != AbstractContainerMenu.SLOT_CLICKED_OUTSIDE) {
            return;
        }
        menu.clicked(slotId, mouseButton, clickType, player);
        // Applies the click on the server's player at once, where the game sends a packet and the
        // server answers later.
        ServerPlayer server = ((LocalPlayer) player).connection();
        if (server.containerMenu.containerId == containerId) {
            server.containerMenu.clicked(slotId, mouseButton, clickType, server);
            server.containerMenu.broadcastFullState();
        }
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        ServerPlayer server = net.minecraft.client.Minecraft.getInstance().player.connection();
        if (server.containerMenu.containerId == containerId && server.containerMenu.stillValid(server)
                && server.containerMenu.clickMenuButton(server, buttonId)) {
            server.containerMenu.broadcastChanges();
        }
    }

    /** A creative player puts a stack into a hotbar slot of the inventory menu (36 to 44). */
    public void handleCreativeModeItemAdd(ItemStack stack, int slotId) {
        ServerPlayer server = net.minecraft.client.Minecraft.getInstance().player.connection();
        // The game's server accepts creative slots 1 to 45, not just the hotbar.
        if (server.isCreative() && slotId >= 36 && slotId < 45) {
            server.inventoryMenu.getSlot(slotId).setByPlayer(stack.copy());
            server.inventoryMenu.broadcastChanges();
        }
    }
}
