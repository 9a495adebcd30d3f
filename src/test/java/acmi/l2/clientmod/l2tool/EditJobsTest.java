/*
 * Tests delete, rename, properties, copy/cut/paste and parameter copy through the controller,
 * answering each dialog the action shows. Textures come from small PNG files imported with
 * importFiles. Results are checked by reading names from the browser, or by reading texture
 * properties back from the work file with PackageEditor.
 */
package acmi.l2.clientmod.l2tool;

import acmi.l2.clientmod.l2tool.img.Converter;
import acmi.l2.clientmod.l2tool.img.MipMapInfo;
import acmi.l2.clientmod.l2tool.img.Resource;
import acmi.l2.clientmod.l2tool.pkg.PackageEditor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs 9-13: delete, rename, properties, copy/cut/paste, copy/paste params. */
class EditJobsTest extends FxHarness {

    private File png(String name) throws Exception {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(3, 3, 0xFF00FF00);
        File f = dir.resolve(name + ".png").toFile();
        ImageIO.write(img, "png", f);
        return f;
    }

    /** Imports one PNG per name through the program's import (options dialog answered OK). */
    private void importPngs(String... names) throws Exception {
        List<File> files = new ArrayList<>();
        for (String n : names) files.add(png(n));
        start("importFiles", files);
        // Each imported file shows its own options dialog, so OK is pressed once per name.
        for (String n : names) press(ButtonType.OK);
    }

    private Set<String> names() throws Exception {
        Set<String> s = new TreeSet<>();
        for (MipMapInfo t : textures()) s.add(t.name);
        return s;
    }

    /** Click on the first name, Ctrl+click on the others. */
    private void select(String... names) throws Exception {
        call("selectTexture", texture(names[0]));
        for (int i = 1; i < names.length; i++) call("toggleSelectTexture", texture(names[i]));
    }

    private Map<String, Object> props(String name) throws Exception {
        return PackageEditor.readTexturePropsFull(workFile(), texture(name).exportIndex).values;
    }

    /** Types group and name into the showing group/name dialog. */
    private void fillName(String group, String name) throws Exception {
        DialogPane pane = dialog();
        onFx(() -> {
            // The group goes into every combo box's editor. Only text fields placed directly in
            // the grid get the name, because a combo box's editor is also a text field but sits
            // inside the combo box.
            for (Node n : pane.lookupAll(".combo-box")) ((ComboBox<?>) n).getEditor().setText(group);
            for (Node n : pane.lookupAll(".text-field"))
                if (n.getParent() instanceof GridPane) ((TextField) n).setText(name);
            return null;
        });
    }

    @Test
    void deleteRemovesSelectedAfterReloadAndSave() throws Exception {
        openNew("D.utx", 133, 40, true);    // saved encrypted: compaction runs before the encryption
        importPngs("a", "b", "c");
        select("a", "c");
        start("deleteTexture");
        // Cancel leaves all three textures in place.
        press(ButtonType.CANCEL);
        assertEquals(Set.of("a", "b", "c"), names());
        start("deleteTexture");
        press(ButtonType.OK);
        assertEquals(Set.of("b"), names());
        call("savePackage");
        // Reloading after the save shows that the deletion was written to disk, not only to the
        // view.
        call("reloadFromDisk");
        assertEquals(Set.of("b"), names());
    }

    private void importPngsInto(String pkg, String... names) throws Exception {
        openNew(pkg, 133, 40, false);
        importPngs(names);
    }

    @Test
    void renameSetsGroupAndNameAndBlankKeepsOld() throws Exception {
        importPngsInto("R.utx", "a");
        start("renameTexture", texture("a"));
        fillName("G", "z");
        press(ButtonType.OK);
        assertEquals(Set.of("G.z"), names());
        start("renameTexture", texture("G.z"));
        // A blank name leaves both the group and the name unchanged.
        fillName("H", "");
        press(ButtonType.OK);
        assertEquals(Set.of("G.z"), names());
    }

    @Test
    void propertiesWritesChangedValuesAndShaderAndRejectsBadNumbers() throws Exception {
        importPngsInto("P.utx", "a");
        start("showPropertiesDialog", texture("a"));
        DialogPane pane = dialog();
        onFx(() -> {
            for (Node n : pane.lookupAll(".check-box"))
                if ("bTwoSided".equals(((CheckBox) n).getText())) ((CheckBox) n).setSelected(true);
            ((TextArea) pane.lookup(".text-area")).setText("result=diffuse;");
            return null;
        });
        // The first button type applies the dialog's values.
        press(pane.getButtonTypes().get(0));
        assertEquals(Boolean.TRUE, props("a").get("bTwoSided"));
        assertEquals("result=diffuse;", props("a").get("ShaderCode"));

        // a bad number aborts the whole apply with a warning: nothing is written
        start("showPropertiesDialog", texture("a"));
        DialogPane again = dialog();
        onFx(() -> {
            for (Node n : again.lookupAll(".check-box")) ((CheckBox) n).setSelected(false);
            for (Node n : again.lookupAll(".text-field"))
                if (n.getParent() instanceof GridPane) ((TextField) n).setText("x");
            return null;
        });
        press(again.getButtonTypes().get(0));
        // OK dismisses the warning; bTwoSided staying true shows that the unticked box was not
        // written either.
        press(ButtonType.OK);
        assertEquals(Boolean.TRUE, props("a").get("bTwoSided"));

        // an animated chain closed before its frames decoded: its preview does not go on playing
        List<Resource> frames = new ArrayList<>();
        for (int c : new int[]{0xFFFF0000, 0xFF00FF00, 0xFF0000FF}) {
            BufferedImage f = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            f.setRGB(0, 0, c);
            frames.add(Converter.fromImage(f, Resource.Format.RGBA8, "f", false, false, false));
        }
        PackageEditor.importAnimatedTexture(workFile(), "Fx", frames, 0, false, false, false, 8f, true, 0, 0);
        call("reloadPackage");
        CountDownLatch hold = new CountDownLatch(1); // keeps the background decode waiting until the close
        // One blocked task per worker fills the common pool, so no queued decode can start before
        // the latch is released.
        for (int i = 0; i < ForkJoinPool.commonPool().getParallelism(); i++)
            ForkJoinPool.commonPool().execute(() -> { try { hold.await(); } catch (InterruptedException ignored) { } });
        start("showPropertiesDialog", texture("Fx_0000"));
        DialogPane anim = dialog();
        List<ImageView> views = onFx(() -> {
            ((Button) anim.lookupButton(ButtonType.CANCEL)).fire();
            return anim.lookupAll(".image-view").stream().map(n -> (ImageView) n).toList();
        });
        hold.countDown();
        settle();
        List<Image> shown = onFx(() -> views.stream().map(ImageView::getImage).toList());
        // The views are checked six times over about 600 ms, and their images must not change.
        for (int i = 0; i < 6; i++) {
            Thread.sleep(100);
            assertEquals(shown, onFx(() -> views.stream().map(ImageView::getImage).toList()));
        }
    }

    @Test
    void copyPasteIntoOtherPackageAsksOnConflictAndCutRemoves() throws Exception {
        importPngsInto("S.utx", "a", "b");
        select("a");
        call("copySelectedTextures");
        // The target uses the other package format.
        openNew("T.utx", 118, 0, false);
        start("pasteTexture");
        // The first paste asks for a name and gives an empty group.
        fillName("", "a");
        press(ButtonType.OK);
        assertEquals(Set.of("a"), names());
        start("pasteTexture");
        // OK accepts the pasted item; since "a" already exists, a conflict question follows.
        press(ButtonType.OK);
        press(ButtonType.NO);           // "a" exists: No asks for another name
        fillName("", "a2");
        press(ButtonType.OK);
        assertEquals(Set.of("a", "a2"), names());

        // Returns to S.utx, so the cut and the paste that follow both act on that package.
        onFx(() -> { ((TabPane) get(ctl, "packageTabs")).getSelectionModel().select(0); return null; });
        settle();
        select("b");
        call("cutSelectedTextures");
        assertEquals(Set.of("a"), names());
        start("pasteTexture");
        press(ButtonType.OK);
        assertEquals(Set.of("a", "b"), names());
    }

    @Test
    void pasteTakesFilesCopiedByAnotherProgram() throws Exception {
        openNew("F.utx", 133, 40, false);
        List<File> files = List.of(png("ext"));
        // A bare Transferable with no owner puts a file list on the system clipboard, as another
        // program's copy would.
        java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
            public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[]{DataFlavor.javaFileListFlavor}; }
            public boolean isDataFlavorSupported(DataFlavor f) { return DataFlavor.javaFileListFlavor.equals(f); }
            public Object getTransferData(DataFlavor f) { return files; }
        }, null);
        start("pasteTexture");
        // A file list on the clipboard is imported like dropped files, so its options dialog
        // appears.
        press(ButtonType.OK);           // the import options dialog
        assertEquals(Set.of("ext"), names());
    }

    @Test
    void pasteParamsCopiesListedPropertiesAndDropsAbsentOnes() throws Exception {
        importPngsInto("C.utx", "a", "b");
        PackageEditor.updateTextureProps(workFile(), texture("a").exportIndex,
                Map.of("bTwoSided", true, "LODSet", 3), Set.of());
        PackageEditor.updateTextureProps(workFile(), texture("b").exportIndex, Map.of("bMasked", true), Set.of());
        call("reloadPackage");
        select("a");
        call("copyTextureParams");
        select("b");
        call("pasteTextureParams");
        Map<String, Object> p = props("b");
        assertEquals(Boolean.TRUE, p.get("bTwoSided"));
        assertEquals(3, ((Number) p.get("LODSet")).intValue());
        // bMasked is absent from the copied set, so pasting drops it from b.
        assertNull(p.get("bMasked"));
    }
}
