// Stand-in for the game's WorldData: the world's name and seed.
package net.minecraft.world.level.storage;

public class WorldData {
    private final String levelName;
    private final long seed;

    public WorldData(String levelName, long seed) {
        this.levelName = levelName;
        this.seed = seed;
    }

    public String getLevelName() {
        return levelName;
    }

    public long getSeed() {
        return seed;
    }
}
