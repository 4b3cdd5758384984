/*
 * Carries a snapshot of the central reserve from server to client. The snapshot holds the allowed
 * flag, the server's level name, the current currency mode and two count arrays, reserve and in
 * use. send builds it from CentralReserveSavedData for the mode active when it is called and posts
 * it to one player. On the client, handle passes it to ClientPayloadHandlers. Each array is
 * written as a length followed by longs, and decode reads every field back in the order encode
 * wrote it.
 */
package net.brilavel.vending.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.brilavel.vending.currency.CentralReserveSavedData;
import net.brilavel.vending.currency.CurrencyHelper;
import net.brilavel.vending.network.client.ClientPayloadHandlers;

public record CentralReserveSyncPacket(
        boolean allowed,
        String worldName,
        CurrencyHelper.CurrencyMode mode,
        long[] reserve,
        long[] inUse) implements CustomPacketPayload {

    public static final Type<CentralReserveSyncPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("speakepieeconomy", "central_reserve_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CentralReserveSyncPacket> STREAM_CODEC = StreamCodec.ofMember(
            CentralReserveSyncPacket::encode,
            CentralReserveSyncPacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeBoolean(allowed);
        // decode reads the name with the same 256 limit, so the two values must stay equal.
        buf.writeUtf(worldName, 256);
        buf.writeEnum(mode);
        writeCounts(buf, reserve);
        writeCounts(buf, inUse);
    }

    public static CentralReserveSyncPacket decode(RegistryFriendlyByteBuf buf) {
        return new CentralReserveSyncPacket(
                buf.readBoolean(),
                buf.readUtf(256),
                buf.readEnum(CurrencyHelper.CurrencyMode.class),
                readCounts(buf),
                readCounts(buf));
    }

    public static void handle(CentralReserveSyncPacket packet, IPayloadContext context) {
        ClientPayloadHandlers.updateCentralReserve(packet);
    }

    /**
     * The counts are filled even when allowed is false, so a player without permission still
     * receives the figures.
     */
    public static void send(ServerPlayer player, boolean allowed) {
        var mode = CurrencyHelper.currentMode();
        CentralReserveSavedData reserve = CentralReserveSavedData.get(player.serverLevel());
        PacketDistributor.sendToPlayer(player, new CentralReserveSyncPacket(
                allowed,
                player.server.getWorldData().getLevelName(),
                mode,
                reserve.reserveCounts(mode),
                reserve.inUseCounts(mode)));
    }

    private static void writeCounts(RegistryFriendlyByteBuf buf, long[] counts) {
        buf.writeVarInt(counts.length);
        for (long count : counts) {
            buf.writeLong(count);
        }
    }

    private static long[] readCounts(RegistryFriendlyByteBuf buf) {
        // The length is clamped to 0..32 and each count to at least 0. For example, a declared
        // length of -3 gives an empty array, and a count of -5 is stored as 0.
        int length = Math.max(0, Math.min(32, buf.readVarInt()));
        long[] counts = new long[length];
        for (int i = 0; i < length; i++) {
            counts[i] = Math.max(0L, buf.readLong());
        }
        return counts;
    }
}
