// Stand-in for the game's LocalPlayer: the client's twin of a ServerPlayer, in the client's level.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final Minecraft minecraft;
    private final ServerPlayer server;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ServerPlayer server) {
        super(level, server.getGameProfile());
        this.minecraft = minecraft;
        this.server = server;
        setPos(server.getX(), server.getY(), server.getZ());
    }

    /** The server's player of this connection, which receives what the client sends. */
    public ServerPlayer connection() {
        return server;
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
    }

    // Game mode, abilities and permission level are what the server sent this client.
    @Override
    public boolean isCreative() {
        return server.isCreative();
    }

    @Override
    public boolean isSpectator() {
        return server.isSpectator();
    }

    @Override
    protected int getPermissionLevel() {
        return server.server.getProfilePermissions(getGameProfile());
    }

    /** Tells the server the menu closed, then closes it here. */
    @Override
    public void closeContainer() {
        server.doCloseContainer();
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        super.closeContainer();
        minecraft.setScreen(null);
    }
}
