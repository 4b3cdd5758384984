// Stand-in for the game's byte, int and long array tags in one class.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Objects;

public final class ArrayTag implements Tag {
    private final byte id;
    private final Object array;

    ArrayTag(int id, Object array) {
        this.id = (byte) id;
        this.array = array;
    }

    Object array() {
        return array;
    }

    @Override
    public byte getId() {
        return id;
    }

    @Override
    public Tag copy() {
        int length = Array.getLength(array);
        Object copy = Array.newInstance(array.getClass().getComponentType(), length);
        System.arraycopy(array, 0, copy, 0, length);
        return new ArrayTag(id, copy);
    }

    @Override
    public void write(DataOutput output) throws IOException {
        int length = Array.getLength(array);
        output.writeInt(length);
        for (int i = 0; i < length; i++) {
            switch (id) {
                case TAG_BYTE_ARRAY -> output.writeByte(Array.getByte(array, i));
                case TAG_INT_ARRAY -> output.writeInt(Array.getInt(array, i));
                default -> output.writeLong(Array.getLong(array, i));
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArrayTag a && a.id == id && Objects.deepEquals(a.array, array);
    }

    @Override
    public int hashCode() {
        // Only the type and length are hashed, where the game's array tags hash the contents;
        // equal tags still hash alike.
        return Objects.hash(id, Array.getLength(array));
    }
}
