/*
 * Handles client requests about vending machine and tele station cash drawers, and opens the menus
 * tied to them. OPEN_OWNER, OPEN_VM and SELECT_OWNER_MODE take their own early-return paths. Every
 * other action is mapped to a drawer box and authorized; SET_COUNT may then apply an edit through
 * the central reserve. Each of these always gets a CashBoxSyncPacket reply with the resulting
 * counts. The default box needs operator level 2 or ownership of an infinite-stock machine. Owner
 * and NOCB views need an owner or operator of a limited-stock machine within range.
 */
package net.brilavel.vending.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.brilavel.vending.VendingConfig;
import net.brilavel.vending.blockentity.TeleStationBlockEntity;
import net.brilavel.vending.blockentity.VendingMachineBlockEntity;
import net.brilavel.vending.client.screen.CashBoxClientState;
import net.brilavel.vending.currency.CashDrawer;
import net.brilavel.vending.currency.CashDrawerProfiles;
import net.brilavel.vending.currency.CentralReserveSavedData;
import net.brilavel.vending.currency.CurrencyHelper;
import net.brilavel.vending.menu.MachineAccessManager;
import net.brilavel.vending.menu.OwnerCashBoxMenu;
import net.brilavel.vending.menu.VendingMachineMenu;

/**
 * denomination holds a drawer slot index for SET_COUNT and a mode index for SELECT_OWNER_MODE;
 * value is the new count and is used only by SET_COUNT.
 */
public record CashBoxRequestPacket(BlockPos pos, Action action, int denomination, long value) implements CustomPacketPayload
{
    public enum Action
    {
        REQUEST,
        SET_COUNT,
        REQUEST_OWNER,
        REQUEST_NOCB,
        SELECT_OWNER_MODE,
        OPEN_OWNER,
        OPEN_VM
    }

    public static final Type<CashBoxRequestPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("speakepieeconomy", "cash_box_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CashBoxRequestPacket> STREAM_CODEC = StreamCodec.ofMember(CashBoxRequestPacket::encode, CashBoxRequestPacket::decode);

    public void encode(RegistryFriendlyByteBuf buffer)
    {
        buffer.writeBlockPos(pos);
        buffer.writeEnum(action);
        buffer.writeVarInt(denomination);
        buffer.writeLong(value);
    }

    public static CashBoxRequestPacket decode(RegistryFriendlyByteBuf buffer)
    {
        return new CashBoxRequestPacket(buffer.readBlockPos(), buffer.readEnum(Action.class), buffer.readVarInt(), buffer.readLong());
    }

    public static void handle(CashBoxRequestPacket packet, IPayloadContext context)
    {
        if (context.player() instanceof ServerPlayer player)
            handleOnServer(packet, player);
    }

    static void handleOnServer(CashBoxRequestPacket packet, ServerPlayer player)
    {
        if (packet.action == Action.OPEN_OWNER)
        {
            openOwnerCashBox(player, packet.pos);
            return;
        }
        if (packet.action == Action.OPEN_VM)
        {
            openVendingMachine(player, packet.pos);
            return;
        }
        if (packet.action == Action.SELECT_OWNER_MODE)
        {
            selectOwnerMode(player, packet);
            return;
        }

        CashBoxClientState.Box box = boxFor(packet.action);
        boolean authorized = box == CashBoxClientState.Box.DEFAULT
                ? canEdit(player, packet.pos)
                : canViewLimitedVm(player, packet.pos);
        // drawerFor runs only after authorization passes, since it may prepare the block's drawer.
        // It returns null when out of range or on an unmatched block, and allowed is false in each
        // such case.
        CashDrawer drawer = authorized ? drawerFor(player, packet.pos, box) : null;
        boolean allowed = drawer != null;
        CurrencyHelper.CurrencyMode mode = modeFor(player, packet.pos, box);
        // Edits apply only to the default drawer; owner and NOCB views are read-only on this path.
        if (allowed && box == CashBoxClientState.Box.DEFAULT && packet.action == Action.SET_COUNT)
        {
            if (setCount(player, drawer, mode, packet.denomination, packet.value))
                markDrawerChanged(player, packet.pos);
        }
        // A reply is sent even when refused, with allowed false and an empty count array, so the
        // client always gets an answer.
        CashBoxSyncPacket.send(player, box, packet.pos, allowed, profileFor(player, packet.pos, box), drawer == null ? new long[0] : drawer.counts(mode), mode);
    }

    /**
     * REQUEST and SET_COUNT fall to DEFAULT; the open and select actions would too, but they
     * return before reaching here.
     */
    private static CashBoxClientState.Box boxFor(Action action)
    {
        return switch (action)
        {
            case REQUEST_OWNER -> CashBoxClientState.Box.OWNER;
            case REQUEST_NOCB -> CashBoxClientState.Box.NOCB;
            default -> CashBoxClientState.Box.DEFAULT;
        };
    }

    private static void selectOwnerMode(ServerPlayer player, CashBoxRequestPacket packet)
    {
        // Requires view rights and an open OwnerCashBoxMenu for this same position.
        if (!canViewLimitedVm(player, packet.pos) || !(player.containerMenu instanceof OwnerCashBoxMenu menu) || !menu.blockPos().equals(packet.pos))
            return;
        CurrencyHelper.CurrencyMode[] modes = CurrencyHelper.CurrencyMode.values();
        // floorMod wraps any index into range; for example, -1 picks the last mode and an index
        // equal to the mode count picks the first.
        menu.setViewedMode(modes[Math.floorMod(packet.denomination, modes.length)]);
        // The refreshed owner view is sent with profile 0, matching what profileFor returns for
        // the owner box.
        if (player.serverLevel().getBlockEntity(packet.pos) instanceof VendingMachineBlockEntity vending)
            CashBoxSyncPacket.send(player, CashBoxClientState.Box.OWNER, packet.pos, true, 0, vending.ownerCashDrawer().counts(menu.viewedMode()), menu.viewedMode());
    }

    /**
     * Precedence runs from the mode chosen in a matching owner menu, to the vending machine's
     * effective mode, to the tele station's, and finally to the global current mode.
     */
    private static CurrencyHelper.CurrencyMode modeFor(ServerPlayer player, BlockPos pos, CashBoxClientState.Box box)
    {
        if (box == CashBoxClientState.Box.OWNER && player.containerMenu instanceof OwnerCashBoxMenu menu && menu.blockPos().equals(pos))
            return menu.viewedMode();
        if (player.serverLevel().getBlockEntity(pos) instanceof VendingMachineBlockEntity vending)
            return vending.effectiveCurrencyMode();
        if (player.serverLevel().getBlockEntity(pos) instanceof TeleStationBlockEntity station)
            return station.effectiveCurrencyMode();
        return CurrencyHelper.currentMode();
    }

    /**
     * Operators at permission level 2 may edit any position's default drawer; others may edit only
     * an infinite-stock vending machine they own. This method makes no distance check; drawerFor
     * applies it afterwards.
     */
    private static boolean canEdit(ServerPlayer player, BlockPos pos)
    {
        if (player.hasPermissions(2))
            return true;
        if (player.serverLevel().getBlockEntity(pos) instanceof VendingMachineBlockEntity vending)
            return vending.isInfiniteStock() && vending.isOwner(player);
        return false;
    }

    private static boolean canViewLimitedVm(ServerPlayer player, BlockPos pos)
    {
        // 64.0 is a squared distance, so the player must be within 8 blocks of the block centre.
        if (player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) > 64.0D)
            return false;
        // Only limited-stock vending machines qualify; infinite-stock machines and other block
        // types are refused.
        if (player.serverLevel().getBlockEntity(pos) instanceof VendingMachineBlockEntity vending)
            return !vending.isInfiniteStock() && (player.hasPermissions(2) || vending.isOwner(player));
        return false;
    }

    private static void openOwnerCashBox(ServerPlayer player, BlockPos pos)
    {
        if (!canViewLimitedVm(player, pos))
            return;
        // Opening also requires a free slot under the configured limit on concurrent
        // limited-machine users at this position.
        if (!MachineAccessManager.canOpen(player, MachineAccessManager.MachineType.VENDING, pos, VendingConfig.VM_LIMITED_MAX_CONCURRENT_USERS.get()))
            return;
        // The position is written into the opening data so the client-side menu is built for the
        // same block.
        player.openMenu(new SimpleMenuProvider(
                        (id, inventory, p) -> new OwnerCashBoxMenu(id, inventory, pos),
                        Component.literal("Owner Cash Box")),
                buffer -> buffer.writeBlockPos(pos));
    }

    private static void openVendingMachine(ServerPlayer player, BlockPos pos)
    {
        if (!canViewLimitedVm(player, pos))
            return;
        if (!MachineAccessManager.canOpen(player, MachineAccessManager.MachineType.VENDING, pos, VendingConfig.VM_LIMITED_MAX_CONCURRENT_USERS.get()))
            return;
        player.openMenu(new SimpleMenuProvider(
                        (id, inventory, p) -> new VendingMachineMenu(id, inventory, pos),
                        Component.translatable("container.speakepieeconomy.vending_machine")),
                buffer -> buffer.writeBlockPos(pos));
    }

    /**
     * For vending machines, the OWNER box returns the owner drawer directly, and any other box
     * prepares and returns the machine's cash drawer. Tele stations ignore the box and use their
     * own drawer.
     */
    private static CashDrawer drawerFor(ServerPlayer player, BlockPos pos, CashBoxClientState.Box box)
    {
        if (player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) > 64.0D)
            return null;
        if (player.serverLevel().getBlockEntity(pos) instanceof VendingMachineBlockEntity vending)
        {
            if (box == CashBoxClientState.Box.OWNER)
                return vending.ownerCashDrawer();
            vending.prepareCashDrawer(player.serverLevel());
            return vending.cashDrawer();
        }
        if (player.serverLevel().getBlockEntity(pos) instanceof TeleStationBlockEntity station)
        {
            station.prepareCashDrawer(player.serverLevel());
            return station.cashDrawer();
        }
        return null;
    }

    private static int profileFor(ServerPlayer player, BlockPos pos, CashBoxClientState.Box box)
    {
        // The owner box reports 0; other boxes and tele stations report the block's drawer profile
        // divisor. Other blocks fall back to the first configured divisor.
        if (player.serverLevel().getBlockEntity(pos) instanceof VendingMachineBlockEntity vending)
            return box == CashBoxClientState.Box.OWNER ? 0 : vending.cashDrawerProfileDivisor();
        if (player.serverLevel().getBlockEntity(pos) instanceof TeleStationBlockEntity station)
            return station.cashDrawerProfileDivisor();
        return CashDrawerProfiles.DIVISORS[0];
    }

    /**
     * Turns an absolute target count into a one-slot reserve exchange. For example, with current 5
     * and target 8, it puts 3 at index in the second array with zeros in the first; with target 2,
     * the 3 goes in the first array instead. An out-of-range index or a negative or unchanged
     * value returns false without calling the reserve.
     */
    private static boolean setCount(ServerPlayer player, CashDrawer drawer, CurrencyHelper.CurrencyMode mode, int index, long value)
    {
        long[] counts = drawer.counts(mode);
        if (index < 0 || index >= counts.length || value < 0L)
            return false;
        CentralReserveSavedData reserve = CentralReserveSavedData.get(player.serverLevel());
        long current = counts[index];
        if (value == current)
            return false;
        long[] requested = new long[counts.length];
        if (value > current)
        {
            requested[index] = value - current;
            return reserve.exchangeDrawerCash(drawer, mode, new long[counts.length], requested);
        }
        if (value < current)
        {
            requested[index] = current - value;
            return reserve.exchangeDrawerCash(drawer, mode, requested, new long[counts.length]);
        }
        return false;
    }

    /**
     * Vending machines only get a client sync; tele stations are also marked changed before
     * syncing.
     */
    private static void markDrawerChanged(ServerPlayer player, BlockPos pos)
    {
        if (player.serverLevel().getBlockEntity(pos) instanceof VendingMachineBlockEntity vending)
            vending.syncToClient();
        else if (player.serverLevel().getBlockEntity(pos) instanceof TeleStationBlockEntity station)
        {
            station.setChanged();
            station.syncToClient();
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
