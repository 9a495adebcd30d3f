package acmi.l2.clientmod.l2tool;
import acmi.l2.clientmod.io.UnrealPackage;
import acmi.l2.clientmod.l2tool.img.DDS;
import acmi.l2.clientmod.l2tool.img.G16;
import acmi.l2.clientmod.l2tool.img.MipMapInfo;
import acmi.l2.clientmod.l2tool.img.P8;
import acmi.l2.clientmod.l2tool.img.TGA;
import acmi.l2.clientmod.l2tool.pkg.PackageEditor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.TilePane;
import javafx.stage.FileChooser;

public class Controller implements Initializable {
    private L2Tool application;

    // ---- File tab ----
    private final StringProperty pkgInitialDirectory = new SimpleStringProperty(L2Tool.getPrefs().get("utx_initial_directory", null));

    @FXML private javafx.scene.control.Button saveBtn;
    @FXML private javafx.scene.control.Button saveAsBtn;
    @FXML private javafx.scene.control.Button pkgSettingsBtn;

    // ---- Texture gallery ----
    private final ObjectProperty<MipMapInfo> textureInfoProperty = new SimpleObjectProperty<>();
    @FXML private ComboBox<String> groupsList;
    @FXML private ToggleButton allGroups;
    @FXML private Label shownCount;
    @FXML private TilePane texturesGrid;
    @FXML private TextField filterField;
    private final ObservableList<MipMapInfo> tableItems = FXCollections.observableArrayList();
    private final java.util.LinkedHashSet<MipMapInfo> selectedTextures = new java.util.LinkedHashSet<>();
    private MipMapInfo selectionAnchor;

    // ---- Top-level package tabs ----
    @FXML private TabPane packageTabs;
    @FXML private javafx.scene.layout.GridPane workspace;
    @FXML private javafx.scene.layout.Region emptySpace;
    private PackageTab currentTab;
    private boolean suppressBrowserRebuild;
    private List<MipMapInfo> allTextures = new ArrayList<>();
    private Map<Integer, Image> thumbCache = new HashMap<>();
    private final Map<Integer, SimpleObjectProperty<Image>> tableThumbProps = new HashMap<>();
    private final Map<MipMapInfo, javafx.scene.Node> tileByInfo = new HashMap<>();
    private final Map<MipMapInfo, ImageView> thumbViews = new HashMap<>();
    private final AtomicInteger thumbGeneration = new AtomicInteger();

    // ---- Open package = one tab ----
    private static class PackageTab {
        String path;
        File workFile;
        Tab uiTab;
        // save state
        boolean dirty;
        boolean tampered;
        boolean hadDeletions;
        int cryptVer;
        boolean saveEncrypted;
        final java.util.List<File> undoFiles = new java.util.ArrayList<>();
        final java.util.List<File> redoFiles = new java.util.ArrayList<>();
        int snapshotSeq;
        // data
        final java.util.List<MipMapInfo> textures = new java.util.ArrayList<>();
        final java.util.Map<Integer, Image> thumbs = new java.util.HashMap<>();
        boolean loaded;
        // gallery state
        String group;
        boolean allGroups;
        String filter;
        String selectedName;

        PackageTab(String path) {
            this.path = path;
        }
    }

    private void initTabs() {
        packageTabs.setMinWidth(0);
        // The control-buttons node exists only once a skin is installed, so the lookup runs on
        // every skin change.
        packageTabs.skinProperty().addListener((obs, o, n) -> hideTabControlButtons());
        // Refresh colors and tab heights whenever tabs are added or removed.
        packageTabs.getTabs().addListener((javafx.collections.ListChangeListener.Change<? extends Tab> c) -> {
            updateBrowserColors();
            // Deferred so that it runs after the skin has created header nodes for newly added
            // tabs.
            Platform.runLater(this::fixTabHeights);
        });
        // The old tab's gallery state must be saved before currentTab moves to the new tab. A tab
        // that has never been loaded starts from an empty browser and is then read from its
        // working copy.
        packageTabs.getSelectionModel().selectedItemProperty().addListener((obs, oldTab, newTab) -> {
            if (oldTab != null) {
                saveTabState((PackageTab) oldTab.getUserData());
            }
            currentTab = newTab == null ? null : (PackageTab) newTab.getUserData();
            if (currentTab == null) {
                clearBrowserUI();
            } else if (currentTab.loaded) {
                applyTabToUI(currentTab);
            } else {
                clearBrowserUI();
                reloadPackage();
            }
        });
        // Hide the tab strip until the first package tab is opened.
        javafx.beans.binding.BooleanBinding hasTabs = javafx.beans.binding.Bindings.isNotEmpty(packageTabs.getTabs());
        // Managed is bound along with visible, so hidden parts also take no layout space.
        packageTabs.managedProperty().bind(hasTabs);
        packageTabs.visibleProperty().bind(hasTabs);
        workspace.managedProperty().bind(hasTabs);
        workspace.visibleProperty().bind(hasTabs);
        saveBtn.managedProperty().bind(hasTabs);
        saveBtn.visibleProperty().bind(hasTabs);
        saveAsBtn.managedProperty().bind(hasTabs);
        saveAsBtn.visibleProperty().bind(hasTabs);
        pkgSettingsBtn.managedProperty().bind(hasTabs);
        pkgSettingsBtn.visibleProperty().bind(hasTabs);
        emptySpace.managedProperty().bind(hasTabs.not());
        emptySpace.visibleProperty().bind(hasTabs.not());
    }

    private void hideTabControlButtons() {
        javafx.scene.Node btns = packageTabs.lookup(".control-buttons-tab");
        if (btns instanceof javafx.scene.layout.Region) {
            javafx.scene.layout.Region r = (javafx.scene.layout.Region) btns;
            // All three widths are zeroed so that the hidden buttons reserve no space in the tab
            // strip.
            r.setMinWidth(0);
            r.setPrefWidth(0);
            r.setMaxWidth(0);
            r.setVisible(false);
        }
        fixTabHeights();
    }

    // Pin every tab header to a fixed 30px height.
    private void fixTabHeights() {
        for (javafx.scene.Node tab : packageTabs.lookupAll(".tab")) {
            if (tab instanceof javafx.scene.layout.Region) {
                javafx.scene.layout.Region r = (javafx.scene.layout.Region) tab;
                r.setMinHeight(30);
                r.setPrefHeight(30);
                r.setMaxHeight(30);
            }
        }
    }

    private void openPackageTab(String path) {
        for (Tab t : packageTabs.getTabs()) {
            PackageTab st = (PackageTab) t.getUserData();
            // Paths are compared ignoring case, so reopening the same file in another casing
            // selects the existing tab instead of adding a second one.
            if (st.path.equalsIgnoreCase(path)) {
                packageTabs.getSelectionModel().select(t);
                return;
            }
        }
        PackageTab state = new PackageTab(path);
        try {
            File f = new File(path);
            // Each tab gets its own temp directory holding a copy of the package, so no two tabs
            // share a working file. Closing the tab deletes this whole directory.
            Path tmp = java.nio.file.Files.createTempDirectory("l2tool_");
            File copy = new File(tmp.toFile(), f.getName());
            java.nio.file.Files.copy(f.toPath(), copy.toPath());
            copy.deleteOnExit();
            tmp.toFile().deleteOnExit();
            state.workFile = copy;
            // detect the package encryption version
            state.cryptVer = PackageEditor.cryptVersion(copy);
            // Only encryption version 121 turns on encrypted saving by default; every other
            // detected version starts with it off.
            state.saveEncrypted = state.cryptVer == 121;
        } catch (Exception e) {
            showError(e);
            return;
        }
        Tab tab = new Tab(new File(path).getName());
        state.uiTab = tab;
        tab.setUserData(state);
        tab.setTooltip(tip(path));
        // Marker dot shown in the tab header.
        tab.setGraphic(new javafx.scene.shape.Circle(4, javafx.scene.paint.Color.web("#3a7bd5")));
        tab.setOnCloseRequest(e -> {
            if (state.dirty) {
                Alert a = new Alert(Alert.AlertType.CONFIRMATION,
                        trf("msg.unsaved", new File(state.path).getName()),
                        ButtonType.YES, ButtonType.NO);
                a.setTitle(tr("title.close"));
                a.setHeaderText(null);
                styleDialog((Dialog<?>) a);
                Optional<ButtonType> r = a.showAndWait();
                // Consuming the event cancels the close unless the user picked Yes.
                if (!r.isPresent() || r.get() != ButtonType.YES) {
                    e.consume();
                }
            }
        });
        tab.setOnClosed(e -> {
            File dir = state.workFile.getParentFile();
            File[] files = dir.listFiles();
            if (files != null) {
                for (File fl : files) {
                    fl.delete();
                }
            }
            dir.delete();
            updateOpenTabsPref();
        });
        tab.setContextMenu(buildTabContextMenu(tab));

        packageTabs.getTabs().add(tab);
        packageTabs.getSelectionModel().select(tab);
        updateOpenTabsPref();
    }

    private ContextMenu buildTabContextMenu(Tab tab) {
        MenuItem miClose = new MenuItem(tr("tab.close"));
        miClose.setOnAction(_e -> closeTabs(java.util.Collections.singletonList(tab)));

        MenuItem miCloseAll = new MenuItem(tr("tab.closeAll"));
        miCloseAll.setOnAction(_e -> closeTabs(new java.util.ArrayList<>(packageTabs.getTabs())));

        MenuItem miCloseOthers = new MenuItem(tr("tab.closeOthers"));
        miCloseOthers.setOnAction(_e -> closeTabs(packageTabs.getTabs().stream().filter(t -> t != tab).collect(java.util.stream.Collectors.toList())));

        MenuItem miCloseRight = new MenuItem(tr("tab.closeRight"));
        miCloseRight.setOnAction(_e -> {
            int i = packageTabs.getTabs().indexOf(tab);
            // Both sublists are copied before closing, because closeTabs changes the tab list they
            // are views of.
            closeTabs(new java.util.ArrayList<>(packageTabs.getTabs().subList(i + 1, packageTabs.getTabs().size())));
        });

        MenuItem miCloseLeft = new MenuItem(tr("tab.closeLeft"));
        miCloseLeft.setOnAction(_e -> {
            int i = packageTabs.getTabs().indexOf(tab);
            closeTabs(new java.util.ArrayList<>(packageTabs.getTabs().subList(0, i)));
        });

        MenuItem miCloseUnchanged = new MenuItem(tr("tab.closeUnchanged"));
        miCloseUnchanged.setOnAction(_e -> closeTabs(packageTabs.getTabs().stream()
                .filter(t -> !((PackageTab) t.getUserData()).dirty).collect(java.util.stream.Collectors.toList())));

        MenuItem miSave = new MenuItem(tr("tab.save"));
        miSave.setOnAction(_e -> savePackage((PackageTab) tab.getUserData(), false));
        MenuItem miSaveAs = new MenuItem(tr("tab.saveAs"));
        miSaveAs.setOnAction(_e -> savePackage((PackageTab) tab.getUserData(), true));
        MenuItem miSettings = new MenuItem(tr("tab.settings"));
        miSettings.setOnAction(_e -> editPackageSettings((PackageTab) tab.getUserData()));
        MenuItem miCopyPath = new MenuItem(tr("tab.copyPath"));
        miCopyPath.setOnAction(_e -> {
            javafx.scene.input.ClipboardContent cc = new javafx.scene.input.ClipboardContent();
            cc.putString(((PackageTab) tab.getUserData()).path);
            javafx.scene.input.Clipboard.getSystemClipboard().setContent(cc);
        });
        MenuItem miReveal = new MenuItem(tr("tab.openInExplorer"));
        miReveal.setOnAction(_e -> {
            try {
                java.awt.Desktop.getDesktop().open(new File(((PackageTab) tab.getUserData()).path).getParentFile());
            } catch (Exception ex) {
                showError(ex);
            }
        });
        MenuItem miRepair = new MenuItem(tr("tab.repair"));
        miRepair.setStyle("-fx-text-fill: #ff5555; -fx-font-weight: bold;");
        miRepair.setOnAction(_e -> {
            packageTabs.getSelectionModel().select(tab);
            repairPackage();
        });
        ContextMenu menu = new ContextMenu(miSave, miSaveAs, miSettings, miRepair, new SeparatorMenuItem(),
                miClose, miCloseAll, miCloseOthers, miCloseRight, miCloseLeft, miCloseUnchanged,
                new SeparatorMenuItem(), miCopyPath, miReveal);
        // Enabled states are worked out again each time the menu opens, because tab positions, tab
        // count and dirty flags change after the menu is built. For example, with 3 tabs, the last
        // tab (index 2) has Close Right disabled.
        menu.setOnShowing(_e -> {
            int i = packageTabs.getTabs().indexOf(tab);
            int n = packageTabs.getTabs().size();
            PackageTab st = (PackageTab) tab.getUserData();
            miCloseOthers.setDisable(n < 2);
            miCloseRight.setDisable(i >= n - 1);
            miCloseLeft.setDisable(i <= 0);
            // Close Unchanged is disabled when every open tab is dirty.
            miCloseUnchanged.setDisable(packageTabs.getTabs().stream()
                    .allMatch(t -> ((PackageTab) t.getUserData()).dirty));
            miSave.setDisable(!st.dirty);
            // repair is offered only for tampered packages
            miRepair.setVisible(st.tampered);
        });
        return menu;
    }

    private void repairPackage() {
        PackageTab state = currentTab;
        // Does nothing unless the current tab is flagged as tampered.
        if (state == null || !state.tampered) {
            return;
        }
        // The snapshot is taken before the working copy is rewritten, so undo returns to the state
        // before the repair.
        snapshotForUndo();
        int fixed;
        try (UnrealPackage upkg = new UnrealPackage(state.workFile, false)) {
            fixed = upkg.repairTamperedSizes();
        } catch (Exception e) {
            showError(e);
            return;
        }
        // The working copy now differs from the file on disk, so the tab is marked dirty.
        // Reloading shows the corrected sizes.
        state.tampered = false;
        markDirty();
        reloadPackage();
        show(Alert.AlertType.INFORMATION, tr("tab.repair"), null, trf("msg.repairDone", fixed));
    }

    public boolean confirmExit() {
        int dirty = 0;
        for (Tab t : packageTabs.getTabs()) {
            Object ud = t.getUserData();
            if (ud instanceof PackageTab && ((PackageTab) ud).dirty) {
                dirty++;
            }
        }
        // With no dirty tabs, exit goes ahead without asking.
        if (dirty == 0) {
            return true;
        }
        Alert a = new Alert(Alert.AlertType.CONFIRMATION,
                trf("msg.unsavedMany", dirty),
                ButtonType.YES, ButtonType.NO);
        a.setTitle(tr("title.close"));
        a.setHeaderText(null);
        styleDialog((Dialog<?>) a);
        Optional<ButtonType> r = a.showAndWait();
        // Closing the dialog without choosing counts as No.
        return r.isPresent() && r.get() == ButtonType.YES;
    }

    private void closeTabs(java.util.List<Tab> tabs) {
        if (tabs.isEmpty()) {
            return;
        }
        // The user is asked once for the whole batch. Dismissing the dialog counts as No, and then
        // no tab is closed.
        int dirty = 0;
        for (Tab t : tabs) {
            if (((PackageTab) t.getUserData()).dirty) {
                dirty++;
            }
        }
        if (dirty > 0) {
            Alert a = new Alert(Alert.AlertType.CONFIRMATION,
                    trf("msg.unsavedMany", dirty),
                    ButtonType.YES, ButtonType.NO);
            a.setTitle(tr("title.close"));
            a.setHeaderText(null);
            styleDialog((Dialog<?>) a);
            Optional<ButtonType> r = a.showAndWait();
            if (!r.isPresent() || r.get() != ButtonType.YES) {
                return;
            }
        }
        // Tabs are removed from the pane here, and then each one's working directory is deleted
        // right after.
        packageTabs.getTabs().removeAll(new java.util.ArrayList<>(tabs));
        for (Tab t : tabs) {
            PackageTab st = (PackageTab) t.getUserData();
            if (st != null && st.workFile != null && st.workFile.getParentFile() != null) {
                File dir = st.workFile.getParentFile();
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File fl : files) {
                        fl.delete();
                    }
                }
                dir.delete();
            }
        }
        updateOpenTabsPref();
    }

    private void updateOpenTabsPref() {
        StringBuilder sb = new StringBuilder();
        for (Tab t : packageTabs.getTabs()) {
            if (sb.length() > 0) {
                sb.append('|');
            }
            sb.append(((PackageTab) t.getUserData()).path);
        }
        L2Tool.getPrefs().put("open_tabs", sb.toString());
    }

    private void restoreOpenTabs() {
        String saved = L2Tool.getPrefs().get("open_tabs", "");
        // Paths are stored joined by '|'. An empty saved value splits to a single empty string,
        // which is skipped, and so are entries whose files no longer exist.
        for (String path : saved.split("\\|")) {
            if (!path.isEmpty() && new File(path).exists()) {
                openPackageTab(path);
            }
        }
    }

    /**
     * Keeps one shared property per export index, so anything bound to it updates when the
     * thumbnail arrives. If the cache gained an image after the property was created, it is filled
     * in here.
     */
    private SimpleObjectProperty<Image> thumbProperty(int exportIndex) {
        SimpleObjectProperty<Image> prop = tableThumbProps.get(exportIndex);
        if (prop == null) {
            prop = new SimpleObjectProperty<>(thumbCache.get(exportIndex));
            tableThumbProps.put(exportIndex, prop);
        } else if (prop.get() == null && thumbCache.get(exportIndex) != null) {
            prop.set(thumbCache.get(exportIndex));
        }
        return prop;
    }

    private void clearBrowserUI() {
        // Held true while the controls are reset, so that changes to the group, toggle and filter
        // controls do not each trigger a rebuild. It is set back to false at the end.
        suppressBrowserRebuild = true;
        stopTileAnimations();
        selectedTextures.clear();
        selectionAnchor = null;
        textureInfoProperty.set(null);
        tableItems.clear();
        // Bumped so that the generation no longer matches the one any earlier thumbnail work
        // started under.
        thumbGeneration.incrementAndGet();
        allTextures = new java.util.ArrayList<>();
        // Give the browser fresh collections instead of clearing the current ones. After
        // applyTabToUI, allTextures and thumbCache are the open tab's own lists, and clearing them
        // would wipe that tab's cached textures and thumbnails.
        thumbCache = new java.util.HashMap<>();
        tableThumbProps.clear();
        groupsList.getItems().clear();
        allGroups.setSelected(false);
        filterField.setText("");
        texturesGrid.getChildren().clear();
        tileByInfo.clear();
        thumbViews.clear();
        shownCount.setText("");
        suppressBrowserRebuild = false;
    }

    private void saveTabState(PackageTab st) {
        st.group = groupsList.getSelectionModel().getSelectedItem();
        st.allGroups = allGroups.isSelected();
        st.filter = filterField.getText();
        MipMapInfo sel = textureInfoProperty.get();
        // Only the name is kept, because the tab's texture objects may be rebuilt on reload.
        st.selectedName = sel == null ? null : sel.name;
    }

    private void applyTabToUI(PackageTab st) {
        allTextures = st.textures;
        thumbCache = st.thumbs;
        suppressBrowserRebuild = true;
        // Group names that differ only in case collapse into one entry. If the saved group is
        // gone, the first group is selected.
        java.util.TreeSet<String> groups = new java.util.TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (MipMapInfo info : st.textures) {
            groups.add(groupOf(info));
        }
        groupsList.getItems().setAll(groups);
        if (st.group != null && groups.contains(st.group)) {
            groupsList.getSelectionModel().select(st.group);
        } else if (!groups.isEmpty()) {
            groupsList.getSelectionModel().select(0);
        }
        allGroups.setSelected(st.allGroups);
        filterField.setText(st.filter == null ? "" : st.filter);
        suppressBrowserRebuild = false;
        rebuildGrid();
        // The selection is restored by name once the grid is rebuilt, using the first texture with
        // that name.
        if (st.selectedName != null) {
            for (MipMapInfo info : st.textures) {
                if (info.name.equals(st.selectedName)) {
                    selectTexture(info);
                    break;
                }
            }
        }
    }

    // ---- Open package: file selected ----

    @FXML
    private void selectPackage() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(tr("title.selectPkg"));
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(tr("filter.unrealPkg"), "*.utx", "*.ugx"),
                new FileChooser.ExtensionFilter(tr("filter.allFiles"), "*.*"));

        if (pkgInitialDirectory.get() != null) {
            File file = new File(pkgInitialDirectory.get());
            if (file.exists() && file.isDirectory()) {
                fileChooser.setInitialDirectory(file);
            }
        }

        File file = fileChooser.showOpenDialog(application.getStage());
        // The folder is remembered even if the package then fails to validate.
        if (file != null) {
            pkgInitialDirectory.set(file.getParent());
            // open once to validate the package before opening a tab
            try (UnrealPackage pkgFile = new UnrealPackage(file, true)) {
                openPackageTab(file.getAbsolutePath());
            } catch (Exception e) {
                showError(e);
            }
        }
    }

    public void openPackageFromPath(String path) {
        if (path != null) {
            File file = new File(path);
            if (file.isFile()) {
                pkgInitialDirectory.set(file.getParent());
                // open once to validate the package before opening a tab
                try (UnrealPackage pkgFile = new UnrealPackage(file, true)) {
                    openPackageTab(file.getAbsolutePath());
                } catch (Exception e) {
                    showError(e);
                }
            }
        }
    }

    private static BufferedImage decodeFullImage(UnrealPackage utx, MipMapInfo info) throws Exception {
        byte[] raw = utx.getExportTable().get(info.exportIndex).getObjectRawData();
        // Only the first mip level is decoded. A format with no case here ends in IOException, and
        // a null format throws NullPointerException from the switch.
        switch (info.format) {
            case RGBA8: return TGA.createFromData(raw, info).getMipMaps()[0];
            case DXT1: case DXT3: case DXT5: return DDS.createFromData(raw, info).getMipMaps()[0];
            case G16: return G16.createFromData(raw, info).getMipMaps()[0];
            case P8: return P8.createFromData(raw, info).getMipMaps()[0];
        }
        throw new IOException("Unsupported format " + info.format);
    }

}
