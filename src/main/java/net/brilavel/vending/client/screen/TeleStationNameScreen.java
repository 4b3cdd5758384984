package net.brilavel.vending.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;
import net.brilavel.vending.VendingStringLimits;
import net.brilavel.vending.network.SetTeleStationNamePacket;

/**
 * Names the tele station at a block position. It opens right after a station is placed and from
 * the station terminal's name; the server decides whether the player may rename it.
 */
public class TeleStationNameScreen extends Screen {
    /**
     * The two 98-wide buttons plus a 2-pixel gap on each side of centre make 200, so the button
     * row lines up with the box edges.
     */
    private static final int BOX_WIDTH = 200;
    private static final int BUTTON_WIDTH = 98;

    private final BlockPos pos;
    /**
     * Kept outside the box so the typed text survives init running again on a resize, which
     * rebuilds every widget.
     */
    private String name;
    private EditBox nameBox;

    public TeleStationNameScreen(BlockPos pos, String currentName) {
        super(Component.translatable("screen.speakepieeconomy.telestation_name.title"));
        this.pos = pos;
        // A null name opens an empty box rather than failing.
        this.name = currentName == null ? "" : currentName;
    }

    @Override
    protected void init() {
        int centerX = width / 2;
        // Shared with render, which places the title and prompt above the box from the same value;
        // the two formulas must match.
        int boxTop = height / 2 - 20;

        nameBox = new EditBox(font, centerX - BOX_WIDTH / 2, boxTop, BOX_WIDTH, 20,
                Component.translatable("screen.speakepieeconomy.telestation_name.name"));
        // The limit is set before the value: the box's default limit is shorter and would cut a
        // long current name. It also keeps the packet within the 128 characters its writeUtf
        // allows.
        nameBox.setMaxLength(VendingStringLimits.TELESTATION_NAME);
        nameBox.setValue(name);
        // Every keystroke updates name, so a resize restores exactly what was typed.
        nameBox.setResponder(value -> name = value);
        addRenderableWidget(nameBox);

        // The button row sits 30 pixels below the box top, 10 below its bottom edge.
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> confirm())
                .bounds(centerX - BUTTON_WIDTH - 2, boxTop + 30, BUTTON_WIDTH, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
                .bounds(centerX + 2, boxTop + 30, BUTTON_WIDTH, 20)
                .build());

        // Typing can start at once, without clicking the box first.
        setInitialFocus(nameBox);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        LegacyScreenBackground.render(graphics, width, height);
        int boxTop = height / 2 - 20;
        // Title 34 pixels above the box and prompt 18 above it, both clear of the 20-pixel box.
        graphics.drawCenteredString(font, title, width / 2, boxTop - 34, 0xFFFFFF);
        graphics.drawCenteredString(font, Component.translatable("screen.speakepieeconomy.telestation_name.prompt"),
                width / 2, boxTop - 18, 0xE0E0E0);
        // Widgets are drawn after the background and labels, so they stay on top.
        LegacyScreenRenderer.renderWidgets(this, graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // ScreenInputHelper gets each key first, with the box passed in; a true result means it
        // was consumed.
        if (ScreenInputHelper.keyPressed(keyCode, scanCode, modifiers, nameBox)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (ScreenInputHelper.charTyped(codePoint, modifiers, nameBox)) {
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public void onClose() {
        // Closes to the game rather than to an earlier screen, whichever way this screen was
        // opened.
        if (minecraft != null) minecraft.setScreen(null);
    }

    private void confirm() {
        // Surrounding spaces are dropped; a blank name is still sent, and the server decides what
        // to do with it.
        String chosen = nameBox.getValue().trim();
        PacketDistributor.sendToServer(new SetTeleStationNamePacket(pos, chosen));
        onClose();
    }
}
