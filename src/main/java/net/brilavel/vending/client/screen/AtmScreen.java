/*
 * Client-side screen for an ATM container menu, with six modes: exchange, deposit, withdraw,
 * transfer, loan and denomination. It turns clicks into AtmActionPacket messages sent to the
 * server, and nothing here changes a balance directly. The current mode is the central state: init
 * builds all widgets, and refreshModeWidgets shows, hides, moves and relabels them for that mode
 * on init, on every mode switch and on every container tick. Packet values come from the edit
 * boxes through parseAmount and parseLoanDays, from the player UUID picked by refreshSuggestions
 * or chooseSuggestion, and from the exchange target that ensureExchangeTarget keeps valid. Labels
 * are drawn from synced menu data and the AtmDenominationClientState snapshot.
 */
package net.brilavel.vending.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;
import net.brilavel.vending.VendingConfig;
import net.brilavel.vending.currency.CurrencyHelper;
import net.brilavel.vending.menu.AtmMenu;
import net.brilavel.vending.network.AtmActionPacket;

/**
 * Widgets are kept in fields and lists so refreshModeWidgets can toggle their visible and active
 * flags each tick instead of rebuilding them. The mode field decides which of them take part in
 * layout, actions and label drawing.
 */
public class AtmScreen extends AbstractContainerScreen<AtmMenu> {
    /**
     * Packed colour ints passed to the fill and drawString calls in renderBg, drawSlot,
     * drawInventoryShelf and renderLabels.
     */
    private static final int PANEL = -14407888;
    private static final int PANEL_LIGHT = -11906969;
    private static final int PANEL_DARK = -15263457;
    private static final int ACCENT = -9709057;
    private static final int OK = -8519797;
    private static final int WARN = -34696;
    private static final int SLOT = -7368817;
    private static final int SLOT_LIGHT = -1644826;
    private static final int SLOT_DARK = -13158601;
    /**
     * Mode-button grid: addModeButton puts column c at MODE_BUTTON_X + c * (76 + 8), so columns
     * start at 18, 102 and 186 from leftPos. Rows are 22 apart, at 52 and 74.
     */
    private static final int MODE_BUTTON_X = 18;
    private static final int MODE_BUTTON_Y = 52;
    private static final int MODE_BUTTON_WIDTH = 76;
    private static final int MODE_BUTTON_GAP = 8;

    /**
     * The light content band drawn in renderBg spans these y offsets, 94 to 204. The status line
     * is drawn at CONTENT_TOP - 10, which is 84, and the inventory shelf at CONTENT_BOTTOM - 8,
     * which is 196.
     */
    private static final int CONTENT_TOP = 94;
    private static final int CONTENT_BOTTOM = 204;
    private static final int FIELD_LEFT = 20;
    private static final int FIELD_WIDTH = 182;
    private static final int SMALL_FIELD_WIDTH = 120;
    private static final int RIGHT_BUTTON_X = 176;
    private static final int RIGHT_BUTTON_WIDTH = 90;
    /**
     * BOTTOM_BUTTON_Y is 204 - 36 = 168, and most modes place their action buttons 4 higher, at
     * 164. TRANSFER_AMOUNT_TOP is 174, below the two suggestion rows at 132 and 150.
     */
    private static final int BOTTOM_BUTTON_Y = CONTENT_BOTTOM - 36;
    /**
     * The row count also caps how many name matches refreshSuggestions and chooseSuggestion take,
     * because both limit their streams to suggestionButtons.size().
     */
    private static final int TRANSFER_SUGGESTION_ROWS = 2;
    private static final int TRANSFER_SUGGESTION_TOP = 132;
    private static final int TRANSFER_AMOUNT_TOP = CONTENT_BOTTOM - 30;

    /**
     * modeButtons is filled in Mode declaration order, which drawSelectedModeOutline relies on
     * when it indexes the list by mode.ordinal().
     */
    private final List<Button> suggestionButtons = new ArrayList<>();
    private final List<Button> modeButtons = new ArrayList<>();
    /**
     * Two larger and three smaller denomination buttons exist. Choices beyond those counts are
     * never shown.
     */
    private final List<Button> largerDenominationButtons = new ArrayList<>();
    private final List<Button> smallerDenominationButtons = new ArrayList<>();
    private Mode mode = Mode.EXCHANGE;
    private EditBox nameBox;
    private EditBox amountBox;
    private EditBox loanDaysBox;
    private Button mainActionButton;
    private Button altActionButton;
    private Button adminSetButton;
    private Button adminAddButton;
    private Button adminRemoveButton;
    private Button unlimitedButton;
    private Button machineCurrencyButton;
    /**
     * Empty means no player is chosen, and transfer and every admin action refuse to send while it
     * is blank. It is set by an exact case-insensitive name match in refreshSuggestions or by
     * clicking a suggestion.
     */
    private String selectedUuid = "";
    /**
     * Starts as YEN, but ensureExchangeTarget swaps it whenever it is not a valid target for the
     * current source. For example, with yen inserted it becomes DOLLAR.
     */
    private CurrencyHelper.CurrencyMode exchangeTarget = CurrencyHelper.CurrencyMode.YEN;
    /**
     * Wall-clock deadline in milliseconds for the two-click confirmation. 0 means disarmed.
     */
    private long armedActionUntil;
    /**
     * Long.MIN_VALUE marks that no denomination request has been sent since the last mode switch,
     * so entering Denomination mode always sends one.
     */
    private long denominationRequestKey = Long.MIN_VALUE;
    /**
     * Feedback line for errors and the confirm prompt. Mode switches and confirmed actions clear
     * it.
     */
    private Component status = Component.empty();

    /**
     * Sets a 280x308 panel and moves the inventory label to (60, 194), where renderLabels draws it
     * explicitly.
     */
    public AtmScreen(AtmMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 280;
        this.imageHeight = 308;
        this.inventoryLabelX = 60;
        this.inventoryLabelY = 194;
    }

    /**
     * super.init() must run first because it computes leftPos and topPos, which every widget bound
     * below is offset from.
     */
    @Override
    protected void init() {
        super.init();
        addModeButtons();

        // Only shown in Transfer mode. It is 242 wide, 60 more than the amount field, and typed
        // names are capped at 64 characters.
        nameBox = new EditBox(this.font, this.leftPos + FIELD_LEFT, this.topPos + 112, FIELD_WIDTH + 60, 18, Component.literal("Player"));
        nameBox.setMaxLength(64);
        addRenderableWidget(nameBox);

        amountBox = new EditBox(this.font, this.leftPos + FIELD_LEFT, this.topPos + 132, FIELD_WIDTH, 18, Component.literal("Amount"));
        // Edits that CurrencyHelper.isValidTypedValue rejects for the machine's current currency
        // are refused, so the box keeps its previous text.
        amountBox.setFilter(value -> CurrencyHelper.isValidTypedValue(value, menu.currencyMode()));
        addRenderableWidget(amountBox);
        // Digits only and at most five characters, prefilled with the menu's loan term.
        loanDaysBox = new EditBox(this.font, this.leftPos + 206, this.topPos + 118, 58, 18, Component.literal("Days"));
        loanDaysBox.setMaxLength(5);
        // Blank is accepted so the player can clear the box. parseLoanDays then falls back to the
        // menu's term.
        loanDaysBox.setFilter(value -> value == null || value.isBlank() || value.chars().allMatch(Character::isDigit));
        loanDaysBox.setValue(Integer.toString(menu.loanTermDays()));
        addRenderableWidget(loanDaysBox);

        // Each lambda captures its own copy of the row so a click maps to the suggestion shown in
        // that row.
        for (int i = 0; i < TRANSFER_SUGGESTION_ROWS; i++) {
            final int row = i;
            Button suggestion = addRenderableWidget(Button.builder(Component.empty(), b -> chooseSuggestion(row))
                    .bounds(this.leftPos + FIELD_LEFT, this.topPos + TRANSFER_SUGGESTION_TOP + i * 18, 148, 16)
                    .build());
            suggestionButtons.add(suggestion);
        }

        // These bounds for the main and alternate buttons are provisional, because layoutButtons
        // moves and resizes both for each mode.
        mainActionButton = addRenderableWidget(Button.builder(Component.literal("Action"), b -> performPrimary())
                .bounds(this.leftPos + RIGHT_BUTTON_X, this.topPos + BOTTOM_BUTTON_Y, RIGHT_BUTTON_WIDTH, 20)
                .build());
        altActionButton = addRenderableWidget(Button.builder(Component.literal("Secondary"), b -> performSecondary())
                .bounds(this.leftPos + FIELD_LEFT, this.topPos + BOTTOM_BUTTON_Y, 118, 20)
                .build());

        // Set, Add and Remove are only visible in Transfer mode for admins. The Add and Remove
        // buttons pass the action name straight into the packet.
        adminSetButton = addRenderableWidget(Button.builder(Component.literal("Set Balance"), b -> performAdminSet())
                .bounds(this.leftPos + RIGHT_BUTTON_X, this.topPos + 132, RIGHT_BUTTON_WIDTH, 20)
                .build());
        adminAddButton = addRenderableWidget(Button.builder(Component.literal("Add"), b -> sendAdmin("admin_add"))
                .bounds(this.leftPos + RIGHT_BUTTON_X, this.topPos + 156, 42, 20)
                .build());
        adminRemoveButton = addRenderableWidget(Button.builder(Component.literal("Remove"), b -> sendAdmin("admin_remove"))
                .bounds(this.leftPos + RIGHT_BUTTON_X + 48, this.topPos + 156, 42, 20)
                .build());
        // The packet carries only the action name, and the server decides the toggle. The button
        // is shown only to players who are both in creative and at permission level 2.
        unlimitedButton = addRenderableWidget(Button.builder(Component.empty(), b -> PacketDistributor.sendToServer(new AtmActionPacket("toggle_unlimited", "", "", "", "")))
                .bounds(this.leftPos + 180, this.topPos + 18, 86, 18)
                .build());

        // Cycles the machine's currency on the server. The label shows the menu's current currency
        // name each tick.
        machineCurrencyButton = addRenderableWidget(Button.builder(Component.empty(), b -> PacketDistributor.sendToServer(new AtmActionPacket("cycle_machine_currency", "", "", "", "")))
                .bounds(this.leftPos + 180, this.topPos + 38, 86, 12)
                .build());

        // Larger-denomination buttons sit at x 44, y 132 and 156. Smaller ones sit on the right
        // column at y 126, 150 and 174.
        for (int i = 0; i < 2; i++) {
            final int index = i;
            largerDenominationButtons.add(addRenderableWidget(Button.builder(Component.empty(), b -> chooseDenomination(true, index))
                    .bounds(this.leftPos + 44, this.topPos + 132 + i * 24, 94, 18)
                    .build()));
        }
        for (int i = 0; i < 3; i++) {
            final int index = i;
            smallerDenominationButtons.add(addRenderableWidget(Button.builder(Component.empty(), b -> chooseDenomination(false, index))
                    .bounds(this.leftPos + RIGHT_BUTTON_X, this.topPos + 126 + i * 24, RIGHT_BUTTON_WIDTH, 18)
                    .build()));
        }

        setInitialFocus(amountBox);
        // Must come after every widget exists, since refreshModeWidgets dereferences all of them.
        refreshModeWidgets();
    }

    private void addModeButtons() {
        addModeButton("Exchange", Mode.EXCHANGE, 0, 0);
        addModeButton("Deposit", Mode.DEPOSIT, 1, 0);
        addModeButton("Withdraw", Mode.WITHDRAW, 2, 0);
        addModeButton("Transfer", Mode.TRANSFER, 0, 1);
        addModeButton("Loan", Mode.LOAN, 1, 1);
        addModeButton("Denomination", Mode.DENOMINATION, 2, 1);
    }

    /**
     * Example: Denomination at column 2, row 1 lands at leftPos + 18 + 2 * 84 = leftPos + 186 and
     * topPos + 52 + 22 = topPos + 74.
     */
    private void addModeButton(String label, Mode target, int column, int row) {
        int x = this.leftPos + MODE_BUTTON_X + column * (MODE_BUTTON_WIDTH + MODE_BUTTON_GAP);
        int y = this.topPos + MODE_BUTTON_Y + row * 22;
        modeButtons.add(addRenderableWidget(Button.builder(Component.literal(label), b -> switchMode(target))
                .bounds(x, y, MODE_BUTTON_WIDTH, 18)
                .build()));
    }

    /**
     * Resets all per-mode state. mode is assigned first so clearNameAndAmount sees the new mode
     * when deciding whether to reset the loan days. setFocusForMode runs last because it reads the
     * visibility that refreshModeWidgets just set.
     */
    private void switchMode(Mode newMode) {
        this.mode = newMode;
        denominationRequestKey = Long.MIN_VALUE;
        armedActionUntil = 0L;
        status = Component.empty();
        selectedUuid = "";
        clearNameAndAmount();
        ensureExchangeTarget();
        refreshModeWidgets();
        setFocusForMode();
    }

    /**
     * Runs every tick so widget state follows menu data synced from the server, such as inserted
     * cash and machine currency. refreshSuggestions comes second because refreshModeWidgets first
     * hides all suggestion rows.
     */
    @Override
    protected void containerTick() {
        super.containerTick();
        refreshModeWidgets();
        refreshSuggestions();
    }

    private void refreshModeWidgets() {
        boolean admin = isAdmin();
        boolean creativeAdmin = isCreativeAdmin();
        // This toggle requires creative and permission level 2 together, while isAdmin accepts
        // either one.
        unlimitedButton.visible = creativeAdmin;
        unlimitedButton.active = creativeAdmin;
        unlimitedButton.setMessage(Component.literal(menu.isUnlimitedMode() ? "Unlimited: ON" : "Unlimited: OFF"));
        // Shown only in unlisted mode, and clickable only when the menu also allows a currency
        // change.
        machineCurrencyButton.visible = menu.isUnlistedMode();
        machineCurrencyButton.active = machineCurrencyButton.visible && menu.canChangeMachineCurrency();
        machineCurrencyButton.setMessage(Component.literal(menu.currencyMode().name()));
        ensureExchangeTarget();

        nameBox.visible = mode == Mode.TRANSFER;
        nameBox.active = nameBox.visible;

        // Together with the next line, the amount field is shown only in Withdraw, Transfer and
        // Loan.
        amountBox.visible = mode != Mode.EXCHANGE && mode != Mode.DEPOSIT;
        amountBox.visible = amountBox.visible && mode != Mode.DENOMINATION;
        amountBox.active = amountBox.visible;
        loanDaysBox.visible = mode == Mode.LOAN;
        loanDaysBox.active = loanDaysBox.visible;

        // All suggestion rows are hidden here. In Transfer mode refreshSuggestions re-shows
        // matching ones later in the same tick.
        for (Button button : suggestionButtons) {
            button.visible = false;
            button.active = false;
        }
        layoutButtons(admin);

        mainActionButton.setMessage(primaryLabel());
        mainActionButton.visible = true;
        mainActionButton.active = true;

        altActionButton.setMessage(secondaryLabel());
        altActionButton.visible = secondaryLabel() != null;
        altActionButton.active = altActionButton.visible;

        adminSetButton.visible = mode == Mode.TRANSFER && admin;
        adminSetButton.active = adminSetButton.visible;
        adminAddButton.visible = mode == Mode.TRANSFER && admin;
        adminAddButton.active = adminAddButton.visible;
        adminRemoveButton.visible = mode == Mode.TRANSFER && admin;
        adminRemoveButton.active = adminRemoveButton.visible;

        // Denomination mode overrides the visibility set above and hides both action buttons,
        // because the larger and smaller lists are its only controls.
        boolean denominationMode = mode == Mode.DENOMINATION;
        mainActionButton.visible = !denominationMode;
        mainActionButton.active = mainActionButton.visible;
        altActionButton.visible = !denominationMode && secondaryLabel() != null;
        altActionButton.active = altActionButton.visible;
        // Returns at once outside Denomination mode. Inside it, a request goes out only when the
        // inserted cash key changes.
        requestDenominationOptions();
        refreshDenominationButtons();
    }

    /**
     * Positions and resizes the action buttons and the amount field for the mode. Denomination
     * falls to the empty default, leaving the hidden buttons where they were.
     */
    private void layoutButtons(boolean admin) {
        switch (mode) {
            case EXCHANGE -> {
                altActionButton.setWidth(RIGHT_BUTTON_WIDTH - 6);
                mainActionButton.setWidth(RIGHT_BUTTON_WIDTH - 6);
                altActionButton.setPosition(this.leftPos + RIGHT_BUTTON_X + 6, this.topPos + 132);
                // In Exchange both buttons stack on the right, 84 wide: the target cycler at y 132
                // and the Exchange button 26 below at 158.
                mainActionButton.setPosition(this.leftPos + RIGHT_BUTTON_X + 6, this.topPos + 132 + 26);
            }
            case DEPOSIT -> {
                altActionButton.setWidth(118);
                mainActionButton.setWidth(RIGHT_BUTTON_WIDTH);
                mainActionButton.setPosition(this.leftPos + RIGHT_BUTTON_X, this.topPos + BOTTOM_BUTTON_Y - 4);
                altActionButton.setPosition(this.leftPos + FIELD_LEFT, this.topPos + BOTTOM_BUTTON_Y - 4);
            }
            case WITHDRAW -> {
                altActionButton.setWidth(118);
                mainActionButton.setWidth(RIGHT_BUTTON_WIDTH);
                amountBox.setPosition(this.leftPos + FIELD_LEFT, this.topPos + 132);
                amountBox.setWidth(FIELD_WIDTH);
                mainActionButton.setPosition(this.leftPos + RIGHT_BUTTON_X, this.topPos + BOTTOM_BUTTON_Y - 4);
                altActionButton.setPosition(this.leftPos + FIELD_LEFT, this.topPos + BOTTOM_BUTTON_Y - 4);
            }
            case TRANSFER -> {
                altActionButton.setWidth(RIGHT_BUTTON_WIDTH);
                mainActionButton.setWidth(RIGHT_BUTTON_WIDTH);
                amountBox.setPosition(this.leftPos + FIELD_LEFT, this.topPos + TRANSFER_AMOUNT_TOP);
                amountBox.setWidth(SMALL_FIELD_WIDTH);
                mainActionButton.setPosition(this.leftPos + RIGHT_BUTTON_X, this.topPos + BOTTOM_BUTTON_Y - 4);
                altActionButton.setPosition(this.leftPos + RIGHT_BUTTON_X, this.topPos + 132);
                // Admins get Add and Remove at y 156, so the main button drops from 164 to 188 to
                // sit below them.
                if (admin) {
                    mainActionButton.setPosition(this.leftPos + RIGHT_BUTTON_X, this.topPos + BOTTOM_BUTTON_Y + 20);
                }
            }
            case LOAN -> {
                altActionButton.setWidth(118);
                mainActionButton.setWidth(RIGHT_BUTTON_WIDTH);
                amountBox.setPosition(this.leftPos + FIELD_LEFT, this.topPos + 140);
                amountBox.setWidth(FIELD_WIDTH + 60);
                loanDaysBox.setPosition(this.leftPos + 206, this.topPos + 118);
                mainActionButton.setPosition(this.leftPos + RIGHT_BUTTON_X, this.topPos + BOTTOM_BUTTON_Y - 4);
                altActionButton.setPosition(this.leftPos + FIELD_LEFT, this.topPos + BOTTOM_BUTTON_Y - 4);
            }
            default -> {
            }
        }
    }

    /**
     * With a blank name it returns before touching selectedUuid or the rows that
     * refreshModeWidgets has already hidden.
     */
    private void refreshSuggestions() {
        if (mode != Mode.TRANSFER) {
            return;
        }
        String query = nameBox.getValue().trim().toLowerCase(Locale.ROOT);
        if (query.isBlank()) {
            return;
        }
        // Case-insensitive substring match, cut to the two rows before any exact-match check.
        List<AtmMenu.KnownPlayerEntry> matches = menu.knownPlayers().stream()
                .filter(entry -> entry.name().toLowerCase(Locale.ROOT).contains(query))
                .limit(suggestionButtons.size())
                .toList();
        // Cleared every tick and set again only on an exact name match, so editing the name into a
        // partial one deselects the player.
        selectedUuid = "";
        for (int i = 0; i < suggestionButtons.size(); i++) {
            Button button = suggestionButtons.get(i);
            // A match equal to the typed name is hidden, since it is already selected, and its row
            // stays empty instead of shifting later matches up. Example: typing "ann" with known
            // players Anna and Joann shows both, while typing "anna" hides Anna.
            if (i < matches.size() && !matches.get(i).name().equalsIgnoreCase(nameBox.getValue().trim())) {
                AtmMenu.KnownPlayerEntry entry = matches.get(i);
                button.visible = true;
                button.active = true;
                button.setMessage(Component.literal(entry.name()));
            } else {
                button.visible = false;
                button.active = false;
            }
        }
        // Scans every known player, not just the two shown, so an exact match beyond the limit
        // still sets the UUID.
        for (AtmMenu.KnownPlayerEntry entry : menu.knownPlayers()) {
            if (entry.name().equalsIgnoreCase(nameBox.getValue().trim())) {
                selectedUuid = entry.id().toString();
                break;
            }
        }
    }

    /**
     * Rebuilds the same filtered list from the current box text so the clicked row maps to the
     * entry it displayed. The index check covers a list that shrank since the last tick.
     */
    private void chooseSuggestion(int index) {
        String query = nameBox.getValue().trim().toLowerCase(Locale.ROOT);
        List<AtmMenu.KnownPlayerEntry> matches = menu.knownPlayers().stream()
                .filter(entry -> entry.name().toLowerCase(Locale.ROOT).contains(query))
                .limit(suggestionButtons.size())
                .toList();
        if (index < matches.size()) {
            AtmMenu.KnownPlayerEntry selected = matches.get(index);
            // Writing the exact name makes the next tick's exact-match scan keep this UUID
            // selected.
            nameBox.setValue(selected.name());
            selectedUuid = selected.id().toString();
            setFocused(nameBox);
        }
    }

    /**
     * Refreshed every tick, so the Transfer and Loan labels revert from "Confirm …" once the
     * two-second window expires.
     */
    private Component primaryLabel() {
        return switch (mode) {
            case EXCHANGE -> Component.literal("Exchange");
            case DEPOSIT -> Component.literal("Done");
            case WITHDRAW -> Component.literal("Withdraw");
            case DENOMINATION -> Component.empty();
            case TRANSFER -> Component.literal(armed() ? "Confirm Transfer" : "Transfer Amount");
            case LOAN -> Component.literal(armed() ? "Confirm Loan" : "Take Credit/Loan");
        };
    }

    /**
     * Null means the mode has no alternate button, and refreshModeWidgets hides it in that case.
     */
    private Component secondaryLabel() {
        return switch (mode) {
            case EXCHANGE -> Component.literal("To: " + exchangeTargetLabel(exchangeTarget));
            case DEPOSIT -> Component.literal("Deposit All");
            case WITHDRAW -> Component.literal("Withdraw All");
            case LOAN -> Component.literal("Payback Credit/Loan");
            case DENOMINATION -> null;
            default -> null;
        };
    }

    /**
     * Inclusive comparison. While armedActionUntil is 0 this is false for any current time.
     */
    private boolean armed() {
        return System.currentTimeMillis() <= armedActionUntil;
    }

    private void armAction() {
        armedActionUntil = System.currentTimeMillis() + 2000L;
    }

    /**
     * Each case packs its values into AtmActionPacket's positional string fields: the player UUID
     * second, the amount in units third, the exchange target or denomination index fourth and the
     * loan days fifth. Deposit sends no amount.
     */
    private void performPrimary() {
        switch (mode) {
            case EXCHANGE -> PacketDistributor.sendToServer(new AtmActionPacket("exchange", "", "", exchangeTarget.name(), ""));
            case DEPOSIT -> PacketDistributor.sendToServer(new AtmActionPacket("deposit", "", "", "", ""));
            case WITHDRAW -> {
                PacketDistributor.sendToServer(new AtmActionPacket("withdraw", "", parseAmount(), "", ""));
                clearAmount();
            }
            case DENOMINATION -> {
            }
            // The blank-UUID check runs only on the confirming click, after which confirmThen
            // disarms even if nothing was sent.
            case TRANSFER -> confirmThen(() -> {
                if (selectedUuid.isBlank()) {
                    status = Component.literal("Choose a valid player.").withStyle(ChatFormatting.RED);
                    return;
                }
                PacketDistributor.sendToServer(new AtmActionPacket("transfer", selectedUuid, parseAmount(), "", ""));
                clearNameAndAmount();
            });
            case LOAN -> confirmThen(() -> {
                PacketDistributor.sendToServer(new AtmActionPacket("loan", "", parseAmount(), "", parseLoanDays()));
                clearAmount();
            });
        }
    }

    /**
     * In Exchange the secondary button only rotates the local target and sends nothing. The other
     * cases send "all" or repay requests.
     */
    private void performSecondary() {
        switch (mode) {
            case EXCHANGE -> cycleExchangeTarget();
            case DEPOSIT -> PacketDistributor.sendToServer(new AtmActionPacket("deposit_all", "", "", "", ""));
            case WITHDRAW -> {
                PacketDistributor.sendToServer(new AtmActionPacket("withdraw_all", "", "", "", ""));
                clearAmount();
            }
            case LOAN -> {
                PacketDistributor.sendToServer(new AtmActionPacket("loan_repay", "", parseAmount(), "", ""));
                clearAmount();
            }
            default -> {
            }
        }
    }

    /**
     * Key example: units 500 with currency ordinal 1 give 500 ^ (1L << 61), so the same amount in
     * another currency yields a different key. The request itself carries no values.
     */
    private void requestDenominationOptions() {
        if (mode != Mode.DENOMINATION) {
            return;
        }
        CurrencyHelper.CurrencyMode currency = menu.insertedMode();
        // Only ask the server again when the inserted cash or its currency changes.
        long requestKey = menu.insertedUnits() ^ ((long) currency.ordinal() << 61);
        if (requestKey == denominationRequestKey) {
            return;
        }
        denominationRequestKey = requestKey;
        PacketDistributor.sendToServer(new AtmActionPacket("denomination_options", "", "", "", ""));
    }

    /**
     * The snapshot is used only when its units and currency match the cash now inserted. Stale
     * options from earlier cash give an empty list, which hides every button.
     */
    private void refreshDenominationButtons() {
        AtmDenominationClientState.Snapshot state = AtmDenominationClientState.snapshot();
        boolean readyForCurrentCash = mode == Mode.DENOMINATION
                && state.sourceUnits() == menu.insertedUnits()
                && state.mode() == menu.insertedMode();
        updateDenominationButtonList(largerDenominationButtons, readyForCurrentCash ? state.larger() : List.of(), state.mode());
        updateDenominationButtonList(smallerDenominationButtons, readyForCurrentCash ? state.smaller() : List.of(), state.mode());
    }

    /**
     * Button i shows choice i, labelled with the unit value of the denomination at that choice's
     * targetIndex in the currency's list.
     */
    private void updateDenominationButtonList(List<Button> buttons, List<AtmDenominationClientState.Choice> choices, CurrencyHelper.CurrencyMode currency) {
        for (int i = 0; i < buttons.size(); i++) {
            Button button = buttons.get(i);
            boolean active = i < choices.size();
            button.visible = active;
            button.active = active;
            if (active) {
                long units = CurrencyHelper.denominationsFor(currency).get(choices.get(i).targetIndex()).units();
                button.setMessage(Component.literal(CurrencyHelper.formatDenomination(units, currency)));
            }
        }
    }

    /**
     * The snapshot is read again at click time, and the bounds check guards against it shrinking
     * between drawing and the click. The chosen targetIndex travels as a string in the fourth
     * packet field.
     */
    private void chooseDenomination(boolean larger, int index) {
        AtmDenominationClientState.Snapshot state = AtmDenominationClientState.snapshot();
        List<AtmDenominationClientState.Choice> choices = larger ? state.larger() : state.smaller();
        if (mode != Mode.DENOMINATION || index < 0 || index >= choices.size()) {
            return;
        }
        PacketDistributor.sendToServer(new AtmActionPacket("denomination_exchange", "", "", Integer.toString(choices.get(index).targetIndex()), ""));
    }

    /**
     * Unlike Transfer there is no confirmation click. The typed amount is sent with the selected
     * UUID, and both fields are then cleared.
     */
    private void performAdminSet() {
        if (selectedUuid.isBlank()) {
            status = Component.literal("Choose a valid player first.").withStyle(ChatFormatting.RED);
            return;
        }
        PacketDistributor.sendToServer(new AtmActionPacket("admin_set", selectedUuid, parseAmount(), "", ""));
        clearNameAndAmount();
    }

    /**
     * action is "admin_add" or "admin_remove" from the two admin buttons. It shares the same UUID
     * precondition as Set.
     */
    private void sendAdmin(String action) {
        if (selectedUuid.isBlank()) {
            status = Component.literal("Choose a valid player first.").withStyle(ChatFormatting.RED);
            return;
        }
        PacketDistributor.sendToServer(new AtmActionPacket(action, selectedUuid, parseAmount(), "", ""));
        clearNameAndAmount();
    }

    /**
     * The first click arms and only prompts. A click within the window runs the action and
     * disarms. Example: a click at t = 1000 arms until 3000, a click at 2500 runs the action,
     * while a click at 3500 would arm again. Status is cleared before the action so any error it
     * sets stays visible.
     */
    private void confirmThen(Runnable action) {
        if (!armed()) {
            armAction();
            status = Component.literal("Click again within 2 seconds to confirm.").withStyle(ChatFormatting.GOLD);
            return;
        }
        status = Component.empty();
        action.run();
        armedActionUntil = 0L;
    }

    /**
     * Returns the amount in smallest units as a decimal string, or "0" when blank. On a parse
     * failure it sets the status and still returns "0".
     */
    private String parseAmount() {
        try {
            long units = amountBox.getValue().isBlank()
                    ? 0L
                    : CurrencyHelper.parseDisplayValue(amountBox.getValue(), menu.currencyMode());
            return Long.toString(units);
        } catch (NumberFormatException ignored) {
            status = Component.literal("Enter a valid amount.").withStyle(ChatFormatting.RED);
            return "0";
        }
    }

    private void clearAmount() {
        amountBox.setValue("");
    }

    /**
     * The loan days reset to the menu's term except in Loan mode, so a custom term survives the
     * clearing after a loan. The null check covers calls before init has created the box.
     */
    private void clearNameAndAmount() {
        selectedUuid = "";
        nameBox.setValue("");
        amountBox.setValue("");
        if (loanDaysBox != null && mode != Mode.LOAN) {
            loanDaysBox.setValue(Integer.toString(menu.loanTermDays()));
        }
    }

    /**
     * Blank falls back to the menu's loan term; typed values are clamped to 1..ATM_MAX_LOAN_DAYS,
     * e.g. 0 becomes 1. The box accepts at most five digits, so no typed value overflows an int
     * and the catch covers only unexpected input.
     */
    private String parseLoanDays() {
        try {
            int fallback = menu.loanTermDays();
            int days = loanDaysBox.getValue().isBlank() ? fallback : Integer.parseInt(loanDaysBox.getValue());
            days = Math.max(1, Math.min(days, VendingConfig.ATM_MAX_LOAN_DAYS.get()));
            return Integer.toString(days);
        } catch (NumberFormatException ignored) {
            status = Component.literal("Enter valid loan days.").withStyle(ChatFormatting.RED);
            return Integer.toString(menu.loanTermDays());
        }
    }

    /**
     * The list always has two entries, so this alternates. indexOf gives -1 for a stale target,
     * and (−1 + 1) % 2 picks the first entry.
     */
    private void cycleExchangeTarget() {
        List<CurrencyHelper.CurrencyMode> targets = exchangeTargetsFor(exchangeSourceMode());
        int index = targets.indexOf(exchangeTarget);
        exchangeTarget = targets.get((index + 1) % targets.size());
    }

    /**
     * Example: with YEN as target, inserting yen makes the targets DOLLAR and POUND, so the target
     * falls back to DOLLAR.
     */
    private void ensureExchangeTarget() {
        List<CurrencyHelper.CurrencyMode> targets = exchangeTargetsFor(exchangeSourceMode());
        if (!targets.contains(exchangeTarget)) {
            exchangeTarget = targets.get(0);
        }
    }

    /**
     * Checks inserted yen, then pound, then dollar, and uses the machine currency when no cash is
     * inserted.
     */
    private CurrencyHelper.CurrencyMode exchangeSourceMode() {
        if (menu.insertedYenUnits() > 0L) {
            return CurrencyHelper.CurrencyMode.YEN;
        }
        if (menu.insertedPoundUnits() > 0L) {
            return CurrencyHelper.CurrencyMode.POUND;
        }
        if (menu.insertedDollarUnits() > 0L) {
            return CurrencyHelper.CurrencyMode.DOLLAR;
        }
        return menu.currencyMode();
    }

    /**
     * Each case returns the two currencies other than the source. The switch has no default, so it
     * compiles only while CurrencyMode has exactly these three constants.
     */
    private List<CurrencyHelper.CurrencyMode> exchangeTargetsFor(CurrencyHelper.CurrencyMode sourceMode) {
        return switch (sourceMode) {
            case DOLLAR -> List.of(CurrencyHelper.CurrencyMode.YEN, CurrencyHelper.CurrencyMode.POUND);
            case YEN -> List.of(CurrencyHelper.CurrencyMode.DOLLAR, CurrencyHelper.CurrencyMode.POUND);
            case POUND -> List.of(CurrencyHelper.CurrencyMode.DOLLAR, CurrencyHelper.CurrencyMode.YEN);
        };
    }

    private String exchangeTargetLabel(CurrencyHelper.CurrencyMode mode) {
        return switch (mode) {
            case DOLLAR -> "Dollar";
            case YEN -> "Yen";
            case POUND -> "Pound";
        };
    }

    /**
     * True for creative players or permission level 2. The null checks cover the client or player
     * not being available.
     */
    private boolean isAdmin() {
        return minecraft != null && minecraft.player != null && (minecraft.player.isCreative() || minecraft.player.hasPermissions(2));
    }

    private boolean isCreativeAdmin() {
        return minecraft != null && minecraft.player != null && minecraft.player.isCreative() && minecraft.player.hasPermissions(2);
    }

    /**
     * Loan focuses the days box rather than the amount. Modes without a visible text field clear
     * focus.
     */
    private void setFocusForMode() {
        if (mode == Mode.TRANSFER) {
            setFocused(nameBox);
        }
        else if (mode == Mode.LOAN && loanDaysBox != null && loanDaysBox.isVisible()) {
            setFocused(loanDaysBox);
        }
        else if (amountBox.visible) {
            setFocused(amountBox);
        }
        else {
            setFocused(null);
        }
    }

    /**
     * ScreenInputHelper sees keys first for the three boxes, so keys it reports as handled do not
     * also reach the container screen's own key handling.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (ScreenInputHelper.keyPressed(keyCode, scanCode, modifiers, nameBox, amountBox, loanDaysBox)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Currency-specific typing for the amount box is tried before general typing into any of the
     * three boxes.
     */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (ScreenInputHelper.charTypedCurrency(codePoint, modifiers, amountBox)) {
            return true;
        }
        if (ScreenInputHelper.charTyped(codePoint, modifiers, nameBox, amountBox, loanDaysBox)) {
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    /**
     * super runs first so buttons and slots react, and then focus moves to whichever text box lies
     * under the cursor.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        boolean handled = super.mouseClicked(mouseX, mouseY, button);
        if (nameBox != null && nameBox.isMouseOver(mouseX, mouseY)) {
            setFocused(nameBox);
        }
        else if (amountBox != null && amountBox.isMouseOver(mouseX, mouseY)) {
            setFocused(amountBox);
        }
        else if (loanDaysBox != null && loanDaysBox.isMouseOver(mouseX, mouseY)) {
            setFocused(loanDaysBox);
        }
        return handled;
    }

    /**
     * The tooltip is drawn after super.render so it sits above widgets and slots.
     */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }

    /**
     * Replaces the default screen background with LegacyScreenBackground and then draws this
     * screen's own panel.
     */
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        LegacyScreenBackground.render(guiGraphics, this.width, this.height);
        this.renderBg(guiGraphics, partialTick, mouseX, mouseY);
    }

    /**
     * Three nested fills make the panel: a dark frame, a body inset 4 pixels, and the light
     * content band from y 94 to 204 inset 12 pixels. Slot frames use AtmMenu's slot coordinates so
     * they line up with the real slots.
     */
    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        guiGraphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, PANEL_DARK);
        guiGraphics.fill(this.leftPos + 4, this.topPos + 4, this.leftPos + this.imageWidth - 4, this.topPos + this.imageHeight - 4, PANEL);
        guiGraphics.fill(this.leftPos + 12, this.topPos + CONTENT_TOP, this.leftPos + this.imageWidth - 12, this.topPos + CONTENT_BOTTOM, PANEL_LIGHT);
        drawInventoryShelf(guiGraphics);

        // The cash slot frame appears only in the modes that read inserted cash.
        if (mode == Mode.EXCHANGE || mode == Mode.DEPOSIT || mode == Mode.DENOMINATION) {
            drawSlot(guiGraphics, AtmMenu.CASH_SLOT_X, AtmMenu.CASH_SLOT_Y);
        }
        drawSlotGrid(guiGraphics, AtmMenu.PLAYER_SLOT_X, AtmMenu.PLAYER_INV_Y, 9, 3);
        drawSlotGrid(guiGraphics, AtmMenu.PLAYER_SLOT_X, AtmMenu.HOTBAR_Y, 9, 1);
        drawSelectedModeOutline(guiGraphics);
    }

    /**
     * Coordinates here are relative to the panel's top-left corner. Each mode draws its own hint
     * and value lines.
     */
    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        guiGraphics.drawString(this.font, Component.literal("Bank Balance:"), 18, 18, ACCENT, false);
        guiGraphics.drawString(this.font, Component.literal(CurrencyHelper.format(menu.bankBalanceUnits(), menu.currencyMode())), 18, 34, ACCENT, false);

        if (!menu.negativeNoteText().getString().isBlank()) {
            guiGraphics.drawString(this.font, menu.negativeNoteText(), 18, 44, WARN, false);
        }

        if (mode != Mode.DENOMINATION) {
            guiGraphics.drawString(this.font, Component.literal("Loan: " + CurrencyHelper.format(menu.loanBalanceUnits(), menu.currencyMode())), 18, 102, 0xFFFFFF, false);
        }
        if (mode == Mode.EXCHANGE) {
            guiGraphics.drawString(this.font, Component.literal("Insert cash in the slot to exchange."), 18, 126, 0xFFFFFF, false);
            // All three inserted lines are drawn at the same position, y 146.
            if (menu.insertedDollarUnits() > 0L) {
                guiGraphics.drawString(this.font, Component.literal("Inserted: " + CurrencyHelper.format(menu.insertedDollarUnits(), false)), 44, 146, OK, false);
            }
            if (menu.insertedYenUnits() > 0L) {
                guiGraphics.drawString(this.font, Component.literal("Inserted: " + CurrencyHelper.format(menu.insertedYenUnits(), true)), 44, 146, OK, false);
            }
            if (menu.insertedPoundUnits() > 0L) {
                guiGraphics.drawString(this.font, Component.literal("Inserted: " + CurrencyHelper.format(menu.insertedPoundUnits(), CurrencyHelper.CurrencyMode.POUND)), 44, 146, OK, false);
            }
            guiGraphics.drawString(this.font, Component.literal(exchangeRateText()), 44, 160, 0xFFFFFF, false);
            String totalText = exchangeTotalText();
            if (!totalText.isBlank()) {
                guiGraphics.drawString(this.font, Component.literal(totalText), 44, 174, 0xFFFFFF, false);
            }
        }
        else if (mode == Mode.DEPOSIT) {
            guiGraphics.drawString(this.font, Component.literal("Insert cash in the slot, then click Done."), 18, 126, 0xFFFFFF, false);
            guiGraphics.drawString(this.font, Component.literal("Inserted: " + CurrencyHelper.format(menu.insertedUnits(), menu.insertedMode())), 44, 146, OK, false);
        }
        else if (mode == Mode.WITHDRAW) {
            guiGraphics.drawString(this.font, Component.literal("Type amount to withdraw to your inventory."), 18, 118, 0xFFFFFF, false);
        }
        else if (mode == Mode.TRANSFER) {
            // Shows the selected player's UUID under the name field as confirmation of the pick.
            if (!selectedUuid.isBlank()) {
                guiGraphics.drawString(this.font, Component.literal(selectedUuid).withStyle(ChatFormatting.GRAY), FIELD_LEFT, 136, 0xA0A0A0, false);
            }
        }
        else if (mode == Mode.LOAN) {
            guiGraphics.drawString(this.font, Component.literal("Type amount to borrow or repay."), 18, 118, 0xFFFFFF, false);
            guiGraphics.drawString(this.font, Component.literal("Loan Period"), 206, 102, 0xFFFFFF, false);
            guiGraphics.drawString(this.font, Component.literal("Remaining: " + menu.remainingLoanDays() + " days"), 18, 132, 0xFFFFFF, false);
        }
        else if (mode == Mode.DENOMINATION) {
            AtmDenominationClientState.Snapshot state = AtmDenominationClientState.snapshot();
            CurrencyHelper.CurrencyMode currency = menu.insertedMode();
            guiGraphics.drawString(this.font, Component.literal("Cash: " + CurrencyHelper.format(menu.insertedUnits(), currency)), 128, 108, OK, false);
            // The count line appears only when the snapshot matches the current cash and has a
            // non-negative source index, which also guards the list lookup.
            if (state.sourceUnits() == menu.insertedUnits() && state.sourceIndex() >= 0 && state.mode() == currency) {
                long sourceUnits = CurrencyHelper.denominationsFor(currency).get(state.sourceIndex()).units();
                guiGraphics.drawString(this.font, Component.literal(state.sourceCount() + "x " + CurrencyHelper.formatDenomination(sourceUnits, currency)), 44, 108, 0xFFFFFF, false);
            }
        }

        guiGraphics.drawString(this.font, status, 18, CONTENT_TOP - 10, 0xFFFFFF, false);
        guiGraphics.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0xFFFFFF, false);
    }

    /**
     * shelfY is topPos + 196: a 4-pixel light strip inset 22 pixels, with a 6-pixel dark strip
     * below it inset 72 pixels.
     */
    private void drawInventoryShelf(GuiGraphics guiGraphics) {
        int shelfY = this.topPos + CONTENT_BOTTOM - 8;
        guiGraphics.fill(this.leftPos + 22, shelfY, this.leftPos + this.imageWidth - 22, shelfY + 4, PANEL_LIGHT);
        guiGraphics.fill(this.leftPos + 72, shelfY + 4, this.leftPos + this.imageWidth - 72, shelfY + 10, PANEL_DARK);
    }

    /**
     * Draws a 2-pixel white frame around the selected mode's button from four fills outside its
     * bounds. The bounds check covers a list shorter than the enum.
     */
    private void drawSelectedModeOutline(GuiGraphics guiGraphics) {
        int index = mode.ordinal();
        if (index < 0 || index >= modeButtons.size()) {
            return;
        }
        Button button = modeButtons.get(index);
        guiGraphics.fill(button.getX() - 2, button.getY() - 2, button.getX() + button.getWidth() + 2, button.getY(), 0xFFFFFFFF);
        guiGraphics.fill(button.getX() - 2, button.getY() + button.getHeight(), button.getX() + button.getWidth() + 2, button.getY() + button.getHeight() + 2, 0xFFFFFFFF);
        guiGraphics.fill(button.getX() - 2, button.getY(), button.getX(), button.getY() + button.getHeight(), 0xFFFFFFFF);
        guiGraphics.fill(button.getX() + button.getWidth(), button.getY(), button.getX() + button.getWidth() + 2, button.getY() + button.getHeight(), 0xFFFFFFFF);
    }

    /**
     * Slots are laid out on an 18-pixel pitch, used for the 9x3 inventory and the 9x1 hotbar.
     */
    private void drawSlotGrid(GuiGraphics guiGraphics, int x, int y, int columns, int rows) {
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                drawSlot(guiGraphics, x + column * 18, y + row * 18);
            }
        }
    }

    /**
     * Offsets by -1 so the 18-pixel frame surrounds the 16-pixel item area at (x, y). It draws a
     * light square, dark strips on the top and left edges, and a 15x15 interior.
     */
    private void drawSlot(GuiGraphics guiGraphics, int x, int y) {
        int left = this.leftPos + x - 1;
        int top = this.topPos + y - 1;
        guiGraphics.fill(left, top, left + 18, top + 18, SLOT_LIGHT);
        guiGraphics.fill(left + 1, top + 1, left + 18, top + 2, SLOT_DARK);
        guiGraphics.fill(left + 1, top + 1, left + 2, top + 18, SLOT_DARK);
        guiGraphics.fill(left + 2, top + 2, left + 17, top + 17, SLOT);
    }

    /**
     * Returns blank when no cash is inserted, and renderLabels then skips the line. Otherwise it
     * shows the menu's preview for the current target.
     */
    private String exchangeTotalText() {
        ensureExchangeTarget();
        if (menu.insertedDollarUnits() <= 0L && menu.insertedYenUnits() <= 0L && menu.insertedPoundUnits() <= 0L) {
            return "";
        }
        return "Total Amount: " + CurrencyHelper.format(menu.exchangePreviewUnits(exchangeTarget), exchangeTarget);
    }

    /**
     * Dollar-yen uses exchangeRateNow in both directions, yen-pound uses exchangeRateYenPerPound
     * and dollar-pound uses exchangeRatePoundsPerDollar. Any other pairing returns an empty
     * string.
     */
    private String exchangeRateText() {
        ensureExchangeTarget();
        CurrencyHelper.CurrencyMode source = exchangeSourceMode();
        if (source == CurrencyHelper.CurrencyMode.DOLLAR && exchangeTarget == CurrencyHelper.CurrencyMode.YEN) {
            return String.format(Locale.ROOT, "Rate: $1 = %.2f yen", menu.exchangeRateNow());
        }
        if (source == CurrencyHelper.CurrencyMode.DOLLAR && exchangeTarget == CurrencyHelper.CurrencyMode.POUND) {
            return String.format(Locale.ROOT, "Rate: $1 = £%.2f", menu.exchangeRatePoundsPerDollar());
        }
        if (source == CurrencyHelper.CurrencyMode.YEN && exchangeTarget == CurrencyHelper.CurrencyMode.DOLLAR) {
            return String.format(Locale.ROOT, "Rate: %.2f yen = $1.00", menu.exchangeRateNow());
        }
        if (source == CurrencyHelper.CurrencyMode.YEN && exchangeTarget == CurrencyHelper.CurrencyMode.POUND) {
            return String.format(Locale.ROOT, "Rate: %.2f yen = £1", menu.exchangeRateYenPerPound());
        }
        if (source == CurrencyHelper.CurrencyMode.POUND && exchangeTarget == CurrencyHelper.CurrencyMode.DOLLAR) {
            return String.format(Locale.ROOT, "Rate: £%.2f = $1.00", menu.exchangeRatePoundsPerDollar());
        }
        if (source == CurrencyHelper.CurrencyMode.POUND && exchangeTarget == CurrencyHelper.CurrencyMode.YEN) {
            return String.format(Locale.ROOT, "Rate: £1 = %.2f yen", menu.exchangeRateYenPerPound());
        }
        return "";
    }

    /**
     * Declaration order must match the order in addModeButtons, because drawSelectedModeOutline
     * indexes modeButtons by ordinal.
     */
    private enum Mode {
        EXCHANGE,
        DEPOSIT,
        WITHDRAW,
        TRANSFER,
        LOAN,
        DENOMINATION
    }
}
