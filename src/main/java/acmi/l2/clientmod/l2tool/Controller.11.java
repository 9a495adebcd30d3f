package acmi.l2.clientmod.l2tool;
import acmi.l2.clientmod.io.UnrealPackage;
import acmi.l2.clientmod.l2tool.img.MipMapInfo;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * L2Tool main controller.
 */
public class Controller implements Initializable {

    /**
     * True when dark theme is active.
     */
    private static boolean darkTheme = false;

    // Animated thumbnail: each frame's Image is built lazily into a per-frame cache and the frames cycle at fps.
    private Node createAnimatedPreview(List<BufferedImage> frames, int fps,
                                       CheckBox alphaBox, CheckBox maskedBox,
                                       javafx.scene.control.Dialog<?> dialog) {
        javafx.scene.layout.StackPane pane = new javafx.scene.layout.StackPane();
        pane.setMinSize(192, 192);
        pane.setPrefSize(192, 192);
        pane.setMaxSize(192, 192);
        pane.setStyle("-fx-border-color: " + (darkTheme ? "#4a4a4a" : "#c8c8c8") + ";");

        ImageView iv = new ImageView();
        // Fit inside the 192 box with a 4px margin.
        iv.setFitWidth(184);
        iv.setFitHeight(184);
        iv.setPreserveRatio(true);
        iv.setSmooth(true);
        pane.getChildren().add(iv);
        javafx.scene.layout.StackPane.setAlignment(iv, javafx.geometry.Pos.TOP_LEFT);
        javafx.scene.layout.StackPane.setMargin(iv, new javafx.geometry.Insets(4));

        Image[] cache = new Image[frames.size()];
        Runnable updateBackground = () -> {
            boolean transparent = alphaBox.isSelected() || maskedBox.isSelected();
            if (transparent) {
                pane.setBackground(checkerBackground());
            } else {
                pane.setBackground(new javafx.scene.layout.Background(
                        new javafx.scene.layout.BackgroundFill(
                                javafx.scene.paint.Color.web(darkTheme ? "#262626" : "#f0f0f0"),
                                null, null)));
            }
        };
        Runnable invalidate = () -> {
            // Cached images bake in the alpha and mask flags, so any toggle drops them all, and
            // the background switches to the checker when either flag is set.
            java.util.Arrays.fill(cache, null);
            updateBackground.run();
        };
        alphaBox.selectedProperty().addListener(o -> invalidate.run());
        maskedBox.selectedProperty().addListener(o -> invalidate.run());

        int[] index = {0};
        javafx.animation.Timeline timeline = new javafx.animation.Timeline(
                new javafx.animation.KeyFrame(javafx.util.Duration.millis(Math.max(20, 1000.0 / Math.max(1, fps))), ev -> {
                    int i = index[0];
                    if (cache[i] == null) {
                        try {
                            cache[i] = buildFullImage(frames.get(i), alphaBox.isSelected(), maskedBox.isSelected());
                        } catch (Exception ignored) {
                        }
                    }
                    iv.setImage(cache[i]);
                    // The index wraps modulo frames.size(), so this method expects at least one
                    // frame.
                    index[0] = (i + 1) % frames.size();
                })
        );
        timeline.setCycleCount(javafx.animation.Animation.INDEFINITE);
        timeline.play();
        // This stops the endless timeline once the dialog is gone. setOnHidden replaces any
        // handler already set on this dialog.
        dialog.setOnHidden(e -> timeline.stop());

        updateBackground.run();
        return pane;
    }

    // Thumbnail with zoom, background choice and a Split9 grid overlay; a double-click opens a resizable full viewer.
    // Plays the frames of chain when one is given.
    private Node createPropertiesPreview(MipMapInfo info, List<MipMapInfo> chain, int fps,
                                         CheckBox alphaBox, CheckBox maskedBox, CheckBox split9Box,
                                         javafx.scene.control.TextField[] splitFields,
                                         javafx.scene.control.ComboBox<String> uModeCombo,
                                         javafx.scene.control.ComboBox<String> vModeCombo,
                                         javafx.scene.control.TextField uclampField,
                                         javafx.scene.control.TextField vclampField,
                                         javafx.scene.control.Dialog<?> dialog,
                                         String pkgPath) {
        ImageView iv = new ImageView();
        Canvas gridCanvas = new Canvas(0, 0);
        gridCanvas.setMouseTransparent(true);
        javafx.scene.layout.StackPane imgWrap = new javafx.scene.layout.StackPane(iv, gridCanvas);
        javafx.scene.layout.StackPane canvas = new javafx.scene.layout.StackPane(imgWrap);
        ScrollPane sp = new ScrollPane(canvas);
        sp.setPrefSize(206, 206);
        sp.setMinWidth(206);
        sp.setPannable(true);
        sp.setStyle("-fx-background-color: transparent;");
        // Content fills the scroll pane viewport.
        canvas.minWidthProperty().bind(sp.widthProperty().subtract(2));
        canvas.minHeightProperty().bind(sp.heightProperty().subtract(2));

        // Background select (dropdown). Zoom is level-based: each click steps the image between preset scales;
        // -1 means "fit to the 192 box" (no zoom).
        javafx.scene.control.ComboBox<String> bgCombo = new javafx.scene.control.ComboBox<>(
                FXCollections.observableArrayList(tr("bg.checker"), tr("bg.black"), tr("bg.white")));
        bgCombo.getSelectionModel().select(0);
        final double[] ZOOM_LEVELS = {0.25, 0.5, 1.0, 2.0, 4.0, 8.0};
        // zoom[0] is -1 for fit, or otherwise an index into ZOOM_LEVELS. The first zoom-in from
        // fit therefore goes to 25%, whatever the fit scale was.
        final int[] zoom = {-1};
        Button zoomOut = new Button("\uD83D\uDD0D\u2212");
        Button zoomIn = new Button("\uD83D\uDD0D+");
        Label zoomLabel = new Label(tr("zoom.fit"));
        zoomLabel.setMinWidth(38);
        zoomLabel.setAlignment(javafx.geometry.Pos.CENTER);

        // Decoded frames and their lazily built display images.
        List<BufferedImage> frames = new ArrayList<>();
        List<Image> cache = new ArrayList<>();
        int[] index = {0};

        java.util.function.Supplier<javafx.scene.layout.Background> bgSupplier = () -> {
            int i = bgCombo.getSelectionModel().getSelectedIndex();
            if (i == 1) return new javafx.scene.layout.Background(new javafx.scene.layout.BackgroundFill(
                    javafx.scene.paint.Color.BLACK, null, null));
            if (i == 2) return new javafx.scene.layout.Background(new javafx.scene.layout.BackgroundFill(
                    javafx.scene.paint.Color.WHITE, null, null));
            return checkerBackground();
        };
        final Runnable applyBg = () -> canvas.setBackground(bgSupplier.get());

        // Cyan split lines that overlay the thumbnail and extend past the 192x192 box when zoomed, parented inside the scrollable canvas so scrolling
        // exposes the whole grid. Positions scaled from tex pix to display pix by zoom factor.
        final Runnable redrawGrid = () -> {
            javafx.scene.canvas.GraphicsContext g = gridCanvas.getGraphicsContext2D();
            g.clearRect(0, 0, gridCanvas.getWidth(), gridCanvas.getHeight());
            Image img = iv.getImage();
            if (img == null || !split9Box.isSelected() || info.width <= 0 || info.height <= 0) {
                // A hidden grid is shrunk to 0x0 so it adds no size to imgWrap.
                gridCanvas.setWidth(0);
                gridCanvas.setHeight(0);
                return;
            }
            double dispW, dispH;
            if (zoom[0] < 0) {
                // This matches the ImageView fit to the 192 box, which also enlarges small images:
                // 256x128 gives s = 0.75 and a 192x96 display, while 32x32 gives s = 6.
                double s = Math.min(192.0 / img.getWidth(), 192.0 / img.getHeight());
                dispW = img.getWidth() * s;
                dispH = img.getHeight() * s;
            } else {
                double k = ZOOM_LEVELS[zoom[0]];
                dispW = img.getWidth() * k;
                dispH = img.getHeight() * k;
            }
            gridCanvas.setWidth(dispW);
            gridCanvas.setHeight(dispH);
            // The canvas may have just been resized, so it is cleared again at the new size.
            g.clearRect(0, 0, dispW, dispH);
            g.setStroke(javafx.scene.paint.Color.CYAN);
            g.setLineWidth(1);
            // Round to integer with +0.5 offset so the 1px stroke lands on a single pixel row (crisp, not anti-aliased cyan).
            for (int i = 0; i < 3; i++) {
                Integer v = parseIntOrNull(splitFields[i].getText());
                if (v != null && v > 0 && v < info.width) {
                    // Split values are in texture pixels of info.width. For v = 64 on width 256
                    // shown 192 wide, the line falls at round(48) + 0.5 = 48.5.
                    double x = Math.round(dispW * v / info.width) + 0.5;
                    g.strokeLine(x, 0, x, dispH);
                }
            }
            for (int i = 3; i < 6; i++) {
                Integer v = parseIntOrNull(splitFields[i].getText());
                if (v != null && v > 0 && v < info.height) {
                    double y = Math.round(dispH * v / info.height) + 0.5;
                    g.strokeLine(0, y, dispW, y);
                }
            }
        };

        // Size the ImageView and grid together from ZOOM_LEVELS[zoom[0]], or fit-to-box when zoom[0] == -1.
        final Runnable applyScale = () -> {
            Image img = iv.getImage();
            iv.setPreserveRatio(true);
            if (zoom[0] >= 0 && img != null) {
                double k = ZOOM_LEVELS[zoom[0]];
                iv.setFitWidth(img.getWidth() * k);
                iv.setFitHeight(img.getHeight() * k);
                // Enlarged views use no smoothing so each texel stays a sharp block. Shrunk views
                // are smoothed.
                iv.setSmooth(k < 1.0);
                zoomLabel.setText(((int) Math.round(k * 100)) + "%");
            } else {
                iv.setFitWidth(192);
                iv.setFitHeight(192);
                iv.setSmooth(true);
                zoomLabel.setText(tr("zoom.fit"));
            }
            redrawGrid.run();
        };

        final Runnable show = () -> {
            if (frames.isEmpty()) {
                iv.setImage(null);
                return;
            }
            // frames can be replaced by a chain of a different length, so a stale index is reset
            // to the first frame.
            if (index[0] >= frames.size()) index[0] = 0;
            // Expand cache slot to the current frame count (cheap noop for static).
            while (cache.size() < frames.size()) cache.add(null);
            int i = index[0];
            if (cache.get(i) == null) {
                try {
                    cache.set(i, buildFullImage(frames.get(i), alphaBox.isSelected(), maskedBox.isSelected()));
                } catch (Exception ignored) {
                }
            }
            iv.setImage(cache.get(i));
            applyScale.run();
        };
        alphaBox.selectedProperty().addListener(o -> {
            Collections.fill(cache, null);
            show.run();
        });
        maskedBox.selectedProperty().addListener(o -> {
            Collections.fill(cache, null);
            show.run();
        });
        bgCombo.valueProperty().addListener(o -> applyBg.run());
        split9Box.selectedProperty().addListener(o -> redrawGrid.run());
        for (javafx.scene.control.TextField f : splitFields) {
            f.textProperty().addListener(o -> redrawGrid.run());
        }

        zoomIn.setOnAction(e -> {
            if (zoom[0] < ZOOM_LEVELS.length - 1) zoom[0]++;
            applyScale.run();
        });
        zoomOut.setOnAction(e -> {
            if (zoom[0] > -1) zoom[0]--;
            applyScale.run();
        });
        zoomLabel.setOnMouseClicked(e -> {
            zoom[0] = -1;
            applyScale.run();
        });

        applyBg.run();

        // Frame advance for animated textures, driven by fps; started once all frames are decoded.
        final javafx.animation.Timeline timeline;
        if (chain != null) {
            timeline = new javafx.animation.Timeline(
                    new javafx.animation.KeyFrame(javafx.util.Duration.millis(Math.max(20, 1000.0 / Math.max(1, fps))), ev -> {
                        if (!frames.isEmpty()) {
                            index[0] = (index[0] + 1) % frames.size();
                            show.run();
                        }
                    })
            );
            timeline.setCycleCount(javafx.animation.Animation.INDEFINITE);
            dialog.setOnHidden(e -> timeline.stop());
        } else {
            timeline = null;
        }

        // Decode in the background: the first frame is shown as soon as it is ready, then the whole chain.
        java.util.concurrent.ForkJoinPool.commonPool().execute(() -> {
            // Every decode happens inside this block, so the package is closed only after the last
            // frame.
            try (UnrealPackage utx = new UnrealPackage(new java.io.File(pkgPath), true)) {
                BufferedImage first = decodeFullImage(utx, info);
                // Platform.runLater runs tasks in posting order, so the full chain posted later
                // always replaces this single frame.
                javafx.application.Platform.runLater(() -> {
                    if (frames.isEmpty()) {
                        frames.add(first);
                        show.run();
                    }
                });
                if (chain != null) {
                    List<BufferedImage> imgs = new ArrayList<>();
                    for (MipMapInfo f : chain) imgs.add(decodeFullImage(utx, f));
                    javafx.application.Platform.runLater(() -> {
                        frames.clear();
                        frames.addAll(imgs);
                        cache.clear();
                        index[0] = 0;
                        show.run();
                        // The frame timeline starts only after the whole chain has decoded. If any
                        // decode throws, the exception is dropped and the preview keeps whatever
                        // frame was already shown.
                        timeline.play();
                    });
                }
            } catch (Exception ignored) {
            }
        });

        // Double-click: opens a viewer showing the texture at full resolution in the current Tile/Clamp/Stretch/Split9 mode.
        // Drag the corner handle to resize the rendered area. Animated textures play at fps while open.
        Runnable openFull = () -> {
            if (frames.isEmpty()) return;
            List<Image> fullImages = new ArrayList<>();
            try {
                for (BufferedImage b : frames) {
                    // The viewer builds its own images from all frames with the current alpha and
                    // mask settings, rather than reusing the thumbnail cache.
                    fullImages.add(buildFullImage(b, alphaBox.isSelected(), maskedBox.isSelected()));
                }
            } catch (Exception ex) {
                showError(ex);
                return;
            }
            final double texW = fullImages.get(0).getWidth();
            final double texH = fullImages.get(0).getHeight();

            // Clamp: when set to a valid value smaller than the texture, it overrides the actual size.
            Integer uc = parseIntOrNull(uclampField.getText());
            Integer vc = parseIntOrNull(vclampField.getText());
            // With a 256-wide texture, U clamp 200 gives clampW 200, while a value of 0, 300 or a
            // blank field keeps 256.
            final double clampW = (uc != null && uc > 0 && uc < texW) ? uc : texW;
            final double clampH = (vc != null && vc > 0 && vc < texH) ? vc : texH;
            List<Double> cutsX = new ArrayList<>();
            List<Double> cutsY = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                Integer v = parseIntOrNull(splitFields[i].getText());
                // Cuts are taken only strictly inside the clamped size, and sorted next, because
                // axisSegments needs them ascending.
                if (v != null && v > 0 && v < clampW) cutsX.add((double) v);
            }
            for (int i = 3; i < 6; i++) {
                Integer v = parseIntOrNull(splitFields[i].getText());
                if (v != null && v > 0 && v < clampH) cutsY.add((double) v);
            }
            java.util.Collections.sort(cutsX);
            java.util.Collections.sort(cutsY);
            boolean split = split9Box.isSelected() && (!cutsX.isEmpty() || !cutsY.isEmpty());
            // In Split9, an axis without cuts is stretched.
            int xMode = split ? (cutsX.isEmpty() ? 3 : 4) : uModeCombo.getSelectionModel().getSelectedIndex();
            int yMode = split ? (cutsY.isEmpty() ? 3 : 4) : vModeCombo.getSelectionModel().getSelectedIndex();
            // Stretch is shown if either axis stretches, and Clamp only if both clamp. Mirror is
            // reported as Tile.
            String modeName = split ? "Split9"
                    : (xMode == 3 || yMode == 3) ? "Stretch"
                    : (xMode == 1 && yMode == 1) ? "Clamp" : "Tile";

            // Starts at 1:1; the handle resizes the rendered area.
            Canvas rc = new Canvas(clampW, clampH);
            rc.setLayoutX(0);
            rc.setLayoutY(0);
            final Image[] current = {fullImages.get(0)};

            // Render the current frame from src[clampW x clampH] into the canvas size, per axis.
            Runnable render = () -> {
                double dstW = rc.getWidth(), dstH = rc.getHeight();
                renderScaledTexture(rc, current[0],
                        axisSegments(xMode, clampW, dstW, cutsX),
                        axisSegments(yMode, clampH, dstH, cutsY));
            };

            javafx.scene.layout.Pane holder = new javafx.scene.layout.Pane();
            // Dashed rectangle around the rendered area, drawn outside so edge pixels stay visible.
            javafx.scene.shape.Rectangle texBorder = new javafx.scene.shape.Rectangle();
            texBorder.setFill(null);
            texBorder.setStroke(javafx.scene.paint.Color.web("#3a7bd5"));
            texBorder.setStrokeWidth(1);
            texBorder.setStrokeType(javafx.scene.shape.StrokeType.OUTSIDE);
            texBorder.getStrokeDashArray().addAll(6.0, 3.0, 2.0, 3.0);
            texBorder.setMouseTransparent(true);

            Region handle = new Region();
            handle.setMinSize(12, 12);
            handle.setMaxSize(12, 12);
            handle.setStyle("-fx-background-color: #3a7bd5; -fx-cursor: se-resize; -fx-background-radius: 2;");
            javafx.scene.control.Tooltip.install(handle, tip(tr("tooltip.dragResize") + " (" + modeName + ")"));

            // Live size readout: clamp size and rendered size, updated on every drag.
            Label sizeLabel = new Label();
            sizeLabel.setPadding(new Insets(4, 10, 4, 10));

            Runnable layoutHandle = () -> {
                texBorder.setWidth(rc.getWidth());
                texBorder.setHeight(rc.getHeight());
                // Handle sits just past the bottom-right corner of the rendered area.
                handle.setLayoutX(rc.getWidth() + 1);
                handle.setLayoutY(rc.getHeight() + 1);
                // Grow the holder beyond the canvas so the handle can overhang the bottom-right.
                holder.setMinWidth(rc.getWidth() + 70);
                holder.setMinHeight(rc.getHeight() + 70);
                holder.setPrefWidth(rc.getWidth() + 70);
                holder.setPrefHeight(rc.getHeight() + 70);
                sizeLabel.setText(trf("msg.sizeInfo",
                        String.valueOf((int) clampW), String.valueOf((int) clampH),
                        String.valueOf((int) Math.round(rc.getWidth())),
                        String.valueOf((int) Math.round(rc.getHeight()))));
            };

            holder.getChildren().addAll(rc, texBorder, handle);

            final double[] dragStart = new double[4];
            handle.setOnMousePressed(ev -> {
                // Record start-of-drag state so MOUSE_DRAGGED can update without accumulating rounding error across many small moves.
                dragStart[0] = ev.getSceneX();
                dragStart[1] = ev.getSceneY();
                dragStart[2] = rc.getWidth();
                dragStart[3] = rc.getHeight();
                ev.consume();
            });
            handle.setOnMouseDragged(ev -> {
                double dw = ev.getSceneX() - dragStart[0];
                double dh = ev.getSceneY() - dragStart[1];
                // Sizes are rounded to whole pixels and never drop below 1.
                rc.setWidth(Math.max(1, Math.round(dragStart[2] + dw)));
                rc.setHeight(Math.max(1, Math.round(dragStart[3] + dh)));
                layoutHandle.run();
                render.run();
                ev.consume();
            });

            // Double-click the canvas to reset to 1:1.
            rc.setOnMouseClicked(ev -> {
                if (ev.getClickCount() == 2) {
                    rc.setWidth(clampW);
                    rc.setHeight(clampH);
                    layoutHandle.run();
                    render.run();
                }
            });

            render.run();
            layoutHandle.run();

            // The viewer uses the background chosen in bgCombo.
            javafx.scene.layout.StackPane bgWrap = new javafx.scene.layout.StackPane(holder);
            bgWrap.setBackground(bgSupplier.get());
            javafx.scene.layout.StackPane.setAlignment(holder, javafx.geometry.Pos.TOP_LEFT);
            ScrollPane fullScroll = new ScrollPane(bgWrap);
            fullScroll.setStyle("-fx-background-color: transparent;");
            bgWrap.minWidthProperty().bind(fullScroll.widthProperty().subtract(2));
            bgWrap.minHeightProperty().bind(fullScroll.heightProperty().subtract(2));

            javafx.scene.layout.VBox root = new javafx.scene.layout.VBox(fullScroll, sizeLabel);
            VBox.setVgrow(fullScroll, javafx.scene.layout.Priority.ALWAYS);

            Stage stage = new Stage();
            stage.setTitle(info.name + " (" + info.width + "x" + info.height + ")  —  " + modeName);
            // Window icon.
            stage.getIcons().add(new Image(getClass().getResourceAsStream("L2Tool.png")));
            // The viewer is modal to the properties dialog's window, which must already be
            // showing.
            stage.initModality(Modality.WINDOW_MODAL);
            stage.initOwner(dialog.getDialogPane().getScene().getWindow());
            // The window is sized to show the texture at twice its clamped size plus a margin,
            // between 600x480 and 1280x960. For example clampW 256 gives 652, and clampW 128 gives
            // 600.
            double w = Math.min(clampW * 2 + 140, 1280);
            double h = Math.min(clampH * 2 + 170, 960);
            Scene scene = new Scene(root, Math.max(600, w), Math.max(480, h));
            applyThemeToScene(scene);
            scene.setOnKeyPressed(e -> {
                if (e.getCode() == javafx.scene.input.KeyCode.ESCAPE) stage.close();
            });
            stage.setScene(scene);
            // Separate animation loop for the viewer, independent of the thumbnail's.
            if (fullImages.size() > 1) {
                // Frame 0 is already rendered when the viewer opens, so playback continues from
                // frame 1.
                int[] fullIndex = {1};
                javafx.animation.Timeline fullTimeline = new javafx.animation.Timeline(
                        new javafx.animation.KeyFrame(javafx.util.Duration.millis(Math.max(20, 1000.0 / Math.max(1, fps))), ev -> {
                            current[0] = fullImages.get(fullIndex[0]);
                            fullIndex[0] = (fullIndex[0] + 1) % fullImages.size();
                            render.run();
                        })
                );
                fullTimeline.setCycleCount(javafx.animation.Animation.INDEFINITE);
                fullTimeline.play();
                // This stops the viewer's animation when its window closes, separately from the
                // thumbnail timeline.
                stage.setOnHidden(e -> fullTimeline.stop());
            }
            stage.show();
        };
        canvas.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) openFull.run();
        });
        javafx.scene.control.Tooltip.install(sp, tip(tr("tooltip.dblFull")));

        bgCombo.setMaxWidth(Double.MAX_VALUE);
        javafx.scene.control.Tooltip.install(bgCombo, tip(tr("tooltip.background")));
        zoomIn.setTooltip(tip(tr("tooltip.zoomIn")));
        zoomOut.setTooltip(tip(tr("tooltip.zoomOut")));
        javafx.scene.control.Tooltip.install(zoomLabel, tip(tr("tooltip.clickFit")));
        javafx.scene.layout.HBox row = new javafx.scene.layout.HBox(6, bgCombo, zoomOut, zoomLabel, zoomIn);
        row.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        HBox.setHgrow(bgCombo, javafx.scene.layout.Priority.ALWAYS);
        return new javafx.scene.layout.VBox(6, sp, row);
    }

    /** A destination/source segment pair along one axis. {@code flip} reverses the texel range for mirror-tile. */
    private static class AxisSeg {
        double src, srcLen, dst, dstLen;
        boolean flip;
    }

    private static AxisSeg seg(double src, double srcLen, double dst, double dstLen, boolean flip) {
        AxisSeg s = new AxisSeg();
        s.src = src; s.srcLen = srcLen; s.dst = dst; s.dstLen = dstLen; s.flip = flip;
        return s;
    }

    /**
     * Segments covering [0, target) along one axis — the source ranges to draw and where.
     * mode: 1=Clamp, 2=Mirror, 3=Stretch, 4=Split9 (with cuts); anything else tiles.
     */
    private static List<AxisSeg> axisSegments(int mode, double srcW, double target, List<Double> cuts) {
        List<AxisSeg> segs = new ArrayList<>();
        // A zero or negative size on either side yields an empty list, so nothing is drawn on that
        // axis.
        if (srcW <= 0 || target <= 0) return segs;
        if (mode == 4 && cuts != null && !cuts.isEmpty()) {
            // Split9: first and last pieces 1:1, inner pieces stretch. bounds = [0, c1..cn, srcW]. If the first and last
            // pieces don't fit, they are scaled down proportionally and the inner pieces get nothing.
            List<Double> bounds = new ArrayList<>();
            bounds.add(0.0);
            bounds.addAll(cuts);
            bounds.add(srcW);
            int n = bounds.size() - 1;
            if (n < 2) {
                segs.add(seg(0, srcW, 0, target, false));
                return segs;
            }
            double fixedSrc = (bounds.get(1) - bounds.get(0)) + (bounds.get(n) - bounds.get(n - 1));
            double centerSrc = srcW - fixedSrc;
            // fixedScale stays 1 unless the target is narrower than both end pieces together, so
            // the ends are never enlarged.
            double fixedScale = fixedSrc > 0 && target < fixedSrc ? target / fixedSrc : 1.0;
            double centerDst = Math.max(0, target - fixedSrc * fixedScale);
            double dstPos = 0;
            for (int i = 0; i < n; i++) {
                // With cuts [16, 48] on a 64-wide source and target 128, bounds are [0, 16, 48,
                // 64] and the segments are 0+16 to 0+16, 16+32 to 16+96, and 48+16 to 112+16. With
                // target 20, fixedScale is 20/32 = 0.625, so the ends become 10 each and the
                // middle gets 0 and is skipped.
                double s = bounds.get(i), d = bounds.get(i + 1) - s;
                double dw = (i == 0 || i == n - 1)
                        ? d * fixedScale
                        : (centerSrc > 0 ? centerDst * (d / centerSrc) : 0);
                if (dw > 0.01) { // zero-width source cells (duplicate cuts) contribute nothing
                    segs.add(seg(s, d, dstPos, dw, false));
                    dstPos += dw;
                }
            }
            return segs;
        }
        if (mode == 3) { // Stretch
            segs.add(seg(0, srcW, 0, target, false));
            return segs;
        }
        if (mode == 1) { // Clamp: texture drawn once at 1:1
            // When the target is smaller than the source, the single 1:1 piece is cropped to the
            // target. Otherwise the rest of the target is left undrawn.
            segs.add(seg(0, Math.min(srcW, target), 0, Math.min(srcW, target), false));
            return segs;
        }
        // Tiling example: srcW 64 and target 150 give pieces at 0 (64 wide), 64 (64 wide) and 128
        // (22 wide, cut off). In Mirror mode every odd piece (the 2nd, 4th and so on) is flipped.
        double p = 0;
        int idx = 0;
        while (p < target) {
            double w = Math.min(srcW, target - p);
            boolean flip = (mode == 2) && (idx & 1) == 1;
            segs.add(seg(0, w, p, w, flip));
            p += w;
            idx++;
        }
        return segs;
    }
}
