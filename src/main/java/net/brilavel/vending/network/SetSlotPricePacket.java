/*
 * Carries a price change for one stock slot from the client to the server. handle acts only when
 * the sender's open menu is a VendingMachineMenu that still passes stillValid. It then calls
 * setFixedPriceForStockSlot with the slot, the units and the player. encode and decode keep the
 * same field order, an int followed by a long.
 */
package net.brilavel.vending.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.brilavel.vending.menu.VendingMachineMenu;

/**
 * Client asks the server to set the fixed price, in currency units,
 * of a stock slot in the open vending machine menu.
 */
public record SetSlotPricePacket(int stockSlot, long units) implements CustomPacketPayload {

    public static final Type<SetSlotPricePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("speakepieeconomy", "set_slot_price"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetSlotPricePacket> STREAM_CODEC = StreamCodec.ofMember(
            SetSlotPricePacket::encode,
            SetSlotPricePacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeInt(stockSlot);
        // writeLong sends all 64 bits, so negative or very large unit counts arrive unchanged, and
        // this packet applies no range of its own.
        buf.writeLong(units);
    }

    public static SetSlotPricePacket decode(RegistryFriendlyByteBuf buf) {
        return new SetSlotPricePacket(buf.readInt(), buf.readLong());
    }

    public static void handle(SetSlotPricePacket packet, IPayloadContext context) {
        ServerPlayer player = (ServerPlayer) context.player();
        if (player == null) {
            return;
        }
        // A packet that arrives after the menu closed or changed type does nothing.
        if (!(player.containerMenu instanceof VendingMachineMenu menu)) {
            return;
        }
        if (!menu.stillValid(player)) {
            return;
        }
        // The slot index and units go to the menu exactly as received.
        menu.setFixedPriceForStockSlot(packet.stockSlot, packet.units, player);
    }
}
