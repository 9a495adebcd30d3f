/*
 * Checks that textures imported into a fresh package come back out unchanged when exported. Each
 * test writes its source images to the temporary folder, starts the controller's import, and
 * answers the option dialogs through the harness. It then reads the exported file back the way
 * other programs would: DDS through the program's own loader, BMP through ImageIO, and TGA by its
 * header. One test covers each conversion target, one covers special inputs (16-bit gray BMP,
 * indexed BMP, multi-frame GIF, raw .gfx bytes), and one covers the dialog's name checks,
 * power-of-two padding and replacing an existing texture.
 */
package acmi.l2.clientmod.l2tool;

import acmi.l2.clientmod.l2tool.img.DDS;
import acmi.l2.clientmod.l2tool.img.Resource;
import acmi.l2.clientmod.l2tool.pkg.PackageEditor;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs 6-8: export one, mass export (drag out), import through the options dialog. */
class ExportImportJobsTest extends FxHarness {

    /** 32x32 of 8x8 cells in 16 colours (half of them with alpha 136), exact in every target format. */
    private static BufferedImage cells() {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 32; y++)
            for (int x = 0; x < 32; x++) {
                // Cell index runs 0..15 across and then down, so pixel (9,17) lies in cell 2*4+1 =
                // 9.
                int i = (y / 8) * 4 + x / 8;
                // Bits 0, 1 and 2 of the cell index switch blue, green and red fully on or off,
                // and cells 8..15 get alpha 0x88. Cell 9 is therefore 0x88FF0000. Since every
                // channel is 0 or 255, no lossy step has an in-between value to round.
                img.setRGB(x, y, (i >= 8 ? 0x88 : 0xFF) << 24 | ((i & 1) * 0xFF) << 16 | ((i >> 1 & 1) * 0xFF) << 8 | (i >> 2 & 1) * 0xFF);
            }
        return img;
    }

    /** Sets the dialog's name field (the one showing {@code oldName}) and conversion target, then presses OK. */
    private void answer(String oldName, String name, int target) throws Exception {
        DialogPane p = dialog();
        onFx(() -> {
            // The conversion-target combo is recognised by containing the "P8 (BMP)" item. A
            // negative target leaves every combo untouched.
            for (Node n : p.lookupAll(".combo-box"))
                if (target >= 0 && ((ComboBox<?>) n).getItems().contains("P8 (BMP)"))
                    ((ComboBox<?>) n).getSelectionModel().select(target);
            // The field is looked up by the text it shows now, so oldName must still be the name
            // the dialog proposed. A null name leaves it as proposed.
            if (name != null) nameField(p, oldName).setText(name);
            return null;
        });
        press(ButtonType.OK);
    }

    /**
     * Throws an AssertionError instead of returning null, so a missing control fails the test at
     * the lookup.
     */
    private static CheckBox box(DialogPane p, String text) {
        for (Node n : p.lookupAll(".check-box"))
            if (text.equals(((CheckBox) n).getText())) return (CheckBox) n;
        throw new AssertionError("no box " + text);
    }

    private static TextField nameField(DialogPane p, String text) {
        for (Node n : p.lookupAll(".text-field"))
            if (n instanceof TextField && text.equals(((TextField) n).getText())) return (TextField) n;
        throw new AssertionError("no field showing " + text);
    }

    /** The file the program writes when the texture's tile is dragged out. */
    @SuppressWarnings("unchecked")
    private File export(String name) throws Exception {
        // call waits for the background pool and the FX queue to go idle, so the file is complete
        // when it is returned.
        List<File> files = (List<File>) call("dragExportFiles", texture(name));
        assertEquals(1, files.size());
        return files.get(0);
    }

    /** Pixels of an exported file, read as other programs read it (TGA by its header, BMP by ImageIO). */
    private static int[] pixels(File f) throws Exception {
        String n = f.getName();
        if (n.endsWith(".dds")) return argb(DDS.loadFromFile(f).getMipMaps()[0]);
        if (n.endsWith(".bmp")) return argb(ImageIO.read(f));
        // A TGA file is parsed by hand from fixed header offsets, and the pixels are read from
        // offset 18, just after the 18-byte header.
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Only 32-bit pixels are accepted, and b.getInt then yields the little-endian BGRA bytes
        // as one ARGB int.
        assertEquals(32, b.get(16));
        int w = b.getShort(12), h = b.getShort(14);
        // Bit 0x20 of the image descriptor marks top-down rows; otherwise the first row in the
        // file is the bottom one.
        boolean topDown = (b.get(17) & 0x20) != 0;
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++)
            px[(topDown ? i / w : h - 1 - i / w) * w + i % w] = b.getInt(18 + 4 * i);
        return px;
    }

    private static int[] argb(BufferedImage img) {
        // Packs the whole image row by row with no gaps, matching the layout that pixels builds
        // for TGA.
        return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    }

    @Test
    void pngConvertedToEachTargetExportsTheSamePicture() throws Exception {
        BufferedImage src = cells();
        File png = dir.resolve("Pic.png").toFile();
        ImageIO.write(src, "png", png);
        // The version 133 and license 40 are passed through to the program's new-package code; the
        // final false leaves the package unencrypted.
        openNew("T.utx", 133, 40, false);
        String[] names = {"Rgba", "Dxt1", "Dxt3", "Dxt5", "Pal"};
        Resource.Format[] formats = {Resource.Format.RGBA8, Resource.Format.DXT1, Resource.Format.DXT3,
                Resource.Format.DXT5, Resource.Format.P8};
        // t serves both as the index into the target combo and as the index into names and
        // formats, so the three orders must match.
        for (int t = 0; t < names.length; t++) {
            start("importFiles", List.of(png));
            answer("Pic", names[t], t);
            assertEquals(formats[t], texture(names[t]).format);
            int[] want = argb(src), got = pixels(export(names[t]));
            // DXT1 keeps only punch-through alpha and the BMP of a P8 texture has none
            if (t == 1 || t == 4)
                for (int i = 0; i < want.length; i++) want[i] |= 0xFF000000;
            assertArrayEquals(want, got, names[t]);
        }
        // All five imports used different names, so none replaced another.
        assertEquals(5, textures().size());
    }

    @Test
    void g16AndP8BmpGifAndGfxImportAndExportTheirData() throws Exception {
        // 16-bit 5-5-5 gray BMP as ImageMagick writes one, 4x2, bottom-up
        ByteBuffer g = ByteBuffer.allocate(54 + 16).order(ByteOrder.LITTLE_ENDIAN);
        // BMP header: file size 70, pixel data at offset 54, a 40-byte info header, 4x2 pixels, 1
        // plane, 16 bits per pixel, no compression and 16 bytes of pixel data; the two putLong(0)
        // calls zero the resolution and colour-count fields.
        g.put((byte) 'B').put((byte) 'M').putInt(70).putInt(0).putInt(54).putInt(40).putInt(4).putInt(2)
                .putShort((short) 1).putShort((short) 16).putInt(0).putInt(16).putLong(0).putLong(0);
        // 0x421 sets one bit in each 5-bit field, so i*4*0x421 puts the same value i*4 (0..28) in
        // red, green and blue, making a gray ramp.
        for (int i = 0; i < 8; i++) g.putShort((short) (i * 4 * 0x421));
        File g16 = dir.resolve("Gray.bmp").toFile();
        Files.write(g16.toPath(), g.array());
        // 8-bit indexed BMP
        byte[] pal = new byte[256];
        // Red and blue run from 255 down to 0 with green left at 0, so each palette entry is a
        // distinct colour.
        for (int i = 0; i < 256; i++) pal[i] = (byte) (255 - i);
        BufferedImage idx = new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, 256, pal, new byte[256], pal));
        // Indices 0, 3, ..., 189 use 64 different palette entries.
        for (int i = 0; i < 64; i++) idx.getRaster().setSample(i % 8, i / 8, 0, i * 3);
        File p8 = dir.resolve("Idx.bmp").toFile();
        ImageIO.write(idx, "bmp", p8);
        // two-frame GIF
        File gif = dir.resolve("Anim.gif").toFile();
        ImageWriter w = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(gif)) {
            w.setOutput(out);
            w.prepareWriteSequence(null);
            // Frame 0 is all red and frame 1 all blue, so the second exported frame can be told
            // apart by its first pixel.
            for (int c : new int[]{0xFF0000, 0x0000FF}) {
                BufferedImage f = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
                for (int i = 0; i < 256; i++) f.setRGB(i % 16, i / 16, c);
                w.writeToSequence(new javax.imageio.IIOImage(f, null, null), null);
            }
            w.endWriteSequence();
        }
        // Arbitrary bytes with a .gfx extension, expected to be stored and exported byte for byte.
        byte[] movie = {'F', 'W', 'S', 8, 12, 0, 0, 0, 1, 2, 3, 4};
        File gfx = dir.resolve("Movie.gfx").toFile();
        Files.write(gfx.toPath(), movie);

        openNew("T.utx", 133, 40, false);
        start("importFiles", List.of(g16, p8, gif, gfx));
        // One OK for each of the four files, keeping every default.
        for (int i = 0; i < 4; i++) press(ButtonType.OK);
        assertEquals(Resource.Format.G16, texture("Gray").format);
        assertEquals(Resource.Format.P8, texture("Idx").format);
        // A two-frame GIF becomes one texture per frame, named with a four-digit frame suffix.
        assertEquals(List.of("Anim_0000", "Anim_0001"), textures().stream().map(t -> t.name)
                .filter(n -> n.startsWith("Anim")).sorted().toList());
        // Opaque blue shows that Anim_0001 holds the second frame.
        assertEquals(0xFF0000FF, pixels(export("Anim_0001"))[0]);

        ByteBuffer back = ByteBuffer.wrap(Files.readAllBytes(export("Gray").toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Offset 28 of a BMP header holds bits per pixel, so the gray texture is exported at 16
        // bits.
        assertEquals(16, back.getShort(28));
        // Offset 10 holds where the pixel data starts.
        int off = back.getInt(10);
        for (int i = 0; i < 8; i++) // bottom-up rows of 4 pixels (8 bytes, no padding)
            assertEquals(i * 4 * 0xFFFF / 31, back.getShort(off + 2 * i) & 0xFFFF, "pixel " + i);
        // Export must give back exactly the colours of the indexed source.
        assertArrayEquals(argb(idx), pixels(export("Idx")));
        // The .gfx import is found by its format, so the test does not depend on the name the
        // program chose for it.
        File movieBack = export(textures().stream().filter(t -> t.format == Resource.Format.GFX)
                .findFirst().orElseThrow().name);
        assertArrayEquals(movie, Files.readAllBytes(movieBack.toPath()));
    }

    @Test
    void importDialogRefusesBadNamesPadsAndReplaces() throws Exception {
        // The part before the dot becomes the group and the rest the name, and 100x60 is not a
        // power of two on either side.
        File npot = dir.resolve("ui.Npot.png").toFile();
        ImageIO.write(new BufferedImage(100, 60, BufferedImage.TYPE_INT_RGB), "png", npot);
        openNew("Pkg.utx", 118, 0, false);
        // an unreadable file and one without an extension are listed in the report, nothing is imported
        File junk = dir.resolve("Bad.png").toFile();
        Files.write(junk.toPath(), new byte[]{1, 2, 3});
        File noExt = dir.resolve("npot").toFile();
        Files.write(noExt.toPath(), new byte[]{1, 2, 3});
        // A file that is not an image and a file with no extension both end in a report dialog
        // that names them.
        start("importFiles", List.of(junk, noExt));
        assertTrue(dialog().getContentText().contains("Bad.png"));
        assertTrue(dialog().getContentText().contains("npot"));
        press(ButtonType.OK);
        assertEquals(0, textures().size());

        start("importFiles", List.of(npot));
        DialogPane p = dialog();
        // Each bad name must disable OK on its own; the name is then put back by looking up the
        // field that now shows it.
        for (String bad : new String[]{"a:b", "x..y", " "}) {
            onFx(() -> { nameField(p, "Npot").setText(bad); return null; });
            assertTrue(onFx(() -> p.lookupButton(ButtonType.OK).isDisabled()), bad);
            onFx(() -> { nameField(p, bad).setText("Npot"); return null; });
        }
        // the group comes from the file name; a group equal to the package name is refused
        onFx(() -> { nameField(p, "ui").setText("pkg"); return null; });
        assertTrue(onFx(() -> p.lookupButton(ButtonType.OK).isDisabled()));
        onFx(() -> {
            nameField(p, "pkg").setText("ui");
            for (Node n : p.lookupAll(".combo-box"))
                if (((ComboBox<?>) n).getItems().contains("LODSET_Interface")) ((ComboBox<?>) n).getSelectionModel().select(5);
            box(p, "Masked").setSelected(true);
            box(p, "Generate mipmaps").setSelected(false);
            return null;
        });
        press(ButtonType.OK);
        // 100x60 is padded up to the next powers of two, 128x64.
        assertEquals(128, texture("ui.Npot").width);
        assertEquals(64, texture("ui.Npot").height);
        // With mipmap generation off, only one mip level is stored.
        assertEquals(1, texture("ui.Npot").offsets.length);

        // same name again: Keep is offered, the replacement is asked, and Yes replaces it in place
        // keeping the old LOD set, flags and single mip
        File small = dir.resolve("ui.Npot2.png").toFile();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", small);
        start("importFiles", List.of(small));
        DialogPane q = dialog();
        // Renaming Npot2 to Npot makes the import clash with the existing texture.
        onFx(() -> { nameField(q, "Npot2").setText("Npot"); box(q, "Keep the existing parameters").setSelected(true); return null; });
        press(ButtonType.OK);
        // The first press accepts the options; this YES answers the separate question about
        // replacing the texture.
        press(ButtonType.YES);
        // The replacement took the old entry's place, so no second texture was added.
        assertEquals(1, textures().size());
        assertEquals(16, texture("ui.Npot").width);
        assertEquals(1, texture("ui.Npot").offsets.length);
        Map<String, Object> props = PackageEditor.readTexturePropsFull(workFile(), texture("ui.Npot").exportIndex).values;
        // Width follows the new 16x16 file, while LOD set and masking are kept from the replaced
        // texture.
        assertEquals(5, ((Number) props.get("LODSet")).intValue());
        assertEquals(Boolean.TRUE, props.get("bMasked"));

        // kept again while converting to P8: the kept properties stay on the paletted texture
        PackageEditor.updateTextureProps(workFile(), texture("ui.Npot").exportIndex, Map.of("bTwoSided", true), Set.of());
        start("importFiles", List.of(small));
        DialogPane r = dialog();
        onFx(() -> { nameField(r, "Npot2").setText("Npot"); box(r, "Keep the existing parameters").setSelected(true); return null; });
        // answer leaves the name as it is and only picks target 4, P8.
        answer("Npot", null, 4);
        press(ButtonType.YES);
        assertEquals(Resource.Format.P8, texture("ui.Npot").format);
        assertEquals(Boolean.TRUE, PackageEditor.readTexturePropsFull(workFile(), texture("ui.Npot").exportIndex).values.get("bTwoSided"));
    }
}
