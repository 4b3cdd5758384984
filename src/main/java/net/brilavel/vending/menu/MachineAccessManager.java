/*
 * Limits how many players may have a menu open on one machine at once, counted per server,
 * dimension, position and machine type. A menu's server-side constructor calls tryAcquire and
 * keeps the returned token, and its removed passes that token to release. canOpen runs the same
 * limit check without reserving a place. Before each check, sessions are pruned against the menu
 * each player really has open, through MachineSessionMenu, so a session whose menu closed without
 * release stops counting. Every public method locks on the class, which guards the shared maps and
 * the token counter.
 */
package net.brilavel.vending.menu;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class MachineAccessManager {
    /**
     * Token meaning no place was granted: release ignores it, and OwnerCashBoxMenu's stillValid
     * fails on the server while holding it.
     */
    public static final long NO_SESSION = 0L;

    /**
     * Maps server to machine to player UUID to session token. The weak keys let a stopped server's
     * entry be dropped once nothing else refers to it.
     */
    private static final Map<MinecraftServer, Map<MachineKey, Map<UUID, Long>>> ACTIVE = new WeakHashMap<>();

    /**
     * Each acquire takes a fresh value, so an older menu's token never matches a newer session for
     * the same player.
     */
    private static long nextToken = 1L;

    private MachineAccessManager() {
    }

    /**
     * Answers whether the player could open the machine now and shows the busy message when not,
     * but reserves nothing. A limit of 0 or below counts as 1. Example: with limit 2 and two other
     * players holding live sessions, users.size() is 2 >= 2, so the result is false; a player
     * already in the map passes regardless.
     */
    public static synchronized boolean canOpen(ServerPlayer player, MachineType type, BlockPos pos, int configuredLimit) {
        MinecraftServer server = player.getServer();
        Map<MachineKey, Map<UUID, Long>> machines = ACTIVE.get(server);
        if (machines == null) {
            return true;
        }

        MachineKey machineKey = key(player, type, pos);
        Map<UUID, Long> users = machines.get(machineKey);
        pruneUsers(server, machineKey, users);
        // An entry left empty by pruning is removed so it does not linger in the map.
        if (users != null && users.isEmpty()) {
            machines.remove(machineKey);
            users = null;
        }
        boolean existingSession = users != null && users.containsKey(player.getUUID());
        if (users != null && !existingSession && users.size() >= Math.max(1, configuredLimit)) {
            showBusy(player);
            return false;
        }
        return true;
    }

    /**
     * Reserves a place and returns its token, or returns NO_SESSION after showing the busy
     * message. A player who already holds a session here gets a new token that replaces the old
     * one, so a reopened menu is never refused because of its own earlier session.
     */
    public static synchronized long tryAcquire(ServerPlayer player, MachineType type, BlockPos pos, int configuredLimit) {
        MinecraftServer server = player.getServer();
        Map<MachineKey, Map<UUID, Long>> machines = ACTIVE.computeIfAbsent(server, ignored -> new HashMap<>());
        MachineKey key = key(player, type, pos);
        Map<UUID, Long> users = machines.computeIfAbsent(key, ignored -> new HashMap<>());
        pruneUsers(server, key, users);

        boolean existingSession = users.containsKey(player.getUUID());
        if (!existingSession && users.size() >= Math.max(1, configuredLimit)) {
            if (users.isEmpty()) {
                machines.remove(key);
            }
            showBusy(player);
            return NO_SESSION;
        }

        long token = nextToken++;
        // Once the long counter wraps it can reach 0; that value is skipped so a granted token
        // never equals NO_SESSION.
        if (token == NO_SESSION) {
            token = nextToken++;
        }
        users.put(player.getUUID(), token);
        return token;
    }

    /**
     * Removes the player's entry only when the stored token equals the given one, so a stale menu
     * closing after a newer one opened leaves the newer session in place. Empty maps are dropped
     * on the way out, and client-side players return at once.
     */
    public static synchronized void release(Player player, MachineType type, BlockPos pos, long token) {
        if (!(player instanceof ServerPlayer serverPlayer) || token == NO_SESSION) {
            return;
        }

        MinecraftServer server = serverPlayer.getServer();
        Map<MachineKey, Map<UUID, Long>> machines = ACTIVE.get(server);
        if (machines == null) {
            return;
        }

        MachineKey key = key(serverPlayer, type, pos);
        Map<UUID, Long> users = machines.get(key);
        if (users == null) {
            return;
        }

        Long sessionToken = users.get(serverPlayer.getUUID());
        if (sessionToken != null && sessionToken == token) {
            users.remove(serverPlayer.getUUID());
        }
        if (users.isEmpty()) {
            machines.remove(key);
        }
        if (machines.isEmpty()) {
            ACTIVE.remove(server);
        }
    }

    private static void pruneUsers(MinecraftServer server, MachineKey key, Map<UUID, Long> users) {
        if (users == null || users.isEmpty()) {
            return;
        }
        // Drops each session whose isActive check fails.
        users.entrySet().removeIf(session -> !isActive(server, key, session.getKey(), session.getValue()));
    }

    /**
     * A session is live only while its player is online, in the machine's dimension, and has an
     * open MachineSessionMenu reporting the same token, type and position.
     */
    private static boolean isActive(MinecraftServer server, MachineKey key, UUID playerId, long token) {
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player == null || !player.serverLevel().dimension().equals(key.dimension())) {
            return false;
        }
        if (!(player.containerMenu instanceof MachineSessionMenu menu)) {
            return false;
        }
        return menu.machineSessionToken() == token
                && menu.machineSessionType() == key.type()
                && menu.machineSessionPos().equals(key.pos());
    }

    private static MachineKey key(ServerPlayer player, MachineType type, BlockPos pos) {
        // immutable() copies a mutable BlockPos so the stored key cannot change under the map.
        return new MachineKey(player.serverLevel().dimension(), pos.immutable(), type);
    }

    private static void showBusy(ServerPlayer player) {
        // Passing true sends the red translatable message to the action bar rather than to chat.
        player.displayClientMessage(Component.translatable("message.speakepieeconomy.machine_busy")
                .withStyle(ChatFormatting.RED), true);
    }

    /**
     * Implemented by menus that hold a session, so isActive can compare the player's open menu
     * with a stored session.
     */
    public interface MachineSessionMenu {
        MachineType machineSessionType();

        BlockPos machineSessionPos();

        long machineSessionToken();
    }

    public enum MachineType {
        VENDING,
        ATM,
        TELESTATION
    }

    private record MachineKey(ResourceKey<Level> dimension, BlockPos pos, MachineType type) {
    }
}
