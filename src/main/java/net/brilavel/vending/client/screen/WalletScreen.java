/*
 * Draws the wallet container screen as a 256×268 image. The top WALLET_HEIGHT rows come from a
 * texture. Below that, a flat panel and all slot frames are painted with solid fills. Slot
 * positions are read from WalletMenu's constants, so the frames drawn here line up with where the
 * menu places its slots. renderBackground paints LegacyScreenBackground and then renderBg, and
 * render adds tooltips after the superclass has drawn the slots and items. renderLabels draws only
 * the player inventory label, so the title is not drawn.
 */
package net.brilavel.vending.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.brilavel.vending.menu.WalletMenu;

public class WalletScreen extends AbstractContainerScreen<WalletMenu> {
    private static final ResourceLocation WALLET_BG_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "speakepieeconomy",
            "textures/gui/wallet_bg.png"
    );

    private static final int PANEL = 0xFFC6C6C6;
    private static final int PANEL_DARK = 0xFF555555;
    private static final int SLOT = 0xFF8F8F8F;
    private static final int SLOT_LIGHT = 0xFFE6E6E6;
    private static final int SLOT_DARK = 0xFF373737;
    // Height of the wallet section taken from the background texture.
    private static final int WALLET_HEIGHT = 126;
    private static final int PLAYER_PANEL_X = 40;
    private static final int PLAYER_PANEL_Y = 154;
    private static final int PLAYER_PANEL_WIDTH = 176;
    private static final int PLAYER_PANEL_HEIGHT = 114;

    public WalletScreen(WalletMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The superclass centres the image from these sizes to get leftPos and topPos, which every
        // fill and blit below is offset by.
        this.imageWidth = 256;
        this.imageHeight = 268;
        this.titleLabelY = 8;
        this.inventoryLabelX = 48;
        this.inventoryLabelY = 162;
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        drawWalletBackground(guiGraphics);
        // The panel spans y 154 to 154+114 = 268, which is the full imageHeight. It spans x 40 to
        // 216 inside the 256-wide image.
        drawPanel(guiGraphics, PLAYER_PANEL_X, PLAYER_PANEL_Y, PLAYER_PANEL_WIDTH, PLAYER_PANEL_HEIGHT);
        drawWalletSlotGrid(guiGraphics, WalletMenu.WALLET_SLOT_X, WalletMenu.WALLET_SLOT_Y, WalletMenu.WALLET_COLS, WalletMenu.WALLET_ROWS);
        // Each grid is 9 columns wide: three rows for the main inventory and one row for the
        // hotbar, both filled with the plain SLOT colour.
        drawSlotGrid(guiGraphics, WalletMenu.PLAYER_SLOT_X, WalletMenu.PLAYER_INV_Y, 9, 3, SLOT);
        drawSlotGrid(guiGraphics, WalletMenu.PLAYER_SLOT_X, WalletMenu.HOTBAR_Y, 9, 1, SLOT);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        guiGraphics.drawString(
                this.font,
                this.playerInventoryTitle,
                this.inventoryLabelX,
                this.inventoryLabelY,
                0x404040,
                false
        );
    }

    private void drawPanel(GuiGraphics guiGraphics, int x, int y, int width, int height) {
        // The dark full-size rectangle is drawn first, then a lighter one inset 4 pixels on each
        // side. This leaves a 4-pixel dark border; for 176×114 the inner area is 168×106.
        guiGraphics.fill(this.leftPos + x, this.topPos + y, this.leftPos + x + width, this.topPos + y + height, PANEL_DARK);
        guiGraphics.fill(this.leftPos + x + 4, this.topPos + y + 4, this.leftPos + x + width - 4, this.topPos + y + height - 4, PANEL);
    }

    private void drawWalletBackground(GuiGraphics guiGraphics) {
        // Copies a 256×126 strip of the 256×256 texture, starting at v = 60 (rows 60 to 185), to
        // the top of the image. Because imageWidth is also 256, the strip is drawn without
        // horizontal stretching.
        guiGraphics.blit(
                WALLET_BG_TEXTURE,
                this.leftPos,
                this.topPos,
                this.imageWidth,
                WALLET_HEIGHT,
                0.0F,
                60.0F,
                256,
                WALLET_HEIGHT,
                256,
                256
        );
    }

    private void drawWalletSlotGrid(GuiGraphics guiGraphics, int x, int y, int columns, int rows) {
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                // Slots sit on an 18-pixel pitch, the same spacing drawSlot and drawWalletSlot
                // assume for their 18×18 frames.
                drawWalletSlot(guiGraphics, x + column * 18, y + row * 18);
            }
        }
    }

    private void drawSlotGrid(GuiGraphics guiGraphics, int x, int y, int columns, int rows, int fillColor) {
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                drawSlot(guiGraphics, x + column * 18, y + row * 18, fillColor);
            }
        }
    }

    private void drawSlot(GuiGraphics guiGraphics, int x, int y, int fillColor) {
        // Slot positions mark the 16×16 item area, so the frame starts one pixel up and left to
        // surround it.
        int left = this.leftPos + x - 1;
        int top = this.topPos + y - 1;
        // Layers are painted back to front: a light 18×18 square, dark one-pixel strips along the
        // top and left inside it, then the fill colour over the middle. The result is an inset
        // frame.
        guiGraphics.fill(left, top, left + 18, top + 18, SLOT_LIGHT);
        guiGraphics.fill(left + 1, top + 1, left + 18, top + 2, SLOT_DARK);
        guiGraphics.fill(left + 1, top + 1, left + 2, top + 18, SLOT_DARK);
        guiGraphics.fill(left + 2, top + 2, left + 17, top + 17, fillColor);
    }

    private void drawWalletSlot(GuiGraphics guiGraphics, int x, int y) {
        int left = this.leftPos + x - 1;
        int top = this.topPos + y - 1;
        // The high byte of each fill colour is alpha, so the edge and especially the 0x44 interior
        // are translucent and let the wallet texture show through.
        int edge = 0xAA1A1713;
        // These four one-pixel strips form the top, bottom, left and right edges, leaving a 16×16
        // interior for the fill below.
        guiGraphics.fill(left, top, left + 18, top + 1, edge);
        guiGraphics.fill(left, top + 17, left + 18, top + 18, edge);
        guiGraphics.fill(left, top, left + 1, top + 18, edge);
        guiGraphics.fill(left + 17, top, left + 18, top + 18, edge);
        guiGraphics.fill(left + 1, top + 1, left + 17, top + 17, 0x44909086);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        // Tooltips are drawn after super.render so they appear on top of the slots and items.
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        LegacyScreenBackground.render(guiGraphics, this.width, this.height);
        // Calling renderBg here paints the wallet texture, panel and slot frames straight after
        // the full-screen background.
        this.renderBg(guiGraphics, partialTick, mouseX, mouseY);
    }
}
