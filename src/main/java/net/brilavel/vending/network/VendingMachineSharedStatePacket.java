/*
 * Carries one vending menu's per-slot stock counts and fixed prices from the server to a single
 * player, encoded as two bitmasks, each followed by one value per set bit. send wraps the values
 * and posts the packet to that player. On arrival, handle passes it to the client handler, which
 * applies it only to the open menu whose container id matches.
 */
package net.brilavel.vending.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.brilavel.vending.network.client.ClientPayloadHandlers;

public record VendingMachineSharedStatePacket(
        int containerId,
        long stockMask,
        int[] stockCounts,
        long priceMask,
        long[] fixedPrices
) implements CustomPacketPayload {
    /**
     * Clearing bit 63 limits both masks to slots 0 to 62, both when writing and again when
     * reading.
     */
    private static final long VALID_SLOT_MASK = Long.MAX_VALUE;
    public static final Type<VendingMachineSharedStatePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("speakepieeconomy", "vending_shared_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, VendingMachineSharedStatePacket> STREAM_CODEC =
            StreamCodec.ofMember(VendingMachineSharedStatePacket::encode, VendingMachineSharedStatePacket::decode);

    public void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(containerId);
        // The count array must hold exactly one entry per set bit, because decode sizes its array
        // from the mask's bit count; for mask 0b1011 it reads three counts.
        buffer.writeLong(stockMask & VALID_SLOT_MASK);
        for (int count : stockCounts) {
            // Negative counts and prices are written as zero, and decode clamps them to zero
            // again.
            buffer.writeVarInt(Math.max(0, count));
        }
        buffer.writeLong(priceMask & VALID_SLOT_MASK);
        for (long price : fixedPrices) {
            buffer.writeVarLong(Math.max(0L, price));
        }
    }

    public static VendingMachineSharedStatePacket decode(RegistryFriendlyByteBuf buffer) {
        int containerId = buffer.readVarInt();
        long stockMask = buffer.readLong() & VALID_SLOT_MASK;
        int[] stockCounts = new int[Long.bitCount(stockMask)];
        for (int index = 0; index < stockCounts.length; index++) {
            stockCounts[index] = Math.max(0, buffer.readVarInt());
        }

        long priceMask = buffer.readLong() & VALID_SLOT_MASK;
        long[] fixedPrices = new long[Long.bitCount(priceMask)];
        for (int index = 0; index < fixedPrices.length; index++) {
            fixedPrices[index] = Math.max(0L, buffer.readVarLong());
        }
        return new VendingMachineSharedStatePacket(containerId, stockMask, stockCounts, priceMask, fixedPrices);
    }

    /**
     * The context is not used; the packet goes straight to the client-side handler.
     */
    public static void handle(VendingMachineSharedStatePacket packet, IPayloadContext context) {
        ClientPayloadHandlers.updateVendingMachineSharedState(packet);
    }

    public static void send(ServerPlayer player, int containerId, long stockMask, int[] stockCounts,
            long priceMask, long[] fixedPrices) {
        PacketDistributor.sendToPlayer(player, new VendingMachineSharedStatePacket(containerId, stockMask,
                stockCounts, priceMask, fixedPrices));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
