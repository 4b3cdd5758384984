// Stand-in for the game's DataComponentType: a typed item component, with how it is saved in NBT.
package net.minecraft.core.component;

import java.util.function.Function;

import net.minecraft.nbt.Tag;

public final class DataComponentType<T> {
    private final String name;
    private final Function<T, Tag> save;
    private final Function<Tag, T> load;

    public DataComponentType(String name, Function<T, Tag> save, Function<Tag, T> load) {
        this.name = name;
        this.save = save;
        this.load = load;
    }

    public String name() {
        return name;
    }

    public Tag save(Object value) {
        @SuppressWarnings("unchecked")
        T typed = (T) value;
        return save.apply(typed);
    }

    public T load(Tag tag) {
        return load.apply(tag);
    }

    @Override
    public String toString() {
        return name;
    }
}
