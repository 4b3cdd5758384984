/*
 * A container menu for a teleport station block that takes cash, lists other stations with fares,
 * and moves the player to the chosen one. The server constructor takes a session slot from
 * MachineAccessManager and builds the name and destination list. writeClientData writes that same
 * data into the open buffer, and the client constructor reads it back. Cash placed in the single
 * slot is turned at once into per-denomination counts, and its value reaches the client as four
 * 16-bit data slots. A destination click validates the target, plans and applies change against
 * the station drawer and central reserve, teleports, then hands back change. Closing returns
 * unspent cash and releases the session.
 */
package net.brilavel.vending.menu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.brilavel.vending.TeleStationClientConfig;
import net.brilavel.vending.VendingConfig;
import net.brilavel.vending.VendingStringLimits;
import net.brilavel.vending.block.TeleStationBlock;
import net.brilavel.vending.blockentity.TeleStationBlockEntity;
import net.brilavel.vending.currency.CashTransactionHelper;
import net.brilavel.vending.currency.CentralReserveSavedData;
import net.brilavel.vending.currency.CurrencyExchangeRates;
import net.brilavel.vending.currency.CurrencyHelper;
import net.brilavel.vending.registry.ModBlocks;
import net.brilavel.vending.registry.ModSounds;
import net.brilavel.vending.telestation.TeleStationSavedData;
import net.brilavel.vending.telestation.TeleStationVariant;

public class TeleStationMenu extends AbstractContainerMenu implements MachineAccessManager.MachineSessionMenu {
    /**
     * Button id for cycling the machine currency; clickMenuButton tests it before treating ids as
     * indices into destinations, which start at zero.
     */
    public static final int CURRENCY_BUTTON_ID = 10_000;

    /**
     * Screen pixel position of the single cash slot built in addSlots.
     */
    public static final int CASH_SLOT_X = 32;
    public static final int CASH_SLOT_Y = 22;

    /**
     * The three inventory rows start at PLAYER_INV_Y and are 18 pixels apart; the hotbar row sits
     * at HOTBAR_Y.
     */
    public static final int PLAYER_SLOT_X = 58;
    public static final int PLAYER_INV_Y = 192;
    public static final int HOTBAR_Y = 250;

    private final Inventory playerInventory;
    private final BlockPos stationPos;
    private final TeleStationBlockEntity sourceStation;
    /**
     * Zero on the client; on the server stillValid rejects the menu while this is zero.
     */
    private final long machineSessionToken;
    private final String currentName;
    /**
     * The position in this list is the button id a client sends to pick that destination.
     */
    private final List<Destination> destinations;
    /**
     * Fixed for the life of the menu; clickMenuButton refuses travel if the station's mode no
     * longer matches it.
     */
    private final CurrencyHelper.CurrencyMode sessionCurrencyMode;
    /**
     * Client-side copy of the inserted value, split into four 16-bit parts that DataSlot.set fills
     * and composeSyncedLong joins.
     */
    private final int[] syncedInsertedParts = new int[4];
    /**
     * Server-side ledger of deposited cash, one count per entry of the session mode's denomination
     * list; it is what gets paid, or returned on close.
     */
    private long[] insertedCashCounts;
    /**
     * Machine currency ordinal as received from the last data slot.
     */
    private int syncedMachineCurrency;
    /**
     * Guards setChanged against itself, since clearing the slot inside setChanged calls setChanged
     * again.
     */
    private boolean processingCashDeposit;
    /**
     * Starts at -30 so a deposit at game time 0 passes the 30-tick check (0 - (-30) = 30, which is
     * not below 30).
     */
    private long lastCashSoundTime = -30L;

    /**
     * Client constructor: reads the buffer in exactly the order writeClientData writes it, namely
     * position, mode, name, count, then dimension, position, name and fare for each destination.
     * Any change to one side must be made to the other.
     */
    public TeleStationMenu(int containerId, Inventory playerInventory, FriendlyByteBuf buf) {
        super(ModMenus.TELESTATION.get(), containerId);
        this.playerInventory = playerInventory;
        this.stationPos = buf.readBlockPos();
        // May be null if the client has not loaded that block entity; stillValid then closes the
        // menu.
        this.sourceStation = playerInventory.player.level().getBlockEntity(this.stationPos) instanceof TeleStationBlockEntity station ? station : null;
        this.machineSessionToken = 0L;
        this.sessionCurrencyMode = buf.readEnum(CurrencyHelper.CurrencyMode.class);
        // The client never fills these counts; it shows the inserted value from the synced parts
        // instead.
        this.insertedCashCounts = new long[CurrencyHelper.denominationsFor(currencyMode()).size()];
        this.currentName = buf.readUtf(VendingStringLimits.TELESTATION_NAME);
        int count = buf.readVarInt();
        List<Destination> readDestinations = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            readDestinations.add(new Destination(
                    buf.readResourceLocation(),
                    buf.readBlockPos(),
                    buf.readUtf(VendingStringLimits.TELESTATION_NAME),
                    buf.readLong()));
        }
        this.destinations = readDestinations;
        // Slots and data slots must be added in the same order as in the server constructor so
        // their indices match: cash slot 0, inventory 1 to 27, hotbar 28 to 36, then four value
        // parts and the currency slot.
        addSlots(playerInventory);
        addInsertedSyncSlots();
        addMachineCurrencySyncSlot();
    }

    /**
     * Server constructor, created by openScreen.
     */
    public TeleStationMenu(int containerId, Inventory playerInventory, BlockPos stationPos) {
        super(ModMenus.TELESTATION.get(), containerId);
        this.playerInventory = playerInventory;
        this.stationPos = stationPos;
        // The session is acquired before any other setup; a player that is not a ServerPlayer gets
        // token 0.
        this.machineSessionToken = playerInventory.player instanceof ServerPlayer serverPlayer
                ? MachineAccessManager.tryAcquire(
                        serverPlayer,
                        MachineAccessManager.MachineType.TELESTATION,
                        stationPos,
                        VendingConfig.TELESTATION_MAX_CONCURRENT_USERS.get())
                : 0L;
        ServerLevel level = playerInventory.player instanceof ServerPlayer serverPlayer ? serverPlayer.serverLevel() : null;
        this.sourceStation = level != null && level.getBlockEntity(stationPos) instanceof TeleStationBlockEntity station ? station : null;
        if (sourceStation != null) {
            // The drawer is prepared on open and again before payment in clickMenuButton.
            sourceStation.prepareCashDrawer(level);
        }
        // A missing station falls back to the global mode so the denomination array below still
        // has a size.
        this.sessionCurrencyMode = sourceStation == null ? CurrencyHelper.currentMode() : sourceStation.effectiveCurrencyMode();
        this.insertedCashCounts = new long[CurrencyHelper.denominationsFor(currencyMode()).size()];
        this.currentName = currentName(level, stationPos);
        this.destinations = level == null ? List.of() : destinationsFor(level, stationPos);
        addSlots(playerInventory);
        addInsertedSyncSlots();
        addMachineCurrencySyncSlot();
    }

    /**
     * Writes the extra open data read by the client constructor; the field order and the
     * TELESTATION_NAME string cap must stay the same on both sides.
     */
    public static void writeClientData(FriendlyByteBuf buf, ServerLevel level, BlockPos stationPos) {
        buf.writeBlockPos(stationPos);
        CurrencyHelper.CurrencyMode mode = level.getBlockEntity(stationPos) instanceof TeleStationBlockEntity station
                ? station.effectiveCurrencyMode()
                : CurrencyHelper.currentMode();
        buf.writeEnum(mode);
        buf.writeUtf(currentName(level, stationPos), VendingStringLimits.TELESTATION_NAME);
        List<Destination> destinations = destinationsFor(level, stationPos);
        buf.writeVarInt(destinations.size());
        for (Destination destination : destinations) {
            buf.writeResourceLocation(destination.dimension());
            buf.writeBlockPos(destination.pos());
            buf.writeUtf(destination.name(), VendingStringLimits.TELESTATION_NAME);
            buf.writeLong(destination.fareUnits());
        }
    }

    /**
     * Silently does nothing unless a station is at the position and MachineAccessManager allows
     * one more user. It is also called to reopen the menu after a currency change or a removed
     * destination, so the client gets a fresh list and mode.
     */
    public static void openScreen(ServerPlayer serverPlayer, BlockPos stationPos) {
        if (!(serverPlayer.serverLevel().getBlockEntity(stationPos) instanceof TeleStationBlockEntity sourceStation)) {
            return;
        }
        if (!MachineAccessManager.canOpen(
                serverPlayer,
                MachineAccessManager.MachineType.TELESTATION,
                stationPos,
                VendingConfig.TELESTATION_MAX_CONCURRENT_USERS.get())) {
            return;
        }
        serverPlayer.openMenu(new SimpleMenuProvider(
                        (id, inventory, player) -> new TeleStationMenu(id, inventory, stationPos),
                        Component.translatable(sourceStation.getVariant().blockTranslationKey())),
                buffer -> writeClientData(buffer, serverPlayer.serverLevel(), stationPos));
    }

    private void addSlots(Inventory inventory) {
        // The container converts cash as soon as it lands: a valid currency stack becomes counts
        // and the slot is emptied. If tryAddCounts refuses the counts, the stack stays in the slot
        // and removed hands it back.
        addSlot(new Slot(new SimpleContainer(1) {
            @Override
            public void setChanged() {
                super.setChanged();
                // Re-entry from setItem below ends here, so the stack is not counted twice.
                if (processingCashDeposit) {
                    return;
                }
                ItemStack stack = getItem(0);
                CurrencyHelper.CurrencyMode mode = currencyMode();
                // Empty or non-currency contents are left untouched.
                if (stack.isEmpty() || !CurrencyHelper.isCurrency(stack, mode)) {
                    return;
                }
                processingCashDeposit = true;
                if (!CashTransactionHelper.tryAddCounts(insertedCashCounts, CurrencyHelper.countsFor(stack, mode))) {
                    processingCashDeposit = false;
                    return;
                }
                playCashInSound();
                setItem(0, ItemStack.EMPTY);
                processingCashDeposit = false;
            }
        }, 0, CASH_SLOT_X, CASH_SLOT_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return CurrencyHelper.isCurrency(stack, currencyMode());
            }

            @Override
            public boolean mayPickup(Player player) {
                return false;
            }

            @Override
            public int getMaxStackSize() {
                // Lets up to 100 items go in with one placement, whatever the item's own stack
                // limit.
                return 100;
            }

            @Override
            public int getMaxStackSize(ItemStack stack) {
                return 100;
            }
        });

        // Main inventory indices are 9 to 35. For example, row 1, column 2 is index 2 + 9 + 9 =
        // 20, drawn at x 58 + 36 = 94 and y 192 + 18 = 210.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, col + row * 9 + 9, PLAYER_SLOT_X + col * 18, PLAYER_INV_Y + row * 18));
            }
        }
        // Hotbar indices are 0 to 8, drawn on one row at HOTBAR_Y.
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, PLAYER_SLOT_X + col * 18, HOTBAR_Y));
        }
    }

    /**
     * Sends the 64-bit inserted value as four 16-bit data slots, low part first.
     */
    private void addInsertedSyncSlots() {
        // Shared by all four slots: part 0 takes a fresh value and parts 1 to 3 reuse it. This
        // keeps the parts consistent only while the slots are read in index order within one sync
        // pass.
        final long[] serverSnapshot = new long[1];
        for (int part = 0; part < syncedInsertedParts.length; part++) {
            final int shift = part * 16;
            final int index = part;
            addDataSlot(new DataSlot() {
                @Override
                public int get() {
                    if (index == 0) {
                        serverSnapshot[0] = insertedUnits();
                    }
                    // Example: 70,000 is 0x11170, so part 0 sends 0x1170 (4464), part 1 sends 1,
                    // and parts 2 and 3 send 0.
                    return (int) ((serverSnapshot[0] >>> shift) & 0xFFFFL);
                }

                @Override
                public void set(int value) {
                    // The mask drops any sign extension from the short-sized transfer, so 0x8000
                    // to 0xFFFF come back as unsigned parts.
                    syncedInsertedParts[index] = value & 0xFFFF;
                }
            });
        }
    }

    /**
     * Sends the station's machine currency ordinal, or the DOLLAR ordinal once the block entity is
     * gone.
     */
    private void addMachineCurrencySyncSlot() {
        addDataSlot(new DataSlot() {
            @Override
            public int get() {
                TeleStationBlockEntity station = stationEntity();
                return station == null ? CurrencyHelper.CurrencyMode.DOLLAR.ordinal() : station.machineCurrency().ordinal();
            }

            @Override
            public void set(int value) {
                syncedMachineCurrency = value;
            }
        });
    }

    public String getCurrentName() {
        return currentName;
    }

    public List<Destination> getDestinations() {
        return destinations;
    }

    /**
     * The server computes the value from its counts; the client can only rebuild it from the
     * synced parts.
     */
    public long getInsertedUnits() {
        if (!playerInventory.player.level().isClientSide) {
            return insertedUnits();
        }
        return composeSyncedLong(syncedInsertedParts);
    }

    public BlockPos getStationPos() {
        return stationPos;
    }

    public boolean isUnlistedMode() {
        return CurrencyHelper.isUnlistedMode();
    }

    public boolean canChangeMachineCurrency() {
        // Permission level 2 is also what clickMenuButton checks before a currency change.
        return playerInventory.player.hasPermissions(2);
    }

    public CurrencyHelper.CurrencyMode currencyMode() {
        return sessionCurrencyMode;
    }

    /**
     * Looks the block entity up again on each call instead of using the one captured at
     * construction.
     */
    private TeleStationBlockEntity stationEntity() {
        return playerInventory.player.level().getBlockEntity(stationPos) instanceof TeleStationBlockEntity station
                ? station
                : null;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id == CURRENCY_BUTTON_ID && player instanceof ServerPlayer serverPlayer
                && CurrencyHelper.isUnlistedMode() && player.hasPermissions(2)) {
            // The currency cannot change while cash is inserted, because the counts belong to the
            // session mode's denominations.
            if (insertedUnits() > 0L) {
                return true;
            }
            if (serverPlayer.serverLevel().getBlockEntity(stationPos) instanceof TeleStationBlockEntity station) {
                station.cycleMachineCurrency();
                // Reopening builds a new menu with the new mode and freshly converted fares.
                openScreen(serverPlayer, stationPos);
            }
            return true;
        }
        // Any id that is not the currency button must be a valid destination index.
        if (!(player instanceof ServerPlayer serverPlayer) || id < 0 || id >= destinations.size()) {
            return false;
        }
        if (!(serverPlayer.serverLevel().getBlockEntity(stationPos) instanceof TeleStationBlockEntity sourceStation)) {
            player.displayClientMessage(Component.literal("This TeleStation is not available."), true);
            return false;
        }
        // Fares and counts were built for the session mode, so a changed station mode would mix
        // currencies.
        if (sourceStation.effectiveCurrencyMode() != sessionCurrencyMode) {
            player.displayClientMessage(Component.literal("TeleStation currency changed. Reopen it and try again."), true);
            return true;
        }
        Destination destination = destinations.get(id);
        ValidationResult validation = validateDestination(serverPlayer, sourceStation, destination);
        if (!validation.available()) {
            // A destination that fails validation is deleted from the saved list and the menu
            // reopens.
            return handleUnavailableDestination(serverPlayer, destination);
        }
        long inserted = insertedUnits();
        // Creative players travel free; their inserted cash stays in the counts and is returned
        // when the menu closes.
        boolean freeTravel = player.isCreative();
        if (!freeTravel && inserted < destination.fareUnits()) {
            return false;
        }
        // The landing spot is found before any money moves, so a blocked destination costs
        // nothing.
        BlockPos safePos = findSafePos(validation.level(), destination.pos());
        if (safePos == null) {
            player.displayClientMessage(Component.literal("That TeleStation is blocked."), true);
            return true;
        }
        // Only read when travel is paid; the free path never uses it.
        CashTransactionHelper.PurchasePlan paymentPlan = CashTransactionHelper.PurchasePlan.failure();
        if (!freeTravel) {
            sourceStation.prepareCashDrawer(serverPlayer.serverLevel());
            CentralReserveSavedData reserve = CentralReserveSavedData.get(serverPlayer.serverLevel());
            CurrencyHelper.CurrencyMode mode = sessionCurrencyMode;
            // Works out how the fare is taken from the inserted counts and what change the drawer
            // and reserve can give, without changing anything yet.
            paymentPlan = CashTransactionHelper.planPurchaseChange(
                    mode,
                    destination.fareUnits(),
                    insertedCashCounts,
                    sourceStation.cashDrawer(),
                    reserve,
                    sourceStation.cashDrawerProfileDivisor());
            if (!paymentPlan.success()) {
                player.displayClientMessage(Component.translatable("message.speakepieeconomy.no_change"), true);
                return true;
            }
            // The plan's divisor is stored on the station before the plan is applied.
            sourceStation.setCashDrawerProfileDivisor(paymentPlan.change().profileDivisor());
            if (!CashTransactionHelper.applyPurchasePlan(mode, sourceStation.cashDrawer(), reserve, paymentPlan)) {
                player.displayClientMessage(Component.translatable("message.speakepieeconomy.no_change"), true);
                return true;
            }
            // Counts are cleared only after payment succeeds, so a failed payment leaves the cash
            // returnable.
            Arrays.fill(insertedCashCounts, 0L);
            sourceStation.syncToClient();
        }

        // Lands at the centre of the block's x and z and keeps the player's facing.
        serverPlayer.teleportTo(
                validation.level(),
                safePos.getX() + 0.5,
                safePos.getY(),
                safePos.getZ() + 0.5,
                serverPlayer.getYRot(),
                serverPlayer.getXRot());
        // Closing here calls removed, which finds the counts already zeroed and returns nothing
        // twice.
        serverPlayer.closeContainer();
        addSingleplayerTravelTime(serverPlayer, stationPos, destination.pos());
        if (!freeTravel) {
            // Change is given after the teleport, so anything that does not fit drops at the
            // destination.
            giveOrDrop(serverPlayer, CashTransactionHelper.stacksForPurchase(sessionCurrencyMode, paymentPlan));
        }
        serverPlayer.level().playSound(null, serverPlayer.blockPosition(), ModSounds.TELESTATION_DESTINATION.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        return true;
    }

    /**
     * Always returns true so the click counts as handled after the stale entry is removed.
     */
    private boolean handleUnavailableDestination(ServerPlayer serverPlayer, Destination destination) {
        TeleStationSavedData.get(serverPlayer.serverLevel()).remove(destination.dimension(), destination.pos());
        serverPlayer.displayClientMessage(Component.literal("Destination no longer exists."), true);
        openScreen(serverPlayer, stationPos);
        return true;
    }

    private void playCashInSound() {
        // Sounds come from the server only, and at most once every 30 ticks, so a burst of
        // deposits plays one sound.
        if (playerInventory.player.level().isClientSide) {
            return;
        }
        long gameTime = playerInventory.player.level().getGameTime();
        if (gameTime - lastCashSoundTime < 30L) {
            return;
        }
        lastCashSoundTime = gameTime;
        playerInventory.player.level().playSound(null, stationPos, ModSounds.CASH_IN.get(), SoundSource.BLOCKS, 1.0F, 1.0F);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (index == 0) {
            if (!moveItemStackTo(stack, 1, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else {
            if (!CurrencyHelper.isCurrency(stack, currencyMode())) {
                return ItemStack.EMPTY;
            }
            if (!moveItemStackTo(stack, 0, 1, false)) {
                return ItemStack.EMPTY;
            }
        }
        // Standard ending: an emptied source slot is cleared, otherwise it is marked changed, and
        // the untouched copy is returned.
        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        slot.onTake(player, original);
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        return (player.level().isClientSide || machineSessionToken != 0L)
                && sourceStation != null
                && player.level().getBlockEntity(stationPos) == sourceStation
                && player.distanceToSqr(stationPos.getX() + 0.5, stationPos.getY() + 0.5, stationPos.getZ() + 0.5) <= 64.0;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        if (!player.level().isClientSide) {
            giveOrDrop(player, CurrencyHelper.makeStacks(currencyMode(), insertedCashCounts));
            Arrays.fill(insertedCashCounts, 0L);
            // Cash whose counts could not be added is still in the slot and goes back too.
            giveOrDrop(player, List.of(slots.get(0).getItem()));
            slots.get(0).set(ItemStack.EMPTY);
        }
        MachineAccessManager.release(
                player,
                MachineAccessManager.MachineType.TELESTATION,
                stationPos,
                machineSessionToken);
    }

    @Override
    public MachineAccessManager.MachineType machineSessionType() {
        return MachineAccessManager.MachineType.TELESTATION;
    }

    @Override
    public BlockPos machineSessionPos() {
        return stationPos;
    }

    @Override
    public long machineSessionToken() {
        return machineSessionToken;
    }

    private long insertedUnits() {
        // The inserted value in the session mode, computed from the current counts.
        return CashTransactionHelper.value(currencyMode(), insertedCashCounts);
    }

    /**
     * Falls back to "<unnamed>" when the level is null or the block is not a station.
     */
    private static String currentName(ServerLevel level, BlockPos stationPos) {
        if (level != null && level.getBlockEntity(stationPos) instanceof TeleStationBlockEntity teleStation) {
            return teleStation.getStationName();
        }
        return "<unnamed>";
    }

    /**
     * Lists the saved stations other than this one, passing this station's variant. Each fare is
     * computed now, so the price shown and charged is fixed when the menu opens.
     */
    private static List<Destination> destinationsFor(ServerLevel level, BlockPos stationPos) {
        TeleStationVariant currentVariant = currentVariant(level, stationPos);
        return TeleStationSavedData.get(level).stationsExcept(level.dimension(), stationPos, currentVariant).stream()
                .map(record -> new Destination(
                        record.dimension(),
                        record.pos(),
                        record.name(),
                        fare(level, stationPos, record.pos())))
                .toList();
    }

    /**
     * CLASSIC is used when the level is null or no station is at the position.
     */
    private static TeleStationVariant currentVariant(ServerLevel level, BlockPos stationPos) {
        if (level != null && level.getBlockEntity(stationPos) instanceof TeleStationBlockEntity teleStation) {
            return teleStation.getVariant();
        }
        return TeleStationVariant.CLASSIC;
    }

    /**
     * A destination counts as available only if its dimension is loaded, the saved record exists
     * with the same variant, and a station block entity of that variant still stands there.
     */
    private static ValidationResult validateDestination(
            ServerPlayer serverPlayer,
            TeleStationBlockEntity sourceStation,
            Destination destination) {
        ServerLevel targetLevel = serverPlayer.server.getLevel(ResourceKey.create(
                Registries.DIMENSION,
                destination.dimension()));
        if (targetLevel == null) {
            return ValidationResult.UNAVAILABLE;
        }
        TeleStationSavedData.Record savedRecord =
                TeleStationSavedData.get(serverPlayer.serverLevel()).find(destination.dimension(), destination.pos());
        if (savedRecord == null || savedRecord.variant() != sourceStation.getVariant()) {
            return ValidationResult.UNAVAILABLE;
        }
        if (!(targetLevel.getBlockEntity(destination.pos()) instanceof TeleStationBlockEntity target)
                || target.getVariant() != sourceStation.getVariant()) {
            return ValidationResult.UNAVAILABLE;
        }
        return new ValidationResult(targetLevel);
    }

    /**
     * Charges distance in tiers of "width=rate". Each width is taken from what remains, not an
     * absolute limit, and "*" takes everything left. For example, distance 250 with tiers "100=a"
     * and "50=b" charges 100 at a, 50 at b, and the leftover 100 at b. Malformed entries are
     * skipped, and a bad rate reuses the previous one.
     */
    private static long fare(ServerLevel level, BlockPos from, BlockPos to) {
        double distance = Math.sqrt(from.distSqr(to));
        List<? extends String> rawTiers = VendingConfig.TELESTATION_FARE_TIERS.get();
        double remainingDistance = distance;
        double fareUnits = 0.0D;
        // Default rate for distance when no valid tier exists.
        double tierRateUnits = CurrencyHelper.parseTeleStationFareRateUnits("1.00", CurrencyHelper.CurrencyMode.DOLLAR);
        for (String raw : rawTiers) {
            String[] parts = raw.split("=", 2);
            if (parts.length != 2) {
                continue;
            }
            // An unparsable width becomes 0, so that tier adds nothing but its rate still carries
            // forward.
            double maxDistance = parts[0].trim().equals("*") ? remainingDistance : parseDouble(parts[0], 0.0D);
            double rate = parseRateUnits(parts[1], tierRateUnits);
            tierRateUnits = rate;
            double distanceInTier = Math.min(remainingDistance, maxDistance);
            fareUnits = addFareUnits(fareUnits, distanceInTier * rate);
            remainingDistance -= distanceInTier;
            if (remainingDistance <= 0.0D) {
                break;
            }
        }
        if (remainingDistance > 0.0D) {
            fareUnits = addFareUnits(fareUnits, remainingDistance * tierRateUnits);
        }
        // Tiers are priced in the global mode and converted to the station's mode, rounded up,
        // snapped to the smallest denomination and kept at least one smallest unit.
        CurrencyHelper.CurrencyMode mode = level.getBlockEntity(from) instanceof TeleStationBlockEntity station
                ? station.effectiveCurrencyMode()
                : CurrencyHelper.currentMode();
        double convertedFareUnits = CurrencyExchangeRates.convertFareRateUnits(level, CurrencyHelper.currentMode(), mode, fareUnits);
        long roundedFareUnits = CurrencyHelper.roundToSmallest(safeRoundFareUnits(convertedFareUnits), mode);
        return Math.max(CurrencyHelper.smallestUnit(mode), roundedFareUnits);
    }

    /**
     * Saturates at Long.MAX_VALUE; a non-finite input gives the maximum, and a negative addition
     * counts as zero.
     */
    private static double addFareUnits(double current, double addition) {
        if (!Double.isFinite(current) || !Double.isFinite(addition)) {
            return Long.MAX_VALUE;
        }
        double total = current + Math.max(0.0D, addition);
        return total >= Long.MAX_VALUE ? Long.MAX_VALUE : total;
    }

    private static long safeRoundFareUnits(double fareUnits) {
        // Clamps before the rounding so huge or non-finite fares cannot overflow a long.
        if (!Double.isFinite(fareUnits) || fareUnits >= Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        return CurrencyHelper.ceilPositiveUnits(fareUnits);
    }

    /**
     * Returns the fallback for unparsable text, trimmed first.
     */
    private static double parseDouble(String text, double fallback) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Returns the fallback for unparsable text, which lets a bad tier rate reuse the rate before
     * it.
     */
    private static double parseRateUnits(String text, double fallback) {
        try {
            return CurrencyHelper.parseTeleStationFareRateUnits(text.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Only for non-creative players on an integrated server not opened to LAN, with the client
     * option enabled. Day time in every level moves forward by the rounded distance times the
     * ticks-per-block option: 200 blocks at 2 ticks gives 400 ticks.
     */
    private static void addSingleplayerTravelTime(ServerPlayer player, BlockPos from, BlockPos to) {
        if (player.isCreative()
                || player.server.isDedicatedServer()
                || player.server.isPublished()
                || !TeleStationClientConfig.SKIP_TIME_IN_SINGLEPLAYER.get()) {
            return;
        }
        long skipTicks = Math.round(Math.sqrt(from.distSqr(to)) * TeleStationClientConfig.TIME_TICKS_PER_BLOCK.get());
        if (skipTicks <= 0L) {
            return;
        }
        for (ServerLevel level : player.server.getAllLevels()) {
            level.setDayTime(level.getDayTime() + skipTicks);
        }
    }

    private static BlockPos findSafePos(ServerLevel level, BlockPos stationPos) {
        List<BlockPos> candidates = new ArrayList<>();
        // A block without a FACING property is treated as facing north.
        Direction facing = level.getBlockState(stationPos).hasProperty(TeleStationBlock.FACING)
                ? level.getBlockState(stationPos).getValue(TeleStationBlock.FACING)
                : Direction.NORTH;
        candidates.addAll(frontCandidates(stationPos, facing));
        candidates.add(stationPos.relative(facing.getClockWise()));
        candidates.add(stationPos.relative(facing.getCounterClockWise()));
        candidates.add(stationPos.relative(facing.getOpposite()));
        // Rings of radius 1 to 5 keep only the square's border columns (8r per ring), each tried
        // from 2 above down to 2 below, giving 120 columns and 600 positions.
        for (int radius = 1; radius <= 5; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius) {
                        continue;
                    }
                    for (int dy = 2; dy >= -2; dy--) {
                        candidates.add(stationPos.offset(dx, dy, dz));
                    }
                }
            }
        }
        // Standing on top of the station is the last choice.
        candidates.add(stationPos.above(2));

        // The first safe candidate in insertion order wins; null means none of them is safe.
        for (BlockPos pos : candidates) {
            if (isSafe(level, pos)) {
                return pos;
            }
        }
        return null;
    }

    /**
     * In front, then behind, each at station height and one block above.
     */
    private static List<BlockPos> frontCandidates(BlockPos stationPos, Direction facing) {
        List<BlockPos> candidates = new ArrayList<>();
        candidates.add(stationPos.relative(facing));
        candidates.add(stationPos.relative(facing).above());
        candidates.add(stationPos.relative(facing.getOpposite()));
        candidates.add(stationPos.relative(facing.getOpposite()).above());
        return candidates;
    }

    private static boolean isSafe(ServerLevel level, BlockPos feet) {
        // Needs a sturdy top face below, or a station block to stand on.
        BlockState below = level.getBlockState(feet.below());
        if (!below.isFaceSturdy(level, feet.below(), Direction.UP) && !ModBlocks.isTeleStation(below)) {
            return false;
        }
        // A body box 0.9 wide and 1.9 tall, inset 0.05 from the block edges, must hit nothing.
        AABB box = new AABB(
                feet.getX() + 0.05,
                feet.getY(),
                feet.getZ() + 0.05,
                feet.getX() + 0.95,
                feet.getY() + 1.9,
                feet.getZ() + 0.95);
        return level.noCollision(box);
    }

    /**
     * Reverses the split in addInsertedSyncSlots; each part is masked again before shifting.
     */
    private long composeSyncedLong(int[] parts) {
        return (parts[0] & 0xFFFFL)
                | ((parts[1] & 0xFFFFL) << 16)
                | ((parts[2] & 0xFFFFL) << 32)
                | ((parts[3] & 0xFFFFL) << 48);
    }

    private static void giveOrDrop(Player player, List<ItemStack> stacks) {
        for (ItemStack stack : stacks) {
            // Works on a copy, so the caller's stacks stay as they were. Whatever the inventory
            // cannot take is dropped, and an empty stack drops nothing.
            ItemStack remainder = stack.copy();
            if (!player.getInventory().add(remainder) && !remainder.isEmpty()) {
                player.drop(remainder, false);
            }
        }
    }

    /**
     * A null level means unavailable; UNAVAILABLE is the shared instance for that case.
     */
    private record ValidationResult(ServerLevel level) {
        private static final ValidationResult UNAVAILABLE = new ValidationResult(null);

        private boolean available() {
            return level != null;
        }
    }

    /**
     * One entry of the list sent to the client; the fare is in the session mode's units and fixed
     * when it was built.
     */
    public record Destination(ResourceLocation dimension, BlockPos pos, String name, long fareUnits) {
    }
}
