/*
 * Carries an ATM button press from client to server as five strings: an action keyword plus four
 * argument fields whose meaning depends on that keyword. On receipt, handle checks that the sender
 * still has a valid AtmMenu open, then calls the menu method for the keyword. Before the call it
 * converts the relevant fields to a long, int, UUID or currency mode. Blank or malformed fields
 * become 0 or null instead of throwing, so the menu methods receive those defaults.
 */
package net.brilavel.vending.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.brilavel.vending.currency.CurrencyHelper;
import net.brilavel.vending.menu.AtmMenu;

/**
 * All five fields stay strings on the wire; only handle interprets them, and each action reads
 * just the fields its menu method needs.
 */
public record AtmActionPacket(String action, String targetId, String amount, String extra, String extraTwo) implements CustomPacketPayload
{
    public static final Type<AtmActionPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("speakepieeconomy", "atm_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AtmActionPacket> STREAM_CODEC = StreamCodec.ofMember(AtmActionPacket::encode, AtmActionPacket::decode);

    /**
     * Writes the fields in declaration order with a length cap per field; decode reads them back
     * in the same order with the same caps, so changing one side alone would misalign every later
     * field.
     */
    public void encode(RegistryFriendlyByteBuf buffer)
    {
        buffer.writeUtf(action, 32);
        buffer.writeUtf(targetId, 64);
        buffer.writeUtf(amount, 64);
        buffer.writeUtf(extra, 256);
        buffer.writeUtf(extraTwo, 64);
    }

    public static AtmActionPacket decode(RegistryFriendlyByteBuf buffer)
    {
        return new AtmActionPacket(buffer.readUtf(32), buffer.readUtf(64), buffer.readUtf(64), buffer.readUtf(256), buffer.readUtf(64));
    }

    public static void handle(AtmActionPacket packet, IPayloadContext context)
    {
        // Returns without effect unless the sender's open container is an AtmMenu that still
        // passes stillValid, so requests arriving after the ATM screen has closed do nothing.
        ServerPlayer player = (ServerPlayer)context.player();
        if (player == null || !(player.containerMenu instanceof AtmMenu menu) || !menu.stillValid(player))
            return;

        // Action strings that match no case are ignored. For example, transfer reads targetId and
        // amount, while loan also reads extraTwo as an int.
        switch (packet.action)
        {
            case "toggle_unlimited" -> menu.toggleUnlimitedMode(player);
            case "cycle_machine_currency" -> menu.cycleMachineCurrency(player);
            case "deposit" -> menu.depositInserted(player);
            case "deposit_all" -> menu.depositAll(player);
            case "withdraw" -> menu.withdraw(player, parseLong(packet.amount));
            case "withdraw_all" -> menu.withdrawAll(player);
            case "exchange" -> menu.exchangeInserted(player, parseCurrencyMode(packet.extra));
            case "denomination_options" -> menu.sendDenominationOptions(player);
            case "denomination_exchange" -> menu.exchangeInsertedDenomination(player, parseInt(packet.extra));
            case "transfer" -> menu.transfer(player, parseUuid(packet.targetId), parseLong(packet.amount));
            case "loan" -> menu.takeLoan(player, parseLong(packet.amount), parseInt(packet.extraTwo));
            case "loan_repay" -> menu.repayLoan(player, parseLong(packet.amount));
            case "admin_set" -> menu.adminAdjustBalance(player, parseUuid(packet.targetId), parseLong(packet.amount), AtmMenu.AdminAdjustMode.SET);
            case "admin_add" -> menu.adminAdjustBalance(player, parseUuid(packet.targetId), parseLong(packet.amount), AtmMenu.AdminAdjustMode.ADD);
            case "admin_remove" -> menu.adminAdjustBalance(player, parseUuid(packet.targetId), parseLong(packet.amount), AtmMenu.AdminAdjustMode.REMOVE);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }

    /**
     * Null, blank or malformed input yields 0; for example "12abc", or a number beyond the long
     * range, gives 0 rather than an exception.
     */
    private static long parseLong(String value)
    {
        if (value == null || value.isBlank())
            return 0L;
        try
        {
            return Long.parseLong(value);
        }
        catch (NumberFormatException ignored)
        {
            return 0L;
        }
    }

    /**
     * Same fallback as parseLong but for int, so "2147483648" overflows int and yields 0.
     */
    private static int parseInt(String value)
    {
        if (value == null || value.isBlank())
            return 0;
        try
        {
            return Integer.parseInt(value);
        }
        catch (NumberFormatException ignored)
        {
            return 0;
        }
    }

    private static double parseDouble(String value)
    {
        if (value == null || value.isBlank())
            return 0.0D;
        try
        {
            return Double.parseDouble(value);
        }
        catch (NumberFormatException ignored)
        {
            return 0.0D;
        }
    }

    /**
     * Yields null when the text is empty or not a valid UUID string, so menu methods that take a
     * target receive null in that case.
     */
    private static UUID parseUuid(String value)
    {
        if (value == null || value.isBlank())
            return null;
        try
        {
            return UUID.fromString(value);
        }
        catch (IllegalArgumentException ignored)
        {
            return null;
        }
    }

    /**
     * Matches the exact, case-sensitive enum constant name; unknown or blank names produce null.
     */
    private static CurrencyHelper.CurrencyMode parseCurrencyMode(String value)
    {
        if (value == null || value.isBlank())
            return null;
        try
        {
            return CurrencyHelper.CurrencyMode.valueOf(value);
        }
        catch (IllegalArgumentException ignored)
        {
            return null;
        }
    }
}
