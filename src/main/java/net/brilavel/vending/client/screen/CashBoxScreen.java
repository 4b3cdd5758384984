/*
 * Shows one block's cash-box counts for one currency as a scrollable table, and in the DEFAULT box
 * lets the user edit them and send the changes to the server. init builds one count field per
 * denomination and sends a request packet. tick watches the shared CashBoxClientState slot for a
 * new snapshot object and copies its counts into the fields. render reads the same slot every
 * frame, and Apply sends a SET_COUNT packet only for rows whose value differs from that snapshot.
 * Rows are shown in reverse data order, and both index mappings do the reversal.
 */
package net.brilavel.vending.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;
import net.brilavel.vending.currency.CashDrawerProfiles;
import net.brilavel.vending.currency.CashTransactionHelper;
import net.brilavel.vending.currency.CurrencyHelper;
import net.brilavel.vending.network.CashBoxRequestPacket;

public class CashBoxScreen extends Screen {
    private static final int ROW_HEIGHT = 20;
    private static final int TABLE_WIDTH = 420;
    private static final float TABLE_TEXT_SCALE = 0.75F;
    private static final int BUTTON_Y = 30;
    /**
     * The profile and balance lines are drawn 14 and 28 pixels below STATUS_Y.
     */
    private static final int STATUS_Y = 56;
    private static final int HEADER_Y = 108;
    private static final int ROW_START_Y = 126;
    private static final int BOTTOM_MARGIN = 18;

    private final Screen parent;
    private final BlockPos pos;
    /**
     * Chooses the CashBoxClientState slot this screen reads; only DEFAULT is editable, and NOCB
     * also changes the title and the request action.
     */
    private final CashBoxClientState.Box box;
    private final CurrencyHelper.CurrencyMode mode;
    private final List<EditBox> countFields = new ArrayList<>();
    /**
     * The snapshot last copied into the fields, compared by reference in tick and applyChanges to
     * tell whether the fields hold current data.
     */
    private CashBoxClientState.Snapshot appliedSnapshot;
    /**
     * Index of the first display row shown, kept between 0 and listSize minus visibleRows by
     * clampScroll.
     */
    private int scroll;

    public CashBoxScreen(Screen parent, BlockPos pos) {
        this(parent, pos, CashBoxClientState.Box.DEFAULT, CurrencyHelper.currentMode());
    }

    public CashBoxScreen(Screen parent, BlockPos pos, CashBoxClientState.Box box) {
        this(parent, pos, box, CurrencyHelper.currentMode());
    }

    public CashBoxScreen(Screen parent, BlockPos pos, CashBoxClientState.Box box, CurrencyHelper.CurrencyMode mode) {
        super(Component.translatable("screen.speakepieeconomy.cash_box.title"));
        this.parent = parent;
        this.pos = pos;
        this.box = box;
        // A null mode falls back to DOLLAR, so later code never sees a null mode.
        this.mode = mode == null ? CurrencyHelper.CurrencyMode.DOLLAR : mode;
    }

    @Override
    protected void init() {
        // init runs again when the screen is resized, so old fields are dropped first; scroll is
        // kept but clamped again to the new height.
        countFields.clear();
        scroll = clampScroll(scroll);
        int left = tableLeft();
        List<CurrencyHelper.Denomination> denominations = CurrencyHelper.denominationsFor(mode);
        if (isEditable()) {
            for (int i = 0; i < denominations.size(); i++) {
                // Every field starts at the first row's position; refreshRowWidgets then moves
                // each field to its display row and hides the ones outside the view.
                EditBox field = new EditBox(font, left + 170, ROW_START_Y, 130, 16, Component.empty());
                field.setFilter(CashBoxScreen::isCountText);
                // Each edit reformats the text with grouping commas, so typing 12345 leaves 12,345
                // in the field.
                field.setResponder(value -> formatField(field));
                countFields.add(addRenderableWidget(field));
            }

            addRenderableWidget(Button.builder(Component.literal("Apply"), button -> applyChanges())
                    .bounds(width / 2 - 100, BUTTON_Y, 90, 20)
                    .build());
            addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                    .bounds(width / 2 + 10, BUTTON_Y, 90, 20)
                    .build());
        } else {
            // Read-only boxes get a single close button and no fields, so render draws their
            // counts as plain text.
            addRenderableWidget(Button.builder(Component.literal("OCB"), button -> onClose())
                    .bounds(width / 2 - 45, BUTTON_Y, 90, 20)
                    .build());
        }
        refreshRowWidgets();

        // Each init asks the server for fresh counts, so tick() can notice when a new snapshot
        // object arrives. Clearing the applied snapshot makes the next tick fill the new fields.
        appliedSnapshot = null;
        send(requestAction(), -1, 0L);
    }

    @Override
    public void tick() {
        CashBoxClientState.Snapshot snapshot = CashBoxClientState.snapshot(box);
        // Any update call creates a new Snapshot, even when its contents are equal, so each reply
        // refills the fields once.
        if (snapshot != appliedSnapshot) {
            appliedSnapshot = snapshot;
            // A snapshot for another block or currency still becomes the applied one, but it
            // leaves the fields unchanged.
            if (isThisBox(snapshot)) {
                for (int i = 0; i < countFields.size(); i++) {
                    // Field i holds data index i, so a missing or negative count is shown as 0.
                    countFields.get(i).setValue(formatCount(countAt(snapshot.counts(), i)));
                }
            }
            refreshRowWidgets();
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        LegacyScreenBackground.render(graphics, width, height);
        graphics.drawCenteredString(font, box == CashBoxClientState.Box.NOCB ? Component.literal("NOCB") : title, width / 2, 12, 0xFFFFFF);

        CashBoxClientState.Snapshot snapshot = CashBoxClientState.snapshot(box);
        // Counts of another block or currency are not this box's, so none are shown until the
        // reply arrives.
        long[] counts = isThisBox(snapshot) ? snapshot.counts() : new long[0];
        if (!snapshot.allowed()) {
            graphics.drawCenteredString(font, Component.literal("Owner or OP only"), width / 2, STATUS_Y, 0xFF5555);
        } else {
            graphics.drawCenteredString(font, Component.literal("Active: " + CurrencyHelper.modeName()), width / 2, STATUS_Y, 0xE0E0E0);
        }
        graphics.drawCenteredString(font, Component.literal("Profile: " + CashDrawerProfiles.nameOf(snapshot.profileDivisor())), width / 2, STATUS_Y + 14, 0xE0E0E0);
        // The balance uses the same filtered counts, so another block's or currency's counts never
        // add to it.
        long balance = CashTransactionHelper.value(mode, counts);
        graphics.drawCenteredString(font, Component.literal("Cash Box Balance: " + CurrencyHelper.format(balance, mode)), width / 2, STATUS_Y + 28, 0xFFFFAA);

        int left = tableLeft();
        drawScaled(graphics, "Denomination", left, HEADER_Y, 0xFFFFFF);
        drawScaled(graphics, "Cash Box Count", left + 170, HEADER_Y, 0xFFFFFF);

        List<CurrencyHelper.Denomination> denominations = CurrencyHelper.denominationsFor(mode);
        // With 10 denominations and scroll 0, display row 0 maps through displayToDataIndex to
        // data index 9, so the table lists the data in reverse.
        for (int visible = 0; visible < visibleRows() && scroll + visible < denominations.size(); visible++) {
            int i = displayToDataIndex(scroll + visible);
            int y = ROW_START_Y + visible * ROW_HEIGHT;
            graphics.fill(left - 6, y - 2, left + TABLE_WIDTH - 14, y + 18, visible % 2 == 0 ? 0x44000000 : 0x22000000);
            drawScaled(graphics, CurrencyHelper.formatDenomination(denominations.get(i).units(), mode), left, y + 5, 0xE0E0E0);
            // In an editable box the fields show the counts, so only read-only boxes draw them
            // here.
            if (!isEditable()) {
                drawScaled(graphics, formatCount(countAt(counts, i)), left + 170, y + 5, 0xE0E0E0);
            }
        }

        renderScrollBar(graphics, left + TABLE_WIDTH - 8, ROW_START_Y, listSize(), visibleRows());
        LegacyScreenRenderer.renderWidgets(this, graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only the sign of the wheel delta is used, so one notch moves one row, and a positive
        // scrollY lowers scroll. When the list cannot move further, the event goes to the parent
        // class.
        return scrollBy((int) -Math.signum(scrollY)) || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one instead of closing every screen.
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    private void applyChanges() {
        CashBoxClientState.Snapshot snapshot = CashBoxClientState.snapshot(box);
        // Until the fields hold this block's counts, their blanks would read as 0, so nothing is
        // sent.
        if (snapshot != appliedSnapshot || !isThisBox(snapshot)) {
            return;
        }
        // Unchanged rows are skipped, and each changed row sends its own SET_COUNT packet with its
        // data index and parsed count.
        for (int i = 0; i < countFields.size(); i++) {
            // A blank field parses as 0, so clearing a row and pressing Apply requests a count of
            // 0.
            long requested = parseCount(countFields.get(i).getValue());
            long current = countAt(snapshot.counts(), i);
            if (requested != current) {
                send(CashBoxRequestPacket.Action.SET_COUNT, i, requested);
            }
        }
    }

    private void send(CashBoxRequestPacket.Action action, int denominationIndex, long count) {
        // Every packet carries this screen's block position; requests that are not about one
        // denomination pass -1 and 0.
        PacketDistributor.sendToServer(new CashBoxRequestPacket(pos, action, denominationIndex, count));
    }

    private boolean isThisBox(CashBoxClientState.Snapshot snapshot) {
        // Counts are trusted only when both the block position and the currency mode match this
        // screen.
        return snapshot.pos().equals(pos) && snapshot.mode() == mode;
    }

    private boolean isEditable() {
        return box == CashBoxClientState.Box.DEFAULT;
    }

    private CashBoxRequestPacket.Action requestAction() {
        return box == CashBoxClientState.Box.NOCB
                ? CashBoxRequestPacket.Action.REQUEST_NOCB
                : CashBoxRequestPacket.Action.REQUEST;
    }

    private int tableLeft() {
        // Centres the table but keeps an 18-pixel margin. At width 400 the centred left edge is
        // -10 and the right-aligned one is -38; the minimum is -38, and the outer max raises it to
        // 18.
        return Math.max(18, Math.min(width / 2 - TABLE_WIDTH / 2, width - TABLE_WIDTH - 18));
    }

    private int visibleRows() {
        // Counts the rows that fit between the first row and the bottom margin, at least 1; a
        // height of 240 gives (240 - 126 - 18) / 20 = 4.
        return Math.max(1, (height - ROW_START_Y - BOTTOM_MARGIN) / ROW_HEIGHT);
    }

    private int listSize() {
        return CurrencyHelper.denominationsFor(mode).size();
    }

    private int clampScroll(int value) {
        // When every row fits, the upper bound is 0, so scroll stays at 0.
        return Math.max(0, Math.min(Math.max(0, listSize() - visibleRows()), value));
    }

    private boolean scrollBy(int delta) {
        int next = clampScroll(scroll + delta);
        if (next == scroll) {
            // Returning false lets mouseScrolled pass the event to the parent class.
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
        int visibleRows = visibleRows();
        for (int i = 0; i < countFields.size(); i++) {
            EditBox field = countFields.get(i);
            // Fields are stored by data index, so the reverse mapping finds the display row; with
            // 10 denominations field 9 is display row 0.
            int visibleIndex = dataToDisplayIndex(i) - scroll;
            boolean visible = visibleIndex >= 0 && visibleIndex < visibleRows;
            field.visible = visible;
            field.active = visible;
            field.setX(left + 170);
            // Hidden fields still get a position, which may lie above or below the table, but they
            // are neither drawn nor active.
            field.setY(ROW_START_Y + visibleIndex * ROW_HEIGHT);
        }
    }

    private int displayToDataIndex(int displayIndex) {
        // Display index 0 maps to the last data index. Indexes past the end give a negative value,
        // which Math.max turns into 0.
        return Math.max(0, listSize() - 1 - displayIndex);
    }

    private int dataToDisplayIndex(int dataIndex) {
        // The same formula reverses in the other direction, so the two mappings undo each other
        // for indexes within the list.
        return Math.max(0, listSize() - 1 - dataIndex);
    }

    private void drawScaled(GuiGraphics graphics, String text, int x, int y, int color) {
        graphics.pose().pushPose();
        graphics.pose().scale(TABLE_TEXT_SCALE, TABLE_TEXT_SCALE, 1.0F);
        // The pose scales the coordinates too, so they are divided by the scale to land at the
        // unscaled position; x 100 at 0.75 is passed as 133.
        graphics.drawString(font, text, Math.round(x / TABLE_TEXT_SCALE), Math.round(y / TABLE_TEXT_SCALE), color, false);
        graphics.pose().popPose();
    }

    private void renderScrollBar(GuiGraphics graphics, int x, int y, int rows, int visibleRows) {
        // The track covers the visible rows and is at least one row high.
        int trackHeight = Math.max(ROW_HEIGHT, visibleRows * ROW_HEIGHT);
        graphics.fill(x, y, x + 4, y + trackHeight, 0x66000000);
        // When every row fits, the whole track is drawn grey and no knob is drawn.
        if (rows <= visibleRows) {
            graphics.fill(x, y, x + 4, y + trackHeight, 0xAA808080);
            return;
        }
        // The knob is sized by the visible share of rows, at least 12 pixels; 4 of 10 rows on an
        // 80-pixel track gives 32.
        int knobHeight = Math.max(12, trackHeight * visibleRows / rows);
        // The knob moves over the free track in proportion to scroll; scroll 3 of a maximum of 6
        // puts it (80 - 32) * 3 / 6 = 24 pixels below the top.
        int knobY = y + (trackHeight - knobHeight) * scroll / Math.max(1, rows - visibleRows);
        graphics.fill(x, knobY, x + 4, knobY + knobHeight, 0xFFFFFFFF);
    }

    private static long countAt(long[] counts, int index) {
        // A null array or an index out of range reads as 0, and negative counts are raised to 0.
        if (counts == null || index < 0 || index >= counts.length) {
            return 0L;
        }
        return Math.max(0L, counts[index]);
    }

    private static String formatCount(long count) {
        // Locale.ROOT groups digits with commas, which are the characters parseCount strips.
        return String.format(Locale.ROOT, "%,d", Math.max(0L, count));
    }

    private static boolean isCountText(String text) {
        // Only blank text or digits and commas pass, so signs and letters are rejected as they are
        // typed.
        return text.isBlank() || text.matches("[0-9,]+");
    }

    private static void formatField(EditBox field) {
        String text = field.getValue();
        // Blank text is left alone so the user can clear a field; it parses as 0.
        if (text.isBlank()) {
            return;
        }
        String formatted = formatCount(parseCount(text));
        // Rewriting only when the text differs means a second pass over already formatted text
        // changes nothing.
        if (!text.equals(formatted)) {
            field.setValue(formatted);
            // Added or removed commas shift positions, so the cursor is moved to the end.
            field.setCursorPosition(formatted.length());
        }
    }

    private static long parseCount(String text) {
        try {
            // Commas are removed before parsing. Text that overflows a long throws and is capped,
            // and negative results are clamped to 0.
            return Math.max(0L, Long.parseLong(text.replace(",", "").trim()));
        } catch (NumberFormatException ignored) {
            // Text made only of commas or spaces also ends up here and reads as 0.
            return text.replace(",", "").isBlank() ? 0L : Long.MAX_VALUE;
        }
    }
}
