/*
 * Drives the package browser's controller on the JavaFX thread and checks what it shows. The
 * covered jobs are start-up tab restore, new and opened packages, thumbnails, grouping and
 * filtering, selection and the About dialog. The allFormats helper writes a package with
 * PackageEditor, patches one export's raw bytes, and then opens it. The tests then poll or read
 * controller fields by name, such as thumbCache, tileByInfo and selectedTextures. Those fields are
 * copied inside onFx, so they are never read off the FX thread.
 */
package acmi.l2.clientmod.l2tool;

import acmi.l2.clientmod.io.UnrealPackage;
import acmi.l2.clientmod.l2tool.img.Converter;
import acmi.l2.clientmod.l2tool.img.MipMapInfo;
import acmi.l2.clientmod.l2tool.img.P8Image;
import acmi.l2.clientmod.l2tool.img.Quantizer;
import acmi.l2.clientmod.l2tool.img.Resource;
import acmi.l2.clientmod.l2tool.pkg.PackageEditor;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs 1 (start), 3 (new package), 4 (open), 5 (browse), 21 (about). */
@SuppressWarnings("unchecked")
class BrowseJobsTest extends FxHarness {
    private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, WHITE = 0xFFFFFFFF;

    /** A square of side {@code s} in four quarters: top left, top right, bottom left, bottom right. */
    private static BufferedImage quad(int s, int... c) {
        BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < s; y++)
            for (int x = 0; x < s; x++) img.setRGB(x, y, c[(y < s / 2 ? 0 : 2) + (x < s / 2 ? 0 : 1)]);
        return img;
    }

    /** A package with a texture of every listed format, a 3-frame looped chain, GFx exports and a 48x64 one. */
    private File allFormats() throws Exception {
        File f = dir.resolve("All.utx").toFile();
        PackageEditor.createNew(f, 133, 40, false);
        BufferedImage img = quad(256, RED, GREEN, BLUE, WHITE);
        // All four formats get the same red, green, blue and white quad, so the thumbnail test can
        // expect one colour set for all of them.
        for (Resource.Format fmt : new Resource.Format[]{Resource.Format.RGBA8, Resource.Format.DXT1,
                Resource.Format.DXT3, Resource.Format.DXT5})
            PackageEditor.importTexture(f, "Fmt." + fmt, Converter.fromImage(img, fmt, "t", true, false, true), 0, true, false, true);
        PackageEditor.importTexture(f, "Fmt.G16", Converter.fromImage(quad(64, 0xFF000000, 0xFF505050, 0xFFA0A0A0, WHITE),
                Resource.Format.G16, "t", true, false, false), 0, false, false, true);
        P8Image p8 = Quantizer.quantize(quad(64, 0xFFFFFF00, 0xFF00FFFF, 0xFFFF00FF, 0xFFFFC800));
        PackageEditor.importP8Texture(f, "Fmt.P8", 64, 64, p8.indices, p8.palette, true, 0, 0, false, false, 0);
        List<Resource> frames = new ArrayList<>();
        // Three solid frames in different colours let the grouped-animation test tell the frames
        // apart by their images.
        for (int c : new int[]{RED, GREEN, BLUE})
            frames.add(Converter.fromImage(quad(32, c, c, c, c), Resource.Format.RGBA8, "a", true, false, false));
        PackageEditor.importAnimatedTexture(f, "Anim.Fire", frames, 0, false, false, true, 8f, true, 0, 0);
        PackageEditor.importGfx(f, "Ui.Movie", "gfx", new byte[]{'G', 'F', 'X', 8, 20, 0, 0, 0});
        File dds = dir.resolve("e.dds").toFile(), tga = dir.resolve("e.tga").toFile();
        // The DDS and TGA are written to disk and embedded as raw file bytes. Each has its own
        // quarter order, so each kind has distinct expected colours.
        Converter.fromImage(quad(32, GREEN, RED, WHITE, BLUE), Resource.Format.DXT1, "e", true, false, false).write(dds);
        Converter.fromImage(quad(32, BLUE, WHITE, RED, GREEN), Resource.Format.RGBA8, "e", false, false, false).write(tga);
        PackageEditor.importGfx(f, "Ui.EmbDds", "dds", Files.readAllBytes(dds.toPath()));
        PackageEditor.importGfx(f, "Ui.EmbTga", "tga", Files.readAllBytes(tga.toPath()));
        // a foreign texture whose stored width is no power of two
        PackageEditor.importTexture(f, "Bad.Odd", Converter.fromImage(quad(64, RED, RED, RED, RED),
                Resource.Format.RGBA8, "o", false, false, false), 0, false, false, false);
        try (UnrealPackage up = new UnrealPackage(f, false)) {
            // Bad.Odd was imported last, so it is the last export entry.
            UnrealPackage.ExportEntry e = up.getExportTable().get(up.getExportTable().size() - 1);
            MipMapInfo info = MipMapInfo.getInfo(e);
            byte[] raw = e.getObjectRawData();
            // This overwrites the int just after the first mip's bytes with 48; the thumbnail test
            // reads that value back as the texture's width.
            ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN).putInt(info.offsets[0] + info.sizes[0], 48);
            e.setObjectRawData(raw);
        }
        call("openPackageFromPath", f.getAbsolutePath());
        return f;
    }

    private Map<Integer, Image> thumbs(int count) throws Exception {
        // Polls up to 200 times, 50 ms apart (about 10 s), until the cache holds count thumbnails;
        // the map is copied on the FX thread while loading may still add to it.
        for (int i = 0; i < 200; i++) {
            Map<Integer, Image> m = onFx(() -> Map.copyOf((Map<Integer, Image>) get(ctl, "thumbCache")));
            if (m.size() >= count) return m;
            Thread.sleep(50);
        }
        throw new AssertionError("thumbnails not loaded");
    }

    private String shown() throws Exception {
        return onFx(() -> ((Label) get(ctl, "shownCount")).getText());
    }

    private void click(String name, boolean ctrl, boolean shift) throws Exception {
        MipMapInfo t = texture(name);
        onFx(() -> {
            Node tile = ((Map<MipMapInfo, Node>) get(ctl, "tileByInfo")).get(t);
            // A synthetic single primary click carrying the given Shift and Ctrl states, marked as
            // still since the press, as a click without a drag would be.
            tile.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    shift, ctrl, false, false, false, false, false, false, false, true, null));
            return null;
        });
    }

    private Set<String> selected() throws Exception {
        Set<String> s = new HashSet<>();
        for (MipMapInfo m : onFx(() -> List.copyOf((Set<MipMapInfo>) get(ctl, "selectedTextures")))) s.add(m.name);
        return s;
    }

    /**
     * As {@link L2Tool#start} does: the view restores last session's tabs, then the path argument is
     * opened (start itself is not called, as it would fix the update checker's manifest address).
     */
    @Test
    void startRestoresTabsOpensArgumentAndAsksBeforeClosingDirty() throws Exception {
        File restored = dir.resolve("Restored.utx").toFile();
        PackageEditor.createNew(restored, 133, 40, false);
        File arg = dir.resolve("Arg.utx").toFile();
        PackageEditor.createNew(arg, 118, 0, true);
        // The saved tab list is set before the view loads, so restoring it opens Restored.utx
        // ahead of the argument.
        L2Tool.getPrefs().put("open_tabs", restored.getAbsolutePath());
        onFx(() -> {
            FXMLLoader loader = new FXMLLoader(L2Tool.class.getResource("l2tool.fxml"));
            stage.setScene(new Scene(loader.load()));
            ctl = loader.getController();
            L2Tool app = new L2Tool();
            set(app, "stage", stage);
            ctl.setApplication(app);
            return null;
        });
        call("openPackageFromPath", arg.getAbsolutePath());
        TabPane tabs = (TabPane) get(ctl, "packageTabs");
        assertEquals(List.of("Restored.utx", "Arg.utx"), onFx(() -> tabs.getTabs().stream().map(Tab::getText).toList()));
        // The preference lists open tabs by absolute path, joined by "|" in tab order.
        assertEquals(restored.getAbsolutePath() + "|" + arg.getAbsolutePath(), L2Tool.getPrefs().get("open_tabs", ""));
        assertTrue(stage.getScene().getStylesheets().stream().anyMatch(s -> s.endsWith("base.css")));

        // no dirty tab: exit without asking; a dirty one asks first, and No keeps the window
        assertEquals(true, call("confirmExit"));
        set(tabs.getTabs().get(1).getUserData(), "dirty", true);
        java.util.concurrent.CompletableFuture<Boolean> exit = new java.util.concurrent.CompletableFuture<>();
        // confirmExit shows a modal dialog, so it runs through runLater rather than onFx. The
        // future carries its answer back after the dialog has been pressed.
        Platform.runLater(() -> exit.complete(ctl.confirmExit()));
        // The message starts with the number of dirty tabs, here 1.
        assertTrue(dialog().getContentText().startsWith("1 "));
        press(ButtonType.NO);
        assertFalse(exit.get());
    }

    @Test
    void newPackagesOfBothFormatsOpenEmptyInTabs() throws Exception {
        // the formats the new-package dialog offers; the files themselves are checked in PackageEditorTest
        openNew("Old.utx", 118, 0, true);
        openNew("New.utx", 133, 40, false);
        assertEquals(0, textures().size());
        // Switching back to the first tab shows that it lists no textures either.
        onFx(() -> { ((TabPane) get(ctl, "packageTabs")).getSelectionModel().select(0); return null; });
        settle();
        assertEquals(0, textures().size());
        assertEquals(2, (int) onFx(() -> ((TabPane) get(ctl, "packageTabs")).getTabs().size()));
    }

    @Test
    void openListsEveryTextureFormatAndGfxKindAndBadFileGivesError() throws Exception {
        allFormats();
        // A TreeMap orders the entries by name, so the expected string is stable.
        Map<String, String> kinds = new java.util.TreeMap<>();
        for (MipMapInfo t : textures()) kinds.put(t.name, t.format + (t.ext != null ? "/" + t.ext : ""));
        // The looped chain is listed as three frames with _0000 to _0002 suffixes. Embedded files
        // also show their extension after the format.
        assertEquals("{Anim.Fire_0000=RGBA8, Anim.Fire_0001=RGBA8, Anim.Fire_0002=RGBA8, Bad.Odd=RGBA8, "
                + "Fmt.DXT1=DXT1, Fmt.DXT3=DXT3, Fmt.DXT5=DXT5, Fmt.G16=G16, Fmt.P8=P8, Fmt.RGBA8=RGBA8, "
                + "Ui.EmbDds=DXT1/dds, Ui.EmbTga=RGBA8/tga, Ui.Movie=GFX/gfx}", kinds.toString());

        File bad = dir.resolve("Bad.utx").toFile();
        // Eight arbitrary bytes are not a valid package: opening them gives the error dialog and
        // adds no tab beside All.utx.
        Files.write(bad.toPath(), new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        call("openPackageFromPath", bad.getAbsolutePath());
        assertEquals("Not an Unreal package", dialog().getContentText());
        assertEquals(1, (int) onFx(() -> ((TabPane) get(ctl, "packageTabs")).getTabs().size()));
    }

    @Test
    void thumbnailsShowEveryFormatInItsColoursAndBadSizeIsMarked() throws Exception {
        allFormats();
        // All groups are shown so that thumbnails load for every texture and not just the first
        // group.
        onFx(() -> { ((ToggleButton) get(ctl, "allGroups")).setSelected(true); return null; });
        Map<Integer, Image> th = thumbs(12);
        int[][] expected = {{RED, GREEN, BLUE, WHITE}, {0xFF000000, 0xFF505050, 0xFFA0A0A0, WHITE},
                {0xFFFFFF00, 0xFF00FFFF, 0xFFFF00FF, 0xFFFFC800}, {GREEN, RED, WHITE, BLUE}, {BLUE, WHITE, RED, GREEN}};
        String[][] names = {{"Fmt.RGBA8", "Fmt.DXT1", "Fmt.DXT3", "Fmt.DXT5"}, {"Fmt.G16"}, {"Fmt.P8"}, {"Ui.EmbDds"}, {"Ui.EmbTga"}};
        for (int k = 0; k < names.length; k++)
            for (String n : names[k]) {
                Image img = th.get(texture(n).exportIndex);
                int w = (int) img.getWidth();
                for (int q = 0; q < 4; q++)
                    assertEquals(expected[k][q], img.getPixelReader().getArgb((q % 2) * w / 2 + w / 4, (q / 2) * w / 2 + w / 4), n + " quarter " + q);
            }
        MipMapInfo odd = texture("Bad.Odd");
        assertEquals(48, odd.width);
        // The stored width of 48 marks the tile with the #e03030 colour; the 64x64 P8 tile has no
        // such mark.
        assertTrue(onFx(() -> ((Map<MipMapInfo, Node>) get(ctl, "tileByInfo")).get(odd).getStyle()).contains("#e03030"));
        MipMapInfo p8 = texture("Fmt.P8");
        assertFalse(onFx(() -> ((Map<MipMapInfo, Node>) get(ctl, "tileByInfo")).get(p8).getStyle()).contains("#e03030"));
    }

    @Test
    void groupsFilterTogglesAndSelectionDriveTheBrowser() throws Exception {
        allFormats();
        // tiles, ungrouped, whatever earlier tests left in the preferences
        onFx(() -> { ((ToggleButton) get(ctl, "groupAnimsBtn")).setSelected(false); return null; });
        call("toggleGroupAnims");
        // Tiles mode is forced whatever state earlier tests saved, because the counts below refer
        // to the tile view.
        if (!(boolean) onFx(() -> get(ctl, "tilesMode"))) call("toggleMode");
        // The label reads shown / total, where 13 is every texture in the package.
        assertEquals("3 / 13", shown()); // first group: Anim
        onFx(() -> { ((ComboBox<String>) get(ctl, "groupsList")).getSelectionModel().select("Fmt"); return null; });
        assertEquals("6 / 13", shown());
        onFx(() -> { ((TextField) get(ctl, "filterField")).setText("dxt"); return null; });
        // The filter "dxt" keeps only Fmt.DXT1, Fmt.DXT3 and Fmt.DXT5, so matching ignores case.
        assertEquals("3 / 13", shown());
        call("clearFilter", (Object) null);
        assertEquals("6 / 13", shown());

        call("toggleMode");
        // Table mode lists the same six Fmt textures that the tiles showed.
        assertEquals(6, onFx(() -> ((javafx.scene.control.TableView<?>) get(ctl, "texturesTable")).getItems().size()));
        call("toggleMode");
        java.util.concurrent.Callable<Boolean> dark = () -> stage.getScene().getStylesheets().stream().anyMatch(s -> s.endsWith("dark.css"));
        boolean dark0 = onFx(dark);
        // Toggling twice must flip the dark stylesheet on and back, whatever the starting theme.
        call("toggleTheme");
        assertNotEquals(dark0, onFx(dark));
        call("toggleTheme");
        assertEquals(dark0, onFx(dark));

        // selection: click, Ctrl+click, Shift+click from the anchor, Ctrl+A
        click("Fmt.DXT1", false, false);
        click("Fmt.RGBA8", true, false);
        assertEquals(Set.of("Fmt.DXT1", "Fmt.RGBA8"), selected());
        // The anchor is the last clicked tile, Fmt.RGBA8. Shift+click to Fmt.DXT5 selects the
        // range between them and drops Fmt.DXT1, which lies outside that range.
        click("Fmt.DXT5", false, true);
        assertEquals(Set.of("Fmt.DXT5", "Fmt.G16", "Fmt.P8", "Fmt.RGBA8"), selected());
        onFx(() -> {
            ((Node) get(ctl, "gridScroll")).requestFocus();
            // Ctrl+A is fired at the scene root after focusing the grid, and it selects the six
            // textures shown.
            Event.fireEvent(stage.getScene().getRoot(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.A, false, true, false, false));
            return null;
        });
        assertEquals(6, selected().size());

        // grouped animations: one tile for the chain, whose picture changes
        onFx(() -> { ((ToggleButton) get(ctl, "allGroups")).setSelected(true); ((ToggleButton) get(ctl, "groupAnimsBtn")).setSelected(true); return null; });
        call("toggleGroupAnims");
        L2Tool.getPrefs().remove("group_animations"); // later tests start ungrouped
        // With all groups shown, the three frames fold into one tile, so 13 entries show as 11.
        assertEquals("11 / 13", shown());
        thumbs(12);
        // Of the chain's frames, only the one with a thumbnail view is the tile that stands for
        // the chain.
        MipMapInfo head = textures().stream().filter(t -> t.name.startsWith("Anim.")).filter(t -> {
            try { return onFx(() -> ((Map<MipMapInfo, ImageView>) get(ctl, "thumbViews")).containsKey(t)); }
            catch (Exception e) { throw new RuntimeException(e); }
        }).findFirst().orElseThrow();
        Set<Image> seen = new HashSet<>();
        // Samples up to 20 times, 60 ms apart, stopping once three distinct images have been seen;
        // all three frames must show.
        for (int i = 0; i < 20 && seen.size() < 3; i++) {
            seen.add(onFx(() -> ((Map<MipMapInfo, ImageView>) get(ctl, "thumbViews")).get(head).getImage()));
            Thread.sleep(60);
        }
        assertEquals(3, seen.size());
    }

    @Test
    void f1ShowsAboutWithSiteLink() throws Exception {
        // The key goes through runLater because the About dialog is modal and would block the
        // call.
        Platform.runLater(() -> Event.fireEvent(stage.getScene().getRoot(),
                new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.F1, false, false, false, false)));
        DialogPane about = dialog();
        assertEquals("La2.Tools", onFx(() -> ((Hyperlink) about.lookup(".hyperlink")).getText()));
        String version = L2Tool.class.getPackage().getImplementationVersion();
        // The title carries a version only when the jar's manifest provides one.
        String title = "La2Tools" + (version != null ? "  v" + version : "");
        assertTrue(onFx(() -> about.lookupAll(".label").stream().anyMatch(l -> title.equals(((Label) l).getText()))));
        press(ButtonType.CLOSE);
    }
}
