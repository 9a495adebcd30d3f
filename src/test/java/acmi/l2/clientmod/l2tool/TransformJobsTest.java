/*
 * Drives the texture editor's transform features through its controller on the JavaFX thread, then
 * checks the package on disk after each step. Each test opens a fresh package and imports small
 * PNGs. It selects textures by writing the controller's selection set and current-texture property
 * directly, then starts an action by name and answers its dialogs. Results are read back as
 * texture records by name. Undo and redo are exercised after every change, either by calling them
 * or by firing the shortcut key on the scene root.
 */
package acmi.l2.clientmod.l2tool;

import acmi.l2.clientmod.io.UnrealPackage;
import acmi.l2.clientmod.l2tool.img.Converter;
import acmi.l2.clientmod.l2tool.img.MipMapInfo;
import acmi.l2.clientmod.l2tool.img.Resource;
import acmi.l2.clientmod.l2tool.img.TGA;
import acmi.l2.clientmod.l2tool.pkg.PackageEditor;
import javafx.event.Event;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs 14-17: create animation, compress / fix size, external editor, undo / redo. */
class TransformJobsTest extends FxHarness {

    /** Imports one 16x16 PNG per name through the program's import (options dialog answered OK). */
    private void importPngs(String... names) throws Exception {
        // Each image is 16x16 RGB, black except one magenta pixel at (3,3), and is written as
        // name.png in the test directory. The import is started once for the whole list, and OK is
        // pressed once per name.
        List<File> files = new ArrayList<>();
        for (String n : names) {
            BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            img.setRGB(3, 3, 0xFF00FF);
            File f = dir.resolve(n + ".png").toFile();
            ImageIO.write(img, "png", f);
            files.add(f);
        }
        start("importFiles", files);
        for (String n : names) press(ButtonType.OK);
    }

    /**
     * Replaces the controller's selection with the named textures and makes the first name given
     * the current texture. The records are looked up before entering the FX thread.
     */
    @SuppressWarnings("unchecked")
    private void select(String... names) throws Exception {
        List<MipMapInfo> ts = new ArrayList<>();
        for (String n : names) ts.add(texture(n));
        onFx(() -> {
            Set<MipMapInfo> sel = (Set<MipMapInfo>) get(ctl, "selectedTextures");
            sel.clear();
            sel.addAll(ts);
            ((javafx.beans.property.ObjectProperty<MipMapInfo>) get(ctl, "textureInfoProperty")).set(ts.get(0));
            return null;
        });
    }

    /**
     * Names of all textures now in the package, kept in a TreeSet so assertions can compare
     * against Set.of whatever the package order.
     */
    private Set<String> names() throws Exception {
        Set<String> s = new TreeSet<>();
        for (MipMapInfo t : textures()) s.add(t.name);
        return s;
    }

    /** Presses a key with the shortcut modifier on the main scene, as the user's Ctrl+key does. */
    private void key(KeyCode code, boolean shift) throws Exception {
        // The KeyEvent booleans are shift, control, alt and meta, so this fires control plus an
        // optional shift. It is fired on the root node so the scene's key handlers see it.
        onFx(() -> {
            Event.fireEvent(stage.getScene().getRoot(),
                    new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, shift, true, false, false));
            return null;
        });
        settle();
    }

    @Test
    void createAnimationLinksSortedFramesAndPlaysGrouped() throws Exception {
        openNew("A.utx", 133, 40, false);
        // Frames are imported out of order and selected in yet another order. The assertions below
        // show the chain is built in name order: X_0000 to X_0001 to X_0002 and back to X_0000.
        importPngs("X_0002", "X_0000", "X_0001");
        select("X_0001", "X_0002", "X_0000");
        start("createAnimationFromSelection");
        press(ButtonType.OK);
        // animNext holds the linked frame's export index plus one, so r0 and r1 are the reference
        // values of the first two frames. For example, a frame at export index 4 is referred to as
        // 5.
        int r0 = texture("X_0000").exportIndex + 1, r1 = texture("X_0001").exportIndex + 1;
        assertEquals(r1, texture("X_0000").animNext);
        assertEquals(texture("X_0002").exportIndex + 1, texture("X_0001").animNext);
        assertEquals(r0, texture("X_0002").animNext);
        // The frame count, 3, is stored on the chain's first frame, which is read by its export
        // index r0 - 1.
        assertEquals(3, ((Number) PackageEditor.readTexturePropsFull(workFile(), r0 - 1).values.get("TotalFrameNum")).intValue());
        onFx(() -> {
            ((ToggleButton) get(ctl, "groupAnimsBtn")).setSelected(true);
            return null;
        });
        call("toggleGroupAnims");
        @SuppressWarnings("unchecked")
        List<MipMapInfo> shown = (List<MipMapInfo>) onFx(() -> get(ctl, "shownOrder"));
        // With grouping on, the three linked frames show as a single entry.
        assertEquals(1, shown.size());
        call("undo");
        // Undo removes the links, leaving 0 in the first frame's animNext; redo restores the link
        // to X_0001.
        assertEquals(0, texture("X_0000").animNext);
        call("redo");
        assertEquals(r1, texture("X_0000").animNext);
    }

    @Test
    void compressReencodesInPlaceAndUndoRestores() throws Exception {
        openNew("C.utx", 133, 40, false);
        importPngs("a");
        // The imported format must differ from RGBA8, or the first compression would change
        // nothing the test could check.
        Resource.Format before = texture("a").format;
        assertNotEquals(Resource.Format.RGBA8, before);
        select("a");
        call("compressSelected", Resource.Format.RGBA8);
        // Compression replaces the texture in place: the package still holds only "a", still 16
        // pixels wide.
        assertEquals(Set.of("a"), names());
        MipMapInfo t = texture("a");
        assertEquals(Resource.Format.RGBA8, t.format);
        assertEquals(16, t.width);
        select("a");
        call("compressSelected", Resource.Format.P8);
        assertEquals(Resource.Format.P8, texture("a").format);
        // Control+Z undoes the P8 step back to RGBA8, and Control+Shift+Z then redoes it to P8.
        key(KeyCode.Z, false);
        assertEquals(Resource.Format.RGBA8, texture("a").format);
        key(KeyCode.Z, true);
        assertEquals(Resource.Format.P8, texture("a").format);
    }

    @Test
    void fixSizePadsToPowerOfTwoKeepingFormatAndOriginalSizeAsClamp() throws Exception {
        openNew("F.utx", 133, 40, false);
        BufferedImage img = new BufferedImage(128, 64, BufferedImage.TYPE_INT_ARGB);
        // Imports a 128x64 RGBA8 texture named G.odd straight through the package editor, then
        // reloads so the controller sees it.
        PackageEditor.importTexture(workFile(), "G.odd", Converter.fromImage(img, Resource.Format.RGBA8, "odd", false, false, false), 0, false, false, false);
        call("reloadPackage");
        // A texture from another tool may carry a size that is no power of two: its top mip becomes 100x60.
        MipMapInfo odd = texture("G.odd");
        try (UnrealPackage up = new UnrealPackage(workFile(), false)) {
            UnrealPackage.ExportEntry e = up.getExportTable().get(odd.exportIndex);
            byte[] raw = e.getObjectRawData();
            // The two little-endian ints right after the top mip's pixel bytes are overwritten
            // with 100 and 60. The texture then reads back with width 100, a size that is no power
            // of two.
            int at = odd.offsets[0] + odd.sizes[0];
            ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN).putInt(at, 100).putInt(at + 4, 60);
            e.setObjectRawData(raw, true);
        }
        call("reloadPackage");
        select("G.odd");
        call("fixTextureSize");
        MipMapInfo t = texture("G.odd");
        assertEquals(Resource.Format.RGBA8, t.format);
        // Fixing the size rounds each side up to the next power of two, 100 to 128 and 60 to 64,
        // and keeps the RGBA8 format.
        assertEquals(List.of(128, 64), List.of(t.width, t.height));
        PackageEditor.FullProps p = PackageEditor.readTexturePropsFull(workFile(), t.exportIndex);
        // The size before padding, 100 by 60, is kept as UClamp and VClamp.
        assertEquals(100, ((Number) p.values.get("UClamp")).intValue());
        assertEquals(60, ((Number) p.values.get("VClamp")).intValue());
        call("undo");
        // Undo brings back the unpadded 100-pixel width.
        assertEquals(100, texture("G.odd").width);
    }

    @Test
    void externalEditIsReimportedByTheWatcherKeepingProperties() throws Exception {
        openNew("E.utx", 133, 40, false);
        importPngs("a");
        select("a");
        call("compressSelected", Resource.Format.RGBA8);
        // Sets bTwoSided before the edit so the test can check that the re-import keeps existing
        // properties.
        PackageEditor.updateTextureProps(workFile(), texture("a").exportIndex, java.util.Map.of("bTwoSided", true), Set.of());
        call("openInExternal", texture("a"));
        // Desktop.open may have no program here; the watcher is what re-imports the saved temp file.
        call("ensureEditWatcher");
        // The temp file of the first edit session is the file the external editor would save.
        File tmp = (File) get(onFx(() -> ((List<?>) get(ctl, "editSessions")).get(0)), "tempFile");
        byte[] before = Files.readAllBytes(workFile().toPath());
        Thread.sleep(50);
        // The edited image, with one blue pixel at (0,0), is written over the temp file as an
        // RGBA8 TGA.
        BufferedImage edited = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        edited.setRGB(0, 0, 0xFF0000FF);
        ((TGA) Converter.fromImage(edited, Resource.Format.RGBA8, "a", false, false, true)).write(tmp);
        byte[] after = before;
        // Polls up to 50 times, 200 ms apart (about ten seconds), settling the FX thread each
        // round, until the package bytes differ from before.
        for (int i = 0; i < 50 && Arrays.equals(before, after); i++) {
            Thread.sleep(200);
            settle();
            after = Files.readAllBytes(workFile().toPath());
        }
        assertFalse(Arrays.equals(before, after), "saved temp file not re-imported");
        assertEquals(Set.of("a"), names());
        assertEquals(Resource.Format.RGBA8, texture("a").format);
        assertEquals(Boolean.TRUE, PackageEditor.readTexturePropsFull(workFile(), texture("a").exportIndex).values.get("bTwoSided"));
        call("undo");
        // Undo must move the package away from the re-imported bytes, and redo must restore them
        // byte for byte.
        assertFalse(Arrays.equals(after, Files.readAllBytes(workFile().toPath())));
        call("redo");
        assertArrayEquals(after, Files.readAllBytes(workFile().toPath()));
    }

    @Test
    void undoRedoImportRenameDelete() throws Exception {
        openNew("U.utx", 133, 40, false);
        importPngs("a");
        call("undo");
        assertEquals(Set.of(), names());
        call("redo");
        assertEquals(Set.of("a"), names());
        // Starts the rename, then types "b" into each text field of the dialog that sits in a
        // GridPane.
        start("renameTexture", texture("a"));
        javafx.scene.control.DialogPane pane = dialog();
        onFx(() -> {
            for (javafx.scene.Node n : pane.lookupAll(".text-field"))
                if (n.getParent() instanceof javafx.scene.layout.GridPane)
                    ((javafx.scene.control.TextField) n).setText("b");
            return null;
        });
        press(ButtonType.OK);
        assertEquals(Set.of("b"), names());
        select("b");
        start("deleteTexture");
        press(ButtonType.OK);
        assertEquals(Set.of(), names());
        // The two undos reverse the delete and then the rename, ending at "a". The two redos
        // repeat both, leaving the package empty.
        call("undo");
        assertEquals(Set.of("b"), names());
        call("undo");
        assertEquals(Set.of("a"), names());
        call("redo");
        call("redo");
        assertEquals(Set.of(), names());
    }
}
