// Stand-in for the game's DataSlot: an int of a menu that the server copies to the client.
package net.minecraft.world.inventory;

public abstract class DataSlot {
    public abstract int get();

    public abstract void set(int value);
}
