/*
 * Wires the mod into NeoForge at construction time by registering its registries, networking,
 * configs and event listeners; everything touching client classes is added only when running on
 * the client. On login, each server player gets an exchange-rate sync. On the client, three
 * game-event handlers do the following: add vending prices to item tooltips, let the Z key open a
 * hovered wallet from a container screen, and make creative pick-block copy vending machines and
 * TeleStations together with their stored data.
 */
package net.brilavel.vending;

import com.mojang.logging.LogUtils;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.brilavel.vending.block.TeleStationBlock;
import net.brilavel.vending.block.VendingMachineBlock;
import net.brilavel.vending.client.screen.AtmScreen;
import net.brilavel.vending.client.screen.OwnerCashBoxScreen;
import net.brilavel.vending.client.screen.BrilaVelEconomyConfigScreen;
import net.brilavel.vending.client.screen.TeleStationScreen;
import net.brilavel.vending.client.screen.VendingMachineScreen;
import net.brilavel.vending.client.screen.WalletScreen;
import net.brilavel.vending.currency.CurrencyCreativeTab;
import net.brilavel.vending.currency.CurrencyHelper;
import net.brilavel.vending.currency.CurrencyItems;
import net.brilavel.vending.menu.ModMenus;
import net.brilavel.vending.network.ExchangeRateSyncPacket;
import net.brilavel.vending.network.ModNetworking;
import net.brilavel.vending.network.OpenWalletPacket;
import net.brilavel.vending.pricing.PriceManager;
import net.brilavel.vending.registry.ModBlockEntities;
import net.brilavel.vending.registry.ModBlocks;
import net.brilavel.vending.registry.ModItems;
import net.brilavel.vending.registry.ModSounds;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;

/**
 * NeoForge entry point labeled {@code speakepieeconomy}.
 */
@Mod("speakepieeconomy")
public class BrilaVelVendingMod {
    public static final String MOD_ID = "speakepieeconomy";
    public static final Logger LOGGER = LogUtils.getLogger();

    public BrilaVelVendingMod(IEventBus modEventBus, ModContainer modContainer) {
        ModBlocks.register(modEventBus);
        ModItems.register(modEventBus);
        ModBlockEntities.register(modEventBus);
        ModMenus.register(modEventBus);
        ModSounds.register(modEventBus);
        CurrencyItems.register(modEventBus);
        CurrencyCreativeTab.register(modEventBus);
        modEventBus.addListener(ModNetworking::register);
        // Runs before the common spec is registered, so whatever it changes is in place when that
        // config is loaded.
        ConfigMigration.migrateCommonConfigOnce();
        modContainer.registerConfig(ModConfig.Type.COMMON, VendingConfig.SPEC);
        NeoForge.EVENT_BUS.addListener(CommonGameEvents::onPlayerLogin);

        // Client configs, screens, tooltips and input handlers are registered only here, so a
        // dedicated server never registers listeners that reference client-only types.
        if (FMLEnvironment.dist.isClient()) {
            modContainer.registerConfig(ModConfig.Type.CLIENT, TeleStationClientConfig.SPEC);
            modEventBus.addListener(ClientModEvents::registerScreens);
            ClientOnly.registerConfigScreen(modContainer);
            NeoForge.EVENT_BUS.addListener(ClientGameEvents::onItemTooltip);
            NeoForge.EVENT_BUS.addListener(ClientGameEvents::onInventoryKey);
            NeoForge.EVENT_BUS.addListener(ClientGameEvents::onPickBlock);
        }
    }

    public static class CommonGameEvents {
        public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
            if (event.getEntity() instanceof ServerPlayer player) {
                // The second argument is whether the player has permission level 2.
                ExchangeRateSyncPacket.send(player, player.hasPermissions(2));
            }
        }
    }

    /**
     * Kept in its own nested class and called only under the client check, so the config screen
     * type is reached only on the client.
     */
    private static class ClientOnly {
        private static void registerConfigScreen(ModContainer modContainer) {
            modContainer.registerExtensionPoint(
                    IConfigScreenFactory.class,
                    (container, parent) -> new BrilaVelEconomyConfigScreen(parent)
            );
        }
    }

    /**
     * Binds each mod menu type to the screen constructor the client uses to open it.
     */
    public static class ClientModEvents {
        @SubscribeEvent
        public static void registerScreens(RegisterMenuScreensEvent event) {
            event.register(ModMenus.VENDING_MACHINE.get(), (menu, inv, title) ->
                    new VendingMachineScreen(menu, inv, title));
            event.register(ModMenus.OWNER_CASH_BOX.get(), (menu, inv, title) ->
                    new OwnerCashBoxScreen(menu, inv, title));
            event.register(ModMenus.WALLET.get(), (menu, inv, title) ->
                    new WalletScreen(menu, inv, title));
            event.register(ModMenus.TELESTATION.get(), (menu, inv, title) ->
                    new TeleStationScreen(menu, inv, title));
            event.register(ModMenus.ATM_MACHINE.get(), (menu, inv, title) ->
                    new AtmScreen(menu, inv, title));
        }
    }

    public static class ClientGameEvents {
        @SubscribeEvent
        public static void onItemTooltip(ItemTooltipEvent event) {
            ItemStack stack = event.getItemStack();
            // The entity can be null for tooltips built without a player, in which case a null
            // level and position are passed to the price lookup.
            long price = PriceManager.vendingPrice(
                    event.getEntity() == null ? null : event.getEntity().level(),
                    event.getEntity() == null ? null : event.getEntity().blockPosition(),
                    stack.getItem()
            );
            // A price of zero or less means the item has no vending price, and the tooltip is left
            // untouched.
            if (price <= 0L) {
                return;
            }
            if (!event.getToolTip().isEmpty()) {
                Component first = event.getToolTip().get(0);
                // Rewrites only the first tooltip line, usually the item name, into that line
                // followed by " - " and the formatted price in gold.
                event.getToolTip().set(0, Component.empty()
                        .append(first)
                        .append(" - ")
                        .append(Component.literal(CurrencyHelper.format(price)).withStyle(ChatFormatting.GOLD)));
            }
        }

        @SubscribeEvent
        public static void onInventoryKey(ScreenEvent.KeyPressed.Pre event) {
            if (event.getKeyCode() != GLFW.GLFW_KEY_Z) {
                return;
            }
            Minecraft minecraft = Minecraft.getInstance();
            // Z pressed again while the wallet screen is open swaps it for the player inventory;
            // cancelling stops the key from reaching the wallet screen.
            if (event.getScreen() instanceof WalletScreen && minecraft.player != null) {
                minecraft.player.closeContainer();
                minecraft.setScreen(new InventoryScreen(minecraft.player));
                event.setCanceled(true);
                return;
            }
            if (!(event.getScreen() instanceof AbstractContainerScreen<?>)) {
                return;
            }
            AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) event.getScreen();
            // Converts raw window pixels into GUI-scaled coordinates. For example, with a
            // 1920-pixel-wide window and a scaled width of 480, a cursor at x=960 becomes 240.
            double mouseX = minecraft.mouseHandler.xpos() * minecraft.getWindow().getGuiScaledWidth()
                    / minecraft.getWindow().getScreenWidth();
            double mouseY = minecraft.mouseHandler.ypos() * minecraft.getWindow().getGuiScaledHeight()
                    / minecraft.getWindow().getScreenHeight();
            Slot slot = hoveredSlot(screen, mouseX, mouseY);
            if (slot != null && slot.hasItem() && slot.getItem().is(ModItems.WALLET.get())) {
                // Sends the slot's index within its own container rather than its position in the
                // menu, and cancels so the screen does not also handle the key.
                PacketDistributor.sendToServer(new OpenWalletPacket(slot.getSlotIndex()));
                event.setCanceled(true);
            }
        }

        @SubscribeEvent
        public static void onPickBlock(InputEvent.InteractionKeyMappingTriggered event) {
            if (!event.isPickBlock()) {
                return;
            }
            Minecraft minecraft = Minecraft.getInstance();
            // Proceeds only in creative (instabuild) mode, with Shift or Ctrl held, and when the
            // crosshair is on a block.
            if (minecraft.player == null || minecraft.level == null || minecraft.gameMode == null
                    || !minecraft.player.getAbilities().instabuild
                    || !(minecraft.player.isShiftKeyDown() || Screen.hasControlDown())
                    || !(minecraft.hitResult instanceof BlockHitResult hit)) {
                return;
            }
            BlockPos targetPos = hit.getBlockPos();
            BlockState state = minecraft.level.getBlockState(targetPos);
            ItemStack stack;
            if (state.getBlock() instanceof VendingMachineBlock) {
                // Both blocks are two high, so a hit on the upper half is redirected to the block
                // below, where the machine data is read.
                BlockPos lowerPos = state.getValue(VendingMachineBlock.HALF) == DoubleBlockHalf.LOWER
                        ? targetPos
                        : targetPos.below();
                stack = VendingMachineBlock.markCreativeClone(
                        VendingMachineBlock.createMachineStackWithData(minecraft.level, lowerPos));
            } else if (state.getBlock() instanceof TeleStationBlock teleBlock) {
                BlockPos lowerPos = state.getValue(TeleStationBlock.HALF) == DoubleBlockHalf.LOWER
                        ? targetPos
                        : targetPos.below();
                stack = TeleStationBlock.markCreativeClone(
                        TeleStationBlock.createStationStackWithData(minecraft.level, lowerPos, teleBlock.getVariant()));
            } else {
                return;
            }

            // Puts the copy in the selected hotbar slot locally; the next call sends it to the
            // server using the inventory-menu slot number, INVENTORY_SIZE plus the selected index
            // (36 + 2 = 38 for hotbar slot 2).
            minecraft.player.getInventory().setPickedItem(stack);
            minecraft.gameMode.handleCreativeModeItemAdd(
                    minecraft.player.getItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND),
                    net.minecraft.world.entity.player.Inventory.INVENTORY_SIZE + minecraft.player.getInventory().selected);
            // Cancelling, with no hand swing, keeps the normal pick-block from replacing the
            // data-carrying copy.
            event.setCanceled(true);
            event.setSwingHand(false);
        }

        /**
         * Returns the first slot, in menu order, whose 16x16 box relative to the GUI's top-left
         * corner contains the point, or null when none does.
         */
        private static Slot hoveredSlot(AbstractContainerScreen<?> screen, double mouseX, double mouseY) {
            int guiLeft = screen.getGuiLeft();
            int guiTop = screen.getGuiTop();
            for (Slot slot : screen.getMenu().slots) {
                int left = guiLeft + slot.x;
                int top = guiTop + slot.y;
                if (mouseX >= left && mouseX < left + 16 && mouseY >= top && mouseY < top + 16) {
                    return slot;
                }
            }
            return null;
        }
    }
}
