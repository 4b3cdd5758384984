// Stand-in for the game's GuiGraphics: draws nothing, but keeps every string drawn, in order, for a run to read.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final List<DrawnText> strings = new ArrayList<>();
    public PoseStack pose() {
        return pose;
    }

    public List<DrawnText> strings() {
        return strings;
    }

    /** The texts drawn, in order. */
    public List<String> texts() {
        return strings.stream().map(DrawnText::text).toList();
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    /**
     * dropShadow is ignored here; the game draws a shadow when it is true.
     */
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        int[] at = pose.apply(x, y);
        strings.add(new DrawnText(text, at[0], at[1], color));
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    /**
     * Draws nothing here; the game fills the rectangle.
     */
    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void fill(int minX, int minY, int maxX, int maxY, int z, int color) {
    }

    public void blit(ResourceLocation texture, int x, int y, int uOffset, int vOffset, int width, int height) {
    }

    public void blit(ResourceLocation texture, int x, int y, float uOffset, float vOffset, int width, int height, int textureWidth, int textureHeight) {
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float uOffset, float vOffset,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    /**
     * Draws nothing here; the game draws the item.
     */
    public void renderItem(ItemStack stack, int x, int y) {
    }

    /**
     * Each line is recorded at the same x and y; the game stacks the lines in a tooltip box.
     */
    public void renderTooltip(Font font, List<Component> lines, Optional<TooltipComponent> image, ItemStack stack, int x, int y) {
        for (Component line : lines) {
            drawString(font, line, x, y, 0xFFFFFF);
        }
    }

    public void renderTooltip(Font font, List<Component> lines, Optional<TooltipComponent> image, int x, int y) {
        renderTooltip(font, lines, image, ItemStack.EMPTY, x, y);
    }

    public void renderTooltip(Font font, Component line, int x, int y) {
        drawString(font, line, x, y, 0xFFFFFF);
    }

    public record DrawnText(String text, int x, int y, int color) {
    }
}
