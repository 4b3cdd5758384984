/*
 * Keeps an ATM's two per-machine settings, an unlimited-mode flag and a chosen currency, and
 * stores them in the block's saved tag. Each setter changes its value, calls setChanged so the
 * chunk is saved with it, then pushes a block update. Clients then receive the whole saved tag
 * through getUpdatePacket and getUpdateTag, so their copy matches the server after every change.
 */
package net.brilavel.vending.blockentity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.brilavel.vending.currency.CurrencyHelper;
import net.brilavel.vending.registry.ModBlockEntities;

/**
 * Block entity of an ATM. Accounts live in BankSavedData, so the machine itself only keeps its
 * unlimited-mode switch and its own currency, both read by AtmMenu.
 */
public class AtmBlockEntity extends BlockEntity {
    /**
     * Starts false for a new ATM. A tag without the key also loads as false, because getBoolean
     * returns false for a missing key.
     */
    private boolean unlimitedMode;
    /**
     * Default for a freshly placed ATM, before any saved tag has been loaded.
     */
    private CurrencyHelper.CurrencyMode machineCurrency = CurrencyHelper.CurrencyMode.DOLLAR;

    public AtmBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ATM_MACHINE.get(), pos, state);
    }

    public boolean isUnlimitedMode() {
        return unlimitedMode;
    }

    public void toggleUnlimitedMode() {
        unlimitedMode = !unlimitedMode;
        // setChanged comes before the sync so the flipped value is saved with the chunk as well as
        // sent to clients; a second call flips it back.
        setChanged();
        syncToClient();
    }

    public CurrencyHelper.CurrencyMode machineCurrency() {
        return machineCurrency;
    }

    /**
     * The machine's own currency only counts in UNLISTED mode; otherwise the world currency wins.
     */
    public CurrencyHelper.CurrencyMode effectiveCurrencyMode() {
        return CurrencyHelper.effectiveMode(machineCurrency);
    }

    public void cycleMachineCurrency() {
        // Same order as toggleUnlimitedMode: mark for saving, then push the new value to clients.
        machineCurrency = CurrencyHelper.nextMode(machineCurrency);
        setChanged();
        syncToClient();
    }

    private void syncToClient() {
        // On a client level nothing is sent, so a call there only changes the local field.
        if (level instanceof ServerLevel serverLevel) {
            // The block update makes clients read getUpdateTag, so their copy follows the switch.
            serverLevel.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean("UnlimitedMode", unlimitedMode);
        // Stored as the enum constant's name and read back through
        // TeleStationBlockEntity.parseMachineCurrency in loadAdditional.
        tag.putString("MachineCurrency", machineCurrency.name());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // getBoolean gives false when the key is absent, so older or empty tags load with
        // unlimited mode off.
        unlimitedMode = tag.getBoolean("UnlimitedMode");
        machineCurrency = TeleStationBlockEntity.parseMachineCurrency(tag.getString("MachineCurrency"));
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The client copy is built from the same fields that saveAdditional writes, without the id
        // and position metadata.
        return saveWithoutMetadata(registries);
    }

    @Override
    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // create(this) builds the packet from getUpdateTag, so each block update carries both
        // settings.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
