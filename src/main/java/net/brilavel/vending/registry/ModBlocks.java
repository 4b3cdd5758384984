/*
 * Registers the vending machine, the ATM and one telestation block per TeleStationVariant, all
 * copying iron block properties with occlusion off and a constant light level. The telestation
 * holders are kept in an enum-keyed map, so other registries and code can look up a colour's block
 * or get all of them at once. Holders can be dereferenced only after block registration has run,
 * which register enables by hooking the deferred register to the mod event bus.
 */
package net.brilavel.vending.registry;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.brilavel.vending.block.AtmBlock;
import net.brilavel.vending.block.TeleStationBlock;
import net.brilavel.vending.block.VendingMachineBlock;
import net.brilavel.vending.telestation.TeleStationVariant;

public class ModBlocks {
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(Registries.BLOCK, "speakepieeconomy");
    /**
     * Each lightLevel lambda ignores the state and returns this value, so every machine block
     * glows at level 8 whatever its state.
     */
    private static final int MACHINE_LIGHT_LEVEL = 8;

    /**
     * Only the vending machine raises explosion resistance to 3.6E06; the ATM and telestations
     * keep the resistance copied from the iron block.
     */
    public static final DeferredHolder<Block, Block> VENDING_MACHINE = BLOCKS.register(
            "vending_machine",
            () -> new VendingMachineBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK)
                    .explosionResistance(3.6E06F)
                    .noOcclusion()
                    .lightLevel(state -> MACHINE_LIGHT_LEVEL))
    );

    /**
     * Static fields initialise in textual order, so TELESTATIONS must stay above TELESTATION;
     * teleStation() reads the map and would return null if the map were still unset.
     */
    public static final Map<TeleStationVariant, DeferredHolder<Block, Block>> TELESTATIONS = registerTeleStations();
    public static final DeferredHolder<Block, Block> TELESTATION = teleStation(TeleStationVariant.CLASSIC);

    public static final DeferredHolder<Block, Block> ATM_MACHINE = BLOCKS.register(
            "atm_machine",
            () -> new AtmBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK)
                    .noOcclusion()
                    .lightLevel(state -> MACHINE_LIGHT_LEVEL))
    );

    /**
     * Registers one block per variant under the variant's registryName, so CLASSIC becomes
     * "telestation" and WHITE becomes "white_telestation". The EnumMap keeps enum declaration
     * order, and the map is wrapped so callers cannot change it.
     */
    private static Map<TeleStationVariant, DeferredHolder<Block, Block>> registerTeleStations() {
        EnumMap<TeleStationVariant, DeferredHolder<Block, Block>> blocks = new EnumMap<>(TeleStationVariant.class);
        for (TeleStationVariant variant : TeleStationVariant.values()) {
            blocks.put(variant, BLOCKS.register(
                    variant.registryName(),
                    () -> new TeleStationBlock(variant, BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK)
                            .noOcclusion()
                            .lightLevel(state -> MACHINE_LIGHT_LEVEL))
            ));
        }
        return Collections.unmodifiableMap(blocks);
    }

    public static DeferredHolder<Block, Block> teleStation(TeleStationVariant variant) {
        return TELESTATIONS.get(variant);
    }

    /**
     * Calls get() on every holder, so it is valid only once blocks are registered; the telestation
     * block entity type's supplier calls it at that point.
     */
    public static Block[] teleStationBlocksArray() {
        return TELESTATIONS.values().stream()
                .map(DeferredHolder::get)
                .toArray(Block[]::new);
    }

    /**
     * Tests the block's class rather than a single holder, so it matches every colour variant.
     */
    public static boolean isTeleStation(BlockState state) {
        return state.getBlock() instanceof TeleStationBlock;
    }

    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
    }
}
