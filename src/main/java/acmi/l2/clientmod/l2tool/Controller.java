package acmi.l2.clientmod.l2tool;

import acmi.l2.clientmod.io.BufferUtil;
import acmi.l2.clientmod.io.UnrealPackage;
import acmi.l2.clientmod.l2tool.img.DDS;
import acmi.l2.clientmod.l2tool.img.DDSImage;
import acmi.l2.clientmod.l2tool.img.G16;
import acmi.l2.clientmod.l2tool.img.MipMapInfo;
import acmi.l2.clientmod.l2tool.img.P8;
import acmi.l2.clientmod.l2tool.img.Resource;
import acmi.l2.clientmod.l2tool.img.ResourceProperties;
import acmi.l2.clientmod.l2tool.pkg.PackageEditor;
import acmi.l2.clientmod.l2tool.swf.GFX;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicInteger;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;

public class Controller implements Initializable {
    private static final String KEY_PKG_INITIAL_DIRECTORY = "utx_initial_directory";
    private static final String KEY_IMAGE_INITIAL_DIRECTORY = "image_initial_directory";
    private static final String KEY_EXPORT_INITIAL_DIRECTORY = "export_initial_directory";

    private L2Tool application;
    private final StringProperty resInitialDirectory = new SimpleStringProperty(L2Tool.getPrefs().get(KEY_IMAGE_INITIAL_DIRECTORY, null));
    private final StringProperty pkgInitialDirectory = new SimpleStringProperty(L2Tool.getPrefs().get(KEY_PKG_INITIAL_DIRECTORY, null));
    private final StringProperty pkgPathProperty = new SimpleStringProperty();
    @FXML private Button saveBtn;
    @FXML private Button saveAsBtn;
    @FXML private Button pkgSettingsBtn;
    private final ObjectProperty<MipMapInfo> textureInfoProperty = new SimpleObjectProperty<>();
    private final StringProperty exportInitialDirectory = new SimpleStringProperty(L2Tool.getPrefs().get(KEY_EXPORT_INITIAL_DIRECTORY, null));
    @FXML private ProgressIndicator progress;
    @FXML private StackPane progressOverlay;
    @FXML private ToggleButton groupAnimsBtn;

    // Animations running on tiles and the callbacks that reset them.
    private final List<Timeline> tileAnimations = new ArrayList<>();
    private final List<Runnable> animationResets = new ArrayList<>();
    /**
     * Textures in any other format are left out of the browser at scan time.
     */
    private static final Set<Resource.Format> SUPPORTED_IMG_FORMATS = new HashSet<Resource.Format>() {{
        add(Resource.Format.RGBA8);
        add(Resource.Format.DXT1);
        add(Resource.Format.DXT3);
        add(Resource.Format.DXT5);
        add(Resource.Format.G16);
        add(Resource.Format.P8);
        add(Resource.Format.GFX);
    }};
    @FXML private ComboBox<String> groupsList;
    @FXML private ToggleButton allGroups;
    @FXML private Label shownCount;
    @FXML private ScrollPane gridScroll;
    @FXML private TilePane texturesGrid;
    @FXML private TextField filterField;
    @FXML private Label filterClear;
    @FXML private Button importBtn;
    @FXML private MenuButton exportMenu;
    @FXML private MenuItem exportSelectedItem;
    @FXML private Button deleteBtn;
    @FXML private Button modeBtn;
    @FXML private Button themeBtn;
    private boolean tilesMode = true;

    /**
     * getResource returns null when the stylesheet is missing, which makes class initialization
     * fail with a NullPointerException.
     */
    private static final String DARK_CSS = Controller.class.getResource("dark.css").toExternalForm();
    private static final String BASE_CSS = Controller.class.getResource("base.css").toExternalForm();
    private static boolean darkTheme;
    // Null when the bundle is missing; tr() then falls back to the key itself.
    static final ResourceBundle MSG = loadBundle();

    private static ResourceBundle loadBundle() {
        try {
            return ResourceBundle.getBundle("acmi.l2.clientmod.l2tool.messages");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A missing key also falls back to the key itself, so callers always get a non-null string for
     * a non-null key.
     */
    static String tr(String key) {
        try {
            return MSG != null ? MSG.getString(key) : key;
        } catch (Exception e) {
            return key;
        }
    }

    /**
     * The text goes through MessageFormat, so a literal apostrophe in a translated string must be
     * written as two.
     */
    private static String trf(String key, Object... args) {
        return MessageFormat.format(tr(key), args);
    }

    private static DataFlavor createL2ClipFlavor() {
        try {
            return new DataFlavor("application/x-l2tools-clip;class=java.lang.String");
        } catch (ClassNotFoundException e) {
            return null;          // cannot happen: java.lang.String is always loadable
        }
    }

    @FXML private TableView<MipMapInfo> texturesTable;
    private final ObservableList<MipMapInfo> tableItems = FXCollections.observableArrayList();

    // Right-click context menu for export entries
    private ContextMenu tileContextMenu;
    private MenuItem ctxRename, ctxProperties, ctxCopy, ctxCut;
    private Menu ctxCompress; private MenuItem ctxFixSize;
    private MipMapInfo contextMenuTarget; // export the menu was opened on

    private ContextMenu pasteMenu;
    private MenuItem pasteItem;

    // Internal clipboard of copied export entries.
    private final List<ClipItem> clipboardItems = new ArrayList<>();
    private static final DataFlavor L2_CLIP_FLAVOR = createL2ClipFlavor();

    // Texture-properties clipboard.
    private Map<String, Object> paramsClipboard;
    private MenuItem ctxCopyParams, ctxPasteParams;

    // "Open in" external editor bridge: tracked temp-file edit sessions.
    private MenuItem ctxCreateAnim;
    private MenuItem ctxOpenIn;
    private final List<EditSession> editSessions = new CopyOnWriteArrayList<>();
    private Thread editWatcher;

    private static final String[] COPYABLE_PARAMS = {
            "bAlphaTexture", "bMasked", "bTwoSided", "bHighColorQuality", "bHighTextureQuality",
            "bSplit9Texture", "OneTimeAnimLoop", "bGammaCorrection",
            "LODSet", "PrimeCount", "SurfaceType",
            "UClampMode", "VClampMode", "TotalFrameNum",
            "Split9X1", "Split9X2", "Split9X3", "Split9Y1", "Split9Y2", "Split9Y3",
            "MinFrameRate", "MaxFrameRate", "DetailScale", "NormalLOD"
    };

    // Multi-selection state.
    private final LinkedHashSet<MipMapInfo> selectedTextures = new LinkedHashSet<>();
    private MipMapInfo selectionAnchor;
    private List<MipMapInfo> shownOrder = new ArrayList<>();
    private boolean syncingSelection;

    private static final String NO_GROUP = "(no group)";

    private static final int THUMB_SIZE = 128;
    private static final int TABLE_THUMB_SIZE = 48;
    private static final PseudoClass BADSIZE_PC = PseudoClass.getPseudoClass("badsize");
    // Tile styles per theme and for the selected state.
    private static final String TILE_STYLE_DARK =
            "-fx-background-color: #333333; -fx-border-color: #4a4a4a; -fx-border-width: 1;";
    private static final String TILE_STYLE_LIGHT =
            "-fx-background-color: #f5f5f5; -fx-border-color: #c8c8c8; -fx-border-width: 1;";
    private static final String TILE_SELECTED_STYLE =
            "-fx-background-color: #2c5aa0; -fx-border-color: #6ea3ff; -fx-border-width: 1;";

    /** One open package (tab). Holds its work copy, scanned models and per-tab UI state. */
    private static class PackageTab {
        String path;                 // original file path (save target)
        File workFile;               // working copy actually opened
        Tab uiTab;
        boolean dirty, tampered, hadDeletions;
        int cryptVer;
        boolean saveEncrypted;       // re-apply encryption on save
        final List<File> undoFiles = new ArrayList<>();  // pre-op snapshots
        final List<File> redoFiles = new ArrayList<>();  // ops reverted by Undo
        int snapshotSeq;             // next snapshot index for this tab
        final List<MipMapInfo> textures = new ArrayList<>();
        final Map<Integer, Image> thumbs = new HashMap<>();
        boolean loaded;
        // UI state snapshot
        String group, filter, selectedName;
        boolean allGroups;
        PackageTab(String path) { this.path = path; }
    }

    /** One live external-editor session bound to a (tab, texture). */
    private static class EditSession {
        final PackageTab tab;
        final String innerName, objectClass, ext;
        final File tempFile;
        long lastModified;
        int stableTicks = -1;
        EditSession(PackageTab tab, String innerName, String objectClass, String ext, File tempFile) {
            this.tab = tab; this.innerName = innerName; this.objectClass = objectClass; this.ext = ext;
            this.tempFile = tempFile; this.lastModified = tempFile.lastModified();
        }
    }

    /** Internal-clipboard item: a texture or resource (payload plus properties) or GFX bytes. */
    private static class ClipItem {
        final String shortName;
        final boolean gfx;
        final Resource resource;                   // non-gfx payload
        final byte[] gfxBytes; final String gfxExt;// gfx content
        final PackageEditor.TexProps props;
        final Map<String, Object> fullParams;
        ClipItem(String shortName, Resource resource, PackageEditor.TexProps props,
                 Map<String, Object> fullParams) {
            this.shortName = shortName; this.gfx = false; this.resource = resource;
            this.props = props; this.fullParams = fullParams; this.gfxBytes = null; this.gfxExt = null;
        }
        ClipItem(String shortName, byte[] gfxBytes, String gfxExt) {
            this.shortName = shortName; this.gfx = true; this.gfxBytes = gfxBytes; this.gfxExt = gfxExt;
            this.resource = null; this.props = null; this.fullParams = null;
        }
    }

    // Package tabs.
    @FXML private TabPane packageTabs;
    @FXML private HBox tabBar;
    @FXML private GridPane workspace;
    @FXML private Region emptySpace;
    private PackageTab currentTab;
    // While mounting a tab's cached model, group-change listeners must not rebuild the browser.
    // See applyTabToUI.
    private boolean suppressBrowserRebuild;
    private List<MipMapInfo> allTextures = new ArrayList<>();
    private Map<Integer, Image> thumbCache = new HashMap<>();
    // Per-export property feeding the Preview column, so images are not pushed into
    // recycled TableCells.
    private final Map<Integer, SimpleObjectProperty<Image>> tableThumbProps = new HashMap<>();
    private final Map<MipMapInfo, Node> tileByInfo = new HashMap<>();
    // Thumbnail ImageView per visible tile.
    private final Map<MipMapInfo, ImageView> thumbViews = new HashMap<>();
    // Stale-callback guard for thumbnail loading; bumped to invalidate pending work.
    private final AtomicInteger thumbGeneration = new AtomicInteger();
    /**
     * One daemon thread decodes thumbnails one at a time in submission order and does not keep the
     * JVM alive on exit.
     */
    private final ExecutorService thumbExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "thumbnail-loader");
        t.setDaemon(true);
        return t;
    });
    // Application window icon.
    private static final Image APP_ICON = loadAppIcon();
    // Lowercase file extensions accepted for import, no leading dot.
    private static final Set<String> IMPORT_EXTS =
            new HashSet<>(Arrays.asList("dds", "tga", "bmp", "gfx", "png", "jpg", "jpeg", "gif"));

    private static final String[] LOD_SETS = {
            "LODSET_None", "LODSET_World", "LODSET_PlayerSkin", "LODSET_WeaponSkin",
            "LODSET_Terrain", "LODSET_Interface", "LODSET_RenderMap", "LODSET_Lightmap"
    };
    private static final String[] CONVERT_TARGETS = {
            "RGBA8 (TGA)", "DXT1 (DDS)", "DXT3 (DDS)", "DXT5 (DDS)", "P8 (BMP)"
    };

    /**
     * Tiling mode codes; the values 0 to 4 identify the modes.
     */
    private static final int MODE_WRAP = 0, MODE_CLAMP = 1, MODE_MIRROR = 2, MODE_STRETCH = 3, MODE_SPLIT = 4;

    public void setApplication(L2Tool application) {
        this.application = application;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The overlay is bound to the indicator just below, so showing progress also covers the
        // workspace.
        progress.setVisible(false);
        progressOverlay.visibleProperty().bind(progress.visibleProperty());
        // The preference holds "1" for on; a missing value defaults to "0", which means off.
        groupAnimsBtn.setSelected("1".equals(L2Tool.getPrefs().get("group_animations", "0")));
        saveBtn.setDisable(true);
        pkgSettingsBtn.setDisable(true);
        saveBtn.setGraphic(createSaveIcon());
        saveAsBtn.setGraphic(createSaveAsIcon());

        // The group list is disabled while "all groups" is selected.
        groupsList.disableProperty().bind(allGroups.selectedProperty());
        groupsList.getSelectionModel().selectedItemProperty().addListener(this::_lambda$initialize$0);
        allGroups.selectedProperty().addListener(this::_lambda$initialize$1);
        filterField.textProperty().addListener(this::_lambda$initialize$2);
        filterClear.visibleProperty().bind(filterField.textProperty().isNotEmpty());
        filterClear.setCursor(Cursor.HAND);
        filterClear.setOnMouseClicked(e -> _lambda$initialize$3(e));
        textureInfoProperty.addListener(this::_lambda$initialize$4);
        installDropImport(gridScroll);
        installDropImport(texturesTable);

        // Import and export need an open package; delete also needs a selected texture.
        importBtn.disableProperty().bind(pkgPathProperty.isNull());
        exportMenu.disableProperty().bind(pkgPathProperty.isNull());
        exportSelectedItem.disableProperty().bind(textureInfoProperty.isNull());
        deleteBtn.disableProperty().bind(pkgPathProperty.isNull().or(textureInfoProperty.isNull()));

        initTileContextMenu();
        initModeToggle();
        initTable();
        initTheme();
        initTabs();
        texturesGrid.setOnContextMenuRequested(this::_lambda$initialize$5);

        resInitialDirectory.addListener(Controller::_lambda$initialize$6);
        pkgInitialDirectory.addListener(Controller::_lambda$initialize$7);
        exportInitialDirectory.addListener(Controller::_lambda$initialize$8);
        // This runs last, so restored tabs find every listener, binding and menu already in place.
        restoreOpenTabs();   // re-opens last session's packages as tabs
    }

    /** Background scan for a freshly-opened tab. Populates the tab's model when done; only mounts
     *  the UI if the tab is still current. The progress indicator shows while scanning and hides
     *  on completion or error. */
    private void scanPackage(PackageTab tab) {
        // The scan runs on the common pool; every UI change it makes is posted back to the FX
        // thread with Platform.runLater.
        thumbGeneration.incrementAndGet(); // stop decoding the previous tab's tiles
        String newPackagePath = tab.workFile.getAbsolutePath();
        ForkJoinPool.commonPool().execute(() -> {
            Platform.runLater(() -> {
                progress.setProgress(0);
                progress.setVisible(true);
            });
            try (UnrealPackage up = new UnrealPackage(new File(newPackagePath), true)) {
                final int exportSize = up.getExportTable().size();
                final AtomicInteger counter = new AtomicInteger();
                // Results collect in a local list and reach tab.textures only on the FX thread
                // after the loop, so the tab model is never seen half-filled.
                final List<MipMapInfo> found = new ArrayList<>();

                for (UnrealPackage.ExportEntry ee : up.getExportTable()) {
                    // Exports without a class are skipped, but they still count toward progress
                    // below.
                    if (ee.getObjectClass() != null) {
                        switch (ee.getObjectClass().getObjectFullName()) {
                            case "Engine.Texture":
                                try {
                                    MipMapInfo info = MipMapInfo.getInfo(ee);
                                    // A texture is listed only if its format is in
                                    // SUPPORTED_IMG_FORMATS and it has at least one mip offset. An
                                    // export that throws is logged and skipped, so one bad texture
                                    // does not end the scan.
                                    if (SUPPORTED_IMG_FORMATS.contains(info.format) && info.offsets.length > 0) found.add(info);
                                } catch (Exception broken) {
                                    // Unreadable export: skip it instead of failing the scan.
                                    System.err.println("Skipping unreadable texture " + ee.getObjectFullName() + ": " + broken);
                                }
                                break;
                            // No per-export catch covers this branch, so an exception here ends
                            // the whole scan and is reported through showError.
                            case "Engine.GFxFlash":
                                byte[] raw = ee.getObjectRawData();
                                ByteBuffer data = ByteBuffer.wrap(raw);
                                // The properties are read to move the buffer past them; the
                                // compact-int name index that follows gives the payload extension.
                                new ResourceProperties().read(up, data);

                                // The extension is lowercased before the switch, so "DDS" and
                                // "dds" match alike; any other extension adds nothing.
                                String ext = up.nameReference(BufferUtil.getCompactInt(data)).toLowerCase();
                                switch (ext) {
                                    case "dds":
                                        MipMapInfo info = new MipMapInfo();
                                        info.exportIndex = ee.getIndex();
                                        info.name = ee.getObjectFullName();
                                        info.group = MipMapInfo.extractGroup(ee.getObjectInnerFullName());
                                        info.ext = ext;

                                        byte[] dds = new byte[BufferUtil.getCompactInt(data)];
                                        // dataOffset is the position of the embedded DDS bytes
                                        // within the export's raw data, so every mip offset below
                                        // is relative to that raw data.
                                        int dataOffset = data.position();
                                        data.get(dds);

                                        ByteBuffer dbb = ByteBuffer.wrap(dds);
                                        DDSImage image = DDSImage.read(dbb);
                                        info.format = DDS.getFormat(image.getCompressionFormat());
                                        info.width = image.getWidth();
                                        info.height = image.getHeight();
                                        DDSImage.ImageInfo[] infos = image.getAllMipMaps();
                                        info.offsets = new int[infos.length];
                                        info.sizes = new int[infos.length];

                                        // mip data starts after the 128-byte DDS header
                                        info.offsets[0] = 128 + dataOffset;
                                        info.sizes[0] = infos[0].getData().limit();
                                        // Each mip starts right after the previous one. With
                                        // dataOffset 10, mip 0 starts at 138; a 256x256 DXT1 mip 0
                                        // is 32768 bytes, so mip 1 starts at 32906.
                                        for (int i = 1; i < infos.length; i++) {
                                            info.offsets[i] = info.offsets[i - 1] + info.sizes[i - 1];
                                            info.sizes[i] = infos[i].getData().limit();
                                        }

                                        found.add(info);
                                        break;
                                    case "tga":
                                        MipMapInfo info1 = new MipMapInfo();
                                        info1.exportIndex = ee.getIndex();
                                        info1.name = ee.getObjectFullName();
                                        info1.group = MipMapInfo.extractGroup(ee.getObjectInnerFullName());
                                        info1.ext = ext;

                                        // TGA header
                                        BufferUtil.getCompactInt(data);
                                        // Every header field is read in order to advance the
                                        // buffer; only width and height are kept. The reads add up
                                        // to 1+1+1+2+2+1+2+2+2+2+1+1 = 18 bytes.
                                        int idLength = data.get() & 0xFF;
                                        int colorMapType = data.get() & 0xFF;
                                        int imageType = data.get() & 0xFF;
                                        int firstEntryIndex = data.getShort() & 0xFFFF;
                                        int colorMapLength = data.getShort() & 0xFFFF;
                                        data.get();
                                        int xOrigin = data.getShort() & 0xFFFF;
                                        int yOrigin = data.getShort() & 0xFFFF;
                                        int width = data.getShort() & 0xFFFF;
                                        int height = data.getShort() & 0xFFFF;
                                        data.get(); // colorBits
                                        data.get(); // alpha

                                        info1.format = Resource.Format.RGBA8;
                                        info1.width = width;
                                        info1.height = height;
                                        // Pixel data is taken as everything from the end of the
                                        // header to the end of the export. If the header ends at
                                        // 40 and the raw data is 262184 bytes, the size is 262144,
                                        // which is 256*256*4.
                                        info1.offsets = new int[]{data.position()};
                                        info1.sizes = new int[]{raw.length - data.position()};

                                        if (info1.offsets.length > 0) found.add(info1);
                                        break;
                                    case "gfx":
                                        MipMapInfo info2 = new MipMapInfo();
                                        info2.exportIndex = ee.getIndex();
                                        info2.name = ee.getObjectFullName();
                                        info2.group = MipMapInfo.extractGroup(ee.getObjectInnerFullName());
                                        // GFX entries get no size, offsets or mip sizes at scan
                                        // time; only their identity, group and extension are
                                        // stored.
                                        info2.format = Resource.Format.GFX;
                                        info2.ext = ext;

                                        found.add(info2);
                                        break;
                                }
                                break;
                        }
                    }
                    // Progress is posted once per export, skipped ones included, so it ends at
                    // 1.0. With 200 exports, the 50th post shows 0.25.
                    Platform.runLater(() -> progress.setProgress((double) counter.incrementAndGet() / exportSize));
                }
                final boolean tampered = up.hasTamperedSizes();
                // The sort ignores case. List.sort is stable, so names that differ only in case
                // keep export-table order.
                found.sort((o1, o2) -> o1.name.toLowerCase().compareTo(o2.name.toLowerCase()));

                // The model is stored even if the user switched away during the scan. The UI is
                // mounted only when this tab is still current, so another tab's view is never
                // replaced.
                Platform.runLater(() -> {
                    tab.textures.clear();
                    tab.textures.addAll(found);
                    tab.tampered = tampered;
                    tab.loaded = true;
                    updateTabStatus(tab);
                    if (tab == currentTab) applyTabToUI(tab);
                });
            } catch (Exception e) {
                Platform.runLater(() -> showError(e));
            } finally {
                // Hiding is posted from finally, after any error post, so the indicator also
                // closes when the scan fails.
                Platform.runLater(() -> progress.setVisible(false));
            }
        });
    }

}
