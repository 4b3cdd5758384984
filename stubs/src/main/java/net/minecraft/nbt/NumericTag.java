// Stand-in for the game's numeric NBT tags (byte, short, int, long, float, double) in one class.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class NumericTag implements Tag {
    private final byte id;
    private final Number value;

    NumericTag(int id, Number value) {
        this.id = (byte) id;
        this.value = value;
    }

    public Number getAsNumber() {
        return value;
    }

    @Override
    public byte getId() {
        return id;
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        switch (id) {
            case TAG_BYTE -> output.writeByte(value.byteValue());
            case TAG_SHORT -> output.writeShort(value.shortValue());
            case TAG_INT -> output.writeInt(value.intValue());
            case TAG_LONG -> output.writeLong(value.longValue());
            case TAG_FLOAT -> output.writeFloat(value.floatValue());
            default -> output.writeDouble(value.doubleValue());
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NumericTag n && n.id == id && n.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode() * 31 + id;
    }

    @Override
    public String toString() {
        // Prints the bare number, while the game's numeric tags print SNBT with a type suffix,
        // such as 5b for a byte or 5L for a long.
        return value.toString();
    }
}
