package acmi.l2.clientmod.l2tool;
import acmi.l2.clientmod.io.UnrealPackage;
import acmi.l2.clientmod.l2tool.img.Converter;
import acmi.l2.clientmod.l2tool.img.DDS;
import acmi.l2.clientmod.l2tool.img.G16;
import acmi.l2.clientmod.l2tool.img.P8Image;
import acmi.l2.clientmod.l2tool.img.Resource;
import acmi.l2.clientmod.l2tool.img.TGA;
import acmi.l2.clientmod.l2tool.pkg.PackageEditor;
import acmi.l2.clientmod.l2tool.swf.GFX;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.util.Duration;

import javax.imageio.ImageIO;

public class Controller implements Initializable {
    /**
     * Null while no package is open; importFiles then returns without doing anything.
     */
    private final StringProperty pkgPathProperty = new SimpleStringProperty();
    @FXML
    private ComboBox<String> groupsList;
    @FXML
    private ToggleButton allGroups;

    private static final String[] LOD_SETS = {
            "LODSET_None",
            "LODSET_World",
            "LODSET_PlayerSkin",
            "LODSET_WeaponSkin",
            "LODSET_Terrain",
            "LODSET_Interface",
            "LODSET_RenderMap",
            "LODSET_Lightmap"
    };

    /**
     * Targets offered when an imported image is re-encoded.
     */
    private static final String[] CONVERT_TARGETS = {
            "RGBA8 (TGA)", "DXT1 (DDS)", "DXT3 (DDS)", "DXT5 (DDS)", "P8 (BMP)"
    };

    /**
     * Builds one import job per accepted file, asking for each through a dialog unless Ok All was
     * chosen. Unreadable or refused files are collected into a report, and the queued jobs run
     * together at the end.
     */
    private void importFiles(List<File> files) {
        String pkgPath = pkgPathProperty.get();
        if (pkgPath == null)
            return;
        // Short name of the destination package. A two-part file name
        // whose first part equals it lands without a group.
        String pkgFileName = new File(pkgPath).getName();
        int pkgDotIdx = pkgFileName.lastIndexOf('.');
        String pkgName = pkgDotIdx > 0 ? pkgFileName.substring(0, pkgDotIdx) : pkgFileName;
        // With the all-groups toggle on, or "(no group)" selected, textures go to the top level.
        String selectedGroup = allGroups.isSelected() ? null : groupsList.getSelectionModel().getSelectedItem();
        String group = (selectedGroup == null || selectedGroup.equals("(no group)")) ? "" : selectedGroup;
        // Settings seeded from the previous file's dialog. Under Ok All they apply unchanged to
        // every remaining file.
        boolean okAll = false;
        int lodSet = 0;
        boolean masked = false;
        boolean mipChain = true;
        boolean detailHack = false;
        boolean keepParams = false;
        int convertIdx = -1;

        Set<String> existingTex = new HashSet<>();
        // Lower-cased full names of the existing textures, so the Keep lookup ignores case. Any
        // failure to read the package leaves the set empty, and Keep is then never offered.
        try (UnrealPackage up = new UnrealPackage(new File(pkgPath), true)) {
            for (UnrealPackage.ExportEntry e : up.getExportTable())
                if ("Engine.Texture".equals(e.getFullClassName()))
                    existingTex.add(e.getObjectInnerFullName().toLowerCase());
        } catch (Exception ignored) {
        }

        List<ImportJob> jobs = new ArrayList<>();
        StringBuilder skipped = new StringBuilder();

        fileLoop:
        for (File file : files) {
            // The extension is lower-cased so "PNG" and "png" take the same branch.
            String fileExt = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase();
            // File name without its extension.
            String baseName = file.getName().substring(0, file.getName().lastIndexOf('.'));
            // Filename can carry an explicit target: `[group.]name.bmp`
            // / `[pkg.]group.name.dds`. The group inside the filename
            // overrides the selected group.
            //   `T0.Wood43`            -> group=T0, name=Wood43
            //   `pkgname.ui.icon.bmp`  -> group=ui, name=icon
            //   `pkgname.icon.bmp`     -> pkgName == group here so
            //                             collapsed to group="",
            //                             name="icon"
            String[] nameSegs = baseName.split("\\.", -1);
            String fileGroup = null;
            String fileTexName = baseName;
            // Splitting with limit -1 keeps empty segments, so "a..b" gives group "" and name "b".
            if (nameSegs.length == 2) {
                // With package Foo.utx, "foo.icon" lands as name icon with no group; "bar.icon"
                // lands in group bar.
                fileGroup = !pkgName.isEmpty() && nameSegs[0].equalsIgnoreCase(pkgName)
                        ? "" : nameSegs[0];
                fileTexName = nameSegs[1];
            } else if (nameSegs.length >= 3) {
                // First segment is dropped, middle segments form the
                // group path, the last one is the name.
                StringBuilder gb = new StringBuilder();
                // For "pkg.ui.sub.icon" this builds group "ui.sub" and the name becomes "icon".
                for (int i = 1; i < nameSegs.length - 1; i++) {
                    if (gb.length() > 0)
                        gb.append('.');
                    gb.append(nameSegs[i]);
                }
                fileGroup = gb.toString();
                fileTexName = nameSegs[nameSegs.length - 1];
            }
            // The group variable outlives this file, so a group taken from one file name also
            // becomes the default for the following files that carry none.
            if (fileGroup != null)
                group = fileGroup;
            Resource resource = null;
            BufferedImage convertSource = null;
            // Raw on-disk bytes of a natively loaded resource.
            byte[] fileBytes = null;
            // source pixel size before any auto-padding (for the dialog preview/labels)
            int srcW = 0;
            int srcH = 0;
            // preselected conversion target for sources that must be
            // re-encoded (-1 = none)
            int forcedConvertIdx = -1;
            // P8 image padded to a power-of-2 canvas
            boolean p8Padded = false;
            // animated GIF: padded frames + detected fps
            Converter.GifAnimation gifAnim = null;
            List<BufferedImage> gifPaddedFrames = null;
            try {
                switch (fileExt) {
                    case "dds":
                        resource = DDS.loadFromFile(file);
                        break;
                    case "tga":
                        resource = TGA.loadFromFile(file);
                        break;
                    case "bmp":
                        // 16-bit BMPs load as G16, indexed BMPs keep
                        // their palette, anything else rides the
                        // converter path.
                        if (bmpBitCount(file) == 16) {
                            resource = G16.loadFromFile(file);
                            break;
                        }
                        if (P8Image.isIndexedBmp(file)) {
                            resource = P8Image.loadFromBmp(file);
                            break;
                        }
                        BufferedImage bmpImg = ImageIO.read(file);
                        if (bmpImg == null)
                            throw new IOException("Cannot read BMP");
                        srcW = bmpImg.getWidth();
                        srcH = bmpImg.getHeight();
                        // A plain BMP preselects RGBA8 instead of the DXT default below.
                        forcedConvertIdx = 0; // default to RGBA/TGA
                        convertSource = Converter.padToPow2(bmpImg);
                        break;
                    case "gfx":
                        resource = GFX.loadFromFile(file);
                        break;
                    case "png":
                    case "jpg":
                    case "jpeg":
                        BufferedImage srcImg = ImageIO.read(file);
                        if (srcImg == null)
                            throw new IOException("Cannot read image");
                        srcW = srcImg.getWidth();
                        srcH = srcImg.getHeight();
                        convertSource = Converter.padToPow2(srcImg);
                        break;
                    case "gif":
                        // The first frame sets the reported size and serves as the source for
                        // alpha detection and the preview.
                        gifAnim = Converter.readGif(file);
                        srcW = gifAnim.frames.get(0).getWidth();
                        srcH = gifAnim.frames.get(0).getHeight();
                        gifPaddedFrames = new ArrayList<>();
                        for (BufferedImage f : gifAnim.frames)
                            gifPaddedFrames.add(Converter.padToPow2(f));
                        convertSource = gifPaddedFrames.get(0);
                        break;
                    default:
                        throw new IOException("Unsupported file type: " + fileExt);
                }
                if (resource != null)
                    fileBytes = Files.readAllBytes(file.toPath());
            } catch (Exception e) {
                // The file is listed with the reason and the rest of the drop goes on.
                skipped.append(file.getName()).append(": ").append(e.getMessage()).append('\n');
                continue;
            }
            // a decodable raster that isn't power-of-2: offer to pad+encode
            // into a supported format
            if (resource != null && resource.isImage() && !(resource instanceof P8Image)
                    && resource.getMipMaps() != null && resource.getMipMaps().length > 0
                    && resource.getMipMaps()[0] != null) {
                int rw = resource.getWidth();
                int rh = resource.getHeight();
                // One set bit means a power of two: 256 has one, 300 has four, and 0 has none, so
                // it is rejected too.
                if (Integer.bitCount(rw) != 1 || Integer.bitCount(rh) != 1) {
                    srcW = rw;
                    srcH = rh;
                    // Preselects a target matching the file's own format.
                    forcedConvertIdx = nativeTargetIdx(resource.getFormat());
                    convertSource = Converter.padToPow2(resource.getMipMaps()[0]);
                    // Clearing the resource routes this file through the convert path; the padded
                    // first mip becomes the source.
                    resource = null;
                }
            }
            // non-power-of-2 P8: pad to a power-of-2 canvas, keeping the palette
            if (resource instanceof P8Image) {
                P8Image p8src = (P8Image) resource;
                if (Integer.bitCount(p8src.width) != 1 || Integer.bitCount(p8src.height) != 1) {
                    srcW = p8src.width;
                    srcH = p8src.height;
                    resource = p8src.padToPow2();
                    p8Padded = true;
                }
            }
            boolean isImageFile = !"gfx".equals(fileExt);
            boolean convertible = convertSource != null;
            // Detail is offered for TGA and for still convertible images only; GIF, DDS, G16, P8
            // and GFX never get it.
            boolean canDetail = "tga".equals(fileExt) || (convertible && gifAnim == null);
            // per-file working values, seeded from the last settings
            String name = fileTexName;
            float gifFps = gifAnim != null ? gifAnim.fps : 0;
            boolean gifLoop = true;
            boolean sourceHasAlpha = convertible && Converter.hasAlpha(convertSource);
            // Native formats count as having alpha only for DXT3, DXT5 and RGBA8.
            boolean alpha;
            if (convertible)
                alpha = sourceHasAlpha;
            else if (resource instanceof P8Image)
                alpha = ((P8Image) resource).alpha;
            else
                alpha = resource.getFormat() == Resource.Format.DXT3 || resource.getFormat() == Resource.Format.DXT5
                        || resource.getFormat() == Resource.Format.RGBA8;
            // A target picked in an earlier dialog wins for the rest of the drop. Otherwise the
            // forced target is used, then DXT5 (index 3) for sources with alpha, else DXT1 (index
            // 1).
            int fileConvertIdx = convertIdx != -1 ? convertIdx
                    : forcedConvertIdx != -1 ? forcedConvertIdx
                    : sourceHasAlpha ? 3 : 1; // DXT1, or DXT5 when the source carries alpha

            // Per-file loop. Continue reopens the dialog, or reruns the checks under Ok All. Break
            // ends this file. Break fileLoop ends the whole drop, but jobs already queued for
            // earlier files still run below.
            while (true) {
                if (!okAll) {
                    Dialog<ButtonType> dialog = new Dialog<>();
                    dialog.setTitle(tr("title.import") + (files.size() > 1
                            ? " (" + (files.indexOf(file) + 1) + " / " + files.size() + ")" : ""));
                    String convertDims = convertible
                            ? (srcW == convertSource.getWidth() && srcH == convertSource.getHeight()
                            ? srcW + "x" + srcH
                            : srcW + "x" + srcH + " \u2192 " + convertSource.getWidth() + "x" + convertSource.getHeight() + " (padded)")
                            : "";
                    if (gifAnim != null)
                        convertDims += ", " + gifAnim.frames.size() + " frames, ~" + gifAnim.fps + " fps";
                    dialog.setHeaderText(convertible
                            ? file.getName() + "  [" + fileExt.toUpperCase() + "] " + convertDims + (sourceHasAlpha ? ", alpha" : "")
                            : isImageFile
                            ? file.getName() + "  [" + formatDisplay(resource.getFormat()) + "] " + resource.getWidth() + "x" + resource.getHeight() + ", " + resource.getData().length + " mipmap(s)"
                            : file.getName() + "  [GFX]");

                    GridPane grid = new GridPane();
                    grid.setHgap(8);
                    grid.setVgap(5);
                    grid.setPadding(new Insets(10));

                    ComboBox<String> groupField = groupCombo(group);
                    TextField nameField = new TextField(name);
                    nameField.setPrefColumnCount(20);
                    Label nameError = new Label();
                    nameError.setStyle("-fx-text-fill: #d03030; -fx-font-size: 11;");
                    // wrap + bind to nameField width so a long reason
                    // breaks across lines instead of growing the dialog
                    // sideways.
                    nameError.setWrapText(true);
                    nameError.maxWidthProperty().bind(nameField.widthProperty());
                    nameError.setVisible(false);
                    nameError.setManaged(false);
                    // tooltip rides the nameField itself (not the truncated
                    // label) so hovering anywhere near gives the full reason.
                    Tooltip nameErrorTip = new Tooltip();
                    nameErrorTip.setShowDelay(Duration.millis(150));
                    nameErrorTip.setWrapText(true);
                    nameErrorTip.setMaxWidth(320);
                    ComboBox<String> lodCombo = new ComboBox<>(FXCollections.observableArrayList(LOD_SETS));
                    // The selected index, not the name, is what is stored in lodSet and passed to
                    // the job.
                    lodCombo.getSelectionModel().select(lodSet);
                    lodCombo.setMaxWidth(Double.MAX_VALUE);
                    CheckBox alphaBox = new CheckBox(tr("check.alpha"));
                    alphaBox.setSelected(alpha);
                    CheckBox maskedBox = new CheckBox(tr("check.masked"));
                    maskedBox.setSelected(masked);
                    CheckBox mipsBox = new CheckBox(tr("check.mips"));
                    mipsBox.setSelected(mipChain);
                    CheckBox detailBox = new CheckBox(tr("check.detail"));
                    detailBox.setSelected(detailHack && canDetail);
                    // "Keep original parameters" - only shown when the
                    // import would overwrite an existing Engine.Texture.
                    CheckBox keepBox = new CheckBox(tr("check.keepParams"));
                    keepBox.setSelected(keepParams);
                    boolean gifFile = gifAnim != null;
                    // Resize the dialog to fit its contents after the
                    // visibility of a control changed. `Platform.runLater`
                    // defers the resize to the next pulse so it lands AFTER
                    // the layout pass that picks up the new visible flag.
                    Runnable refitDialog = () -> {
                        Scene sc = dialog.getDialogPane().getScene();
                        Window w = sc != null ? sc.getWindow() : null;
                        if (w != null)
                            Platform.runLater(w::sizeToScene);
                    };
                    // show the "Keep" affordance only when the target name
                    // resolves to an existing Engine.Texture in the
                    // destination package - otherwise there's nothing to
                    // preserve. Re-evaluated whenever group/name changes.
                    Runnable updateKeepVisible = () -> {
                        String g = groupComboValue(groupField);
                        String n = nameField.getText().trim();
                        String fn = (g.isEmpty() ? n : g + "." + n).toLowerCase();
                        // GIF imports never show Keep, because they land as numbered frames
                        // instead of the typed name.
                        boolean exists = !gifFile && !n.isEmpty() && existingTex.contains(fn);
                        keepBox.setVisible(exists);
                        keepBox.setManaged(exists);
                        refitDialog.run();
                    };
                    // Listening to the editor text follows typing, not just committed combo
                    // values.
                    groupField.getEditor().textProperty().addListener(obs -> updateKeepVisible.run());
                    nameField.textProperty().addListener(obs -> updateKeepVisible.run());
                    updateKeepVisible.run();
                    // "Detail" needs a mip chain and is blocked while a
                    // visible "Keep" is checked.
                    if (canDetail)
                        detailBox.disableProperty().bind(mipsBox.selectedProperty().not()
                                .or(keepBox.selectedProperty().and(keepBox.visibleProperty())));
                    else
                        detailBox.setDisable(true);
                    // alpha / masked / mips / lodset are disabled while a
                    // visible "Keep" is checked.
                    alphaBox.disableProperty().bind(keepBox.selectedProperty().and(keepBox.visibleProperty()));
                    maskedBox.disableProperty().bind(keepBox.selectedProperty().and(keepBox.visibleProperty()));
                    mipsBox.disableProperty().bind(keepBox.selectedProperty().and(keepBox.visibleProperty()));
                    lodCombo.disableProperty().bind(keepBox.selectedProperty().and(keepBox.visibleProperty()));
                    ComboBox<String> convertCombo = new ComboBox<>(FXCollections.observableArrayList(CONVERT_TARGETS));
                    convertCombo.getSelectionModel().select(fileConvertIdx);
                    convertCombo.setMaxWidth(Double.MAX_VALUE);
                    TextField fpsField = new TextField(gifAnim != null ? String.valueOf(Math.round(gifFps)) : "");
                    fpsField.setPrefColumnCount(5);
                    CheckBox loopBox = new CheckBox(tr("check.loop"));
                    loopBox.setSelected(gifLoop);

                    // image for the side preview: padded source or a decoded, non-empty mip
                    Node preview = gifPaddedFrames != null
                            ? createAnimatedPreview(gifPaddedFrames, gifAnim.fps, alphaBox, maskedBox, dialog)
                            : createImportPreview(convertible ? convertSource
                            : resource.isImage() ? resource.getMipMaps()[0] : null, alphaBox, maskedBox);

                    GridPane fields = new GridPane();
                    fields.setHgap(5);
                    fields.setVgap(5);
                    int fieldRow = 0;
                    fields.add(new Label(tr("label.group")), 0, fieldRow);
                    fields.add(groupField, 1, fieldRow++);
                    fields.add(new Label(tr("label.name")), 0, fieldRow);
                    fields.add(new VBox(2, nameField, nameError), 1, fieldRow++);
                    if (convertible) {
                        fields.add(new Label(tr("label.convertTo")), 0, fieldRow);
                        fields.add(convertCombo, 1, fieldRow++);
                    }
                    if (gifAnim != null) {
                        fields.add(new Label(tr("label.fps")), 0, fieldRow);
                        fields.add(fpsField, 1, fieldRow++);
                    }
                    // params only apply to image imports; GFX imports have
                    // no LOD set / mips / alpha / fade fields to set
                    if (isImageFile) {
                        // Keep row sits above the params it disables.
                        fields.add(keepBox, 0, fieldRow++, 2, 1);
                        fields.add(new Label(tr("label.lodset")), 0, fieldRow);
                        fields.add(lodCombo, 1, fieldRow++);
                        fields.add(alphaBox, 0, fieldRow++, 2, 1);
                        fields.add(maskedBox, 0, fieldRow++, 2, 1);
                        fields.add(mipsBox, 0, fieldRow++, 2, 1);
                        fields.add(detailBox, 0, fieldRow++, 2, 1);
                        if (gifAnim != null)
                            fields.add(loopBox, 0, fieldRow++, 2, 1);
                    }
                    grid.add(preview, 0, 0);
                    grid.add(fields, 1, 0);
                    dialog.getDialogPane().setContent(grid);

                    ButtonType okAllType = new ButtonType(tr("btn.okAll"), ButtonBar.ButtonData.OK_DONE);
                    ButtonType skipType = new ButtonType(tr("btn.skip"), ButtonBar.ButtonData.NO);
                    if (files.size() > 1)
                        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, okAllType, skipType, ButtonType.CANCEL);
                    else
                        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

                    // keep the OK actions disabled while the class name is blocked
                    Node okButton = dialog.getDialogPane().lookupButton(ButtonType.OK);
                    // The Ok All button only exists when several files were dropped.
                    Node okAllButton = files.size() > 1 ? dialog.getDialogPane().lookupButton(okAllType) : null;
                    // a native resource (not the convertible fallback, whose
                    // source was already padded up front) must be power-of-2
                    boolean nativeCheck = !convertible && isImageFile && resource != null;
                    int nativeW = nativeCheck ? resource.getWidth() : 0;
                    int nativeH = nativeCheck ? resource.getHeight() : 0;
                    Runnable validate = () -> {
                        String g = groupComboValue(groupField);
                        String n = nameField.getText().trim();
                        String fn = g.isEmpty() ? n : g + "." + n;
                        String err = validateImportName(fn, pkgName);
                        if (err == null && nativeCheck
                                && (Integer.bitCount(nativeW) != 1 || Integer.bitCount(nativeH) != 1))
                            err = trf("msg.importPow2", nativeW + "x" + nativeH);
                        nameError.setText(err == null ? "" : err);
                        nameError.setVisible(err != null);
                        nameError.setManaged(err != null);
                        if (err != null) {
                            nameErrorTip.setText(err);
                            nameError.setTooltip(nameErrorTip);
                            Tooltip.install(nameField, nameErrorTip);
                        } else {
                            nameError.setTooltip(null);
                            Tooltip.uninstall(nameField, nameErrorTip);
                        }
                        if (okButton != null)
                            okButton.setDisable(err != null);
                        if (okAllButton != null)
                            okAllButton.setDisable(err != null);
                        // label toggling shifts the form height; re-fit the
                        // dialog so it keeps hugging its contents.
                        refitDialog.run();
                    };
                    groupField.getEditor().textProperty().addListener(obs -> validate.run());
                    nameField.textProperty().addListener(obs -> validate.run());
                    validate.run();
                    styleDialog(dialog);
                    Platform.runLater(nameField::requestFocus);

                    Optional<ButtonType> result = dialog.showAndWait();
                    // Closing the dialog without a button counts as Cancel and ends the whole
                    // drop.
                    if (!result.isPresent() || result.get() == ButtonType.CANCEL)
                        break fileLoop;
                    if (result.get() == skipType)
                        break;
                    group = groupComboValue(groupField);
                    name = nameField.getText().trim();
                    // Math.max turns "nothing selected" (-1) into LODSET_None.
                    lodSet = Math.max(0, lodCombo.getSelectionModel().getSelectedIndex());
                    alpha = alphaBox.isSelected();
                    masked = maskedBox.isSelected();
                    mipChain = mipsBox.isSelected();
                    detailHack = detailBox.isSelected() && canDetail;
                    // Persist the user's choice across file iterations; only
                    // taken when the keep box was visible (target exists in pkg).
                    if (keepBox.isVisible())
                        keepParams = keepBox.isSelected();
                    if (convertible) {
                        fileConvertIdx = Math.max(0, convertCombo.getSelectionModel().getSelectedIndex());
                        convertIdx = fileConvertIdx; // remember for the rest of the drop
                    }
                    if (gifAnim != null) {
                        gifLoop = loopBox.isSelected();
                        try {
                            gifFps = Float.parseFloat(fpsField.getText().trim());
                        } catch (NumberFormatException ignored) {
                            gifFps = gifAnim.fps;
                        }
                        // Clamped to 0.5..60. For example, "120" gives 60 and "0" gives 0.5;
                        // unparsable text falls back to the detected rate before clamping.
                        gifFps = Math.max(0.5f, Math.min(60f, gifFps));
                    }
                    // An empty name reopens the dialog. Ok All is only latched after this check,
                    // so it cannot take effect with an empty name.
                    if (name.isEmpty())
                        continue;
                    if (result.get() == okAllType)
                        okAll = true;
                } else {
                    // canDetail differs per file, so the carried detail flag is masked again for
                    // each file imported under Ok All.
                    detailHack = detailHack && canDetail;
                }

                String fullName = group.isEmpty() ? name : group + "." + name;
                String existingClass;
                try {
                    // for a GIF the frames land as Name_0000..; the first one
                    // stands in for class-conflict detection
                    existingClass = PackageEditor.findExisting(new File(pkgPath),
                            gifAnim != null ? String.format("%s_%04d", fullName, 0) : fullName);
                } catch (Exception e) {
                    showError(e);
                    break fileLoop;
                }
                // BMPs are blocked even when loaded natively as G16 or P8, along with every
                // convertible source.
                if ("Engine.GFxFlash".equals(existingClass) && ("bmp".equals(fileExt) || convertible)) {
                    // Under Ok All no dialog opens, so a plain continue would meet the same
                    // conflict again on every pass and never leave the loop; the file is recorded
                    // as skipped instead.
                    if (okAll) {
                        skipped.append(file.getName()).append(": ").append(fileExt.toUpperCase())
                                .append(" cannot replace GFxFlash\n");
                        break;
                    }
                    show(Alert.AlertType.WARNING, "Import", null,
                            fullName + " is a GFxFlash resource, " + fileExt.toUpperCase() + " cannot be embedded.");
                    continue; // keep the dialog open
                }
                if ("Engine.Texture".equals(existingClass) && !isImageFile) {
                    // Same as the GFxFlash case: under Ok All a continue would repeat this check
                    // forever, so the file is skipped and reported.
                    if (okAll) {
                        skipped.append(file.getName()).append(": GFX cannot replace Engine.Texture\n");
                        break;
                    }
                    show(Alert.AlertType.WARNING, tr("title.import"), null,
                            trf("msg.gfxCannotReplace", fullName));
                    continue;
                }
                if (existingClass != null) {
                    Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                            trf("msg.replaceClass", fullName, existingClass),
                            ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
                    confirm.setTitle(tr("title.import"));
                    confirm.setHeaderText(null);
                    styleDialog(confirm);
                    Optional<ButtonType> answer = confirm.showAndWait();
                    if (!answer.isPresent() || answer.get() == ButtonType.CANCEL)
                        break fileLoop;
                    if (answer.get() == ButtonType.NO) {
                        // Under Ok All a No cannot reopen the dialog for a rename, so the file is
                        // skipped; otherwise continue reopens the dialog with the current values.
                        if (okAll) {
                            skipped.append(file.getName()).append(": name conflict\n");
                            break;
                        }
                        continue;
                    }
                }
                // GIF imports never keep the existing params.
                boolean keepThis = keepParams && "Engine.Texture".equals(existingClass)
                        && gifAnim == null;
                // detail-fade for RGBA8 resources with a mip chain; skipped
                // when keeping params.
                if (detailHack && !keepThis
                        && resource != null && resource.getFormat() == Resource.Format.RGBA8 && mipChain)
                    applyDetailFade(resource);
                // The original size is passed only when padding changed it; 0x0 means the image
                // was not padded.
                boolean padded = p8Padded || (convertible
                        && (srcW != convertSource.getWidth() || srcH != convertSource.getHeight()));
                // A null format means the native resource is stored in the format it was loaded
                // with.
                Resource.Format format = convertible ? convertTarget(fileConvertIdx) : null;
                // detail hack only meaningful when we'll build a mip
                // chain afresh, which the keep path skips entirely.
                boolean detailEnabled = detailHack && mipChain && !keepThis;
                jobs.add(new ImportJob(fullName, resource, fileBytes, fileExt, existingClass,
                        lodSet, alpha, masked, mipChain, convertSource,
                        format, detailEnabled, padded ? srcW : 0, padded ? srcH : 0,
                        gifPaddedFrames, gifFps, gifLoop, keepThis));
                break;
            }
        }

        // When nothing was queued and nothing was skipped, for example after cancelling the first
        // dialog, nothing is shown.
        if (!jobs.isEmpty())
            runImportJobs(pkgPath, jobs, skipped.toString());
        else if (skipped.length() > 0)
            show(Alert.AlertType.WARNING, tr("title.import"), tr("msg.nothingImported"), skipped.toString());
    }

}
