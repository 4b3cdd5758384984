/*
 * Shows the current world's exchange rates and sends an operator's changes to the server. init
 * builds the two fields with the validators from ExchangeRateDefaultsScreen and sends a REQUEST.
 * tick watches the version of ExchangeRateClientState's snapshot, and on each change reloads both
 * fields and enables or disables the controls by permission. Apply sends the parsed yen value and
 * pound units as SET, and Reset to Config sends RESET_TO_CONFIG. After either one, the fields show
 * whatever the next snapshot holds.
 */
package net.brilavel.vending.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;
import net.brilavel.vending.currency.CurrencyHelper;
import net.brilavel.vending.currency.ExchangeRateClientState;
import net.brilavel.vending.network.ExchangeRateRequestPacket;

public final class ExchangeRateScreen extends Screen {
    private final Screen parent;
    private EditBox yenField;
    private EditBox poundField;
    private Button applyButton;
    private Button resetButton;
    /**
     * Starts at -1, so the first tick loads the snapshot unless that snapshot's version is also
     * -1.
     */
    private long loadedVersion = -1L;
    /**
     * This stays shown until tick sees a snapshot with a new version.
     */
    private Component status = Component.literal("Loading world exchange rates...");

    public ExchangeRateScreen(Screen parent) {
        super(Component.literal("World Exchange Rates"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int fieldX = width / 2 + 18;
        yenField = new EditBox(font, fieldX, 82, 120, 20, Component.literal("Yen per Dollar"));
        yenField.setFilter(ExchangeRateDefaultsScreen::validYenText);
        addRenderableWidget(yenField);

        poundField = new EditBox(font, fieldX, 116, 120, 20, Component.literal("Pounds per Dollar"));
        poundField.setFilter(ExchangeRateDefaultsScreen::validPoundExchangeRateText);
        addRenderableWidget(poundField);

        applyButton = addRenderableWidget(Button.builder(Component.literal("Apply"), button -> apply())
                .bounds(width / 2 - 138, 158, 82, 20)
                .build());
        resetButton = addRenderableWidget(Button.builder(Component.literal("Reset to Config"),
                        button -> send(ExchangeRateRequestPacket.Action.RESET_TO_CONFIG, 0L, 0L))
                .bounds(width / 2 - 50, 158, 130, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(width / 2 + 86, 158, 54, 20)
                .build());

        // The fields start empty and fill only when a snapshot version differs from loadedVersion.
        send(ExchangeRateRequestPacket.Action.REQUEST, 0L, 0L);
    }

    @Override
    public void tick() {
        super.tick();
        ExchangeRateClientState.Snapshot snapshot = ExchangeRateClientState.snapshot();
        // A new version overwrites anything typed but not yet applied.
        if (snapshot.version() != loadedVersion) {
            loadedVersion = snapshot.version();
            yenField.setValue(Long.toString(snapshot.rates().yenPerDollar()));
            poundField.setValue(CurrencyHelper.formatRaw(snapshot.rates().poundUnitsPerDollar(), CurrencyHelper.CurrencyMode.POUND));
            // Apply, Reset and both fields follow the permission flag; Done stays usable.
            applyButton.active = snapshot.allowed();
            resetButton.active = snapshot.allowed();
            yenField.active = snapshot.allowed();
            poundField.active = snapshot.allowed();
            status = snapshot.allowed() ? Component.empty() : Component.literal("Server OP permission required");
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        ExchangeRateClientState.Snapshot snapshot = ExchangeRateClientState.snapshot();
        String heading = snapshot.worldName().isBlank() ? "World Exchange Rates" : snapshot.worldName() + " Exchange Rates";
        graphics.drawCenteredString(font, heading, width / 2, 28, 0xFFFFFF);
        graphics.drawString(font, "$1 = \u00A5", width / 2 - 76, 88, 0xFFFFFF, false);
        graphics.drawString(font, "$1 = \u00A3", width / 2 - 76, 122, 0xFFFFFF, false);
        graphics.drawCenteredString(font, status, width / 2, 190, 0xFFE080);
        LegacyScreenRenderer.renderWidgets(this, graphics, mouseX, mouseY, partialTick);
    }

    private void apply() {
        try {
            // The yen filter already limits input to the int range, so only the positive check is
            // added here.
            long yen = Long.parseLong(yenField.getValue());
            long pounds = CurrencyHelper.parsePounds(poundField.getValue());
            if (yen <= 0L || pounds <= 0L) throw new NumberFormatException();
            send(ExchangeRateRequestPacket.Action.SET, yen, pounds);
            // This is set once the packet is sent, not when the server confirms it.
            status = Component.literal("Exchange rates updated");
        } catch (RuntimeException ignored) {
            status = Component.literal("Enter positive valid exchange rates");
        }
    }

    private static void send(ExchangeRateRequestPacket.Action action, long yen, long pounds) {
        PacketDistributor.sendToServer(new ExchangeRateRequestPacket(action, yen, pounds));
    }

    @Override
    public void onClose() {
        if (minecraft != null) minecraft.setScreen(parent);
    }

}
