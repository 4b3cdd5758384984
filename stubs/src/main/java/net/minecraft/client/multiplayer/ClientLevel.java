// Stand-in for the game's ClientLevel: the client's copy of the dimension it is in.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    public void setTimes(long gameTime, long dayTime) {
        this.gameTime = gameTime;
        this.dayTime = dayTime;
    }

    @Override
    public List<LocalPlayer> players() {
        Minecraft minecraft = Minecraft.getInstance();
        // Lists only the local player, unlike the game, which lists every loaded player.
        return minecraft.player == null || minecraft.level != this ? List.of() : List.of(minecraft.player);
    }
}
