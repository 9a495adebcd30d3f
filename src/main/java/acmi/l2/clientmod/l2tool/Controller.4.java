package acmi.l2.clientmod.l2tool;
import acmi.l2.clientmod.io.UnrealPackage;
import acmi.l2.clientmod.l2tool.img.MipMapInfo;
import acmi.l2.clientmod.l2tool.img.Resource;
import acmi.l2.clientmod.l2tool.pkg.PackageEditor;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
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
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

public class Controller implements Initializable {

    private final StringProperty pkgPathProperty = new SimpleStringProperty();

    @FXML
    private Button saveBtn;

    @FXML
    private Button pkgSettingsBtn;

    private final ObjectProperty<MipMapInfo> textureInfoProperty = new SimpleObjectProperty<>();

    @FXML
    private ProgressIndicator progress;

    @FXML
    private ScrollPane gridScroll;
    @FXML
    private TilePane texturesGrid;
    @FXML
    private Button modeBtn;

    private boolean tilesMode = true;

    private static final String DARK_CSS = Controller.class.getResource("dark.css").toExternalForm();

    private static final String BASE_CSS = Controller.class.getResource("base.css").toExternalForm();
    /**
     * Static, so the theme is shared by every controller and by the static style helpers.
     */
    private static boolean darkTheme = false;

    @FXML
    private TableView<MipMapInfo> texturesTable;

    private final ObservableList<MipMapInfo> tableItems = FXCollections.observableArrayList();

    /**
     * Insertion-ordered with no duplicates, so selection order is kept for multi-texture actions.
     */
    private final LinkedHashSet<MipMapInfo> selectedTextures = new LinkedHashSet<>();

    private boolean syncingSelection;

    @FXML
    private TabPane packageTabs;

    @FXML
    private HBox tabBar;
    @FXML
    private GridPane workspace;
    private PackageTab currentTab;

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

    private static final Image APP_ICON = loadAppIcon();

    @FXML
    private void saveAsPackage() {
        saveAsPackage(currentTab);
    }

    private void saveAsPackage(PackageTab tab) {
        if (tab == null) return;

        int version;
        int license;
        // The header is read before the dialog opens, so a package that cannot be opened shows an
        // error and no dialog.
        try (UnrealPackage pkgOld = new UnrealPackage(tab.workFile, true)) {
            version = pkgOld.getVersion();
            license = pkgOld.getLicense();
        } catch (Exception e) {
            showError(e);
            return;
        }

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(tr("title.saveAs"));
        dialog.setHeaderText(new File(tab.path).getName()
                + "  (" + tr("word.version") + " " + version + ", " + tr("word.license") + " " + license + ")");

        GridPane grid = new GridPane();
        grid.setHgap(5);
        grid.setVgap(8);
        grid.setPadding(new Insets(10,10,10,10));

        TextField nameField = new TextField(new File(tab.path).getName());
        nameField.setPrefColumnCount(28);
        String parentDir = new File(tab.path).getParent();
        TextField pathField = new TextField(parentDir != null ? parentDir : "");
        pathField.setPrefColumnCount(24);
        Button browseBtn = new Button("...");
        browseBtn.setOnAction(e -> _lambda$saveAsPackage$0(pathField, dialog, e));
        HBox pathBox = new HBox(5, pathField, browseBtn);
        HBox.setHgrow(pathField, Priority.ALWAYS);
        ComboBox<String> formatCombo = new ComboBox<>(
                FXCollections.observableArrayList(tr("format.old"), tr("format.new")));
        // A license above 10 counts as the new format; conversion runs only when the user picks
        // the other entry.
        int formatInitial = license > 10 ? 1 : 0;
        formatCombo.getSelectionModel().select(formatInitial);
        formatCombo.setMaxWidth(Double.MAX_VALUE);
        CheckBox cryptBox = new CheckBox(tr("check.saveEncrypted"));
        cryptBox.setSelected(tab.saveEncrypted);

        grid.add(new Label(tr("label.name")), 0, 0); grid.add(nameField, 1, 0);
        grid.add(new Label(tr("label.path")), 0, 1); grid.add(pathBox, 1, 1);
        grid.add(new Label(tr("label.format")), 0, 2); grid.add(formatCombo, 1, 2);
        grid.add(cryptBox, 0, 3, 2, 1);

        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        styleDialog(dialog);

        Platform.runLater(nameField::requestFocus);
        Optional<ButtonType> r = dialog.showAndWait();
        if (!r.isPresent() || r.get() != ButtonType.OK) return;

        String newName = nameField.getText().trim();
        String dirText = pathField.getText().trim();
        // An empty name or directory ends the save with no message.
        if (newName.isEmpty() || dirText.isEmpty()) return;
        File destDir = new File(dirText);
        File destFile = new File(destDir, newName);
        // The replace prompt appears only for an existing file other than the tab's own source;
        // saving over the source asks nothing.
        if (destFile.exists() && !destFile.equals(new File(tab.path))) {
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, trf("msg.replace", newName), ButtonType.YES, ButtonType.NO);
            confirm.setTitle(tr("title.saveAs"));
            confirm.setHeaderText(null);
            styleDialog(confirm);
            Optional<ButtonType> ow = confirm.showAndWait();
            if (!ow.isPresent() || ow.get() != ButtonType.YES) return;
        }

        final boolean encrypt = cryptBox.isSelected();
        final int formatSelected = formatCombo.getSelectionModel().getSelectedIndex();
        final boolean convert = formatSelected != formatInitial;
        // Format index 1 writes version 133 with license 40, index 0 writes version 118 with
        // license 0.
        final int newVersion = formatSelected == 1 ? 133 : 118;
        final int newLicense = formatSelected == 1 ? 40 : 0;

        progress.setProgress(-1);
        progress.setVisible(true);
        ForkJoinPool.commonPool().execute(() -> {
            try {
                File workDir = tab.workFile.getParentFile();
                // All steps run on a temp copy beside the work file, so a failure leaves the tab's
                // work file and destination as they were.
                File tmp = new File(workDir, newName + ".saveas_tmp");

                // Decryption always runs first, so conversion and compaction work on plain data;
                // encryption runs last, in place on the temp file, so it covers the final bytes.
                PackageEditor.decrypt(tab.workFile, tmp);
                if (convert) PackageEditor.convertFormat(tmp, newVersion, newLicense);
                if (tab.hadDeletions) PackageEditor.compactPackage(tmp);
                if (encrypt) {
                    PackageEditor.encryptToVer121(tmp, tmp, newName);
                }
                if (!destDir.isDirectory()) destDir.mkdirs();
                // The result is copied to the destination first, then moved into the work
                // directory as the new work file, so the work copy matches what was written.
                Files.copy(tmp.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

                // With an unchanged name this is the current work file, which the move replaces;
                // oldWork is then deleted only when the names differ.
                File newWork = new File(workDir, newName);
                Files.move(tmp.toPath(), newWork.toPath(), StandardCopyOption.REPLACE_EXISTING);

                // Tab state changes only on the FX thread and only after every file step has
                // succeeded.
                Platform.runLater(() -> {
                    progress.setVisible(false);

                    File oldWork = tab.workFile;
                    tab.workFile = newWork;
                    newWork.deleteOnExit();
                    if (!oldWork.equals(newWork)) oldWork.delete();

                    // Undo and redo snapshots are dropped because they belong to the replaced work
                    // file and may be in the old format.
                    for (File f : tab.undoFiles) f.delete();
                    for (File f : tab.redoFiles) f.delete();
                    tab.undoFiles.clear();
                    tab.redoFiles.clear();
                    tab.path = destFile.getPath();
                    // Setting cryptVer to match saveEncrypted clears cryptPending in
                    // updateSaveButton, so Save is disabled right after a successful save.
                    tab.cryptVer = encrypt ? 121 : 0;
                    tab.saveEncrypted = encrypt;
                    tab.hadDeletions = false;
                    tab.dirty = false;
                    if (tab.uiTab != null) {
                        tab.uiTab.setText(newName);
                        tab.uiTab.setTooltip(tip(tab.path));
                    }
                    updateTabStatus(tab);
                    updateSaveButton();
                    updateOpenTabsPref();
                    if (tab == currentTab) {
                        pkgPathProperty.setValue(tab.workFile.getAbsolutePath());
                        // Reload only after a format conversion on the visible tab; other tabs
                        // pick up the new work file when they are shown.
                        if (convert) reloadPackage();
                    }
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    progress.setVisible(false);
                    showError(e);
                });
            }
        });
    }


    private void showAboutDialog() {
        Package pkg = L2Tool.class.getPackage();
        // Null when the package manifest has no version, in which case the title shows no version.
        String version = pkg.getImplementationVersion();
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(tr("title.about"));

        Label title = new Label("La2Tools" + (version != null ? "  v" + version : ""));
        title.setStyle("-fx-font-size: 16; -fx-font-weight: bold;");

        GridPane grid = new GridPane();
        grid.setHgap(6);
        grid.setVgap(6);
        grid.add(new Label(tr("about.author") + ":"), 0, 0);
        Hyperlink site = new Hyperlink("La2.Tools");
        site.setOnAction(e -> _lambda$showAboutDialog$0(e));
        grid.add(site, 1, 0);
        grid.add(new Label(tr("about.date") + ":"), 0, 1);
        grid.add(new Label("2026"), 1, 1);

        VBox box = new VBox(10, title, grid);
        box.setPadding(new Insets(16));
        dialog.getDialogPane().setContent(box);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        styleDialog(dialog);
        dialog.showAndWait();
    }

    private void markDirty() {
        PackageTab tab = currentTab;
        // The tab indicator is repainted only on the clean-to-dirty change, but the Save button is
        // refreshed on every call.
        if (tab != null && !tab.dirty) {
            tab.dirty = true;
            updateTabStatus(tab);
        }
        updateSaveButton();
    }

    private void updateTabStatus(PackageTab tab) {
        if (tab.uiTab == null) return;
        if (tab.uiTab.getGraphic() instanceof Circle) {
            ((Circle) tab.uiTab.getGraphic()).setFill(Color.web(tab.dirty ? "#d9534f" : "#3a7bd5"));
        }
        // The class is removed first so it is never present twice and is dropped when the tab is
        // no longer tampered.
        tab.uiTab.getStyleClass().remove("tampered-tab");
        if (tab.tampered) {
            tab.uiTab.getStyleClass().add("tampered-tab");
            Tooltip t = new Tooltip(tab.path);
            t.setShowDelay(Duration.millis(300));
            Label warn = new Label("⚠ " + tr("tab.brokenHint"));
            warn.setStyle("-fx-text-fill: #ff6b6b; -fx-font-weight: bold;");
            warn.setWrapText(true);
            t.setGraphic(warn);
            t.setContentDisplay(ContentDisplay.BOTTOM);
            tab.uiTab.setTooltip(t);
        } else {
            tab.uiTab.setTooltip(tip(tab.path));
        }
    }

    private void updateSaveButton() {
        PackageTab tab = currentTab;
        if (tab == null) {
            saveBtn.setDisable(true);
            pkgSettingsBtn.setDisable(true);
        } else {
            // Save is also enabled when the encryption choice differs from the state on disk, even
            // with no edits: cryptVer 121 with saveEncrypted false still enables it.
            boolean cryptPending = (tab.cryptVer == 121) != tab.saveEncrypted;
            saveBtn.setDisable(!tab.dirty && !cryptPending);
            pkgSettingsBtn.setDisable(false);
        }
    }

    private void applyTheme() {
        if (gridScroll.getScene() != null) applyThemeToScene(gridScroll.getScene());
        updateBrowserColors();
        rebuildGrid();
    }

    private void updateBrowserColors() {
        String bg = darkTheme ? "#262626" : "#ffffff";
        gridScroll.setStyle("-fx-background: " + bg + "; -fx-background-color: " + bg + ";");
        texturesGrid.setStyle("-fx-background-color: " + bg + ";");
        String border = darkTheme ? "#50555a" : "#b8b8b8";
        workspace.setStyle("-fx-border-color: " + border + "; -fx-border-width: 0 1 1 1;");
        // With no open tabs the bar style is cleared.
        tabBar.setStyle(packageTabs.getTabs().isEmpty() ? "" : "-fx-background-color: " + border + "; -fx-background-insets: 33 0 0 0;");
    }

    private static String tileStyle() {
        return darkTheme
                ? "-fx-background-color: #333333; -fx-border-color: #4a4a4a; -fx-border-width: 1;"
                : "-fx-background-color: #f5f5f5; -fx-border-color: #c8c8c8; -fx-border-width: 1;";
    }

    /**
     * A dimension is a power of two when exactly one bit is set: 256x128 passes, 300x256 and any
     * zero size fail. GFX textures are exempt.
     */
    private static boolean isBadSize(MipMapInfo info) {
        return info.format != Resource.Format.GFX
                && (Integer.bitCount(info.width) != 1 || Integer.bitCount(info.height) != 1);
    }

    private static String tileStyleFor(MipMapInfo info, boolean selected) {
        boolean bad = isBadSize(info);
        // Selection overrides the warning background, but a bad size keeps a red border while
        // selected.
        String bg = selected ? "#2c5aa0"
                : bad ? (darkTheme ? "#4a2626" : "#f6dede")
                : (darkTheme ? "#333333" : "#f5f5f5");
        String border = bad ? (selected ? "#ff8888" : "#e03030")
                : selected ? "#6ea3ff" : (darkTheme ? "#4a4a4a" : "#c8c8c8");
        return "-fx-background-color: " + bg
                + "; -fx-border-color: " + border + "; -fx-border-width: 1;";
    }

    private static void applyThemeToScene(Scene scene) {
        // The base sheet is added once; the dark sheet is removed and re-added so it is never
        // duplicated and comes after the base sheet.
        if (!scene.getStylesheets().contains(BASE_CSS)) {
            scene.getStylesheets().add(BASE_CSS);
        }
        scene.getStylesheets().remove(DARK_CSS);
        if (darkTheme) {
            scene.getStylesheets().add(DARK_CSS);
        }
    }

    /**
     * Returns null when the icon cannot be loaded; styleDialog skips the icon in that case.
     */
    private static Image loadAppIcon() {
        try {
            return new Image(Controller.class.getResourceAsStream("L2Tool.png"));
        } catch (Exception e) {
            return null;
        }
    }

    private static void styleDialog(Dialog<?> dialog) {
        // Dialogs have their own scene, so the dark sheet has to be added to each dialog pane
        // separately.
        if (darkTheme) {
            dialog.getDialogPane().getStylesheets().add(DARK_CSS);
        }
        if (APP_ICON != null) {
            dialog.setOnShowing(e -> _lambda$styleDialog$0(dialog, e));
        }
    }

    private static Tooltip tip(String text) {
        Tooltip t = new Tooltip(text);
        t.setShowDelay(Duration.millis(300));
        return t;
    }

    /**
     * Walks the whole node tree, but only changes tooltips that are already set on controls.
     */
    private static void tuneTooltips(Node node) {
        if (node instanceof Control) {
            Tooltip t = ((Control) node).getTooltip();
            if (t != null) t.setShowDelay(Duration.millis(300));
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                tuneTooltips(child);
            }
        }
    }

    // Reads the Windows "AppsUseLightTheme" registry value; 0x0 means the dark theme is on.
    private static boolean isSystemDark() {
        try {
            Process p = Runtime.getRuntime().exec(new String[]{"reg", "query",
                    "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize",
                    "/v", "AppsUseLightTheme"});
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = r.readLine()) != null) {
                    if (line.contains("AppsUseLightTheme")) {
                        return line.trim().endsWith("0x0");
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Any failure, a missing value or no matching line counts as the light theme.
        return false;
    }

    private void initModeToggle() {
        // Any stored value other than "table", including none, selects tiles.
        tilesMode = !"table".equals(L2Tool.getPrefs().get("browser_mode", "tiles"));
        updateModeButton();
    }

    @FXML
    private void toggleMode() {
        tilesMode = !tilesMode;
        L2Tool.getPrefs().put("browser_mode", tilesMode ? "tiles" : "table");
        updateModeButton();
        rebuildGrid();
    }

    private void updateModeButton() {
        modeBtn.setText(tilesMode ? "▦" : "☰");
        modeBtn.setTooltip(tip(tilesMode ? tr("tooltip.viewTiles") : tr("tooltip.viewTable")));
    }

    private void initTable() {
        texturesTable.setItems(tableItems);

        TableColumn<MipMapInfo, MipMapInfo> colPrev = new TableColumn<>("");
        colPrev.setCellValueFactory(cd -> _lambda$initTable$0(cd));
        colPrev.setCellFactory(c -> _lambda$initTable$1(c));
        colPrev.setPrefWidth(56);
        colPrev.setSortable(false);

        TableColumn<MipMapInfo, String> colName = new TableColumn<>(tr("col.name"));
        colName.setCellValueFactory(cd -> _lambda$initTable$2(cd));
        colName.setPrefWidth(260);

        TableColumn<MipMapInfo, String> colGroup = new TableColumn<>(tr("col.group"));
        colGroup.setCellValueFactory(cd -> _lambda$initTable$3(cd));
        colGroup.setPrefWidth(200);

        TableColumn<MipMapInfo, String> colFormat = new TableColumn<>(tr("col.format"));
        colFormat.setCellValueFactory(cd -> _lambda$initTable$4(cd));
        colFormat.setPrefWidth(70);

        TableColumn<MipMapInfo, String> colType = new TableColumn<>(tr("col.type"));
        colType.setCellValueFactory(cd -> _lambda$initTable$5(cd));
        colType.setPrefWidth(60);

        TableColumn<MipMapInfo, String> colSize = new TableColumn<>(tr("col.size"));
        colSize.setCellValueFactory(cd -> _lambda$initTable$6(cd));
        colSize.setPrefWidth(80);

        TableColumn<MipMapInfo, String> colMips = new TableColumn<>(tr("col.mips"));
        colMips.setCellValueFactory(cd -> _lambda$initTable$7(cd));
        colMips.setPrefWidth(70);

        texturesTable.getColumns().setAll(Arrays.asList(colPrev, colName, colGroup, colFormat, colType, colSize, colMips));
        texturesTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        texturesTable.getSelectionModel().getSelectedItems().addListener((javafx.collections.ListChangeListener.Change<? extends MipMapInfo> c) -> {
            // The flag stops updates made while selection is being synced from re-entering this
            // listener.
            if (syncingSelection) return;
            syncingSelection = true;
            selectedTextures.clear();
            selectedTextures.addAll(texturesTable.getSelectionModel().getSelectedItems());
            MipMapInfo primary = texturesTable.getSelectionModel().getSelectedItem();
            // When nothing is primary but items remain selected, the previously shown texture
            // stays.
            if (primary != null) textureInfoProperty.set(primary);
            else if (selectedTextures.isEmpty()) textureInfoProperty.set(null);
            syncingSelection = false;
        });

        texturesTable.setRowFactory(tv -> _lambda$initTable$9(tv));

        texturesTable.setOnContextMenuRequested(e -> _lambda$initTable$14(e));
    }

}
