/*
 * Backs a placed tele station block. It holds the station's display name, a cash drawer with its
 * profile divisor and per-currency initialization bits, the chosen machine currency, and a
 * one-shot permission for the first naming. Attaching to a level and renaming register the
 * station's dimension, position, variant and name in TeleStationSavedData, and unregisterStation
 * removes that entry. prepareCashDrawer picks the drawer profile, fills the drawer from the
 * central reserve once per currency mode, and refreshes it on every call. The full saved NBT
 * doubles as the client update tag, so syncToClient sends the name, drawer and currency to
 * players.
 */
package net.brilavel.vending.blockentity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.brilavel.vending.VendingStringLimits;
import net.brilavel.vending.currency.CashDrawer;
import net.brilavel.vending.currency.CashDrawerProfiles;
import net.brilavel.vending.currency.CashTransactionHelper;
import net.brilavel.vending.currency.CentralReserveSavedData;
import net.brilavel.vending.currency.CurrencyHelper;
import net.brilavel.vending.menu.TeleStationMenu;
import net.brilavel.vending.registry.ModBlockEntities;
import net.brilavel.vending.telestation.TeleStationSavedData;
import net.brilavel.vending.telestation.TeleStationVariant;

public class TeleStationBlockEntity extends BlockEntity implements MenuProvider {
    /**
     * "<unnamed>" is the placeholder shown and saved whenever no real name is set, and
     * setInitialStationName treats it as "not named yet".
     */
    private String stationName = "<unnamed>";
    private final CashDrawer cashDrawer = new CashDrawer();
    /**
     * The raw value 0 means no profile has been chosen yet; prepareCashDrawer picks one.
     */
    private int cashDrawerProfileDivisor;
    /**
     * Bitmask indexed by CurrencyMode ordinal that records which modes have already had the drawer
     * reset to its profile.
     */
    private int initializedCashDrawerModes;
    private CurrencyHelper.CurrencyMode machineCurrency = CurrencyHelper.CurrencyMode.DOLLAR;
    /**
     * The only non-operator allowed to set the first name; it is cleared after a successful
     * naming.
     */
    @Nullable
    private UUID pendingNamingPlayer;

    public TeleStationBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TELESTATION.get(), pos, state);
    }

    public String getStationName() {
        return stationName == null || stationName.isBlank() ? "<unnamed>" : stationName;
    }

    public CashDrawer cashDrawer() {
        return cashDrawer;
    }

    public CurrencyHelper.CurrencyMode machineCurrency() {
        return machineCurrency;
    }

    public CurrencyHelper.CurrencyMode effectiveCurrencyMode() {
        // Transactions should use this mode, which CurrencyHelper.effectiveMode may make different
        // from the stored choice.
        return CurrencyHelper.effectiveMode(machineCurrency);
    }

    public void cycleMachineCurrency() {
        // On the server the drawer is re-prepared so the new effective mode gets its one-time
        // fill; off the server, syncToClient does nothing either.
        machineCurrency = CurrencyHelper.nextMode(machineCurrency);
        if (level instanceof ServerLevel serverLevel) {
            prepareCashDrawer(serverLevel);
        }
        syncToClient();
    }

    public int cashDrawerProfileDivisor() {
        // Passes through normalizeDivisor, so callers may see a different number than the raw
        // field, which prepareCashDrawer still checks for 0.
        return CashDrawerProfiles.normalizeDivisor(cashDrawerProfileDivisor);
    }

    public void setCashDrawerProfileDivisor(int divisor) {
        cashDrawerProfileDivisor = CashDrawerProfiles.normalizeDivisor(divisor);
        setChanged();
    }

    public void prepareCashDrawer(ServerLevel serverLevel) {
        CentralReserveSavedData reserve = CentralReserveSavedData.get(serverLevel);
        // A drawer on the legacy profile is retired into the reserve. On success it moves to the
        // first divisor and clears every mode bit, so each mode is refilled under the new profile.
        if (CashDrawerProfiles.isLegacyOneMillionProfile(cashDrawerProfileDivisor)
                && CashDrawerProfiles.retireLegacyOneMillionProfile(cashDrawer, reserve)) {
            cashDrawerProfileDivisor = CashDrawerProfiles.DIVISORS[0];
            initializedCashDrawerModes = 0;
        }
        if (cashDrawerProfileDivisor == 0) {
            // Pick a stable profile per position and world seed.
            int[] profiles = CashDrawerProfiles.DIVISORS;
            // XORs the packed block position with the world seed and truncates it to int; floorMod
            // keeps the index within the array even when that value is negative, so the same
            // position and seed always give the same profile.
            cashDrawerProfileDivisor = profiles[Math.floorMod((int) (worldPosition.asLong() ^ serverLevel.getSeed()), profiles.length)];
        }
        CurrencyHelper.CurrencyMode mode = effectiveCurrencyMode();
        // One bit per mode ordinal; for example, ordinal 2 gives mask 4.
        int bit = 1 << mode.ordinal();
        // The bit is set only when resetToProfile reports success, so a failed reset is retried on
        // the next call.
        if ((initializedCashDrawerModes & bit) == 0
                && CashDrawerProfiles.resetToProfile(cashDrawer, reserve, mode, cashDrawerProfileDivisor)) {
            initializedCashDrawerModes |= bit;
        }
        // Runs on every call, whether or not a reset happened, and uses the normalized divisor.
        CashTransactionHelper.touchDrawerProfile(serverLevel, cashDrawer, reserve, mode, cashDrawerProfileDivisor());
        setChanged();
    }

    public TeleStationVariant getVariant() {
        return TeleStationVariant.fromBlockState(getBlockState());
    }

    public void setStationName(String name) {
        String clean = name == null || name.isBlank() ? "<unnamed>" : name.trim();
        // The name is trimmed and falls back to the placeholder if blank, then cut to the limit;
        // if the limit were 16, a 20-character name would keep its first 16 characters.
        this.stationName = clean.length() > VendingStringLimits.TELESTATION_NAME ? clean.substring(0, VendingStringLimits.TELESTATION_NAME) : clean;
        setChanged();
        // The registry entry and client sync are updated only on the server; on a client only the
        // field and the changed flag move.
        if (level instanceof ServerLevel serverLevel) {
            TeleStationSavedData.get(serverLevel).upsert(serverLevel.dimension(), worldPosition, getVariant(), stationName);
            syncToClient();
        }
    }

    public void authorizeInitialNaming(ServerPlayer player) {
        // Grants one naming attempt, and a later call replaces the authorized player.
        pendingNamingPlayer = player.getUUID();
    }

    public boolean setInitialStationName(ServerPlayer player, String name) {
        // Operators at permission level 2 may rename at any time; anyone else only while the name
        // is still the placeholder and only as the authorized player. The && binds tighter than
        // the ||.
        boolean authorized = player.hasPermissions(2)
                || "<unnamed>".equals(getStationName()) && player.getUUID().equals(pendingNamingPlayer);
        if (!authorized) {
            return false;
        }
        // Cleared before naming so the grant cannot be used again.
        pendingNamingPlayer = null;
        setStationName(name);
        return true;
    }

    public void syncToClient() {
        if (level instanceof ServerLevel serverLevel) {
            // UPDATE_ALL makes the block update reach clients, which then read getUpdateTag.
            serverLevel.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    public void refreshStationRegistration() {
        if (level instanceof ServerLevel serverLevel) {
            TeleStationSavedData.get(serverLevel).upsert(serverLevel.dimension(), worldPosition, getVariant(), getStationName());
        }
    }

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        // Every time the entity gets a level, the station is registered with its current name, so
        // stations loaded from disk register again; on a client this does nothing.
        refreshStationRegistration();
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
    }

    public void unregisterStation() {
        if (level instanceof ServerLevel serverLevel) {
            TeleStationSavedData.get(serverLevel).remove(serverLevel.dimension(), worldPosition);
        }
    }

    public void returnCashDrawerToReserve(ServerLevel serverLevel) {
        // Hands the whole drawer back to the reserve, then marks the block for saving and pushes
        // the emptied drawer to clients.
        CentralReserveSavedData.get(serverLevel).returnAllDrawersToReserve(cashDrawer);
        setChanged();
        syncToClient();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString("StationName", getStationName());
        cashDrawer.save(tag, "CashDrawer");
        // The raw divisor is saved without normalizing, so a 0 survives and prepareCashDrawer can
        // still choose a profile later.
        tag.putInt("CashDrawerProfile", cashDrawerProfileDivisor);
        tag.putInt("CashDrawerModes", initializedCashDrawerModes);
        tag.putString("MachineCurrency", machineCurrency.name());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key reads as an empty string, which is replaced below with the placeholder.
        this.stationName = tag.getString("StationName");
        cashDrawer.load(tag, "CashDrawer");
        cashDrawerProfileDivisor = tag.getInt("CashDrawerProfile");
        initializedCashDrawerModes = tag.getInt("CashDrawerModes");
        machineCurrency = parseMachineCurrency(tag.getString("MachineCurrency"));
        if (stationName.isBlank()) {
            stationName = "<unnamed>";
        }
    }

    static CurrencyHelper.CurrencyMode parseMachineCurrency(String value) {
        try {
            // valueOf throws IllegalArgumentException for an empty or unknown name, so a missing
            // tag, which reads as "", falls back to DOLLAR.
            return CurrencyHelper.CurrencyMode.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return CurrencyHelper.CurrencyMode.DOLLAR;
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The entire saved state, the drawer included, goes to clients.
        return saveWithoutMetadata(registries);
    }

    @Override
    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(getVariant().blockTranslationKey());
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // The menu receives only the block position, not this entity.
        return new TeleStationMenu(id, inventory, worldPosition);
    }
}
