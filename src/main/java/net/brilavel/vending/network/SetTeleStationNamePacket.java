/*
 * Sends a name chosen on the client for a TeleStation block to the server. The position and name
 * are encoded with the shared TELESTATION_NAME length limit. handle ignores senders more than 16
 * blocks from the block centre. It applies the name, through setInitialStationName, only if the
 * block entity at that position is a TeleStationBlockEntity.
 */
package net.brilavel.vending.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.brilavel.vending.VendingStringLimits;
import net.brilavel.vending.blockentity.TeleStationBlockEntity;

public record SetTeleStationNamePacket(BlockPos pos, String name) implements CustomPacketPayload {
    public static final Type<SetTeleStationNamePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("speakepieeconomy", "set_telestation_name"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetTeleStationNamePacket> STREAM_CODEC = StreamCodec.ofMember(
            SetTeleStationNamePacket::encode,
            SetTeleStationNamePacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        // The limit must match readUtf in decode.
        buf.writeUtf(name, VendingStringLimits.TELESTATION_NAME);
    }

    public static SetTeleStationNamePacket decode(RegistryFriendlyByteBuf buf) {
        return new SetTeleStationNamePacket(buf.readBlockPos(), buf.readUtf(VendingStringLimits.TELESTATION_NAME));
    }

    public static void handle(SetTeleStationNamePacket packet, IPayloadContext context) {
        ServerPlayer player = (ServerPlayer) context.player();
        // distanceToSqr is compared with 256, the square of 16, measured to the block centre (+0.5
        // on each axis). For example, offsets of 10 and 12 give 244 and pass, while offsets of 12
        // and 12 give 288 and are dropped.
        if (player == null || player.distanceToSqr(packet.pos.getX() + 0.5, packet.pos.getY() + 0.5, packet.pos.getZ() + 0.5) > 256.0) {
            return;
        }
        // Any other block entity, or none, at that position leaves the packet without effect.
        if (player.level().getBlockEntity(packet.pos) instanceof TeleStationBlockEntity station) {
            station.setInitialStationName(player, packet.name);
        }
    }
}
