/*
 * Client screen for the owner's view of a cash box: it shows the balance and per-denomination
 * counts for the currency held in the OWNER snapshot of CashBoxClientState, above the player
 * inventory slots. Init asks the server for that snapshot, and each tick compares it with the last
 * one applied, refreshing the tab label and scroll range when a new snapshot object appears. The
 * currency tab never changes the viewed mode locally; it asks the server for the next mode, and
 * the change shows up only when a later snapshot arrives.
 */
package net.brilavel.vending.client.screen;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;
import net.brilavel.vending.currency.CashTransactionHelper;
import net.brilavel.vending.currency.CurrencyHelper;
import net.brilavel.vending.menu.OwnerCashBoxMenu;
import net.brilavel.vending.network.CashBoxRequestPacket;

/**
 * Owner overview of the cash box contents for the viewed currency.
 * Cash Out is sent to the server as a menu button click; NOCB opens the NOCB cash box screen.
 */
public class OwnerCashBoxScreen extends AbstractContainerScreen<OwnerCashBoxMenu> {
    /**
     * Offset of the first visible row, counted from the highest denomination index; it is kept
     * between 0 and the number of denominations minus 5.
     */
    private int scroll;
    /**
     * Compared by reference, so a refresh runs only when CashBoxClientState hands out a different
     * Snapshot object.
     */
    private CashBoxClientState.Snapshot applied;
    private Button currencyTab;

    public OwnerCashBoxScreen(OwnerCashBoxMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // These sizes feed the leftPos and topPos centring in the superclass init, and every label
        // and button offset is measured from them.
        imageWidth = 208;
        imageHeight = 244;
        inventoryLabelX = 19;
        inventoryLabelY = 132;
        titleLabelX = 78;
        titleLabelY = 6;
    }

    @Override
    protected void init() {
        super.init();
        addRenderableWidget(Button.builder(Component.literal("Cash Out"), button -> {
            // The null check skips the click when there is no game mode, so nothing is sent
            // without one.
            if (minecraft != null && minecraft.gameMode != null) {
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0);
            }
        }).bounds(leftPos + 24, topPos + 28, 60, 18).build());
        addRenderableWidget(Button.builder(Component.literal("NOCB"), button -> {
            if (minecraft != null) {
                minecraft.setScreen(new CashBoxScreen(this, menu.blockPos(), CashBoxClientState.Box.NOCB, menu.nocbMode()));
            }
        }).bounds(leftPos + 88, topPos + 28, 57, 18).build());
        currencyTab = addRenderableWidget(Button.builder(Component.literal(tabLabel()), button -> cycleViewedMode())
                .bounds(leftPos + 151, topPos + 28, 45, 18).build());
        // Until the reply arrives, rendering uses whatever OWNER snapshot the client already
        // holds.
        PacketDistributor.sendToServer(new CashBoxRequestPacket(menu.blockPos(), CashBoxRequestPacket.Action.REQUEST_OWNER, -1, 0L));
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        CashBoxClientState.Snapshot snapshot = CashBoxClientState.snapshot(CashBoxClientState.Box.OWNER);
        if (snapshot != applied) {
            applied = snapshot;
            if (currencyTab != null) currencyTab.setMessage(Component.literal(tabLabel()));
            // Clamps for a possibly different mode: with 7 denominations, a scroll of 4 drops to
            // 2; with 5 or fewer denominations, it is forced to 0.
            scroll = Math.max(0, Math.min(scroll, Math.max(0, CurrencyHelper.denominationsFor(snapshot.mode()).size() - 5)));
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // A dark rectangle with an inset lighter fill leaves a 4 px border.
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFF20242F);
        graphics.fill(leftPos + 4, topPos + 4, leftPos + imageWidth - 4, topPos + imageHeight - 4, 0xFF565C75);
        drawSlot(graphics, leftPos + 4, topPos + 28);
        // Draws a 3x9 inventory grid and then the hotbar row at 208, on an 18 px pitch; the grid
        // ends at 204, leaving a 4 px gap.
        drawSlotGrid(graphics, leftPos + 19, topPos + 150, 9, 3);
        drawSlotGrid(graphics, leftPos + 19, topPos + 208, 9, 1);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, Component.literal("Owner Cash Box"), titleLabelX, titleLabelY, 0xFFFFFF, false);
        CashBoxClientState.Snapshot snapshot = CashBoxClientState.snapshot(CashBoxClientState.Box.OWNER);
        CurrencyHelper.CurrencyMode mode = snapshot.mode();
        // Shows the configured mode, which can differ from the mode this box is being viewed in.
        drawSmall(graphics, "Active: " + CurrencyHelper.modeName(), 8, 18, 0xE0E0E0);
        drawSmall(graphics, "Cash In", 82, 48, 0xFFFFFF);
        // The balance is computed from the snapshot counts in the viewed mode, not the configured
        // one.
        drawSmall(graphics, "Cash Box Balance: " + CurrencyHelper.format(CashTransactionHelper.value(mode, snapshot.counts()), mode), 8, 60, 0xFFFFAA);
        drawSmall(graphics, "Denomination", 8, 72, 0xFFFFFF);
        drawSmall(graphics, "Count", 128, 72, 0xFFFFFF);
        List<CurrencyHelper.Denomination> denominations = CurrencyHelper.denominationsFor(mode);
        for (int row = 0; row < 5 && scroll + row < denominations.size(); row++) {
            // Lists from the last index backwards: with 7 denominations and a scroll of 1, the
            // rows show indices 5, 4, 3, 2, 1.
            int index = denominations.size() - 1 - (scroll + row);
            int y = 82 + row * 10;
            drawSmall(graphics, CurrencyHelper.formatDenomination(denominations.get(index).units(), mode), 8, y, 0xE0E0E0);
            drawSmall(graphics, String.format(Locale.ROOT, "%,d", countAt(snapshot.counts(), index)), 128, y, 0xE0E0E0);
        }
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0x404040, false);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int maximum = Math.max(0, CurrencyHelper.denominationsFor(CashBoxClientState.snapshot(CashBoxClientState.Box.OWNER).mode()).size() - 5);
        // Each event moves one row whatever its magnitude, and a positive scrollY (wheel up) moves
        // toward the top; the event is consumed only if the scroll actually changed.
        int next = Math.max(0, Math.min(maximum, scroll + (int) -Math.signum(scrollY)));
        if (next != scroll) {
            scroll = next;
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void onClose() {
        // Asks the server to reopen the vending machine screen instead of closing outright.
        PacketDistributor.sendToServer(new CashBoxRequestPacket(menu.blockPos(), CashBoxRequestPacket.Action.OPEN_VM, -1, 0L));
    }

    private void cycleViewedMode() {
        CurrencyHelper.CurrencyMode[] modes = CurrencyHelper.CurrencyMode.values();
        // Wraps around, so the last mode's ordinal is followed by ordinal 0.
        int next = (CashBoxClientState.snapshot(CashBoxClientState.Box.OWNER).mode().ordinal() + 1) % modes.length;
        PacketDistributor.sendToServer(new CashBoxRequestPacket(menu.blockPos(), CashBoxRequestPacket.Action.SELECT_OWNER_MODE, next, 0L));
    }

    private String tabLabel() {
        CurrencyHelper.CurrencyMode mode = CashBoxClientState.snapshot(CashBoxClientState.Box.OWNER).mode();
        // Title-cases the constant name, e.g. "POUND" becomes "Pound".
        return mode.name().substring(0, 1) + mode.name().substring(1).toLowerCase(Locale.ROOT);
    }

    private static long countAt(long[] counts, int index) {
        // Gives 0 for a null array, an index out of range or a negative stored count.
        return counts != null && index >= 0 && index < counts.length ? Math.max(0, counts[index]) : 0;
    }

    private void drawSmall(GuiGraphics graphics, String text, int x, int y, int color) {
        graphics.pose().pushPose();
        graphics.pose().scale(0.7f, 0.7f, 1.0f);
        // The coordinates are divided by the scale so that x and y stay in unscaled GUI space; for
        // example, x 8 becomes 11, which the 0.7 scale renders at about 7.7.
        graphics.drawString(font, text, Math.round(x / 0.7f), Math.round(y / 0.7f), color, false);
        graphics.pose().popPose();
    }

    private static void drawSlot(GuiGraphics graphics, int x, int y) {
        // A 1 px dark border around a 16x16 grey square, matching the spacing of a vanilla slot.
        graphics.fill(x - 1, y - 1, x + 17, y + 17, 0xFF373737);
        graphics.fill(x, y, x + 16, y + 16, 0xFF8B8B8B);
    }

    private static void drawSlotGrid(GuiGraphics graphics, int x, int y, int columns, int rows) {
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                drawSlot(graphics, x + column * 18, y + row * 18);
            }
        }
    }
}
