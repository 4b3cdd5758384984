// Stand-in for the game's block state Property: a named set of values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/**
 * Equal only to itself here.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;

    protected Property(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public abstract List<T> getPossibleValues();

    @Override
    public String toString() {
        return name;
    }
}
