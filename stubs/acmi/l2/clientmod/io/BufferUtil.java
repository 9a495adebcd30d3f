// Stand-in for the outside acmi.l2.clientmod.io library (buffer helpers).
package acmi.l2.clientmod.io;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class BufferUtil {

    /** Reads an Unreal Engine 2 compact index (see {@link ByteUtil#compactIntToByteArray}). */
    public static int getCompactInt(ByteBuffer buffer) {
        int b0 = buffer.get() & 0xFF;
        int v = b0 & 0x3F;
        if ((b0 & 0x40) != 0) {
            int shift = 6;
            int b;
            do {
                b = buffer.get() & 0xFF;
                v |= (b & 0x7F) << shift;
                shift += 7;
            } while ((b & 0x80) != 0 && shift < 35);
        }
        return (b0 & 0x80) != 0 ? -v : v;
    }

    /**
     * Reads a compact-length string: a positive length counts bytes in the default charset, a
     * negative one UTF-16LE characters; both include the trailing NUL, which is dropped.
     */
    public static String getString(ByteBuffer buffer) {
        int len = getCompactInt(buffer);
        if (len == 0) return "";
        byte[] bytes = new byte[len > 0 ? len : -2 * len];
        buffer.get(bytes);
        return len > 0
                ? new String(bytes, 0, len - 1, UnrealPackage.getDefaultCharset())
                : new String(bytes, 0, bytes.length - 2, StandardCharsets.UTF_16LE);
    }
}
