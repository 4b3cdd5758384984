// Stand-in for the game's HolderLookup: the registry access handed to save and load code.
package net.minecraft.core;

public interface HolderLookup {
    /**
     * Empty in this stub; the game's Provider offers registry lookups.
     */
    interface Provider {
    }
}
