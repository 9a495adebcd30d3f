package acmi.l2.clientmod.l2tool;

import acmi.l2.clientmod.io.UnrealPackage;
import acmi.l2.clientmod.l2tool.img.MipMapInfo;
import acmi.l2.clientmod.l2tool.pkg.PackageEditor;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ForkJoinPool;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class Controller implements Initializable {
    
    private final StringProperty pkgPathProperty = new SimpleStringProperty();
    
    @FXML private ProgressIndicator progress;

    private List<MipMapInfo> allTextures = new ArrayList<>();
    
    private static final String[] LOD_SETS = {
            "LODSET_None", "LODSET_World", "LODSET_PlayerSkin",
            "LODSET_WeaponSkin", "LODSET_Terrain", "LODSET_Interface",
            "LODSET_RenderMap", "LODSET_Lightmap"
    };

    /**
     * Texture properties dialog: reads the texture's properties, edits them in a sectioned
     * form (with an AnimNext selector) next to a live preview, and writes back only the
     * changed values.
     */
    private void showPropertiesDialog(MipMapInfo info) {
        String pkgPath = pkgPathProperty.get();
        // Without a selected texture or an open package there is nothing to read.
        if (info == null || pkgPath == null) return;
        // Same group = text up to the last '.'
        int infoDot = info.name.lastIndexOf('.');
        String infoGroup = infoDot > 0 ? info.name.substring(0, infoDot) : "";
        // Names of the textures in the same group, for the AnimNext selector.
        List<String> texNames = new ArrayList<>();
        Map<String, Integer> nameToRef = new HashMap<>();
        Map<Integer, String> refToName = new HashMap<>(); // to resolve AnimNext -> name
        String extraAnimName = null;       // AnimNext target outside the group, by its full name
        PackageEditor.FullProps props;
        try {
            props = PackageEditor.readTexturePropsFull(new File(pkgPath), info.exportIndex);
            try (UnrealPackage up = new UnrealPackage(new File(pkgPath), true)) {
                for (UnrealPackage.ExportEntry e : up.getExportTable()) {
                    if (e.getObjectClass() == null || !"Engine.Texture".equals(e.getFullClassName())) continue;
                    String inner = e.getObjectInnerFullName();
                    int dot = inner.lastIndexOf('.');
                    String entryGroup = dot > 0 ? inner.substring(0, dot) : "";
                    // Group names are compared ignoring case. A name with no dot, or with its only
                    // dot at index 0, falls into the "" group and matches only an ungrouped
                    // texture.
                    if (!entryGroup.equalsIgnoreCase(infoGroup)) continue;
                    // When dot is -1 this gives the whole name.
                    String display = inner.substring(dot + 1);
                    texNames.add(display);
                    nameToRef.put(display, e.getObjectReference());
                    refToName.put(e.getObjectReference(), display);
                }
                // AnimNext may point outside the group; add its target by reference
                Integer animRefStored = asInt(props.values.get("AnimNext"));
                // A reference of 0 means no AnimNext. A target already in the group is in
                // refToName, so only targets outside the group are added here, under their full
                // inner name.
                if (animRefStored != null && animRefStored != 0 && !refToName.containsKey(animRefStored)) {
                    UnrealPackage.Entry target = up.objectReference(animRefStored);
                    if (target != null) {
                        String full = target.getObjectInnerFullName();   // full path ("Group.Name")
                        extraAnimName = full;
                        nameToRef.put(full, animRefStored);
                        refToName.put(animRefStored, full);
                    }
                }
            }
        } catch (Exception e) { showError(e); return; }
        // Sorting ignores case, matching the group comparison.
        texNames.sort(String.CASE_INSENSITIVE_ORDER);

        // Animation chain for the preview, only if it has more than one frame.
        List<MipMapInfo> animChain = null;
        List<MipMapInfo> propChain = buildAnimChains().get(info.exportIndex);
        // A single-frame chain is treated as no animation, so the preview stays static.
        if (propChain != null && propChain.size() > 1) animChain = propChain;

        // --- form controls (initial values from the package) ---
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(tr("title.texProps") + " - " + info.name + " (" + info.width + "x" + info.height + ")");
        dialog.setResizable(true);

        // AnimNext: None, a texture of the group, or the target outside the group.
        ComboBox<String> animNextCombo = new ComboBox<>();
        animNextCombo.getItems().add("None");
        animNextCombo.getItems().addAll(texNames);
        Integer animRef = asInt(props.values.get("AnimNext"));
        // The outside target is appended after the sorted group names, so it is always listed
        // last.
        if (extraAnimName != null) animNextCombo.getItems().add(extraAnimName);
        animNextCombo.getSelectionModel().select(
                animRef != null && refToName.containsKey(animRef) ? refToName.get(animRef) : "None");
        animNextCombo.setMaxWidth(Double.MAX_VALUE);

        TextField minFpsField = new TextField(props.values.get("MinFrameRate") != null ? String.valueOf(props.values.get("MinFrameRate")) : "");
        TextField maxFpsField = new TextField(props.values.get("MaxFrameRate") != null ? String.valueOf(props.values.get("MaxFrameRate")) : "");
        CheckBox oneTimeCheck = new CheckBox("OneTimeAnimLoop");
        oneTimeCheck.setSelected(Boolean.TRUE.equals(props.values.get("OneTimeAnimLoop")));
        TextField primeCountField = new TextField(props.values.get("PrimeCount") != null ? String.valueOf(props.values.get("PrimeCount")) : "");
        TextField totalFrameField = new TextField(props.values.get("TotalFrameNum") != null ? String.valueOf(props.values.get("TotalFrameNum")) : "");
        minFpsField.setPromptText("0.000000");
        maxFpsField.setPromptText("0.000000");
        primeCountField.setPromptText("0");
        totalFrameField.setPromptText("0");

        ComboBox<String> lodCombo = new ComboBox<>(FXCollections.observableArrayList(LOD_SETS));
        // A missing or out-of-range stored index shows as entry 0. Only a selection that differs
        // from this shown index is written, so leaving it alone writes nothing.
        Integer lod = asInt(props.values.get("LODSet")); int lodInitial = (lod != null && lod >= 0 && lod < LOD_SETS.length) ? lod : 0;
        lodCombo.getSelectionModel().select(lodInitial);
        lodCombo.setMaxWidth(Double.MAX_VALUE);
        CheckBox alphaCheck = new CheckBox("bAlphaTexture");
        alphaCheck.setSelected(Boolean.TRUE.equals(props.values.get("bAlphaTexture")));
        CheckBox maskedCheck = new CheckBox("bMasked");
        maskedCheck.setSelected(Boolean.TRUE.equals(props.values.get("bMasked")));
        CheckBox twoSidedCheck = new CheckBox("bTwoSided");
        twoSidedCheck.setSelected(Boolean.TRUE.equals(props.values.get("bTwoSided")));

        TextField uclampField = new TextField(props.values.get("UClamp") != null ? String.valueOf(props.values.get("UClamp")) : "");
        TextField vclampField = new TextField(props.values.get("VClamp") != null ? String.valueOf(props.values.get("VClamp")) : "");
        String[] clampModes = {"TC_Wrap", "TC_Clamp", "TC_Mirror", "TC_Stretch"};
        Integer uMode = asInt(props.values.get("UClampMode")); int uModeInitial = (uMode != null && uMode >= 0 && uMode < clampModes.length) ? uMode : 0;
        ComboBox<String> uClampModeCombo = enumCombo(clampModes, uModeInitial);
        Integer vMode = asInt(props.values.get("VClampMode")); int vModeInitial = (vMode != null && vMode >= 0 && vMode < clampModes.length) ? vMode : 0;
        ComboBox<String> vClampModeCombo = enumCombo(clampModes, vModeInitial);
        CheckBox gammaCheck = new CheckBox("bGammaCorrection");
        gammaCheck.setSelected(Boolean.TRUE.equals(props.values.get("bGammaCorrection")));
        TextField detailScaleField = new TextField(props.values.get("DetailScale") != null ? String.valueOf(props.values.get("DetailScale")) : "");
        detailScaleField.setPromptText("0.000000");
        TextField normalLodField = new TextField(props.values.get("NormalLOD") != null ? String.valueOf(props.values.get("NormalLOD")) : "");
        normalLodField.setPromptText("0");
        // ShaderCode in a multi-line field; without a stored shader the default template is shown.
        String origShader = props.values.get("ShaderCode") instanceof String s ? s : null;
        String defaultShader = "float4 texcolor0=tex2D(s[0],tex0);"
                + "c1=texcolor0;c2=diffuse;a1=texcolor0;a2=diffuse;"
                + "result.xyz=c1.xyz*c2.xyz*mFactor;result.w=a1.w*a2.w;";
        // Editable only when the package editor reports the shader as rewritable; otherwise read-only.
        boolean shaderEditable = props.shaderEditable;
        // Baseline the field is compared against on apply.
        String initialShader = origShader != null ? origShader : "";
        TextArea shaderCodeField = new TextArea(origShader != null ? origShader : defaultShader);
        shaderCodeField.setPrefRowCount(4);
        shaderCodeField.setPrefColumnCount(24);
        shaderCodeField.setWrapText(true);
        shaderCodeField.setEditable(shaderEditable);
        if (shaderEditable) {
            // Shown when the field is cleared.
            shaderCodeField.setPromptText(defaultShader);
        } else if (origShader == null) {
            // With no stored shader and no editing allowed, the template is greyed to mark it as a
            // placeholder and not the stored value.
            shaderCodeField.setStyle("-fx-text-fill: #9aa0a6;");
        }
        CheckBox highColorCheck = new CheckBox("bHighColorQuality");
        highColorCheck.setSelected(Boolean.TRUE.equals(props.values.get("bHighColorQuality")));
        CheckBox highTexCheck = new CheckBox("bHighTextureQuality");
        highTexCheck.setSelected(Boolean.TRUE.equals(props.values.get("bHighTextureQuality")));
        // bSplit9Texture flag and its Split9X1..3 / Split9Y1..3 values.
        CheckBox split9Check = new CheckBox("bSplit9Texture");
        split9Check.setSelected(Boolean.TRUE.equals(props.values.get("bSplit9Texture")));
        String[] splitNames = {"Split9X1", "Split9X2", "Split9X3", "Split9Y1", "Split9Y2", "Split9Y3"};
        TextField[] splitFields = new TextField[splitNames.length];
        for (int i = 0; i < splitNames.length; i++) {
            splitFields[i] = new TextField(props.values.get(splitNames[i]) != null ? String.valueOf(props.values.get(splitNames[i])) : "");
            splitFields[i].setPrefColumnCount(6);
            splitFields[i].setPromptText("0");
        }
        // SurfaceType: 0=EST_Default 1=Rock 2=Dirt 3=Metal 4=Wood 5=Plant
        // 6=Flesh 7=Ice 8=Snow 9=Water 10=Glass.
        String[] surfaceTypes = {"EST_Default", "EST_Rock", "EST_Dirt", "EST_Metal", "EST_Wood",
                "EST_Plant", "EST_Flesh", "EST_Ice", "EST_Snow", "EST_Water", "EST_Glass"};
        Integer surface = asInt(props.values.get("SurfaceType")); int surfaceInitial = (surface != null && surface >= 0 && surface < surfaceTypes.length) ? surface : 0;
        ComboBox<String> surfaceCombo = enumCombo(surfaceTypes, surfaceInitial);

        // --- sections (TitledPane), all collapsed by default ---
        VBox sections = new VBox(6);
        sections.getChildren().add(titledGrid(tr("cat.animation"), new Object[][]{
                {"AnimNext:", animNextCombo},
                {"MinFrameRate:", minFpsField},
                {"MaxFrameRate:", maxFpsField},
                {"", oneTimeCheck},
                {"PrimeCount:", primeCountField},
                {"TotalFrameNum:", totalFrameField},
        }));
        // Material: a read-only FallbackMaterial placeholder, the ShaderCode field and SurfaceType.
        Label fallbackLabel = new Label("None");
        fallbackLabel.setStyle("-fx-opacity: 0.6;");
        sections.getChildren().add(titledGrid(tr("cat.material"), new Object[][]{
                {"FallbackMaterial:", fallbackLabel},
                {"ShaderCode:", shaderCodeField},
                {"SurfaceType:", surfaceCombo},
        }));
        sections.getChildren().add(titledGrid(tr("cat.quality"), new Object[][]{
                {"", highColorCheck},
                {"", highTexCheck},
        }));
        Object[][] splitRows = new Object[splitNames.length + 1][];
        // The bSplit9Texture check box comes first, followed by one row per Split9 field in
        // splitNames order.
        splitRows[0] = new Object[]{"", split9Check};
        for (int i = 0; i < splitNames.length; i++) splitRows[i + 1] = new Object[]{splitNames[i] + ":", splitFields[i]};
        sections.getChildren().add(titledGrid(tr("cat.split9"), splitRows));
        sections.getChildren().add(titledGrid(tr("cat.surface"), new Object[][]{
                {"", alphaCheck},
                {"", maskedCheck},
                {"", twoSidedCheck},
        }));
        sections.getChildren().add(titledGrid(tr("cat.texture"), new Object[][]{
                {"", gammaCheck},
                {"DetailScale:", detailScaleField},
                {"LODSet:", lodCombo},
                {"NormalLOD:", normalLodField},
                {"UClamp:", uclampField},
                {"UClampMode:", uClampModeCombo},
                {"VClamp:", vclampField},
                {"VClampMode:", vClampModeCombo},
        }));
        // Read-only format info of the texture.
        sections.getChildren().add(titledGrid(tr("cat.textureFormat"), new Object[][]{
                {"Format:", new Label(String.valueOf(info.format))},
                {"Type:", new Label(extFor(info).toUpperCase())},
                {"Size:", new Label(info.width + " x " + info.height)},
                {"MipMaps:", new Label(info.offsets == null ? "-" : String.valueOf(info.offsets.length))},
        }));
        // Remaining properties of the export, read-only; those already shown above are skipped.
        LinkedHashSet<String> covered = new LinkedHashSet<>(Arrays.asList(
                "AnimNext", "MinFrameRate", "MaxFrameRate", "OneTimeAnimLoop", "PrimeCount", "TotalFrameNum",
                "LODSet", "bAlphaTexture", "bMasked", "bTwoSided", "UClamp", "VClamp", "UClampMode", "VClampMode",
                "bGammaCorrection", "DetailScale", "NormalLOD", "ShaderCode", "bHighColorQuality", "bHighTextureQuality",
                "bSplit9Texture", "Split9X1", "Split9X2", "Split9X3", "Split9Y1", "Split9Y2", "Split9Y3", "SurfaceType",
                "Format", "USize", "VSize", "UBits", "VBits"));
        // Keys in covered already have a control or appear in the format section (USize/VSize as
        // Size), so they are not listed twice.
        List<Object[]> otherRows = new ArrayList<>();
        for (Map.Entry<String, Object> e : props.values.entrySet()) {
            if (covered.contains(e.getKey())) continue;
            otherRows.add(new Object[]{e.getKey() + ":", new Label(String.valueOf(e.getValue()))});
        }
        for (String name : props.other)
            if (!covered.contains(name)) otherRows.add(new Object[]{name + ":", new Label("(unsupported type)")});
        if (!otherRows.isEmpty())
            sections.getChildren().add(titledGrid(tr("cat.other"), otherRows.toArray(new Object[0][])));

        ScrollPane scroll = new ScrollPane(sections);
        scroll.setFitToWidth(true);
        scroll.setPrefSize(390, 520);

        // --- live preview; animation speed from MaxFrameRate ---
        int animFps = 8;
        Object maxFrObj = props.values.get("MaxFrameRate");
        // Only a positive float MaxFrameRate changes the default of 8 fps. It is rounded and kept
        // at least 1; for example 0.3 gives 1 and 12.6 gives 13.
        if (maxFrObj instanceof Float mfr && mfr > 0) animFps = Math.max(1, Math.round(mfr));
        Node previewPane = createPropertiesPreview(info, animChain, animFps,
                alphaCheck, maskedCheck, split9Check, splitFields,
                uClampModeCombo, vClampModeCombo, uclampField, vclampField,
                dialog, pkgPath);

        HBox content = new HBox(10, previewPane, scroll);
        HBox.setHgrow(scroll, Priority.ALWAYS);
        dialog.getDialogPane().setContent(content);

        ButtonType applyType = new ButtonType(tr("btn.apply"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(applyType, ButtonType.CANCEL);
        styleDialog(dialog);

        Optional<ButtonType> result = dialog.showAndWait();
        // Cancel or closing the window writes nothing.
        if (result.isEmpty() || result.get() != applyType) return;

        Map<String, Object> sets = new HashMap<>();
        Set<String> removes = new HashSet<>();
        try {
            // only what the user changed (unchecked bool -> remove; number -> set or remove)
            diffBool(sets, removes, props, "bAlphaTexture", alphaCheck.isSelected());
            diffBool(sets, removes, props, "bMasked", maskedCheck.isSelected());
            diffBool(sets, removes, props, "bTwoSided", twoSidedCheck.isSelected());
            diffBool(sets, removes, props, "bHighColorQuality", highColorCheck.isSelected());
            diffBool(sets, removes, props, "bHighTextureQuality", highTexCheck.isSelected());
            diffBool(sets, removes, props, "bSplit9Texture", split9Check.isSelected());
            int lodSel = lodCombo.getSelectionModel().getSelectedIndex();
            // The selected index is written as an Integer, the same encoding that asInt reads
            // back.
            if (lodSel != lodInitial) sets.put("LODSet", lodSel);
            diffNumber(sets, removes, props, "UClamp", parseIntOrNull(uclampField.getText()));
            diffNumber(sets, removes, props, "VClamp", parseIntOrNull(vclampField.getText()));
            int surfaceSel = surfaceCombo.getSelectionModel().getSelectedIndex();
            if (surfaceSel != surfaceInitial) sets.put("SurfaceType", surfaceSel);
            for (int i = 0; i < splitNames.length; i++)
                diffNumber(sets, removes, props, splitNames[i], parseIntOrNull(splitFields[i].getText()));
            diffNumber(sets, removes, props, "MinFrameRate", parseFloatOrNull(minFpsField.getText()));
            diffNumber(sets, removes, props, "MaxFrameRate", parseFloatOrNull(maxFpsField.getText()));
            diffBool(sets, removes, props, "OneTimeAnimLoop", oneTimeCheck.isSelected());
            diffBool(sets, removes, props, "bGammaCorrection", gammaCheck.isSelected());
            diffNumber(sets, removes, props, "PrimeCount", parseIntOrNull(primeCountField.getText()));
            diffNumber(sets, removes, props, "TotalFrameNum", parseIntOrNull(totalFrameField.getText()));
            diffNumber(sets, removes, props, "DetailScale", parseFloatOrNull(detailScaleField.getText()));
            diffNumber(sets, removes, props, "NormalLOD", parseIntOrNull(normalLodField.getText()));
            int uModeSel = uClampModeCombo.getSelectionModel().getSelectedIndex();
            if (uModeSel != uModeInitial) sets.put("UClampMode", uModeSel);
            int vModeSel = vClampModeCombo.getSelectionModel().getSelectedIndex();
            if (vModeSel != vModeInitial) sets.put("VClampMode", vModeSel);
            String animSel = animNextCombo.getSelectionModel().getSelectedItem();
            // "None" maps to null, which makes diffNumber remove a stored AnimNext. Any other
            // entry is looked up through nameToRef, including the outside target.
            Integer newRef = (animSel == null || "None".equals(animSel)) ? null : nameToRef.get(animSel);
            // The reference may also point to an object outside the group
            diffNumber(sets, removes, props, "AnimNext", newRef);
        } catch (NumberFormatException e) {
            // One bad field aborts the whole apply, so no partial set of changes is written.
            show(Alert.AlertType.WARNING, tr("menu.properties"), null, tr("msg.invalidNumber") + " " + e.getMessage());
            return;
        }

        // ShaderCode is written by a separate operation, only when editable and changed.
        String newShaderText = shaderCodeField.getText();
        // When there is no stored shader, the field starts with the default template while the
        // baseline is "". If the field is editable, leaving the template in place counts as a
        // change and writes it.
        boolean shaderChanged = shaderEditable && !newShaderText.equals(initialShader);

        // With nothing to write there is no undo snapshot, no dirty mark and no reload.
        if (sets.isEmpty() && removes.isEmpty() && !shaderChanged) return;
        // The snapshot is taken on the FX thread before the background write touches the file.
        snapshotForUndo();
        String fullName = info.name;
        // -1 makes the indicator indeterminate.
        progress.setProgress(-1);
        progress.setVisible(true);
        // Package writes run off the FX thread, and all UI updates return through
        // Platform.runLater. Properties are written before the shader; if the first write throws,
        // the shader is not written.
        ForkJoinPool.commonPool().execute(() -> {
            try {
                if (!sets.isEmpty() || !removes.isEmpty())
                    PackageEditor.updateTextureProps(new File(pkgPath), info.exportIndex, sets, removes);
                if (shaderChanged)
                    PackageEditor.updateShaderCode(new File(pkgPath), info.exportIndex, newShaderText);
                // The name was captured before the reload so the same texture can be selected
                // again afterwards.
                Platform.runLater(() -> { progress.setVisible(false); markDirty(); reloadPackage(); focusAfterReload(fullName); });
            } catch (Exception e) {
                Platform.runLater(() -> { progress.setVisible(false); showError(e); });
            }
        });
    }

    /** Integer value of a number property, or null. */
    private static Integer asInt(Object value) {
        // Non-integer numbers are truncated, for example 2.7f gives 2. Anything that is not a
        // Number gives null.
        return value instanceof Number n ? n.intValue() : null;
    }

    private static Integer parseIntOrNull(String text) {
        String t = text == null ? "" : text.trim();
        // Blank or null text gives null, meaning absent. Surrounding spaces are ignored.
        return t.isEmpty() ? null : Integer.valueOf(t); // invalid -> NumberFormatException, caught by the caller
    }

    // Zero counts as empty (null), the same as an absent property.
    private static Float parseFloatOrNull(String text) {
        String t = text == null ? "" : text.trim();
        if (t.isEmpty()) return null;
        float v = Float.parseFloat(t);
        // A typed 0 or 0.0 becomes null, which removes a stored float property. parseIntOrNull has
        // no such rule, so an integer 0 is kept as a real value.
        return v == 0f ? null : v;
    }

    private static void diffBool(Map<String, Object> sets, Set<String> removes, PackageEditor.FullProps props, String name, boolean now) {
        boolean orig = Boolean.TRUE.equals(props.values.get(name));
        // An absent property reads as false. Unchecking a stored true removes the property instead
        // of writing false; checking an absent one sets true.
        if (now != orig) { if (now) sets.put(name, true); else removes.add(name); }
    }

    private static void diffNumber(Map<String, Object> sets, Set<String> removes, PackageEditor.FullProps props, String name, Number now) {
        Object origObj = props.values.get(name);
        Number orig = origObj instanceof Number n ? n : null;
        // Values are compared as doubles with a 1e-6 tolerance, so a stored float 24.0 and a typed
        // integer 24 count as equal and nothing is written. Null on both sides also counts as
        // unchanged. Null against a value removes the property; any other difference sets it.
        boolean same = (orig == null && now == null) || (orig != null && now != null && Math.abs(orig.doubleValue() - now.doubleValue()) < 1e-6);
        if (!same) { if (now == null) removes.add(name); else sets.put(name, now); }
    }

    private static Node titledGrid(String title, Object[][] rows) {
        GridPane grid = new GridPane();
        grid.setHgap(6);
        grid.setVgap(4);
        grid.setPadding(new Insets(6));
        for (int i = 0; i < rows.length; i++) {
            // Each row must hold a String label followed by a Node, otherwise this cast throws. An
            // empty label is used for check boxes, which carry their own text.
            grid.add(new Label((String) rows[i][0]), 0, i);
            grid.add((Node) rows[i][1], 1, i);
        }
        TitledPane pane = new TitledPane(title, grid);
        pane.setAnimated(false);
        pane.setExpanded(false); // all sections collapsed by default
        return pane;
    }

    /** ComboBox over the given values with an initial selection. */
    private static ComboBox<String> enumCombo(String[] values, int initialIndex) {
        ComboBox<String> combo = new ComboBox<>(FXCollections.observableArrayList(values));
        combo.getSelectionModel().select(initialIndex);
        combo.setMaxWidth(Double.MAX_VALUE);
        return combo;
    }

    /** Unique group names of the loaded textures, sorted, without "(no group)". */
    private List<String> availableGroups() {
        // Sorting ignores case, so groups whose names differ only in case collapse into the first
        // one seen.
        TreeSet<String> groups = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (MipMapInfo info : allTextures) {
            String g = groupOf(info);
            if (!"(no group)".equals(g)) groups.add(g);
        }
        return new ArrayList<>(groups);
    }
}
