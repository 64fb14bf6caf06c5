// Stand-in for Minecraft 1.21.1's net.minecraft.network.RegistryFriendlyByteBuf: a byte buffer with var-ints.
package net.minecraft.network;

import java.util.Arrays;

/**
 * Unlike Minecraft's, which wraps a Netty buffer with registry access, this one only writes and
 * reads var-ints.
 */
public class RegistryFriendlyByteBuf {
    private byte[] bytes = new byte[16];
    private int writerIndex;
    private int readerIndex;

    /** Seven bits a byte, low first; the high bit says another byte follows. */
    public RegistryFriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            if (readerIndex >= writerIndex) throw new IndexOutOfBoundsException("No bytes left to read");
            byte b = bytes[readerIndex++];
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    private void writeByte(int b) {
        if (writerIndex == bytes.length) bytes = Arrays.copyOf(bytes, bytes.length * 2);
        bytes[writerIndex++] = (byte) b;
    }
}
