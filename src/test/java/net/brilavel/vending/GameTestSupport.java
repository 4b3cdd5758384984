package net.brilavel.vending;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import standin.Game;

/**
 * Starts the game with the mod in the host stand-in, once per test JVM (each test class runs in
 * its own), in a fresh game folder.
 */
public final class GameTestSupport {
    /**
     * Created on first use and kept for the whole JVM, so every test class run in it shares one
     * running game.
     */
    private static Game game;
    private static Path gameDir;
    /**
     * Counter that gives each new world a distinct name.
     */
    private static int worlds;

    private GameTestSupport() {
    }

    public static Path gameDir() {
        if (gameDir == null) {
            try {
                gameDir = Files.createTempDirectory("speakepieeconomy-test");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return gameDir;
    }

    public static Game game() {
        if (game == null) {
            game = Game.start(gameDir());
        }
        return game;
    }

    /** A new world with a stone floor at y = 0 from -40 to 40 on x and z. */
    public static Game newWorld() {
        Game started = game();
        // The fixed seed keeps terrain the same between runs; only the name changes from world to
        // world.
        started.createWorld("World " + (++worlds), 42L);
        // Radius 40 lays 81 by 81 = 6,561 stone blocks, each sent with update flags 3.
        floor(started.server().overworld(), 40);
        return started;
    }

    public static void floor(ServerLevel level, int radius) {
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                level.setBlock(new BlockPos(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
    }

    /** Counts the stacks of an item in a player's inventory. */
    public static int count(Game.Hands hands, net.minecraft.world.item.Item item) {
        return hands.player.getInventory().countItem(item);
    }
}
