package acmi.l2.clientmod.l2tool;

import acmi.l2.clientmod.io.UnrealPackage;
import acmi.l2.clientmod.l2tool.img.MipMapInfo;
import acmi.l2.clientmod.l2tool.img.Resource;
import acmi.l2.clientmod.l2tool.pkg.PackageEditor;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class Controller implements Initializable {

    private final StringProperty pkgPathProperty = new SimpleStringProperty();
    private final ObjectProperty<MipMapInfo> textureInfoProperty = new SimpleObjectProperty<>();
    @FXML
    private ProgressIndicator progress;

    /**
     * Static, so it is shared by every controller instance.
     */
    private static boolean darkTheme;
    private ContextMenu tileContextMenu;
    private MenuItem ctxRename, ctxProperties, ctxCopy, ctxCut, ctxFixSize, ctxCopyParams, ctxPasteParams, ctxCreateAnim, ctxOpenIn;
    private Menu ctxCompress;
    private ContextMenu pasteMenu;
    private MenuItem pasteItem;
    private MipMapInfo contextMenuTarget;
    private Map<String, Object> paramsClipboard;

    /**
     * Insertion order is kept so drag exports and the paste focus follow the order textures were
     * selected in.
     */
    private final LinkedHashSet<MipMapInfo> selectedTextures = new LinkedHashSet<>();

    /**
     * State for one open package: its working copy, dirty flags, undo and redo snapshot files,
     * loaded textures and thumbnails, and the last view settings.
     */
    private static class PackageTab {
        String path;
        File workFile;
        Tab uiTab;
        boolean dirty;
        boolean tampered;
        boolean hadDeletions;
        int cryptVer;
        boolean saveEncrypted;
        final List<File> undoFiles = new ArrayList<>();
        final List<File> redoFiles = new ArrayList<>();
        /**
         * This counter only grows, so snapshot file names are not reused within a tab even after
         * old snapshots are deleted.
         */
        int snapshotSeq;
        final List<MipMapInfo> textures = new ArrayList<>();
        final Map<Integer, Image> thumbs = new HashMap<>();
        boolean loaded;
        String group;
        boolean allGroups;
        String filter;
        String selectedName;

        PackageTab(String path) {
            this.path = path;
        }
    }

    private PackageTab currentTab;

    private Map<Integer, Image> thumbCache = new HashMap<>();
    private final Map<MipMapInfo, ImageView> thumbViews = new HashMap<>();

    private Node createTile(MipMapInfo info) {
        StackPane imgPane = new StackPane();
        imgPane.setMinSize(128, 128);
        imgPane.setPrefSize(128, 128);
        imgPane.setMaxSize(128, 128);

        // GFX entries get a text placeholder and no image view, so they never appear in thumbViews
        // or get a split overlay.
        if (info.format == Resource.Format.GFX) {
            Label gfx = new Label("GFX");
            gfx.setStyle("-fx-text-fill: #808080; -fx-font-size: 24; -fx-font-weight: bold;");
            imgPane.getChildren().add(gfx);
        } else {
            ImageView iv = new ImageView();
            iv.setFitWidth(128);
            iv.setFitHeight(128);
            iv.setPreserveRatio(true);
            iv.setSmooth(true);

            // Thumbnails are looked up by export index. On a miss the view starts empty, and it is
            // still recorded in thumbViews for this texture.
            Image cached = thumbCache.get(info.exportIndex);
            if (cached != null) {
                iv.setImage(cached);
            }
            imgPane.getChildren().add(iv);
            thumbViews.put(info, iv);
            Node grid = split9Overlay(info, 128);
            if (grid != null) imgPane.getChildren().add(grid);
        }

        // This is the part after the last dot. A name without a dot is shown in full.
        Label name = new Label(info.name.substring(info.name.lastIndexOf('.') + 1));
        // Colours are read from darkTheme when the tile is built, so existing tiles keep their
        // colours until they are recreated.
        name.setStyle("-fx-text-fill: " + (darkTheme ? "white" : "#202020") + "; -fx-font-size: 11;");
        name.setMaxWidth(128);

        Label desc = new Label(info.format == Resource.Format.GFX ? "[GFX]" : "[" + formatDisplay(info.format) + "] " + info.width + "x" + info.height);
        desc.setStyle("-fx-text-fill: " + (darkTheme ? "#a0a0a0" : "#707070") + "; -fx-font-size: 10;");

        VBox tile = new VBox(2, imgPane, name, desc);
        tile.setPadding(new Insets(3));
        tile.setAlignment(Pos.TOP_CENTER);
        tile.setStyle(tileStyleFor(info, false));

        Tooltip tt = tip(info.name + (info.format == Resource.Format.GFX ? " [GFX]" : " [" + formatDisplay(info.format) + "] " + info.width + "x" + info.height));
        if (isBadSize(info)) {
            Label warn = new Label(trf("msg.badSize", info.width + "x" + info.height));
            warn.setStyle("-fx-text-fill: #ff6b6b; -fx-font-weight: bold;");
            warn.setWrapText(true);
            tt.setGraphic(warn);
            tt.setContentDisplay(ContentDisplay.BOTTOM);
        }
        Tooltip.install(tile, tt);

        tile.setOnMouseClicked((MouseEvent event) -> _lambda$createTile$0(info, event));
        tile.setOnContextMenuRequested((ContextMenuEvent event) -> _lambda$createTile$1(info, tile, event));
        tile.setOnDragDetected((MouseEvent event) -> _lambda$createTile$2(info, tile, event));

        return tile;
    }

    /**
     * The canvas matches the size the image is shown at after aspect fitting. A 256x128 texture at
     * fitSize 128 gives a 128x64 canvas, and a split at v=64 is drawn at x = round(128*64/256) +
     * 0.5 = 32.5. The half pixel centres the 1-pixel stroke on a pixel.
     */
    private static Node split9Overlay(MipMapInfo info, double fitSize) {
        if (!info.split9 || info.width <= 0 || info.height <= 0 || info.split9X == null || info.split9Y == null) return null;
        double maxDim = Math.max(info.width, info.height);
        double dispW = fitSize * info.width / maxDim;
        double dispH = fitSize * info.height / maxDim;
        Canvas grid = new Canvas(dispW, dispH);
        GraphicsContext g = grid.getGraphicsContext2D();
        g.setStroke(Color.CYAN);
        g.setLineWidth(1);
        for (int v : info.split9X) {
            // Splits at 0 or at or past the edge are skipped, so only interior lines are drawn.
            if (v > 0 && v < info.width) {
                double x = Math.round(dispW * v / info.width) + 0.5;
                g.strokeLine(x, 0, x, dispH);
            }
        }
        for (int v : info.split9Y) {
            if (v > 0 && v < info.height) {
                double y = Math.round(dispH * v / info.height) + 0.5;
                g.strokeLine(0, y, dispW, y);
            }
        }
        // The overlay passes mouse events through so clicks and drags still reach the tile.
        grid.setMouseTransparent(true);
        return grid;
    }

    private static final Set<String> IMPORT_EXTS = new HashSet<>(Arrays.asList(
            "dds", "tga", "bmp", "gfx", "png", "jpg", "jpeg", "gif"));

    private static boolean isImportableFile(File f) {
        String n = f.getName().toLowerCase();
        int dot = n.lastIndexOf('.');
        // dot > 0 rejects names with no extension and names that are only an extension, such as
        // ".png".
        return dot > 0 && IMPORT_EXTS.contains(n.substring(dot + 1));
    }

    private void installDropImport(Node target) {
        target.setOnDragOver((DragEvent event) -> _lambda$installDropImport$0(event));
        target.setOnDragDropped((DragEvent event) -> _lambda$installDropImport$1(event));
    }

    private List<File> dragExportFiles(MipMapInfo origin) {
        List<File> out = new ArrayList<>();
        String pkgPath = pkgPathProperty.get();
        if (pkgPath == null) return out;
        // Dragging a selected tile exports the whole selection. Dragging an unselected tile
        // exports only that tile.
        List<MipMapInfo> targets = selectedTextures.contains(origin)
                ? new ArrayList<>(selectedTextures) : Collections.singletonList(origin);
        try {
            File dir = new File(System.getProperty("java.io.tmpdir"), "l2tool_drag");
            dir.mkdirs();
            try (UnrealPackage utx = new UnrealPackage(new File(pkgPath), true)) {
                for (MipMapInfo t : targets) {
                    String shortName = t.name.substring(t.name.lastIndexOf('.') + 1);
                    // Files are named by short name in a shared temp folder, so a later export
                    // with the same name overwrites the earlier file.
                    File f = new File(dir, shortName + "." + extFor(t));
                    exportOne(utx, t, f);
                    f.deleteOnExit();
                    out.add(f);
                }
            }
        } catch (Exception e) {
            showError(e);
            out.clear();
        }
        return out;
    }

    private void initTileContextMenu() {
        MenuItem export = new MenuItem(tr("menu.export"));
        export.setOnAction((ActionEvent e) -> _lambda$initTileContextMenu$0(e));
        MenuItem rename = new MenuItem(tr("menu.rename"));
        rename.setOnAction((ActionEvent e) -> _lambda$initTileContextMenu$1(e));
        MenuItem delete = new MenuItem(tr("menu.delete"));
        delete.setOnAction((ActionEvent e) -> _lambda$initTileContextMenu$2(e));
        MenuItem properties = new MenuItem(tr("menu.properties"));
        properties.setOnAction((ActionEvent e) -> _lambda$initTileContextMenu$3(e));
        MenuItem copyItem = new MenuItem(tr("menu.copy"));
        copyItem.setAccelerator(new KeyCodeCombination(KeyCode.C, KeyCombination.SHORTCUT_DOWN));
        copyItem.setOnAction((ActionEvent e) -> _lambda$initTileContextMenu$4(e));
        MenuItem cutItem = new MenuItem(tr("menu.cut"));
        cutItem.setAccelerator(new KeyCodeCombination(KeyCode.X, KeyCombination.SHORTCUT_DOWN));
        cutItem.setOnAction((ActionEvent e) -> _lambda$initTileContextMenu$5(e));
        MenuItem copyParams = new MenuItem(tr("menu.copyParams"));
        copyParams.setAccelerator(new KeyCodeCombination(KeyCode.C, KeyCombination.SHORTCUT_DOWN, KeyCombination.SHIFT_DOWN));
        copyParams.setOnAction((ActionEvent e) -> _lambda$initTileContextMenu$6(e));
        MenuItem pasteParams = new MenuItem(tr("menu.pasteParams"));
        pasteParams.setAccelerator(new KeyCodeCombination(KeyCode.V, KeyCombination.SHORTCUT_DOWN, KeyCombination.SHIFT_DOWN));
        pasteParams.setOnAction((ActionEvent e) -> _lambda$initTileContextMenu$7(e));
        MenuItem createAnim = new MenuItem(tr("menu.createAnim"));
        createAnim.setOnAction((ActionEvent e) -> _lambda$initTileContextMenu$8(e));
        MenuItem openIn = new MenuItem(tr("menu.openIn"));
        openIn.setOnAction((ActionEvent e) -> _lambda$initTileContextMenu$9(e));
        Menu compress = new Menu(tr("menu.compress"));
        String[] targets = {"RGBA8 (TGA)", "DXT1", "DXT3", "DXT5", "P8 (BMP)"};
        Resource.Format[] formats = {Resource.Format.RGBA8, Resource.Format.DXT1, Resource.Format.DXT3, Resource.Format.DXT5, Resource.Format.P8};
        for (int i = 0; i < targets.length; i++) {
            final Resource.Format target = formats[i];
            MenuItem item = new MenuItem(targets[i]);
            item.setOnAction((ActionEvent e) -> _lambda$initTileContextMenu$10(target, e));
            compress.getItems().add(item);
        }
        MenuItem fixSize = new MenuItem(tr("menu.fixSize"));
        fixSize.setStyle("-fx-text-fill: #ff5555; -fx-font-weight: bold;");
        fixSize.setOnAction((ActionEvent e) -> _lambda$initTileContextMenu$11(e));
        // Delete is bound to Shortcut+D.
        delete.setAccelerator(new KeyCodeCombination(KeyCode.D, KeyCombination.SHORTCUT_DOWN));
        ctxRename = rename;
        ctxProperties = properties;
        ctxCopy = copyItem;
        ctxCut = cutItem;
        ctxCompress = compress;
        ctxFixSize = fixSize;
        ctxCopyParams = copyParams;
        ctxPasteParams = pasteParams;
        ctxCreateAnim = createAnim;
        ctxOpenIn = openIn;
        tileContextMenu = new ContextMenu(properties, openIn, rename, compress, fixSize, createAnim,
                new SeparatorMenuItem(), export,
                new SeparatorMenuItem(), copyItem, cutItem, delete,
                new SeparatorMenuItem(), copyParams, pasteParams);

        // A separate menu that holds only Paste.
        pasteItem = new MenuItem(tr("menu.paste"));
        pasteItem.setAccelerator(new KeyCodeCombination(KeyCode.V, KeyCombination.SHORTCUT_DOWN));
        pasteItem.setOnAction((ActionEvent e) -> _lambda$initTileContextMenu$12(e));
        pasteMenu = new ContextMenu(pasteItem);
    }

    private void prepareContextMenu() {
        // Zero or one selected texture counts as single, so single-item actions also work with no
        // selection.
        boolean single = selectedTextures.size() <= 1;
        ctxRename.setVisible(single);
        ctxProperties.setVisible(single);
        // Badly sized textures show Fix Size in place of Compress. GFX entries never count as
        // badly sized.
        boolean badSizeTarget = contextMenuTarget != null
                && contextMenuTarget.format != Resource.Format.GFX
                && isBadSize(contextMenuTarget);
        ctxCompress.setVisible(single && !badSizeTarget);
        ctxCopyParams.setVisible(single);
        ctxFixSize.setVisible(single && badSizeTarget);
        boolean image = contextMenuTarget != null && contextMenuTarget.format != Resource.Format.GFX;
        boolean copyable = contextMenuTarget != null;
        ctxCopy.setDisable(!copyable);
        ctxCut.setDisable(!copyable);
        ctxCompress.setDisable(!image);
        ctxProperties.setDisable(!image);
        ctxCopyParams.setDisable(!image);
        // Paste Params stays disabled until something has been copied. An empty copied map still
        // enables it.
        ctxPasteParams.setDisable(!image || paramsClipboard == null);
        ctxCreateAnim.setVisible(animSelectionBase() != null);
        ctxOpenIn.setVisible(single);
        // Open In is unavailable for P8 textures.
        ctxOpenIn.setDisable(contextMenuTarget == null || contextMenuTarget.format == Resource.Format.P8);
    }

    /**
     * Returns the shared base name only when at least two textures are selected, none is GFX,
     * every name has a frame index and all base names match ignoring case. Otherwise it returns
     * null.
     */
    private String animSelectionBase() {
        if (selectedTextures.size() < 2) return null;
        String base = null;
        for (MipMapInfo t : selectedTextures) {
            if (t.format == Resource.Format.GFX || animFrameIndex(t.name) < 0) return null;
            String b = animBaseName(t.name);
            if (base == null) base = b;
            else if (!base.equalsIgnoreCase(b)) return null;
        }
        return base;
    }

    private void createAnimationFromSelection() {
        String pkgPath = pkgPathProperty.get();
        String base = animSelectionBase();
        if (base == null || pkgPath == null) return;
        List<MipMapInfo> frames = new ArrayList<>(selectedTextures);
        // Selection order is click order, so frames are sorted by the index parsed from their
        // names before linking.
        frames.sort(Comparator.comparingInt(t -> animFrameIndex(t.name)));

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(tr("menu.createAnim"));
        dialog.setHeaderText(base + "  (" + frames.size() + ")");
        GridPane grid = new GridPane();
        grid.setHgap(5);
        grid.setVgap(8);
        grid.setPadding(new Insets(10));
        TextField fpsField = new TextField("8");
        fpsField.setPrefColumnCount(6);
        CheckBox loopBox = new CheckBox(tr("check.loop"));
        loopBox.setSelected(true);
        grid.add(new Label(tr("label.fps")), 0, 0);
        grid.add(fpsField, 1, 0);
        grid.add(loopBox, 0, 1, 2, 1);
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        styleDialog(dialog);
        // Focus is requested after the dialog is shown, otherwise the dialog's default focus would
        // override it.
        Platform.runLater(fpsField::requestFocus);
        Optional<ButtonType> result = dialog.showAndWait();
        if (!result.isPresent() || result.get() != ButtonType.OK) return;
        float fpsParsed;
        try {
            fpsParsed = Float.parseFloat(fpsField.getText().trim());
        } catch (NumberFormatException ignore) {
            fpsParsed = 8;
        }
        // The frame rate is clamped to 0.5..60, and unparsable text falls back to 8. For example
        // "120" becomes 60 and "0" becomes 0.5.
        float fps = Math.max(0.5f, Math.min(60f, fpsParsed));
        boolean loop = loopBox.isSelected();
        // This is taken after sorting, so focus returns to the first frame.
        String focusName = frames.get(0).name;

        // The snapshot is taken on the FX thread before the background task starts, so undo
        // restores the state from before any frame is edited.
        snapshotForUndo();
        // -1 puts the indicator into indeterminate mode while the background task runs.
        progress.setProgress(-1);
        progress.setVisible(true);
        ForkJoinPool.commonPool().execute(() -> {
            try {
                // All object references are read first and the package is closed before any edit.
                // PackageEditor then reopens the file once per frame.
                int[] refs = new int[frames.size()];
                try (UnrealPackage up = new UnrealPackage(new File(pkgPath), true)) {
                    for (int i = 0; i < frames.size(); i++) {
                        refs[i] = up.getExportTable().get(frames.get(i).exportIndex).getObjectReference();
                    }
                }
                for (int i = 0; i < frames.size(); i++) {
                    // Each frame points to the next frame's object reference. The last frame
                    // points back to the first when looping, otherwise it gets 0 and AnimNext is
                    // removed. For refs [a, b, c] with loop on this gives a→b, b→c, c→a; with loop
                    // off, c has no AnimNext.
                    int next = i < frames.size() - 1 ? refs[i + 1] : (loop ? refs[0] : 0);
                    Map<String, Object> sets = new HashMap<>();
                    Set<String> removes = new HashSet<>();
                    // Only the first frame (the lowest frame index after sorting) carries the
                    // frame rate and frame count. They are removed from every other frame so a
                    // frame that used to head another animation no longer does.
                    if (i == 0) {
                        sets.put("MinFrameRate", fps);
                        sets.put("MaxFrameRate", fps);
                        sets.put("TotalFrameNum", frames.size());
                    } else {
                        removes.add("MinFrameRate");
                        removes.add("MaxFrameRate");
                        removes.add("TotalFrameNum");
                    }
                    if (next != 0) sets.put("AnimNext", next);
                    else removes.add("AnimNext");
                    PackageEditor.updateTextureProps(new File(pkgPath), frames.get(i).exportIndex, sets, removes);
                }
                // UI updates and the reload are posted back to the FX thread, because the edits
                // run on the common pool.
                Platform.runLater(() -> {
                    progress.setVisible(false);
                    markDirty();
                    reloadPackage();
                    focusAfterReload(focusName);
                });
            } catch (Exception ex) {
                Platform.runLater(() -> {
                    progress.setVisible(false);
                    showError(ex);
                });
            }
        });
    }

    private void copyTextureParams() {
        MipMapInfo info = textureInfoProperty.get();
        String pkgPath = pkgPathProperty.get();
        if (info == null || pkgPath == null || info.format == Resource.Format.GFX) return;
        try {
            PackageEditor.FullProps props = PackageEditor.readTexturePropsFull(new File(pkgPath), info.exportIndex);
            Map<String, Object> copied = new HashMap<>();
            // Only copyable parameters that are present are stored. Absent ones are left out on
            // purpose, and paste turns them into removals.
            for (String name : COPYABLE_PARAMS) {
                Object v = props.values.get(name);
                if (v != null) copied.put(name, v);
            }
            paramsClipboard = copied;
        } catch (Exception ex) {
            showError(ex);
        }
    }

    private void pasteTextureParams() {
        String pkgPath = pkgPathProperty.get();
        if (paramsClipboard == null || pkgPath == null) return;
        // Pasting goes to every non-GFX texture in the selection. If there is none, it falls back
        // to the current texture. GFX entries are never touched.
        List<MipMapInfo> targets = new ArrayList<>();
        for (MipMapInfo t : selectedTextures) {
            if (t.format != Resource.Format.GFX) targets.add(t);
        }
        if (targets.isEmpty()) {
            MipMapInfo cur = textureInfoProperty.get();
            if (cur != null && cur.format != Resource.Format.GFX) targets.add(cur);
        }
        if (targets.isEmpty()) return;
        // Paste works on a copy of the clipboard. Every copyable parameter missing from that copy
        // is removed from the targets, so the targets end up matching the source exactly for that
        // set.
        Map<String, Object> sets = new HashMap<>(paramsClipboard);
        Set<String> removes = new HashSet<>();
        for (String name : COPYABLE_PARAMS) {
            if (!sets.containsKey(name)) removes.add(name);
        }
        snapshotForUndo();
        String focusName = targets.get(0).name;
        progress.setProgress(-1);
        progress.setVisible(true);
        ForkJoinPool.commonPool().execute(() -> {
            try {
                for (MipMapInfo t : targets) {
                    PackageEditor.updateTextureProps(new File(pkgPath), t.exportIndex, sets, removes);
                }
                Platform.runLater(() -> {
                    progress.setVisible(false);
                    markDirty();
                    reloadPackage();
                    focusAfterReload(focusName);
                });
            } catch (Exception ex) {
                Platform.runLater(() -> {
                    progress.setVisible(false);
                    showError(ex);
                });
            }
        });
    }

    private void snapshotForUndo() {
        snapshotForUndo(currentTab);
    }

    /**
     * The work file is copied next to itself as undo_N.bin, with N taken from a per-tab counter.
     * Only the 15 newest snapshots are kept and the oldest files are deleted. Any new snapshot
     * discards the redo history. If the copy fails, the error is only printed and the edit goes
     * ahead without an undo entry.
     */
    private void snapshotForUndo(PackageTab tab) {
        if (tab == null) return;
        try {
            File snapshot = new File(tab.workFile.getParentFile(), "undo_" + (tab.snapshotSeq++) + ".bin");
            Files.copy(tab.workFile.toPath(), snapshot.toPath(), StandardCopyOption.REPLACE_EXISTING);
            snapshot.deleteOnExit();
            tab.undoFiles.add(snapshot);
            while (tab.undoFiles.size() > 15) tab.undoFiles.remove(0).delete();
            for (File r : tab.redoFiles) r.delete();
            tab.redoFiles.clear();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
