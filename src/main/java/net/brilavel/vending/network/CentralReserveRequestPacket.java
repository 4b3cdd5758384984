/*
 * Carries a client's central-reserve command to the server and answers it with a fresh snapshot.
 * The client sends an action with a denomination and a value. handle needs a server-side player
 * with permission level 2 or higher. For such a player it applies the action to the level's
 * CentralReserveSavedData under the currency mode current at that moment. Every request from a
 * server-side player gets a reply through CentralReserveSyncPacket.send. A player below that level
 * changes nothing and gets a reply with allowed set to false.
 */
package net.brilavel.vending.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.brilavel.vending.currency.CentralReserveSavedData;
import net.brilavel.vending.currency.CurrencyHelper;

public record CentralReserveRequestPacket(Action action, int denomination, long value) implements CustomPacketPayload {
    public static final Type<CentralReserveRequestPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("speakepieeconomy", "central_reserve_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CentralReserveRequestPacket> STREAM_CODEC = StreamCodec.ofMember(
            CentralReserveRequestPacket::encode,
            CentralReserveRequestPacket::decode);

    /**
     * REQUEST changes nothing and only triggers the reply. Only SET_RESERVE reads denomination and
     * value.
     */
    public enum Action { REQUEST, SET_RESERVE, RESET_PRESS }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeEnum(action);
        buf.writeVarInt(denomination);
        buf.writeLong(value);
    }

    public static CentralReserveRequestPacket decode(RegistryFriendlyByteBuf buf) {
        return new CentralReserveRequestPacket(buf.readEnum(Action.class), buf.readVarInt(), buf.readLong());
    }

    public static void handle(CentralReserveRequestPacket packet, IPayloadContext context) {
        // The rest of handle needs serverLevel() and permission checks from a ServerPlayer, so any
        // other sender is dropped without a reply.
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        if (!player.hasPermissions(2)) {
            CentralReserveSyncPacket.send(player, false);
            return;
        }

        CentralReserveSavedData reserve = CentralReserveSavedData.get(player.serverLevel());
        CurrencyHelper.CurrencyMode mode = CurrencyHelper.currentMode();
        switch (packet.action) {
            case SET_RESERVE -> reserve.setReserveCount(mode, packet.denomination, packet.value);
            // The requester's UUID and the game time of its level go to the reserve data with the
            // mode, so the reserve data can tell which player pressed and when.
            case RESET_PRESS -> reserve.registerResetPress(player.getUUID(), mode, player.level().getGameTime());
            case REQUEST -> {
            }
        }
        // The sync is read after the action above, so an admin sees the result of their own
        // change.
        CentralReserveSyncPacket.send(player, true);
    }
}
