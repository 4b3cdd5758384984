// Stand-in for the game's client: the local player and level, the open screen, the window, mouse and keys.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    @Nullable
    private static Minecraft instance;
    private final List<CustomPacketPayload> received = new ArrayList<>();

    public final Font font = new Font();
    public final MouseHandler mouseHandler = new MouseHandler();
    private final Window window = new Window();
    private final Set<Integer> keysDown = new HashSet<>();
    @Nullable
    public LocalPlayer player;
    @Nullable
    public ClientLevel level;
    @Nullable
    public Screen screen;
    @Nullable
    public MultiPlayerGameMode gameMode;
    @Nullable
    public HitResult hitResult;

    /** Each player's client is a Minecraft of its own; the one acting now is the instance. */
    public Minecraft() {
        // Only the first client becomes the instance; the game's constructor always sets it.
        if (instance == null) {
            instance = this;
        }
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Runs the work as this client, as its own game would. */
    public void runAs(Runnable work) {
        Minecraft previous = instance;
        instance = this;
        try {
            work.run();
        } finally {
            instance = previous;
        }
    }

    /** The payloads this client received from the server, in order. */
    public List<CustomPacketPayload> receivedPayloads() {
        return received;
    }

    public Window getWindow() {
        return window;
    }

    /** Removes the old screen and initialises the new one at the window's GUI size. */
    public void setScreen(@Nullable Screen newScreen) {
        // A null screen stays null here; the game may open the title or death screen instead.
        Screen old = this.screen;
        if (old != null && newScreen != old) {
            old.removed();
        }
        this.screen = newScreen;
        if (newScreen != null) {
            newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public boolean isKeyDown(int key) {
        return keysDown.contains(key);
    }

    public void setKeyDown(int key, boolean down) {
        if (down) {
            keysDown.add(key);
        } else {
            keysDown.remove(key);
        }
    }

    /** The GUI position of the mouse. */
    public double mouseGuiX() {
        return mouseHandler.xpos() * window.getGuiScaledWidth() / window.getScreenWidth();
    }

    public double mouseGuiY() {
        return mouseHandler.ypos() * window.getGuiScaledHeight() / window.getScreenHeight();
    }

    /** Joins the server's world as the given player's client. */
    public void joinWorld(ServerPlayer serverPlayer) {
        this.level = new ClientLevel(serverPlayer.serverLevel().dimension());
        this.player = new LocalPlayer(this, level, serverPlayer);
        this.gameMode = new MultiPlayerGameMode();
        serverPlayer.setClient(player);
        serverPlayer.serverLevel().sendAllTo(level);
    }

    /** The player moved to another dimension: the client gets a fresh copy of it. */
    public void changeDimension(ServerLevel serverLevel) {
        this.level = new ClientLevel(serverLevel.dimension());
        if (player != null) {
            player.setLevel(level);
        }
        serverLevel.sendAllTo(level);
    }

    /** What the client does when the server opens a menu: builds its copy and shows its screen. */
    public void openMenuScreen(MenuType<?> type, int containerId, Component title, RegistryFriendlyByteBuf data) {
        AbstractContainerMenu menu = type.create(containerId, player.getInventory(), data);
        Screen menuScreen = MenuScreens.create(type, menu, player.getInventory(), title);
        player.containerMenu = menu;
        setScreen(menuScreen);
    }

    public void tick() {
        if (screen != null) {
            screen.tick();
        }
    }

    /** Draws the open screen at the mouse position and returns what was drawn. */
    public GuiGraphics render() {
        GuiGraphics graphics = new GuiGraphics();
        if (screen != null) {
            screen.render(graphics, (int) mouseGuiX(), (int) mouseGuiY(), 0.0F);
        }
        return graphics;
    }

    /** A key press reaches the screen after the screen key event, unless a listener cancels it. */
    public void keyPress(int keyCode, int modifiers) {
        if (screen == null) {
            return;
        }
        // The scan code is always 0 here.
        ScreenEvent.KeyPressed.Pre event = NeoForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(screen, keyCode, 0, modifiers));
        if (!event.isCanceled() && screen != null) {
            screen.keyPressed(keyCode, 0, modifiers);
        }
    }

    public void charTyped(char codePoint) {
        if (screen != null) {
            screen.charTyped(codePoint, 0);
        }
    }
}
