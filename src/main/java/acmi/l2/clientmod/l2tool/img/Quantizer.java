/*
 * Converts an ARGB image to a P8Image by building a palette with median cut, then mapping each
 * pixel to its closest palette entry. Alpha acts as a yes/no flag at 128. Pixels below it are kept
 * out of the palette and, when any exist, all go to index 0, which then has zero alpha; every
 * other pixel is quantized on RGB only. The kept colors sit in one array that median cut sorts in
 * place, range by range, with each box a [start, end) slice of it. Each final box becomes one
 * palette entry holding its average color.
 */
package acmi.l2.clientmod.l2tool.img;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** RGBA -> P8 quantizer (median-cut to 256 colors).
 *  index 0 is reserved transparent if any source pixel has alpha < 128. */
public final class Quantizer {
    private Quantizer() {}

    /** quantize argb bitmap to P8. pixels with alpha < 128 map to index 0. */
    public static P8Image quantize(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        int[] argb = img.getRGB(0, 0, w, h, null, 0, w);
        boolean hasTransparent = false;
        // Alpha is the top byte, read unsigned with >>> 24; a single pixel below 128 is enough to
        // reserve index 0 for the whole image.
        for (int p : argb) if ((p >>> 24) < 128) { hasTransparent = true; break; }
        int reserved = hasTransparent ? 1 : 0;
        int maxColors = 256 - reserved;

        // collect opaque colors for median cut
        int[] px = new int[argb.length];
        int n = 0;
        // Alpha is dropped here, so only RGB drives the palette; the first n slots of px hold the
        // kept pixels, duplicates included.
        for (int p : argb) if ((p >>> 24) >= 128) px[n++] = p & 0xFFFFFF;

        // build palette via median cut on RGB
        Color[] palette = new Color[256];
        // Index 0 gets zero alpha only when it is reserved; every other slot starts as opaque
        // black and is overwritten only up to used.
        for (int i = 0; i < 256; i++) palette[i] = new Color(0, 0, 0, i == 0 && reserved == 1 ? 0 : 255);
        int used = reserved;

        if (n > 0) {
            // initial bucket = all colors
            List<int[]> boxes = new ArrayList<>();
            boxes.add(new int[]{ 0, n });    // [start, end) in px
            // Each pass replaces one box with two, so the count grows by one until it reaches
            // maxColors or no box has two or more pixels.
            while (boxes.size() < maxColors) {
                // split the box with the largest max-channel range
                int bestI = -1, bestRange = -1;
                for (int i = 0; i < boxes.size(); i++) {
                    int[] b = boxes.get(i);
                    // A one-pixel box cannot be split, but a box of identical colors still can,
                    // because its range of 0 beats the starting -1.
                    if (b[1] - b[0] < 2) continue;
                    int rng = maxChannelRange(px, b[0], b[1]);
                    if (rng > bestRange) { bestRange = rng; bestI = i; }
                }
                // Stops when no box can be split; for example, px holding reds 200 and 10 splits
                // once into two one-pixel boxes and ends with 2 colors.
                if (bestI < 0) break;
                int[] b = boxes.remove(bestI);
                int ch = longestChannel(px, b[0], b[1]);
                sortByChannel(px, b[0], b[1], ch);
                // Splitting at the middle position rather than the middle value gives halves of
                // near-equal pixel count, so [0, 5) becomes [0, 2) and [2, 5); both halves stay
                // non-empty because the box had at least two pixels.
                int mid = (b[0] + b[1]) / 2;
                boxes.add(new int[]{ b[0], mid });
                boxes.add(new int[]{ mid,  b[1] });
            }
            // At most maxColors boxes exist, so used ends at reserved plus the box count and never
            // passes 256.
            for (int[] b : boxes) {
                if (used >= 256) break;
                palette[used++] = averageColor(px, b[0], b[1]);
            }
        }

        // map each source pixel to nearest palette index
        byte[] indices = new byte[w * h];
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            // Pixels with alpha below 128 all share index 0, and the nearest search starts at
            // reserved, so opaque pixels never map to that entry.
            if ((p >>> 24) < 128 && reserved == 1) {
                indices[i] = 0;
            } else {
                // The upper bound is at least reserved+1, so the search covers one slot even when
                // no opaque pixels exist; for example, an empty image with used 0 searches slot 0
                // only.
                int idx = nearest(palette, reserved, Math.max(used, reserved + 1),
                                  (p >> 16) & 0xFF, (p >> 8) & 0xFF, p & 0xFF);
                indices[i] = (byte) idx;
            }
        }
        // hasTransparent becomes the alpha flag of the result, matching a palette whose only
        // non-opaque entry is index 0.
        return P8Image.of(w, h, indices, palette, hasTransparent);
    }

    /**
     * Returns the widest of the three channel spans over px[lo, hi); for example, red 10 to 200,
     * green 50 to 60 and blue 0 give 190.
     */
    private static int maxChannelRange(int[] px, int lo, int hi) {
        int rmin = 255, rmax = 0, gmin = 255, gmax = 0, bmin = 255, bmax = 0;
        for (int i = lo; i < hi; i++) {
            int p = px[i];
            int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
            if (r < rmin) rmin = r; if (r > rmax) rmax = r;
            if (g < gmin) gmin = g; if (g > gmax) gmax = g;
            if (b < bmin) bmin = b; if (b > bmax) bmax = b;
        }
        return Math.max(rmax - rmin, Math.max(gmax - gmin, bmax - bmin));
    }
    /**
     * Runs the same scan as maxChannelRange but returns which channel is widest (0 red, 1 green, 2
     * blue); ties prefer red, then green, so spans of 10, 10 and 5 give 0.
     */
    private static int longestChannel(int[] px, int lo, int hi) {
        int rmin = 255, rmax = 0, gmin = 255, gmax = 0, bmin = 255, bmax = 0;
        for (int i = lo; i < hi; i++) {
            int p = px[i];
            int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
            if (r < rmin) rmin = r; if (r > rmax) rmax = r;
            if (g < gmin) gmin = g; if (g > gmax) gmax = g;
            if (b < bmin) bmin = b; if (b > bmax) bmax = b;
        }
        int rr = rmax - rmin, gr = gmax - gmin, br = bmax - bmin;
        return (rr >= gr && rr >= br) ? 0 : (gr >= br ? 1 : 2);
    }
    /**
     * Sorts px[lo, hi) by one 8-bit channel only, boxing the values into Integer so a comparator
     * can be used; the object sort is stable, so pixels with equal keys keep their order, and the
     * key subtraction cannot overflow because both keys are 0 to 255.
     */
    private static void sortByChannel(int[] px, int lo, int hi, int ch) {
        int shift = ch == 0 ? 16 : ch == 1 ? 8 : 0;
        Integer[] tmp = new Integer[hi - lo];
        for (int i = lo; i < hi; i++) tmp[i - lo] = px[i];
        Arrays.sort(tmp, (x, y) -> ((x >> shift) & 0xFF) - ((y >> shift) & 0xFF));
        for (int i = lo; i < hi; i++) px[i] = tmp[i - lo];
    }
    /**
     * Takes the truncated integer mean of each channel over a box that is never empty, so reds 10
     * and 201 average to 105; long sums keep large boxes from overflowing.
     */
    private static Color averageColor(int[] px, int lo, int hi) {
        long r = 0, g = 0, b = 0;
        int n = hi - lo;
        for (int i = lo; i < hi; i++) {
            int p = px[i];
            r += (p >> 16) & 0xFF; g += (p >> 8) & 0xFF; b += p & 0xFF;
        }
        return new Color((int) (r / n), (int) (g / n), (int) (b / n), 255);
    }
    /**
     * Scans pal[start, end) by squared RGB distance and ignores palette alpha; on a tie the first
     * closest entry wins, and an exact match ends the scan early.
     */
    private static int nearest(Color[] pal, int start, int end, int r, int g, int b) {
        int best = start;
        long bestD = Long.MAX_VALUE;
        for (int i = start; i < end; i++) {
            Color c = pal[i];
            long dr = r - c.getRed(), dg = g - c.getGreen(), db = b - c.getBlue();
            long d = dr * dr + dg * dg + db * db;
            if (d < bestD) { bestD = d; best = i; if (d == 0) break; }
        }
        return best;
    }
}
