/*
 * Round-trips textures between generated images, packages and image files. Each test creates a
 * package and imports a texture built from a generated image. It then finds the export by name to
 * get its texture record and raw body, decodes the body with the decoder for its format and
 * compares pixels. Most cases also write the decoded texture to a file, reload it and compare the
 * stored mip data. One test reads an animated GIF into frames and imports them as a linked
 * animation chain.
 */
package acmi.l2.clientmod.l2tool.img;

import acmi.l2.clientmod.io.UnrealPackage;
import acmi.l2.clientmod.l2tool.pkg.PackageEditor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ImgTest {
    @TempDir
    Path dir;

    /** New package of a license above 39, so textures carry the block between properties and mips. */
    private File newPackage() throws Exception {
        // Creates a fresh package in the JUnit temporary directory with version 123 and licence
        // 41.
        File pkg = dir.resolve("Test.utx").toFile();
        PackageEditor.createNew(pkg, 123, 41, false);
        return pkg;
    }

    /** Colour gradient, transparent in its first four columns; the rest fades in alpha unless {@code opaque}. */
    private static BufferedImage gradient(int w, int h, boolean opaque) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, (x < 4 ? 0 : opaque ? 255 : 255 - y * 4) << 24 | x * 4 << 16 | y * 8 << 8 | (x + y) * 2);
        return img;
    }

    private static MipMapInfo info(File pkg, String name) {
        // Scans the export table for an inner full name such as Grp.TDXT1 and fails with that name
        // if none matches.
        try (UnrealPackage up = new UnrealPackage(pkg, true)) {
            for (UnrealPackage.ExportEntry e : up.getExportTable())
                if (e.getObjectInnerFullName().equals(name)) return MipMapInfo.getInfo(e);
        }
        throw new AssertionError(name);
    }

    private static byte[] raw(File pkg, MipMapInfo info) {
        try (UnrealPackage up = new UnrealPackage(pkg, true)) {
            return up.getExportTable().get(info.exportIndex).getObjectRawData();
        }
    }

    /** Largest channel difference between two images, alpha included unless the pixel is transparent in both. */
    private static int maxError(BufferedImage a, BufferedImage b) {
        int max = 0;
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++) {
                int p = a.getRGB(x, y), q = b.getRGB(x, y);
                // Pixels with zero alpha in both images are skipped. Otherwise s = 0, 8, 16 and 24
                // take blue, green, red and alpha in turn.
                if ((p >>> 24) == 0 && (q >>> 24) == 0) continue;
                for (int s = 0; s < 32; s += 8) max = Math.max(max, Math.abs((p >>> s & 0xFF) - (q >>> s & 0xFF)));
            }
        return max;
    }

    @Test
    void exportThenImportKeepsPixels() throws Exception {
        File pkg = newPackage();
        BufferedImage src = gradient(64, 32, false);
        BufferedImage gray = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
        // The gray value x*3 + y reaches at most 220 at (63,31), and multiplying by 0x010101
        // copies it into red, green and blue.
        for (int y = 0; y < 32; y++) for (int x = 0; x < 64; x++) gray.setRGB(x, y, 0xFF000000 | (x * 3 + y) * 0x010101);
        // exported file and largest channel error of the decoded texture against its source
        Object[][] cases = {{Resource.Format.RGBA8, "tga", 0}, {Resource.Format.DXT1, "dds", 16},
                {Resource.Format.DXT3, "dds", 16}, {Resource.Format.DXT5, "dds", 12}, {Resource.Format.G16, "bmp", 0}};
        // Each case gives the format, the export file type and the allowed error. Lossless RGBA8
        // and G16 allow 0; the DXT formats allow 12 to 16.
        for (Object[] c : cases) {
            Resource.Format f = (Resource.Format) c[0];
            // G16 gets the gray ramp. DXT1 gets the opaque gradient, whose first four columns are
            // still fully transparent. DXT3 and DXT5 get the fading alpha.
            BufferedImage img = f == Resource.Format.G16 ? gray : f == Resource.Format.DXT1 ? gradient(64, 32, true) : src;
            PackageEditor.importTexture(pkg, "Grp.T" + f, Converter.fromImage(img, f, "T" + f, true, false, true),
                    -1, true, false, true);
            MipMapInfo info = info(pkg, "Grp.T" + f);
            assertEquals(f, info.format);
            assertEquals("Grp", info.group);
            assertEquals(64, info.width);
            // A 64x32 texture has seven mip levels: 64x32, 32x16, 16x8, 8x4, 4x2, 2x1 and 1x1.
            assertEquals(7, info.offsets.length);
            byte[] raw = raw(pkg, info);
            // The decoder is chosen per format: TGA for RGBA8, G16 for G16 and DDS for the DXT
            // formats. The same three classes load the written file back.
            Resource exported = f == Resource.Format.RGBA8 ? TGA.createFromData(raw, info)
                    : f == Resource.Format.G16 ? G16.createFromData(raw, info) : DDS.createFromData(raw, info);
            int err = maxError(img, exported.getMipMaps()[0]);
            assertTrue(err <= (Integer) c[2], f + " error " + err);
            File file = dir.resolve("t." + c[1]).toFile();
            exported.write(file);
            Resource back = f == Resource.Format.RGBA8 ? TGA.loadFromFile(file)
                    : f == Resource.Format.G16 ? G16.loadFromFile(file) : DDS.loadFromFile(file);
            assertEquals(f, back.getFormat());
            assertEquals(7, back.getData().length, f + " mips");
            // Every mip is compared for the DXT files; for TGA and BMP only the top mip is
            // compared.
            for (int i = 0; i < (f.name().startsWith("DXT") ? 7 : 1); i++)
                assertArrayEquals(exported.getData()[i], back.getData()[i], f + " mip " + i);
        }
        // DXT1 keeps transparency as its 1-bit alpha
        BufferedImage dxt1 = DDS.createFromData(raw(pkg, info(pkg, "Grp.TDXT1")), info(pkg, "Grp.TDXT1")).getMipMaps()[0];
        // (1,1) lies in the transparent columns and (10,1) in the opaque part.
        assertEquals(0, dxt1.getRGB(1, 1) >>> 24);
        assertEquals(255, dxt1.getRGB(10, 1) >>> 24);
    }

    @Test
    void p8TextureDecodesWithItsPalette() throws Exception {
        File pkg = newPackage();
        // The quantizer turns the opaque gradient into indices, a palette and an alpha flag, which
        // go straight into importP8Texture.
        P8Image p8 = Quantizer.quantize(gradient(16, 8, true));
        PackageEditor.importP8Texture(pkg, "Grp.Pal", 16, 8, p8.indices, p8.palette, true, 0, 0, p8.alpha, false, -1);
        MipMapInfo info = info(pkg, "Grp.Pal");
        assertEquals(Resource.Format.P8, info.format);
        assertNotNull(info.palette);
        P8 res = P8.createFromData(raw(pkg, info), info);
        BufferedImage decoded = res.getMipMaps()[0];
        for (int i = 0; i < 16 * 8; i++)
            assertEquals(p8.palette[p8.indices[i] & 0xFF].getRGB(), decoded.getRGB(i % 16, i / 16));
        File bmp = dir.resolve("p8.bmp").toFile();
        res.write(bmp);
        // Writing the texture as BMP and loading it back must give exactly the same indices.
        assertArrayEquals(p8.indices, P8Image.loadFromBmp(bmp).indices);
    }

    @Test
    void animatedGifBecomesLinkedChain() throws Exception {
        File gif = dir.resolve("anim.gif").toFile();
        int[] colors = {0xFF0000, 0x00FF00, 0x0000FF};
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(gif)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int i = 0; i < 3; i++) {
                // the middle frame only covers the lower right quarter of the 8x8 screen
                int size = i == 1 ? 4 : 8;
                BufferedImage frame = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
                for (int p = 0; p < size * size; p++) frame.setRGB(p % size, p / size, colors[i]);
                IIOMetadata md = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), null);
                IIOMetadataNode root = (IIOMetadataNode) md.getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode desc = (IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0);
                // The middle frame is placed at (4,4) on the 8x8 logical screen.
                desc.setAttribute("imageLeftPosition", i == 1 ? "4" : "0");
                desc.setAttribute("imageTopPosition", i == 1 ? "4" : "0");
                IIOMetadataNode gce = new IIOMetadataNode("GraphicControlExtension");
                // Disposal "none" leaves the previous frame in place, so the middle frame is drawn
                // over the red one.
                gce.setAttribute("disposalMethod", "none");
                gce.setAttribute("userInputFlag", "FALSE");
                gce.setAttribute("transparentColorFlag", "FALSE");
                // GIF delay time is in hundredths of a second, so 20 means 0.2 s per frame, which
                // readGif reports as 5 fps.
                gce.setAttribute("delayTime", "20");
                gce.setAttribute("transparentColorIndex", "0");
                root.appendChild(gce);
                md.setFromTree("javax_imageio_gif_image_1.0", root);
                writer.writeToSequence(new IIOImage(frame, null, md), null);
            }
            writer.endWriteSequence();
        }
        Converter.GifAnimation anim = Converter.readGif(gif);
        assertEquals(3, anim.frames.size());
        assertEquals(5f, anim.fps, 0.01f);
        BufferedImage middle = anim.frames.get(1);
        // Frames come back at the full 8x8 screen size: (1,1) keeps the red of frame 0, and (6,6)
        // shows the green patch.
        assertEquals(8, middle.getWidth());
        assertEquals(0xFFFF0000, middle.getRGB(1, 1));
        assertEquals(0xFF00FF00, middle.getRGB(6, 6));

        File pkg = newPackage();
        List<Resource> frames = new ArrayList<>();
        for (BufferedImage f : anim.frames) frames.add(Converter.fromImage(f, Resource.Format.DXT1, "A", true, false, false));
        // Each frame is DXT1-encoded before the import; the lookups below find them as Fx.A_0000
        // to Fx.A_0002.
        PackageEditor.importAnimatedTexture(pkg, "Fx.A", frames, -1, false, false, true, anim.fps, true, 0, 0);
        MipMapInfo[] infos = new MipMapInfo[3];
        for (int i = 0; i < 3; i++) infos[i] = info(pkg, "Fx.A_000" + i);
        for (int i = 0; i < 3; i++) {
            // Each frame's animNext is the next frame's export index plus one, and (i + 1) % 3
            // wraps the last frame to the first.
            assertEquals(infos[(i + 1) % 3].exportIndex + 1, infos[i].animNext, "frame " + i);
            BufferedImage decoded = DDS.createFromData(raw(pkg, infos[i]), infos[i]).getMipMaps()[0];
            // (6,6) lies inside every frame, so each frame decodes to its own colour there, fully
            // opaque.
            assertEquals(0xFF000000 | colors[i], decoded.getRGB(6, 6));
        }
        assertTrue(Arrays.stream(infos).allMatch(m -> m.format == Resource.Format.DXT1));
    }
}
