/*
 * Declares three sound events under one namespace in a deferred register, then attaches that
 * register to a mod event bus so the sounds are created when the game fills its registries.
 */
package net.brilavel.vending.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModSounds {

    /**
     * Keep this above the holder fields: static fields initialize in textual order, so
     * register(String) would otherwise see null.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(Registries.SOUND_EVENT, "speakepieeconomy");

    public static final DeferredHolder<SoundEvent, SoundEvent> TELESTATION_DESTINATION = register("telestation_destination");
    public static final DeferredHolder<SoundEvent, SoundEvent> CASH_IN = register("cash_in");
    public static final DeferredHolder<SoundEvent, SoundEvent> CASH_CHANGE_BACK = register("cash_change_back");

    private static DeferredHolder<SoundEvent, SoundEvent> register(String name) {
        // This namespace must match the one given to SOUND_EVENTS.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("speakepieeconomy", name);
        return SOUND_EVENTS.register(name, () -> SoundEvent.createVariableRangeEvent(id));
    }

    /**
     * The entries reach the game registry only after this register is attached to the bus.
     */
    public static void register(IEventBus bus) {
        SOUND_EVENTS.register(bus);
    }

}
