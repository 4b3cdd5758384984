// Stand-in for NeoForge's InputEvent: an attack, use or pick-block key press, before the game acts on it.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        /** 0 attack, 1 use, 2 pick block, as the game's key mapping says. */
        private final int button;
        private final InteractionHand hand;
        private boolean handSwing = true;

        public InteractionKeyMappingTriggered(int button, InteractionHand hand) {
            this.button = button;
            this.hand = hand;
        }

        public boolean isPickBlock() {
            return button == 2;
        }

        /**
         * Nothing reads this flag in this stub, unlike NeoForge, where false stops the hand from
         * swinging.
         */
        public void setSwingHand(boolean value) {
            handSwing = value;
        }

    }
}
