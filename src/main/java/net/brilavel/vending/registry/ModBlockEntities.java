/*
 * Registers the block entity types for the vending machine, the ATM and the telestations in the
 * "speakepieeconomy" namespace, through one deferred register. Each type's supplier runs only when
 * the registry event fires, and that is when it resolves its block holders from ModBlocks. Nothing
 * here is registered unless register is called with the mod event bus.
 */
package net.brilavel.vending.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.brilavel.vending.blockentity.AtmBlockEntity;
import net.brilavel.vending.blockentity.TeleStationBlockEntity;
import net.brilavel.vending.blockentity.VendingMachineBlockEntity;

public class ModBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "speakepieeconomy");

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<VendingMachineBlockEntity>> VENDING_MACHINE =
            BLOCK_ENTITIES.register("vending_machine", () ->
                    BlockEntityType.Builder.of(VendingMachineBlockEntity::new, ModBlocks.VENDING_MACHINE.get())
                            .build(null)
            );

    /**
     * One shared type covers every telestation colour, because it takes the whole array of variant
     * blocks rather than a single block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TeleStationBlockEntity>> TELESTATION =
            BLOCK_ENTITIES.register("telestation", () ->
                    BlockEntityType.Builder.of(TeleStationBlockEntity::new, ModBlocks.teleStationBlocksArray())
                            .build(null)
            );

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AtmBlockEntity>> ATM_MACHINE =
            BLOCK_ENTITIES.register("atm_machine", () ->
                    BlockEntityType.Builder.of(AtmBlockEntity::new, ModBlocks.ATM_MACHINE.get())
                            .build(null)
            );

    /**
     * Attaches the deferred register to the mod event bus; without this call none of the holders
     * above ever resolve.
     */
    public static void register(IEventBus modEventBus) {
        BLOCK_ENTITIES.register(modEventBus);
    }
}
