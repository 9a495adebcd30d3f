package acmi.l2.clientmod.l2tool;
import acmi.l2.clientmod.io.UnrealPackage;
import acmi.l2.clientmod.l2tool.img.Converter;
import acmi.l2.clientmod.l2tool.img.MipMapInfo;
import acmi.l2.clientmod.l2tool.img.P8Image;
import acmi.l2.clientmod.l2tool.img.Quantizer;
import acmi.l2.clientmod.l2tool.img.Resource;
import acmi.l2.clientmod.l2tool.pkg.PackageEditor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ForkJoinPool;
import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.GridPane;

public class Controller implements Initializable {
    private final StringProperty pkgPathProperty = new SimpleStringProperty();
    private final ObjectProperty<MipMapInfo> textureInfoProperty = new SimpleObjectProperty<>();

    @FXML
    private ProgressIndicator progress;
    @FXML
    private ComboBox<String> groupsList;
    @FXML
    private ToggleButton allGroups;

    // internal clipboard for copy/cut/paste
    private final List<ClipItem> clipboardItems = new ArrayList<>();

    /**
     * Clipboard entry with one of two payload shapes: gfx picks which fields are set, and the
     * other shape's fields are always null.
     */
    private static class ClipItem {
        final String shortName;
        final boolean gfx;
        // regular texture payload (gfx == false)
        final Resource resource;
        final PackageEditor.TexProps props;      // decoded texture properties
        final Map<String, Object> fullParams;    // complete source property map
        // GFx payload (gfx == true): raw export bytes + extension
        final byte[] gfxBytes;
        final String gfxExt;

        ClipItem(String shortName, Resource resource,
                 PackageEditor.TexProps props,
                 Map<String, Object> fullParams) {
            this.shortName = shortName;
            this.gfx = false;
            this.resource = resource;
            this.props = props;
            this.fullParams = fullParams;
            this.gfxBytes = null;
            this.gfxExt = null;
        }

        ClipItem(String shortName, byte[] gfxBytes, String gfxExt) {
            this.shortName = shortName;
            this.gfx = true;
            this.gfxBytes = gfxBytes;
            this.gfxExt = gfxExt;
            this.resource = null;
            this.props = null;
            this.fullParams = null;
        }
    }

    /**
     * Decodes the selection off the FX thread and replaces the internal clipboard only if at least
     * one item decoded; an empty result leaves the previous clipboard contents in place.
     */
    private void copySelectedTextures() {
        String pkgPath = pkgPathProperty.get();
        List<MipMapInfo> sel = currentSelection();
        if (pkgPath == null || sel.isEmpty()) return;
        progress.setProgress(-1);
        progress.setVisible(true);
        ForkJoinPool.commonPool().execute(() -> {
            try {
                // One-element array so extractClipItems can hand a count back; a nonzero value
                // with no items triggers the unsupported-P8 warning.
                int[] sk = new int[1];
                List<ClipItem> items = extractClipItems(pkgPath, sel, sk);
                Platform.runLater(() -> {
                    progress.setVisible(false);
                    if (items.isEmpty()) {
                        // Nothing decodable: without a user-visible reason the menu item looks dead.
                        if (sk[0] > 0)
                            show(Alert.AlertType.WARNING, tr("menu.copy"), null,
                                trf("msg.copyUnsupported", Resource.Format.P8));
                    } else {
                        clipboardItems.clear();
                        clipboardItems.addAll(items);
                    }
                    // the selection goes to the system clipboard even when the internal clipboard is left untouched
                    setSystemClipboardForSelection(pkgPath, new ArrayList<>(sel));
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    progress.setVisible(false);
                    showError(e);
                });
            }
        });
    }

    /**
     * Like copy, but also removes the copied exports from the package. Exports are removed only
     * when at least one item was extracted.
     */
    private void cutSelectedTextures() {
        String pkgPath = pkgPathProperty.get();
        List<MipMapInfo> sel = currentSelection();
        if (pkgPath == null || sel.isEmpty()) return;
        // P8 items without a palette are never removed, so only snapshot when something else is selected
        boolean anyReal = false;
        for (MipMapInfo info : sel)
            if (info.format != Resource.Format.P8 || info.palette != null) {
                anyReal = true;
                break;
            }
        // The undo snapshot is taken on the FX thread before the background job touches the file.
        if (anyReal) snapshotForUndo();
        progress.setProgress(-1);
        progress.setVisible(true);
        ForkJoinPool.commonPool().execute(() -> {
            try {
                int[] sk = new int[1];
                List<ClipItem> items = extractClipItems(pkgPath, sel, sk);
                // remove the selected exports, except P8 items without a palette
                if (!items.isEmpty()) {
                    // delete highest index first
                    List<Integer> indices = new ArrayList<>();
                    // Same P8 filter as the snapshot check, so paletteless P8 exports survive the
                    // cut.
                    for (MipMapInfo info : sel) {
                        if (info.format == Resource.Format.P8 && info.palette == null) continue;
                        indices.add(info.exportIndex);
                    }
                    // Descending order means each removal can only renumber entries above it, so
                    // the lower indices still queued keep pointing at the intended exports.
                    indices.sort(Collections.reverseOrder());
                    // Opened with false here, unlike the true used everywhere the package is only
                    // read.
                    try (UnrealPackage up = new UnrealPackage(new File(pkgPath), false)) {
                        for (int idx : indices) up.removeExport(idx);
                    }
                }
                Platform.runLater(() -> {
                    progress.setVisible(false);
                    if (!items.isEmpty()) {
                        clipboardItems.clear();
                        clipboardItems.addAll(items);
                        markDirty();
                        reloadPackage();
                    } else if (sk[0] > 0) {
                        show(Alert.AlertType.WARNING, tr("menu.copy"), null,
                            trf("msg.copyUnsupported", Resource.Format.P8));
                    }
                    // nothing removed: don't reload the table or mark the file dirty
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    progress.setVisible(false);
                    showError(e);
                });
            }
        });
    }

    /**
     * Importable files from another program's clipboard win; otherwise the internal clipboard is
     * pasted, with one item asking for a name and several asking only for a group.
     */
    private void pasteTexture() {
        String pkgPath = pkgPathProperty.get();
        if (pkgPath == null) return;
        // files copied outside the application take priority over the internal clipboard
        if (!systemClipboardIsOurs()) {
            List<File> sysFiles = systemClipboardFiles();
            if (sysFiles != null) {
                List<File> importable = new ArrayList<>();
                for (File f : sysFiles) if (isImportableFile(f)) importable.add(f);
                if (!importable.isEmpty()) {
                    importFiles(importable);
                    return;
                }
            }
        }
        if (clipboardItems.isEmpty()) return;
        String selectedGroup = allGroups.isSelected() ? null : groupsList.getSelectionModel().getSelectedItem();
        // "All groups" and the "(no group)" entry both map to the empty group, which makes the
        // full name the bare short name.
        String group = selectedGroup == null || selectedGroup.equals("(no group)") ? "" : selectedGroup;
        if (clipboardItems.size() == 1) {
            pasteSingle(clipboardItems.get(0), group, pkgPath);
        } else {
            pasteMany(new ArrayList<>(clipboardItems), group, pkgPath);
        }
    }

    private void pasteSingle(ClipItem item, String group, String pkgPath) {
        String name = item.shortName;
        String needClass = item.gfx ? "Engine.GFxFlash" : "Engine.Texture";
        // Loops until a usable name is confirmed. An empty name, a same-name export of another
        // class, or answering No re-opens the dialog. Cancel at any prompt leaves the package
        // untouched.
        while (true) {
            Optional<String[]> input = showGroupNameDialog(tr("title.paste"), group, name);
            if (!input.isPresent()) return;
            group = input.get()[0];
            name = input.get()[1];
            if (name.isEmpty()) continue;
            String fullName = group.isEmpty() ? name : group + "." + name;
            // detect an export with the same name before writing anything
            String existing;
            try {
                existing = PackageEditor.findExisting(new File(pkgPath), fullName);
            } catch (Exception e) {
                showError(e);
                return;
            }
            if (existing != null) {
                // An export of a different class is never overwritten; the user must pick another
                // name.
                if (!needClass.equals(existing)) {
                    show(Alert.AlertType.WARNING, tr("title.paste"), null,
                        trf("msg.pasteExistsAs", fullName, existing));
                    continue;
                }
                Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                    trf("msg.replace", fullName), ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
                confirm.setTitle(tr("title.paste"));
                confirm.setHeaderText(null);
                styleDialog(confirm);
                Optional<ButtonType> answer = confirm.showAndWait();
                // Cancel aborts; No re-opens the name dialog
                if (!answer.isPresent() || answer.get() == ButtonType.CANCEL) return;
                if (answer.get() == ButtonType.NO) continue;
            }
            String finalName = fullName;
            // a paste is an undoable step
            snapshotForUndo();
            progress.setProgress(-1);
            progress.setVisible(true);
            ForkJoinPool.commonPool().execute(() -> {
                try {
                    pasteOne(pkgPath, item, finalName);
                    Platform.runLater(() -> {
                        progress.setVisible(false);
                        markDirty();
                        reloadPackage();
                        focusAfterReload(finalName);
                    });
                } catch (Exception e) {
                    Platform.runLater(() -> {
                        progress.setVisible(false);
                        showError(e);
                    });
                }
            });
            return;
        }
    }

    /**
     * Returns a group only when OK is pressed; closing the dialog or Cancel yields empty.
     */
    private Optional<String> showGroupDialog(String title, String group) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(title);
        GridPane grid = new GridPane();
        grid.setHgap(5);
        grid.setVgap(5);
        grid.setPadding(new Insets(10, 10, 10, 10));
        ComboBox<String> groupField = groupCombo(group);
        grid.add(new Label(tr("label.group")), 0, 0);
        grid.add(groupField, 1, 0);
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        styleDialog(dialog);
        // Deferred so the focus request runs after the dialog is shown.
        Platform.runLater(() -> groupField.getEditor().requestFocus());
        Optional<ButtonType> result = dialog.showAndWait();
        return result.isPresent() && result.get() == ButtonType.OK
            ? Optional.of(groupComboValue(groupField))
            : Optional.empty();
    }

    /**
     * Asks for one target group for all items. Conflicts are checked against the export table
     * once, before anything is written.
     */
    private void pasteMany(List<ClipItem> items, String group, String pkgPath) {
        Optional<String> chosen = showGroupDialog(tr("title.paste"), group);
        if (!chosen.isPresent()) return;
        group = chosen.get();
        // existing Texture/GFxFlash exports by lowercased name, mapped to their class
        Map<String, String> existing = new HashMap<>();
        try (UnrealPackage up = new UnrealPackage(new File(pkgPath), true)) {
            for (UnrealPackage.ExportEntry e : up.getExportTable()) {
                String c = e.getFullClassName();
                if (!"Engine.Texture".equals(c) && !"Engine.GFxFlash".equals(c)) continue;
                // Keys are lowercased, so "UI.Icon" and "ui.icon" count as the same name.
                existing.put(e.getObjectInnerFullName().toLowerCase(), c);
            }
        } catch (Exception e) {
            showError(e);
            return;
        }
        // resolve overwrite intent up front: existing matches with a different class get
        // skipped without asking; only class-matching overwrites are counted for the question
        List<ClipItem> ready = new ArrayList<>();
        int conflicts = 0;
        for (ClipItem it : items) {
            String fullName = group.isEmpty() ? it.shortName : group + "." + it.shortName;
            String exClass = existing.get(fullName.toLowerCase());
            if (exClass == null) {
                ready.add(it);
                continue;
            }
            // The map holds only the two classes, so this is true when both sides are GFx or both
            // are textures. Example: a GFx item landing on an existing Texture is dropped here and
            // not counted.
            if ("Engine.GFxFlash".equals(exClass) == it.gfx) {
                conflicts++;
                ready.add(it);
            }
            // class mismatch: skip entirely
        }
        // Stays true when there are no conflicts, so every ready item is pasted without a
        // question.
        boolean replaceConflicts = true;
        if (conflicts > 0) {
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                trf("msg.pasteConflicts", conflicts, ready.size()),
                ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
            confirm.setTitle(tr("title.paste"));
            confirm.setHeaderText(null);
            styleDialog(confirm);
            Optional<ButtonType> answer = confirm.showAndWait();
            if (!answer.isPresent() || answer.get() == ButtonType.CANCEL) return;
            replaceConflicts = answer.get() == ButtonType.YES;
        }
        String grp = group;
        List<ClipItem> finalItems = new ArrayList<>();
        for (ClipItem it : ready) {
            String fullName = grp.isEmpty() ? it.shortName : grp + "." + it.shortName;
            // ready only contains new names or same-class matches, so this drops exactly the
            // conflicting items when the user answered No.
            if (!replaceConflicts && existing.containsKey(fullName.toLowerCase())) continue;
            finalItems.add(it);
        }
        // Returns before the snapshot, so a paste that writes nothing adds no undo step.
        if (finalItems.isEmpty()) return;
        // Focus goes to the first pasted item even if that item's import later fails.
        String focus = grp.isEmpty() ? finalItems.get(0).shortName : grp + "." + finalItems.get(0).shortName;
        snapshotForUndo();
        progress.setProgress(-1);
        progress.setVisible(true);
        ForkJoinPool.commonPool().execute(() -> {
            StringBuilder errors = new StringBuilder();
            for (ClipItem it : finalItems) {
                String fullName = grp.isEmpty() ? it.shortName : grp + "." + it.shortName;
                // Each item is imported separately; a failure is recorded and the rest still run.
                // The reload and dirty flag happen even if every item failed.
                try {
                    pasteOne(pkgPath, it, fullName);
                } catch (Exception e) {
                    errors.append(fullName).append(": ").append(e).append('\n');
                }
            }
            Platform.runLater(() -> {
                progress.setVisible(false);
                markDirty();
                reloadPackage();
                focusAfterReload(focus);
                if (errors.length() > 0)
                    show(Alert.AlertType.WARNING, tr("title.paste"), null, errors.toString());
            });
        });
    }

    /**
     * Runs on a worker thread. Each import call works on the package file by path.
     */
    private static void pasteOne(String pkgPath, ClipItem item, String fullName) throws IOException {
        if (item.gfx) {
            PackageEditor.importGfx(new File(pkgPath), fullName, item.gfxExt, item.gfxBytes);
        } else if (item.resource instanceof P8Image) {
            // palettized item: import as a P8 texture
            P8Image p8 = (P8Image) item.resource;
            PackageEditor.importP8Texture(new File(pkgPath), fullName, p8.width, p8.height,
                p8.indices, p8.palette, true, item.props.uclamp, item.props.vclamp,
                p8.alpha || item.props.alpha, item.props.masked, item.props.lodSet);
        } else {
            // other formats: import the resource as a regular texture
            Resource res = item.resource;
            PackageEditor.TexProps props = item.props;
            PackageEditor.importTexture(new File(pkgPath), fullName, res, props.lodSet,
                props.alpha, props.masked, res.getData().length > 1, props.uclamp, props.vclamp);
            // restore the full source property set
            if (item.fullParams != null && !item.fullParams.isEmpty()) {
                // The index is looked up by name after the import, so the source property map is
                // written over the freshly imported texture. A name that isn't found skips the
                // restore.
                int idx = findTextureIndex(pkgPath, fullName);
                if (idx >= 0)
                    PackageEditor.updateTextureProps(new File(pkgPath), idx, item.fullParams,
                            Collections.emptySet());
            }
        }
    }

    private void compressSelected(Resource.Format target) {
        MipMapInfo info = textureInfoProperty.get();
        String pkgPath = pkgPathProperty.get();
        // GFx exports have no image to convert.
        if (info == null || pkgPath == null || info.format == Resource.Format.GFX) return;
        String fullName = info.name;
        snapshotForUndo();
        progress.setProgress(-1);
        progress.setVisible(true);
        ForkJoinPool.commonPool().execute(() -> {
            try {
                BufferedImage image;
                try (UnrealPackage utx = new UnrealPackage(new File(pkgPath), true)) {
                    image = decodeFullImage(utx, info);
                }
                PackageEditor.TexProps props;
                // Unreadable properties fall back to defaults instead of aborting the conversion.
                try {
                    props = PackageEditor.parseTextureProps(new File(pkgPath), info.exportIndex);
                } catch (Exception e) {
                    props = new PackageEditor.TexProps();
                }
                // A mip chain is kept only if the source already had more than one level.
                boolean chain = info.offsets != null && info.offsets.length > 1;
                if (target == Resource.Format.P8) {
                    P8Image p8 = Quantizer.quantize(image);
                    PackageEditor.importP8Texture(new File(pkgPath), fullName, p8.width, p8.height,
                        p8.indices, p8.palette, chain, props.uclamp, props.vclamp,
                        p8.alpha || props.alpha, props.masked, props.lodSet);
                } else {
                    Resource converted = Converter.fromImage(image, target, fullName, chain, false, true);
                    PackageEditor.importTexture(new File(pkgPath), fullName, converted, props.lodSet,
                        props.alpha, props.masked, chain, props.uclamp, props.vclamp);
                }
                Platform.runLater(() -> {
                    progress.setVisible(false);
                    markDirty();
                    reloadPackage();
                    focusAfterReload(fullName);
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    progress.setVisible(false);
                    showError(e);
                });
            }
        });
    }

    /**
     * Pads a texture with a bad size to the next power of 2 and re-imports it,
     * passing the original width/height along to the import.
     */
    private void fixTextureSize() {
        MipMapInfo info = textureInfoProperty.get();
        String pkgPath = pkgPathProperty.get();
        // Runs only for textures isBadSize rejects; GFx is excluded.
        if (info == null || pkgPath == null || info.format == Resource.Format.GFX || !isBadSize(info)) return;
        String fullName = info.name;
        // Captured before padding. They are passed in the argument slots that the other imports
        // fill with props.uclamp and props.vclamp. Example: 300x200 pads to 512x256 and passes 300
        // and 200 there.
        final int origW = info.width;
        final int origH = info.height;
        snapshotForUndo();
        progress.setProgress(-1);
        progress.setVisible(true);
        ForkJoinPool.commonPool().execute(() -> {
            try {
                PackageEditor.TexProps props;
                try {
                    props = PackageEditor.parseTextureProps(new File(pkgPath), info.exportIndex);
                } catch (Exception e) {
                    props = new PackageEditor.TexProps();
                }
                boolean chain = info.offsets != null && info.offsets.length > 1;
                if (info.format == Resource.Format.P8) {
                    // re-import the stored indices and palette as-is, padded to a power of 2
                    P8Image p8;
                    if (info.palette != null) {
                        boolean pAlpha = false;
                        // The texture counts as alpha if any non-null palette entry is less than
                        // fully opaque.
                        for (java.awt.Color c : info.palette.colors)
                            if (c != null && c.getAlpha() != 255) { pAlpha = true; break; }
                        byte[] idx;
                        try (UnrealPackage utx = new UnrealPackage(new File(pkgPath), true)) {
                            byte[] raw = utx.getExportTable().get(info.exportIndex).getObjectRawData();
                            // Only mip level 0 is taken: sizes[0] bytes starting at offsets[0] in
                            // the export's raw data, one index per pixel at the original size.
                            idx = Arrays.copyOfRange(raw, info.offsets[0], info.offsets[0] + info.sizes[0]);
                        }
                        // Built at the original size first, then padded, so the stored indices and
                        // palette are reused without requantizing.
                        p8 = P8Image.of(origW, origH, idx, info.palette.colors, pAlpha).padToPow2();
                    } else {
                        // no palette: quantize the padded decoded image
                        BufferedImage image;
                        try (UnrealPackage utx = new UnrealPackage(new File(pkgPath), true)) {
                            image = decodeFullImage(utx, info);
                        }
                        // Padding happens before quantizing, so the palette is built from the
                        // padded image.
                        p8 = Quantizer.quantize(Converter.padToPow2(image));
                    }
                    PackageEditor.importP8Texture(new File(pkgPath), fullName, p8.width, p8.height,
                        p8.indices, p8.palette, chain, origW, origH, p8.alpha, props.masked, props.lodSet);
                } else {
                    BufferedImage image;
                    try (UnrealPackage utx = new UnrealPackage(new File(pkgPath), true)) {
                        image = decodeFullImage(utx, info);
                    }
                    BufferedImage padded = Converter.padToPow2(image);
                    Resource converted = Converter.fromImage(padded, info.format, fullName, chain, false, true);
                    PackageEditor.importTexture(new File(pkgPath), fullName, converted, props.lodSet,
                        props.alpha, props.masked, chain, origW, origH);
                }
                Platform.runLater(() -> {
                    progress.setVisible(false);
                    markDirty();
                    reloadPackage();
                    focusAfterReload(fullName);
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    progress.setVisible(false);
                    showError(e);
                });
            }
        });
    }
}
