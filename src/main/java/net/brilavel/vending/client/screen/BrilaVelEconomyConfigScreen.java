/*
 * Config menu for the economy settings: it shows the active currency, offers a button that toggles
 * it, and opens sub-screens for vending prices, station fares, the central reserve and exchange
 * rates. Each sub-screen gets this screen as its parent, and Done returns to the screen that
 * opened this one. The toggle saves the config and clears the price cache before it relabels
 * itself, so prices shown afterwards use the new currency.
 */
package net.brilavel.vending.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.brilavel.vending.VendingConfig;
import net.brilavel.vending.currency.CurrencyHelper;
import net.brilavel.vending.pricing.PriceManager;

public class BrilaVelEconomyConfigScreen extends Screen {
    private final Screen parent;
    private Button currencyToggleButton;

    public BrilaVelEconomyConfigScreen(Screen parent) {
        super(Component.translatable("screen.speakepieeconomy.config.economy_title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Buttons are at most 280 px wide and shrink to keep a 24 px margin on each side; for
        // example, a window 300 px wide gives 252.
        int buttonWidth = Math.min(280, width - 48);
        int left = width / 2 - buttonWidth / 2;
        // Centres the 182 px button block vertically but never starts above 58, so the buttons
        // stay below the title at 24 and the status line at 42; for example, a height of 400 gives
        // (400-182)/2 = 109.
        int y = Math.max(58, (height - 182) / 2);

        currencyToggleButton = addRenderableWidget(Button.builder(currencyToggleText(), button -> {
            // Toggles the mode, writes it to disk, drops cached prices computed for the old
            // currency, and only then rebuilds the label from the new mode.
            VendingConfig.toggleCurrencyMode();
            VendingConfig.SPEC.save();
            PriceManager.invalidateCache();
            button.setMessage(currencyToggleText());
        }).bounds(left, y, buttonWidth, 24).build());

        addRenderableWidget(Button.builder(Component.translatable("screen.speakepieeconomy.config.vending_prices"), button -> {
            if (minecraft != null) minecraft.setScreen(new VendingConfigScreen(this));
        }).bounds(left, y + 34, buttonWidth, 24).build());

        addRenderableWidget(Button.builder(Component.translatable("screen.speakepieeconomy.config.telestation_fares"), button -> {
            if (minecraft != null) minecraft.setScreen(new TeleStationFareConfigScreen(this));
        }).bounds(left, y + 68, buttonWidth, 24).build());

        addRenderableWidget(Button.builder(Component.translatable("screen.speakepieeconomy.config.central_reserve"), button -> {
            if (minecraft != null) {
                // With a player and a level both present, it opens the live reserve screen;
                // otherwise, such as from the title menu, it opens the defaults editor.
                minecraft.setScreen(minecraft.player != null && minecraft.level != null
                        ? new CentralReserveScreen(this)
                        : new CentralReserveDefaultsScreen(this));
            }
        }).bounds(left, y + 102, buttonWidth, 24).build());

        addRenderableWidget(Button.builder(Component.literal("Exchange Rates"), button -> {
            if (minecraft != null) {
                // Uses the same choice: live exchange rates when in a world, defaults otherwise.
                minecraft.setScreen(minecraft.player != null && minecraft.level != null
                        ? new ExchangeRateScreen(this)
                        : new ExchangeRateDefaultsScreen(this));
            }
        }).bounds(left, y + 136, buttonWidth, 24).build());

        // Done is anchored 30 px above the bottom edge, independent of where the button block
        // sits.
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(width / 2 - 75, height - 30, 150, 20).build());
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        LegacyScreenBackground.render(guiGraphics, width, height);
        guiGraphics.drawCenteredString(font, title, width / 2, 24, 0xFFFFFF);
        guiGraphics.drawCenteredString(font, Component.translatable("screen.speakepieeconomy.config.currency_status", activeCurrencyName()), width / 2, 42, 0xE0E0E0);
        LegacyScreenRenderer.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        if (minecraft != null) minecraft.setScreen(parent);
    }

    private Component currencyToggleText() {
        return Component.translatable("screen.speakepieeconomy.config.currency_toggle", activeCurrencyName());
    }

    private Component activeCurrencyName() {
        // Unlisted mode takes precedence over whichever mode is current.
        if (CurrencyHelper.isUnlistedMode()) {
            return Component.translatable("screen.speakepieeconomy.config.currency_unlisted");
        }

        // A switch expression with no default must cover every enum constant, so a new currency
        // mode will not compile until it gets a case here.
        return switch (CurrencyHelper.currentMode()) {
            case YEN -> Component.translatable("screen.speakepieeconomy.config.currency_yen");
            case POUND -> Component.translatable("screen.speakepieeconomy.config.currency_pound");
            case DOLLAR -> Component.translatable("screen.speakepieeconomy.config.currency_dollar");
        };
    }
}
