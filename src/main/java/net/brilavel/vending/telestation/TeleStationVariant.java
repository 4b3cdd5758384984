/*
 * Lists the seventeen telestation colours, CLASSIC plus sixteen dyed ones, each with a registry
 * name, a display name and a body texture path. The registry name names the block and item in the
 * registries, builds the translation keys and is the value saved in NBT. The static lookups map a
 * saved string, block state or block back to a variant, and each falls back to CLASSIC when
 * nothing matches.
 */
package net.brilavel.vending.telestation;

import java.util.Locale;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.brilavel.vending.block.TeleStationBlock;

public enum TeleStationVariant {
    CLASSIC("telestation", "TeleStation", "speakepieeconomy:block/telestation"),
    WHITE("white_telestation", "White TeleStation", "speakepieeconomy:block/telestation/white"),
    ORANGE("orange_telestation", "Orange TeleStation", "speakepieeconomy:block/telestation/orange"),
    MAGENTA("magenta_telestation", "Magenta TeleStation", "speakepieeconomy:block/telestation/magenta"),
    LIGHT_BLUE("light_blue_telestation", "Light Blue TeleStation", "speakepieeconomy:block/telestation/light_blue"),
    YELLOW("yellow_telestation", "Yellow TeleStation", "speakepieeconomy:block/telestation/yellow"),
    LIME("lime_telestation", "Lime TeleStation", "speakepieeconomy:block/telestation/lime"),
    PINK("pink_telestation", "Pink TeleStation", "speakepieeconomy:block/telestation/pink"),
    GRAY("gray_telestation", "Gray TeleStation", "speakepieeconomy:block/telestation/gray"),
    LIGHT_GRAY("light_gray_telestation", "Light Gray TeleStation", "speakepieeconomy:block/telestation/light_gray"),
    CYAN("cyan_telestation", "Cyan TeleStation", "speakepieeconomy:block/telestation/cyan"),
    PURPLE("purple_telestation", "Purple TeleStation", "speakepieeconomy:block/telestation/purple"),
    BLUE("blue_telestation", "Blue TeleStation", "speakepieeconomy:block/telestation/blue"),
    BROWN("brown_telestation", "Brown TeleStation", "speakepieeconomy:block/telestation/brown"),
    GREEN("green_telestation", "Green TeleStation", "speakepieeconomy:block/telestation/green"),
    RED("red_telestation", "Red TeleStation", "speakepieeconomy:block/telestation/red"),
    BLACK("black_telestation", "Black TeleStation", "speakepieeconomy:block/telestation/black");

    /**
     * Renaming one would break existing saves: fromSerializedName would no longer match the stored
     * Variant string and would return CLASSIC.
     */
    private final String registryName;
    private final String displayName;
    private final String bodyTexturePath;

    TeleStationVariant(String registryName, String displayName, String bodyTexturePath) {
        this.registryName = registryName;
        this.displayName = displayName;
        this.bodyTexturePath = bodyTexturePath;
    }

    public String registryName() {
        return registryName;
    }

    public String displayName() {
        return displayName;
    }

    public String bodyTexturePath() {
        return bodyTexturePath;
    }

    /**
     * Built from registryName, so WHITE gives "block.speakepieeconomy.white_telestation".
     */
    public String blockTranslationKey() {
        return "block.speakepieeconomy." + registryName;
    }

    public String itemTranslationKey() {
        return "item.speakepieeconomy." + registryName;
    }

    /**
     * Trims the name and lower-cases it with Locale.ROOT, then scans for an exact match, so "
     * Red_TeleStation " gives RED. A null name or a name with no match, such as "teal", returns
     * CLASSIC.
     */
    public static TeleStationVariant fromSerializedName(String name) {
        if (name != null) {
            String normalized = name.trim().toLowerCase(Locale.ROOT);
            for (TeleStationVariant variant : values()) {
                if (variant.registryName.equals(normalized)) {
                    return variant;
                }
            }
        }
        return CLASSIC;
    }

    public static TeleStationVariant fromBlockState(BlockState state) {
        return state == null ? CLASSIC : fromBlock(state.getBlock());
    }

    /**
     * Any block that is not a TeleStationBlock also gives CLASSIC, so this result alone cannot
     * tell a classic telestation from some other block; ModBlocks.isTeleStation makes that check.
     */
    public static TeleStationVariant fromBlock(Block block) {
        return block instanceof TeleStationBlock teleStation ? teleStation.getVariant() : CLASSIC;
    }
}
