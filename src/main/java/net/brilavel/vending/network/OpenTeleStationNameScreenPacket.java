/*
 * Carries a block position and that station's current name from server to client, where the
 * handler asks the client-side handlers to open the naming screen for it. The codec writes the
 * position and then the name, and decode reads them back in the same order. Both directions share
 * one string limit, so a name the client can read is never longer than the one the server may
 * write.
 */
package net.brilavel.vending.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.brilavel.vending.VendingStringLimits;
import net.brilavel.vending.network.client.ClientPayloadHandlers;

public record OpenTeleStationNameScreenPacket(BlockPos pos, String currentName) implements CustomPacketPayload {
    public static final Type<OpenTeleStationNameScreenPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("speakepieeconomy", "open_telestation_name_screen"));
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenTeleStationNameScreenPacket> STREAM_CODEC = StreamCodec.ofMember(
            OpenTeleStationNameScreenPacket::encode,
            OpenTeleStationNameScreenPacket::decode);

    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        // writeUtf rejects a name longer than the limit, and the limit must match the one in
        // decode, or readUtf fails on valid names.
        buf.writeUtf(currentName, VendingStringLimits.TELESTATION_NAME);
    }

    public static OpenTeleStationNameScreenPacket decode(RegistryFriendlyByteBuf buf) {
        return new OpenTeleStationNameScreenPacket(buf.readBlockPos(), buf.readUtf(VendingStringLimits.TELESTATION_NAME));
    }

    public static void handle(OpenTeleStationNameScreenPacket packet, IPayloadContext context) {
        // The context is not used; all screen handling is left to the client-side handler.
        ClientPayloadHandlers.openTeleStationNameScreen(packet);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
