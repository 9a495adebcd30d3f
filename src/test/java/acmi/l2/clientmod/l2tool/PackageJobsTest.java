/*
 * Exercises package-level jobs through the controller: save, save as, package settings, tab menu
 * closing, reload from disk and repair. Each test builds its packages with the program's own
 * new-package and P8-import code, drives the controller through reflection on the FX thread, and
 * answers its dialogs. Results are checked by opening the written files with UnrealPackage and
 * PackageEditor rather than by trusting the view. Methods that open a dialog are started with
 * start and then answered with press, because call would wait for the dialog to close.
 */
package acmi.l2.clientmod.l2tool;

import acmi.l2.clientmod.io.UnrealPackage;
import acmi.l2.clientmod.l2tool.pkg.PackageEditor;
import acmi.l2.clientmod.l2tool.pkg.PackageEditorTest;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Save, save as, package settings, the tab menu, reload and repair (jobs 18-20). */
class PackageJobsTest extends FxHarness {
    /**
     * Four colours, so the index pattern i % 4 below uses every palette entry.
     */
    private static final Color[] PALETTE = { Color.RED, Color.GREEN, Color.BLUE, Color.WHITE };

    /** A plain package made by the program's own code, holding P8 textures {@code names}. */
    private File pkg(String file, int version, int license, String... names) throws IOException {
        File f = dir.resolve(file).toFile();
        PackageEditor.createNew(f, version, license, false);
        for (String n : names) {
            // 64 index bytes make one 8x8 texture.
            byte[] idx = new byte[64];
            for (int i = 0; i < idx.length; i++) idx[i] = (byte) (i % 4);
            PackageEditor.importP8Texture(f, n, 8, 8, idx, PALETTE, true, 0, 0, false, false, -1);
        }
        return f;
    }

    private File open(File f) throws Exception {
        call("openPackageFromPath", f.getAbsolutePath());
        return f;
    }

    private List<Tab> tabs() throws Exception {
        return onFx(() -> List.copyOf(((TabPane) get(ctl, "packageTabs")).getTabs()));
    }

    private boolean dirty() throws Exception {
        // Reads the current tab's private dirty flag through reflection.
        return (boolean) onFx(() -> get(get(ctl, "currentTab"), "dirty"));
    }

    private static int[] versionLicense(File f) {
        // Each helper opens the file separately in try-with-resources, so no open handle is left
        // on the file the test checks next.
        try (UnrealPackage up = new UnrealPackage(f, true)) {
            return new int[] { up.getVersion(), up.getLicense() };
        }
    }

    private static int count(File f, String cls) {
        try (UnrealPackage up = new UnrealPackage(f, true)) {
            // Counts exports whose full class name matches exactly, for example "Engine.Texture".
            return (int) up.getExportTable().stream().filter(e -> cls.equals(e.getFullClassName())).count();
        }
    }

    /** Fills the open settings / save-as dialog: name, path (when given), format index, encryption. */
    private void fill(String name, String path, int format, boolean encrypt) throws Exception {
        var pane = dialog();
        onFx(() -> {
            // The dialog's fields are taken by position: the first is the name and the second the
            // folder. Only the first combo and the first check box are used.
            List<TextField> fields = pane.lookupAll(".text-field").stream().map(n -> (TextField) n).toList();
            fields.get(0).setText(name);
            if (path != null) fields.get(1).setText(path);
            ((ComboBox<?>) pane.lookup(".combo-box")).getSelectionModel().select(format);
            ((CheckBox) pane.lookup(".check-box")).setSelected(encrypt);
            return null;
        });
        press(ButtonType.OK);
    }

    @Test
    void saveWritesOriginalEncryptedWithDeletionsCompacted() throws Exception {
        // Two textures, so one remains to be checked after the delete.
        File f = open(pkg("Save.utx", 133, 40, "A", "B"));
        assertEquals(2, textures().size());
        long before = f.length();
        call("selectTexture", texture("A"));
        // The delete asks for confirmation, so it is started without waiting and answered with OK.
        start("deleteTexture");
        press(ButtonType.OK);
        // Sets the tab's private flag directly, so savePackage writes the file encrypted.
        onFx(() -> { set(get(ctl, "currentTab"), "saveEncrypted", true); return null; });
        call("savePackage");
        assertFalse(dirty());
        // The test expects PackageEditor.cryptVersion to report 121 for this encrypted output; the
        // same value is asserted after each encrypted save below.
        assertEquals(121, PackageEditor.cryptVersion(f));
        assertEquals(1, count(f, "Engine.Texture"));
        // The file must end up smaller than its old length plus 28 minus the 64 index bytes, so
        // the deleted texture's data has to be gone from the file.
        assertTrue(f.length() < before + 28 - 64, "deleted body not compacted away");
        try (UnrealPackage up = new UnrealPackage(f, true)) {
            assertFalse(up.hasTamperedSizes());
        }
    }

    @Test
    void saveAsWritesChosenNameFolderFormatAndEncryption() throws Exception {
        File f = open(pkg("Src.utx", 118, 0, "G.A"));
        File out = dir.resolve("out").toFile();
        start("saveAsPackage");
        // Format index 1 converts the package to version 133, license 40, and the output goes into
        // a new subfolder.
        fill("New.utx", out.getPath(), 1, true);
        File saved = new File(out, "New.utx");
        assertEquals(121, PackageEditor.cryptVersion(saved));
        assertArrayEquals(new int[] { 133, 40 }, versionLicense(saved));
        try (UnrealPackage up = new UnrealPackage(saved, true)) {
            var tex = up.getExportTable().stream().filter(e -> "Engine.Texture".equals(e.getFullClassName())).toList();
            assertEquals(1, tex.size());
            // the converted texture names itself after the saved package
            assertTrue(new String(tex.get(0).getObjectRawData(), StandardCharsets.ISO_8859_1).contains("New.G.A"));
        }
        // The source file keeps version 118 and license 0, and the tab now points at the saved
        // copy.
        assertArrayEquals(new int[] { 118, 0 }, versionLicense(f));
        assertEquals(saved.getPath(), onFx(() -> get(get(ctl, "currentTab"), "path")));
        assertEquals(1, textures().size());
    }

    @Test
    void settingsRenameConvertAndEncryptOnSave() throws Exception {
        File f = open(pkg("Plain.utx", 133, 40, "A"));
        start("showPackageSettings");
        // Format index 0 converts to version 118 with license 0.
        fill("Renamed.utx", null, 0, true);
        File renamed = dir.resolve("Renamed.utx").toFile();
        // Renaming moves the file on disk at once, while the conversion waits in the working copy
        // and leaves the tab dirty until the save.
        assertFalse(f.exists());
        assertTrue(renamed.exists());
        assertTrue(dirty());
        assertArrayEquals(new int[] { 118, 0 }, versionLicense(workFile()));
        assertEquals(1, textures().size());
        call("savePackage");
        // Encryption is applied only by the save, and the version and license stay as converted.
        assertEquals(121, PackageEditor.cryptVersion(renamed));
        assertArrayEquals(new int[] { 118, 0 }, versionLicense(renamed));
        assertEquals(1, count(renamed, "Engine.Texture"));
    }

    @Test
    void renamingAnEncryptedPackageKeepsItReadable() throws Exception {
        File f = dir.resolve("Enc.utx").toFile();
        // true makes the new package encrypted from the start.
        PackageEditor.createNew(f, 118, 0, true);
        open(f);
        start("showPackageSettings");
        fill("Other.utx", null, 0, true);
        File renamed = dir.resolve("Other.utx").toFile();
        // The renamed file still opens and reports the same version and license.
        assertArrayEquals(new int[] { 118, 0 }, versionLicense(renamed));

        // saved encrypted, then undone to the plain working copy: the original is still re-keyed
        open(pkg("Back.utx", 118, 0, "A"));
        call("selectTexture", texture("A"));
        start("deleteTexture");
        press(ButtonType.OK);
        onFx(() -> { set(get(ctl, "currentTab"), "saveEncrypted", true); return null; });
        call("savePackage");
        // undo brings back the plain working copy while the file on disk is still encrypted.
        call("undo");
        start("showPackageSettings");
        fill("Back2.utx", null, 0, true);
        // The rename must still produce a readable 118/0 package.
        assertArrayEquals(new int[] { 118, 0 }, versionLicense(dir.resolve("Back2.utx").toFile()));
    }

    @Test
    void tabMenuClosesWhatItSaysAndAsksForDirtyTabs() throws Exception {
        for (String n : new String[] { "T0.utx", "T1.utx", "T2.utx", "T3.utx" }) open(pkg(n, 133, 40));
        List<Tab> t = tabs();
        // Closing left of T1 removes only T0.
        call("closeTabsLeft", t.get(1), null);
        assertEquals(List.of(t.get(1), t.get(2), t.get(3)), tabs());
        // Closing right of T2 removes only T3.
        call("closeTabsRight", t.get(2), null);
        assertEquals(List.of(t.get(1), t.get(2)), tabs());
        onFx(() -> { ((TabPane) get(ctl, "packageTabs")).getSelectionModel().select(t.get(2)); return null; });
        // markDirty acts on the selected tab, which is why T2 is selected first.
        call("markDirty");
        // Only the dirty T2 survives closing the unchanged tabs.
        call("closeUnchangedTabs", (Object) null);
        assertEquals(List.of(t.get(2)), tabs());
        start("closeTab", t.get(2), null);          // dirty: asks, No keeps it
        press(ButtonType.NO);
        assertEquals(List.of(t.get(2)), tabs());
        // The key event is posted with the control flag set (the second boolean) and without
        // waiting, because it opens a confirmation dialog that press then answers.
        javafx.application.Platform.runLater(() -> stage.getScene().getRoot().fireEvent(
                new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.W, false, true, false, false)));
        press(ButtonType.YES);                      // Ctrl+W on the dirty tab, Yes closes it
        assertTrue(tabs().isEmpty());
    }

    @Test
    void f5ReloadsTheOriginalFromDisk() throws Exception {
        File f = open(pkg("Disk.utx", 133, 40, "A"));
        File other = pkg("Other.utx", 133, 40, "A", "B");
        // The file on disk is replaced behind the open tab, so the tab still lists one texture.
        Files.copy(other.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Marking the tab dirty makes reload ask before discarding changes, and YES confirms.
        call("markDirty");
        start("reloadFromDisk");
        press(ButtonType.YES);
        assertEquals(2, textures().size());
        assertFalse(dirty());
    }

    @Test
    void repairCutsTamperedSizes() throws Exception {
        File f = pkg("Broken.utx", 133, 40, "Tex");
        // Enlarges the first export's recorded size so the package opens with tampered sizes.
        PackageEditorTest.growFirstExportSize(f);
        open(f);
        Tab tab = tabs().get(0);
        // The tampered flag is kept on the object stored as the tab's user data.
        assertTrue((boolean) onFx(() -> get(tab.getUserData(), "tampered")));
        call("repairFromTabMenu", tab, null);
        press(ButtonType.OK);
        assertFalse((boolean) onFx(() -> get(tab.getUserData(), "tampered")));
        // Repair only changes the working copy, so the tab is dirty and the file on disk is fixed
        // only by the save that follows.
        assertTrue(dirty());
        call("savePackage");
        try (UnrealPackage up = new UnrealPackage(f, true)) {
            assertFalse(up.hasTamperedSizes());
        }
    }
}
