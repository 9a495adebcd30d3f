/*
 * Turns decoded images into texture resources and supplies the image helpers around that step.
 * fromImage builds a list of ARGB int arrays: the source, then, if asked, 2x2 averages from halve,
 * optionally faded toward gray. It then packs each level as little-endian BGRA, 16-bit gray, or
 * DXT blocks from encodeDxt. encodeDxt fits two endpoints per 4x4 block with endpoints, quantises
 * them with to565 and picks indices with dist, using DDS's palette builders so encoder and decoder
 * derive the same colours. padToPow2 and hasAlpha prepare inputs, and readGif composes GIF frames
 * on one canvas into full pictures.
 */
package acmi.l2.clientmod.l2tool.img;

import org.w3c.dom.Node;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/** Image to texture encoding (RGBA8, G16, DXT1/3/5 with a block encoder) and image helpers. */
public final class Converter {
    private Converter() { }

    /** Frames of an animated GIF, each a full picture, and its frame rate. */
    public static class GifAnimation {
        /**
         * Each frame is its own copy of the composed canvas, so drawing later frames onto the
         * canvas leaves it unchanged.
         */
        public final List<BufferedImage> frames;
        /**
         * Averaged only over frames with a positive delay; 10 when no frame has one.
         */
        public final float fps;

        GifAnimation(List<BufferedImage> frames, float fps) { this.frames = frames; this.fps = fps; }
    }

    /**
     * Encodes {@code image} as a texture of {@code target}: the top mip, or the chain down to 1x1
     * when {@code mipChain}; {@code detailFade} blends mips 1..n toward gray 128, the last fully;
     * without {@code alpha} every pixel is opaque.
     */
    public static Resource fromImage(BufferedImage image, Resource.Format target, String name,
                                     boolean mipChain, boolean detailFade, boolean alpha) {
        int w = image.getWidth(), h = image.getHeight();
        List<int[]> levels = new ArrayList<>();
        int[] px = image.getRGB(0, 0, w, h, null, 0, w);
        // Forcing alpha to 0xFF here makes every later level opaque too, so encodeDxt never takes
        // the DXT1 3-colour path for this image.
        if (!alpha) for (int i = 0; i < px.length; i++) px[i] |= 0xFF000000;
        levels.add(px);
        // Each pass halves the previous level, clamping each side at 1, until both sides are 1.
        // For example, 8x2 gives 8x2, 4x1, 2x1 and 1x1, four levels in all. Without mipChain only
        // level 0 is kept.
        for (int lw = w, lh = h; mipChain && (lw > 1 || lh > 1); lw = Math.max(lw >> 1, 1), lh = Math.max(lh >> 1, 1))
            levels.add(halve(levels.get(levels.size() - 1), lw, lh));
        for (int i = 1; detailFade && i < levels.size(); i++) {
            // The factor grows linearly with the level index. With four levels, mip 1 moves a
            // third of the way to 128, so a channel of 0 becomes 42, and mip 3 becomes exactly
            // 128.
            float factor = (float) i / Math.max(1, levels.size() - 1);
            int[] l = levels.get(i);
            for (int p = 0; p < l.length; p++) {
                // Alpha is kept; only the bytes at shifts 0, 8 and 16 are blended.
                int c = l[p] & 0xFF000000;
                for (int s = 0; s < 24; s += 8) {
                    int v = (l[p] >> s) & 0xFF;
                    c |= (v + (int) ((128 - v) * factor)) << s;
                }
                l[p] = c;
            }
        }
        Resource res;
        switch (target) {
            case RGBA8: res = new TGA(); break;
            case G16: res = new G16(); break;
            case DXT1: case DXT3: case DXT5: res = new DDS(); break;
            // Any other format, P8 among them, has no encoder here.
            default: throw new IllegalArgumentException("Cannot encode " + target);
        }
        res.setFormat(target);
        res.setName(name);
        byte[][] data = new byte[levels.size()][];
        BufferedImage[] mips = new BufferedImage[levels.size()];
        for (int i = 0; i < data.length; i++) {
            // Sides shrink by the same halve-and-clamp rule as the mip loop, so mw * mh equals the
            // length of levels.get(i).
            int mw = Math.max(w >> i, 1), mh = Math.max(h >> i, 1);
            int[] l = levels.get(i);
            if (target == Resource.Format.RGBA8 || target == Resource.Format.G16) {
                ByteBuffer b = ByteBuffer.allocate(l.length * (target == Resource.Format.G16 ? 2 : 4))
                        .order(ByteOrder.LITTLE_ENDIAN);
                // For G16 the gray is the 299/587/114 per-thousand weighted sum of R, G and B,
                // times 257 so 0..255 spans 0..65535; white gives 255 * 257 = 65535.
                for (int p : l) {
                    // an int ARGB in little-endian order is B, G, R, A
                    if (target == Resource.Format.RGBA8) b.putInt(p);
                    else b.putShort((short) ((((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114) / 1000 * 257));
                }
                data[i] = b.array();
            } else {
                data[i] = encodeDxt(l, mw, mh, target, alpha);
            }
            // The preview is built from the level before encoding, not from the DXT bytes, so it
            // shows no compression loss.
            mips[i] = new BufferedImage(mw, mh, BufferedImage.TYPE_INT_ARGB);
            mips[i].setRGB(0, 0, mw, mh, l, 0, mw);
        }
        res.setData(data);
        res.setMipMaps(mips);
        return res;
    }

    /** 2x2 box average; a side of 1 stays 1. */
    private static int[] halve(int[] src, int w, int h) {
        int nw = Math.max(w >> 1, 1), nh = Math.max(h >> 1, 1);
        int[] dst = new int[nw * nh];
        for (int y = 0; y < nh; y++) for (int x = 0; x < nw; x++) {
            // Clamping reads the last column or row twice when a side is 1. With an odd side, the
            // last column or row is left out: width 3 becomes 1 and reads columns 0 and 1 only.
            int x0 = Math.min(2 * x, w - 1), x1 = Math.min(2 * x + 1, w - 1);
            int y0 = Math.min(2 * y, h - 1), y1 = Math.min(2 * y + 1, h - 1);
            int[] q = {src[y0 * w + x0], src[y0 * w + x1], src[y1 * w + x0], src[y1 * w + x1]};
            int c = 0;
            // All four bytes, alpha included, are averaged separately. Four values of 1, 1, 2 and
            // 2 sum with the bias to 8, giving 2.
            for (int s = 0; s < 32; s += 8) {
                int sum = 2; // rounds to nearest
                for (int p : q) sum += (p >>> s) & 0xFF;
                c |= (sum / 4) << s;
            }
            dst[y * nw + x] = c;
        }
        return dst;
    }

    /** DXT block encoder: endpoints from the extent along the block's principal colour axis. */
    private static byte[] encodeDxt(int[] px, int w, int h, Resource.Format format, boolean alpha) {
        // Block counts round up, so a 6x6 mip needs 2x2 blocks. DXT1 uses 8 bytes per block; DXT3
        // and DXT5 put 8 alpha bytes before the 8 colour bytes.
        int bw = (w + 3) / 4, bh = (h + 3) / 4, blockBytes = format == Resource.Format.DXT1 ? 8 : 16;
        ByteBuffer out = ByteBuffer.allocate(bw * bh * blockBytes).order(ByteOrder.LITTLE_ENDIAN);
        int[] block = new int[16], colors = new int[4];
        for (int by = 0; by < bh; by++) {
            for (int bx = 0; bx < bw; bx++) {
                // pixels past the edge repeat the last row or column
                for (int i = 0; i < 16; i++)
                    block[i] = px[Math.min(by * 4 + (i >> 2), h - 1) * w + Math.min(bx * 4 + (i & 3), w - 1)];
                if (format == Resource.Format.DXT3) {
                    long bits = 0;
                    // 4-bit alpha, rounded: 255 gives 15 and 128 gives (1920 + 127) / 255 = 8.
                    // Pixel 0 sits in the lowest nibble.
                    for (int i = 0; i < 16; i++) bits |= (long) (((block[i] >>> 24) * 15 + 127) / 255) << (4 * i);
                    out.putLong(bits);
                } else if (format == Resource.Format.DXT5) {
                    // The loop leaves the block's highest alpha in a0 and the lowest in a1. Since
                    // a0 >= a1, DXT5's eight-value mode is used whenever they differ.
                    int a0 = 0, a1 = 255;
                    for (int p : block) { a0 = Math.max(a0, p >>> 24); a1 = Math.min(a1, p >>> 24); }
                    int[] pal = DDS.alphaPalette(a0, a1);
                    long bits = 0;
                    for (int i = 0; i < 16; i++) {
                        int best = 0, a = block[i] >>> 24;
                        for (int k = 1; k < 8; k++) if (Math.abs(pal[k] - a) < Math.abs(pal[best] - a)) best = k;
                        bits |= (long) best << (3 * i);
                    }
                    // The two endpoint bytes come first, followed by sixteen 3-bit indices in the
                    // next 48 bits of one little-endian long.
                    out.putLong(a0 | a1 << 8 | bits << 16);
                }
                // DXT1 with alpha: 3-colour mode, index 3 transparent, for blocks holding alpha < 128
                boolean punch = false;
                // Only DXT1 with alpha can use punch-through; DXT3 and DXT5 carry alpha separately
                // and always use four colours.
                if (format == Resource.Format.DXT1 && alpha)
                    for (int p : block) if ((p >>> 24) < 128) punch = true;
                int[] ends = endpoints(block, punch);
                int c0 = to565(ends[0]), c1 = to565(ends[1]);
                // The decoder picks the mode from endpoint order: c0 > c1 means four colours,
                // otherwise three plus transparent. So a punch block needs c0 <= c1, and any other
                // block needs c0 >= c1.
                if (punch ? c0 > c1 : c0 < c1) { int t = c0; c0 = c1; c1 = t; }
                DDS.colorPalette(c0, c1, !punch, colors);
                int bits = 0;
                // When both endpoints quantise to the same 565 value, the loop is skipped and
                // every index stays 0, which decodes to that one colour.
                for (int i = 0; i < 16 && c0 != c1; i++) {
                    int best = 0;
                    // colors[k] >= 0 skips the transparent -1 entry, so opaque pixels never take
                    // index 3.
                    if (punch && (block[i] >>> 24) < 128) best = 3;
                    else for (int k = 1; k < 4; k++) if (colors[k] >= 0 && dist(colors[k], block[i]) < dist(colors[best], block[i])) best = k;
                    bits |= best << (2 * i);
                }
                // With equal endpoints in 3-colour mode, transparent pixels still need index 3.
                for (int i = 0; i < 16 && c0 == c1 && punch; i++)
                    if ((block[i] >>> 24) < 128) bits |= 3 << (2 * i);
                out.putShort((short) c0).putShort((short) c1).putInt(bits);
            }
        }
        return out.array();
    }

    /** Two RGB endpoints: the mean plus the extremes of the projections on the principal axis. */
    private static int[] endpoints(int[] block, boolean skipTransparent) {
        double[] mean = new double[3];
        int n = 0;
        for (int p : block) {
            if (skipTransparent && (p >>> 24) < 128) continue;
            mean[0] += (p >> 16) & 0xFF; mean[1] += (p >> 8) & 0xFF; mean[2] += p & 0xFF;
            n++;
        }
        // A block with only transparent pixels gets black for both ends.
        if (n == 0) return new int[]{0, 0};
        for (int k = 0; k < 3; k++) mean[k] /= n;
        double[][] cov = new double[3][3];
        for (int p : block) {
            if (skipTransparent && (p >>> 24) < 128) continue;
            double[] d = {((p >> 16) & 0xFF) - mean[0], ((p >> 8) & 0xFF) - mean[1], (p & 0xFF) - mean[2]};
            for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) cov[i][j] += d[i] * d[j];
        }
        // Power iteration: eight products with the covariance matrix, each followed by
        // normalising, turn (1,1,1) toward the direction of greatest spread.
        double[] axis = {1, 1, 1};
        for (int it = 0; it < 8; it++) {
            double[] v = new double[3];
            for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) v[i] += cov[i][j] * axis[j];
            double len = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
            // A uniform block has zero covariance, so the axis stays (1,1,1), every projection is
            // 0, and both ends equal the mean.
            if (len < 1e-9) break;
            for (int i = 0; i < 3; i++) axis[i] = v[i] / len;
        }
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (int p : block) {
            if (skipTransparent && (p >>> 24) < 128) continue;
            double t = (((p >> 16) & 0xFF) - mean[0]) * axis[0] + (((p >> 8) & 0xFF) - mean[1]) * axis[1]
                    + ((p & 0xFF) - mean[2]) * axis[2];
            min = Math.min(min, t);
            max = Math.max(max, t);
        }
        // Dividing by the squared length turns projections into steps along the axis. This matters
        // when the break left the axis unnormalised.
        double norm = axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2];
        int[] ends = new int[2];
        // The larger projection gives the first end; encodeDxt may still swap the two after
        // quantising.
        double[] ts = {max / norm, min / norm};
        for (int e = 0; e < 2; e++) {
            int c = 0;
            for (int k = 0; k < 3; k++)
                c = c << 8 | (int) Math.max(0, Math.min(255, Math.round(mean[k] + ts[e] * axis[k])));
            ends[e] = c;
        }
        return ends;
    }

    /**
     * Rounds each channel to 5, 6 and 5 bits: red 255 gives 31, and red 128 gives (3968 + 127) /
     * 255 = 16.
     */
    private static int to565(int rgb) {
        return (((rgb >> 16) & 0xFF) * 31 + 127) / 255 << 11 | (((rgb >> 8) & 0xFF) * 63 + 127) / 255 << 5
                | ((rgb & 0xFF) * 31 + 127) / 255;
    }

    /**
     * Squared RGB distance; alpha is ignored.
     */
    private static int dist(int a, int b) {
        int dr = ((a >> 16) & 0xFF) - ((b >> 16) & 0xFF), dg = ((a >> 8) & 0xFF) - ((b >> 8) & 0xFF), db = (a & 0xFF) - (b & 0xFF);
        return dr * dr + dg * dg + db * db;
    }

    /** Pads to power-of-two sides with transparent pixels right and below; returns {@code image} when already so. */
    public static BufferedImage padToPow2(BufferedImage image) {
        int w = image.getWidth(), h = image.getHeight();
        // Next power of two at or above each side: 5 gives highestOneBit(4) << 1 = 8, 4 gives
        // highestOneBit(3) << 1 = 4, and 1 stays 1.
        int nw = Integer.highestOneBit(Math.max(w - 1, 1)) << (w > 1 ? 1 : 0);
        int nh = Integer.highestOneBit(Math.max(h - 1, 1)) << (h > 1 ? 1 : 0);
        if (nw == w && nh == h) return image;
        BufferedImage padded = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = padded.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return padded;
    }

    /** True when some pixel is not fully opaque. */
    public static boolean hasAlpha(BufferedImage image) {
        // A colour model without alpha cannot hold a non-opaque pixel, so the scan is skipped.
        if (!image.getColorModel().hasAlpha()) return false;
        for (int p : image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth()))
            if ((p >>> 24) != 0xFF) return true;
        return false;
    }

    /** All frames of a GIF composed onto its logical screen as the disposal methods say; fps from the delays. */
    public static GifAnimation readGif(File file) throws IOException {
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            reader.setInput(in, false);
            // Passing true makes the reader scan the whole stream to count frames.
            int count = reader.getNumImages(true);
            // These stay 0 without a logical screen descriptor; the first frame's extent then
            // sizes the canvas.
            int w = 0, h = 0;
            if (reader.getStreamMetadata() != null) {
                Node screen = child(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
                if (screen != null) {
                    w = Integer.parseInt(attr(screen, "logicalScreenWidth"));
                    h = Integer.parseInt(attr(screen, "logicalScreenHeight"));
                }
            }
            List<BufferedImage> frames = new ArrayList<>();
            BufferedImage canvas = null;
            int delaySum = 0, delays = 0;
            for (int i = 0; i < count; i++) {
                BufferedImage frame = reader.read(i);
                Node tree = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                Node desc = child(tree, "ImageDescriptor"), gce = child(tree, "GraphicControlExtension");
                int x = Integer.parseInt(attr(desc, "imageLeftPosition")), y = Integer.parseInt(attr(desc, "imageTopPosition"));
                if (canvas == null) {
                    canvas = new BufferedImage(Math.max(w, x + frame.getWidth()), Math.max(h, y + frame.getHeight()),
                            BufferedImage.TYPE_INT_ARGB);
                }
                // A frame without a graphic control extension counts as disposal "none" and adds
                // no delay.
                String disposal = gce != null ? attr(gce, "disposalMethod") : "none";
                if (gce != null && Integer.parseInt(attr(gce, "delayTime")) > 0) {
                    delaySum += Integer.parseInt(attr(gce, "delayTime"));
                    delays++;
                }
                // restoreToPrevious needs the canvas as it was before this frame, so the copy is
                // taken before drawing.
                BufferedImage before = "restoreToPrevious".equals(disposal) ? copy(canvas) : null;
                Graphics2D g = canvas.createGraphics();
                g.drawImage(frame, x, y, null);
                g.dispose();
                frames.add(copy(canvas));
                if (before != null) {
                    canvas = before;
                } else if ("restoreToBackgroundColor".equals(disposal)) {
                    g = canvas.createGraphics();
                    g.setComposite(AlphaComposite.Clear);
                    g.fillRect(x, y, frame.getWidth(), frame.getHeight());
                    g.dispose();
                }
            }
            // delays are in 1/100 s; without any, 10 fps as browsers play a zero delay
            return new GifAnimation(frames, delays == 0 ? 10f : 100f * delays / delaySum);
        } finally {
            reader.dispose();
        }
    }

    /**
     * The copy is TYPE_INT_ARGB whatever the source's type.
     */
    private static BufferedImage copy(BufferedImage src) {
        BufferedImage c = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = c.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return c;
    }

    /**
     * Returns the first direct child with that node name, or null.
     */
    private static Node child(Node parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (name.equals(n.getNodeName())) return n;
        return null;
    }

    /**
     * Relies on the metadata trees from getAsTree being built of IIOMetadataNode.
     */
    private static String attr(Node node, String name) {
        return ((IIOMetadataNode) node).getAttribute(name);
    }
}
