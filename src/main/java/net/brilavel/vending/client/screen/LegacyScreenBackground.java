package net.brilavel.vending.client.screen;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Paints the plain darkened backdrop that screens had before the base render switched to a
 * blurred menu background. Screens that skip the base render call this first, so their widgets
 * and text are drawn on top of it.
 */
final class LegacyScreenBackground {
    /**
     * Translucent near-black, the darker end of the old in-world gradient: the world stays faintly
     * visible while white and grey text keeps its contrast.
     */
    private static final int BACKGROUND = 0xD0101010;

    /**
     * Holds no state; only the static render is used.
     */
    private LegacyScreenBackground() {}

    /**
     * ARGB: alpha 0xD0 is 208 of 255, about 82% cover, over near-black channels.
     */
    static void render(GuiGraphics graphics, int width, int height) {
        // Covers the whole screen rather than a panel, since each screen lays out its own panels
        // and widgets over this.
        graphics.fill(0, 0, width, height, BACKGROUND);
    }
}
