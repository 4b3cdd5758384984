// Stand-in for the game's Window: a fixed 1708x960 window at GUI scale 2.
package com.mojang.blaze3d.platform;

public class Window {
    public static final int GUI_SCALE = 2;
    private final int width = 1708;
    private final int height = 960;

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public int getGuiScaledWidth() {
        return width / GUI_SCALE;
    }

    public int getGuiScaledHeight() {
        return height / GUI_SCALE;
    }
}
