/*
 * Holds DXT-compressed textures and moves them between raw mip arrays, decoded previews and .dds
 * files. createFromData splits package data into mips through mipData, and loadFromFile copies
 * each mip out of a parsed DDSImage; both pass the arrays to decodeAll for ARGB previews. write
 * puts a 128-byte header before all the mips. colorPalette and alphaPalette are shared with
 * Converter's encoder, so both sides derive block colours the same way.
 */
package acmi.l2.clientmod.l2tool.img;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/** DXT1/DXT3/DXT5 texture; exported and imported as .dds with all its mips. */
public class DDS extends Resource {

    DDS() { }

    public static DDS createFromData(byte[] data, MipMapInfo info) {
        DDS dds = new DDS();
        dds.setFormat(info.format);
        dds.setName(info.name);
        byte[][] mips = mipData(data, info);
        dds.setData(mips);
        dds.setMipMaps(decodeAll(mips, info.width, info.height, info.format));
        return dds;
    }

    public static DDS loadFromFile(File file) throws IOException {
        DDSImage image = DDSImage.read(ByteBuffer.wrap(Files.readAllBytes(file.toPath())));
        DDS dds = new DDS();
        dds.setFormat(getFormat(image.getCompressionFormat()));
        String n = file.getName();
        // Only the last extension is dropped: "a.b.dds" gives "a.b".
        dds.setName(n.lastIndexOf('.') < 0 ? n : n.substring(0, n.lastIndexOf('.')));
        DDSImage.ImageInfo[] infos = image.getAllMipMaps();
        byte[][] mips = new byte[infos.length][];
        for (int i = 0; i < mips.length; i++) {
            // Each mip view starts at 0 and ends at the mip's size, so limit() is its byte count.
            // Reading through duplicate leaves the view's position unchanged.
            ByteBuffer d = infos[i].getData();
            mips[i] = new byte[d.limit()];
            d.duplicate().get(mips[i]);
        }
        dds.setData(mips);
        dds.setMipMaps(decodeAll(mips, image.getWidth(), image.getHeight(), dds.getFormat()));
        return dds;
    }

    /** DDSImage's compression format as a texture format; an uncompressed surface is RGBA8. */
    public static Format getFormat(int compressionFormat) {
        switch (compressionFormat) {
            case DDSImage.DXT1: return Format.DXT1;
            case DDSImage.DXT3: return Format.DXT3;
            case DDSImage.DXT5: return Format.DXT5;
            // Any other code, 0 included, maps to RGBA8.
            default: return Format.RGBA8;
        }
    }

    public boolean isImage() { return true; }

    public void write(File dest) throws IOException {
        byte[][] mips = getData();
        int fourCC = getFormat() == Format.DXT1 ? DDSImage.DXT1 : getFormat() == Format.DXT3 ? DDSImage.DXT3
                : getFormat() == Format.DXT5 ? DDSImage.DXT5 : 0;
        // The 4-byte magic and the 124-byte header come before the mips.
        int total = 128;
        for (byte[] m : mips) total += m.length;
        ByteBuffer b = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0x20534444).putInt(124);
        // caps, height, width, pixel format, then linear size or pitch, and the mip count
        b.putInt(0x1007 | (fourCC != 0 ? 0x80000 : 0x8) | (mips.length > 1 ? 0x20000 : 0));
        b.putInt(getHeight()).putInt(getWidth());
        // A compressed file stores the top mip's byte size here; an uncompressed one stores the
        // row pitch of 4 bytes per pixel.
        b.putInt(fourCC != 0 ? mips[0].length : getWidth() * 4);
        b.putInt(0).putInt(mips.length);
        b.position(76);
        b.putInt(32);
        // Sets the FourCC flag and code for DXT. Otherwise it writes 32-bit RGB with alpha and
        // BGRA channel masks.
        if (fourCC != 0) b.putInt(0x4).putInt(fourCC);
        else b.putInt(0x41).putInt(0).putInt(32).putInt(0xFF0000).putInt(0xFF00).putInt(0xFF).putInt(0xFF000000);
        b.position(108);
        // Texture caps, plus the mipmap and complex flags when there is more than one level.
        b.putInt(0x1000 | (mips.length > 1 ? 0x400008 : 0));
        b.position(128);
        for (byte[] m : mips) b.put(m);
        Files.write(dest.toPath(), b.array());
    }

    static BufferedImage[] decodeAll(byte[][] mips, int w, int h, Format format) {
        BufferedImage[] images = new BufferedImage[mips.length];
        for (int i = 0; i < mips.length; i++)
            images[i] = decode(mips[i], Math.max(w >> i, 1), Math.max(h >> i, 1), format);
        return images;
    }

    /** Decodes one DXT1/3/5 mip (or BGRA for RGBA8) to ARGB. */
    static BufferedImage decode(byte[] data, int w, int h, Format format) {
        if (format == Format.RGBA8) return TGA.decode(data, w, h);
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int[] px = new int[w * h];
        int blockBytes = format == Format.DXT1 ? 8 : 16;
        int bw = (w + 3) / 4, bh = (h + 3) / 4;
        int[] alpha = new int[16], colors = new int[4];
        for (int by = 0; by < bh; by++) {
            for (int bx = 0; bx < bw; bx++) {
                // Blocks are stored row by row. DXT3 and DXT5 then move p past their 8 alpha bytes
                // to the colour half.
                int p = (by * bw + bx) * blockBytes;
                // Reset for each block, so DXT1 pixels stay opaque.
                Arrays.fill(alpha, 255);
                if (format == Format.DXT3) {
                    long bits = b.getLong(p);
                    // 4-bit alpha times 17 spans 0..255, so 15 gives 255.
                    for (int i = 0; i < 16; i++) alpha[i] = (int) ((bits >>> (4 * i)) & 0xF) * 17;
                    p += 8;
                } else if (format == Format.DXT5) {
                    int[] a = alphaPalette(data[p] & 0xFF, data[p + 1] & 0xFF);
                    // Dropping the two endpoint bytes leaves 48 bits of 3-bit indices.
                    long bits = b.getLong(p) >>> 16;
                    for (int i = 0; i < 16; i++) alpha[i] = a[(int) ((bits >>> (3 * i)) & 7)];
                    p += 8;
                }
                int c0 = b.getShort(p) & 0xFFFF, c1 = b.getShort(p + 2) & 0xFFFF;
                int bits = b.getInt(p + 4);
                // DXT3 and DXT5 always use four colours; DXT1 only when c0 > c1.
                colorPalette(c0, c1, format != Format.DXT1 || c0 > c1, colors);
                for (int i = 0; i < 16; i++) {
                    int x = bx * 4 + (i & 3), y = by * 4 + (i >> 2);
                    // Edge blocks cover pixels past the image; those are skipped.
                    if (x >= w || y >= h) continue;
                    int c = colors[(bits >>> (2 * i)) & 3];
                    // The -1 entry gives a pixel of 0, clear black, whatever alpha[i] holds.
                    px[y * w + x] = c < 0 ? 0 : (alpha[i] << 24) | c;
                }
            }
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, w, h, px, 0, w);
        return img;
    }

    /** The four 0xRRGGBB colours of a block; -1 is the 3-colour mode's transparent entry. */
    static void colorPalette(int c0, int c1, boolean fourColors, int[] out) {
        int r0 = expand5(c0 >> 11), g0 = expand6(c0 >> 5), b0 = expand5(c0);
        int r1 = expand5(c1 >> 11), g1 = expand6(c1 >> 5), b1 = expand5(c1);
        out[0] = rgb(r0, g0, b0);
        out[1] = rgb(r1, g1, b1);
        if (fourColors) {
            // In four-colour mode the two extra entries sit at one third and two thirds of the way
            // between the ends; in three-colour mode the extra entry is their midpoint.
            out[2] = rgb((2 * r0 + r1) / 3, (2 * g0 + g1) / 3, (2 * b0 + b1) / 3);
            out[3] = rgb((r0 + 2 * r1) / 3, (g0 + 2 * g1) / 3, (b0 + 2 * b1) / 3);
        } else {
            out[2] = rgb((r0 + r1) / 2, (g0 + g1) / 2, (b0 + b1) / 2);
            out[3] = -1;
        }
    }

    /** The eight DXT5 alpha values of endpoints a0, a1. */
    static int[] alphaPalette(int a0, int a1) {
        int[] a = new int[8];
        a[0] = a0;
        a[1] = a1;
        // When a0 > a1, six values are spaced between the ends: a0 = 255 and a1 = 0 give a[2] =
        // 1530 / 7 = 218. Otherwise four values are spaced between them, a[6] stays 0 and a[7] is
        // 255.
        if (a0 > a1) {
            for (int i = 2; i < 8; i++) a[i] = ((8 - i) * a0 + (i - 1) * a1) / 7;
        } else {
            for (int i = 2; i < 6; i++) a[i] = ((6 - i) * a0 + (i - 1) * a1) / 5;
            a[7] = 255;
        }
        return a;
    }

    private static int rgb(int r, int g, int b) { return (r << 16) | (g << 8) | b; }

    /**
     * Bit replication fills the low bits from the top ones, so 31 becomes 255 and 16 becomes 132.
     */
    private static int expand5(int v) { v &= 0x1F; return (v << 3) | (v >> 2); }
    private static int expand6(int v) { v &= 0x3F; return (v << 2) | (v >> 4); }
}
