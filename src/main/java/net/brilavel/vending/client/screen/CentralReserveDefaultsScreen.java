/*
 * Edits the configured default central reserve counts for the currently active currency, one row
 * per denomination. It saves through CashReserveDefaults and sends no network call. init creates
 * the fields and fills them from CashReserveDefaults.forMode, and render recomputes the total from
 * the field text every frame. Save Defaults writes the parsed fields back with setForMode. Fields
 * are kept in display order, and denominationIndexForRow maps each row to its data index in
 * reverse.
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
import net.brilavel.vending.currency.CashReserveDefaults;
import net.brilavel.vending.currency.CurrencyHelper;

public final class CentralReserveDefaultsScreen extends Screen {
    private static final int ROW_HEIGHT = 20;
    private static final int TABLE_WIDTH = 300;
    private static final float TABLE_TEXT_SCALE = 0.65F;
    private static final int BUTTON_Y = 30;
    private static final int TOTAL_Y = 58;
    private static final int HEADER_Y = 80;
    private static final int ROW_START_Y = 98;
    private static final int BOTTOM_MARGIN = 18;

    private final Screen parent;
    /**
     * Fields are in display order, so field 0 edits the last denomination index.
     */
    private final List<EditBox> fields = new ArrayList<>();
    private int scroll;

    public CentralReserveDefaultsScreen(Screen parent) {
        super(Component.literal("Default Central Reserve"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        fields.clear();
        int left = tableLeft();
        // Because init runs again on resize and loadFields reloads the saved defaults, any unsaved
        // edits are replaced at that point.
        for (int row = 0; row < listSize(); row++) {
            EditBox field = new EditBox(font, left + 110, ROW_START_Y, 118, 16, Component.empty());
            field.setFilter(CentralReserveDefaultsScreen::isCountText);
            field.setResponder(value -> formatField(field));
            fields.add(addRenderableWidget(field));
        }
        loadFields();

        addRenderableWidget(Button.builder(Component.literal("Save Defaults"), button -> saveDefaults())
                .bounds(width / 2 - 110, BUTTON_Y, 105, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(width / 2 + 5, BUTTON_Y, 105, 20)
                .build());
        refreshRowWidgets();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        LegacyScreenBackground.render(graphics, width, height);
        graphics.drawCenteredString(font, title, width / 2, 12, 0xFFFFFF);
        graphics.drawCenteredString(font, "Config Default - Active Currency: " + CurrencyHelper.modeName(), width / 2, 42, 0xE0E0E0);

        List<CurrencyHelper.Denomination> denominations = CurrencyHelper.denominationsFor(CurrencyHelper.currentMode());
        // The total follows the unsaved field text, so it changes as the user types.
        long[] counts = currentFieldCounts();
        long total = totalValue(denominations, counts);
        drawScaled(graphics, "Total Default Reserve: " + CurrencyHelper.format(total, CurrencyHelper.currentMode()), tableLeft(), TOTAL_Y, 0xFFE0A0);

        int left = tableLeft();
        drawScaled(graphics, "Denomination", left, HEADER_Y, 0xFFFFFF);
        drawScaled(graphics, "Default Available", left + 110, HEADER_Y, 0xFFFFFF);
        for (int visible = 0; visible < visibleRows() && scroll + visible < listSize(); visible++) {
            int row = scroll + visible;
            // With 8 denominations, row 0 shows data index 7.
            int i = denominationIndexForRow(row);
            int y = ROW_START_Y + visible * ROW_HEIGHT;
            graphics.fill(left - 6, y - 2, left + TABLE_WIDTH - 8, y + 18, visible % 2 == 0 ? 0x44000000 : 0x22000000);
            drawScaled(graphics, CurrencyHelper.formatDenomination(denominations.get(i).units(), CurrencyHelper.currentMode()), left, y + 5, 0xE0E0E0);
        }
        renderScrollBar(graphics, left + TABLE_WIDTH - 4, ROW_START_Y, listSize(), visibleRows());
        LegacyScreenRenderer.renderWidgets(this, graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return scrollBy((int) -Math.signum(scrollY)) || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    private void loadFields() {
        long[] defaults = CashReserveDefaults.forMode(CurrencyHelper.currentMode());
        for (int row = 0; row < fields.size(); row++) {
            // Missing or negative saved defaults are shown as 0.
            fields.get(row).setValue(formatCount(countAt(defaults, denominationIndexForRow(row))));
        }
    }

    private void saveDefaults() {
        // Only the active currency's defaults are written, and only when the button is pressed.
        CashReserveDefaults.setForMode(CurrencyHelper.currentMode(), currentFieldCounts());
    }

    private long[] currentFieldCounts() {
        // The array length follows the denomination count, and each row writes its reversed index,
        // so each slot gets the parsed value of one field.
        long[] counts = new long[listSize()];
        for (int row = 0; row < fields.size(); row++) {
            counts[denominationIndexForRow(row)] = parseCount(fields.get(row).getValue());
        }
        return counts;
    }

    private int tableLeft() {
        return Math.max(18, Math.min(width / 2 - TABLE_WIDTH / 2, width - TABLE_WIDTH - 18));
    }

    private int listSize() {
        return CurrencyHelper.denominationsFor(CurrencyHelper.currentMode()).size();
    }

    private int denominationIndexForRow(int row) {
        // There is no clamp here, so callers must pass a row from 0 to listSize minus 1.
        return listSize() - 1 - row;
    }

    private int visibleRows() {
        // A height of 240 gives (240 - 98 - 18) / 20 = 6 rows.
        return Math.max(1, (height - ROW_START_Y - BOTTOM_MARGIN) / ROW_HEIGHT);
    }

    private int clampScroll(int value) {
        return Math.max(0, Math.min(Math.max(0, listSize() - visibleRows()), value));
    }

    private boolean scrollBy(int delta) {
        int next = clampScroll(scroll + delta);
        if (next == scroll) {
            return false;
        }
        scroll = next;
        refreshRowWidgets();
        return true;
    }

    private void refreshRowWidgets() {
        // Clamped again because visibleRows depends on the current height.
        scroll = clampScroll(scroll);
        int left = tableLeft();
        for (int row = 0; row < fields.size(); row++) {
            EditBox field = fields.get(row);
            // Fields are already in display order, so the row minus scroll gives the visible slot
            // directly.
            int visibleRow = row - scroll;
            boolean visible = visibleRow >= 0 && visibleRow < visibleRows();
            field.visible = visible;
            field.active = visible;
            field.setX(left + 110);
            field.setY(ROW_START_Y + visibleRow * ROW_HEIGHT);
        }
    }

    private void drawScaled(GuiGraphics graphics, String text, int x, int y, int color) {
        graphics.pose().pushPose();
        graphics.pose().scale(TABLE_TEXT_SCALE, TABLE_TEXT_SCALE, 1.0F);
        // Dividing by the scale undoes the pose's scaling; x 100 at 0.65 is passed as 154.
        graphics.drawString(font, text, Math.round(x / TABLE_TEXT_SCALE), Math.round(y / TABLE_TEXT_SCALE), color, false);
        graphics.pose().popPose();
    }

    private void renderScrollBar(GuiGraphics graphics, int x, int y, int rows, int visibleRows) {
        int trackHeight = Math.max(ROW_HEIGHT, visibleRows * ROW_HEIGHT);
        graphics.fill(x, y, x + 4, y + trackHeight, 0x66000000);
        if (rows <= visibleRows) {
            graphics.fill(x, y, x + 4, y + trackHeight, 0xAA808080);
            return;
        }
        // The knob is sized by the visible share of rows, at least 12 pixels; 6 of 12 rows on a
        // 120-pixel track gives 60.
        int knobHeight = Math.max(12, trackHeight * visibleRows / rows);
        // The knob moves over the free track in proportion to scroll; scroll 3 of a maximum of 6
        // puts it (120 - 60) * 3 / 6 = 30 pixels down.
        int knobY = y + (trackHeight - knobHeight) * scroll / Math.max(1, rows - visibleRows);
        graphics.fill(x, knobY, x + 4, knobY + knobHeight, 0xFFFFFFFF);
    }

    private static long countAt(long[] counts, int index) {
        // A null array or an index out of range reads as 0, and negative values are raised to 0.
        if (counts == null || index < 0 || index >= counts.length) {
            return 0L;
        }
        return Math.max(0L, counts[index]);
    }

    private static String formatCount(long count) {
        // Negative values print as 0, and Locale.ROOT groups digits with commas.
        return String.format(Locale.ROOT, "%,d", Math.max(0L, count));
    }

    private static boolean isCountText(String text) {
        // Only blank text or digits and commas get in, so signs and letters are refused as typed.
        return text.isBlank() || text.matches("[0-9,]+");
    }

    private static void formatField(EditBox field) {
        String text = field.getValue();
        // A cleared field stays blank and counts as 0 in the total and on save.
        if (text.isBlank()) {
            return;
        }
        String formatted = formatCount(parseCount(text));
        if (!text.equals(formatted)) {
            field.setValue(formatted);
            // The cursor moves to the end because inserted commas shift positions.
            field.setCursorPosition(formatted.length());
        }
    }

    private static long parseCount(String text) {
        try {
            return Math.max(0L, Long.parseLong(text.replace(",", "").trim()));
        } catch (NumberFormatException ignored) {
            // The filter lets only digits and commas in, so digits that fail overflow a long and
            // are capped.
            return text.replace(",", "").isBlank() ? 0L : Long.MAX_VALUE;
        }
    }

    private static long totalValue(List<CurrencyHelper.Denomination> denominations, long[] counts) {
        long total = 0L;
        for (int i = 0; i < denominations.size(); i++) {
            long units = denominations.get(i).units();
            // Counts are indexed in data order, matching the denominations list.
            long count = countAt(counts, i);
            // A product above Long.MAX_VALUE is capped instead of wrapping, and Math.max keeps a
            // zero unit from dividing by zero.
            long value = count > Long.MAX_VALUE / Math.max(1L, units) ? Long.MAX_VALUE : count * units;
            // The sum saturates the same way, so once the total reaches Long.MAX_VALUE it stays
            // there.
            total = Long.MAX_VALUE - total < value ? Long.MAX_VALUE : total + value;
        }
        return total;
    }
}
