/*
 * Lets the player edit the list of item-to-price entries kept in VendingConfig.TRADEABLE_ITEMS,
 * then write it back. The constructor indexes every registered item and loads the configured
 * entries into PriceRow objects. Every widget is thrown away and rebuilt by refreshWidgets, which
 * carries typed text, cursors and focus across. Edits to the search or add boxes only queue a
 * rebuild that tick performs. The visible list comes from filteredRows, which mixes matching
 * configured rows with "virtual" suggestion rows for unconfigured items and is cached until the
 * query or rowsVersion changes.
 */
package net.brilavel.vending.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.brilavel.vending.VendingConfig;
import net.brilavel.vending.VendingStringLimits;
import net.brilavel.vending.currency.CurrencyHelper;
import net.brilavel.vending.pricing.PriceManager;

import org.lwjgl.glfw.GLFW;

public class VendingConfigScreen extends Screen {
    /**
     * Vertical pitch of list rows; each row's background is 22 px tall, so a 2 px gap separates
     * rows.
     */
    private static final int ROW_HEIGHT = 24;
    /**
     * First row sits below the add row at y 62 and the suggestion text drawn at y 84.
     */
    private static final int ROW_START_Y = 92;
    /**
     * Caps both the virtual suggestion rows added to the filtered list and the candidates cycled
     * by Tab completion.
     */
    private static final int SUGGESTION_LIMIT = 30;

    private final Screen parent;
    /**
     * Configured entries in display order when no query is active; addRow inserts at the front,
     * while a promoted virtual row is appended at the end.
     */
    private final List<PriceRow> rows = new ArrayList<>();
    /**
     * Built once per screen; itemSearchById maps the full id text to the same entries so
     * matchScore can look up a row's display name.
     */
    private final List<ItemSearchEntry> itemSearchEntries = new ArrayList<>();
    private final Map<String, ItemSearchEntry> itemSearchById = new HashMap<>();
    private EditBox searchBox;
    private EditBox addItemBox;
    private EditBox addPriceBox;
    /**
     * Index into the filtered list of the first visible row; refreshWidgets and mouseScrolled keep
     * it between 0 and size minus visible rows.
     */
    private int scroll;
    private Component status = Component.empty();
    /**
     * Set by text responders and consumed in tick, so the rebuild runs on the next tick rather
     * than while a box's own responder is running.
     */
    private boolean refreshQueued;
    /**
     * True for the duration of refreshWidgets; queueRefresh ignores calls while it is set.
     */
    private boolean rebuildingWidgets;
    private String focusAfterRefresh = "";
    /**
     * Bumped by invalidateFilterCache; the filtered list is reused only while both the query and
     * this version match the cached pair.
     */
    private int rowsVersion;
    private int cachedRowsVersion = -1;
    private String cachedQuery = null;
    private List<PriceRow> cachedFilteredRows = List.of();
    /**
     * Cache for the add-row preview keyed by the lowercased, trimmed add text; a null resolved id
     * is cached as well.
     */
    private String cachedAddSuggestionQuery = null;
    private ResourceLocation cachedAddSuggestionId = null;
    /**
     * Tab-completion state: which box it belongs to, the text it started from, the candidate list
     * and the current position in that list.
     */
    private String completionFocus = "";
    private String completionSeed = "";
    private List<String> completionValues = List.of();
    private int completionIndex = -1;
    /**
     * Set while cycleCompletion writes a candidate, so the resulting responder call keeps the
     * completion state instead of clearing it.
     */
    private boolean applyingCompletion;

    public VendingConfigScreen(Screen parent) {
        super(Component.translatable("screen.speakepieeconomy.config.title"));
        this.parent = parent;
        // Index and rows are built once per screen instance; init can run again, for example on
        // resize, and only rebuilds widgets.
        buildItemSearchIndex();
        loadRows();
    }

    @Override
    protected void init() {
        refreshWidgets();
    }

    private void refreshWidgets() {
        refreshWidgets("");
    }

    private void refreshWidgets(String focus) {
        // The old boxes are about to be discarded, so their text and cursor positions are captured
        // first and copied into the new ones.
        String searchValue = searchBox == null ? "" : searchBox.getValue();
        String addItemValue = addItemBox == null ? "" : addItemBox.getValue();
        String addPriceValue = addPriceBox == null ? "" : addPriceBox.getValue();
        int searchCursor = cursorPosition(searchBox);
        int addItemCursor = cursorPosition(addItemBox);
        int addPriceCursor = cursorPosition(addPriceBox);

        // Raised before clearWidgets so any responder fired during the rebuild cannot queue yet
        // another refresh.
        rebuildingWidgets = true;
        clearWidgets();

        searchBox = new EditBox(font, 24, 34, width - 48, 20, Component.translatable("screen.speakepieeconomy.config.search"));
        searchBox.setHint(Component.translatable("screen.speakepieeconomy.config.search"));
        searchBox.setMaxLength(128);
        searchBox.setValue(searchValue);
        restoreCursor(searchBox, searchCursor);
        // The responder is attached after setValue, so restoring the old text does not itself
        // trigger a refresh.
        searchBox.setResponder(value -> itemInputChanged("search"));
        addRenderableWidget(searchBox);

        int addY = 62;
        // Width tracks the screen but never drops below 90 px; row item boxes use the same formula
        // so the columns line up.
        addItemBox = new EditBox(font, 54, addY, Math.max(90, width - 190), 20, Component.translatable("screen.speakepieeconomy.config.item"));
        addItemBox.setMaxLength(VendingStringLimits.CONFIG_ITEM_ID);
        addItemBox.setValue(addItemValue);
        restoreCursor(addItemBox, addItemCursor);
        addItemBox.setResponder(value -> itemInputChanged("addItem"));
        addPriceBox = new EditBox(font, width - 126, addY, 62, 20, Component.translatable("screen.speakepieeconomy.config.price"));
        // Keystrokes that would make the text fail isValidTypedValue are refused by the box.
        addPriceBox.setFilter(CurrencyHelper::isValidTypedValue);
        addPriceBox.setValue(addPriceValue);
        restoreCursor(addPriceBox, addPriceCursor);
        addRenderableWidget(addItemBox);
        addRenderableWidget(addPriceBox);
        addRenderableWidget(Button.builder(Component.literal("+"), button -> addRow())
                .bounds(width - 56, addY, 32, 20)
                .build());

        List<PriceRow> filtered = filteredRows();
        int visibleRows = visibleRows();
        // Clamps scroll after the list may have shrunk; with 10 filtered rows and 4 visible the
        // largest start is 6, and with fewer rows than slots it is 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, filtered.size() - visibleRows)));
        for (int i = 0; i < visibleRows && scroll + i < filtered.size(); i++) {
            PriceRow row = filtered.get(scroll + i);
            int y = ROW_START_Y + i * ROW_HEIGHT;
            // Only visible rows get boxes; they are stored on the row so syncVisibleRows and
            // addRow can read or update them later.
            row.itemBox = new EditBox(font, 54, y + 2, Math.max(90, width - 190), 18, Component.translatable("screen.speakepieeconomy.config.item"));
            row.itemBox.setMaxLength(VendingStringLimits.CONFIG_ITEM_ID);
            row.itemBox.setValue(row.itemId);
            // Cursor goes to the end with no selection, since row text is not restored from a
            // previous cursor.
            row.itemBox.moveCursorToEnd(false);
            row.itemBox.setHighlightPos(row.itemBox.getCursorPosition());
            // Suggestion rows show a registry id that cannot be edited; only their price can be
            // typed.
            row.itemBox.setEditable(!row.virtualRow);
            // Writes the trimmed id back to the row and invalidates the cache, but queues no
            // rebuild, so the list reorders only on the next refresh.
            row.itemBox.setResponder(value -> {
                row.itemId = value.trim();
                invalidateFilterCache();
            });
            row.priceBox = new EditBox(font, width - 126, y + 2, 62, 18, Component.translatable("screen.speakepieeconomy.config.price"));
            row.priceBox.setValue(row.price);
            row.priceBox.setFilter(CurrencyHelper::isValidTypedValue);
            // Typing a non-blank price into a virtual row promotes it: it stops being virtual and
            // is appended to rows, and the cache bump keeps it from being offered again as a
            // suggestion.
            row.priceBox.setResponder(value -> {
                row.price = value.trim();
                if (row.virtualRow && !row.price.isBlank()) {
                    row.virtualRow = false;
                    rows.add(row);
                    invalidateFilterCache();
                }
            });
            addRenderableWidget(row.itemBox);
            addRenderableWidget(row.priceBox);
            // Suggestion rows get "+", which sends the item to the add row; configured rows get
            // "x", which removes them.
            addRenderableWidget(Button.builder(Component.literal(row.virtualRow ? "+" : "x"), button -> {
                if (row.virtualRow) {
                    // Setting the add item box fires its responder, which queues a refresh with
                    // focus on the item box.
                    addItemBox.setValue(row.itemId);
                    // The rebuild below replaces the one the add box just queued, which would move
                    // focus back to the item box.
                    refreshQueued = false;
                    // The price box is cleared and focused so the next keystrokes become the price
                    // for the selected item.
                    addPriceBox.setValue("");
                    setFocused(addPriceBox);
                    addPriceBox.setFocused(true);
                    status = Component.literal("Selected " + row.itemId + ". Enter a price, then press +.").withStyle(ChatFormatting.GOLD);
                } else {
                    // Removal is by identity, so only this row object is taken out even if another
                    // row has the same id.
                    rows.remove(row);
                    invalidateFilterCache();
                }
                // A virtual row stays virtual here, so this refocuses the add price box; removal
                // refocuses nothing.
                refreshWidgets(row.virtualRow ? "price" : "");
            }).bounds(width - 56, y + 2, 32, 18).build());
        }

        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> saveAndClose())
                .bounds(width / 2 - 104, height - 28, 96, 20)
                .build());
        // Cancel goes through onClose, which discards all edits.
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
                .bounds(width / 2 + 8, height - 28, 96, 20)
                .build());
        rebuildingWidgets = false;
        // Focus is applied after the flag is lowered and all widgets exist, so the named box is
        // the one just built.
        restoreFocus(focus);
    }

    /**
     * Dropped while a rebuild is running; otherwise resets scroll to the top because a new query
     * yields a different list.
     */
    private void queueRefresh(String focus) {
        if (rebuildingWidgets) {
            return;
        }
        scroll = 0;
        refreshQueued = true;
        focusAfterRefresh = focus;
    }

    /**
     * Any manual edit ends a Tab-completion cycle, except when the change was made by
     * cycleCompletion itself.
     */
    private void itemInputChanged(String focus) {
        if (!applyingCompletion) {
            clearCompletion();
        }
        queueRefresh(focus);
    }

    private int cursorPosition(EditBox box) {
        return box == null ? 0 : box.getCursorPosition();
    }

    /**
     * Clamps the saved cursor to the new text length and clears any selection; a cursor of 12 on a
     * 5-character value lands at 5.
     */
    private void restoreCursor(EditBox box, int cursor) {
        int length = box.getValue().length();
        box.setCursorPosition(Math.min(cursor, length));
        box.setHighlightPos(box.getCursorPosition());
    }

    private void clearCompletion() {
        completionFocus = "";
        completionSeed = "";
        completionValues = List.of();
        completionIndex = -1;
    }

    /**
     * Recognises "search", "addItem" and "price"; an empty or unknown name leaves focus to the
     * default.
     */
    private void restoreFocus(String focus) {
        if ("search".equals(focus) && searchBox != null) {
            setFocused(searchBox);
            searchBox.setFocused(true);
        } else if ("addItem".equals(focus) && addItemBox != null) {
            setFocused(addItemBox);
            addItemBox.setFocused(true);
        } else if ("price".equals(focus) && addPriceBox != null) {
            setFocused(addPriceBox);
            addPriceBox.setFocused(true);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // However many edits arrived since the last tick, at most one rebuild runs per tick.
        if (refreshQueued) {
            refreshQueued = false;
            refreshWidgets(focusAfterRefresh);
        }
    }

    private void loadRows() {
        rows.clear();
        for (String entry : VendingConfig.TRADEABLE_ITEMS.get()) {
            // Splits at the first "=" only, so "minecraft:stone=1.5" gives id "minecraft:stone"
            // and price "1.5"; entries without "=" are dropped.
            String[] parts = entry.split("=", 2);
            if (parts.length == 2) {
                // No fuzzy matching here: an exact id or a bare path such as "stone" resolving to
                // "minecraft:stone" is kept, anything else is dropped.
                ResourceLocation id = resolveItemId(parts[0].trim());
                if (id != null) {
                    String price = parts[1].trim();
                    try {
                        price = CurrencyHelper.normalizePriceInput(price);
                    } catch (NumberFormatException ignored) {
                        // Keep the original value so the row remains visible and editable.
                    }
                    rows.add(new PriceRow(id.toString(), price));
                }
            }
        }
        invalidateFilterCache();
    }

    /**
     * One entry per registered item; display names are computed once here rather than on every
     * keystroke.
     */
    private void buildItemSearchIndex() {
        itemSearchEntries.clear();
        itemSearchById.clear();
        BuiltInRegistries.ITEM.entrySet().forEach(entry -> {
            ItemSearchEntry itemEntry = new ItemSearchEntry(entry.getKey().location(), entry.getValue());
            itemSearchEntries.add(itemEntry);
            itemSearchById.put(itemEntry.idText(), itemEntry);
        });
    }

    private void addRow() {
        // Fuzzy resolution is allowed, so a partial name such as "diam" becomes the best-scoring
        // registered item.
        ResourceLocation id = resolveItemId(addItemBox.getValue(), true);
        if (id == null) {
            status = Component.translatable("screen.speakepieeconomy.config.invalid_item").withStyle(ChatFormatting.RED);
            return;
        }
        if (!isValidPrice(addPriceBox.getValue())) {
            status = Component.translatable("screen.speakepieeconomy.config.invalid_price").withStyle(ChatFormatting.RED);
            return;
        }
        // Stored in normalized form so it matches the text written to the config.
        String canonicalPrice = CurrencyHelper.normalizePriceInput(addPriceBox.getValue());
        String idText = id.toString();
        // An item already configured is updated in place instead of getting a second row.
        for (PriceRow row : rows) {
            if (row.itemId.equals(idText)) {
                row.price = canonicalPrice;
                if (row.priceBox != null) row.priceBox.setValue(canonicalPrice);
                addPriceBox.setValue(canonicalPrice);
                addItemBox.setValue(idText);
                status = Component.translatable("screen.speakepieeconomy.config.updated", idText).withStyle(ChatFormatting.GOLD);
                refreshWidgets();
                return;
            }
        }

        // New rows go to the front so they show first when no query is active; the add boxes are
        // then cleared for the next entry.
        rows.add(0, new PriceRow(idText, canonicalPrice));
        invalidateFilterCache();
        addItemBox.setValue("");
        addPriceBox.setValue("");
        status = Component.translatable("screen.speakepieeconomy.config.added", idText).withStyle(ChatFormatting.GREEN);
        refreshWidgets();
    }

    private void saveAndClose() {
        // Pulls current box text into the rows first, so edits not yet seen by a responder are
        // included.
        syncVisibleRows();

        List<String> values = new ArrayList<>();
        for (PriceRow row : rows) {
            // Skipped silently: suggestion rows, fully blank rows, and rows whose id cannot be
            // resolved or whose price is blank.
            if (row.virtualRow) {
                continue;
            }
            if (row.itemId.isBlank() && row.price.isBlank()) {
                continue;
            }

            ResourceLocation id = normalizeConfiguredItemId(row.itemId);
            if (id == null || row.price.isBlank()) {
                continue;
            }

            // One invalid price aborts the whole save with a message; nothing is written and the
            // screen stays open.
            if (!isValidPrice(row.price)) {
                status = Component.translatable("screen.speakepieeconomy.config.invalid_price").withStyle(ChatFormatting.RED);
                refreshWidgets();
                return;
            }

            row.price = CurrencyHelper.normalizePriceInput(row.price);
            values.add(id + "=" + row.price);
        }

        // The new list is stored and the spec saved before PriceManager's cache is dropped, then
        // the parent screen returns.
        VendingConfig.setTradeableItems(values);
        VendingConfig.SPEC.save();
        PriceManager.invalidateCache();

        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    private void syncVisibleRows() {
        // Copies box text back into every row that has boxes, trimming it the same way the
        // responders do.
        for (PriceRow row : rows) {
            if (row.itemBox != null) {
                row.itemId = row.itemBox.getValue().trim();
            }
            if (row.priceBox != null) {
                row.price = row.priceBox.getValue().trim();
            }
        }
    }

    private void invalidateFilterCache() {
        // Bumping the version and nulling both cached queries forces the filtered list and the add
        // preview to be recomputed on next use.
        rowsVersion++;
        cachedQuery = null;
        cachedAddSuggestionQuery = null;
    }

    private boolean isValidPrice(String value) {
        try {
            // Unparseable text and negative values are rejected; zero is accepted.
            return CurrencyHelper.parseDisplayValue(value) >= 0L;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private ResourceLocation resolveItemId(String value) {
        return resolveItemId(value, false);
    }

    private ResourceLocation resolveItemId(String value, boolean allowSuggestion) {
        // Matching is case-insensitive: "Oak_Log" becomes "oak_log" and then resolves as
        // "minecraft:oak_log" in the bare-path step.
        String query = value.trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) {
            return null;
        }

        // Text that is not a valid id, such as "oak log" with a space, yields null here and can
        // only resolve through the suggestion step.
        ResourceLocation exact = ResourceLocation.tryParse(query);
        if (exact != null && BuiltInRegistries.ITEM.containsKey(exact)) {
            return exact;
        }

        if (!query.contains(":")) {
            ResourceLocation minecraftExact = ResourceLocation.tryParse("minecraft:" + query);
            if (minecraftExact != null && BuiltInRegistries.ITEM.containsKey(minecraftExact)) {
                return minecraftExact;
            }
        }

        if (allowSuggestion) {
            ItemSearchEntry suggestion = bestSuggestion(query);
            return suggestion == null ? null : suggestion.id();
        }

        return null;
    }

    private ItemSearchEntry bestSuggestion(String query) {
        // Lowest score wins, ties go to the alphabetically first id text, and null means no item
        // matched at all.
        return itemSearchEntries.stream()
                .filter(entry -> matchScore(entry, query) < Integer.MAX_VALUE)
                .min(Comparator.comparingInt((ItemSearchEntry entry) -> matchScore(entry, query)).thenComparing(ItemSearchEntry::idText))
                .orElse(null);
    }

    private boolean cycleCompletion() {
        EditBox box;
        String focus;
        // Only the search and add item boxes take part; with neither focused, Tab falls through to
        // the normal key handling.
        if (searchBox != null && searchBox.isFocused()) {
            box = searchBox;
            focus = "search";
        } else if (addItemBox != null && addItemBox.isFocused()) {
            box = addItemBox;
            focus = "addItem";
        } else {
            return false;
        }

        String current = box.getValue().trim().toLowerCase(Locale.ROOT);
        // Candidates are rebuilt when focus moved, when there are none, or when the text is
        // neither the seed nor one of the candidates, which means the player typed something new.
        if (!focus.equals(completionFocus) || completionValues.isEmpty() || (!current.equals(completionSeed) && !completionValues.contains(current))) {
            completionFocus = focus;
            completionSeed = current;
            completionValues = completionSuggestions(current);
            completionIndex = -1;
        }

        if (completionValues.isEmpty()) {
            // Tab is consumed even with no candidates, so it never moves focus out of these boxes.
            return true;
        }

        // Advances and wraps: with three candidates, successive Tabs select 0, 1, 2, then 0 again.
        completionIndex = (completionIndex + 1) % completionValues.size();
        applyingCompletion = true;
        box.setValue(completionValues.get(completionIndex));
        box.moveCursorToEnd(false);
        box.setHighlightPos(box.getCursorPosition());
        applyingCompletion = false;
        return true;
    }

    private List<String> completionSuggestions(String query) {
        // An empty box has no candidates, and an id equal to the typed text is excluded so Tab
        // always changes the text.
        if (query.isEmpty()) {
            return List.of();
        }
        return itemSearchEntries.stream()
                .filter(entry -> !entry.idTextLower().equals(query))
                .filter(entry -> matchScore(entry, query) < Integer.MAX_VALUE)
                .sorted(Comparator.comparingInt((ItemSearchEntry entry) -> matchScore(entry, query)).thenComparing(ItemSearchEntry::idText))
                .limit(SUGGESTION_LIMIT)
                .map(ItemSearchEntry::idText)
                .toList();
    }

    private ResourceLocation addPreviewItemId() {
        // Called by render on every frame, so the resolved id is cached until the text changes or
        // the cache is invalidated.
        String query = addItemBox == null ? "" : addItemBox.getValue().trim().toLowerCase(Locale.ROOT);
        if (query.equals(cachedAddSuggestionQuery)) {
            return cachedAddSuggestionId;
        }
        cachedAddSuggestionQuery = query;
        cachedAddSuggestionId = resolveItemId(query, true);
        return cachedAddSuggestionId;
    }

    private String addPreviewItemText() {
        ResourceLocation id = addPreviewItemId();
        return id == null ? "" : id.toString();
    }

    private boolean addBoxHasSuggestion() {
        // True only when the resolved id differs from what was typed; "diamond" resolves to
        // "minecraft:diamond", so the full id is shown under the box.
        String query = addItemBox == null ? "" : addItemBox.getValue().trim().toLowerCase(Locale.ROOT);
        String suggestion = addPreviewItemText();
        return !query.isEmpty() && !suggestion.isEmpty() && !suggestion.equals(query);
    }

    /**
     * This is a registry check and then fuzzy resolution, used when saving. Loading takes exact
     * ids only, so an unknown item is skipped rather than matched to another.
     */
    private ResourceLocation normalizeConfiguredItemId(String value) {
        // Blank text yields null, so a row with a price but no item id is dropped at save.
        String query = value.trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) {
            return null;
        }
        ResourceLocation exact = ResourceLocation.tryParse(query);
        if (exact != null && BuiltInRegistries.ITEM.containsKey(exact)) {
            return exact;
        }
        return resolveItemId(query, true);
    }

    private List<PriceRow> filteredRows() {
        String query = activeQuery();
        // Render, scroll and refreshWidgets all call this; the cached list is returned while both
        // query and rowsVersion are unchanged.
        if (query.equals(cachedQuery) && rowsVersion == cachedRowsVersion) {
            return cachedFilteredRows;
        }

        List<PriceRow> result;
        if (query.isEmpty()) {
            result = newestRegisteredRows();
        } else {
            // Copied into a mutable list because suggestion rows are appended and the whole list
            // is sorted next.
            List<PriceRow> matches = new ArrayList<>(rows.stream()
                    .filter(row -> matchScore(row, query) < Integer.MAX_VALUE)
                    .toList());

            // Registry items already configured are excluded so the same item never shows as both
            // a real row and a suggestion.
            Set<String> configuredIds = new HashSet<>();
            for (PriceRow row : rows) {
                configuredIds.add(row.itemId);
            }
            itemSearchEntries.stream()
                    .filter(entry -> !configuredIds.contains(entry.idText()))
                    .filter(entry -> matchScore(entry, query) < Integer.MAX_VALUE)
                    .sorted(Comparator.comparingInt((ItemSearchEntry entry) -> matchScore(entry, query)).thenComparing(ItemSearchEntry::idText))
                    .limit(SUGGESTION_LIMIT)
                    .map(entry -> new PriceRow(entry.idText(), "", true))
                    .forEach(matches::add);

            // Boolean ordering puts configured rows (false) before suggestions, then better score,
            // then id text.
            matches.sort(Comparator.comparing((PriceRow row) -> row.virtualRow)
                    .thenComparingInt(row -> matchScore(row, query))
                    .thenComparing(row -> row.itemId));
            // A query matching nothing falls back to the full list rather than an empty screen.
            result = matches.isEmpty() ? newestRegisteredRows() : matches;
        }

        cachedQuery = query;
        cachedRowsVersion = rowsVersion;
        cachedFilteredRows = result;
        return result;
    }

    private List<PriceRow> newestRegisteredRows() {
        // A copy of rows in stored order, so later edits to rows do not change a cached list in
        // place.
        return new ArrayList<>(rows);
    }

    private String activeQuery() {
        // A non-empty search box takes priority; otherwise the add item text filters the list as
        // well.
        String search = searchBox == null ? "" : searchBox.getValue().trim().toLowerCase(Locale.ROOT);
        if (!search.isEmpty()) {
            return search;
        }
        return addItemBox == null ? "" : addItemBox.getValue().trim().toLowerCase(Locale.ROOT);
    }

    private int matchScore(PriceRow row, String query) {
        // Ids not in the index are scored against their raw lowercased text, with the whole id as
        // path and no display name.
        ItemSearchEntry entry = itemSearchById.get(row.itemId);
        String id = entry == null ? row.itemId.toLowerCase(Locale.ROOT) : entry.idTextLower();
        String path = entry == null ? id : entry.pathLower();
        String displayName = entry == null ? "" : entry.displayNameLower();
        // Scores: 0 exact, 10 prefix, 20 word prefix, 30 substring, Integer.MAX_VALUE no match;
        // "ingot" against "minecraft:iron_ingot" misses the first two and scores 20 on the word
        // "ingot".
        if (id.equals(query) || path.equals(query) || displayName.equals(query)) return 0;
        if (id.startsWith(query) || path.startsWith(query) || displayName.startsWith(query)) return 10;
        if (wordStartsWith(path, query) || wordStartsWith(displayName, query)) return 20;
        if (id.contains(query) || path.contains(query) || displayName.contains(query)) return 30;
        return Integer.MAX_VALUE;
    }

    private int matchScore(ItemSearchEntry entry, String query) {
        // Same ladder as the row version, using the precomputed lowercase fields of an index
        // entry.
        if (entry.idTextLower().equals(query) || entry.pathLower().equals(query) || entry.displayNameLower().equals(query)) return 0;
        if (entry.idTextLower().startsWith(query) || entry.pathLower().startsWith(query) || entry.displayNameLower().startsWith(query)) return 10;
        if (wordStartsWith(entry.pathLower(), query) || wordStartsWith(entry.displayNameLower(), query)) return 20;
        if (entry.idTextLower().contains(query) || entry.pathLower().contains(query) || entry.displayNameLower().contains(query)) return 30;
        return Integer.MAX_VALUE;
    }

    private boolean wordStartsWith(String value, String query) {
        // Splits on runs of spaces, underscores, colons, hyphens and dots, so "iron_ingot" is
        // tested as "iron" and "ingot".
        for (String part : value.split("[ _:\\-.]+")) {
            if (part.startsWith(query)) {
                return true;
            }
        }
        return false;
    }

    private String itemDisplayName(ResourceLocation id) {
        if (id == null) {
            return "";
        }
        // The index already holds the name; the registry is consulted only for ids missing from
        // it.
        ItemSearchEntry entry = itemSearchById.get(id.toString());
        if (entry != null) {
            return entry.displayName();
        }
        Item item = BuiltInRegistries.ITEM.getOptional(id)
                .filter(found -> found != Items.AIR || "minecraft:air".equals(id.toString()))
                .orElse(null);
        return item == null ? "" : safeItemDisplayName(id, item);
    }

    private static String safeItemDisplayName(ResourceLocation id, Item item) {
        // If building the stack or its name throws, the id text is used as the name instead.
        try {
            return new ItemStack(item).getHoverName().getString();
        } catch (RuntimeException ignored) {
            return id == null ? "" : id.toString();
        }
    }

    private int visibleRows() {
        // Leaves 38 px at the bottom for the status line and buttons; a height of 240 gives (240 -
        // 92 - 38) / 24 = 4 rows, never fewer than 1.
        return Math.max(1, (height - ROW_START_Y - 38) / ROW_HEIGHT);
    }

    private EditBox[] activeEditBoxes() {
        // Entries can be null: the top boxes before init and any row that has never been visible.
        List<EditBox> boxes = new ArrayList<>();
        boxes.add(searchBox);
        boxes.add(addItemBox);
        boxes.add(addPriceBox);
        for (PriceRow row : rows) {
            boxes.add(row.itemBox);
            boxes.add(row.priceBox);
        }
        return boxes.toArray(EditBox[]::new);
    }

    private EditBox[] priceEditBoxes() {
        List<EditBox> boxes = new ArrayList<>();
        // Offered to the currency character handler in charTyped before the general one.
        boxes.add(addPriceBox);
        for (PriceRow row : rows) {
            boxes.add(row.priceBox);
        }
        return boxes.toArray(EditBox[]::new);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Tab goes to completion first; when it returns false the key continues to the shared
        // handler and then the screen.
        if (keyCode == GLFW.GLFW_KEY_TAB && cycleCompletion()) {
            return true;
        }
        if (ScreenInputHelper.keyPressed(keyCode, scanCode, modifiers, activeEditBoxes())) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (ScreenInputHelper.charTypedCurrency(codePoint, modifiers, priceEditBoxes())) {
            return true;
        }
        if (ScreenInputHelper.charTyped(codePoint, modifiers, activeEditBoxes())) {
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        List<PriceRow> filtered = filteredRows();
        int maxScroll = Math.max(0, filtered.size() - visibleRows());
        int next = Math.max(0, Math.min(maxScroll, scroll - (int) Math.signum(scrollY)));
        if (next != scroll) {
            scroll = next;
            refreshWidgets();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        LegacyScreenBackground.render(guiGraphics, width, height);
        guiGraphics.drawCenteredString(font, title, width / 2, 14, 0xFFFFFF);

        guiGraphics.drawString(font, Component.translatable("screen.speakepieeconomy.config.add"), 24, 66, 0xE0E0E0, false);
        // Shows the item the add text would resolve to, or an empty placeholder when it resolves
        // to nothing.
        renderItemPreview(guiGraphics, addPreviewItemId(), 32, 64, true);
        if (addBoxHasSuggestion()) {
            guiGraphics.drawString(font, Component.literal(addPreviewItemText()).withStyle(ChatFormatting.GRAY), 54, 84, 0xA0A0A0, false);
        }

        List<PriceRow> filtered = filteredRows();
        int visibleRows = visibleRows();
        for (int i = 0; i < visibleRows && scroll + i < filtered.size(); i++) {
            PriceRow row = filtered.get(scroll + i);
            int y = ROW_START_Y + i * ROW_HEIGHT;
            // Alternating translucent backgrounds; the boxes themselves are drawn later with the
            // other widgets.
            guiGraphics.fill(22, y, width - 22, y + 22, i % 2 == 0 ? 0x44000000 : 0x22000000);
            // Fuzzy resolution so a partly typed row id still shows its best-matching icon; an
            // unresolved row shows none.
            renderItemPreview(guiGraphics, resolveItemId(row.itemId, true), 32, y + 3, false);
        }

        guiGraphics.drawString(font, status, 24, height - 44, 0xFFFFFF, false);
        LegacyScreenRenderer.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);
    }

    private void renderItemPreview(GuiGraphics guiGraphics, ResourceLocation id, int x, int y, boolean blankWhenMissing) {
        // Only the add row asks for a placeholder when nothing resolves; list rows leave the slot
        // empty.
        if (id == null) {
            if (blankWhenMissing) {
                renderPreviewPlaceholder(guiGraphics, x, y);
            }
            return;
        }
        Item item = BuiltInRegistries.ITEM.getOptional(id)
                .filter(found -> found != Items.AIR || "minecraft:air".equals(id.toString()))
                .orElse(null);
        if (item != null) {
            try {
                // A stack that throws while rendering is replaced by the placeholder rather than
                // breaking the frame.
                guiGraphics.renderItem(new ItemStack(item), x, y);
            } catch (RuntimeException ignored) {
                renderPreviewPlaceholder(guiGraphics, x, y);
            }
        }
    }

    private void renderPreviewPlaceholder(GuiGraphics guiGraphics, int x, int y) {
        // A 16 px square with a one-pixel grey border around a dark inner square, the same size as
        // an item icon.
        guiGraphics.fill(x, y, x + 16, y + 16, 0xFF555555);
        guiGraphics.fill(x + 1, y + 1, x + 15, y + 15, 0xFF1F1F1F);
    }

    @Override
    public void onClose() {
        // Returns to the parent without saving, so every change made on this screen is discarded.
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    /**
     * Holds the row text as last synced; the boxes are set only while the row is visible, and
     * virtualRow marks a suggestion that is not in rows.
     */
    private static class PriceRow {
        private String itemId;
        private String price;
        private EditBox itemBox;
        private EditBox priceBox;
        private boolean virtualRow;

        private PriceRow(String itemId, String price) {
            this(itemId, price, false);
        }

        private PriceRow(String itemId, String price, boolean virtualRow) {
            this.itemId = itemId;
            this.price = price;
            this.virtualRow = virtualRow;
        }
    }

    /**
     * Precomputes id text, path and display name together with their lowercase forms so matching
     * never recomputes them per keystroke.
     */
    private static class ItemSearchEntry {
        private final ResourceLocation id;
        private final String idText;
        private final String idTextLower;
        private final String pathLower;
        private final String displayName;
        private final String displayNameLower;

        private ItemSearchEntry(ResourceLocation id, Item item) {
            this.id = id;
            this.idText = id.toString();
            this.idTextLower = idText.toLowerCase(Locale.ROOT);
            this.pathLower = id.getPath().toLowerCase(Locale.ROOT);
            // Goes through safeItemDisplayName, so an item whose name throws is indexed under its
            // id text.
            this.displayName = VendingConfigScreen.safeItemDisplayName(id, item);
            this.displayNameLower = displayName.toLowerCase(Locale.ROOT);
        }

        private ResourceLocation id() {
            return id;
        }

        private String idText() {
            return idText;
        }

        private String idTextLower() {
            return idTextLower;
        }

        private String pathLower() {
            return pathLower;
        }

        private String displayName() {
            return displayName;
        }

        private String displayNameLower() {
            return displayNameLower;
        }
    }
}
