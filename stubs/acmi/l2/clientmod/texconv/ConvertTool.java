// Stand-in for the outside acmi.l2.clientmod.texconv library.
package acmi.l2.clientmod.texconv;

import acmi.l2.clientmod.io.BufferUtil;

import java.nio.ByteBuffer;

public class ConvertTool {

    /**
     * Moves {@code buffer} past the block between a texture's properties and its mips: nothing up
     * to license 10; above 39 a 92-byte head, the entries (name and additional names each), the
     * shader string and four trailing bytes. Other licenses are not known here.
     */
    public static void readUnk(ByteBuffer buffer, int version, int license) {
        if (license <= 10) return;
        if (license <= 39) throw new UnsupportedOperationException("Texture block of license " + license + " is not supported");
        buffer.position(buffer.position() + 92);
        int count = BufferUtil.getCompactInt(buffer);
        for (int i = 0; i < count; i++) {
            BufferUtil.getString(buffer);
            int addCount = buffer.get() & 0xFF;
            for (int j = 0; j < addCount; j++) BufferUtil.getString(buffer);
        }
        BufferUtil.getString(buffer); // shader code
        buffer.position(buffer.position() + 4);
    }
}
