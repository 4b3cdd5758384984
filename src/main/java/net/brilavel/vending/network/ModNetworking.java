/*
 * Registers the custom payloads listed below with NeoForge, pairing each type id with its stream
 * codec and its handler. playToServer entries are packets the client sends and the server handles,
 * and playToClient entries run the other way. Request packets such as CentralReserveRequestPacket
 * and ExchangeRateRequestPacket are answered by their matching sync packets, so each pair must be
 * registered in opposite directions. register must run during the payload registration event,
 * before any of these packets is sent.
 */
package net.brilavel.vending.network;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class ModNetworking {
    /**
     * This is passed to the registrar as the version of these payloads. NeoForge compares it
     * between client and server, so changing it makes peers that still use the old value
     * incompatible.
     */
    private static final String VERSION = "1";

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(VERSION);
        // For playToServer payloads the handler runs on the server and reads the sender from
        // IPayloadContext.player(), as the request packets' handlers do.
        registrar.playToServer(
                SetSlotPricePacket.TYPE,
                SetSlotPricePacket.STREAM_CODEC,
                SetSlotPricePacket::handle);
        registrar.playToServer(
                ScrollTradePacket.TYPE,
                ScrollTradePacket.STREAM_CODEC,
                ScrollTradePacket::handle);
        registrar.playToClient(
                OpenTeleStationNameScreenPacket.TYPE,
                OpenTeleStationNameScreenPacket.STREAM_CODEC,
                OpenTeleStationNameScreenPacket::handle);
        registrar.playToServer(
                SetTeleStationNamePacket.TYPE,
                SetTeleStationNamePacket.STREAM_CODEC,
                SetTeleStationNamePacket::handle);
        registrar.playToServer(
                OpenWalletPacket.TYPE,
                OpenWalletPacket.STREAM_CODEC,
                OpenWalletPacket::handle);
        registrar.playToServer(
                AtmActionPacket.TYPE,
                AtmActionPacket.STREAM_CODEC,
                AtmActionPacket::handle);
        registrar.playToClient(
                AtmDenominationOptionsSyncPacket.TYPE,
                AtmDenominationOptionsSyncPacket.STREAM_CODEC,
                AtmDenominationOptionsSyncPacket::handle);
        registrar.playToServer(
                CentralReserveRequestPacket.TYPE,
                CentralReserveRequestPacket.STREAM_CODEC,
                CentralReserveRequestPacket::handle);
        registrar.playToClient(
                CentralReserveSyncPacket.TYPE,
                CentralReserveSyncPacket.STREAM_CODEC,
                CentralReserveSyncPacket::handle);
        registrar.playToServer(
                CashBoxRequestPacket.TYPE,
                CashBoxRequestPacket.STREAM_CODEC,
                CashBoxRequestPacket::handle);
        registrar.playToClient(
                CashBoxSyncPacket.TYPE,
                CashBoxSyncPacket.STREAM_CODEC,
                CashBoxSyncPacket::handle);
        registrar.playToServer(
                ExchangeRateRequestPacket.TYPE,
                ExchangeRateRequestPacket.STREAM_CODEC,
                ExchangeRateRequestPacket::handle);
        // This is registered as server-to-client because ExchangeRateSyncPacket.send and broadcast
        // post it to players with PacketDistributor.sendToPlayer.
        registrar.playToClient(
                ExchangeRateSyncPacket.TYPE,
                ExchangeRateSyncPacket.STREAM_CODEC,
                ExchangeRateSyncPacket::handle);
        registrar.playToClient(
                VendingMachineSharedStatePacket.TYPE,
                VendingMachineSharedStatePacket.STREAM_CODEC,
                VendingMachineSharedStatePacket::handle);
    }
}
