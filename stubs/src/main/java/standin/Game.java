// Part of the host stand-in: loads the mods as NeoForge does, runs an integrated server with a client per player, and gives each player hands.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Game {
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final List<Hands> players = new ArrayList<>();
    private MinecraftServer server;
    private String worldName;
    private long seed;

    private Game() {
    }

    /**
     * Starts the game with every mod whose neoforge.mods.toml is on the classpath: each @Mod
     * class is constructed with its mod bus and container, the configs are loaded from
     * gameDir/config, the registries are filled, and the payload and screen events are posted.
     */
    public static Game start(Path gameDir) {
        FMLPaths.setGameDir(gameDir);
        Game game = new Game();
        Items.AIR.getClass();
        Blocks.AIR.getClass();
        for (Class<?> modClass : findModClasses()) {
            game.construct(modClass);
        }
        for (ModContainer container : game.mods.values()) {
            for (ModConfig config : container.getConfigs()) {
                // Only COMMON and CLIENT configs are loaded; NeoForge loads a STARTUP config as
                // soon as it is registered and a SERVER config per world when the server starts,
                // so a ModConfigSpec value of those two types stays unloaded here and throws on
                // get.
                if (config.getType() == ModConfig.Type.COMMON || config.getType() == ModConfig.Type.CLIENT) {
                    Path file = FMLPaths.CONFIGDIR.get().resolve(config.getFileName());
                    try {
                        Files.createDirectories(file.getParent());
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                    config.getSpec().load(file);
                }
            }
        }
        // Each mod gets every registry's event, then its payload and screen events, before the
        // next mod gets any; NeoForge posts each registry's event to all mods in turn.
        for (ModContainer container : game.mods.values()) {
            BuiltInRegistries.ALL.forEach(registry -> container.getEventBus().post(new RegisterEvent(registry)));
            container.getEventBus().post(new RegisterPayloadHandlersEvent());
            container.getEventBus().post(new RegisterMenuScreensEvent());
        }
        return game;
    }

    private void construct(Class<?> modClass) {
        String modId = modClass.getAnnotation(Mod.class).value();
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(modId, modBus);
        mods.put(modId, container);
        Language.addNamespace(modId);
        try {
            // Uses the first public constructor that reflection returns and passes the container
            // for every parameter that is not an IEventBus; NeoForge requires exactly one public
            // constructor and can also pass a Dist.
            for (Constructor<?> constructor : modClass.getConstructors()) {
                Class<?>[] types = constructor.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    args[i] = types[i] == IEventBus.class ? modBus : container;
                }
                constructor.newInstance(args);
                return;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod " + modId, e.getCause() != null ? e.getCause() : e);
        }
        throw new IllegalStateException("Mod class " + modClass + " has no public constructor");
    }

    /** The @Mod classes in each classpath root that holds a META-INF/neoforge.mods.toml. */
    private static List<Class<?>> findModClasses() {
        List<Class<?>> found = new ArrayList<>();
        try {
            Enumeration<URL> tomls = Game.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
            while (tomls.hasMoreElements()) {
                URL url = tomls.nextElement();
                List<String> classNames = new ArrayList<>();
                if ("jar".equals(url.getProtocol())) {
                    try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                        jar.stream().map(JarEntry::getName).forEach(classNames::add);
                    }
                } else {
                    Path root = Path.of(url.toURI()).getParent().getParent();
                    try (Stream<Path> files = Files.walk(root)) {
                        files.map(p -> root.relativize(p).toString().replace('\\', '/')).forEach(classNames::add);
                    }
                }
                for (String name : classNames) {
                    if (name.endsWith(".class") && !name.contains("$") && !name.equals("module-info.class")) {
                        Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, Game.class.getClassLoader());
                        if (type.isAnnotationPresent(Mod.class)) {
                            found.add(type);
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot scan for mods", e);
        }
        return found;
    }

    public ModContainer mod(String modId) {
        return mods.get(modId);
    }

    public MinecraftServer server() {
        return server;
    }

    public List<Hands> players() {
        return players;
    }

    /** Creates (or opens again) a world under gameDir/saves. */
    public MinecraftServer createWorld(String name, long seed) {
        this.worldName = name;
        this.seed = seed;
        this.server = new MinecraftServer(FMLPaths.GAMEDIR.get().resolve("saves").resolve(name), new WorldData(name, seed));
        return server;
    }

    /** Logs a player in on the overworld at (0.5, 1, 0.5), with a client of its own. */
    public Hands login(String name) {
        ServerLevel overworld = server.overworld();
        ServerPlayer player = new ServerPlayer(server, overworld,
                new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name));
        player.setPos(0.5D, 1.0D, 0.5D);
        server.getPlayerList().getPlayers().add(player);
        Minecraft minecraft = new Minecraft();
        Hands hands = new Hands(player, minecraft);
        players.add(hands);
        minecraft.runAs(() -> minecraft.joinWorld(player));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return hands;
    }

    /** One game tick: the server, then each client's screen. */
    public void tick() {
        // Server and clients tick one after another on the calling thread; in the game the
        // integrated server ticks on its own thread.
        server.tickServer();
        for (Hands hands : players) {
            hands.minecraft.runAs(hands.minecraft::tick);
        }
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    /** Saves the world, logs everyone out, opens the world again and logs them back in. */
    public List<Hands> saveAndReload() {
        for (Hands hands : players) {
            hands.minecraft.runAs(() -> hands.minecraft.setScreen(null));
            if (hands.player.containerMenu != hands.player.inventoryMenu) {
                hands.player.doCloseContainer();
            }
        }
        server.saveAllChunks();
        List<String> names = players.stream().map(h -> h.player.getGameProfile().getName()).toList();
        players.clear();
        createWorld(worldName, seed);
        List<Hands> again = new ArrayList<>();
        for (String name : names) {
            again.add(login(name));
        }
        return again;
    }

    /** A player's hands on the keyboard and mouse of its own client. */
    public final class Hands {
        public final ServerPlayer player;
        public final Minecraft minecraft;

        private Hands(ServerPlayer player, Minecraft minecraft) {
            this.player = player;
            this.minecraft = minecraft;
        }

        private void act(Runnable work) {
            minecraft.runAs(work);
        }

        public void setGameMode(GameType mode) {
            player.setGameMode(mode);
        }

        public void setPermissionLevel(int level) {
            server.setPermissionLevel(player.getGameProfile(), level);
        }

        /** Gives a stack, as a command would; the client sees it at the next sync. */
        public void give(ItemStack stack) {
            player.getInventory().placeItemBackInInventory(stack.copy());
            player.containerMenu.broadcastChanges();
            player.inventoryMenu.broadcastChanges();
        }

        public void select(int hotbarSlot) {
            player.getInventory().selected = hotbarSlot;
            minecraft.player.getInventory().selected = hotbarSlot;
        }

        public void moveTo(double x, double y, double z) {
            player.teleportTo(x, y, z);
        }

        /** Places the held block item against a face of a block, facing the given way. */
        public InteractionResult placeAgainst(BlockPos against, Direction face, Direction facing) {
            player.setYRot(facing.getOpposite() == Direction.NORTH ? 180.0F
                    : facing.getOpposite() == Direction.EAST ? 270.0F : facing.getOpposite() == Direction.WEST ? 90.0F : 0.0F);
            ItemStack held = player.getItemInHand(InteractionHand.MAIN_HAND);
            if (!(held.getItem() instanceof BlockItem blockItem)) {
                return InteractionResult.PASS;
            }
            // BlockItem.place is called straight on the server, so no right-click event fires and
            // the clicked block's own use never runs, as they would for a right-click in the game.
            InteractionResult result = blockItem.place(new BlockPlaceContext(player.serverLevel(), player, held, against.relative(face), face));
            player.inventoryMenu.broadcastChanges();
            return result;
        }

        /** Right-click on a block: the client's side first, then the server's. */
        public InteractionResult rightClick(BlockPos pos) {
            BlockHitResult hit = new BlockHitResult(pos, Direction.UP);
            // Only the block's use runs, on each side; the game also fires its right-click block
            // event and gives the held item its use.
            act(() -> {
                BlockState clientState = minecraft.level.getBlockState(pos);
                clientState.getBlock().use(clientState, minecraft.level, pos, minecraft.player, hit);
            });
            BlockState state = player.serverLevel().getBlockState(pos);
            return state.getBlock().use(state, player.serverLevel(), pos, player, hit);
        }

        /** Breaks a block as this player: the block's own hooks run, then the block goes. */
        public void breakBlock(BlockPos pos) {
            ServerLevel level = player.serverLevel();
            BlockState state = level.getBlockState(pos);
            // The game's survival break also fires a break event and calls playerDestroy, which
            // drops the block's loot; neither happens here.
            state.getBlock().playerWillDestroy(level, pos, state, player);
            level.removeBlock(pos, false);
        }

        /** Picks up every dropped stack lying in the player's level. */
        public void pickUpDrops() {
            // Drops are taken at any distance; in the game a player only picks up items it
            // touches.
            List<net.minecraft.world.level.Level.DroppedItem> drops = new ArrayList<>(player.level().droppedItems());
            player.level().droppedItems().clear();
            drops.forEach(drop -> give(drop.stack()));
        }

        /** Creative pick-block on a block, with the keys held as they are. */
        public void pickBlock(BlockPos pos) {
            act(() -> {
                minecraft.hitResult = new BlockHitResult(pos, Direction.UP);
                InputEvent.InteractionKeyMappingTriggered event =
                        NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(2, InteractionHand.MAIN_HAND));
                if (!event.isCanceled() && minecraft.player.getAbilities().instabuild) {
                    // A plain stack of the block is used, not the block's clone stack as in the
                    // game, so Ctrl copies no block entity data.
                    ItemStack plain = new ItemStack(minecraft.level.getBlockState(pos).getBlock());
                    minecraft.player.getInventory().setPickedItem(plain);
                    minecraft.gameMode.handleCreativeModeItemAdd(plain, 36 + minecraft.player.getInventory().selected);
                }
            });
        }

        /** Left Shift is also the sneak key, as in the game's default key mappings. */
        public void holdKey(int key, boolean down) {
            minecraft.setKeyDown(key, down);
            if (key == 340) {
                minecraft.player.setShiftKeyDown(down);
            }
        }

        public void pressKey(int key) {
            act(() -> minecraft.keyPress(key, 0));
        }

        public void type(String text) {
            act(() -> text.chars().forEach(c -> minecraft.charTyped((char) c)));
        }

        public Screen screen() {
            return minecraft.screen;
        }

        public void openScreen(Screen screen) {
            act(() -> minecraft.setScreen(screen));
        }

        /** Moves the mouse to a GUI position. */
        public void moveMouse(double guiX, double guiY) {
            double scale = (double) minecraft.getWindow().getScreenWidth() / minecraft.getWindow().getGuiScaledWidth();
            minecraft.mouseHandler.setPosition(guiX * scale, guiY * scale);
        }

        /** Moves the mouse there and clicks; a frame is drawn first, as the game draws one between the two. */
        public boolean clickAt(double guiX, double guiY, int button) {
            moveMouse(guiX, guiY);
            render();
            boolean[] handled = new boolean[1];
            act(() -> handled[0] = minecraft.screen != null && minecraft.screen.mouseClicked(guiX, guiY, button));
            return handled[0];
        }

        /** Clicks the middle of a widget of the open screen. */
        public boolean click(AbstractWidget widget) {
            return clickAt(widget.getX() + widget.getWidth() / 2.0D, widget.getY() + widget.getHeight() / 2.0D, 0);
        }

        /** Clicks the first visible widget whose message reads as given. */
        public boolean clickButton(String message) {
            return click(widget(message));
        }

        public AbstractWidget widget(String message) {
            for (Object child : minecraft.screen.children()) {
                if (child instanceof AbstractWidget widget && widget.visible && widget.getMessage().getString().equals(message)) {
                    return widget;
                }
            }
            throw new IllegalStateException("No widget '" + message + "' on " + minecraft.screen);
        }

        /** The slot's square on the open container screen. */
        private double[] slotCenter(int slotIndex) {
            AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) minecraft.screen;
            Slot slot = screen.getMenu().getSlot(slotIndex);
            return new double[]{screen.getGuiLeft() + slot.x + 8.0D, screen.getGuiTop() + slot.y + 8.0D};
        }

        public void hoverSlot(int slotIndex) {
            double[] at = slotCenter(slotIndex);
            moveMouse(at[0], at[1]);
            render();
        }

        /** Clicks a menu slot on the open screen: button 0 left, 1 right; shift held for a quick move. */
        public void clickSlot(int slotIndex, int button, boolean shift) {
            double[] at = slotCenter(slotIndex);
            render();
            holdKey(340, shift);
            try {
                clickAt(at[0], at[1], button);
            } finally {
                holdKey(340, false);
            }
        }

        public boolean scroll(double guiX, double guiY, double amount) {
            moveMouse(guiX, guiY);
            render();
            boolean[] handled = new boolean[1];
            act(() -> handled[0] = minecraft.screen != null && minecraft.screen.mouseScrolled(guiX, guiY, 0.0D, amount));
            return handled[0];
        }

        /** Escape on the open screen. */
        public void closeScreen() {
            pressKey(256);
        }

        /** Draws the open screen and returns what it drew. */
        public GuiGraphics render() {
            GuiGraphics[] graphics = new GuiGraphics[1];
            act(() -> graphics[0] = minecraft.render());
            return graphics[0];
        }

        public List<String> screenTexts() {
            return render().texts();
        }
    }
}
