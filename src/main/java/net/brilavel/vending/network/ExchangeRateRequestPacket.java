/*
 * Carries a client's exchange-rate command to the server. The command is a plain request for the
 * current rates, new yenPerDollar and poundUnitsPerDollar values, or a reset to the configured
 * defaults. Only a player with permission level 2 or higher can change anything, and only SET
 * reads the two rate values. After a change, every online player is sent the new rates. A plain
 * request, or any request from a non-admin, is answered to the sender alone.
 */
package net.brilavel.vending.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.brilavel.vending.currency.ExchangeRateSavedData;

public record ExchangeRateRequestPacket(Action action, long yenPerDollar, long poundUnitsPerDollar) implements CustomPacketPayload {
    public static final Type<ExchangeRateRequestPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("speakepieeconomy", "exchange_rate_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ExchangeRateRequestPacket> STREAM_CODEC = StreamCodec.ofMember(
            ExchangeRateRequestPacket::encode,
            ExchangeRateRequestPacket::decode);

    public enum Action { REQUEST, SET, RESET_TO_CONFIG }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeEnum(action);
        buf.writeLong(yenPerDollar);
        buf.writeLong(poundUnitsPerDollar);
    }

    public static ExchangeRateRequestPacket decode(RegistryFriendlyByteBuf buf) {
        return new ExchangeRateRequestPacket(buf.readEnum(Action.class), buf.readLong(), buf.readLong());
    }

    public static void handle(ExchangeRateRequestPacket packet, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        // For a non-admin the action is ignored, and the reply at the end carries allowed false.
        boolean admin = player.hasPermissions(2);
        if (admin) {
            ExchangeRateSavedData data = ExchangeRateSavedData.get(player.serverLevel());
            switch (packet.action) {
                case SET -> data.setRates(packet.yenPerDollar, packet.poundUnitsPerDollar);
                case RESET_TO_CONFIG -> data.resetToConfigDefaults();
                case REQUEST -> {
                }
            }
            // The broadcast already reaches the sender, since it is on the player list, so
            // returning here avoids a second reply.
            if (packet.action != Action.REQUEST) {
                ExchangeRateSyncPacket.broadcast(player.server);
                return;
            }
        }
        ExchangeRateSyncPacket.send(player, admin);
    }
}
