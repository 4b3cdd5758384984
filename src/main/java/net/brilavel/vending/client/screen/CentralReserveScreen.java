/*
 * Shows the current currency mode's denominations as a scrollable table of reserve counts, in-use
 * counts and their values, and lets the user edit the reserve counts. init builds one EditBox per
 * denomination and asks the server for data. tick polls CentralReserveClientState and copies a new
 * snapshot's reserve counts into the fields. render reads the snapshot every frame for the totals
 * and rows. Apply sends one SET_RESERVE packet per edited row. The scroll offset and the field
 * list are shared by rendering, scrolling and refreshRowWidgets, which keeps each field placed
 * over its row.
 */
package net.brilavel.vending.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;
import net.brilavel.vending.currency.CurrencyHelper;
import net.brilavel.vending.network.CentralReserveRequestPacket;

public class CentralReserveScreen extends Screen {
    /**
     * Layout values are in unscaled GUI pixels: visible row i starts at ROW_START_Y + i *
     * ROW_HEIGHT, so row 2 sits at y 156.
     */
    private static final int ROW_HEIGHT = 20;
    private static final int TABLE_WIDTH = 452;
    /**
     * Table text is drawn at 65% size; drawScaled divides coordinates by this factor so callers
     * still pass on-screen positions.
     */
    private static final float TABLE_TEXT_SCALE = 0.65F;
    private static final int BUTTON_Y = 30;
    private static final int STATUS_Y = 56;
    private static final int TOTALS_Y = 74;
    private static final int HEADER_Y = 98;
    private static final int ROW_START_Y = 116;
    private static final int BOTTOM_MARGIN = 18;

    private final Screen parent;
    private final List<EditBox> reserveFields = new ArrayList<>();
    /**
     * The snapshot last copied into the fields; tick compares by reference, and because it starts
     * null the first tick always applies the current snapshot.
     */
    private CentralReserveClientState.Snapshot appliedSnapshot;
    /**
     * Index of the first visible row, kept within 0 to listSize() - visibleRows() by clampScroll.
     */
    private int scroll;

    public CentralReserveScreen(Screen parent) {
        super(Component.translatable("screen.speakepieeconomy.central_reserve.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // init runs again on resize after the screen's widgets are cleared, so the field list is
        // emptied too, and scroll is re-clamped because the new height changes visibleRows().
        reserveFields.clear();
        scroll = clampScroll(scroll);
        int tableLeft = tableLeft();
        for (int row = 0; row < CurrencyHelper.denominationsFor(CurrencyHelper.currentMode()).size(); row++) {
            // Field n edits display row n, not denomination n; it is created at a placeholder Y
            // and moved into place by refreshRowWidgets.
            EditBox field = new EditBox(font, tableLeft + 95, ROW_START_Y, 102, 16, Component.empty());
            field.setFilter(CentralReserveScreen::isCountText);
            // Regroups the digits after each edit; formatField writes back only when the text
            // changes, so the callback triggered by its own setValue stops there.
            field.setResponder(value -> formatField(field));
            reserveFields.add(addRenderableWidget(field));
        }

        addRenderableWidget(Button.builder(Component.translatable("screen.speakepieeconomy.central_reserve.apply"), button -> applyChanges())
                .bounds(width / 2 - 230, BUTTON_Y, 120, 20).build());
        // Reset carries no denomination index (-1) and a zero value.
        addRenderableWidget(Button.builder(Component.translatable("screen.speakepieeconomy.central_reserve.reset"),
                        button -> send(CentralReserveRequestPacket.Action.RESET_PRESS, -1, 0L))
                .bounds(width / 2 - 100, BUTTON_Y, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(width / 2 + 110, BUTTON_Y, 120, 20).build());
        refreshRowWidgets();

        // The reply is not read here; the fields fill on a later tick once a new snapshot object
        // appears.
        send(CentralReserveRequestPacket.Action.REQUEST, -1, 0L);
    }

    @Override
    public void tick() {
        CentralReserveClientState.Snapshot snapshot = CentralReserveClientState.snapshot();
        // A new snapshot overwrites any text the user has typed but not yet applied.
        if (snapshot != appliedSnapshot) {
            appliedSnapshot = snapshot;
            updateFields(snapshot);
            refreshRowWidgets();
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        LegacyScreenBackground.render(graphics, width, height);

        CentralReserveClientState.Snapshot snapshot = CentralReserveClientState.snapshot();
        // A blank world name falls back to the translated title.
        Component centeredTitle = snapshot.worldName().isBlank()
                ? title
                : Component.literal(snapshot.worldName() + "'s Central Reserve");
        graphics.drawCenteredString(font, centeredTitle, width / 2, 12, 0xFFFFFF);
        // Without permission only the status line changes; the table and fields are still drawn.
        if (!snapshot.allowed()) {
            graphics.drawCenteredString(font, Component.translatable("screen.speakepieeconomy.central_reserve.op_only"), width / 2, STATUS_Y, 0xFF5555);
        } else {
            graphics.drawCenteredString(font, Component.translatable("screen.speakepieeconomy.central_reserve.active_currency",
                    CurrencyHelper.modeName()), width / 2, STATUS_Y, 0xE0E0E0);
        }

        List<CurrencyHelper.Denomination> denominations = CurrencyHelper.denominationsFor(CurrencyHelper.currentMode());
        long[] reserve = snapshot.reserve();
        long[] inUse = snapshot.inUse();

        // The totals index the snapshot arrays by denomination order; a missing or short array
        // counts as zero through countAt.
        drawScaled(graphics, "Total Reserve Value: " + CurrencyHelper.format(totalValue(denominations, reserve), CurrencyHelper.currentMode()),
                tableLeft(), TOTALS_Y, 0xFFE0A0);
        drawScaled(graphics, "Total In Use Value: " + CurrencyHelper.format(totalValue(denominations, inUse), CurrencyHelper.currentMode()),
                width / 2, TOTALS_Y, 0xFFE0A0);

        int tableLeft = tableLeft();
        drawScaled(graphics, "Denomination", tableLeft, HEADER_Y, 0xFFFFFF);
        drawScaled(graphics, "Reserve Available", tableLeft + 95, HEADER_Y, 0xFFFFFF);
        drawScaled(graphics, "In Use", tableLeft + 210, HEADER_Y, 0xFFFFFF);
        drawScaled(graphics, "Reserve Value", tableLeft + 260, HEADER_Y, 0xFFFFFF);
        drawScaled(graphics, "In Use Value", tableLeft + 360, HEADER_Y, 0xFFFFFF);

        // Stops at whichever comes first, the window or the list end: with 10 denominations, 4
        // visible rows and scroll 6, rows 6 to 9 show denomination indices 3 to 0.
        for (int visible = 0; visible < visibleRows() && scroll + visible < denominations.size(); visible++) {
            int row = scroll + visible;
            int denominationIndex = denominationIndexForRow(row);
            // This Y matches the one refreshRowWidgets gives the field, so the field draws the
            // Reserve Available column and no text is drawn there.
            int y = ROW_START_Y + visible * ROW_HEIGHT;
            long reserveCount = countAt(reserve, denominationIndex);
            long inUseCount = countAt(inUse, denominationIndex);
            long units = denominations.get(denominationIndex).units();

            // Stripes alternate on the visible index, so shading stays the same while scrolling.
            graphics.fill(tableLeft - 6, y - 2, tableLeft + TABLE_WIDTH - 14, y + 18,
                    visible % 2 == 0 ? 0x44000000 : 0x22000000);
            drawScaled(graphics, CurrencyHelper.formatDenomination(units, CurrencyHelper.currentMode()), tableLeft, y + 5, 0xE0E0E0);
            drawScaled(graphics, formatCount(inUseCount), tableLeft + 210, y + 5, 0xE0E0E0);
            // Values use saturatingMultiply, so a huge count shows Long.MAX_VALUE instead of
            // wrapping negative.
            drawScaled(graphics, CurrencyHelper.format(saturatingMultiply(reserveCount, units), CurrencyHelper.currentMode()),
                    tableLeft + 260, y + 5, 0xE0E0E0);
            drawScaled(graphics, CurrencyHelper.format(saturatingMultiply(inUseCount, units), CurrencyHelper.currentMode()),
                    tableLeft + 360, y + 5, 0xE0E0E0);
        }

        renderScrollBar(graphics, tableLeft + TABLE_WIDTH - 8, ROW_START_Y, denominations.size(), visibleRows());
        // super.render is not called; widgets are drawn last so the fields sit above the row
        // stripes.
        LegacyScreenRenderer.renderWidgets(this, graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel up gives a positive scrollY and moves toward row 0; if the scroll is already at
        // its limit the event passes to super.
        return scrollBy((int) -Math.signum(scrollY)) || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    private void updateFields(CentralReserveClientState.Snapshot snapshot) {
        // A snapshot for another currency mode leaves the fields alone, but tick has already
        // recorded it as applied, so the fields wait for the next new snapshot.
        if (snapshot.mode() != CurrencyHelper.currentMode()) return;
        for (int row = 0; row < reserveFields.size(); row++) {
            int denominationIndex = denominationIndexForRow(row);
            reserveFields.get(row).setValue(formatCount(countAt(snapshot.reserve(), denominationIndex)));
        }
    }

    /**
     * Compares each field with the latest snapshot rather than the applied one and sends only
     * differences: a field reading "1,500" over a stored 1200 sends SET_RESERVE(index, 1500). A
     * blank field parses to 0.
     */
    private void applyChanges() {
        CentralReserveClientState.Snapshot snapshot = CentralReserveClientState.snapshot();
        for (int row = 0; row < reserveFields.size(); row++) {
            int denominationIndex = denominationIndexForRow(row);
            long current = countAt(snapshot.reserve(), denominationIndex);
            long requested = parseCount(reserveFields.get(row).getValue());
            if (requested != current) {
                send(CentralReserveRequestPacket.Action.SET_RESERVE, denominationIndex, requested);
            }
        }
    }

    private static void send(CentralReserveRequestPacket.Action action, int index, long value) {
        PacketDistributor.sendToServer(new CentralReserveRequestPacket(action, index, value));
    }

    private int tableLeft() {
        // Centers the table but keeps an 18 px margin: width 600 gives min(74, 130) = 74, and
        // width 400 gives min(-26, -70) = -70, raised to 18.
        return Math.max(18, Math.min(width / 2 - TABLE_WIDTH / 2, width - TABLE_WIDTH - 18));
    }

    private int visibleRows() {
        // With height 240, (240 - 116 - 18) / 20 = 5 rows; never fewer than 1.
        return Math.max(1, (height - ROW_START_Y - BOTTOM_MARGIN) / ROW_HEIGHT);
    }

    private int listSize() {
        return CurrencyHelper.denominationsFor(CurrencyHelper.currentMode()).size();
    }

    // Rows list denominations in reverse order, largest first.
    private int denominationIndexForRow(int row) {
        // With 5 denominations, row 0 maps to index 4 and row 4 to index 0.
        return listSize() - 1 - row;
    }

    private int clampScroll(int value) {
        // With 10 rows and 5 visible, the result is limited to 0..5; when everything fits the only
        // value is 0.
        return Math.max(0, Math.min(Math.max(0, listSize() - visibleRows()), value));
    }

    private boolean scrollBy(int rows) {
        int next = clampScroll(scroll + rows);
        // Reporting no change lets mouseScrolled hand the event on.
        if (next == scroll) return false;
        scroll = next;
        refreshRowWidgets();
        return true;
    }

    private void refreshRowWidgets() {
        // Fields outside the window are hidden and made inactive so they neither draw nor take
        // focus or input; with scroll 2, field 1 gets visibleRow -1 and is hidden.
        scroll = clampScroll(scroll);
        int tableLeft = tableLeft();
        int visibleRows = visibleRows();
        for (int index = 0; index < reserveFields.size(); index++) {
            EditBox field = reserveFields.get(index);
            int visibleRow = index - scroll;
            boolean visible = visibleRow >= 0 && visibleRow < visibleRows;
            field.visible = visible;
            field.active = visible;
            field.setX(tableLeft + 95);
            field.setY(ROW_START_Y + visibleRow * ROW_HEIGHT);
        }
    }

    private void drawScaled(GuiGraphics graphics, String text, int x, int y, int color) {
        graphics.pose().pushPose();
        // Text is scaled, so positions are divided by the scale first: x 100 becomes round(153.85)
        // = 154, which lands at 100.1 on screen.
        graphics.pose().scale(TABLE_TEXT_SCALE, TABLE_TEXT_SCALE, 1.0F);
        graphics.drawString(font, text, Math.round(x / TABLE_TEXT_SCALE), Math.round(y / TABLE_TEXT_SCALE), color, false);
        graphics.pose().popPose();
    }

    private void renderScrollBar(GuiGraphics graphics, int x, int y, int total, int visible) {
        // The track is one row tall at minimum and otherwise spans the visible rows.
        int trackHeight = Math.max(ROW_HEIGHT, visible * ROW_HEIGHT);
        graphics.fill(x, y, x + 4, y + trackHeight, 0x66000000);
        // When every row fits, the whole track is filled grey and no knob is drawn.
        if (total <= visible) {
            graphics.fill(x, y, x + 4, y + trackHeight, 0xAA808080);
            return;
        }
        // The knob is proportional, at least 12 px: 5 of 10 rows on a 100 px track gives 50 px,
        // and at scroll 5 (the maximum) knobY is y + 50.
        int knobHeight = Math.max(12, trackHeight * visible / total);
        int knobY = y + (trackHeight - knobHeight) * scroll / Math.max(1, total - visible);
        graphics.fill(x, knobY, x + 4, knobY + knobHeight, 0xFFFFFFFF);
    }

    private static long countAt(long[] values, int index) {
        // A null array, an out-of-range index and negative entries all read as 0.
        return values != null && index >= 0 && index < values.length ? Math.max(0L, values[index]) : 0L;
    }

    private static String formatCount(long value) {
        // Locale.ROOT always groups with commas, so 1234567 becomes "1,234,567", text that
        // isCountText accepts and parseCount reads back.
        return String.format(Locale.ROOT, "%,d", Math.max(0L, value));
    }

    private static boolean isCountText(String value) {
        // Blank is allowed so the user can clear a field while typing.
        return value.isBlank() || value.matches("[0-9,]+");
    }

    private static void formatField(EditBox field) {
        String value = field.getValue();
        // Blank text is left as typed; it only becomes 0 when parsed on apply.
        if (value.isBlank()) return;
        String formatted = formatCount(parseCount(value));
        if (!value.equals(formatted)) {
            field.setValue(formatted);
            // The cursor is moved to the end because inserting commas shifts positions: "12345"
            // becomes "12,345".
            field.setCursorPosition(formatted.length());
        }
    }

    private static long parseCount(String value) {
        try {
            // Values past the long range throw and are capped; comma-only text returns 0.
            return Math.max(0L, Long.parseLong(value.replace(",", "").trim()));
        } catch (NumberFormatException ignored) {
            return value.replace(",", "").isBlank() ? 0L : Long.MAX_VALUE;
        }
    }

    /**
     * Iterates over the denominations, so extra array entries are ignored and missing ones count
     * as 0.
     */
    private static long totalValue(List<CurrencyHelper.Denomination> denominations, long[] counts) {
        long total = 0L;
        for (int index = 0; index < denominations.size(); index++) {
            long amount = saturatingMultiply(countAt(counts, index), denominations.get(index).units());
            // Checks headroom before adding, so the sum caps at Long.MAX_VALUE instead of
            // overflowing.
            if (Long.MAX_VALUE - total < amount) return Long.MAX_VALUE;
            total += amount;
        }
        return total;
    }

    private static long saturatingMultiply(long count, long units) {
        // Zero or negative operands give 0, which also keeps the division below from dividing by
        // zero.
        if (count <= 0L || units <= 0L) return 0L;
        // Detects overflow before multiplying: with units 100, any count above Long.MAX_VALUE /
        // 100 returns Long.MAX_VALUE.
        if (count > Long.MAX_VALUE / units) return Long.MAX_VALUE;
        return count * units;
    }
}
