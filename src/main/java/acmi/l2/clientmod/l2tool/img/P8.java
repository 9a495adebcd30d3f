/*
 * Builds a palettized texture from an export's raw bytes and can save its top mip as a bitmap.
 * createFromData cuts the raw data into mips and turns every index byte into an ARGB pixel through
 * color(). It keeps both the raw index arrays and the decoded images. write later reads the top
 * raw mip and uses the same color() lookup to fill the bitmap's 256-entry colour table.
 */
package acmi.l2.clientmod.l2tool.img;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** P8 texture (one palette index per pixel); exported as an 8-bit palettized .bmp. */
public class P8 extends Resource {
    private Color[] palette;

    private P8() { }

    /** Indices shown through the texture's palette, or as gray levels when it has none. */
    public static P8 createFromData(byte[] data, MipMapInfo info) {
        P8 p8 = new P8();
        p8.setFormat(Format.P8);
        p8.setName(info.name);
        p8.palette = info.palette != null ? info.palette.colors : null;
        byte[][] mips = mipData(data, info);
        BufferedImage[] images = new BufferedImage[mips.length];
        for (int i = 0; i < mips.length; i++) {
            // Each level halves both sides, clamped at 1; for example a 64x16 texture at level 5
            // is 2x1, because 16>>5 is 0.
            int mw = Math.max(info.width >> i, 1), mh = Math.max(info.height >> i, 1);
            int[] px = new int[mw * mh];
            // Masking with 0xFF turns the signed byte into an index from 0 to 255.
            for (int p = 0; p < px.length; p++) px[p] = p8.color(mips[i][p] & 0xFF).getRGB();
            images[i] = new BufferedImage(mw, mh, BufferedImage.TYPE_INT_ARGB);
            images[i].setRGB(0, 0, mw, mh, px, 0, mw);
        }
        p8.setData(mips);
        p8.setMipMaps(images);
        return p8;
    }

    private Color color(int index) {
        if (palette == null) return new Color(index, index, index);
        // An index past the palette's end, or a null entry, is drawn black.
        return index < palette.length && palette[index] != null ? palette[index] : Color.BLACK;
    }

    public boolean isImage() { return true; }

    /** 8-bit .bmp of the top mip with a 256-entry colour table (palette alpha is not kept). */
    public void write(File dest) throws IOException {
        // BMP rows are padded to a multiple of 4 bytes, so a width of 30 gives a stride of 32. The
        // pixels start after the 14-byte file header, the 40-byte info header and 256 four-byte
        // colours, that is at 1078.
        int w = getWidth(), h = getHeight(), stride = (w + 3) & ~3, off = 14 + 40 + 1024;
        byte[] mip = getData()[0];
        ByteBuffer b = ByteBuffer.allocate(off + stride * h).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'B').put((byte) 'M').putInt(b.capacity()).putInt(0).putInt(off);
        // A positive height makes the rows run bottom up; 2835 pixels per metre is about 72 dpi,
        // and 256 colours are used.
        b.putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 8).putInt(0)
                .putInt(stride * h).putInt(2835).putInt(2835).putInt(256).putInt(0);
        for (int i = 0; i < 256; i++) {
            Color c = color(i);
            b.put((byte) c.getBlue()).put((byte) c.getGreen()).put((byte) c.getRed()).put((byte) 0);
        }
        for (int y = 0; y < h; y++) {
            // The top row goes to the last stored row. Padding bytes stay zero because they are
            // never written after the allocation.
            b.position(off + (h - 1 - y) * stride);
            b.put(mip, y * w, w);
        }
        Files.write(dest.toPath(), b.array());
    }
}
