/*
 * Receives decoded server packets on the client and routes each packet's fields into the matching
 * client-side store, screen or open menu.
 */
package net.brilavel.vending.network.client;

import net.minecraft.client.Minecraft;
import net.brilavel.vending.client.screen.CashBoxClientState;
import net.brilavel.vending.client.screen.CentralReserveClientState;
import net.brilavel.vending.client.screen.TeleStationNameScreen;
import net.brilavel.vending.currency.ExchangeRateClientState;
import net.brilavel.vending.menu.VendingMachineMenu;
import net.brilavel.vending.network.CashBoxSyncPacket;
import net.brilavel.vending.network.CentralReserveSyncPacket;
import net.brilavel.vending.network.ExchangeRateSyncPacket;
import net.brilavel.vending.network.OpenTeleStationNameScreenPacket;
import net.brilavel.vending.network.VendingMachineSharedStatePacket;
import net.brilavel.vending.pricing.PriceManager;

public final class ClientPayloadHandlers {
    private ClientPayloadHandlers() {
    }

    public static void openTeleStationNameScreen(OpenTeleStationNameScreenPacket packet) {
        // Opens the naming screen with the station position and current name taken from the
        // packet.
        Minecraft.getInstance().setScreen(new TeleStationNameScreen(packet.pos(), packet.currentName()));
    }

    public static void updateCentralReserve(CentralReserveSyncPacket packet) {
        CentralReserveClientState.update(packet.allowed(), packet.worldName(), packet.mode(), packet.reserve(), packet.inUse());
    }

    public static void updateCashBox(CashBoxSyncPacket packet) {
        CashBoxClientState.update(packet.box(), packet.allowed(), packet.pos(), packet.mode(), packet.profileDivisor(), packet.counts());
    }

    public static void updateExchangeRates(ExchangeRateSyncPacket packet) {
        ExchangeRateClientState.update(packet.allowed(), packet.worldName(), packet.yenPerDollar(), packet.poundUnitsPerDollar());
        // Clearing the price cache makes the next base price lookup rebuild from the config, so
        // prices shown after this update use the new rates.
        PriceManager.invalidateCache();
    }

    public static void updateVendingMachineSharedState(VendingMachineSharedStatePacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        // Updates are dropped when there is no player, when the open menu is not a vending menu,
        // or when its container id differs from the packet's, so a packet sent for a menu that has
        // since been closed or replaced cannot change another one.
        if (minecraft.player != null && minecraft.player.containerMenu instanceof VendingMachineMenu menu
                && menu.containerId == packet.containerId()) {
            menu.applySharedState(packet.stockMask(), packet.stockCounts(), packet.priceMask(), packet.fixedPrices());
        }
    }
}
