package acmi.l2.clientmod.l2tool;
import acmi.l2.clientmod.io.UnrealPackage;
import acmi.l2.clientmod.l2tool.img.DDS;
import acmi.l2.clientmod.l2tool.img.G16;
import acmi.l2.clientmod.l2tool.img.MipMapInfo;
import acmi.l2.clientmod.l2tool.img.P8;
import acmi.l2.clientmod.l2tool.img.Resource;
import acmi.l2.clientmod.l2tool.img.TGA;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.TilePane;

public class Controller implements Initializable {

    private final StringProperty pkgPathProperty = new SimpleStringProperty();
    private final ObjectProperty<MipMapInfo> textureInfoProperty = new SimpleObjectProperty<>();

    @FXML private ScrollPane gridScroll;
    @FXML private TilePane texturesGrid;

    // list view
    @FXML private TableView<MipMapInfo> texturesTable;
    private final ObservableList<MipMapInfo> tableItems = FXCollections.observableArrayList();
    private MipMapInfo contextMenuTarget;

    // multi-selection state
    private final LinkedHashSet<MipMapInfo> selectedTextures = new LinkedHashSet<>();
    private MipMapInfo selectionAnchor; // anchor for range select
    /** Textures in the currently displayed order. */
    private List<MipMapInfo> shownOrder = new ArrayList<>();
    private boolean syncingSelection; // guards syncTableSelection against selection↔table feedback

    // lazy thumbnails (background-loaded, fed into grid tiles and the list view's thumbnail column)
    private Map<Integer, Image> thumbCache = new HashMap<>(); // export index -> thumbnail
    private final Map<Integer, SimpleObjectProperty<Image>> tableThumbProps = new HashMap<>();
    private final Map<MipMapInfo, Node> tileByInfo = new HashMap<>(); // info -> tile, to restyle the selected one
    private final Map<MipMapInfo, ImageView> thumbViews = new HashMap<>(); // info -> tile ImageView, for async updates
    private final AtomicInteger thumbGeneration = new AtomicInteger(); // bump to cancel stale loads
    /**
     * A single daemon thread runs loads one at a time in submission order and does not keep the
     * JVM alive on exit.
     */
    private final ExecutorService thumbExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "thumbnail-loader");
        t.setDaemon(true);
        return t;
    });

    private void renameTexture(MipMapInfo info) {
        String pkgPath = pkgPathProperty.get();
        if (info == null || pkgPath == null)
            return;
        // edit/show the FULL name, group included
        String currentName;
        try (UnrealPackage up = new UnrealPackage(new File(pkgPath), true)) {
            currentName = ((UnrealPackage.ExportEntry) up.getExportTable().get(info.exportIndex)).getObjectInnerFullName();
        } catch (Exception e) {
            showError(e);
            return;
        }
        // Splits on the last dot, so "A.B.C" gives group "A.B" and name "C". With no dot, dot is
        // -1: the group is empty and the name is the whole string. A leading dot at index 0 also
        // yields an empty group.
        int dot = currentName.lastIndexOf('.');
        String currentGroup = dot > 0 ? currentName.substring(0, dot) : "";
        String currentShort = currentName.substring(dot + 1);

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(tr("title.rename"));
        GridPane grid = new GridPane();
        grid.setHgap(5);
        grid.setVgap(5);
        grid.setPadding(new Insets(10, 10, 10, 10));
        ComboBox<String> groupField = groupCombo(currentGroup);
        TextField nameField = new TextField(currentShort);
        nameField.setPrefColumnCount(25);
        grid.add(new Label(tr("label.group")), 0, 0);
        grid.add(groupField, 1, 0);
        grid.add(new Label(tr("label.name")), 0, 1);
        grid.add(nameField, 1, 1);
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        styleDialog(dialog);
        Platform.runLater(nameField::requestFocus);
        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            String newShort = nameField.getText().trim();
            String newGroup = groupComboValue(groupField);
            if (newShort.isEmpty())
                return; // blank name -> keep the old one
            String newName = newGroup.isEmpty() ? newShort : newGroup + "." + newShort;
            if (newName.equals(currentName))
                return; // unchanged
            // The snapshot is taken only after the blank and unchanged checks, so cancelled or
            // no-op renames add no undo step, and before the write, so undo restores the old name.
            snapshotForUndo();
            try (UnrealPackage up = new UnrealPackage(new File(pkgPath), false)) {
                up.renameExport(info.exportIndex, newName);
            } catch (Exception e) {
                showError(e);
                return;
            }
            markDirty();
            // The export table changed on disk, so the view is rebuilt from the package.
            reloadPackage();
        }
    }

    // --- multi-selection helpers ---

    /** Select just this texture. */
    private void selectTexture(MipMapInfo info) {
        selectedTextures.clear();
        if (info != null)
            selectedTextures.add(info);
        selectionAnchor = info;
        textureInfoProperty.set(info);
        syncTableSelection();
        updateTileSelection();
    }

    /** Select every texture currently shown. */
    private void selectAllTextures() {
        if (shownOrder.isEmpty())
            return;
        selectedTextures.clear();
        selectedTextures.addAll(shownOrder);
        // The anchor is the first shown texture and the primary is the last, so a following range
        // select spans from the top.
        selectionAnchor = shownOrder.get(0);
        MipMapInfo last = shownOrder.get(shownOrder.size() - 1);
        if (texturesTable.isVisible()) {
            // Set while selecting rows programmatically so the table's selection listener ignores
            // these changes and does not rewrite selectedTextures.
            syncingSelection = true;
            texturesTable.getSelectionModel().clearSelection();
            for (MipMapInfo m : shownOrder) {
                // Only rows the table actually holds are selected. shownOrder may contain entries
                // absent from tableItems.
                if (tableItems.contains(m))
                    texturesTable.getSelectionModel().select(m);
            }
            syncingSelection = false;
        }
        textureInfoProperty.set(last);
        updateTileSelection();
    }

    /** Toggle one texture in/out of the selection. */
    private void toggleSelectTexture(MipMapInfo info) {
        if (selectedTextures.contains(info))
            selectedTextures.remove(info);
        else
            selectedTextures.add(info);
        selectionAnchor = info;
        // Removing the last selected texture clears the primary. Otherwise the clicked texture
        // becomes primary.
        textureInfoProperty.set(selectedTextures.isEmpty() ? null : info);
        updateTileSelection();
    }

    /** Select the contiguous range between the anchor and this texture (in current order). */
    private void rangeSelectTexture(MipMapInfo info) {
        // Falls back to a single select when there is no anchor or the anchor is no longer shown.
        // The anchor is not moved here, so repeated range selects pivot on the same texture.
        if (selectionAnchor == null || !shownOrder.contains(selectionAnchor)) {
            selectTexture(info);
            return;
        }
        int from = shownOrder.indexOf(selectionAnchor);
        int to = shownOrder.indexOf(info);
        if (to == -1) {
            selectTexture(info);
            return;
        }
        selectedTextures.clear();
        int lo = Math.min(from, to);
        int hi = Math.max(from, to);
        for (int i = lo; i <= hi; i++)
            selectedTextures.add(shownOrder.get(i));
        textureInfoProperty.set(info);
        updateTileSelection();
    }

    /** Push the current primary selection into the list view, guarded against feedback. */
    private void syncTableSelection() {
        // Skipped while hidden, and re-entry is blocked while a sync is already in progress.
        if (!texturesTable.isVisible() || syncingSelection)
            return;
        syncingSelection = true;
        // Only the primary is mirrored into the table. Other members of selectedTextures are not
        // selected there.
        texturesTable.getSelectionModel().clearSelection();
        MipMapInfo primary = textureInfoProperty.get();
        if (primary != null && tableItems.contains(primary)) {
            texturesTable.getSelectionModel().select(primary);
            texturesTable.scrollTo(primary);
        }
        syncingSelection = false;
    }

    /** Restyle every tile so only the currently-selected set is highlighted, and keep the primary visible. */
    private void updateTileSelection() {
        MipMapInfo primary = textureInfoProperty.get();
        for (Map.Entry<MipMapInfo, Node> e : tileByInfo.entrySet())
            e.getValue().setStyle(tileStyleFor(e.getKey(), selectedTextures.contains(e.getKey())));
        if (primary != null) {
            Node tile = tileByInfo.get(primary);
            if (tile != null)
                scrollToTileIfHidden(tile);
        }
    }

    /** Scroll the grid vertically so the given tile is visible. */
    private void scrollToTileIfHidden(Node tile) {
        double contentHeight = texturesGrid.getBoundsInLocal().getHeight();
        double viewportHeight = gridScroll.getViewportBounds().getHeight();
        if (contentHeight <= viewportHeight)
            return; // no vertical scrolling active; tile is always visible
        double tileY = tile.getBoundsInParent().getMinY();
        double tileH = tile.getBoundsInParent().getHeight();
        // Vvalue runs from 0 to 1 over the scrollable range, so the pixel offset is v * (content -
        // viewport). Content 1000, viewport 400 and v 0.5 give top = 300.
        double top = gridScroll.getVvalue() * (contentHeight - viewportHeight);
        if (tileY < top || tileY + tileH > top + viewportHeight)
            gridScroll.setVvalue(Math.max(0, Math.min(1, tileY / (contentHeight - viewportHeight))));
    }

    /** Load missing thumbnails of the shown non-GFX textures on the background thread; a generation bump stops the run. */
    private void loadThumbnails(List<MipMapInfo> shown) {
        // GFX entries never get thumbnails. Anything already cached by export index is not decoded
        // again.
        List<MipMapInfo> toLoad = new ArrayList<>();
        for (MipMapInfo info : shown) {
            if (info.format != Resource.Format.GFX && !thumbCache.containsKey(info.exportIndex))
                toLoad.add(info);
        }
        String packagePath = pkgPathProperty.get();
        // There is no task when nothing is missing or no package is open.
        if (toLoad.isEmpty() || packagePath == null)
            return;
        int generation = thumbGeneration.get();
        // The generation is captured now, on the FX thread, so a later bump (for example, a
        // reload) makes this whole run obsolete. Checks inside the task compare against this
        // value, not the live counter.
        thumbExecutor.execute(() -> {
            try (UnrealPackage utx = new UnrealPackage(new File(packagePath), true)) {
                for (MipMapInfo info : toLoad) {
                    // Checked before each decode so a cancelled run stops at the next texture
                    // instead of decoding the rest of the list.
                    if (thumbGeneration.get() != generation)
                        return;
                    try {
                        Image thumb = toThumbnail(decodeThumbSource(utx, info));
                        if (thumb != null) {
                            Platform.runLater(() -> {
                                // This is checked again on the FX thread because a bump can land
                                // between decoding and this callback. thumbCache, thumbViews and
                                // tableThumbProps are only touched here, on the FX thread, never
                                // from the loader thread.
                                if (thumbGeneration.get() == generation) {
                                    thumbCache.put(info.exportIndex, thumb);
                                    ImageView iv = thumbViews.get(info);
                                    if (iv != null)
                                        iv.setImage(thumb);
                                    SimpleObjectProperty<Image> prop = tableThumbProps.get(info.exportIndex);
                                    if (prop != null)
                                        prop.set(thumb);
                                }
                            });
                        }
                    } catch (Exception ignore) {
                        // skip textures that fail to decode
                    }
                }
            } catch (Exception ignore) {
                // package could not be read; thumbnails stay empty
            }
        });
    }

    /** Decode a thumbnail source for a non-GFX, mip-bearing resource. */
    private static BufferedImage decodeThumbSource(UnrealPackage utx, MipMapInfo info) throws Exception {
        // The package is opened once per run and shared by all textures in toLoad.
        UnrealPackage.ExportEntry entry = (UnrealPackage.ExportEntry) utx.getExportTable().get(info.exportIndex);
        byte[] raw = entry.getObjectRawData();
        BufferedImage[] mipMaps;
        switch (info.format) {
        case DXT1:
        case DXT3:
        case DXT5:
            mipMaps = DDS.createFromData(raw, info).getMipMaps();
            break;
        case RGBA8:
            mipMaps = TGA.createFromData(raw, info).getMipMaps();
            break;
        case P8:
            mipMaps = P8.createFromData(raw, info).getMipMaps();
            break;
        case G16:
            mipMaps = G16.createFromData(raw, info).getMipMaps();
            break;
        default:
            return null;
        }
        // pick the smallest mip whose longest side is still at least 128px
        BufferedImage best = mipMaps[0];
        for (BufferedImage m : mipMaps) {
            if (m == null)
                continue;
            if (Math.max(m.getWidth(), m.getHeight()) >= 128
                    && Math.max(m.getWidth(), m.getHeight()) < Math.max(best.getWidth(), best.getHeight()))
                best = m;
        }
        return best;
    }

    /** Downscale + convert a raw BufferedImage to an Image for display. */
    private static Image toThumbnail(BufferedImage img) {
        return toThumbnail(img, 128);
    }

    /** Downscale + convert a raw BufferedImage to an Image, capping the longest side to {@code maxSize}. */
    private static Image toThumbnail(BufferedImage img, int maxSize) {
        if (img == null)
            return null;
        int max = Math.max(img.getWidth(), img.getHeight());
        if (max > maxSize) {
            // Scale factor for the longest side, e.g. 512x256 with maxSize 128 gives s = 0.25 and
            // a 128x64 result.
            double s = maxSize / (double) max;
            // Math.max(1, …) keeps very thin images valid: 1024x4 scales to 128x0.5, which
            // truncates to 0 and is raised to 1.
            int w = Math.max(1, (int) (img.getWidth() * s));
            int h = Math.max(1, (int) (img.getHeight() * s));
            BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(img, 0, 0, w, h, null);
            g.dispose();
            img = scaled;
        }
        return SwingFXUtils.toFXImage(img, null);
    }

    /** Show a styled alert without waiting for it to close. */
    private static void show(Alert.AlertType alertType, String title, String headerText, String contentText) {
        Alert alert = new Alert(alertType);
        alert.setTitle(title);
        alert.setHeaderText(headerText);
        alert.setContentText(contentText);
        styleDialog(alert);
        alert.show();
    }

    /** Error dialog that shows the root cause + the full stack trace in an expandable area. */
    private static void showError(Throwable t) {
        // The trace also goes to stderr, independent of the dialog.
        t.printStackTrace();
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        String stackTrace = sw.toString();
        // Header names the root cause's class; content shows its message.
        Throwable root = t;
        // Follows getCause to the innermost exception. Its class and message describe the dialog,
        // while the area shows the full outer trace.
        while (root.getCause() != null)
            root = root.getCause();

        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(tr("title.error"));
        alert.setHeaderText(root.getClass().getSimpleName());
        alert.setContentText(trimMessage(root.getMessage()));
        TextArea area = new TextArea(stackTrace);
        area.setEditable(false);
        area.setWrapText(false);
        area.setMaxWidth(Double.MAX_VALUE);
        area.setMaxHeight(Double.MAX_VALUE);
        // a small, bounded viewport so the dialog doesn't grow tall
        area.setPrefRowCount(14);
        area.setStyle("-fx-font-family: 'monospaced'; -fx-font-size: 11;");
        alert.getDialogPane().setExpandableContent(area);
        alert.getDialogPane().setExpanded(true); // trace visible without an extra click
        alert.setResizable(true);
        // Copy the full trace to the system clipboard (a leading button that doesn't close the dialog)
        ButtonType copyType = new ButtonType(tr("btn.copy"), ButtonBar.ButtonData.LEFT);
        alert.getDialogPane().getButtonTypes().add(copyType);
        Button copyButton = (Button) alert.getDialogPane().lookupButton(copyType);
        // An event filter that consumes ACTION stops the dialog's default handling, so copying
        // leaves the alert open.
        copyButton.addEventFilter(ActionEvent.ACTION, e -> {
            ClipboardContent content = new ClipboardContent();
            content.putString(stackTrace);
            Clipboard.getSystemClipboard().setContent(content);
            e.consume(); // don't close the dialog
        });
        styleDialog(alert);
        alert.show();
    }

    private static String trimMessage(String s) {
        // Caps the shown message at 160 characters. A null message stays null.
        return s == null ? null : s.substring(0, Math.min(160, s.length()));
    }

    /**
     * Finds the export index of a Texture by full name (case-insensitive).
     * Returns -1 if not found or the package can't be read.
     */
    private static int findTextureIndex(String pkgPath, String fullName) {
        try (UnrealPackage up = new UnrealPackage(new File(pkgPath), true)) {
            for (UnrealPackage.ExportEntry e : up.getExportTable()) {
                // Only Engine.Texture exports are matched, and the first match in table order
                // wins. A read failure returns -1, the same as not found.
                if ("Engine.Texture".equals(e.getFullClassName())
                        && e.getObjectInnerFullName().equalsIgnoreCase(fullName))
                    return e.getIndex();
            }
        } catch (Exception ignore) {
        }
        return -1;
    }
}
