/*
 * Draws every renderable registered on a screen, in list order, with no background pass, so each
 * screen draws its own background and text first.
 */
package net.brilavel.vending.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;

final class LegacyScreenRenderer {
    private LegacyScreenRenderer() {}

    static void renderWidgets(Screen screen, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : screen.renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }
}
