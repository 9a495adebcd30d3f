package acmi.l2.clientmod.l2tool.img;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * G16 texture (one little-endian 16-bit gray value per pixel); exported and imported as a 16-bit
 * .bmp whose three bitfield masks are all 0xFFFF, which readers take as 16-bit gray.
 */
public class G16 extends Resource {

    G16() { }

    public static G16 createFromData(byte[] data, MipMapInfo info) {
        G16 g = new G16();
        g.setFormat(Format.G16);
        g.setName(info.name);
        byte[][] mips = mipData(data, info);
        g.setData(mips);
        g.setMipMaps(decodeAll(mips, info.width, info.height));
        return g;
    }

    /** Reads a 16-bit .bmp (gray from its red bitfield, 0x7C00 when it has none) with its full mip chain. */
    public static G16 loadFromFile(File file) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        if (b.getShort(28) != 16) throw new IOException("Not a 16-bit BMP");
        int dataOffset = b.getInt(10), w = b.getInt(18), h = b.getInt(22);
        boolean topDown = h < 0;
        h = Math.abs(h);
        // bitfield masks follow the 40-byte header, or sit at the same place inside a longer one
        int mask = b.getInt(30) == 3 ? b.getInt(54) : 0x7C00;
        int shift = Integer.numberOfTrailingZeros(mask), max = mask >>> shift;
        int stride = (w * 2 + 3) & ~3;
        List<short[]> levels = new ArrayList<>();
        short[] top = new short[w * h];
        for (int y = 0; y < h; y++) {
            int row = dataOffset + (topDown ? y : h - 1 - y) * stride;
            for (int x = 0; x < w; x++)
                top[y * w + x] = (short) (((b.getShort(row + 2 * x) & mask) >>> shift) * 0xFFFFL / max);
        }
        levels.add(top);
        // mip chain: 2x2 averages down to 1x1
        for (int lw = w, lh = h; lw > 1 || lh > 1; lw = Math.max(lw >> 1, 1), lh = Math.max(lh >> 1, 1)) {
            short[] src = levels.get(levels.size() - 1);
            int nw = Math.max(lw >> 1, 1), nh = Math.max(lh >> 1, 1);
            short[] dst = new short[nw * nh];
            for (int y = 0; y < nh; y++) for (int x = 0; x < nw; x++) {
                int x0 = Math.min(2 * x, lw - 1), x1 = Math.min(2 * x + 1, lw - 1);
                int y0 = Math.min(2 * y, lh - 1), y1 = Math.min(2 * y + 1, lh - 1);
                dst[y * nw + x] = (short) (((src[y0 * lw + x0] & 0xFFFF) + (src[y0 * lw + x1] & 0xFFFF)
                        + (src[y1 * lw + x0] & 0xFFFF) + (src[y1 * lw + x1] & 0xFFFF)) / 4);
            }
            levels.add(dst);
        }
        byte[][] mips = new byte[levels.size()][];
        for (int i = 0; i < mips.length; i++) {
            ByteBuffer m = ByteBuffer.allocate(levels.get(i).length * 2).order(ByteOrder.LITTLE_ENDIAN);
            m.asShortBuffer().put(levels.get(i));
            mips[i] = m.array();
        }
        G16 g = new G16();
        g.setFormat(Format.G16);
        String n = file.getName();
        g.setName(n.lastIndexOf('.') < 0 ? n : n.substring(0, n.lastIndexOf('.')));
        g.setData(mips);
        g.setMipMaps(decodeAll(mips, w, h));
        return g;
    }

    public boolean isImage() { return true; }

    /** 16-bit BI_BITFIELDS .bmp of the top mip. */
    public void write(File dest) throws IOException {
        int w = getWidth(), h = getHeight(), stride = (w * 2 + 3) & ~3;
        byte[] mip = getData()[0];
        ByteBuffer b = ByteBuffer.allocate(66 + stride * h).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'B').put((byte) 'M').putInt(b.capacity()).putInt(0).putInt(66);
        b.putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 16).putInt(3)
                .putInt(stride * h).putInt(2835).putInt(2835).putInt(0).putInt(0);
        b.putInt(0xFFFF).putInt(0xFFFF).putInt(0xFFFF);
        for (int y = 0; y < h; y++) {
            b.position(66 + (h - 1 - y) * stride);
            b.put(mip, y * w * 2, w * 2);
        }
        Files.write(dest.toPath(), b.array());
    }

    private static BufferedImage[] decodeAll(byte[][] mips, int w, int h) {
        BufferedImage[] images = new BufferedImage[mips.length];
        for (int i = 0; i < mips.length; i++) {
            int mw = Math.max(w >> i, 1), mh = Math.max(h >> i, 1);
            int[] px = new int[mw * mh];
            // the high byte of each value shows as an opaque gray
            for (int p = 0; p < px.length; p++) px[p] = 0xFF000000 | (mips[i][2 * p + 1] & 0xFF) * 0x010101;
            images[i] = new BufferedImage(mw, mh, BufferedImage.TYPE_INT_ARGB);
            images[i].setRGB(0, 0, mw, mh, px, 0, mw);
        }
        return images;
    }
}
