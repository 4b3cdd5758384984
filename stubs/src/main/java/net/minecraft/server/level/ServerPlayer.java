// Stand-in for the game's ServerPlayer: the server's side of a player, which opens menus and syncs them to its client twin.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

/**
 * Passes each menu change straight into the client player's matching menu, and asks the client's
 * game to open or close screens and change dimension, where the game sends packets instead; while
 * no client is set, these updates are dropped.
 */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    private GameType gameMode = GameType.SURVIVAL;
    private int containerCounter;
    @Nullable
    private LocalPlayer client;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        inventoryMenu.setSynchronizer(synchronizer());
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    /** The client's player of this connection, or null for a player with no client here. */
    @Nullable
    public LocalPlayer client() {
        return client;
    }

    public void setClient(@Nullable LocalPlayer client) {
        this.client = client;
        inventoryMenu.broadcastFullState();
    }

    /**
     * Sets only instabuild and mayfly and copies them to the client; the game also makes creative
     * and spectator players invulnerable, starts spectators flying, tells the client by packet and
     * returns whether the mode changed.
     */
    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
        getAbilities().instabuild = gameMode == GameType.CREATIVE;
        getAbilities().mayfly = gameMode == GameType.CREATIVE || gameMode == GameType.SPECTATOR;
        if (client != null) {
            client.getAbilities().instabuild = getAbilities().instabuild;
            client.getAbilities().mayfly = getAbilities().mayfly;
        }
    }

    @Override
    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    @Override
    protected int getPermissionLevel() {
        return server.getProfilePermissions(getGameProfile());
    }

    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        return openMenu(provider, buffer -> {
        });
    }

    /**
     * Closes the open menu, builds the new one, and has the client build its copy from the same
     * open data and show the screen bound to the menu's type.
     */
    public OptionalInt openMenu(@Nullable MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        // A null menu just gives empty here; the game also shows a spectator a message that the
        // container can't be opened.
        if (menu == null) {
            return OptionalInt.empty();
        }
        RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess());
        extraDataWriter.accept(data);
        containerMenu = menu;
        if (client != null) {
            int id = containerCounter;
            client.minecraft().runAs(() -> client.minecraft().openMenuScreen(menu.getType(), id, provider.getDisplayName(),
                    new RegistryFriendlyByteBuf(data.unwrap().copy(), registryAccess())));
        }
        menu.setSynchronizer(synchronizer());
        return OptionalInt.of(containerCounter);
    }

    private ContainerSynchronizer synchronizer() {
        return new ContainerSynchronizer() {
            @Nullable
            private AbstractContainerMenu twin(AbstractContainerMenu menu) {
                if (client == null) {
                    return null;
                }
                AbstractContainerMenu twin = menu.containerId == 0 ? client.inventoryMenu : client.containerMenu;
                return twin.containerId == menu.containerId ? twin : null;
            }

            @Override
            public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
                AbstractContainerMenu twin = twin(menu);
                if (twin != null && slot < twin.slots.size()) {
                    twin.setItem(slot, 0, stack);
                }
            }

            @Override
            public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) {
                AbstractContainerMenu twin = twin(menu);
                if (twin != null) {
                    twin.setCarried(stack);
                }
            }

            // Data slots travel as 16-bit values, as the game's packet writes them.
            @Override
            public void sendDataChange(AbstractContainerMenu menu, int id, int value) {
                AbstractContainerMenu twin = twin(menu);
                if (twin != null) {
                    twin.setData(id, (short) value);
                }
            }
        };
    }

    /** Closes the menu from the server's side; the client's screen closes with it. */
    @Override
    public void closeContainer() {
        if (client != null && client.containerMenu.containerId == containerMenu.containerId && containerMenu != inventoryMenu) {
            client.minecraft().runAs(client::clientSideCloseContainer);
        }
        doCloseContainer();
    }

    /** What the server does when the client says it closed the menu. */
    public void doCloseContainer() {
        containerMenu.removed(this);
        // Re-sends the inventory menu's changes; the game instead copies the closed menu's
        // last-sent slot state into the inventory menu with transferState.
        inventoryMenu.broadcastChanges();
        containerMenu = inventoryMenu;
    }

    public void tick() {
        tickCount++;
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) {
            closeContainer();
        }
        containerMenu.broadcastChanges();
        if (containerMenu != inventoryMenu) {
            inventoryMenu.broadcastChanges();
        }
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
        if (client != null) {
            client.setPos(x, y, z);
        }
    }

    /** Moves the player, into another dimension too, where the client follows. */
    public void teleportTo(ServerLevel newLevel, double x, double y, double z, float yRot, float xRot) {
        boolean changed = newLevel != level;
        this.level = newLevel;
        setYRot(yRot);
        setXRot(xRot);
        teleportTo(x, y, z);
        if (changed && client != null) {
            client.minecraft().runAs(() -> client.minecraft().changeDimension(newLevel));
        }
    }
}
