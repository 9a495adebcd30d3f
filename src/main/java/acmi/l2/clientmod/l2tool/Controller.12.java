package acmi.l2.clientmod.l2tool;
import acmi.l2.clientmod.io.UnrealPackage;
import acmi.l2.clientmod.l2tool.img.Converter;
import acmi.l2.clientmod.l2tool.img.DDS;
import acmi.l2.clientmod.l2tool.img.G16;
import acmi.l2.clientmod.l2tool.img.MipMapInfo;
import acmi.l2.clientmod.l2tool.img.P8;
import acmi.l2.clientmod.l2tool.img.P8Image;
import acmi.l2.clientmod.l2tool.img.Quantizer;
import acmi.l2.clientmod.l2tool.img.Resource;
import acmi.l2.clientmod.l2tool.img.TGA;
import acmi.l2.clientmod.l2tool.pkg.PackageEditor;
import acmi.l2.clientmod.l2tool.swf.GFX;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ForkJoinPool;
import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tab;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;

public class Controller implements Initializable {
    private L2Tool application;
    private final StringProperty pkgPathProperty = new SimpleStringProperty();
    private final ObjectProperty<MipMapInfo> textureInfoProperty = new SimpleObjectProperty<>();
    private final StringProperty exportInitialDirectory = new SimpleStringProperty(L2Tool.getPrefs().get("export_initial_directory", null));
    @FXML private ProgressIndicator progress;
    @FXML private ToggleButton groupAnimsBtn;
    @FXML private ComboBox<String> groupsList;
    private static boolean darkTheme;

    private final LinkedHashSet<MipMapInfo> selectedTextures = new LinkedHashSet<>();

    /** One open package tab and its working state. */
    private static class PackageTab {
        String path;            // source package path
        File workFile;
        Tab uiTab;
        boolean dirty, tampered, hadDeletions;
        int cryptVer;
        boolean saveEncrypted;
        final List<File> undoFiles = new ArrayList<>();
        final List<File> redoFiles = new ArrayList<>();
        int snapshotSeq;
        // per-tab browse state
        final List<MipMapInfo> textures = new ArrayList<>();
        final Map<Integer, Image> thumbs = new HashMap<>();
        boolean loaded;
        String group;
        boolean allGroups;
        String filter;
        String selectedName; // name of the texture to select in the browser

        PackageTab(String path) {
            this.path = path;
        }
    }
    private PackageTab currentTab;
    private List<MipMapInfo> allTextures = new ArrayList<>();

    // One source/destination segment along an axis; flip draws it mirrored.
    private static class AxisSeg {
        double src, srcLen, dst, dstLen;
        boolean flip;
    }

    /**
     * Nearest-neighbor texture scaling with one drawImage per pair of x/y segments;
     * flipped segments are drawn mirrored.
     */
    private static void renderScaledTexture(Canvas canvas, Image img, List<AxisSeg> xs, List<AxisSeg> ys) {
        GraphicsContext g = canvas.getGraphicsContext2D();
        g.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
        // With smoothing off, the scaled pixels stay nearest-neighbor.
        g.setImageSmoothing(false);
        // Every x segment is paired with every y segment, so 3x3 segments make 9 draws.
        for (AxisSeg sx : xs) for (AxisSeg sy : ys) {
            if (!sx.flip && !sy.flip) {
                g.drawImage(img, sx.src, sy.src, sx.srcLen, sy.srcLen, sx.dst, sy.dst, sx.dstLen, sy.dstLen);
                continue;
            }
            // save/restore stops this segment's transform from leaking into the next draw.
            g.save();
            // When flipped, the origin moves to the far edge and scale -1 mirrors the axis, so
            // dst=10, dstLen=20 gives translate 30 and drawing 0..20 lands on 30..10.
            g.translate(sx.flip ? sx.dst + sx.dstLen : sx.dst, sy.flip ? sy.dst + sy.dstLen : sy.dst);
            g.scale(sx.flip ? -1 : 1, sy.flip ? -1 : 1);
            g.drawImage(img, sx.src, sy.src, sx.srcLen, sy.srcLen, 0, 0, sx.dstLen, sy.dstLen);
            g.restore();
        }
    }

    /**
     * Preview pane for the import dialog: a 192x192 themed frame,
     * the image scaled to fit on top, left-anchored at a 4px margin, transparency
     * rendered as a checker. Null image => plain gray "GFX" badge.
     */
    private Node createImportPreview(BufferedImage previewSrc, CheckBox alphaBox, CheckBox maskedBox) {
        final double PREVIEW = 192;
        StackPane pane = new StackPane();
        pane.setMinSize(PREVIEW, PREVIEW);
        pane.setPrefSize(PREVIEW, PREVIEW);
        pane.setMaxSize(PREVIEW, PREVIEW);
        pane.setStyle("-fx-border-color: " + (darkTheme ? "#4a4a4a" : "#c8c8c8") + ";");

        if (previewSrc != null) {
            ImageView iv = new ImageView();
            // 192 minus the 4px margin on each side gives 184, the size buildPreviewImage scales
            // to.
            iv.setFitWidth(PREVIEW - 2 * 4);
            iv.setFitHeight(PREVIEW - 2 * 4);
            iv.setPreserveRatio(true);
            iv.setSmooth(true);
            pane.getChildren().add(iv);
            StackPane.setAlignment(iv, Pos.TOP_LEFT);
            StackPane.setMargin(iv, new Insets(4));

            Runnable update = () -> {
                boolean alpha = alphaBox.isSelected();
                boolean masked = maskedBox.isSelected();
                try {
                    iv.setImage(buildPreviewImage(previewSrc, alpha, masked));
                } catch (Exception ignore) {
                }
                if (alpha || masked)
                    pane.setBackground(checkerBackground());
                else
                    pane.setBackground(new Background(new BackgroundFill(
                            Color.web(darkTheme ? "#262626" : "#f0f0f0"), null, null)));
            };
            // Either checkbox change rebuilds the preview and its background.
            alphaBox.selectedProperty().addListener(o -> update.run());
            maskedBox.selectedProperty().addListener(o -> update.run());
            update.run();
        } else {
            pane.setBackground(new Background(new BackgroundFill(
                    Color.web(darkTheme ? "#262626" : "#f0f0f0"), null, null)));
            Label gfx = new Label("GFX");
            gfx.setStyle("-fx-text-fill: #808080; -fx-font-size: 28; -fx-font-weight: bold;");
            pane.getChildren().add(gfx);
        }
        return pane;
    }

    private static Background checkerBackground() {
        Image img = new Image(Controller.class.getResource("textureview/bg_tr.png").toExternalForm());
        return new Background(new BackgroundImage(img,
                BackgroundRepeat.REPEAT, BackgroundRepeat.REPEAT, null, null));
    }

    private static BufferedImage applyPreviewFlags(BufferedImage src, boolean alpha, boolean masked) {
        int w = src.getWidth(), h = src.getHeight();
        // The output is always ARGB, whatever the source type.
        BufferedImage processed = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int argb = src.getRGB(x, y);
                if (masked) {
                    // Masked thresholds alpha: 0x7F or below becomes fully transparent, 0x80 or
                    // above fully opaque, and RGB is kept either way.
                    argb = (argb & 0xFFFFFF) | ((argb >>> 24) < 128 ? 0 : 0xFF000000);
                } else if (!alpha) {
                    argb |= 0xFF000000;
                }
                processed.setRGB(x, y, argb);
            }
        return processed;
    }

    /** Flags applied, scaled to the 184px preview frame. */
    private static Image buildPreviewImage(BufferedImage src, boolean alpha, boolean masked) {
        return toThumbnail(applyPreviewFlags(src, alpha, masked), 184);
    }

    /** Flags are baked into the pixels: Masked thresholds alpha at 128, without Alpha every pixel is opaque. */
    private static Image buildFullImage(BufferedImage src, boolean alpha, boolean masked) {
        return SwingFXUtils.toFXImage(applyPreviewFlags(src, alpha, masked), null);
    }

    /** "Fade": color channels of mips 1..n blend toward gray 128, more with each mip level; mip 0 stays as is. */
    private static void applyDetailFade(Resource resource) {
        byte[][] mips = resource.getData();
        for (int i = 1; i < mips.length; i++) {
            // The factor is i/(n-1), so with 5 mips it runs 0.25, 0.5, 0.75, 1.0, and the last mip
            // is fully gray.
            float factor = Math.min(1f, (float) i / Math.max(1, mips.length - 1)); // scale 0..1
            byte[] d = mips[i];
            for (int p = 0; p < d.length; p++) {
                // This assumes 4 bytes per pixel with alpha as every fourth byte; only the three
                // color bytes are faded.
                if ((p & 3) == 3) continue; // alpha channel
                int v = d[p] & 0xFF;
                // This moves v toward 128 by the factor, e.g. v=200 at 0.5 gives 200 + (-72*0.5) =
                // 164; the int cast truncates toward zero.
                d[p] = (byte) (v + (int) ((128 - v) * factor));
            }
        }
    }

    private void runImportJobs(String pkgPath, List<ImportJob> jobs, String skipped) {
        // The snapshot is taken on the FX thread before any job writes, so undo returns to the
        // state before the whole batch.
        snapshotForUndo();
        // -1 puts the indicator into indeterminate mode.
        progress.setProgress(-1);
        progress.setVisible(true);
        ForkJoinPool.commonPool().execute(() -> {
            // The skipped-files text seeds the error list, so a non-empty skipped text shows the
            // warning even when every job succeeds.
            StringBuilder errors = new StringBuilder(skipped);
            int done = 0;
            for (ImportJob job : jobs) {
                try {
                    if (job.resource instanceof P8Image) {
                        P8Image p8 = (P8Image) job.resource;
                        PackageEditor.importP8Texture(new File(pkgPath), job.fullName, p8.width, p8.height,
                                p8.indices, p8.palette, job.mipChain, job.clampW, job.clampH, job.alpha || p8.alpha, job.masked, job.lodSet);
                    } else if ("Engine.GFxFlash".equals(job.existingClass)
                            || ("gfx".equals(job.fileExt) && job.existingClass == null)) {
                        // new GFx object, or replacing a GFx => raw GFX payload
                        PackageEditor.importGfx(new File(pkgPath), job.fullName, job.fileExt, job.fileBytes);
                    } else if (job.gifFrames != null) {
                        // Animated GIF => one resource per frame
                        List<Resource> frameResources = new ArrayList<>();
                        for (BufferedImage frame : job.gifFrames)
                            frameResources.add(Converter.fromImage(
                                    frame, job.targetFormat, job.fullName, job.mipChain, false, job.alpha));
                        PackageEditor.importAnimatedTexture(new File(pkgPath), job.fullName, frameResources,
                                job.lodSet, job.alpha, job.masked, job.mipChain, job.gifFps, job.gifLoop, job.clampW, job.clampH);
                    } else {
                        boolean alpha = job.alpha, masked = job.masked;
                        int lodSet = job.lodSet;
                        boolean mipChain = job.mipChain;
                        int clampW = job.clampW, clampH = job.clampH;
                        Map<String, Object> keepSets = null;
                        // With keepParams, the old texture's settings override the job's; if no
                        // texture of that name exists, the job's settings stand.
                        if (job.keepParams) {
                            int oldIndex = findTextureIndex(pkgPath, job.fullName);
                            if (oldIndex >= 0) {
                                PackageEditor.FullProps oldProps = PackageEditor.readTexturePropsFull(new File(pkgPath), oldIndex);
                                // A missing flag reads as false, and a missing LODSet or clamp
                                // reads as 0.
                                alpha = Boolean.TRUE.equals(oldProps.values.get("bAlphaTexture"));
                                masked = Boolean.TRUE.equals(oldProps.values.get("bMasked"));
                                Integer oldLod = asInt(oldProps.values.get("LODSet"));
                                lodSet = oldLod != null ? oldLod : 0;
                                try (UnrealPackage up = new UnrealPackage(new File(pkgPath), true)) {
                                    MipMapInfo oldInfo = MipMapInfo.getInfo(up.getExportTable().get(oldIndex));
                                    // A mip chain is kept only if the old texture had more than
                                    // one mip offset.
                                    mipChain = oldInfo.offsets.length > 1;
                                    // Old clamps are kept only when the size is unchanged.
                                    int newW = job.convertSource != null ? job.convertSource.getWidth()
                                            : (job.resource != null ? job.resource.getWidth() : 0);
                                    int newH = job.convertSource != null ? job.convertSource.getHeight()
                                            : (job.resource != null ? job.resource.getHeight() : 0);
                                    if (oldInfo.width == newW && oldInfo.height == newH) {
                                        Integer uc = asInt(oldProps.values.get("UClamp"));
                                        Integer vc = asInt(oldProps.values.get("VClamp"));
                                        clampW = uc != null ? uc : 0;
                                        clampH = vc != null ? vc : 0;
                                    }
                                }
                                // copy only the whitelisted props (see COPYABLE_PARAMS)
                                keepSets = new HashMap<>();
                                for (String pn : COPYABLE_PARAMS) {
                                    Object v = oldProps.values.get(pn);
                                    if (v != null) keepSets.put(pn, v);
                                }
                                // keep the animation chain link
                                Integer animRef = asInt(oldProps.values.get("AnimNext"));
                                // An AnimNext of 0 is treated as no link and is not copied.
                                if (animRef != null && animRef != 0) keepSets.put("AnimNext", animRef);
                            }
                        }
                        // This path ends in continue, so it needs its own done++, and the props
                        // gathered in keepSets are never reapplied to a texture converted to P8.
                        if (job.convertSource != null && job.targetFormat == Resource.Format.P8) {
                            // Convert to paletted => quantize + palette
                            P8Image p8 = Quantizer.quantize(job.convertSource);
                            PackageEditor.importP8Texture(new File(pkgPath), job.fullName, p8.width, p8.height,
                                    p8.indices, p8.palette, mipChain, clampW, clampH, p8.alpha || alpha, masked, lodSet);
                            done++;
                            continue;
                        }
                        Resource resource = job.resource;
                        if (job.convertSource != null)
                            resource = Converter.fromImage(
                                    job.convertSource, job.targetFormat, job.fullName, mipChain, job.detailFade, alpha);
                        PackageEditor.importTexture(new File(pkgPath), job.fullName, resource, lodSet, alpha,
                                masked, mipChain, clampW, clampH);
                        // The index is looked up again after the import instead of reusing
                        // oldIndex; if the name is not found, the kept props are silently dropped.
                        if (keepSets != null && !keepSets.isEmpty()) {
                            // apply the kept props to the re-imported texture
                            int newIndex = findTextureIndex(pkgPath, job.fullName);
                            if (newIndex >= 0)
                                PackageEditor.updateTextureProps(new File(pkgPath), newIndex, keepSets, Collections.emptySet());
                        }
                    }
                    done++;
                } catch (Exception e) {
                    // A failed job is recorded and the loop goes on; done is not counted for it.
                    errors.append(job.fullName).append(": ").append(e).append('\n');
                }
            }
            // This is an effectively-final copy for the runLater lambda.
            int imported = done;
            Platform.runLater(() -> {
                progress.setVisible(false);
                if (imported > 0) {
                    // Nothing is marked dirty or reloaded unless at least one job succeeded.
                    markDirty();
                    reloadPackage();
                    // Select the first imported texture's group and name in the browser
                    // (animated imports select their first frame, suffix _0000).
                    PackageTab tab = currentTab;
                    // The first job decides the selection even if that job failed.
                    if (tab != null && !jobs.isEmpty()) {
                        ImportJob first = jobs.get(0);
                        int dot = first.fullName.lastIndexOf('.');
                        // The group is everything before the last dot, e.g. "a.b.Tex" gives "a.b";
                        // with no dot or a leading dot it is "(no group)".
                        tab.group = dot > 0 ? first.fullName.substring(0, dot) : "(no group)";
                        tab.allGroups = false;
                        // Frame names use a 4-digit suffix, so "Fx" selects "Fx_0000".
                        tab.selectedName = first.gifFrames != null
                                ? String.format("%s_%04d", first.fullName, 0) : first.fullName;
                    }
                }
                if (errors.length() > 0)
                    show(Alert.AlertType.WARNING, "Import", imported + " imported, some files skipped/failed", errors.toString());
            });
        });
    }

    @FXML
    private void exportGroup() {
        String group = groupsList.getSelectionModel().getSelectedItem();
        if (group == null) {
            show(Alert.AlertType.WARNING, "Export", null, "No group selected.");
            return;
        }
        List<MipMapInfo> targets = new ArrayList<>();
        for (MipMapInfo info : allTextures)
            if (groupOf(info).equalsIgnoreCase(group))
                targets.add(info);
        massExport(targets, false, trf("what.group", group));
    }

    @FXML
    private void exportAll() {
        massExport(new ArrayList<>(allTextures), true, tr("what.package"));
    }

    /**
     * Export many textures into one chosen folder. With groupFolders each texture goes to
     * {dir}/{group.parts}/{NAME}.{ext}; textures without a group land in {dir}.
     * Per-texture errors are collected, not fatal.
     */
    private void massExport(List<MipMapInfo> targets, boolean groupFolders, String what) {
        String pkgPath = pkgPathProperty.get();
        // Returns with no dialog when nothing is open or there is nothing to export.
        if (pkgPath == null || targets.isEmpty()) return;
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle(trf("msg.exportTitle", what, targets.size()));
        // The remembered folder is offered only if it still exists as a directory.
        if (exportInitialDirectory.get() != null) {
            File dir = new File(exportInitialDirectory.get());
            if (dir.exists() && dir.isDirectory()) chooser.setInitialDirectory(dir);
        }
        File dir = chooser.showDialog(application.getStage());
        if (dir == null) return;
        exportInitialDirectory.setValue(dir.getAbsolutePath());

        progress.setProgress(-1);
        progress.setVisible(true);
        ForkJoinPool.commonPool().execute(() -> {
            StringBuilder errors = new StringBuilder();
            int done = 0;
            // One package handle serves every export; if opening it fails, that is a single error
            // line and the count stays 0.
            try (UnrealPackage utx = new UnrealPackage(new File(pkgPath), true)) {
                for (MipMapInfo info : targets) {
                    try {
                        File outDir = dir;
                        if (groupFolders) {
                            String g = groupOf(info);
                            if (!"(no group)".equals(g)) {
                                // Group "a.b" becomes {dir}/a/b; a group name that resolves
                                // outside dir throws and is recorded for this texture only.
                                outDir = requireInside(dir, new File(dir, g.replace('.', File.separatorChar)));
                                outDir.mkdirs();
                            }
                        }
                        // Everything after the last dot is used; with no dot, lastIndexOf gives -1
                        // and the whole name is used.
                        String shortName = info.name.substring(info.name.lastIndexOf('.') + 1);
                        // The file is checked too, since the short name could itself hold path
                        // components.
                        exportOne(utx, info, requireInside(dir, new File(outDir, shortName + "." + extFor(info))));
                        done++;
                    } catch (Exception e) {
                        errors.append(info.name).append(": ").append(e).append('\n');
                    }
                }
            } catch (Exception e) {
                errors.append(e.toString()).append('\n');
            }
            int exported = done;
            Platform.runLater(() -> {
                progress.setVisible(false);
                if (errors.length() > 0)
                    show(Alert.AlertType.WARNING, "Export", exported + " of " + targets.size()
                            + " exported to " + dir.getName(), errors.toString());
                else
                    show(Alert.AlertType.INFORMATION, "Export", null,
                            exported + " textures exported to " + dir.getAbsolutePath() + ".");
            });
        });
    }

    /** Returns file if it lies within base (after resolving links and relative components). */
    private static File requireInside(File base, File file) throws IOException {
        // Both paths are canonical, and Path.startsWith compares whole components, so "/out2" does
        // not count as inside "/out".
        if (!file.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath()))
            throw new IOException("Path outside export folder: " + file);
        return file;
    }

    private static void exportOne(UnrealPackage utx, MipMapInfo info, File out) throws Exception {
        // Formats here must match extFor: G16 and P8 write .bmp, and the DXT variants write .dds.
        byte[] raw = utx.getExportTable().get(info.exportIndex).getObjectRawData();
        switch (info.format) {
            case RGBA8: TGA.createFromData(raw, info).write(out); break;
            case DXT1: case DXT3: case DXT5: DDS.createFromData(raw, info).write(out); break;
            case G16: G16.createFromData(raw, info).write(out); break;
            case P8: P8.createFromData(raw, info).write(out); break;
            case GFX:
                GFX.createFromData(raw, info).write(out); break;
            default: throw new IOException("Unsupported format " + info.format);
        }
    }

    private static String extFor(MipMapInfo info) {
        switch (info.format) {
            case RGBA8: return "tga";
            case DXT1: case DXT3: case DXT5: return "dds";
            case G16: case P8: return "bmp";
            case GFX: return "gfx";
            // exportOne throws for any format that reaches this default, so a .bin file is never
            // written by it.
            default: return "bin";
        }
    }

    /** Delete the selected texture(s) from the package after confirmation. */
    @FXML
    private void deleteTexture() {
        String pkgPath = pkgPathProperty.get();
        List<MipMapInfo> targets = new ArrayList<>(selectedTextures);
        // With no multi-selection, the single shown texture is the target.
        if (targets.isEmpty() && textureInfoProperty.get() != null)
            targets.add(textureInfoProperty.get());
        // A LinkedHashSet keeps selection order and drops duplicates when two selected textures
        // share one chain.
        if (groupAnimsBtn.isSelected() && !targets.isEmpty()) {
            // with grouped animations a texture takes its whole animation chain along
            Map<Integer, List<MipMapInfo>> chains = buildAnimChains();
            LinkedHashSet<MipMapInfo> expanded = new LinkedHashSet<>();
            for (MipMapInfo t : targets) {
                expanded.add(t);
                List<MipMapInfo> chain = chains.get(t.exportIndex);
                if (chain != null) expanded.addAll(chain);
            }
            targets = new ArrayList<>(expanded);
        }
        // Removing from the highest export index down means that, if a removal renumbers later
        // exports, the indices still queued for removal stay valid.
        targets.sort((a, b) -> Integer.compare(b.exportIndex, a.exportIndex)); // highest first
        if (targets.isEmpty() || pkgPath == null) return;
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle(tr("title.delete"));
        confirm.setHeaderText(null);
        confirm.setContentText(targets.size() == 1
                ? trf("msg.deleteOne", targets.get(0).name)
                : trf("msg.deleteMany", targets.size()));
        styleDialog(confirm);
        Optional<ButtonType> result = confirm.showAndWait();
        // Closing the dialog or pressing Cancel leaves the package untouched.
        if (!result.isPresent() || result.get() != ButtonType.OK) return;
        // The snapshot is taken only after confirmation, and before the package is written.
        snapshotForUndo();
        try (UnrealPackage up = new UnrealPackage(new File(pkgPath), false)) {
            for (MipMapInfo info : targets)
                up.removeExport(info.exportIndex);
        } catch (Exception e) {
            // On failure the tab is neither marked dirty nor reloaded, although the snapshot was
            // already taken.
            showError(e);
            return;
        }
        if (currentTab != null) currentTab.hadDeletions = true;
        markDirty();
        reloadPackage();
    }

    @FXML
    private void exportSelected() {
        // With one texture or none selected, this falls back to the single-texture export.
        if (selectedTextures.size() > 1)
            massExport(new ArrayList<>(selectedTextures), false, trf("what.selected", selectedTextures.size()));
        else
            exportResource();
    }

}
