/*
 * Holds 32-bit textures whose bytes are stored as B, G, R, A. They are built from export data, or
 * from a .tga file through Converter.fromImage. loadFromFile parses the header, reads raw or
 * run-length packets into ARGB ints with readPixel, and flips the rows by the origin bit. write
 * emits a fixed 18-byte header followed by the top mip's bytes unchanged. decode converts the
 * stored byte order into ARGB images.
 */
package acmi.l2.clientmod.l2tool.img;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** RGBA8 texture (B, G, R, A bytes per pixel, top row first); exported and imported as 32-bit .tga. */
public class TGA extends Resource {

    TGA() { }

    public static TGA createFromData(byte[] data, MipMapInfo info) {
        TGA tga = new TGA();
        tga.setFormat(Format.RGBA8);
        tga.setName(info.name);
        byte[][] mips = mipData(data, info);
        tga.setData(mips);
        // The decoded mips come from DDS.decodeAll for the RGBA8 layout.
        tga.setMipMaps(DDS.decodeAll(mips, info.width, info.height, Format.RGBA8));
        return tga;
    }

    /** Reads a true-colour (24/32-bit) or 8-bit grayscale .tga, raw or RLE, with its full mip chain. */
    public static TGA loadFromFile(File file) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Reads the header fields at their fixed offsets: id length at 0, colour-map flag at 1,
        // image type at 2, width and height at 12 and 14, pixel depth at 16, descriptor at 17.
        int idLength = b.get(0) & 0xFF, type = b.get(2) & 0xFF;
        int w = b.getShort(12) & 0xFFFF, h = b.getShort(14) & 0xFFFF;
        int depth = b.get(16) & 0xFF, descriptor = b.get(17) & 0xFF;
        // Clearing bit 3 folds the run-length types 10 and 11 into 2 (true colour) and 3
        // (grayscale). Any other type, or a depth other than 8, 24 or 32, is rejected.
        if ((type & ~8) != 2 && (type & ~8) != 3 || (depth != 8 && depth != 24 && depth != 32))
            throw new IOException("Unsupported TGA: type " + type + ", " + depth + " bits");
        // Pixel data starts after the header, the image id, and any colour map.
        b.position(18 + idLength + (b.get(1) != 0 ? (b.getShort(5) & 0xFFFF) * ((b.get(7) & 0xFF) + 7) / 8 : 0));
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; ) {
            int count = 1;
            boolean run = false;
            // In RLE files each packet byte holds count-1 in its low 7 bits and a run flag in bit
            // 7. For example, 0x83 repeats the next pixel 4 times, while 0x03 is followed by 4
            // separate pixels. Raw files are treated as one-pixel packets.
            if ((type & 8) != 0) {
                int c = b.get() & 0xFF;
                count = (c & 0x7F) + 1;
                run = (c & 0x80) != 0;
            }
            int p = readPixel(b, depth);
            // The i bound stops a packet that claims more pixels than the image has left.
            for (int k = 0; k < count && i < px.length; k++, i++) {
                if (k > 0 && !run) p = readPixel(b, depth);
                px[i] = p;
            }
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // bit 5 of the descriptor: top row first; otherwise rows run bottom up
        for (int y = 0; y < h; y++)
            img.setRGB(0, (descriptor & 0x20) != 0 ? y : h - 1 - y, w, 1, px, y * w, w);
        String n = file.getName();
        // The name is the file name without its last extension, or the whole name if it has no
        // dot.
        return (TGA) Converter.fromImage(img, Format.RGBA8,
                n.lastIndexOf('.') < 0 ? n : n.substring(0, n.lastIndexOf('.')), true, false, true);
    }

    private static int readPixel(ByteBuffer b, int depth) {
        // A gray byte is copied into R, G and B by multiplying by 0x010101, so 0x80 becomes opaque
        // 0x808080.
        if (depth == 8) return 0xFF000000 | (b.get() & 0xFF) * 0x010101;
        int bl = b.get() & 0xFF, g = b.get() & 0xFF, r = b.get() & 0xFF;
        int a = depth == 32 ? b.get() & 0xFF : 0xFF;
        return (a << 24) | (r << 16) | (g << 8) | bl;
    }

    public boolean isImage() { return true; }

    /** Uncompressed 32-bit .tga of the top mip, top row first. */
    public void write(File dest) throws IOException {
        byte[] mip = getData()[0];
        ByteBuffer b = ByteBuffer.allocate(18 + mip.length).order(ByteOrder.LITTLE_ENDIAN);
        // Type 2 means uncompressed true colour. The other header bytes stay zero, so there is no
        // id and no colour map.
        b.put(2, (byte) 2);
        b.putShort(12, (short) getWidth()).putShort(14, (short) getHeight());
        // 0x28 is 0x20 (top-left origin) plus 8, the alpha bit count.
        b.put(16, (byte) 32).put(17, (byte) 0x28); // 8 alpha bits, top-left origin
        b.position(18);
        // The stored mip is copied as is: its B, G, R, A order and top-first rows are exactly what
        // this header declares.
        b.put(mip);
        Files.write(dest.toPath(), b.array());
    }

    /** B, G, R, A bytes to an ARGB image. */
    static BufferedImage decode(byte[] data, int w, int h) {
        int[] px = new int[w * h];
        for (int i = 0, p = 0; i < px.length; i++, p += 4)
            px[i] = (data[p + 3] & 0xFF) << 24 | (data[p + 2] & 0xFF) << 16 | (data[p + 1] & 0xFF) << 8 | (data[p] & 0xFF);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, w, h, px, 0, w);
        return img;
    }
}
