/*
 * Relays a client's request to move a trade entry of the open vending machine menu, with a flag
 * saying whether it goes into the player's inventory. handle runs on the server. It checks that
 * the sender's open menu is a VendingMachineMenu that still passes its stillValid check. It then
 * calls scrollTradeMenuSlot with the slot index and the flag unchanged.
 */
package net.brilavel.vending.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.brilavel.vending.menu.VendingMachineMenu;

public record ScrollTradePacket(int menuSlot, boolean intoPlayerInventory) implements CustomPacketPayload {

    public static final Type<ScrollTradePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("speakepieeconomy", "scroll_trade"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ScrollTradePacket> STREAM_CODEC = StreamCodec.ofMember(
            ScrollTradePacket::encode,
            ScrollTradePacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void encode(RegistryFriendlyByteBuf buf) {
        // decode must read the int and the boolean in this same order.
        buf.writeInt(menuSlot);
        buf.writeBoolean(intoPlayerInventory);
    }

    public static ScrollTradePacket decode(RegistryFriendlyByteBuf buf) {
        return new ScrollTradePacket(buf.readInt(), buf.readBoolean());
    }

    public static void handle(ScrollTradePacket packet, IPayloadContext context) {
        ServerPlayer player = (ServerPlayer) context.player();
        if (player == null) {
            return;
        }
        // The target is taken from the menu the player has open, not from the packet, so a packet
        // that arrives after the menu closed or changed type does nothing.
        if (!(player.containerMenu instanceof VendingMachineMenu menu)) {
            return;
        }
        if (!menu.stillValid(player)) {
            return;
        }
        menu.scrollTradeMenuSlot(packet.menuSlot, packet.intoPlayerInventory, player);
    }
}
