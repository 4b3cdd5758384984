/*
 * Pushes the current exchange rates from server to client, together with the server's level name
 * and a flag saying whether the receiver may edit them. send reads a snapshot from
 * ExchangeRateSavedData and posts it to one player. broadcast repeats that for every online
 * player. On the client, handle hands the packet to ClientPayloadHandlers. encode and decode use
 * the same field order and the same 256-character name limit.
 */
package net.brilavel.vending.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.brilavel.vending.currency.CurrencyExchangeRates;
import net.brilavel.vending.currency.ExchangeRateSavedData;
import net.brilavel.vending.network.client.ClientPayloadHandlers;

public record ExchangeRateSyncPacket(boolean allowed, String worldName, long yenPerDollar, long poundUnitsPerDollar) implements CustomPacketPayload {
    public static final Type<ExchangeRateSyncPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("speakepieeconomy", "exchange_rate_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ExchangeRateSyncPacket> STREAM_CODEC = StreamCodec.ofMember(
            ExchangeRateSyncPacket::encode,
            ExchangeRateSyncPacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeBoolean(allowed);
        // This must match the readUtf limit in decode, and a level name longer than 256 cannot be
        // written.
        buf.writeUtf(worldName, 256);
        buf.writeLong(yenPerDollar);
        buf.writeLong(poundUnitsPerDollar);
    }

    public static ExchangeRateSyncPacket decode(RegistryFriendlyByteBuf buf) {
        return new ExchangeRateSyncPacket(buf.readBoolean(), buf.readUtf(256), buf.readLong(), buf.readLong());
    }

    public static void handle(ExchangeRateSyncPacket packet, IPayloadContext context) {
        ClientPayloadHandlers.updateExchangeRates(packet);
    }

    public static void send(ServerPlayer player, boolean allowed) {
        // Both rates are taken from the one Rates value that snapshot returns.
        CurrencyExchangeRates.Rates rates = ExchangeRateSavedData.get(player.serverLevel()).snapshot();
        PacketDistributor.sendToPlayer(player, new ExchangeRateSyncPacket(
                allowed,
                player.server.getWorldData().getLevelName(),
                rates.yenPerDollar(),
                rates.poundUnitsPerDollar()));
    }

    public static void broadcast(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // allowed is decided per receiver. After an admin changes the rates, only players with
            // permission level 2 or higher get allowed true, and everyone else gets the same rates
            // with allowed false.
            send(player, player.hasPermissions(2));
        }
    }
}
