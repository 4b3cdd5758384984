/*
 * Edits the teleport-station fare tiers stored in VendingConfig.TELESTATION_FARE_TIERS as
 * "distance=fare" strings, plus one "*=fare" entry used beyond the last distance. The constructor
 * loads these strings into FareRow objects. Each refreshWidgets call builds edit boxes only for
 * the rows in the scrolled window, with the "*" row treated as one extra row after the list. Typed
 * text stays in the boxes until syncVisibleRows copies it back into the rows, so scrolling,
 * adding, deleting and saving all sync before rebuilding. Saving validates and normalizes every
 * fare, writes the list, saves the spec and returns to the parent screen.
 */
package net.brilavel.vending.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.brilavel.vending.VendingConfig;
import net.brilavel.vending.currency.CurrencyHelper;

public class TeleStationFareConfigScreen extends Screen {
    private static final int ROW_HEIGHT = 26;
    private static final int ROW_START_Y = 58;

    private final Screen parent;
    private final List<FareRow> rows = new ArrayList<>();
    /**
     * Default fare for the "*" row, picked by whether yen is enabled; loadRows reads it as its
     * fallback, so it must be set before the constructor runs loadRows.
     */
    private FareRow aboveRow = new FareRow("above", CurrencyHelper.isYenEnabled() ? "1200" : "0.60", true);
    /**
     * Index of the first row in the window; refreshWidgets clamps it to
     * 0..rows.size()+1-visibleRows().
     */
    private int scroll;
    /**
     * Shown at the bottom by render; saveAndClose sets it to a red message when validation fails.
     */
    private Component status = Component.empty();

    public TeleStationFareConfigScreen(Screen parent) {
        super(Component.translatable("screen.speakepieeconomy.config.telestation_fares"));
        this.parent = parent;
        loadRows();
    }

    @Override
    protected void init() {
        refreshWidgets();
    }

    private void refreshWidgets() {
        // Syncing must happen first: the loop below nulls every box, and after that the typed text
        // can no longer be read.
        syncVisibleRows();
        clearWidgets();
        // The old boxes go with their widgets, so a box whose row leaves the view cannot keep
        // focus and take keys unseen.
        for (FareRow row : rows) {
            row.distanceBox = null;
            row.fareBox = null;
        }
        aboveRow.distanceBox = null;
        aboveRow.fareBox = null;

        int visibleRows = visibleRows();
        // The +1 counts the "*" row, e.g. 5 tiers with 4 visible rows gives maxScroll 2.
        int maxScroll = Math.max(0, rows.size() + 1 - visibleRows);
        scroll = Math.max(0, Math.min(scroll, maxScroll));

        // Capped at 340 px, narrower on small windows so that 24 px stay free on each side.
        int tableWidth = Math.min(340, this.width - 48);
        int left = this.width / 2 - tableWidth / 2;
        int distanceWidth = 120;
        int fareWidth = 100;
        int fareX = left + distanceWidth + 24;
        int deleteX = left + tableWidth - 24;

        // Only rows in the window get boxes; the others keep only their strings.
        for (int i = 0; i < visibleRows; i++) {
            int index = scroll + i;
            int y = ROW_START_Y + i * ROW_HEIGHT;
            if (index < rows.size()) {
                FareRow row = rows.get(index);
                row.distanceBox = new EditBox(this.font, left, y, distanceWidth, 20, Component.translatable("screen.speakepieeconomy.config.distance"));
                row.distanceBox.setValue(row.distance);
                row.distanceBox.setMaxLength(12);

                row.fareBox = new EditBox(this.font, fareX, y, fareWidth, 20, Component.translatable("screen.speakepieeconomy.config.fare"));
                row.fareBox.setValue(row.fare);
                row.fareBox.setMaxLength(18);
                // The filter rejects any keystroke that would leave a string that is not a valid
                // partial fare.
                row.fareBox.setFilter(CurrencyHelper::isValidTeleStationFareTypedValue);

                addRenderableWidget(row.distanceBox);
                addRenderableWidget(row.fareBox);
                // The handler captures the row object, not its index, so it still removes the
                // right row after scrolling; it syncs first so edits in other rows survive.
                addRenderableWidget(Button.builder(Component.literal("x"), button -> {
                    syncVisibleRows();
                    rows.remove(row);
                    refreshWidgets();
                }).bounds(deleteX, y, 24, 20).build());
            } else if (index == rows.size()) {
                aboveRow.distanceBox = new EditBox(this.font, left, y, distanceWidth, 20, Component.translatable("screen.speakepieeconomy.config.above"));
                // This box shows a translated label and cannot be edited; its text is never read
                // back or saved.
                aboveRow.distanceBox.setValue(Component.translatable("screen.speakepieeconomy.config.above").getString());
                aboveRow.distanceBox.setEditable(false);

                aboveRow.fareBox = new EditBox(this.font, fareX, y, fareWidth, 20, Component.translatable("screen.speakepieeconomy.config.fare"));
                aboveRow.fareBox.setValue(aboveRow.fare);
                aboveRow.fareBox.setMaxLength(18);
                aboveRow.fareBox.setFilter(CurrencyHelper::isValidTeleStationFareTypedValue);

                addRenderableWidget(aboveRow.distanceBox);
                addRenderableWidget(aboveRow.fareBox);
            }
        }

        int bottomY = this.height - 30;
        addRenderableWidget(Button.builder(Component.literal("+"), button -> {
            syncVisibleRows();
            // The new row starts blank, and scroll jumps to the end so the new row and the "*" row
            // are visible, e.g. 3 rows after adding with 3 visible gives scroll 1.
            rows.add(new FareRow("", "", false));
            this.scroll = Math.max(0, rows.size() + 1 - visibleRows());
            refreshWidgets();
        }).bounds(this.width / 2 - 160, bottomY, 40, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> saveAndClose())
                .bounds(this.width / 2 - 108, bottomY, 96, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
                .bounds(this.width / 2 + 12, bottomY, 96, 20)
                .build());
    }

    /**
     * Entries without "=" are skipped, and the split limit of 2 keeps any further "=" inside the
     * fare. The last "*" entry sets the "*" fare; with none, the current default is kept.
     */
    private void loadRows() {
        rows.clear();
        String abovePrice = aboveRow.fare;
        for (String tier : VendingConfig.TELESTATION_FARE_TIERS.get()) {
            String[] parts = tier.split("=", 2);
            if (parts.length != 2) {
                continue;
            }
            String distance = parts[0].trim();
            String price = parts[1].trim();
            if ("*".equals(distance)) {
                abovePrice = price;
                continue;
            }
            rows.add(new FareRow(distance, price, false));
        }
        aboveRow = new FareRow("above", abovePrice, true);
    }

    /**
     * Rows that are not on screen keep their stored strings, because their boxes are null.
     */
    private void syncVisibleRows() {
        for (FareRow row : rows) {
            if (row.distanceBox != null) {
                row.distance = row.distanceBox.getValue().trim();
            }
            if (row.fareBox != null) {
                row.fare = row.fareBox.getValue().trim();
            }
        }
        if (aboveRow.fareBox != null) {
            aboveRow.fare = aboveRow.fareBox.getValue().trim();
        }
    }

    private void saveAndClose() {
        syncVisibleRows();
        List<String> values = new ArrayList<>();
        for (FareRow row : rows) {
            // A row with both fields blank is dropped; if only one is blank, the checks below
            // reject it.
            if (row.distance.isBlank() && row.fare.isBlank()) {
                continue;
            }
            // The first bad row stops the save, so nothing is written and the status message
            // explains the problem.
            if (!isPositiveNumber(row.distance)) {
                this.status = Component.translatable("screen.speakepieeconomy.config.invalid_distance").withStyle(ChatFormatting.RED);
                refreshWidgets();
                return;
            }
            if (!CurrencyHelper.isValidTeleStationFareValue(row.fare)) {
                this.status = Component.translatable("screen.speakepieeconomy.config.invalid_price").withStyle(ChatFormatting.RED);
                refreshWidgets();
                return;
            }
            // The normalized fare is written back into the row, so the box shows it if a later row
            // fails and the widgets are rebuilt.
            row.fare = CurrencyHelper.normalizeTeleStationFareInput(row.fare);
            values.add(row.distance.trim() + "=" + row.fare);
        }

        if (!CurrencyHelper.isValidTeleStationFareValue(aboveRow.fare)) {
            this.status = Component.translatable("screen.speakepieeconomy.config.invalid_price").withStyle(ChatFormatting.RED);
            refreshWidgets();
            return;
        }
        aboveRow.fare = CurrencyHelper.normalizeTeleStationFareInput(aboveRow.fare);
        // The "*" entry is always written last.
        values.add("*=" + aboveRow.fare);

        VendingConfig.TELESTATION_FARE_TIERS.set(values);
        // Setting the value alone is not enough to persist it; the spec is saved to disk
        // explicitly.
        VendingConfig.SPEC.save();
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    private boolean isPositiveNumber(String value) {
        try {
            // Requires a value strictly above zero; a blank or non-numeric string throws and
            // yields false.
            return Double.parseDouble(value.trim()) > 0;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private int visibleRows() {
        // E.g. height 240 gives (240-58-64)/26 = 4 rows; it never drops below 1.
        return Math.max(1, (this.height - ROW_START_Y - 64) / ROW_HEIGHT);
    }

    /**
     * Lists the boxes in row order, then the "*" row; rows outside the window add null entries
     * because refreshWidgets cleared their boxes.
     */
    private EditBox[] activeEditBoxes() {
        List<EditBox> boxes = new ArrayList<>();
        for (FareRow row : rows) {
            boxes.add(row.distanceBox);
            boxes.add(row.fareBox);
        }
        boxes.add(aboveRow.distanceBox);
        boxes.add(aboveRow.fareBox);
        return boxes.toArray(EditBox[]::new);
    }

    private EditBox[] fareEditBoxes() {
        List<EditBox> boxes = new ArrayList<>();
        for (FareRow row : rows) {
            boxes.add(row.fareBox);
        }
        boxes.add(aboveRow.fareBox);
        return boxes.toArray(EditBox[]::new);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (ScreenInputHelper.keyPressed(keyCode, scanCode, modifiers, activeEditBoxes())) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Fare boxes get the currency-specific character handling first; general text handling for
        // all boxes follows.
        if (ScreenInputHelper.charTypedCurrency(codePoint, modifiers, fareEditBoxes())) {
            return true;
        }
        if (ScreenInputHelper.charTyped(codePoint, modifiers, activeEditBoxes())) {
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int maxScroll = Math.max(0, rows.size() + 1 - visibleRows());
        // Each wheel event moves exactly one row whatever its magnitude; a positive scrollY moves
        // toward the top.
        int next = Math.max(0, Math.min(maxScroll, this.scroll - (int) Math.signum(scrollY)));
        if (next != this.scroll) {
            syncVisibleRows();
            this.scroll = next;
            refreshWidgets();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        LegacyScreenBackground.render(guiGraphics, this.width, this.height);
        int tableWidth = Math.min(340, this.width - 48);
        int left = this.width / 2 - tableWidth / 2;
        // 144 equals distanceWidth + 24 in refreshWidgets, so the header lines up with the fare
        // boxes.
        int fareX = left + 144;
        guiGraphics.drawCenteredString(this.font, this.title, this.width / 2, 14, 0xFFFFFF);
        guiGraphics.drawString(this.font, Component.translatable("screen.speakepieeconomy.config.distance"), left, 38, 0xE0E0E0, false);
        guiGraphics.drawString(this.font, Component.translatable("screen.speakepieeconomy.config.fare"), fareX, 38, 0xE0E0E0, false);

        int visibleRows = visibleRows();
        for (int i = 0; i < visibleRows; i++) {
            int index = this.scroll + i;
            // Using > rather than >= lets the "*" row get a stripe as well.
            if (index > this.rows.size()) {
                break;
            }
            int y = ROW_START_Y + i * ROW_HEIGHT - 2;
            guiGraphics.fill(left - 4, y, left + tableWidth, y + 24, i % 2 == 0 ? 0x44000000 : 0x22000000);
        }

        guiGraphics.drawString(this.font, this.status, left, this.height - 48, 0xFFFFFF, false);
        LegacyScreenRenderer.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        // Cancel returns without syncing or saving, so the config keeps its old tiers.
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    /**
     * The strings hold the data; the boxes exist only while the row is in the window and are null
     * otherwise.
     */
    private static class FareRow {
        private String distance;
        private String fare;
        private EditBox distanceBox;
        private EditBox fareBox;

        private FareRow(String distance, String fare, boolean above) {
            this.distance = distance;
            this.fare = fare;
        }
    }
}
