// Stand-in for the outside acmi.l2.clientmod.io library (byte helpers).
package acmi.l2.clientmod.io;

import java.io.ByteArrayOutputStream;

public class ByteUtil {

    /** Unreal Engine 2 compact index: sign and 6 bits in the first byte, then 7 bits per byte. */
    public static byte[] compactIntToByteArray(int v) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(5);
        long a = Math.abs((long) v);
        int b0 = (v < 0 ? 0x80 : 0) | (a >= 0x40 ? 0x40 : 0) | (int) (a & 0x3F);
        out.write(b0);
        a >>>= 6;
        while (a > 0) {
            int b = (int) (a & 0x7F);
            a >>>= 7;
            out.write(a > 0 ? b | 0x80 : b);
        }
        return out.toByteArray();
    }

    public static int sizeOfCompactInt(int v) {
        return compactIntToByteArray(v).length;
    }
}
