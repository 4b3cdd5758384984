/*
 * Client screen for a teleport-station menu that lists the menu's destinations filtered by the
 * search box and sorted by name, five per page. Five fixed buttons are reused for every page, and
 * renderLabels draws the fare and name text over them. Clicking a button sends the destination's
 * index in the menu's own list to the server as a container button click. Rows are cached by
 * search text and rebuilt only when that text changes. Each tick clamps the page and refreshes the
 * button states from the inserted amount. The screen also opens a cash box screen and, when the
 * current station name is clicked, a rename screen.
 */
package net.brilavel.vending.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.brilavel.vending.currency.CurrencyHelper;
import net.brilavel.vending.menu.TeleStationMenu;

public class TeleStationScreen extends AbstractContainerScreen<TeleStationMenu> {
    private static final int SEARCH_BG = 0xE6000000;
    private static final int ROW_BG = 0xCC777777;
    private static final int ROW_BG_DISABLED = 0x99111111;
    private static final int ROW_BORDER = 0xFF000000;
    private static final int SLOT = 0xFFC3CC96;
    private static final int SLOT_LIGHT = 0xFFE6E6E6;
    private static final int SLOT_DARK = 0xFF373737;

    private static final int DESTINATION_X = 18;
    private static final int DESTINATION_Y = 74;
    private static final int DESTINATION_W = 240;
    private static final int DESTINATION_H = 16;
    private static final int ROW_STEP = 18;

    /**
     * Built once in init and reused for every page; their labels are empty because the row text
     * comes from renderLabels.
     */
    private final List<Button> destinationButtons = new ArrayList<>();
    private EditBox searchBox;
    private Button previousButton;
    private Button cashBoxButton;
    private Button nextButton;
    private Button machineCurrencyButton;
    private List<Row> cachedRows = List.of();
    /**
     * Starts null, so the first rows() call always builds the cache.
     */
    private String cachedSearch;
    /**
     * Zero-based page; the Next button may push it past the last page, and refreshRows pulls it
     * back.
     */
    private int page;

    public TeleStationScreen(TeleStationMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 276;
        this.imageHeight = 250 + 20;
        this.inventoryLabelX = 58;
        this.inventoryLabelY = 0;
    }

    @Override
    protected void init() {
        super.init();
        // Drawn without a border on top of the dark strip that renderBg fills at topPos+50.
        this.searchBox = new EditBox(this.font, this.leftPos + 22, this.topPos + 55, 232, 16, Component.literal("Search"));
        this.searchBox.setHint(Component.literal("Search"));
        this.searchBox.setTextColor(0xFFFFFF);
        this.searchBox.setTextColorUneditable(0xAAAAAA);
        this.searchBox.setBordered(false);
        addRenderableWidget(this.searchBox);

        destinationButtons.clear();
        for (int i = 0; i < 5; i++) {
            // Each handler captures its own visible slot number, 0 to 4.
            final int row = i;
            Button button = addRenderableWidget(Button.builder(Component.empty(), b -> clickDestination(row))
                    .bounds(this.leftPos + DESTINATION_X, this.topPos + DESTINATION_Y + i * ROW_STEP, DESTINATION_W, DESTINATION_H)
                    .build());
            destinationButtons.add(button);
        }

        previousButton = addRenderableWidget(Button.builder(Component.literal("Previous"), button -> {
            page = Math.max(0, page - 1);
            refreshRows();
        }).bounds(this.leftPos + 18, this.topPos + 168, 78, 18).build());

        cashBoxButton = addRenderableWidget(Button.builder(Component.literal("Cash Box"), button -> {
            if (minecraft != null) {
                // The cash box screen receives this screen as its parent, along with the station
                // position and the menu's currency mode.
                minecraft.setScreen(new CashBoxScreen(this, menu.getStationPos(), CashBoxClientState.Box.DEFAULT, menu.currencyMode()));
            }
        }).bounds(this.leftPos + 99, this.topPos + 168, 78, 18).build());

        machineCurrencyButton = addRenderableWidget(Button.builder(Component.empty(), button -> {
            if (minecraft != null && minecraft.gameMode != null) {
                // Button id the menu handles as "cycle machine currency"
                minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, TeleStationMenu.CURRENCY_BUTTON_ID);
            }
        }).bounds(this.leftPos + 210, this.topPos + 20, 54, 18).build());

        nextButton = addRenderableWidget(Button.builder(Component.literal("Next"), button -> {
            page++;
            refreshRows();
        }).bounds(this.leftPos + 180, this.topPos + 168, 78, 18).build());

        refreshRows();
        machineCurrencyButton.visible = menu.isUnlistedMode();
        // The currency button is visible only in unlisted mode, and active only when the menu
        // allows a change and no money is inserted.
        machineCurrencyButton.active = machineCurrencyButton.visible && menu.canChangeMachineCurrency() && menu.getInsertedUnits() == 0L;
        machineCurrencyButton.setMessage(Component.literal(menu.currencyMode().name()));
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        String search = searchText();
        // Checked every tick so that typing re-filters, while the row states still refresh as the
        // inserted amount changes.
        if (!search.equals(cachedSearch)) {
            rebuildRows(search);
        }
        refreshRows();
        machineCurrencyButton.visible = menu.isUnlistedMode();
        machineCurrencyButton.active = machineCurrencyButton.visible && menu.canChangeMachineCurrency() && menu.getInsertedUnits() == 0L;
        machineCurrencyButton.setMessage(Component.literal(menu.currencyMode().name()));
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        LegacyScreenBackground.render(guiGraphics, this.width, this.height);
        renderBg(guiGraphics, partialTick, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        guiGraphics.fill(
                this.leftPos + 18,
                this.topPos + 50,
                this.leftPos + 18 + 240,
                this.topPos + 50 + 20,
                SEARCH_BG);
        drawDestinationRows(guiGraphics);

        drawSlot(guiGraphics, TeleStationMenu.CASH_SLOT_X, TeleStationMenu.CASH_SLOT_Y, SLOT);
        drawSlotGrid(guiGraphics, TeleStationMenu.PLAYER_SLOT_X, TeleStationMenu.PLAYER_INV_Y, 9, 3);
        drawSlotGrid(guiGraphics, TeleStationMenu.PLAYER_SLOT_X, TeleStationMenu.HOTBAR_Y, 9, 1);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        String label = "Current Location: ";
        int labelWidth = this.font.width(label);
        // The name is cut to fit beside the label with a 20 px margin; label and name are then
        // centered as one unit.
        String name = this.font.plainSubstrByWidth(menu.getCurrentName(), imageWidth - labelWidth - 20);
        int titleX = (imageWidth - labelWidth - this.font.width(name)) / 2;
        guiGraphics.drawString(this.font, label, titleX, 4, 0xFFFF55, false);
        guiGraphics.drawString(this.font, name, titleX + labelWidth, 4, 0xFFFFFF, false);
        // renderLabels draws relative to the GUI origin, so these x and y values have no leftPos
        // or topPos added.
        guiGraphics.drawString(this.font, "Amount: " + CurrencyHelper.format(menu.getInsertedUnits(), menu.currencyMode()), 104, 22, 0xFFFFFF, false);
        guiGraphics.drawCenteredString(this.font, "Select your destination:", imageWidth / 2, 34, 0xFFFFFF);

        List<Row> rows = rows();
        int start = page * 5;
        for (int i = 0; i < 5; i++) {
            int rowIndex = start + i;
            if (rowIndex >= rows.size()) {
                continue;
            }
            Row row = rows.get(rowIndex);
            int y = DESTINATION_Y + 4 + i * ROW_STEP;
            // The fare shows red when it exceeds the inserted amount, e.g. a fare of 5 units with
            // 3 inserted.
            int fareColor = row.destination().fareUnits() <= menu.getInsertedUnits() ? 0xFFFFFF : 0xAA0000;
            guiGraphics.drawString(this.font, CurrencyHelper.format(row.destination().fareUnits(), menu.currencyMode()), 24, y, fareColor, false);
            String destinationName = this.font.plainSubstrByWidth(row.destination().name(), 176);
            guiGraphics.drawCenteredString(this.font, destinationName, imageWidth / 2, y, 0xFFFFFF);
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (ScreenInputHelper.keyPressed(keyCode, scanCode, modifiers, searchBox)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (ScreenInputHelper.charTyped(codePoint, modifiers, searchBox)) {
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only a left click on the current name opens the rename screen; any other click goes to
        // the container screen.
        if (button == 0 && clickedCurrentName(mouseX, mouseY) && minecraft != null) {
            minecraft.setScreen(new TeleStationNameScreen(menu.getStationPos(), menu.getCurrentName()));
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void refreshRows() {
        List<Row> rows = rows();
        // E.g. 11 rows gives (10)/5 = 2, i.e. pages 0 to 2; with no rows, Java division gives 0.
        int maxPage = Math.max(0, (rows.size() - 1) / 5);
        if (page > maxPage) {
            page = maxPage;
        }
        int start = page * 5;
        for (int i = 0; i < destinationButtons.size(); i++) {
            int rowIndex = start + i;
            Button button = destinationButtons.get(i);
            if (rowIndex >= rows.size()) {
                button.visible = false;
            } else {
                Row row = rows.get(rowIndex);
                button.visible = true;
                // The button is disabled when canTravel fails, matching the darker fill from
                // drawDestinationRows.
                button.active = canTravel(row.destination());
                button.setMessage(Component.empty());
            }
        }
        previousButton.active = page > 0;
        cashBoxButton.active = true;
        nextButton.active = page < maxPage;
    }

    private void clickDestination(int visibleRow) {
        List<Row> rows = rows();
        // Maps the visible slot into the filtered, sorted list, but sends sourceIndex, so the
        // server gets the position in its unfiltered list whatever the sort order.
        int rowIndex = page * 5 + visibleRow;
        if (rowIndex < rows.size() && minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, rows.get(rowIndex).sourceIndex());
        }
    }

    private List<Row> rows() {
        String search = searchText();
        if (!search.equals(cachedSearch)) {
            rebuildRows(search);
        }
        return cachedRows;
    }

    private String searchText() {
        // Lowercased with Locale.ROOT, like the names in rebuildRows, so matching ignores case the
        // same way on any system locale.
        return searchBox == null ? "" : searchBox.getValue().toLowerCase(Locale.ROOT);
    }

    private void rebuildRows(String search) {
        List<Row> rows = new ArrayList<>();
        List<TeleStationMenu.Destination> destinations = menu.getDestinations();
        for (int i = 0; i < destinations.size(); i++) {
            TeleStationMenu.Destination destination = destinations.get(i);
            // A blank search keeps every destination.
            if (search.isBlank() || destination.name().toLowerCase(Locale.ROOT).contains(search)) {
                rows.add(new Row(i, destination));
            }
        }
        // The sort is stable, so destinations with equal names keep the menu's order.
        rows.sort(Comparator.comparing(row -> row.destination().name().toLowerCase(Locale.ROOT)));
        this.cachedRows = rows;
        this.cachedSearch = search;
    }

    private void drawSlotGrid(GuiGraphics guiGraphics, int x, int y, int columns, int rows) {
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                drawSlot(guiGraphics, x + column * 18, y + row * 18, 0xFF8F8F8F);
            }
        }
    }

    private void drawSlot(GuiGraphics guiGraphics, int x, int y, int fillColor) {
        // Moving back one pixel lets the 16 px item area start at the menu's slot coordinate,
        // framed by an 18 px square.
        int left = this.leftPos + x - 1;
        int top = this.topPos + y - 1;
        guiGraphics.fill(left, top, left + 18, top + 18, SLOT_LIGHT);
        // Dark strips on the top and left inner edges, then a 15 px fill from left+2 to left+17,
        // leave the light colour visible on the right and bottom.
        guiGraphics.fill(left + 1, top + 1, left + 18, top + 2, SLOT_DARK);
        guiGraphics.fill(left + 1, top + 1, left + 2, top + 18, SLOT_DARK);
        guiGraphics.fill(left + 2, top + 2, left + 17, top + 17, fillColor);
    }

    private void drawDestinationRows(GuiGraphics guiGraphics) {
        List<Row> rows = rows();
        int start = page * 5;
        for (int i = 0; i < 5; i++) {
            int rowIndex = start + i;
            int left = this.leftPos + DESTINATION_X;
            int top = this.topPos + DESTINATION_Y + i * ROW_STEP;
            // Slots on a partly filled page are drawn with the disabled fill.
            int fill = rowIndex < rows.size() && canTravel(rows.get(rowIndex).destination()) ? ROW_BG : ROW_BG_DISABLED;
            guiGraphics.fill(left - 2, top - 2, left + DESTINATION_W + 2, top + DESTINATION_H + 2, ROW_BORDER);
            guiGraphics.fill(left, top, left + DESTINATION_W, top + DESTINATION_H, fill);
        }
    }

    private boolean canTravel(TeleStationMenu.Destination destination) {
        // Creative players can pick any destination; everyone else needs an inserted amount at
        // least equal to the fare.
        return (minecraft != null && minecraft.player != null && minecraft.player.isCreative()) || destination.fareUnits() <= menu.getInsertedUnits();
    }

    private boolean clickedCurrentName(double mouseX, double mouseY) {
        String label = "Current Location: ";
        int labelWidth = this.font.width(label);
        String name = this.font.plainSubstrByWidth(menu.getCurrentName(), imageWidth - labelWidth - 20);
        // Same layout math as renderLabels, plus leftPos and topPos because mouse coordinates are
        // screen-relative; the two must change together.
        int titleX = this.leftPos + (imageWidth - labelWidth - this.font.width(name)) / 2;
        int nameLeft = titleX + labelWidth;
        int nameRight = nameLeft + this.font.width(name);
        int nameTop = this.topPos + 4;
        // The clickable area is the width of the name and 12 px tall, starting at the label's top.
        return mouseX >= nameLeft && mouseX <= nameRight && mouseY >= nameTop && mouseY <= nameTop + 12;
    }

    /**
     * Pairs a destination with its index in menu.getDestinations(), which is the id that
     * clickDestination sends.
     */
    private record Row(int sourceIndex, TeleStationMenu.Destination destination) {
    }
}
