/*
 * Sends the server's computed denomination-exchange options for an ATM to one client, which stores
 * them in AtmDenominationClientState. send copies the menu's DenominationOptions into this record.
 * The codec then writes the mode, source figures and up to three larger and three smaller choices.
 * On arrival, handle converts the choices into client-state records. Both writing and reading cap
 * each choice list at three entries and clamp counts to zero or more.
 */
package net.brilavel.vending.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.brilavel.vending.client.screen.AtmDenominationClientState;
import net.brilavel.vending.currency.CurrencyHelper;
import net.brilavel.vending.menu.AtmMenu;

public record AtmDenominationOptionsSyncPacket(
        CurrencyHelper.CurrencyMode mode,
        long sourceUnits,
        int sourceIndex,
        long sourceCount,
        List<Choice> larger,
        List<Choice> smaller) implements CustomPacketPayload
{
    public static final Type<AtmDenominationOptionsSyncPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("speakepieeconomy", "atm_denomination_options"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AtmDenominationOptionsSyncPacket> STREAM_CODEC =
            StreamCodec.ofMember(AtmDenominationOptionsSyncPacket::encode, AtmDenominationOptionsSyncPacket::decode);

    /**
     * sourceIndex is shifted up by one before being written as a VarInt, so -1 is sent as 0;
     * decode subtracts one to restore it.
     */
    public void encode(RegistryFriendlyByteBuf buffer)
    {
        buffer.writeEnum(mode);
        buffer.writeLong(sourceUnits);
        buffer.writeVarInt(sourceIndex + 1);
        buffer.writeLong(sourceCount);
        writeChoices(buffer, larger);
        writeChoices(buffer, smaller);
    }

    /**
     * Fields are read in encode's order. The two longs are clamped to at least 0 on arrival, so a
     * received -5 for sourceCount becomes 0.
     */
    public static AtmDenominationOptionsSyncPacket decode(RegistryFriendlyByteBuf buffer)
    {
        return new AtmDenominationOptionsSyncPacket(
                buffer.readEnum(CurrencyHelper.CurrencyMode.class),
                Math.max(0L, buffer.readLong()),
                buffer.readVarInt() - 1,
                Math.max(0L, buffer.readLong()),
                readChoices(buffer),
                readChoices(buffer));
    }

    public static void handle(AtmDenominationOptionsSyncPacket packet, IPayloadContext context)
    {
        AtmDenominationClientState.update(
                packet.mode,
                packet.sourceUnits,
                packet.sourceIndex,
                packet.sourceCount,
                toClientChoices(packet.larger),
                toClientChoices(packet.smaller));
    }

    /**
     * Copies the menu's DenominationOptions into packet Choice records and sends the result to
     * this single player.
     */
    public static void send(ServerPlayer player, AtmMenu.DenominationOptions options)
    {
        PacketDistributor.sendToPlayer(player, new AtmDenominationOptionsSyncPacket(
                options.mode(),
                options.sourceUnits(),
                options.sourceIndex(),
                options.sourceCount(),
                convert(options.larger()),
                convert(options.smaller())));
    }

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }

    private static List<Choice> convert(List<AtmMenu.DenominationChoice> choices)
    {
        return choices.stream()
                .map(choice -> new Choice(choice.targetIndex(), choice.targetCount()))
                .toList();
    }

    private static List<AtmDenominationClientState.Choice> toClientChoices(List<Choice> choices)
    {
        return choices.stream()
                .map(choice -> new AtmDenominationClientState.Choice(choice.targetIndex(), choice.targetCount()))
                .toList();
    }

    /**
     * Only the first three choices are written, and the size written matches that cap; for
     * example, five choices send a size of 3 followed by three index/count pairs.
     */
    private static void writeChoices(RegistryFriendlyByteBuf buffer, List<Choice> choices)
    {
        buffer.writeVarInt(Math.min(3, choices.size()));
        for (int i = 0; i < Math.min(3, choices.size()); i++)
        {
            Choice choice = choices.get(i);
            buffer.writeVarInt(choice.targetIndex());
            buffer.writeLong(choice.targetCount());
        }
    }

    private static List<Choice> readChoices(RegistryFriendlyByteBuf buffer)
    {
        // Clamps the received size into 0..3, so the allocation and loop never exceed three
        // entries; each count is clamped to at least 0.
        int size = Math.max(0, Math.min(3, buffer.readVarInt()));
        List<Choice> choices = new ArrayList<>(size);
        for (int i = 0; i < size; i++)
        {
            choices.add(new Choice(buffer.readVarInt(), Math.max(0L, buffer.readLong())));
        }
        return choices;
    }

    /**
     * Wire-side copy of a denomination choice, separate from both the menu and client-state types;
     * convert and toClientChoices translate between them.
     */
    public record Choice(int targetIndex, long targetCount)
    {
    }
}
