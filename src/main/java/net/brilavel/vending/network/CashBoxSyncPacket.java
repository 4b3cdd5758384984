/*
 * Carries one cash drawer's state from server to client. It holds the box it describes, whether
 * access was granted, the block position, the currency mode, the profile divisor and the
 * per-denomination counts. Server code calls send and the codec serializes the record. On arrival,
 * handle passes the decoded packet to ClientPayloadHandlers.updateCashBox.
 */
package net.brilavel.vending.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.brilavel.vending.client.screen.CashBoxClientState;
import net.brilavel.vending.currency.CurrencyHelper;
import net.brilavel.vending.network.client.ClientPayloadHandlers;

public record CashBoxSyncPacket(CashBoxClientState.Box box, boolean allowed, BlockPos pos, CurrencyHelper.CurrencyMode mode, int profileDivisor, long[] counts) implements CustomPacketPayload
{
    public static final Type<CashBoxSyncPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("speakepieeconomy", "cash_box_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CashBoxSyncPacket> STREAM_CODEC = StreamCodec.ofMember(CashBoxSyncPacket::encode, CashBoxSyncPacket::decode);

    public void encode(RegistryFriendlyByteBuf buffer)
    {
        buffer.writeEnum(box);
        buffer.writeBoolean(allowed);
        buffer.writeBlockPos(pos);
        buffer.writeEnum(mode);
        buffer.writeVarInt(profileDivisor);
        // Counts go out as a VarInt length followed by one long each; decode reads them back in
        // that layout.
        buffer.writeVarInt(counts.length);
        for (long count : counts)
            buffer.writeLong(count);
    }

    public static CashBoxSyncPacket decode(RegistryFriendlyByteBuf buffer)
    {
        CashBoxClientState.Box box = buffer.readEnum(CashBoxClientState.Box.class);
        boolean allowed = buffer.readBoolean();
        BlockPos pos = buffer.readBlockPos();
        CurrencyHelper.CurrencyMode mode = buffer.readEnum(CurrencyHelper.CurrencyMode.class);
        int profileDivisor = buffer.readVarInt();
        // The received length is clamped into 0..32 before allocating, so a received length of 40
        // allocates 32 slots. Each count is raised to at least 0.
        int length = Math.max(0, Math.min(32, buffer.readVarInt()));
        long[] counts = new long[length];
        for (int i = 0; i < length; i++)
            counts[i] = Math.max(0L, buffer.readLong());
        return new CashBoxSyncPacket(box, allowed, pos, mode, profileDivisor, counts);
    }

    public static void handle(CashBoxSyncPacket packet, IPayloadContext context)
    {
        ClientPayloadHandlers.updateCashBox(packet);
    }

    /**
     * This overload, which takes no mode, uses the global current currency mode.
     */
    public static void send(ServerPlayer player, CashBoxClientState.Box box, BlockPos pos, boolean allowed, int profileDivisor, long[] counts)
    {
        send(player, box, pos, allowed, profileDivisor, counts, CurrencyHelper.currentMode());
    }

    public static void send(ServerPlayer player, CashBoxClientState.Box box, BlockPos pos, boolean allowed, int profileDivisor, long[] counts, CurrencyHelper.CurrencyMode mode)
    {
        // A null mode also falls back to the global current mode, so encode always has an enum
        // value to write.
        PacketDistributor.sendToPlayer(player, new CashBoxSyncPacket(box, allowed, pos, mode == null ? CurrencyHelper.currentMode() : mode, profileDivisor, counts));
    }

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
