/*
 * Handles a client request to open the wallet held in a given inventory slot. On the server the
 * handler checks that the index names a wallet stack, either in the offhand or in the main item
 * list, and only then opens a WalletMenu bound to that slot. The same index is sent along with the
 * menu-open message, so the client builds its menu around the same slot the server checked.
 */
package net.brilavel.vending.network;

import javax.annotation.Nullable;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.brilavel.vending.menu.WalletMenu;
import net.brilavel.vending.registry.ModItems;

public record OpenWalletPacket(int slotIndex) implements CustomPacketPayload {
    public static final Type<OpenWalletPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("speakepieeconomy", "open_wallet"));
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenWalletPacket> STREAM_CODEC = StreamCodec.ofMember(
            OpenWalletPacket::encode,
            OpenWalletPacket::decode);

    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeInt(slotIndex);
    }

    public static OpenWalletPacket decode(RegistryFriendlyByteBuf buf) {
        return new OpenWalletPacket(buf.readInt());
    }

    public static void handle(OpenWalletPacket packet, IPayloadContext context) {
        // Assumes the packet arrives on the server, where the context player is a ServerPlayer;
        // the null check covers a missing player.
        ServerPlayer player = (ServerPlayer) context.player();
        // Requests for an out-of-range index or a slot not holding a wallet are dropped without
        // any reply.
        if (player == null || !isWallet(player.getInventory(), packet.slotIndex)) {
            return;
        }
        player.openMenu(new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return Component.translatable("item.speakepieeconomy.wallet");
            }

            @Nullable
            @Override
            public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player menuPlayer) {
                return new WalletMenu(containerId, inventory, packet.slotIndex);
            }
        }, buf -> buf.writeInt(packet.slotIndex));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static boolean isWallet(Inventory inventory, int slotIndex) {
        ItemStack stack;
        // The offhand has its own constant index that is not a position in the main item list, so
        // it is matched first and mapped to the single offhand stack.
        if (slotIndex == Inventory.SLOT_OFFHAND) {
            stack = inventory.offhand.get(0);
        } else if (slotIndex >= 0 && slotIndex < inventory.items.size()) {
            stack = inventory.items.get(slotIndex);
        } else {
            return false;
        }
        return stack.is(ModItems.WALLET.get());
    }
}
