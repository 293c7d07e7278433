package com.elverel.jdbc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * A column of a batch in its binary form, little-endian: each value starts with one byte, 1 for NULL (nothing
 * follows) and 0 for a value; then an int32, int64 or float64, one byte 0 or 1 for a boolean, or an int32 byte
 * length and the UTF-8 bytes for a string.
 */
public class BinaryColumnBuffer implements ColumnSource {
    private final ByteBuffer buffer;

    public BinaryColumnBuffer(ByteBuffer buffer) {
        this.buffer = buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    @Override
    public boolean isNull() {
        return buffer.get() == 1;
    }

    @Override
    public int getInt() {
        return buffer.getInt();
    }

    @Override
    public long getLong() {
        return buffer.getLong();
    }

    @Override
    public double getDouble() {
        return buffer.getDouble();
    }

    @Override
    public boolean getBoolean() {
        return buffer.get() != 0;
    }

    @Override
    public String getString() {
        byte[] bytes = new byte[buffer.getInt()];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
