package acmi.l2.clientmod.l2tool;
import acmi.l2.clientmod.io.UnrealPackage;
import acmi.l2.clientmod.l2tool.img.DDS;
import acmi.l2.clientmod.l2tool.img.G16;
import acmi.l2.clientmod.l2tool.img.MipMapInfo;
import acmi.l2.clientmod.l2tool.img.P8;
import acmi.l2.clientmod.l2tool.img.Resource;
import acmi.l2.clientmod.l2tool.img.TGA;
import acmi.l2.clientmod.l2tool.pkg.PackageEditor;
import acmi.l2.clientmod.l2tool.swf.GFX;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.TilePane;
import javafx.scene.shape.FillRule;
import javafx.scene.shape.SVGPath;
import javafx.stage.FileChooser;
import javafx.util.Duration;

public class Controller implements Initializable {
    private L2Tool application;

    private final StringProperty pkgInitialDirectory = new SimpleStringProperty(L2Tool.getPrefs().get("utx_initial_directory", null));
    private final StringProperty pkgPathProperty = new SimpleStringProperty();
    private final ObjectProperty<MipMapInfo> textureInfoProperty = new SimpleObjectProperty<>();
    private final StringProperty exportInitialDirectory = new SimpleStringProperty(L2Tool.getPrefs().get("export_initial_directory", null));

    @FXML
    private ProgressIndicator progress;
    @FXML
    private javafx.scene.control.ToggleButton groupAnimsBtn;
    /**
     * Active animation Timelines; stopped on every grid rebuild.
     */
    private final List<Timeline> tileAnimations = new ArrayList<>();
    /**
     * Animation reset callbacks for the table view (restores first frame).
     */
    private final List<Runnable> animationResets = new ArrayList<>();
    @FXML
    private ComboBox<String> groupsList;
    @FXML
    private javafx.scene.control.ToggleButton allGroups;
    @FXML
    private Label shownCount;
    @FXML
    private ScrollPane gridScroll;
    @FXML
    private TilePane texturesGrid;
    @FXML
    private TextField filterField;
    @FXML
    private Button themeBtn;
    private boolean tilesMode = true;
    private static boolean darkTheme;
    @FXML
    private TableView<MipMapInfo> texturesTable;
    private final javafx.collections.ObservableList<MipMapInfo> tableItems = javafx.collections.FXCollections.observableArrayList();
    /**
     * Order of shown textures in the browser.
     */
    private List<MipMapInfo> shownOrder = new ArrayList<>();
    private PackageTab currentTab;
    private boolean suppressBrowserRebuild;
    private List<MipMapInfo> allTextures = new ArrayList<>();
    /**
     * Thumbnails keyed by exportIndex.
     */
    private Map<Integer, Image> thumbCache = new HashMap<>();
    private final Map<MipMapInfo, Node> tileByInfo = new HashMap<>();
    private final Map<MipMapInfo, ImageView> thumbViews = new HashMap<>();
    private final AtomicInteger thumbGeneration = new AtomicInteger();

    /**
     * Opened package in the tab bar.
     */
    private static class PackageTab {
        String path;
        File workFile;               // working copy for edits (decrypted)
        javafx.scene.control.Tab uiTab;
        boolean dirty, tampered, hadDeletions;
        int cryptVer;                // 0 = was plain, 121 = was encrypted
        boolean saveEncrypted;
        final List<File> undoFiles = new ArrayList<>();
        final List<File> redoFiles = new ArrayList<>();
        int snapshotSeq;

        // Per-tab browser state.
        final List<MipMapInfo> textures = new ArrayList<>();
        final java.util.Map<Integer, Image> thumbs = new java.util.HashMap<>();
        boolean loaded;              // textures/thumbnails populated
        String group;
        boolean allGroups;
        String filter;
        String selectedName;

        PackageTab(String path) { this.path = path; }
    }

    // =====================================================================
    // Export menu
    // =====================================================================

    @FXML
    private void exportResource() {
        if (pkgPathProperty.get() == null || textureInfoProperty.get() == null)
            return;
        // pkgPathProperty points at the tab's working copy, so the export includes unsaved edits.
        try (UnrealPackage upk = new UnrealPackage(new File(pkgPathProperty.get()), true)) {
            MipMapInfo info = textureInfoProperty.get();
            FileChooser fc = new FileChooser();
            fc.setTitle(tr("chooser.save") + " " + formatDisplay(info.format));
            // The first export defaults to the package's directory.
            if (exportInitialDirectory.getValue() == null)
                exportInitialDirectory.setValue(pkgInitialDirectory.get());
            switch (info.format) {
                case RGBA8:
                    fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("32-bit Targa", "*.tga"));
                    break;
                case DXT1:
                case DXT3:
                case DXT5:
                    fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Direct Draw Surface", "*.dds"));
                    break;
                case G16:
                    fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("16-bit Grayscale BMP", "*.bmp"));
                    break;
                case P8:
                    fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("8-bit Palettized BMP", "*.bmp"));
                    break;
                case GFX:
                    fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Scaleform GFx", "*.gfx"));
                    break;
            }
            File dir = new File(exportInitialDirectory.get());
            if (dir.exists() && dir.isDirectory())
                fc.setInitialDirectory(dir);
            // Uses the part after the last '.', for example "Group.Tex" -> "Tex". A name without a
            // dot is used whole.
            String exportName = info.name.substring(info.name.lastIndexOf('.') + 1);
            // The extension comes from the single filter added above: "*.tga" minus its first two
            // characters gives "tga".
            fc.setInitialFileName(exportName + "." + fc.getExtensionFilters().get(0).getExtensions().get(0).substring(2));

            File file = fc.showSaveDialog(application.getStage());
            if (file == null)
                return;
            // The directory is remembered only after a confirmed save. Cancelling leaves it as it
            // was.
            exportInitialDirectory.setValue(file.getParent());

            // exportIndex is a position in the export table; references elsewhere are this plus
            // one.
            UnrealPackage.ExportEntry resource = upk.getExportTable().get(info.exportIndex);
            byte[] raw = resource.getObjectRawData();
            switch (info.format) {
                case RGBA8:
                    TGA.createFromData(raw, info)
                            .write(file);
                    break;
                case DXT1:
                case DXT3:
                case DXT5:
                    DDS.createFromData(raw, info)
                            .write(file);
                    break;
                case G16:
                    G16.createFromData(raw, info)
                            .write(file);
                    break;
                case P8:
                    P8.createFromData(raw, info)
                            .write(file);
                    break;
                case GFX:
                    GFX.createFromData(raw, info)
                            .write(file);
                    break;
            }
        } catch (Exception e) {
            showError(e);
        }
    }

    // =====================================================================
    // Texture browser
    // =====================================================================

    /** Group key of a texture; the "(no group)" group for ungrouped ones. */
    private static String groupOf(MipMapInfo info) {
        // A group literally named "(no group)" is merged with ungrouped textures.
        return info.group == null ? "(no group)" : info.group;
    }

    private static String formatDisplay(Resource.Format f) {
        switch (f) {
            case RGBA8: return "RGBA8 (TGA)";
            case DXT1:  return "DXT1 (DDS)";
            case DXT3:  return "DXT3 (DDS)";
            case DXT5:  return "DXT5 (DDS)";
            case G16:   return "G16 (BMP)";
            case P8:    return "P8 (BMP)";
            default:    return String.valueOf(f);
        }
    }

    /** Rebuild the thumbnail grid for the current group + filter. */

    private void rebuildGrid() {
        if (suppressBrowserRebuild) return;
        // Timelines are stopped before the views are cleared, so they stop writing into discarded
        // nodes. Table rows are reset to their first frame.
        stopTileAnimations();
        texturesGrid.getChildren().clear();
        tileByInfo.clear();
        thumbViews.clear();
        // Invalidates thumbnail loads started by earlier rebuilds.
        thumbGeneration.incrementAndGet();
        String group = groupsList.getSelectionModel().getSelectedItem();
        boolean all = allGroups.isSelected();
        // The filter is trimmed and lowercased, and matched as a substring of the lowercased name.
        // An empty filter matches every texture.
        String filter = filterField.getText() == null ? "" : filterField.getText().trim().toLowerCase();
        boolean grouped = groupAnimsBtn.isSelected();
        java.util.Map<Integer, List<MipMapInfo>> animChains = grouped ? buildAnimChains() : java.util.Collections.emptyMap();

        List<MipMapInfo> shown = new ArrayList<>();
        for (MipMapInfo info : allTextures) {
            // Groups are compared ignoring case. With no group selected, only ungrouped textures
            // match.
            if (!all && !groupOf(info).equalsIgnoreCase(group == null ? "(no group)" : group))
                continue;
            if (!filter.isEmpty() && !info.name.toLowerCase().contains(filter))
                continue;
            // Group animations: show only the first frame of each animation.
            if (grouped) {
                List<MipMapInfo> chain = animChains.get(info.exportIndex);
                // Textures outside any chain are always shown. Non-head frames are always hidden,
                // so if the head fails the group or name filter, no frame of that chain is shown.
                if (chain != null && chain.get(0) != info)
                    continue;
            }
            shown.add(info);
        }
        shownOrder = shown;

        boolean tiles = tilesMode;
        gridScroll.setVisible(tiles);
        texturesTable.setVisible(!tiles);

        if (tiles) {
            tableItems.clear();
            for (MipMapInfo info : shown) {
                javafx.scene.Node tile = createTile(info);
                tileByInfo.put(info, tile);
                texturesGrid.getChildren().add(tile);
            }
        } else {
            tableItems.setAll(shown);
        }
        // Shows "shown / total", for example "12 / 340". It is empty when no package textures are
        // loaded.
        shownCount.setText(allTextures.isEmpty() ? "" : shown.size() + " / " + allTextures.size());
        updateTileSelection();

        // With grouped animations, the frames of each shown animation are
        // loaded too and its playback is started.
        List<MipMapInfo> toLoad = shown;
        if (grouped && !animChains.isEmpty()) {
            // Insertion order keeps the shown textures first, followed by the extra frames. The
            // set drops the heads, which are already in shown.
            java.util.LinkedHashSet<MipMapInfo> withFrames = new java.util.LinkedHashSet<>(shown);
            for (MipMapInfo info : shown) {
                List<MipMapInfo> chain = animChains.get(info.exportIndex);
                if (chain != null && chain.get(0) == info) {
                    withFrames.addAll(chain); // frame thumbnails for the animation
                    // The tile animation needs the head's ImageView in thumbViews. Without it,
                    // startTileAnimation does nothing.
                    if (tiles) startTileAnimation(info, chain); else startTableAnimation(info, chain);
                }
            }
            toLoad = new ArrayList<>(withFrames);
        }
        loadThumbnails(toLoad);
    }

    /**
     * Maps the export index of every frame of an animation chain (2+ frames)
     * to that chain. AnimNext holds an object reference, exportIndex + 1.
     */
    private java.util.Map<Integer, List<MipMapInfo>> buildAnimChains() {
        // References are exportIndex + 1, so an animNext value can be looked up directly. For
        // example, the texture with exportIndex 4 is found under key 5.
        java.util.Map<Integer, MipMapInfo> byRef = new java.util.HashMap<>();
        for (MipMapInfo info : allTextures)
            byRef.put(info.exportIndex + 1, info);

        java.util.Map<Integer, MipMapInfo> pred = new java.util.HashMap<>(); // next-ref -> texture
        for (MipMapInfo info : allTextures) {
            // When several textures name the same next frame, putIfAbsent keeps the first one in
            // allTextures order as its predecessor.
            if (info.animNext > 0 && byRef.containsKey(info.animNext))
                pred.putIfAbsent(info.animNext, info);
        }

        java.util.Map<Integer, List<MipMapInfo>> frameToChain = new java.util.HashMap<>();
        java.util.Set<Integer> assigned = new java.util.HashSet<>();
        for (MipMapInfo start : allTextures) {
            int ref = start.exportIndex + 1;
            // A texture that neither links forward nor is linked to never starts a chain. A
            // texture already placed in an earlier chain is skipped, so each chain is built once.
            boolean linked = (start.animNext > 0 && byRef.containsKey(start.animNext)) || pred.containsKey(ref);
            if (!linked || assigned.contains(ref))
                continue;
            // Walk back to the chain head (cycle-safe)
            MipMapInfo head = start;
            java.util.Set<Integer> back = new java.util.HashSet<>();
            back.add(head.exportIndex + 1);
            MipMapInfo p;
            // Walks predecessors back to the chain head. The back set stops the walk as soon as a
            // predecessor has already been visited, so a looped chain (A -> B -> A) still ends,
            // with its head at whichever frame the loop stops on.
            while (pred.containsKey(head.exportIndex + 1) && back.add((p = pred.get(head.exportIndex + 1)).exportIndex + 1))
                head = p;
            // Walk the chain forward from the head
            List<MipMapInfo> chain = new ArrayList<>();
            java.util.Set<Integer> seen = new java.util.HashSet<>();
            MipMapInfo cur = head;
            // Follows animNext forward until it is 0, points outside this package's textures, or
            // revisits a frame. Each frame of a looped chain is therefore listed once.
            while (cur != null && seen.add(cur.exportIndex + 1)) {
                chain.add(cur);
                assigned.add(cur.exportIndex + 1);
                cur = cur.animNext > 0 ? byRef.get(cur.animNext) : null;
            }
            // Single frames, including a texture whose animNext points to itself, are not treated
            // as animations.
            if (chain.size() >= 2)
                for (MipMapInfo f : chain)
                    frameToChain.put(f.exportIndex, chain);
        }
        return frameToChain;
    }

    /**
     * Tile animation: flips the tile's frames at 8 fps.
     */
    private void startTileAnimation(MipMapInfo head, List<MipMapInfo> chain) {
        ImageView iv = thumbViews.get(head);
        if (iv == null)
            return;
        int[] index = {0};
        // 125 ms per frame gives 8 frames per second. The one-element array is a mutable frame
        // counter that the handler can update.
        Timeline timeline = new Timeline(new KeyFrame(Duration.millis(125), event -> _lambda$startTileAnimation$0(chain, index, iv, event)));
        timeline.setCycleCount(Animation.INDEFINITE);
        timeline.play();
        tileAnimations.add(timeline);
    }

    /**
     * Table animation: swaps the row's thumbnail property at 8 fps.
     * Reset restores the first frame.
     */
    private void startTableAnimation(MipMapInfo head, List<MipMapInfo> chain) {
        SimpleObjectProperty<Image> prop = thumbProperty(head.exportIndex);
        int[] index = {0};
        Timeline timeline = new Timeline(new KeyFrame(Duration.millis(125), event -> _lambda$startTableAnimation$0(chain, index, prop, event)));
        timeline.setCycleCount(Animation.INDEFINITE);
        timeline.play();
        tileAnimations.add(timeline);
        // The reset reads thumbCache when it runs. If the head's image is not cached by then, the
        // row keeps whatever frame it last showed.
        animationResets.add(() -> {
            Image img = thumbCache.get(head.exportIndex);
            if (img != null)
                prop.set(img);
        });
    }

    /**
     * Stops tile animations and resets table thumbnails to the first frame.
     */
    private void stopTileAnimations() {
        for (Timeline timeline : tileAnimations)
            timeline.stop();
        tileAnimations.clear();
        for (Runnable reset : animationResets)
            reset.run();
        animationResets.clear();
    }

    /**
     * "Group animations" toggle.
     */
    @FXML
    private void toggleGroupAnims() {
        // Stored as "1" or "0".
        L2Tool.getPrefs().put("group_animations", groupAnimsBtn.isSelected() ? "1" : "0");
        rebuildGrid();
    }

    /**
     * Numeric 4-digit frame suffix of an animation frame name ("X64_0004" -> 4), -1 otherwise.
     */
    private static int animFrameIndex(String name) {
        int us = name.lastIndexOf('_');
        // Requires exactly four characters after the last '_', and a '_' that is not the first
        // character. "A_12345" and "_0004" both give -1. At most 9999, so no overflow.
        if (us <= 0 || name.length() - us != 5)
            return -1;
        int value = 0;
        for (int i = us + 1; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < '0' || c > '9')
                return -1;
            value = value * 10 + (c - '0');
        }
        return value;
    }

    /**
     * Animation family base name: the part before the last '_' ("X64_0004" -> "X64").
     */
    private static String animBaseName(String name) {
        // The name must contain '_'. Otherwise lastIndexOf returns -1 and substring throws.
        return name.substring(0, name.lastIndexOf('_'));
    }

    // =====================================================================
    // Theme
    // =====================================================================

    private void initTheme() {
        String pref = L2Tool.getPrefs().get("theme", null);
        // A stored preference overrides the system setting. Any stored value other than "dark"
        // means light.
        darkTheme = pref != null ? "dark".equals(pref) : isSystemDark();
        updateBrowserColors();
        updateThemeButton();
        gridScroll.sceneProperty().addListener((observable, oldScene, newScene) -> _lambda$initTheme$0(observable, oldScene, newScene));
    }

    @FXML
    private void toggleTheme() {
        darkTheme = !darkTheme;
        L2Tool.getPrefs().put("theme", darkTheme ? "dark" : "light");
        updateThemeButton();
        applyTheme();
    }

    /** Sun glyph in the dark theme, moon glyph in the light one. */
    private void updateThemeButton() {
        themeBtn.setText(darkTheme ? "\u2600" : "\u263e");
        themeBtn.setTooltip(tip(darkTheme ? tr("tooltip.themeDark") : tr("tooltip.themeLight")));
    }

    // =====================================================================
    // Saving
    // =====================================================================

    /** Floppy disk icon. */
    private static Node createSaveIcon() {
        SVGPath icon = new SVGPath();
        icon.setContent("M0 0 H10 L13 3 V13 H0 Z M3 1 H9 V5 H3 Z M2 8 H11 V12 H2 Z");
        icon.setFillRule(FillRule.EVEN_ODD);
        icon.getStyleClass().add("tool-icon");
        return icon;
    }

    /** Floppy disk icon with a pencil. */
    private static Node createSaveAsIcon() {
        SVGPath pencil = new SVGPath();
        pencil.setContent("M7.2 11.4 L10.4 8.2 L11.8 9.6 L8.6 12.8 Z M5.9 13 L7.2 11.4 L8.6 12.8 Z");
        pencil.getStyleClass().add("tool-icon");
        return new Group(createSaveIcon(), pencil);
    }

    @FXML
    private void savePackage() {
        savePackage(currentTab);
    }

    /**
     * Writes the working copy over the original file when it has changes
     * or when its encryption setting differs from the original's.
     */
    private void savePackage(PackageTab tab) {
        if (tab == null)
            return;
        boolean encrypt121 = tab.saveEncrypted;
        // A change of encryption setting alone forces a save. For example, a package read as plain
        // (cryptVer 0) with saveEncrypted set is rewritten even when not dirty.
        boolean changesCrypt = (tab.cryptVer == 121) != encrypt121;
        if (!tab.dirty && !changesCrypt)
            return;
        try {
            // Compaction and encryption both rewrite workFile in place. Encryption or decryption
            // runs last, so the copied file is in its final form. The key input is the original
            // file's name.
            if (tab.hadDeletions)
                PackageEditor.compactPackage(tab.workFile);
            if (encrypt121)
                PackageEditor.encryptToVer121(tab.workFile, tab.workFile, new File(tab.path).getName());
            else
                PackageEditor.decrypt(tab.workFile, tab.workFile);
            Files.copy(tab.workFile.toPath(), new File(tab.path).toPath(), StandardCopyOption.REPLACE_EXISTING);
            // cryptVer and the flags below change only after the copy succeeds. On failure the tab
            // stays dirty, so the save can be retried.
            tab.cryptVer = encrypt121 ? 121 : 0;
        } catch (Exception e) {
            showError(e);
            return;
        }
        tab.hadDeletions = false;
        tab.dirty = false;
        updateTabStatus(tab);
        updateSaveButton();
    }

    /**
     * Renames the package file and its working copy; returns false when
     * cancelled or failed.
     */
    private boolean renamePackage(PackageTab tab, String newFileName) {
        File oldFile = new File(tab.path);
        File newFile = new File(oldFile.getParentFile(), newFileName);
        // Saving under the same name changes nothing and counts as success.
        if (newFile.equals(oldFile))
            return true;
        if (newFile.exists()) {
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, trf("msg.replace", newFileName), ButtonType.YES, ButtonType.NO);
            confirm.setTitle(tr("title.pkgSettings"));
            confirm.setHeaderText(null);
            styleDialog(confirm);
            Optional<ButtonType> answer = confirm.showAndWait();
            // Closing the dialog counts as No.
            if (!answer.isPresent() || answer.get() != ButtonType.YES)
                return false;
        }
        try {
            // The new working copy is written before the original is moved. If that step fails,
            // the original file stays under its old name.
            File newWork = new File(tab.workFile.getParentFile(), newFileName);
            // Ver121 encryption depends on the file name, so the copy is re-encrypted.
            if (tab.cryptVer == 121)
                PackageEditor.encryptToVer121(tab.workFile, newWork, newFileName);
            else
                Files.copy(tab.workFile.toPath(), newWork.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // A missing original is not an error; only the working copy and tab are renamed.
            if (oldFile.exists())
                Files.move(oldFile.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            File oldWork = tab.workFile;
            tab.workFile = newWork;
            newWork.deleteOnExit();
            // The old working copy is removed unless it is the same file as the new one.
            if (!oldWork.equals(newWork))
                oldWork.delete();
            tab.path = newFile.getPath();
            if (tab.uiTab != null) {
                tab.uiTab.setText(newFileName);
                tab.uiTab.setTooltip(tip(tab.path));
            }
            // pkgPathProperty holds the working copy path, not the package path. Only the current
            // tab's property is updated.
            if (tab == currentTab)
                pkgPathProperty.setValue(tab.workFile.getAbsolutePath());
            updateOpenTabsPref();
            return true;
        } catch (Exception e) {
            showError(e);
            return false;
        }
    }

    /**
     * Package settings dialog: file name, package format and encryption on save.
     */
    @FXML
    private void showPackageSettings() {
        PackageTab tab = currentTab;
        if (tab == null)
            return;
        int version;
        int license;
        try (UnrealPackage up = new UnrealPackage(tab.workFile, true)) {
            version = up.getVersion();
            license = up.getLicense();
        } catch (Exception e) {
            showError(e);
            return;
        }

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(tr("title.pkgSettings"));
        dialog.setHeaderText(new File(tab.path).getName() + "  (" + tr("word.version") + " " + version + ", "
                + tr("word.license") + " " + license + ")");
        GridPane grid = new GridPane();
        grid.setHgap(5);
        grid.setVgap(8);
        grid.setPadding(new Insets(10));
        ComboBox<String> formatCombo = new ComboBox<>(FXCollections.observableArrayList(tr("format.old"), tr("format.new")));
        // Any license above 10 is shown as the new format.
        int formatInitial = license > 10 ? 1 : 0;
        formatCombo.getSelectionModel().select(formatInitial);
        formatCombo.setMaxWidth(Double.MAX_VALUE);
        CheckBox cryptBox = new CheckBox(tr("check.saveEncrypted"));
        cryptBox.setSelected(tab.saveEncrypted);
        TextField nameField = new TextField(new File(tab.path).getName());
        nameField.setPrefColumnCount(28);
        grid.add(new Label(tr("label.name")), 0, 0);
        grid.add(nameField, 1, 0);
        grid.add(new Label(tr("label.format")), 0, 1);
        grid.add(formatCombo, 1, 1);
        grid.add(cryptBox, 0, 2, 2, 1);
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        styleDialog(dialog);

        Optional<ButtonType> result = dialog.showAndWait();
        if (!result.isPresent() || result.get() != ButtonType.OK)
            return;
        String newName = nameField.getText().trim();
        // Names are compared ignoring case, so a case-only change does not rename. A cancelled or
        // failed rename skips the encryption and format changes too.
        if (!newName.isEmpty() && !newName.equalsIgnoreCase(new File(tab.path).getName())
                && !renamePackage(tab, newName))
            return;
        if (cryptBox.isSelected() != tab.saveEncrypted) {
            tab.saveEncrypted = cryptBox.isSelected();
            updateSaveButton();
        }
        int formatSelected = formatCombo.getSelectionModel().getSelectedIndex();
        if (formatSelected != formatInitial) {
            // New format: version 133, license 40; old format: version 118, license 0.
            int newVersion = formatSelected == 1 ? 133 : 118;
            int newLicense = formatSelected == 1 ? 40 : 0;
            // The snapshot is taken before the background conversion, so undo returns to the
            // unconverted file.
            snapshotForUndo();
            // -1 makes the ProgressIndicator indeterminate.
            progress.setProgress(-1);
            progress.setVisible(true);
            // Conversion runs off the FX thread. All UI updates, on success and on failure, go
            // back through Platform.runLater.
            ForkJoinPool.commonPool().execute(() -> {
                try {
                    PackageEditor.convertFormat(tab.workFile, newVersion, newLicense);
                    Platform.runLater(() -> {
                        progress.setVisible(false);
                        markDirty();
                        reloadPackage();
                    });
                } catch (Exception e1) {
                    Platform.runLater(() -> {
                        progress.setVisible(false);
                        showError(e1);
                    });
                }
            });
        }
    }

}
