/*
 * Client-side screen for the vending machine menu. It draws a flat panel holding the two machine
 * slots, a 9x7 stock grid and the player inventory, plus, for the owner, a translucent side panel
 * on the left with price entry, cash box and currency controls. Plain buttons reach the menu as
 * inventory button clicks with numeric ids, while prices, scroll trades and cash box requests go
 * to the server as packets. A local backendUiMode flag picks which controls, labels and highlights
 * show. containerTick reconciles that flag with the menu's synced backend mode every tick and then
 * reapplies widget visibility.
 */
package net.brilavel.vending.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.brilavel.vending.currency.CurrencyHelper;
import net.brilavel.vending.menu.VendingMachineMenu;
import net.brilavel.vending.network.CashBoxRequestPacket;
import net.brilavel.vending.network.ScrollTradePacket;
import net.brilavel.vending.network.SetSlotPricePacket;

public class VendingMachineScreen extends AbstractContainerScreen<VendingMachineMenu> {
    private static final int PANEL = 0xFFC6C6C6;
    private static final int PANEL_DARK = 0xFF555555;
    /**
     * The backend colors use alpha 0xE0 instead of 0xFF, so the side panel is slightly see-through
     * while the main panel is opaque.
     */
    private static final int BACKEND_PANEL = 0xE0C6C6C6;
    private static final int BACKEND_PANEL_DARK = 0xE0555555;
    private static final int SLOT = 0xFF8F8F8F;
    private static final int CASH_SLOT = 0xFFC3CC96;
    private static final int SLOT_LIGHT = 0xFFE6E6E6;
    private static final int SLOT_DARK = 0xFF373737;
    private static final int SELECTED_BLUE = 0xFF2D7DFF;
    private static final int ERROR_RED = 0xFFFF3030;

    private Button infiniteStockButton;
    private Button backendButton;
    private Button collectButton;
    private Button savePriceButton;
    private Button sellButton;
    private Button machineCurrencyButton;
    private EditBox priceBox;
    /**
     * Index into the 63-slot stock grid (0 to 62), or -1 when nothing is picked; it gates the Set
     * Price button and the blue highlight.
     */
    private int selectedStockSlot = -1;
    /**
     * Local toggle flipped when the Backend button is clicked; it is read only through
     * isBackendUiMode, which also requires ownership.
     */
    private boolean backendUiMode;
    /**
     * Menu backend mode as last seen by init or containerTick, used to detect when the menu's mode
     * changes.
     */
    private boolean syncedBackendMode;

    public VendingMachineScreen(VendingMachineMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // 274 pixels tall fits the hotbar row at y 244 plus its 18-pixel slot and the 4-pixel
        // border.
        this.imageWidth = 208;
        this.imageHeight = 274;
        this.inventoryLabelX = 19;
        this.titleLabelY = 6;
        this.inventoryLabelY = 174;
    }

    @Override
    protected void init() {
        super.init();
        // Recording the starting menu mode here means the first tick does not see a change and
        // override the initial flag.
        this.backendUiMode = this.menu.isOwner() && this.menu.isBackendMode();
        this.syncedBackendMode = this.menu.isBackendMode();
        // Menu button ids: 0 done, 1 infinite stock, 3 backend toggle, 4 sell, 5 machine currency
        this.addRenderableWidget(Button.builder(Component.literal("Done"), button -> {
            if (this.minecraft != null && this.minecraft.gameMode != null) {
                this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 0);
            }
        }).bounds(this.leftPos + 160, this.topPos + 5, 39, 15).build());
        this.sellButton = this.addRenderableWidget(Button.builder(Component.literal("SELL"), button -> {
            if (this.minecraft != null && this.minecraft.gameMode != null) {
                this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 4);
            }
        }).bounds(this.leftPos + 160, this.topPos + 28, 39, 15).build());
        // The infinite stock button exists only if the player is in creative mode when the screen
        // opens; otherwise the field stays null, and later code checks for that.
        if (this.minecraft != null && this.minecraft.player != null && this.minecraft.player.isCreative()) {
            this.infiniteStockButton = this.addRenderableWidget(Button.builder(this.infiniteStockText(), button -> {
                if (this.minecraft.gameMode != null) {
                    this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 1);
                }
            }).bounds(this.leftPos - 94, this.topPos + 28, 82, 18).build());
        }
        this.backendButton = this.addRenderableWidget(Button.builder(this.backendText(), button -> {
            if (this.minecraft != null && this.minecraft.gameMode != null) {
                this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 3);
            }
            // The flag flips even if the click could not be sent, and containerTick overrides it
            // whenever the menu's own backend mode changes.
            this.backendUiMode = !this.backendUiMode;
        }).bounds(this.leftPos - 94, this.topPos + 4, 82, 20).build());
        // A negative x offset places the box inside the left backend panel rather than in the main
        // image.
        this.priceBox = new EditBox(this.font, this.leftPos - 84, this.topPos + 54, 72, 18, Component.literal("Price"));
        this.priceBox.setHint(Component.literal(CurrencyHelper.inputHint(this.menu.currencyMode())));
        // The filter checks each candidate text against the current currency mode, so an edit that
        // CurrencyHelper rejects never reaches the box.
        this.priceBox.setFilter(value -> CurrencyHelper.isValidTypedValue(value, this.menu.currencyMode()));
        this.addRenderableWidget(this.priceBox);
        this.savePriceButton = this.addRenderableWidget(Button.builder(Component.literal("Set Price"), button -> this.saveSelectedPrice())
                .bounds(this.leftPos - 94, this.topPos + 76, 82, 18)
                .build());
        this.collectButton = this.addRenderableWidget(Button.builder(Component.literal("Withdraw"), button -> {
            // With infinite stock, the cash box screen opens locally with this screen as its
            // parent. Otherwise a request packet asks the server to open the owner's cash box.
            if (this.menu.isInfiniteStock()) {
                if (this.minecraft != null) {
                    this.minecraft.setScreen(new CashBoxScreen(this, this.menu.getBlockPos(), CashBoxClientState.Box.DEFAULT, this.menu.currencyMode()));
                }
            } else {
                PacketDistributor.sendToServer(new CashBoxRequestPacket(this.menu.getBlockPos(), CashBoxRequestPacket.Action.OPEN_OWNER, -1, 0L));
            }
        }).bounds(this.leftPos - 94, this.topPos + 130, 82, 20).build());
        // Starts with no label; updateControlVisibility fills in the currency mode name.
        this.machineCurrencyButton = this.addRenderableWidget(Button.builder(Component.empty(), button -> {
            if (this.minecraft != null && this.minecraft.gameMode != null) {
                this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 5);
            }
        }).bounds(this.leftPos - 94, this.topPos + 154, 82, 20).build());
        // Applying visibility right away keeps the first frame consistent with ownership and mode,
        // without waiting for a tick.
        this.updateControlVisibility();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        boolean owner = this.menu.isOwner();
        // The client flag is forced off when ownership is lost. It follows the menu whenever the
        // menu's backend mode changes, so server state wins over a stale local toggle.
        if (!owner) {
            this.backendUiMode = false;
        } else if (this.menu.isBackendMode() != this.syncedBackendMode) {
            this.backendUiMode = this.menu.isBackendMode();
        }
        // Updating the record after the comparison means a menu change is applied once. Example:
        // the menu stays false, the user clicks to make the local flag true, the menu and the
        // record still match, so the local true stands.
        this.syncedBackendMode = this.menu.isBackendMode();
        // Refreshed each tick because the menu's infinite stock state can change while the screen
        // is open.
        if (this.infiniteStockButton != null) {
            this.infiniteStockButton.setMessage(this.infiniteStockText());
        }
        this.updateControlVisibility();
    }

    /**
     * Recomputes every widget's label, visibility and active state from the current flags;
     * containerTick calls it each tick, so widget state needs no other bookkeeping.
     */
    private void updateControlVisibility() {
        boolean owner = this.menu.isOwner();
        boolean backend = this.isBackendUiMode();
        if (this.backendButton != null) {
            this.backendButton.setMessage(this.backendText());
            this.backendButton.visible = owner;
            this.backendButton.active = owner;
        }
        if (this.priceBox != null) {
            this.priceBox.setHint(Component.literal(CurrencyHelper.inputHint(this.menu.currencyMode())));
            this.priceBox.visible = owner && backend;
            // backend is already false for non-owners, because isBackendUiMode requires ownership,
            // so active and editable match visibility in practice.
            this.priceBox.active = backend;
            this.priceBox.setEditable(backend);
        }
        if (this.machineCurrencyButton != null) {
            // The currency button appears only while the menu reports unlisted mode, on top of the
            // backend and owner conditions.
            this.machineCurrencyButton.visible = owner && backend && this.menu.isUnlistedMode();
            this.machineCurrencyButton.active = this.machineCurrencyButton.visible;
            this.machineCurrencyButton.setMessage(Component.literal(this.menu.currencyMode().name()));
        }
        if (this.savePriceButton != null) {
            this.savePriceButton.visible = owner && backend;
            // Set Price stays disabled until a stock slot has been selected in backend mode.
            this.savePriceButton.active = backend && this.selectedStockSlot >= 0;
        }
        if (this.collectButton != null) {
            // The label is overwritten to Cash Box on every update, replacing the Withdraw text
            // given at creation.
            this.collectButton.setMessage(Component.literal("Cash Box"));
            this.collectButton.visible = owner && backend;
            this.collectButton.active = owner && backend;
        }
        if (this.sellButton != null) {
            this.sellButton.visible = !backend;
            // In shop view SELL is visible but clickable only when the menu reports an item to
            // sell.
            this.sellButton.active = !backend && this.menu.hasSellItem();
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // super draws the background, slots, items and widgets first; the highlight, status banner
        // and tooltip are drawn after so they sit on top.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        this.drawSelectedStockSlot(guiGraphics);
        this.renderStatus(guiGraphics);
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        if (this.isBackendUiMode()) {
            this.drawBackendPanel(guiGraphics);
        }
        // Two nested fills give a 4-pixel dark border around the light panel.
        guiGraphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, PANEL_DARK);
        guiGraphics.fill(this.leftPos + 4, this.topPos + 4, this.leftPos + this.imageWidth - 4, this.topPos + this.imageHeight - 4, PANEL);

        // Coordinates are relative to the image. The tinted cash slot at (8,18) and the slot at
        // (30,18) are the two machine slots ahead of the stock grid.
        this.drawSlot(guiGraphics, 8, 18, CASH_SLOT);
        this.drawSlot(guiGraphics, 30, 18);
        // 9 columns by 7 rows makes the 63 stock slots that stockSlotFrom and
        // drawSelectedStockSlot assume, starting at (19,50).
        this.drawSlotGrid(guiGraphics, 19, 50, 9, 7);
        this.drawSlotGrid(guiGraphics, 19, 186, 9, 3);
        this.drawSlotGrid(guiGraphics, 19, 244, 9, 1);

    }

    private void drawBackendPanel(GuiGraphics guiGraphics) {
        // Spans from 102 to 4 pixels left of the image, and from 4 pixels above it to 184 pixels
        // below its top; isInsideBackendArea tests almost the same rectangle.
        int left = this.leftPos - 102;
        int top = this.topPos - 4;
        int right = this.leftPos - 4;
        int bottom = this.topPos + 184;
        guiGraphics.fill(left, top, right, bottom, BACKEND_PANEL_DARK);
        guiGraphics.fill(left + 4, top + 4, right - 4, bottom - 4, BACKEND_PANEL);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Label drawing uses coordinates relative to the image's top-left, so negative x values
        // below land in the left side panel.
        guiGraphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, 0x404040, false);
        if (!this.isBackendUiMode()) {
            this.drawSmallLabel(guiGraphics, this.menu.getCashText(), 56, 16);
        }
        if (!this.isBackendUiMode()) {
            this.drawSmallLabel(guiGraphics, this.menu.getRemainText(), 56, 25);
            this.drawSmallLabel(guiGraphics, this.menu.getPayoutText(), 56, 34);
            if (this.menu.hasSellItem()) {
                // The menu's sell slot is 0-based and shown 1-based; a negative value shows a
                // prompt instead.
                String sellTargetText = this.menu.selectedSellSlot() >= 0
                        ? "Sell To: Slot " + (this.menu.selectedSellSlot() + 1)
                        : "Sell To: Select stocked slot";
                this.drawSmallLabel(guiGraphics, Component.literal(sellTargetText), 19, 43);
            }
        }
        guiGraphics.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0x404040, false);
        if (this.isBackendUiMode()) {
            // In backend mode these labels replace the shop's cash, remaining and payout readouts.
            guiGraphics.drawString(this.font, Component.literal("Insert Balance"), 54, 38, 0xAA0000, false);
            guiGraphics.drawString(this.font, Component.literal("Slot Price"), -94, 42, 0x404040, false);
            String selected = this.selectedStockSlot < 0 ? "Select stock" : "Slot " + (this.selectedStockSlot + 1);
            guiGraphics.drawString(this.font, Component.literal(selected), -94, 98, 0x404040, false);
        }
    }

    private void drawSmallLabel(GuiGraphics guiGraphics, Component text, int x, int y) {
        // Drawing under a 0.65 scale shrinks the text, so the target position is divided by the
        // scale to land where intended. Example: x 56 becomes (int)86.15 = 86, and 86 * 0.65 is
        // about 55.9.
        float scale = 0.65F;
        guiGraphics.pose().pushPose();
        guiGraphics.pose().scale(scale, scale, 1.0F);
        guiGraphics.drawString(this.font, text, (int) (x / scale), (int) (y / scale), 0x404040, false);
        guiGraphics.pose().popPose();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // When the helper reports the key handled for the price box, the default container
        // handling, such as closing on the inventory key, is skipped.
        if (ScreenInputHelper.keyPressed(keyCode, scanCode, modifiers, this.priceBox)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // The currency-specific handler is tried before the generic one; the first to return true
        // ends handling.
        if (ScreenInputHelper.charTypedCurrency(codePoint, modifiers, this.priceBox)) {
            return true;
        }
        if (ScreenInputHelper.charTyped(codePoint, modifiers, this.priceBox)) {
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // In backend mode a left click on a stock slot only selects it and is consumed, so no item
        // moves.
        if (this.isBackendUiMode() && button == 0 && this.hoveredSlot != null) {
            int stockSlot = this.stockSlotFrom(this.hoveredSlot);
            if (stockSlot >= 0) {
                this.selectStockSlot(stockSlot);
                return true;
            }
        }
        boolean clicked = super.mouseClicked(mouseX, mouseY, button);
        // Other buttons still perform the normal slot click, then also select the stock slot under
        // the cursor.
        if (this.isBackendUiMode() && this.hoveredSlot != null) {
            int stockSlot = this.stockSlotFrom(this.hoveredSlot);
            if (stockSlot >= 0) {
                this.selectStockSlot(stockSlot);
            }
        }
        return clicked;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (this.hoveredSlot != null && !this.isBackendUiMode()) {
            // Any menu slot from index 2 up qualifies, including player inventory slots; the
            // packet carries the menu index and whether the wheel moved down (negative scrollY).
            int menuSlot = this.menu.slots.indexOf(this.hoveredSlot);
            if (menuSlot >= 2 && menuSlot < this.menu.slots.size()) {
                PacketDistributor.sendToServer(new ScrollTradePacket(menuSlot, scrollY < 0.0));
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int guiLeft, int guiTop, int mouseButton) {
        // Clicks in the side panel count as inside the GUI, so the container does not treat them
        // as clicks outside the window, which would throw the carried stack.
        if (this.isInsideBackendArea(mouseX, mouseY)) {
            return false;
        }
        return super.hasClickedOutside(mouseX, mouseY, guiLeft, guiTop, mouseButton);
    }

    @Override
    protected void renderTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Only stock slots holding an item get the custom tooltip; every other slot uses the
        // default one.
        if (this.hoveredSlot != null && this.hoveredSlot.hasItem()) {
            int stockSlot = this.stockSlotFrom(this.hoveredSlot);
            if (stockSlot >= 0) {
                ItemStack stack = this.hoveredSlot.getItem();
                List<Component> lines;
                // If building the item's tooltip throws, an empty list is used so a name and price
                // can still be shown.
                try {
                    lines = new ArrayList<>(this.getTooltipFromContainerItem(stack));
                } catch (RuntimeException ignored) {
                    lines = new ArrayList<>();
                }
                // The first line is forced to the name from safeStackName, or inserted if the list
                // is empty.
                Component stackName = this.safeStackName(stack);
                if (lines.isEmpty()) {
                    lines.add(0, stackName);
                } else {
                    lines.set(0, stackName);
                }
                long price = this.menu.priceForStockSlot(stockSlot);
                // A price line appears only for positive prices, and the fixed note only when the
                // slot's fixed price is also positive.
                if (price > 0L) {
                    lines.add(Component.literal("Price: " + CurrencyHelper.format(price, this.menu.currencyMode())).withStyle(ChatFormatting.GOLD));
                    if (this.menu.fixedPriceForStockSlot(stockSlot) > 0L) {
                        lines.add(Component.literal("Fixed VM slot price").withStyle(ChatFormatting.GRAY));
                    }
                }
                try {
                    // If the tooltip image lookup or rendering throws, the tooltip is drawn again
                    // without an image.
                    guiGraphics.renderTooltip(this.font, lines, stack.getTooltipImage(), stack, mouseX, mouseY);
                } catch (RuntimeException ignored) {
                    guiGraphics.renderTooltip(this.font, lines, Optional.empty(), stack, mouseX, mouseY);
                }
                // Returning here stops the default tooltip from being drawn over the custom one.
                return;
            }
        }
        super.renderTooltip(guiGraphics, mouseX, mouseY);
    }

    private Component safeStackName(ItemStack stack) {
        try {
            return stack.getHoverName();
        } catch (RuntimeException ignored) {
            // Falls back to the item's raw description id as literal text when the hover name
            // cannot be built.
            return Component.literal(stack.getItem().getDescriptionId());
        }
    }

    private Component infiniteStockText() {
        return Component.literal(this.menu.isInfiniteStock() ? "Infinite: ON" : "Infinite: OFF");
    }

    private Component backendText() {
        return Component.literal(this.isBackendUiMode() ? "Backend: ON" : "Backend: OFF");
    }

    private void selectStockSlot(int stockSlot) {
        this.selectedStockSlot = stockSlot;
        long fixed = this.menu.fixedPriceForStockSlot(stockSlot);
        // A positive fixed price takes priority over the regular slot price. A result of zero or
        // less leaves the box empty.
        long price = fixed > 0L ? fixed : this.menu.priceForStockSlot(stockSlot);
        if (this.priceBox != null) {
            this.priceBox.setValue(price > 0L ? CurrencyHelper.formatRaw(price, this.menu.currencyMode()) : "");
        }
    }

    private void saveSelectedPrice() {
        // Saving needs a selected slot, an existing box and the backend UI; otherwise nothing is
        // sent.
        if (this.selectedStockSlot < 0 || this.priceBox == null || !this.isBackendUiMode()) {
            return;
        }
        try {
            // A blank box sends 0 units. Otherwise the text is normalized for the currency mode,
            // then parsed into units.
            String canonicalPrice = this.priceBox.getValue().isBlank() ? "" : CurrencyHelper.normalizePriceInput(this.priceBox.getValue(), this.menu.currencyMode());
            long units = canonicalPrice.isBlank() ? 0L : CurrencyHelper.parseDisplayValue(canonicalPrice, this.menu.currencyMode());
            // The box is rewritten with the normalized text before sending. A
            // NumberFormatException from normalizing or parsing skips both, leaving the typed text
            // and sending nothing.
            this.priceBox.setValue(canonicalPrice);
            PacketDistributor.sendToServer(new SetSlotPricePacket(this.selectedStockSlot, units));
        } catch (NumberFormatException ignored) {
        }
    }

    private void renderStatus(GuiGraphics guiGraphics) {
        Component status = this.menu.getStatusText();
        if (status.getString().isBlank()) {
            return;
        }
        // The text is centered over the image, 12 pixels above its top, but never above y 4.
        // Example: with topPos 10, max(4, -2) gives 4.
        int x = this.leftPos + (this.imageWidth - this.font.width(status)) / 2;
        int y = Math.max(4, this.topPos - 12);
        // A dark translucent backdrop with 4 pixels of horizontal padding keeps the red text
        // readable.
        guiGraphics.fill(x - 4, y - 2, x + this.font.width(status) + 4, y + 10, 0xDD000000);
        guiGraphics.drawString(this.font, status, x, y, ERROR_RED, false);
    }

    // The 63 stock slots follow the two machine slots in the menu
    private int stockSlotFrom(Slot slot) {
        int menuSlot = this.menu.slots.indexOf(slot);
        // Menu indices 2 to 64 map to stock indices 0 to 62; for example menu slot 11 becomes
        // stock 9, row 1, column 0. A slot not in the menu gives indexOf -1, which also returns
        // -1.
        if (menuSlot >= 2 && menuSlot < 65) {
            return menuSlot - 2;
        }
        return -1;
    }

    private void drawSlotGrid(GuiGraphics guiGraphics, int x, int y, int columns, int rows) {
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                this.drawSlot(guiGraphics, x + column * 18, y + row * 18);
            }
        }
    }

    private void drawSlot(GuiGraphics guiGraphics, int x, int y) {
        this.drawSlot(guiGraphics, x, y, SLOT);
    }

    private void drawSlot(GuiGraphics guiGraphics, int x, int y, int fillColor) {
        // Shifting by one pixel frames the 18-pixel cell around the 16-pixel item position. It has
        // a light base, dark 1-pixel top and left inner edges, and the fill color inside.
        int left = this.leftPos + x - 1;
        int top = this.topPos + y - 1;
        guiGraphics.fill(left, top, left + 18, top + 18, SLOT_LIGHT);
        guiGraphics.fill(left + 1, top + 1, left + 18, top + 2, SLOT_DARK);
        guiGraphics.fill(left + 1, top + 1, left + 2, top + 18, SLOT_DARK);
        guiGraphics.fill(left + 2, top + 2, left + 17, top + 17, fillColor);
    }

    private void drawSelectedStockSlot(GuiGraphics guiGraphics) {
        // Backend mode outlines the slot being priced in blue; shop view outlines the menu's sell
        // target in green.
        int slotToHighlight = this.isBackendUiMode() ? this.selectedStockSlot : this.menu.selectedSellSlot();
        int color = this.isBackendUiMode() ? SELECTED_BLUE : 0xFF2FA85C;
        if (slotToHighlight < 0) {
            return;
        }
        // Example: stock slot 10 is column 1, row 1, so left is leftPos + 35 and top is topPos +
        // 66. The four 2-pixel bars form a 20x20 frame just outside the slot.
        int column = slotToHighlight % 9;
        int row = slotToHighlight / 9;
        int left = this.leftPos + 19 + column * 18 - 2;
        int top = this.topPos + 50 + row * 18 - 2;
        guiGraphics.fill(left, top, left + 20, top + 2, color);
        guiGraphics.fill(left, top + 18, left + 20, top + 20, color);
        guiGraphics.fill(left, top, left + 2, top + 20, color);
        guiGraphics.fill(left + 18, top, left + 20, top + 20, color);
    }

    private boolean isBackendUiMode() {
        // Requiring current ownership means a stale local flag has no effect once ownership is
        // lost.
        return this.menu.isOwner() && this.backendUiMode;
    }

    private boolean isInsideBackendArea(double mouseX, double mouseY) {
        // With neither side button shown, the panel area is not treated as part of the GUI. The
        // test spans from 102 pixels left of the image up to its left edge, matching the backend
        // panel's vertical extent.
        if ((this.backendButton == null || !this.backendButton.visible)
                && (this.infiniteStockButton == null || !this.infiniteStockButton.visible)) {
            return false;
        }
        int left = this.leftPos - 102;
        int top = this.topPos - 4;
        // The right edge reaches the image itself, so the 4-pixel gap beside the drawn panel also
        // counts as inside.
        int right = this.leftPos;
        int bottom = this.topPos + 184;
        return mouseX >= left && mouseX < right && mouseY >= top && mouseY < bottom;
    }
}
