/*
 * Holds an 8-bit palettized image as a 256-entry Color palette plus one index byte per pixel, and
 * renders a single ARGB preview from them. Each factory (loadFromBmp from an indexed image file,
 * of from arrays in memory, padToPow2 from an existing instance) fills the fields and pads the
 * palette to 256 entries. It then builds the preview by looking each index up in the palette and
 * passes the preview and the index array to setMipMaps and setData. The array given to setData is
 * the same object as the indices field, so a change to one shows in the other.
 */
package acmi.l2.clientmod.l2tool.img;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** P8 (8-bit palettized) image: carries its own palette + byte[] indices,
 *  plus an ARGB preview mip built from them. */
public class P8Image extends Resource {
    public int width, height;
    public byte[] indices;       // w*h indices, row-major, top row first
    public Color[] palette;      // 256 entries
    public boolean alpha;        // any palette entry not fully opaque?

    /**
     * Instances come only from the static factories, which rely on this constructor to set the P8
     * format.
     */
    private P8Image() { setFormat(Format.P8); }

    public static boolean isIndexedBmp(File f) {
        // Any read error gives false, and so does a file no ImageIO reader can decode, so callers
        // can probe arbitrary files without handling exceptions.
        try { BufferedImage b = ImageIO.read(f);
              return b != null && b.getColorModel() instanceof IndexColorModel; }
        catch (Exception ex) { return false; }
    }

    /** read an indexed .bmp: extract palette + indices; build a preview mip
     *  by mapping each index back through the palette. */
    public static P8Image loadFromBmp(File file) throws IOException {
        BufferedImage bi = ImageIO.read(file);
        if (bi == null) throw new IOException("Cannot read BMP");
        if (!(bi.getColorModel() instanceof IndexColorModel))
            throw new IOException("BMP is not 8-bit palettized");
        IndexColorModel icm = (IndexColorModel) bi.getColorModel();
        int w = bi.getWidth(), h = bi.getHeight();

        P8Image p = new P8Image();
        p.width = w; p.height = h;
        p.palette = new Color[256];
        // The color map may hold fewer than 256 entries, for example 16 for a 16-color bitmap; the
        // slots from n to 255 are filled with opaque black below.
        int n = icm.getMapSize();
        boolean hasAlpha = icm.hasAlpha();
        boolean useAlpha = false;
        for (int i = 0; i < 256; i++) {
            if (i < n) {
                int argb = icm.getRGB(i);
                // When the color model has no alpha, every entry counts as fully opaque, so the
                // alpha flag stays false.
                int a = hasAlpha ? ((argb >>> 24) & 0xFF) : 0xFF;
                if (a != 0xFF) useAlpha = true;
                p.palette[i] = new Color((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, a);
            } else p.palette[i] = new Color(0, 0, 0, 0xFF);
        }
        p.alpha = useAlpha;

        p.indices = new byte[w * h];
        Raster ras = bi.getRaster();
        // Band 0 of the raster holds the palette index of each pixel; the byte cast keeps its low
        // 8 bits, so indices 128 to 255 are stored as negative bytes.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++)
            p.indices[y * w + x] = (byte) ras.getSample(x, y, 0);

        // preview mip
        BufferedImage preview = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // The & 0xFF turns the signed byte back into 0 to 255 before the lookup, so byte -1 reads
        // palette entry 255.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++)
            preview.setRGB(x, y, p.palette[p.indices[y * w + x] & 0xFF].getRGB());
        p.setMipMaps(new BufferedImage[]{ preview });
        p.setData(new byte[][]{ p.indices });
        return p;
    }

    /** build a P8 image in memory from raw indices + palette (no file). */
    public static P8Image of(int width, int height, byte[] indices, Color[] srcPalette, boolean alpha) {
        P8Image p = new P8Image();
        p.width = width; p.height = height;
        // The caller's array is kept, not copied, and must hold at least width*height entries,
        // because the preview loop reads one for each pixel.
        p.indices = indices;
        p.alpha = alpha;
        p.palette = new Color[256];
        for (int i = 0; i < 256; i++) {
            // Missing or null source entries become opaque black, and source entries past index
            // 255 are ignored.
            p.palette[i] = i < srcPalette.length && srcPalette[i] != null
                    ? srcPalette[i] : new Color(0, 0, 0, 0xFF);
        }
        BufferedImage preview = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++)
            preview.setRGB(x, y, p.palette[indices[y * width + x] & 0xFF].getRGB());
        p.setMipMaps(new BufferedImage[]{ preview });
        p.setData(new byte[][]{ indices });
        return p;
    }

    /** pad to power-of-2 dimensions; the added area is filled with index 0
     *  (transparent in the preview). returns this if already power-of-2. */
    public P8Image padToPow2() {
        // Example: 100x64 becomes 128x64, while a 64x64 image returns this unchanged, so callers
        // cannot rely on getting a new object.
        int nw = nextPow2(width), nh = nextPow2(height);
        if (nw == width && nh == height) return this;
        P8Image p = new P8Image();
        p.width = nw; p.height = nh;
        // The palette array is shared with this image, not copied.
        p.palette = palette;
        p.alpha = alpha;
        // A new byte array starts at zero, so every padded cell holds index 0.
        p.indices = new byte[nw * nh];
        // Each source row goes to the start of the wider destination row, which keeps the original
        // image in the top-left corner.
        for (int y = 0; y < height; y++)
            System.arraycopy(indices, y * width, p.indices, y * nw, width);
        // preview
        BufferedImage preview = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_ARGB);
        // Only the original area is drawn; the rest of the preview keeps its initial all-zero ARGB
        // pixels, which are fully transparent whatever palette entry 0 holds.
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++)
            preview.setRGB(x, y, palette[indices[y * width + x] & 0xFF].getRGB());
        p.setMipMaps(new BufferedImage[]{ preview });
        p.setData(new byte[][]{ p.indices });
        return p;
    }
    /**
     * Doubles from 1 until it reaches n, so inputs of 1 or less give 1, 100 gives 128, and an
     * exact power such as 64 gives itself.
     */
    private static int nextPow2(int n) { int p = 1; while (p < n) p <<= 1; return p; }

    public boolean isImage() { return true; }
    public void write(File dest) throws IOException {
        throw new UnsupportedOperationException("P8 export not supported");
    }
}
