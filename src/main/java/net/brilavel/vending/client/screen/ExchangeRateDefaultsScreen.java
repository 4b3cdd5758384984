/*
 * Edits the default yen-per-dollar and pounds-per-dollar rates kept in the mod config. init loads
 * both fields from ExchangeRateSavedData's config values. save parses and checks them, writes both
 * VendingConfig entries, saves the config spec and invalidates the PriceManager cache, and then
 * reports the result in a status line. The two static validators are also used as field filters by
 * ExchangeRateScreen.
 */
package net.brilavel.vending.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.brilavel.vending.VendingConfig;
import net.brilavel.vending.currency.CurrencyHelper;
import net.brilavel.vending.currency.ExchangeRateSavedData;
import net.brilavel.vending.pricing.PriceManager;

public final class ExchangeRateDefaultsScreen extends Screen {
    private final Screen parent;
    private EditBox yenField;
    private EditBox poundField;
    /**
     * The message drawn under the buttons; it stays empty until a save attempt.
     */
    private Component status = Component.empty();

    public ExchangeRateDefaultsScreen(Screen parent) {
        super(Component.literal("Default Exchange Rates"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int fieldX = width / 2 + 18;
        yenField = new EditBox(font, fieldX, 82, 120, 20, Component.literal("Yen per Dollar"));
        yenField.setFilter(ExchangeRateDefaultsScreen::validYenText);
        yenField.setValue(Long.toString(ExchangeRateSavedData.configYenPerDollar()));
        addRenderableWidget(yenField);

        poundField = new EditBox(font, fieldX, 116, 120, 20, Component.literal("Pounds per Dollar"));
        poundField.setFilter(ExchangeRateDefaultsScreen::validPoundExchangeRateText);
        // The pound rate is held as a count of units and shown in POUND text form through
        // formatRaw.
        poundField.setValue(CurrencyHelper.formatRaw(ExchangeRateSavedData.configPoundUnitsPerDollar(), CurrencyHelper.CurrencyMode.POUND));
        addRenderableWidget(poundField);

        addRenderableWidget(Button.builder(Component.literal("Save Defaults"), button -> save())
                .bounds(width / 2 - 138, 158, 132, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Reset"), button -> reset())
                .bounds(width / 2 + 6, 158, 64, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(width / 2 + 76, 158, 64, 20)
                .build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 28, 0xFFFFFF);
        graphics.drawCenteredString(font, "Used when a world creates or resets its local rates", width / 2, 48, 0xB0B0B0);
        graphics.drawString(font, "$1 = \u00A5", width / 2 - 76, 88, 0xFFFFFF, false);
        graphics.drawString(font, "$1 = \u00A3", width / 2 - 76, 122, 0xFFFFFF, false);
        graphics.drawCenteredString(font, status, width / 2, 190, 0xFFE080);
        LegacyScreenRenderer.renderWidgets(this, graphics, mouseX, mouseY, partialTick);
    }

    private void save() {
        try {
            long yen = Long.parseLong(yenField.getValue());
            long pounds = CurrencyHelper.parsePounds(poundField.getValue());
            // Yen must fit in an int because the config entry is an int, and the cast below
            // depends on this check; throwing here shares one failure path with parse errors.
            if (yen <= 0L || yen > Integer.MAX_VALUE || pounds <= 0L) throw new NumberFormatException();

            VendingConfig.ATM_EXCHANGE_RATE_YEN_PER_DOLLAR.set((int) yen);
            // The pound rate is stored as formatted text, not as a unit count.
            VendingConfig.ATM_EXCHANGE_RATE_POUNDS_PER_DOLLAR.set(CurrencyHelper.formatRaw(pounds, CurrencyHelper.CurrencyMode.POUND));
            VendingConfig.SPEC.save();
            PriceManager.invalidateCache();
            status = Component.literal("Default exchange rates saved");
        } catch (RuntimeException ignored) {
            status = Component.literal("Enter positive valid exchange rates");
        }
    }

    private void reset() {
        // The fixed values still go through the field filters and the checks in save.
        yenField.setValue("2000");
        poundField.setValue("1.0.00");
        save();
    }

    @Override
    public void onClose() {
        if (minecraft != null) minecraft.setScreen(parent);
    }

    static boolean validYenText(String value) {
        // Blank passes so the field can be cleared while typing; save rejects it later.
        if (value.isBlank()) return true;
        if (!value.chars().allMatch(Character::isDigit)) return false;
        try {
            // Digit strings too long for a long make parseLong throw, and the catch rejects them.
            return Long.parseLong(value) <= Integer.MAX_VALUE;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    static boolean validPoundExchangeRateText(String value) {
        // Whitespace is rejected here, and the rest of the format check is left to CurrencyHelper
        // for POUND mode.
        return value != null
                && value.chars().noneMatch(Character::isWhitespace)
                && CurrencyHelper.isValidTypedValue(value, CurrencyHelper.CurrencyMode.POUND);
    }
}
