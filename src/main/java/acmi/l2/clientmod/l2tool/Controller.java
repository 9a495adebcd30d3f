package acmi.l2.clientmod.l2tool;

import acmi.l2.clientmod.io.BufferUtil;
import acmi.l2.clientmod.io.UnrealPackage;
import acmi.l2.clientmod.l2tool.img.Converter;
import acmi.l2.clientmod.l2tool.img.DDS;
import acmi.l2.clientmod.l2tool.img.DDSImage;
import acmi.l2.clientmod.l2tool.img.G16;
import acmi.l2.clientmod.l2tool.img.MipMapInfo;
import acmi.l2.clientmod.l2tool.img.P8;
import acmi.l2.clientmod.l2tool.img.P8Image;
import acmi.l2.clientmod.l2tool.img.Quantizer;
import acmi.l2.clientmod.l2tool.img.Resource;
import acmi.l2.clientmod.l2tool.img.ResourceProperties;
import acmi.l2.clientmod.l2tool.img.TGA;
import acmi.l2.clientmod.l2tool.pkg.PackageEditor;
import acmi.l2.clientmod.l2tool.swf.GFX;
import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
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
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Skin;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.FillRule;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.StrokeType;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Duration;
import javax.imageio.ImageIO;

/**
 * L2Tool main controller.
 */
public class Controller implements Initializable {
    /**
     * Preference keys for the last folders used to open packages, pick import images and write
     * exports. The three StringProperty fields below are seeded from these keys and written back
     * by listeners installed at the end of initialize, so any set() on those properties is
     * persisted at once.
     */
    private static final String KEY_PKG_INITIAL_DIRECTORY = "utx_initial_directory";
    private static final String KEY_IMAGE_INITIAL_DIRECTORY = "image_initial_directory";
    private static final String KEY_EXPORT_INITIAL_DIRECTORY = "export_initial_directory";

    /**
     * Host application. Its stage owns every file chooser and its host services open links, so
     * setApplication must run before any handler that shows a chooser.
     */
    private L2Tool application;
    /**
     * Null when no folder was ever stored; choosers then keep the platform default. A stored path
     * that no longer exists or is not a directory is ignored in the same way at each use.
     */
    private final StringProperty resInitialDirectory = new SimpleStringProperty(L2Tool.getPrefs().get(KEY_IMAGE_INITIAL_DIRECTORY, null));
    private final StringProperty pkgInitialDirectory = new SimpleStringProperty(L2Tool.getPrefs().get(KEY_PKG_INITIAL_DIRECTORY, null));
    /**
     * Absolute path of the current tab's working copy, not of the package file on disk, so every
     * read and edit sees unsaved changes. It is null while no tab is open, which disables import,
     * export and delete through the bindings in initialize.
     */
    private final StringProperty pkgPathProperty = new SimpleStringProperty();
    @FXML private Button saveBtn;
    @FXML private Button saveAsBtn;
    @FXML private Button pkgSettingsBtn;
    /**
     * Primary (focused) texture, kept apart from the multi-selection set. Rename, Properties,
     * Compress, Open-in and the single export act on it, and its listener restyles the tiles and
     * scrolls to the primary one.
     */
    private final ObjectProperty<MipMapInfo> textureInfoProperty = new SimpleObjectProperty<>();
    private final StringProperty exportInitialDirectory = new SimpleStringProperty(L2Tool.getPrefs().get(KEY_EXPORT_INITIAL_DIRECTORY, null));
    @FXML private ProgressIndicator progress;
    @FXML private StackPane progressOverlay;
    /**
     * Its state is restored from and saved to the "group_animations" preference as "1" or "0".
     */
    @FXML private ToggleButton groupAnimsBtn;

    // Animations running on tiles and the callbacks that reset them.
    private final List<Timeline> tileAnimations = new ArrayList<>();
    /**
     * Animation reset callbacks for the table view (restores first frame).
     */
    private final List<Runnable> animationResets = new ArrayList<>();
    /**
     * A scanned Engine.Texture export is listed only when its format is in this set and it has at
     * least one mip offset; anything else is left out of the browser without an error.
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
    /**
     * true shows the tile grid, false the table. rebuildGrid reads it on every rebuild, and
     * toggleMode stores it as "browser_mode".
     */
    private boolean tilesMode = true;

    /**
     * Resolved once at class initialization, so both stylesheets must sit next to this class;
     * toExternalForm is called directly on the result of each lookup.
     */
    private static final String DARK_CSS = Controller.class.getResource("dark.css").toExternalForm();
    private static final String BASE_CSS = Controller.class.getResource("base.css").toExternalForm();
    /**
     * Static so the static helpers (tileStyleFor, styleDialog, applyThemeToScene and the preview
     * builders) can read the theme without a controller instance.
     */
    private static boolean darkTheme = false;
    // Null when the bundle is missing; tr() then falls back to the key itself.
    static final ResourceBundle MSG = loadBundle();

    /**
     * Any failure to locate the bundle yields null instead of stopping class initialization; tr
     * then returns every key unchanged.
     */
    private static ResourceBundle loadBundle() {
        try {
            return ResourceBundle.getBundle("acmi.l2.clientmod.l2tool.messages");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A key missing from a loaded bundle also falls back to the key text, so an untranslated
     * message shows its key, e.g. "msg.unsaved".
     */
    static String tr(String key) {
        try {
            return MSG != null ? MSG.getString(key) : key;
        } catch (Exception e) {
            return key;
        }
    }

    /**
     * Fills MessageFormat placeholders such as {0} in the translated pattern. When tr fell back to
     * the key there are no placeholders, and the arguments are dropped.
     */
    private static String trf(String key, Object... args) {
        return MessageFormat.format(tr(key), args);
    }

    /**
     * Custom MIME flavor whose data is a String. setSystemClipboardForSelection offers it next to
     * the file list, so systemClipboardIsOurs can tell this tool's own copy from files copied in
     * another program.
     */
    private static DataFlavor createL2ClipFlavor() {
        try {
            return new DataFlavor("application/x-l2tools-clip;class=java.lang.String");
        } catch (ClassNotFoundException e) {
            return null;          // cannot happen: java.lang.String is always loadable
        }
    }

    // list view
    @FXML private TableView<MipMapInfo> texturesTable;
    /**
     * Backing list of texturesTable, set once in initTable. rebuildGrid fills it only in table
     * mode and empties it in tile mode, so contains() on it tells whether a texture is currently a
     * table row.
     */
    private final ObservableList<MipMapInfo> tableItems = FXCollections.observableArrayList();

    // Right-click context menu for export entries
    private ContextMenu tileContextMenu;
    /**
     * Kept as fields so prepareContextMenu can show, hide and disable them each time the shared
     * tileContextMenu opens.
     */
    private MenuItem ctxRename, ctxProperties, ctxCopy, ctxCut;
    private Menu ctxCompress; private MenuItem ctxFixSize;
    /**
     * Rename, Properties and Open-in act on this texture rather than on the whole selection.
     * onTileContextMenu and onRowContextMenu set it just before the menu shows.
     */
    private MipMapInfo contextMenuTarget; // export the menu was opened on

    /**
     * Context menu for the empty browser background; tiles and rows show
     * tileContextMenu instead. Paste is disabled when nothing can be pasted.
     */
    private ContextMenu pasteMenu;
    /**
     * Its disabled state is recomputed from canPaste every time a background menu opens, since the
     * system clipboard can change between openings.
     */
    private MenuItem pasteItem;

    // Internal clipboard of copied export entries.
    private final List<ClipItem> clipboardItems = new ArrayList<>();
    /**
     * May be null if the flavor could not be built. Every use checks for null and then offers only
     * the plain file list.
     */
    private static final DataFlavor L2_CLIP_FLAVOR = createL2ClipFlavor();

    // Texture-properties clipboard.
    private Map<String, Object> paramsClipboard;
    /**
     * Null until the first Copy Params, which keeps Paste Params disabled. Afterwards it maps each
     * COPYABLE_PARAMS name present on the source texture to that texture's value.
     */
    private MenuItem ctxCopyParams, ctxPasteParams;

    // "Open in" external editor bridge: tracked temp-file edit sessions.
    private MenuItem ctxCreateAnim;
    private MenuItem ctxOpenIn;
    /**
     * Copy-on-write because the watcher thread iterates it while pool and FX threads add or drop
     * sessions. Each iteration sees a snapshot, so the watcher can remove a session in the middle
     * of its own loop.
     */
    private final List<EditSession> editSessions = new CopyOnWriteArrayList<>();
    /**
     * Started lazily by ensureEditWatcher on the first external edit and never replaced; one
     * thread serves every session of every tab.
     */
    private Thread editWatcher;

    /**
     * Whitelist of the 24 texture properties moved by Copy/Paste Params, clipboard copies,
     * keep-parameters imports and external re-imports. AnimNext is not in it, so a pasted set
     * never links frames; the re-import and keep paths add AnimNext separately.
     */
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
    /**
     * Start point of a Shift-click range, set by single selection and by Ctrl toggles. An anchor
     * that is no longer shown makes rangeSelectTexture fall back to a single selection.
     */
    private MipMapInfo selectionAnchor; // anchor for range select
    /** Textures in the currently displayed order. */
    private List<MipMapInfo> shownOrder = new ArrayList<>();
    /**
     * Set while one side writes the other's selection. The table listener and syncTableSelection
     * both return early while it is true, so table selection events do not echo back into
     * selectedTextures.
     */
    private boolean syncingSelection; // guards syncTableSelection against selection↔table feedback

    /**
     * Display name for textures whose group is null. groupComboValue turns it back into an empty
     * group, so it is never written into a package as a real group name.
     */
    private static final String NO_GROUP = "(no group)";

    /**
     * Longest side of grid thumbnails; decodeThumbSource also uses it as the threshold for
     * choosing which mip to decode.
     */
    private static final int THUMB_SIZE = 128;
    private static final int TABLE_THUMB_SIZE = 48;
    /**
     * Toggled by updateRowState for rows whose texture has a side that is not a power of two; the
     * look itself comes from the stylesheets.
     */
    private static final PseudoClass BADSIZE_PC = PseudoClass.getPseudoClass("badsize");
    // Tile styles per theme and for the selected state.
    private static final String TILE_STYLE_DARK =
            "-fx-background-color: #333333; -fx-border-color: #4a4a4a; -fx-border-width: 1;";
    private static final String TILE_STYLE_LIGHT =
            "-fx-background-color: #f5f5f5; -fx-border-color: #c8c8c8; -fx-border-width: 1;";
    private static final String TILE_SELECTED_STYLE =
            "-fx-background-color: #2c5aa0; -fx-border-color: #6ea3ff; -fx-border-width: 1;";

    // Per-tab state of an open package: its working file, undo/redo snapshots and view state.
    private static class PackageTab {
        /**
         * Package file on disk that Save writes to. openPackageTab compares it ignoring case so
         * the same file never opens twice, and rename and Save As rewrite it.
         */
        String path;
        /**
         * Private copy in its own temp folder. Every edit writes here, the folder also holds the
         * undo_N.bin snapshots, and it is emptied and removed when the tab closes.
         */
        File workFile;
        Tab uiTab;
        /**
         * Set by markDirty and by edit completions, and cleared only by a successful save, Save As
         * or reload from disk. It colors the tab marker red and enables Save.
         */
        boolean dirty;
        /**
         * Result of hasTamperedSizes at the last scan. It adds the tampered-tab style and the
         * warning tooltip, and it shows the Repair item in the tab menu.
         */
        boolean tampered;
        /**
         * Set by delete and cut so that the next save or Save As runs compactPackage before
         * writing.
         */
        boolean hadDeletions;
        /**
         * Encryption version of the working file. A save is pending whenever (cryptVer == 121)
         * differs from saveEncrypted, even when dirty is false.
         */
        int cryptVer;
        boolean saveEncrypted;
        /**
         * Oldest first and capped at 15 by snapshotForUndo; the last element is what the next undo
         * restores. redoFiles is filled by undo and emptied by any new snapshot.
         */
        final List<File> undoFiles = new ArrayList<>();
        final List<File> redoFiles = new ArrayList<>();
        /**
         * Grows with every snapshot and never goes down, so undo_N.bin names never collide, even
         * after undo or redo has deleted some of the files.
         */
        int snapshotSeq;
        final List<MipMapInfo> textures = new ArrayList<>();
        /**
         * Thumbnails by export index. The tab's map is mounted as the controller's thumbCache, so
         * thumbnails survive tab switches; it is cleared on reload because export indices can
         * change after an edit.
         */
        final Map<Integer, Image> thumbs = new HashMap<>();
        /**
         * false until a scan completes. onTabSelectionChanged rescans a tab that is not loaded
         * instead of mounting its model.
         */
        boolean loaded;
        String group;                      // selected group
        boolean allGroups;
        String filter;                     // typed text filter
        /**
         * Stored as the full name rather than the MipMapInfo object because a rescan creates new
         * objects; applyTabToUI looks the texture up again by this name.
         */
        String selectedName;               // remember selected texture across refresh

        PackageTab(String path) {
            this.path = path;
        }
    }

    // "Open externally": an object exported to a temp file and handed to an external editor. A watcher
    // re-imports the temp when the editor saves it (detected by the file settling).
    private static class EditSession {
        /**
         * Tab whose working file receives the re-import, which need not be the tab on screen when
         * the editor saves.
         */
        final PackageTab tab;
        /**
         * Group-qualified object name. Re-import finds the texture again by this name because its
         * export index can change once it is replaced.
         */
        final String innerName;
        final String objectClass;   // full class - routes edits to importGfx (Engine.GFxFlash) or importTexture
        final String ext;
        /**
         * File handed to the external editor; the watcher polls its modification time.
         */
        final File tempFile;
        long lastModified;
        /**
         * -1 means idle. A new modification time sets it to 1, the next poll without a further
         * change brings it to 0 and triggers the re-import, and it then returns to -1. With the
         * 700 ms poll, a save is picked up roughly 0.7 to 1.4 seconds after the editor's last
         * write.
         */
        int stableTicks;
        EditSession(PackageTab tab, String innerName, String objectClass, String ext, File tempFile) {
            this.tab = tab;
            this.innerName = innerName;
            this.objectClass = objectClass;
            this.ext = ext;
            this.tempFile = tempFile;
            // The baseline is read after the export has written the temp file, so the export
            // itself never counts as an edit.
            this.lastModified = tempFile.lastModified();
            this.stableTicks = -1;
        }
    }

    /**
     * Copied export held in memory between copy or cut and paste. It is either an image with its
     * properties (gfx false, resource set) or the raw bytes of an embedded file (gfx true), and
     * pasteOne branches on these fields.
     */
    private static class ClipItem {
        final String shortName;
        final boolean gfx;
        final Resource resource;
        final byte[] gfxBytes;
        final String gfxExt;
        /**
         * Basic import settings; lodSet stays -1 when the source's LODSet could not be read.
         */
        final PackageEditor.TexProps props;
        /**
         * Values of COPYABLE_PARAMS read from the source and re-applied after the import. The map
         * is empty for P8 items, so those keep only the basic settings.
         */
        final Map<String, Object> fullParams;

        ClipItem(String shortName, Resource resource, PackageEditor.TexProps props,
                 Map<String, Object> fullParams) {
            this.shortName = shortName;
            this.gfx = false;
            this.resource = resource;
            this.props = props;
            this.fullParams = fullParams;
            this.gfxBytes = null;
            this.gfxExt = null;
        }

        /**
         * Embedded-file variant. resource, props and fullParams are null, so pasteOne must test
         * gfx before touching them.
         */
        ClipItem(String shortName, byte[] bytes, String ext) {
            this.shortName = shortName;
            this.gfx = true;
            this.gfxBytes = bytes;
            this.gfxExt = ext;
            this.resource = null;
            this.props = null;
            this.fullParams = null;
        }
    }

    // Package tabs.
    @FXML private TabPane packageTabs;
    /**
     * Its background band is restyled by updateBrowserColors whenever tabs are added or removed.
     */
    @FXML private HBox tabBar;
    @FXML private GridPane workspace;
    @FXML private Region emptySpace;
    /**
     * Set only by onTabSelectionChanged. Most edits capture pkgPathProperty when they start, but
     * markDirty, reloadPackage and focusAfterReload read currentTab when the background work
     * finishes, and several completions compare a tab against it before remounting.
     */
    private PackageTab currentTab;
    // While mounting a tab's cached model, group-change listeners must not rebuild the browser.
    // See applyTabToUI.
    private boolean suppressBrowserRebuild;
    /**
     * Refers to the current tab's own textures list, not a copy. clearBrowserUI swaps in a fresh
     * list, so clearing the browser never empties another tab's model.
     */
    private List<MipMapInfo> allTextures = new ArrayList<>();
    // lazy thumbnails (background-loaded, fed into grid tiles and the list view's thumbnail column)
    private Map<Integer, Image> thumbCache = new HashMap<>(); // export index -> thumbnail
    // Per-export property feeding the Preview column, so images are not pushed into
    // recycled TableCells.
    private final Map<Integer, SimpleObjectProperty<Image>> tableThumbProps = new HashMap<>();
    /**
     * Tile node per shown texture, rebuilt by rebuildGrid. updateTileSelection uses it to restyle
     * selected tiles and to scroll to the primary one.
     */
    private final Map<MipMapInfo, Node> tileByInfo = new HashMap<>(); // info -> tile, to restyle the selected one
    /**
     * Only non-GFX tiles have an entry. The thumbnail loader and the tile animations write their
     * images through it.
     */
    private final Map<MipMapInfo, ImageView> thumbViews = new HashMap<>(); // info -> tile ImageView, for async updates
    // Stale-callback guard for thumbnail loading; bumped to invalidate pending work.
    private final AtomicInteger thumbGeneration = new AtomicInteger();
    /**
     * One daemon thread, so thumbnail runs execute one after another and never keep the JVM alive.
     * A queued run whose generation has gone stale returns at its first check.
     */
    private final ExecutorService thumbExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "thumbnail-loader");
        t.setDaemon(true);
        return t;
    });
    /** Application icon for windows and dialogs. */
    private static final Image APP_ICON = loadAppIcon();
    // Lowercase file extensions accepted for import, no leading dot.
    private static final Set<String> IMPORT_EXTS =
            new HashSet<>(Arrays.asList("dds", "tga", "bmp", "gfx", "png", "jpg", "jpeg", "gif"));

    /**
     * Each index equals a stored LODSet value. The properties dialog shows index 0 when the stored
     * value is missing or out of range.
     */
    private static final String[] LOD_SETS = {
            "LODSET_None", "LODSET_World", "LODSET_PlayerSkin", "LODSET_WeaponSkin",
            "LODSET_Terrain", "LODSET_Interface", "LODSET_RenderMap", "LODSET_Lightmap"
    };
    /**
     * Targets offered when an imported image is re-encoded.
     */
    private static final String[] CONVERT_TARGETS = {
            "RGBA8 (TGA)", "DXT1 (DDS)", "DXT3 (DDS)", "DXT5 (DDS)", "P8 (BMP)"
    };

    /**
     * Axis modes for the full-size viewer. The first four follow the order of the clamp-mode combo
     * entries (TC_Wrap, TC_Clamp, TC_Mirror, TC_Stretch), so a combo index can be used directly;
     * MODE_SPLIT exists only inside the viewer.
     */
    private static final int MODE_WRAP = 0, MODE_CLAMP = 1, MODE_MIRROR = 2, MODE_STRETCH = 3, MODE_SPLIT = 4;

    /**
     * Called by the application after loading the FXML, before any handler that shows a chooser or
     * opens a link.
     */
    public void setApplication(L2Tool application) {
        this.application = application;
    }

    /**
     * Wires bindings and listeners first and calls restoreOpenTabs last. Opening a tab selects it,
     * which fires onTabSelectionChanged and starts a scan, and that path needs the table columns,
     * context menus, theme and group listeners to exist already.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        progress.setVisible(false);
        // The overlay shows and hides together with the progress indicator and covers the window
        // while a background task runs.
        progressOverlay.visibleProperty().bind(progress.visibleProperty());
        groupAnimsBtn.setSelected("1".equals(L2Tool.getPrefs().get("group_animations", "0")));
        saveBtn.setDisable(true);
        pkgSettingsBtn.setDisable(true);
        saveBtn.setGraphic(createSaveIcon());
        saveAsBtn.setGraphic(createSaveAsIcon());

        groupsList.disableProperty().bind(allGroups.selectedProperty());
        // Each of these changes rebuilds the browser. applyTabToUI and clearBrowserUI raise
        // suppressBrowserRebuild, so setting all three in a row costs one rebuild or none.
        groupsList.getSelectionModel().selectedItemProperty().addListener((obs, o, n) -> rebuildGrid());
        allGroups.selectedProperty().addListener((obs, o, n) -> rebuildGrid());
        filterField.textProperty().addListener((obs, o, n) -> rebuildGrid());
        filterClear.visibleProperty().bind(filterField.textProperty().isNotEmpty());
        filterClear.setCursor(Cursor.HAND);
        filterClear.setOnMouseClicked(this::clearFilter);
        textureInfoProperty.addListener(this::onSelectedTextureChanged);
        installDropImport(gridScroll);
        installDropImport(texturesTable);

        // Import and export need an open tab, and delete also needs a primary texture. The save
        // buttons are enabled by hand in updateSaveButton instead.
        importBtn.disableProperty().bind(pkgPathProperty.isNull());
        exportMenu.disableProperty().bind(pkgPathProperty.isNull());
        exportSelectedItem.disableProperty().bind(textureInfoProperty.isNull());
        deleteBtn.disableProperty().bind(pkgPathProperty.isNull().or(textureInfoProperty.isNull()));

        initTileContextMenu();
        initModeToggle();
        initTable();
        initTheme();
        initTabs();
        texturesGrid.setOnContextMenuRequested(this::onGridContextMenu);

        // These listeners persist the folders: any set() on the properties writes the preference
        // at once.
        resInitialDirectory.addListener(Controller::saveImageDirPref);
        pkgInitialDirectory.addListener(Controller::saveUtxDirPref);
        exportInitialDirectory.addListener(Controller::saveExportDirPref);
        restoreOpenTabs();   // re-opens last session's packages as tabs
    }

    /** Background scan for a freshly-opened tab. Populates the tab's model when done; only mounts
     *  the UI if the tab is still current. The progress indicator shows while scanning and hides
     *  on completion or error. */
    private void scanPackage(PackageTab tab) {
        thumbGeneration.incrementAndGet(); // stop decoding the previous tab's tiles
        // The working-file path is read on the FX thread before the worker starts; the worker uses
        // only this string and never reads tab.workFile.
        String newPackagePath = tab.workFile.getAbsolutePath();
        // The whole scan runs on the common pool. The progress reset is posted first, so it runs
        // before the per-export updates.
        ForkJoinPool.commonPool().execute(() -> {
            Platform.runLater(() -> {
                progress.setProgress(0);
                progress.setVisible(true);
            });
            // Scans pass true here, as every read in this class does; edits such as removeExport,
            // renameExport and repairTamperedSizes open the package with false.
            try (UnrealPackage up = new UnrealPackage(new File(newPackagePath), true)) {
                final int exportSize = up.getExportTable().size();
                final AtomicInteger counter = new AtomicInteger();
                final List<MipMapInfo> found = new ArrayList<>();

                for (UnrealPackage.ExportEntry ee : up.getExportTable()) {
                    // Exports without a class are skipped but still counted, so the progress still
                    // reaches 1.0.
                    if (ee.getObjectClass() != null) {
                        switch (ee.getObjectClass().getObjectFullName()) {
                            case "Engine.Texture":
                                try {
                                    // An export that fails to parse is logged and skipped; one
                                    // with an unlisted format or no mip offsets is dropped
                                    // silently.
                                    MipMapInfo info = MipMapInfo.getInfo(ee);
                                    if (SUPPORTED_IMG_FORMATS.contains(info.format) && info.offsets.length > 0) found.add(info);
                                } catch (Exception broken) {
                                    // Unreadable export: skip it instead of failing the scan.
                                    System.err.println("Skipping unreadable texture " + ee.getObjectFullName() + ": " + broken);
                                }
                                break;
                            // Embedded-file exports hold a property block, then a compact-int name
                            // index naming the file type, then the file itself.
                            case "Engine.GFxFlash":
                                byte[] raw = ee.getObjectRawData();
                                ByteBuffer data = ByteBuffer.wrap(raw);
                                // Read only to move the buffer past the property block; the result
                                // is discarded.
                                new ResourceProperties().read(up, data);

                                // The type name is lowercased, so the cases below match any
                                // casing; a type other than dds, tga or gfx leaves the export out
                                // of the list.
                                String ext = up.nameReference(BufferUtil.getCompactInt(data)).toLowerCase();
                                switch (ext) {
                                    case "dds":
                                        // Built by hand because MipMapInfo.getInfo is used only
                                        // for Engine.Texture exports.
                                        MipMapInfo info = new MipMapInfo();
                                        info.exportIndex = ee.getIndex();
                                        info.name = ee.getObjectFullName();
                                        info.group = MipMapInfo.extractGroup(ee.getObjectInnerFullName());
                                        info.ext = ext;

                                        // The DDS file is stored after a compact-int length.
                                        // dataOffset is where that file starts inside raw, and the
                                        // offsets below are positions in raw.
                                        byte[] dds = new byte[BufferUtil.getCompactInt(data)];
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
                                        // Mips are taken as stored back to back after the header.
                                        // Example: dataOffset 40 and a 256x256 DXT1 top mip of
                                        // 32768 bytes give offsets[0] = 168 and offsets[1] = 168 +
                                        // 32768 = 32936.
                                        info.sizes[0] = infos[0].getData().limit();
                                        for (int i = 1; i < infos.length; i++) {
                                            info.offsets[i] = info.offsets[i - 1] + info.sizes[i - 1];
                                            info.sizes[i] = infos[i].getData().limit();
                                        }

                                        found.add(info);
                                        break;
                                    case "tga":
                                        MipMapInfo tgaInfo = new MipMapInfo();
                                        tgaInfo.exportIndex = ee.getIndex();
                                        tgaInfo.name = ee.getObjectFullName();
                                        tgaInfo.group = MipMapInfo.extractGroup(ee.getObjectInnerFullName());
                                        tgaInfo.ext = ext;

                                        // TGA header
                                        BufferUtil.getCompactInt(data);
                                        // The header bytes are read in TGA field order; only width
                                        // and height are kept, and the other reads just move the
                                        // buffer forward.
                                        int idLength = data.get() & 0xFF;
                                        int colorMapType = data.get() & 0xFF;
                                        int imageType = data.get() & 0xFF;
                                        int firstEntryIndex = data.getShort() & 0xFFFF;
                                        int colorMapLength = data.getShort() & 0xFFFF;
                                        // Color-map entry size byte, skipped.
                                        data.get();
                                        int xOrigin = data.getShort() & 0xFFFF;
                                        int yOrigin = data.getShort() & 0xFFFF;
                                        int width = data.getShort() & 0xFFFF;
                                        int height = data.getShort() & 0xFFFF;
                                        data.get(); // colorBits
                                        data.get(); // alpha

                                        tgaInfo.format = Resource.Format.RGBA8;
                                        tgaInfo.width = width;
                                        tgaInfo.height = height;
                                        // One mip region running from the end of the header to the
                                        // end of raw. Example: a header ending at position 60 in a
                                        // 4156-byte block gives offset 60 and size 4096.
                                        tgaInfo.offsets = new int[]{data.position()};
                                        tgaInfo.sizes = new int[]{raw.length - data.position()};

                                        if (tgaInfo.offsets.length > 0) found.add(tgaInfo);
                                        break;
                                    // Embedded GFX has no size or offsets; the browser shows a GFX
                                    // label for it and the thumbnail loader skips it.
                                    case "gfx":
                                        MipMapInfo gfxInfo = new MipMapInfo();
                                        gfxInfo.exportIndex = ee.getIndex();
                                        gfxInfo.name = ee.getObjectFullName();
                                        gfxInfo.group = MipMapInfo.extractGroup(ee.getObjectInnerFullName());
                                        gfxInfo.format = Resource.Format.GFX;
                                        gfxInfo.ext = ext;

                                        found.add(gfxInfo);
                                        break;
                                }
                                break;
                        }
                    }
                    // One post per export; the atomic counter keeps the value right even though
                    // the posts run later on the FX thread.
                    Platform.runLater(() -> progress.setProgress((double) counter.incrementAndGet() / exportSize));
                }
                // Read before the package closes; it drives the tab's tampered state.
                final boolean tampered = up.hasTamperedSizes();
                // Sorted case-insensitively by full name; the grid, the table and range selection
                // all follow this order.
                found.sort((o1, o2) -> o1.name.toLowerCase().compareTo(o2.name.toLowerCase()));

                // The model is replaced on the FX thread, so it never changes under the browser in
                // the middle of a rebuild. The UI is mounted only if the user is still on this
                // tab.
                Platform.runLater(() -> {
                    tab.textures.clear();
                    tab.textures.addAll(found);
                    tab.tampered = tampered;
                    tab.loaded = true;
                    updateTabStatus(tab);
                    if (tab == currentTab) applyTabToUI(tab);
                });
            } catch (Exception e) {
                // On failure the tab keeps loaded false, so selecting it again starts a new scan.
                Platform.runLater(() -> showError(e));
            } finally {
                // Posted after the mount, and runLater keeps posting order, so the indicator hides
                // only once the browser is filled.
                Platform.runLater(() -> progress.setVisible(false));
            }
        });
    }

    private void initTabs() {
        // Lets the tab strip shrink with the window instead of forcing a minimum width.
        packageTabs.setMinWidth(0);
        // The header control area exists only once the skin is created, hence this listener.
        packageTabs.skinProperty().addListener(this::onSkinChanged);
        // Refresh colors and tab heights whenever tabs are added or removed.
        packageTabs.getTabs().addListener((ListChangeListener.Change<? extends Tab> c) -> {
            updateBrowserColors();
            // Deferred because headers for new tabs are created in the following layout pass.
            Platform.runLater(this::fixTabHeights);
        });
        packageTabs.getSelectionModel().selectedItemProperty().addListener(this::onTabSelectionChanged);
        // Hide the tab strip until the first package tab is opened.
        BooleanBinding hasTabs = Bindings.isNotEmpty(packageTabs.getTabs());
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
        // The empty-state region takes the workspace's place while no tab is open.
        emptySpace.managedProperty().bind(hasTabs.not());
        emptySpace.visibleProperty().bind(hasTabs.not());
    }

    /**
     * Finds the skin's header control area by its style class and collapses it to zero width;
     * nothing happens if the skin has not built it yet. The tab heights are pinned afterwards.
     */
    private void hideTabControlButtons() {
        Node btns = packageTabs.lookup(".control-buttons-tab");
        if (btns instanceof Region) {
            Region r = (Region) btns;
            r.setMinWidth(0);
            r.setPrefWidth(0);
            r.setMaxWidth(0);
            r.setVisible(false);
        }
        fixTabHeights();
    }

    // Pin every tab header to a fixed 30px height.
    private void fixTabHeights() {
        // Finds every tab header of the pane. Setting min, pref and max keeps all headers the same
        // height whatever their graphic or text.
        for (Node tab : packageTabs.lookupAll(".tab")) {
            if (tab instanceof Region) {
                Region r = (Region) tab;
                r.setMinHeight(30);
                r.setPrefHeight(30);
                r.setMaxHeight(30);
            }
        }
    }

    /**
     * An already open tab is selected instead; paths match ignoring case, so "C:\A.utx" and
     * "c:\a.utx" share one tab.
     */
    private void openPackageTab(String path) {
        for (Tab t : packageTabs.getTabs()) {
            PackageTab st = (PackageTab) t.getUserData();
            if (st.path.equalsIgnoreCase(path)) {
                packageTabs.getSelectionModel().select(t);
                return;
            }
        }
        PackageTab state = new PackageTab(path);
        try {
            File f = new File(path);
            // A fresh folder per tab keeps the working copies and snapshots of two packages with
            // the same file name apart.
            Path tmp = Files.createTempDirectory("l2tool_");
            // Files registered for deletion on exit are deleted in reverse order, so the
            // directory is registered before the files put in it.
            tmp.toFile().deleteOnExit();
            File copy = new File(tmp.toFile(), f.getName());
            // The copy keeps the package's file name, which importFiles later uses as the package
            // name and encryption uses on save.
            Files.copy(f.toPath(), copy.toPath());
            copy.deleteOnExit();
            state.workFile = copy;
            // detect the package encryption version
            state.cryptVer = PackageEditor.cryptVersion(copy);
            // The save setting starts equal to the file's current state, so an untouched tab never
            // has a pending encryption change.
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
        tab.setGraphic(new Circle(4, Color.web("#3a7bd5")));
        // A dirty tab closes only after a Yes; otherwise the event is consumed, which keeps the
        // tab open. Clean tabs close without asking.
        tab.setOnCloseRequest(e -> {
            if (state.dirty) {
                Alert a = new Alert(Alert.AlertType.CONFIRMATION,
                        trf("msg.unsaved", new File(state.path).getName()),
                        ButtonType.YES, ButtonType.NO);
                a.setTitle(tr("title.close"));
                a.setHeaderText(null);
                styleDialog(a);
                Optional<ButtonType> r = a.showAndWait();
                if (!r.isPresent() || r.get() != ButtonType.YES) {
                    e.consume();
                }
            }
        });
        // Removes every file in the tab's temp folder (working copy and snapshots), then the
        // folder itself, and rewrites the open-tabs preference.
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
        // Built per tab, so every item acts on the tab that was right-clicked rather than on the
        // current one.
        tab.setContextMenu(buildTabContextMenu(tab));

        // Adding and then selecting fires onTabSelectionChanged, which scans the new tab because
        // its loaded flag is still false.
        packageTabs.getTabs().add(tab);
        packageTabs.getSelectionModel().select(tab);
        updateOpenTabsPref();
    }

    /**
     * Save acts on the right-clicked tab directly; Save As, Settings and Repair select it first
     * because they read currentTab or update the browser.
     */
    private ContextMenu buildTabContextMenu(Tab tab) {
        MenuItem miClose = new MenuItem(tr("tab.close"));
        miClose.setOnAction(e -> closeTab(tab, e));

        MenuItem miCloseAll = new MenuItem(tr("tab.closeAll"));
        miCloseAll.setOnAction(this::closeAllTabs);

        MenuItem miCloseOthers = new MenuItem(tr("tab.closeOthers"));
        miCloseOthers.setOnAction(e -> closeOtherTabs(tab, e));

        MenuItem miCloseRight = new MenuItem(tr("tab.closeRight"));
        miCloseRight.setOnAction(e -> closeTabsRight(tab, e));

        MenuItem miCloseLeft = new MenuItem(tr("tab.closeLeft"));
        miCloseLeft.setOnAction(e -> closeTabsLeft(tab, e));

        MenuItem miCloseUnchanged = new MenuItem(tr("tab.closeUnchanged"));
        miCloseUnchanged.setOnAction(this::closeUnchangedTabs);

        MenuItem miSave = new MenuItem(tr("tab.save"));
        miSave.setOnAction(e -> saveTab(tab, e));
        MenuItem miSaveAs = new MenuItem(tr("tab.saveAs"));
        miSaveAs.setOnAction(e -> saveTabAs(tab, e));
        MenuItem miSettings = new MenuItem(tr("tab.settings"));
        miSettings.setOnAction(e -> showTabSettings(tab, e));
        MenuItem miCopyPath = new MenuItem(tr("tab.copyPath"));
        miCopyPath.setOnAction(e -> copyTabPath(tab, e));
        MenuItem miReveal = new MenuItem(tr("tab.openInExplorer"));
        miReveal.setOnAction(e -> openTabLocation(tab, e));
        MenuItem miRepair = new MenuItem(tr("tab.repair"));
        miRepair.setStyle("-fx-text-fill: #ff5555; -fx-font-weight: bold;");
        miRepair.setOnAction(e -> repairFromTabMenu(tab, e));
        ContextMenu menu = new ContextMenu(miSave, miSaveAs, miSettings, miRepair, new SeparatorMenuItem(),
                miClose, miCloseAll, miCloseOthers, miCloseRight, miCloseLeft, miCloseUnchanged,
                new SeparatorMenuItem(), miCopyPath, miReveal);
        // Item states are refreshed every time the menu shows, since dirty flags and tab positions
        // change between openings.
        menu.setOnShowing(e -> updateTabMenuState(tab, miCloseOthers, miCloseRight, miCloseLeft, miCloseUnchanged, miSave, miRepair, e));
        return menu;
    }

    /**
     * Acts only on the current tab, and only while that tab is flagged tampered.
     */
    private void repairPackage() {
        PackageTab state = currentTab;
        if (state == null || !state.tampered) {
            return;
        }
        // The snapshot is taken before the write, so the repair can be undone.
        snapshotForUndo();
        int fixed;
        try (UnrealPackage upkg = new UnrealPackage(state.workFile, false)) {
            // Opened with false because repairTamperedSizes writes; the count it returns is shown
            // to the user.
            fixed = upkg.repairTamperedSizes();
        } catch (Exception e) {
            showError(e);
            return;
        }
        state.tampered = false;
        markDirty();
        // The rescan recomputes tampered from the repaired file.
        reloadPackage();
        show(Alert.AlertType.INFORMATION, tr("tab.repair"), null, trf("msg.repairDone", fixed));
    }

    /**
     * Called by the application before it closes. Counts dirty tabs and returns true when there
     * are none or when the user agrees to leave them unsaved.
     */
    public boolean confirmExit() {
        int dirty = 0;
        for (Tab t : packageTabs.getTabs()) {
            Object ud = t.getUserData();
            if (ud instanceof PackageTab && ((PackageTab) ud).dirty) {
                dirty++;
            }
        }
        if (dirty == 0) {
            return true;
        }
        Alert a = new Alert(Alert.AlertType.CONFIRMATION,
                trf("msg.unsavedMany", dirty),
                ButtonType.YES, ButtonType.NO);
        a.setTitle(tr("title.close"));
        a.setHeaderText(null);
        styleDialog(a);
        Optional<ButtonType> r = a.showAndWait();
        return r.isPresent() && r.get() == ButtonType.YES;
    }

    /**
     * Asks once for the whole list, naming the number of dirty tabs; an empty list returns without
     * a prompt.
     */
    private void closeTabs(List<Tab> tabs) {
        if (tabs.isEmpty()) {
            return;
        }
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
            styleDialog(a);
            Optional<ButtonType> r = a.showAndWait();
            if (!r.isPresent() || r.get() != ButtonType.YES) {
                return;
            }
        }
        // Removed through a copy, so the list passed in is not altered while it is being removed.
        // The temp folders are then deleted here directly.
        packageTabs.getTabs().removeAll(new ArrayList<>(tabs));
        for (Tab t : tabs) {
            PackageTab st = (PackageTab) t.getUserData();
            // The null checks cover a tab whose state never got a working file.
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

    /**
     * Stores the open package paths in tab order joined by '|', e.g. "C:\p\a.utx|C:\p\b.utx".
     */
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

    /**
     * Splitting an empty preference yields one empty string, which the isEmpty check skips; paths
     * whose files no longer exist are dropped silently.
     */
    private void restoreOpenTabs() {
        String saved = L2Tool.getPrefs().get("open_tabs", "");
        for (String path : saved.split("\\|")) {
            if (!path.isEmpty() && new File(path).exists()) {
                openPackageTab(path);
            }
        }
    }

    /**
     * One property per export index, shared by every table cell that shows that export, so
     * recycled cells bind to it instead of receiving images directly. It is created from the cache
     * and filled in later if the cache got the image after it was created.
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

    /**
     * The flag keeps the group, all-groups and filter resets below from each triggering
     * rebuildGrid through their listeners.
     */
    private void clearBrowserUI() {
        suppressBrowserRebuild = true;
        stopTileAnimations();
        selectedTextures.clear();
        selectionAnchor = null;
        textureInfoProperty.set(null);
        tableItems.clear();
        // Bumping the generation makes pending thumbnail posts from the previous view drop their
        // results.
        thumbGeneration.incrementAndGet();
        // Fresh objects instead of clear(): allTextures and thumbCache may still be the previous
        // tab's own lists, which must stay intact for when that tab is shown again.
        allTextures = new ArrayList<>();
        thumbCache = new HashMap<>();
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

    /**
     * Called before the browser is cleared, because it reads the widgets. The selection is kept by
     * name since a rescan creates new objects.
     */
    private void saveTabState(PackageTab st) {
        st.group = groupsList.getSelectionModel().getSelectedItem();
        st.allGroups = allGroups.isSelected();
        st.filter = filterField.getText();
        MipMapInfo sel = textureInfoProperty.get();
        st.selectedName = sel == null ? null : sel.name;
    }

    /**
     * Aliases the tab's lists, so thumbnails loaded while the tab is mounted land in the tab's own
     * cache.
     */
    private void applyTabToUI(PackageTab st) {
        allTextures = st.textures;
        thumbCache = st.thumbs;
        suppressBrowserRebuild = true;
        // Case-insensitive set, so "UI" and "ui" become one entry, matching the case-insensitive
        // group filter in rebuildGrid.
        TreeSet<String> groups = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (MipMapInfo info : st.textures) {
            groups.add(groupOf(info));
        }
        groupsList.getItems().setAll(groups);
        // The stored group is restored when it still exists; otherwise the first group is chosen,
        // and an empty package selects nothing.
        if (st.group != null && groups.contains(st.group)) {
            groupsList.getSelectionModel().select(st.group);
        } else if (!groups.isEmpty()) {
            groupsList.getSelectionModel().select(0);
        }
        allGroups.setSelected(st.allGroups);
        filterField.setText(st.filter == null ? "" : st.filter);
        // Listeners are enabled again just before the single explicit rebuild.
        suppressBrowserRebuild = false;
        rebuildGrid();
        // The first texture with that full name is selected; a name that no longer exists leaves
        // the selection empty.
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

        // A stored folder that no longer exists is ignored, leaving the platform default.
        if (pkgInitialDirectory.get() != null) {
            File file = new File(pkgInitialDirectory.get());
            if (file.exists() && file.isDirectory()) {
                fileChooser.setInitialDirectory(file);
            }
        }

        File file = fileChooser.showOpenDialog(application.getStage());
        if (file != null) {
            // Setting the property persists the folder through its listener.
            pkgInitialDirectory.set(file.getParent());
            // open once to validate the package before opening a tab
            try (UnrealPackage pkgFile = new UnrealPackage(file, true)) {
                openPackageTab(file.getAbsolutePath());
            } catch (Exception e) {
                showError(e);
            }
        }
    }

    /**
     * Public entry for opening a path from outside the window; null or non-file paths are ignored
     * without a message.
     */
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

    /**
     * Decodes only the top mip of the export's raw data, by format; GFX and any other format end
     * in an IOException.
     */
    private static BufferedImage decodeFullImage(UnrealPackage utx, MipMapInfo info) throws Exception {
        byte[] raw = utx.getExportTable().get(info.exportIndex).getObjectRawData();
        switch (info.format) {
            case RGBA8: return TGA.createFromData(raw, info).getMipMaps()[0];
            case DXT1: case DXT3: case DXT5: return DDS.createFromData(raw, info).getMipMaps()[0];
            case G16: return G16.createFromData(raw, info).getMipMaps()[0];
            case P8: return P8.createFromData(raw, info).getMipMaps()[0];
        }
        throw new IOException("Unsupported format " + info.format);
    }

    // =====================================================================
    // Export menu
    // =====================================================================

    @FXML
    private void exportResource() {
        // Exports from the working copy, so unsaved edits are included in the file written.
        if (pkgPathProperty.get() == null || textureInfoProperty.get() == null)
            return;
        try (UnrealPackage upk = new UnrealPackage(new File(pkgPathProperty.get()), true)) {
            MipMapInfo info = textureInfoProperty.get();
            FileChooser fc = new FileChooser();
            fc.setTitle(tr("chooser.save") + " " + formatDisplay(info.format));
            // Without a stored export folder, the package folder is used as the starting point.
            if (exportInitialDirectory.getValue() == null)
                exportInitialDirectory.setValue(pkgInitialDirectory.get());
            // One filter per format; the first filter's pattern also supplies the default
            // extension.
            switch (info.format) {
                case RGBA8:
                    fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("32-bit Targa", "*.tga"));
                    break;
                case DXT1:
                case DXT3:
                case DXT5:
                    fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Direct Draw Surface", "*.dds"));
                    break;
                case G16:
                    fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("16-bit Grayscale BMP", "*.bmp"));
                    break;
                case P8:
                    fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("8-bit Palettized BMP", "*.bmp"));
                    break;
                case GFX:
                    fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Scaleform GFx", "*.gfx"));
                    break;
            }
            File dir = new File(exportInitialDirectory.get());
            if (dir.exists() && dir.isDirectory())
                fc.setInitialDirectory(dir);
            // e.g. "UI.Icons.Ok" gives "Ok", and with the "*.tga" filter the suggested name is
            // "Ok.tga" (the pattern without its first two characters).
            String exportName = info.name.substring(info.name.lastIndexOf('.') + 1);
            fc.setInitialFileName(exportName + "." + fc.getExtensionFilters().get(0).getExtensions().get(0).substring(2));

            File file = fc.showSaveDialog(application.getStage());
            if (file == null)
                return;
            exportInitialDirectory.setValue(file.getParent());

            // Raw data is read only after the user has picked a file.
            UnrealPackage.ExportEntry resource = upk.getExportTable().get(info.exportIndex);
            byte[] raw = resource.getObjectRawData();
            switch (info.format) {
                case RGBA8:
                    TGA.createFromData(raw, info)
                            .write(file);
                    break;
                case DXT1:
                case DXT3:
                case DXT5:
                    DDS.createFromData(raw, info)
                            .write(file);
                    break;
                case G16:
                    G16.createFromData(raw, info)
                            .write(file);
                    break;
                case P8:
                    P8.createFromData(raw, info)
                            .write(file);
                    break;
                case GFX:
                    GFX.createFromData(raw, info)
                            .write(file);
                    break;
            }
        } catch (Exception e) {
            showError(e);
        }
    }

    // =====================================================================
    // Texture browser
    // =====================================================================

    /** Group key of a texture; the "(no group)" group for ungrouped ones. */
    private static String groupOf(MipMapInfo info) {
        return info.group == null ? NO_GROUP : info.group;
    }

    /**
     * GFX and any other unlisted format fall to the default and show the enum name.
     */
    private static String formatDisplay(Resource.Format f) {
        switch (f) {
            case RGBA8: return "RGBA8 (TGA)";
            case DXT1:  return "DXT1 (DDS)";
            case DXT3:  return "DXT3 (DDS)";
            case DXT5:  return "DXT5 (DDS)";
            case G16:   return "G16 (BMP)";
            case P8:    return "P8 (BMP)";
            default:    return String.valueOf(f);
        }
    }

    /** Rebuild the thumbnail grid for the current group + filter. */

    private void rebuildGrid() {
        // Skipped while applyTabToUI or clearBrowserUI is resetting several controls at once.
        if (suppressBrowserRebuild) return;
        // Animations are stopped before the tiles are removed, so no timeline keeps updating views
        // that are gone, and table thumbnails get their first frame back.
        stopTileAnimations();
        texturesGrid.getChildren().clear();
        tileByInfo.clear();
        thumbViews.clear();
        // Invalidates thumbnail loads started by earlier rebuilds.
        thumbGeneration.incrementAndGet();
        String group = groupsList.getSelectionModel().getSelectedItem();
        boolean all = allGroups.isSelected();
        // Matching is a case-insensitive substring test on the full name, group included, so
        // "icons.ok" finds "UI.Icons.Ok".
        String filter = filterField.getText() == null ? "" : filterField.getText().trim().toLowerCase();
        boolean grouped = groupAnimsBtn.isSelected();
        // Chains are computed only with grouping on; otherwise the empty map leaves every texture
        // visible.
        Map<Integer, List<MipMapInfo>> animChains = grouped ? buildAnimChains() : Collections.emptyMap();

        List<MipMapInfo> shown = new ArrayList<>();
        for (MipMapInfo info : allTextures) {
            // With All groups off, only the selected group is shown; when no group is selected,
            // the NO_GROUP textures are shown.
            if (!all && !groupOf(info).equalsIgnoreCase(group == null ? NO_GROUP : group))
                continue;
            if (!filter.isEmpty() && !info.name.toLowerCase().contains(filter))
                continue;
            // Group animations: show only the first frame of each animation.
            if (grouped) {
                List<MipMapInfo> chain = animChains.get(info.exportIndex);
                // Identity test against the chain's first element, so a single tile stands for the
                // whole animation.
                if (chain != null && chain.get(0) != info)
                    continue;
            }
            shown.add(info);
        }
        // Recorded for range selection and Select All, which work in on-screen order.
        shownOrder = shown;

        boolean tiles = tilesMode;
        gridScroll.setVisible(tiles);
        texturesTable.setVisible(!tiles);

        // Tile mode builds nodes and empties the table; table mode only hands the list to the
        // TableView, which creates rows as needed.
        if (tiles) {
            tableItems.clear();
            for (MipMapInfo info : shown) {
                Node tile = createTile(info);
                tileByInfo.put(info, tile);
                texturesGrid.getChildren().add(tile);
            }
        } else {
            tableItems.setAll(shown);
        }
        // e.g. "12 / 340": shown textures against all textures of the tab; blank when the tab has
        // none.
        shownCount.setText(allTextures.isEmpty() ? "" : shown.size() + " / " + allTextures.size());
        updateTileSelection();

        // With grouped animations, the frames of each shown animation are
        // loaded too and its playback is started.
        List<MipMapInfo> toLoad = shown;
        if (grouped && !animChains.isEmpty()) {
            // Shown textures come first in the set and the extra frames after them, so visible
            // thumbnails load before hidden frames.
            LinkedHashSet<MipMapInfo> withFrames = new LinkedHashSet<>(shown);
            for (MipMapInfo info : shown) {
                List<MipMapInfo> chain = animChains.get(info.exportIndex);
                if (chain != null && chain.get(0) == info) {
                    withFrames.addAll(chain); // frame thumbnails for the animation
                    // Started before the thumbnails load; frames without a cached thumbnail are
                    // passed over until it arrives.
                    if (tiles) startTileAnimation(info, chain); else startTableAnimation(info, chain);
                }
            }
            toLoad = new ArrayList<>(withFrames);
        }
        // Only textures without a cached thumbnail are decoded.
        loadThumbnails(toLoad);
    }

    /**
     * Maps the export index of every frame of an animation chain (2+ frames)
     * to that chain. AnimNext holds an object reference, exportIndex + 1.
     */
    private Map<Integer, List<MipMapInfo>> buildAnimChains() {
        // The object reference of an export is its index plus one; e.g. the texture at index 4 is
        // reached through AnimNext 5.
        Map<Integer, MipMapInfo> byRef = new HashMap<>();
        for (MipMapInfo info : allTextures)
            byRef.put(info.exportIndex + 1, info);

        // Reverse links. putIfAbsent keeps the first texture, in list order, that points at a
        // given target.
        Map<Integer, MipMapInfo> pred = new HashMap<>(); // next-ref -> texture
        for (MipMapInfo info : allTextures) {
            if (info.animNext > 0 && byRef.containsKey(info.animNext))
                pred.putIfAbsent(info.animNext, info);
        }

        Map<Integer, List<MipMapInfo>> frameToChain = new HashMap<>();
        Set<Integer> assigned = new HashSet<>();
        for (MipMapInfo start : allTextures) {
            int ref = start.exportIndex + 1;
            // A texture belongs to a chain when it points at a listed texture or a listed texture
            // points at it; one already placed in a chain is skipped.
            boolean linked = (start.animNext > 0 && byRef.containsKey(start.animNext)) || pred.containsKey(ref);
            if (!linked || assigned.contains(ref))
                continue;
            // Walk back to the chain head (cycle-safe)
            MipMapInfo head = start;
            // Records visited references, so a looping animation ends the backward walk.
            Set<Integer> back = new HashSet<>();
            back.add(head.exportIndex + 1);
            MipMapInfo p;
            // Example loop A→B→C→A starting at B: the walk moves to A, then to C, then stops
            // because B was visited, so C becomes the head and the forward walk yields [C, A, B].
            while (pred.containsKey(head.exportIndex + 1) && back.add((p = pred.get(head.exportIndex + 1)).exportIndex + 1))
                head = p;
            // Walk the chain forward from the head
            List<MipMapInfo> chain = new ArrayList<>();
            Set<Integer> seen = new HashSet<>();
            MipMapInfo cur = head;
            // Stops at a repeated frame or at an AnimNext pointing outside the listed textures,
            // where byRef has no entry.
            while (cur != null && seen.add(cur.exportIndex + 1)) {
                chain.add(cur);
                assigned.add(cur.exportIndex + 1);
                cur = cur.animNext > 0 ? byRef.get(cur.animNext) : null;
            }
            // Lone frames are not chains. Every frame of a chain maps to the same list object,
            // which the identity checks in rebuildGrid rely on.
            if (chain.size() >= 2)
                for (MipMapInfo f : chain)
                    frameToChain.put(f.exportIndex, chain);
        }
        return frameToChain;
    }

    /**
     * Tile animation: flips the tile's frames at 8 fps.
     */
    private void startTileAnimation(MipMapInfo head, List<MipMapInfo> chain) {
        // GFX tiles have no ImageView, so nothing starts for them.
        ImageView iv = thumbViews.get(head);
        if (iv == null)
            return;
        // One-element array so the key-frame handler can keep the frame position between calls.
        int[] index = {0};
        // One step every 125 ms, i.e. 8 frames per second.
        Timeline timeline = new Timeline(new KeyFrame(Duration.millis(125), event -> advanceTileFrame(chain, index, iv, event)));
        timeline.setCycleCount(Animation.INDEFINITE);
        timeline.play();
        tileAnimations.add(timeline);
    }

    /**
     * Table animation: swaps the row's thumbnail property at 8 fps.
     * Reset restores the first frame.
     */
    private void startTableAnimation(MipMapInfo head, List<MipMapInfo> chain) {
        // Animates the shared per-export property, so whichever cell currently shows the head row
        // plays the frames.
        SimpleObjectProperty<Image> prop = thumbProperty(head.exportIndex);
        int[] index = {0};
        Timeline timeline = new Timeline(new KeyFrame(Duration.millis(125), event -> advanceTableFrame(chain, index, prop, event)));
        timeline.setCycleCount(Animation.INDEFINITE);
        timeline.play();
        tileAnimations.add(timeline);
        // The reset puts the head's own thumbnail back when animations stop.
        animationResets.add(() -> {
            Image img = thumbCache.get(head.exportIndex);
            if (img != null)
                prop.set(img);
        });
    }

    /**
     * Stops tile animations and resets table thumbnails to the first frame.
     */
    private void stopTileAnimations() {
        // Timelines are stopped first, then the table resets run, then both lists are emptied.
        for (Timeline timeline : tileAnimations)
            timeline.stop();
        tileAnimations.clear();
        for (Runnable reset : animationResets)
            reset.run();
        animationResets.clear();
    }

    /**
     * "Group animations" toggle.
     */
    @FXML
    private void toggleGroupAnims() {
        // Saved before rebuilding so the choice survives a restart.
        L2Tool.getPrefs().put("group_animations", groupAnimsBtn.isSelected() ? "1" : "0");
        rebuildGrid();
    }

    /**
     * Numeric 4-digit frame suffix of an animation frame name ("X64_0004" -> 4), -1 otherwise.
     */
    private static int animFrameIndex(String name) {
        // Accepts exactly four digits after the last underscore. Examples: "Fx.Fire_0012" → 12,
        // "Fx.Fire_12" → -1 (wrong length), "Fx.Fire_12a4" → -1, "_0001" → -1 because the
        // underscore must not be the first character.
        int us = name.lastIndexOf('_');
        if (us <= 0 || name.length() - us != 5)
            return -1;
        int value = 0;
        for (int i = us + 1; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < '0' || c > '9')
                return -1;
            value = value * 10 + (c - '0');
        }
        return value;
    }

    /**
     * Animation family base name: the part before the last '_' ("X64_0004" -> "X64").
     */
    private static String animBaseName(String name) {
        // Callers check animFrameIndex first, so an underscore is present. The group stays in the
        // result, e.g. "Fx.Fire_0012" → "Fx.Fire", so frames from different groups never share a
        // base.
        return name.substring(0, name.lastIndexOf('_'));
    }

    // =====================================================================
    // Theme
    // =====================================================================

    private void initTheme() {
        // A stored choice wins; without one, the system theme is detected.
        String pref = L2Tool.getPrefs().get("theme", null);
        darkTheme = pref != null ? "dark".equals(pref) : isSystemDark();
        updateBrowserColors();
        updateThemeButton();
        // The stylesheet can be applied only once the browser is in a scene; the same listener
        // registers the keyboard shortcuts.
        gridScroll.sceneProperty().addListener(this::onSceneChanged);
    }

    @FXML
    private void toggleTheme() {
        darkTheme = !darkTheme;
        // Saved before the UI is restyled.
        L2Tool.getPrefs().put("theme", darkTheme ? "dark" : "light");
        updateThemeButton();
        // applyTheme rebuilds the grid because tiles carry inline styles chosen from the theme
        // when they were created.
        applyTheme();
    }

    /** Sun glyph in the dark theme, moon glyph in the light one. */
    private void updateThemeButton() {
        // Shows the glyph of the theme a click would switch to.
        themeBtn.setText(darkTheme ? "\u2600" : "\u263e");
        themeBtn.setTooltip(tip(darkTheme ? tr("tooltip.themeDark") : tr("tooltip.themeLight")));
    }

    // =====================================================================
    // Saving
    // =====================================================================

    /** Floppy disk icon. */
    private static Node createSaveIcon() {
        SVGPath icon = new SVGPath();
        // Outer disk outline with two inner rectangles on a 13x13 box; the even-odd rule turns the
        // inner rectangles into holes.
        icon.setContent("M0 0 H10 L13 3 V13 H0 Z M3 1 H9 V5 H3 Z M2 8 H11 V12 H2 Z");
        icon.setFillRule(FillRule.EVEN_ODD);
        icon.getStyleClass().add("tool-icon");
        return icon;
    }

    /** Floppy disk icon with a pencil. */
    private static Node createSaveAsIcon() {
        SVGPath pencil = new SVGPath();
        // Pencil drawn over the lower right of the disk. It is grouped with a new disk node
        // because a node can have only one parent.
        pencil.setContent("M7.2 11.4 L10.4 8.2 L11.8 9.6 L8.6 12.8 Z M5.9 13 L7.2 11.4 L8.6 12.8 Z");
        pencil.getStyleClass().add("tool-icon");
        return new Group(createSaveIcon(), pencil);
    }

    @FXML
    private void savePackage() {
        // Save for the current tab, from the toolbar button and from Ctrl+S.
        savePackage(currentTab);
    }

    /**
     * Writes the working copy over the original file when it has changes
     * or when its encryption setting differs from the original's.
     */
    private void savePackage(PackageTab tab) {
        if (tab == null)
            return;
        boolean encrypt121 = tab.saveEncrypted;
        // Example: a file read with cryptVer 0 and saveEncrypted switched on gives true, so Save
        // writes even with no edits.
        boolean changesCrypt = (tab.cryptVer == 121) != encrypt121;
        if (!tab.dirty && !changesCrypt)
            return;
        try {
            // Compaction runs before encryption or decryption, so it always works on the layout
            // produced by the edits.
            if (tab.hadDeletions)
                PackageEditor.compactPackage(tab.workFile);
            // Encryption uses the package's file name. The working file is rewritten in place
            // either way.
            if (encrypt121)
                PackageEditor.encryptToVer121(tab.workFile, tab.workFile, new File(tab.path).getName());
            else
                PackageEditor.decrypt(tab.workFile, tab.workFile);
            // Overwrites the package file; the working file stays in the saved encoding, which
            // cryptVer now records.
            Files.copy(tab.workFile.toPath(), new File(tab.path).toPath(), StandardCopyOption.REPLACE_EXISTING);
            tab.cryptVer = encrypt121 ? 121 : 0;
        } catch (Exception e) {
            showError(e);
            return;
        }
        // Flags are reset only when every step succeeded; after a failure the tab stays dirty and
        // Save stays enabled.
        tab.hadDeletions = false;
        tab.dirty = false;
        updateTabStatus(tab);
        updateSaveButton();
    }

    /**
     * Renames the package file and its working copy; returns false when
     * cancelled or failed.
     */
    private boolean renamePackage(PackageTab tab, String newFileName) {
        // Renames within the package's own folder; the settings dialog never calls this for names
        // that differ only in case.
        File oldFile = new File(tab.path);
        File newFile = new File(oldFile.getParentFile(), newFileName);
        // The same path means nothing to do and counts as success.
        if (newFile.equals(oldFile))
            return true;
        if (newFile.exists()) {
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, trf("msg.replace", newFileName), ButtonType.YES, ButtonType.NO);
            confirm.setTitle(tr("title.pkgSettings"));
            confirm.setHeaderText(null);
            styleDialog(confirm);
            Optional<ButtonType> answer = confirm.showAndWait();
            if (!answer.isPresent() || answer.get() != ButtonType.YES)
                return false;
        }
        try {
            // The new working copy is created in the same temp folder under the new name.
            File newWork = new File(tab.workFile.getParentFile(), newFileName);
            // Ver121 encryption depends on the file name, so the copy is re-encrypted.
            if (tab.cryptVer == 121)
                PackageEditor.encryptToVer121(tab.workFile, newWork, newFileName);
            else
                Files.copy(tab.workFile.toPath(), newWork.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // A missing original is not an error; only the working copy and tab are renamed. An
            // original whose own header is Ver121 is re-encrypted for its new name, whatever state
            // the working copy is in.
            if (oldFile.exists() && PackageEditor.cryptVersion(oldFile) == 121) {
                PackageEditor.encryptToVer121(oldFile, newFile, newFileName);
                Files.delete(oldFile.toPath());
            } else if (oldFile.exists())
                Files.move(oldFile.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The old working copy is deleted only after the new one is in place, and deleteOnExit
            // is registered for the new one.
            File oldWork = tab.workFile;
            tab.workFile = newWork;
            newWork.deleteOnExit();
            if (!oldWork.equals(newWork))
                oldWork.delete();
            // Path, tab text, tooltip, the current path property and the open-tabs preference are
            // all updated so they agree on the new name.
            tab.path = newFile.getPath();
            if (tab.uiTab != null) {
                tab.uiTab.setText(newFileName);
                tab.uiTab.setTooltip(tip(tab.path));
            }
            if (tab == currentTab)
                pkgPathProperty.setValue(tab.workFile.getAbsolutePath());
            updateOpenTabsPref();
            return true;
        } catch (Exception e) {
            showError(e);
            return false;
        }
    }

    /**
     * Package settings dialog: file name, package format and encryption on save.
     */
    @FXML
    private void showPackageSettings() {
        // Version and license come from the working copy, which already reflects any earlier
        // conversion.
        PackageTab tab = currentTab;
        if (tab == null)
            return;
        int version;
        int license;
        try (UnrealPackage up = new UnrealPackage(tab.workFile, true)) {
            version = up.getVersion();
            license = up.getLicense();
        } catch (Exception e) {
            showError(e);
            return;
        }

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(tr("title.pkgSettings"));
        dialog.setHeaderText(new File(tab.path).getName() + "  (" + tr("word.version") + " " + version + ", "
                + tr("word.license") + " " + license + ")");
        GridPane grid = new GridPane();
        grid.setHgap(5);
        grid.setVgap(8);
        grid.setPadding(new Insets(10));
        ComboBox<String> formatCombo = new ComboBox<>(FXCollections.observableArrayList(tr("format.old"), tr("format.new")));
        // A license above 10 preselects the second ("new") format entry.
        int formatInitial = license > 10 ? 1 : 0;
        formatCombo.getSelectionModel().select(formatInitial);
        formatCombo.setMaxWidth(Double.MAX_VALUE);
        CheckBox cryptBox = new CheckBox(tr("check.saveEncrypted"));
        cryptBox.setSelected(tab.saveEncrypted);
        TextField nameField = new TextField(new File(tab.path).getName());
        nameField.setPrefColumnCount(28);
        grid.add(new Label(tr("label.name")), 0, 0);
        grid.add(nameField, 1, 0);
        grid.add(new Label(tr("label.format")), 0, 1);
        grid.add(formatCombo, 1, 1);
        grid.add(cryptBox, 0, 2, 2, 1);
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        styleDialog(dialog);

        Optional<ButtonType> result = dialog.showAndWait();
        if (!result.isPresent() || result.get() != ButtonType.OK)
            return;
        // An empty name field keeps the current name; a declined or failed rename stops before any
        // other setting is applied.
        String newName = nameField.getText().trim();
        if (!newName.isEmpty() && !newName.equalsIgnoreCase(new File(tab.path).getName())
                && !renamePackage(tab, newName))
            return;
        // Only the flag changes here; the encryption itself happens at the next save, which this
        // enables.
        if (cryptBox.isSelected() != tab.saveEncrypted) {
            tab.saveEncrypted = cryptBox.isSelected();
            updateSaveButton();
        }
        int formatSelected = formatCombo.getSelectionModel().getSelectedIndex();
        // Conversion runs only when the format changed. It runs in the background after an undo
        // snapshot, and the tab reloads when it finishes.
        if (formatSelected != formatInitial) {
            // New format: version 133, license 40; old format: version 118, license 0.
            int newVersion = formatSelected == 1 ? 133 : 118;
            int newLicense = formatSelected == 1 ? 40 : 0;
            snapshotForUndo();
            progress.setProgress(-1);
            progress.setVisible(true);
            ForkJoinPool.commonPool().execute(() -> {
                try {
                    PackageEditor.convertFormat(tab.workFile, newVersion, newLicense);
                    Platform.runLater(() -> {
                        progress.setVisible(false);
                        markDirty();
                        reloadPackage();
                    });
                } catch (Exception e1) {
                    Platform.runLater(() -> {
                        progress.setVisible(false);
                        showError(e1);
                    });
                }
            });
        }
    }

    @FXML
    private void saveAsPackage() {
        saveAsPackage(currentTab);
    }

    private void saveAsPackage(PackageTab tab) {
        if (tab == null) return;

        int version;
        int license;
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
        // "..." opens a folder chooser that starts from the field's current text.
        browseBtn.setOnAction(e -> chooseDirectory(pathField, dialog, e));
        HBox pathBox = new HBox(5, pathField, browseBtn);
        HBox.setHgrow(pathField, Priority.ALWAYS);
        ComboBox<String> formatCombo = new ComboBox<>(
                FXCollections.observableArrayList(tr("format.old"), tr("format.new")));
        // Same format preselection rule as the settings dialog.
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
        // An empty name or folder ends the command without a message.
        if (newName.isEmpty() || dirText.isEmpty()) return;
        File destDir = new File(dirText);
        File destFile = new File(destDir, newName);
        // Overwriting some other existing file needs confirmation; saving over the tab's own
        // package file does not.
        if (destFile.exists() && !destFile.equals(new File(tab.path))) {
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, trf("msg.replace", newName), ButtonType.YES, ButtonType.NO);
            confirm.setTitle(tr("title.saveAs"));
            confirm.setHeaderText(null);
            styleDialog(confirm);
            Optional<ButtonType> ow = confirm.showAndWait();
            if (!ow.isPresent() || ow.get() != ButtonType.YES) return;
        }

        // Captured as finals for the background task, which must not read the dialog controls.
        final boolean encrypt = cryptBox.isSelected();
        final int formatSelected = formatCombo.getSelectionModel().getSelectedIndex();
        final boolean convert = formatSelected != formatInitial;
        final int newVersion = formatSelected == 1 ? 133 : 118;
        final int newLicense = formatSelected == 1 ? 40 : 0;

        progress.setProgress(-1);
        progress.setVisible(true);
        ForkJoinPool.commonPool().execute(() -> {
            try {
                File workDir = tab.workFile.getParentFile();
                // All steps run on a temp copy in a folder beside the work file, so a failure leaves
                // the tab's work file and destination as they were. The copy keeps the new name,
                // which gives the package name written by the format conversion.
                File tmp = new File(Files.createTempDirectory(workDir.toPath(), "saveas").toFile(), newName);

                // Always decrypted first so conversion and compaction work on plain data;
                // encryption, when chosen, is the last step.
                PackageEditor.decrypt(tab.workFile, tmp);
                if (convert) PackageEditor.convertFormat(tmp, newVersion, newLicense);
                if (tab.hadDeletions) PackageEditor.compactPackage(tmp);
                if (encrypt) {
                    PackageEditor.encryptToVer121(tmp, tmp, newName);
                }
                if (!destDir.isDirectory()) destDir.mkdirs();
                // The destination is written before the temp copy becomes the new working file, so
                // a failed copy leaves the tab on its old working file.
                Files.copy(tmp.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

                File newWork = new File(workDir, newName);
                Files.move(tmp.toPath(), newWork.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // Removes the saveas folder, which is now empty.
                tmp.getParentFile().delete();

                Platform.runLater(() -> {
                    progress.setVisible(false);

                    File oldWork = tab.workFile;
                    tab.workFile = newWork;
                    newWork.deleteOnExit();
                    if (!oldWork.equals(newWork)) oldWork.delete();

                    // The undo history belongs to the old file, so its snapshots are deleted.
                    for (File f : tab.undoFiles) f.delete();
                    for (File f : tab.redoFiles) f.delete();
                    tab.undoFiles.clear();
                    tab.redoFiles.clear();
                    tab.path = destFile.getPath();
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
                        // Reloaded only after a conversion; otherwise the model already matches
                        // the new file.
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
        // Null when the running jar's manifest has no implementation version; the title then shows
        // no version.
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
        site.setOnAction(this::openProjectSite);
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
        // Acts on whichever tab is current when called. The marker and tooltip update only on the
        // first change; the save button is refreshed every time.
        PackageTab tab = currentTab;
        if (tab != null && !tab.dirty) {
            tab.dirty = true;
            updateTabStatus(tab);
        }
        updateSaveButton();
    }

    private void updateTabStatus(PackageTab tab) {
        if (tab.uiTab == null) return;
        // Red marker for unsaved changes, blue otherwise.
        if (tab.uiTab.getGraphic() instanceof Circle) {
            ((Circle) tab.uiTab.getGraphic()).setFill(Color.web(tab.dirty ? "#d9534f" : "#3a7bd5"));
        }
        // Removed first so that repeated calls never add the class twice.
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
            // Same rule as savePackage: Save is enabled by edits or by a pending encryption
            // change.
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
        // Inline styles override the stylesheets for the browser background and the workspace
        // border.
        String bg = darkTheme ? "#262626" : "#ffffff";
        gridScroll.setStyle("-fx-background: " + bg + "; -fx-background-color: " + bg + ";");
        texturesGrid.setStyle("-fx-background-color: " + bg + ";");
        String border = darkTheme ? "#50555a" : "#b8b8b8";
        workspace.setStyle("-fx-border-color: " + border + "; -fx-border-width: 0 1 1 1;");
        // Insets of 33 px start the band below the 30 px tab headers; with no tabs the style is
        // cleared.
        tabBar.setStyle(packageTabs.getTabs().isEmpty() ? "" : "-fx-background-color: " + border + "; -fx-background-insets: 33 0 0 0;");
    }

    private static String tileStyle() {
        return darkTheme ? TILE_STYLE_DARK : TILE_STYLE_LIGHT;
    }

    private static boolean isBadSize(MipMapInfo info) {
        // A side is good when exactly one bit is set. Examples: 256x128 passes; 250x128 and 0x64
        // are bad (250 has several bits set, 0 has none). GFX is never flagged.
        return info.format != Resource.Format.GFX
                && (Integer.bitCount(info.width) != 1 || Integer.bitCount(info.height) != 1);
    }

    private static String tileStyleFor(MipMapInfo info, boolean selected) {
        boolean bad = isBadSize(info);
        // The selection color wins the background, but a bad size keeps a red border even when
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
        // The base sheet is added once; the dark sheet is removed and then re-added only for the
        // dark theme, so toggling never stacks copies.
        if (!scene.getStylesheets().contains(BASE_CSS)) {
            scene.getStylesheets().add(BASE_CSS);
        }
        scene.getStylesheets().remove(DARK_CSS);
        if (darkTheme) {
            scene.getStylesheets().add(DARK_CSS);
        }
    }

    private static Image loadAppIcon() {
        try {
            // Any failure to load gives null, and callers then skip setting an icon.
            return new Image(Controller.class.getResourceAsStream("L2Tool.png"));
        } catch (Exception e) {
            return null;
        }
    }

    private static void styleDialog(Dialog<?> dialog) {
        // Dialog panes keep their own stylesheet list, so the dark sheet has to be added per
        // dialog.
        if (darkTheme) {
            dialog.getDialogPane().getStylesheets().add(DARK_CSS);
        }
        if (APP_ICON != null) {
            // Applied when the dialog is showing because its window exists only then.
            dialog.setOnShowing(e -> applyAppIcon(dialog, e));
        }
    }

    private static Tooltip tip(String text) {
        Tooltip t = new Tooltip(text);
        // Every tooltip created here appears after 300 ms.
        t.setShowDelay(Duration.millis(300));
        return t;
    }

    private static void tuneTooltips(Node node) {
        if (node instanceof Control) {
            // Only tooltips set on Controls are reached; ones installed with Tooltip.install on
            // other nodes keep their own delay.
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
            // Runs reg synchronously, blocking the caller until its output is read. Any failure,
            // including a missing command or value, returns false and so selects the light theme.
            Process p = Runtime.getRuntime().exec(new String[]{"reg", "query",
                    "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize",
                    "/v", "AppsUseLightTheme"});
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = r.readLine()) != null) {
                    if (line.contains("AppsUseLightTheme")) {
                        // A line such as "AppsUseLightTheme REG_DWORD 0x0" ends in 0x0, which
                        // means dark.
                        return line.trim().endsWith("0x0");
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private void initModeToggle() {
        // Any stored value other than "table" means tiles.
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
        // The whole row object is the cell value, so the preview cell can see the format and
        // export index.
        colPrev.setCellValueFactory(Controller::objectCellValue);
        colPrev.setCellFactory(this::createPreviewCell);
        colPrev.setPrefWidth(56);
        colPrev.setSortable(false);

        TableColumn<MipMapInfo, String> colName = new TableColumn<>(tr("col.name"));
        colName.setCellValueFactory(Controller::nameCellValue);
        colName.setPrefWidth(260);

        TableColumn<MipMapInfo, String> colGroup = new TableColumn<>(tr("col.group"));
        colGroup.setCellValueFactory(Controller::groupCellValue);
        colGroup.setPrefWidth(200);

        TableColumn<MipMapInfo, String> colFormat = new TableColumn<>(tr("col.format"));
        colFormat.setCellValueFactory(Controller::formatCellValue);
        colFormat.setPrefWidth(70);

        TableColumn<MipMapInfo, String> colType = new TableColumn<>(tr("col.type"));
        colType.setCellValueFactory(Controller::extCellValue);
        colType.setPrefWidth(60);

        TableColumn<MipMapInfo, String> colSize = new TableColumn<>(tr("col.size"));
        colSize.setCellValueFactory(Controller::sizeCellValue);
        colSize.setPrefWidth(80);

        TableColumn<MipMapInfo, String> colMips = new TableColumn<>(tr("col.mips"));
        colMips.setCellValueFactory(Controller::offsetsCellValue);
        colMips.setPrefWidth(70);

        texturesTable.getColumns().setAll(Arrays.asList(colPrev, colName, colGroup, colFormat, colType, colSize, colMips));
        texturesTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // Mirrors the table into selectedTextures. The primary becomes the table's selected item,
        // and it becomes null only when nothing remains selected.
        texturesTable.getSelectionModel().getSelectedItems().addListener((ListChangeListener.Change<? extends MipMapInfo> c) -> {
            if (syncingSelection) return;
            syncingSelection = true;
            selectedTextures.clear();
            // Replaces the set with the table's current selection, in the table's order.
            selectedTextures.addAll(texturesTable.getSelectionModel().getSelectedItems());
            MipMapInfo primary = texturesTable.getSelectionModel().getSelectedItem();
            if (primary != null) textureInfoProperty.set(primary);
            else if (selectedTextures.isEmpty()) textureInfoProperty.set(null);
            syncingSelection = false;
        });

        texturesTable.setRowFactory(this::createTableRow);

        texturesTable.setOnContextMenuRequested(this::onTableContextMenu);
    }

    private Node createTile(MipMapInfo info) {
        StackPane imgPane = new StackPane();
        imgPane.setMinSize(THUMB_SIZE, THUMB_SIZE);
        imgPane.setPrefSize(THUMB_SIZE, THUMB_SIZE);
        imgPane.setMaxSize(THUMB_SIZE, THUMB_SIZE);

        // GFX tiles get a label instead of an image, so they never enter thumbViews.
        if (info.format == Resource.Format.GFX) {
            Label gfx = new Label("GFX");
            gfx.setStyle("-fx-text-fill: #808080; -fx-font-size: 24; -fx-font-weight: bold;");
            imgPane.getChildren().add(gfx);
        } else {
            ImageView iv = new ImageView();
            iv.setFitWidth(THUMB_SIZE);
            iv.setFitHeight(THUMB_SIZE);
            iv.setPreserveRatio(true);
            iv.setSmooth(true);

            // A thumbnail cached during an earlier view or tab visit is shown at once.
            Image cached = thumbCache.get(info.exportIndex);
            if (cached != null) {
                iv.setImage(cached);
            }
            imgPane.getChildren().add(iv);
            thumbViews.put(info, iv);
            Node grid = split9Overlay(info, THUMB_SIZE);
            if (grid != null) imgPane.getChildren().add(grid);
        }

        // The tile shows the short name; the tooltip carries the full one.
        Label name = new Label(info.name.substring(info.name.lastIndexOf('.') + 1));
        name.setStyle("-fx-text-fill: " + (darkTheme ? "white" : "#202020") + "; -fx-font-size: 11;");
        name.setMaxWidth(THUMB_SIZE);

        Label desc = new Label(info.format == Resource.Format.GFX ? "[GFX]" : "[" + formatDisplay(info.format) + "] " + info.width + "x" + info.height);
        desc.setStyle("-fx-text-fill: " + (darkTheme ? "#a0a0a0" : "#707070") + "; -fx-font-size: 10;");

        VBox tile = new VBox(2, imgPane, name, desc);
        tile.setPadding(new Insets(3));
        tile.setAlignment(Pos.TOP_CENTER);
        // Created unselected; updateTileSelection restyles the tiles once the grid is built.
        tile.setStyle(tileStyleFor(info, false));

        Tooltip tt = tip(info.name + (info.format == Resource.Format.GFX ? " [GFX]" : " [" + formatDisplay(info.format) + "] " + info.width + "x" + info.height));
        // A bad size adds a red warning under the tooltip text.
        if (isBadSize(info)) {
            Label warn = new Label(trf("msg.badSize", info.width + "x" + info.height));
            warn.setStyle("-fx-text-fill: #ff6b6b; -fx-font-weight: bold;");
            warn.setWrapText(true);
            tt.setGraphic(warn);
            tt.setContentDisplay(ContentDisplay.BOTTOM);
        }
        Tooltip.install(tile, tt);

        // Handlers route to the click, context-menu and drag methods with this texture bound.
        tile.setOnMouseClicked((MouseEvent event) -> onTileMouseClicked(info, event));
        tile.setOnContextMenuRequested((ContextMenuEvent event) -> onTileContextMenu(info, tile, event));
        tile.setOnDragDetected((MouseEvent event) -> onTileDragDetected(info, tile, event));

        return tile;
    }

    private static Node split9Overlay(MipMapInfo info, double fitSize) {
        if (!info.split9 || info.width <= 0 || info.height <= 0 || info.split9X == null || info.split9Y == null) return null;
        // Scaled like the ImageView with its ratio kept. Example: 256x128 in a 128 box gives a
        // 128x64 canvas, and a split at x = 64 is drawn at round(128·64/256) + 0.5 = 32.5.
        double maxDim = Math.max(info.width, info.height);
        double dispW = fitSize * info.width / maxDim;
        double dispH = fitSize * info.height / maxDim;
        Canvas grid = new Canvas(dispW, dispH);
        GraphicsContext g = grid.getGraphicsContext2D();
        g.setStroke(Color.CYAN);
        g.setLineWidth(1);
        for (int v : info.split9X) {
            // Only splits strictly inside the texture are drawn.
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
        // Mouse-transparent so clicks reach the tile underneath.
        grid.setMouseTransparent(true);
        return grid;
    }

    private static boolean isImportableFile(File f) {
        String n = f.getName().toLowerCase();
        // A leading dot does not count as an extension: "a.PNG" is accepted, ".png" is not.
        int dot = n.lastIndexOf('.');
        return dot > 0 && IMPORT_EXTS.contains(n.substring(dot + 1));
    }

    private void installDropImport(Node target) {
        target.setOnDragOver((DragEvent event) -> {
            // Drops are offered only while a package is open and the drag carries files.
            if (pkgPathProperty.get() != null && event.getDragboard().hasFiles())
                event.acceptTransferModes(TransferMode.COPY);
            event.consume();
        });
        target.setOnDragDropped((DragEvent event) -> {
            List<File> importable = new ArrayList<>();
            for (File f : event.getDragboard().getFiles()) if (isImportableFile(f)) importable.add(f);
            // The drop is reported complete only when at least one file has an accepted extension.
            event.setDropCompleted(!importable.isEmpty());
            event.consume();
            // Run after the drop completes, so the import dialogs do not hold up the drag source.
            if (!importable.isEmpty()) Platform.runLater(() -> importFiles(importable));
        });
    }

    private List<File> dragExportFiles(MipMapInfo origin) {
        List<File> out = new ArrayList<>();
        String pkgPath = pkgPathProperty.get();
        if (pkgPath == null) return out;
        // Dragging a selected texture drags the whole selection; dragging an unselected one drags
        // only that texture.
        List<MipMapInfo> targets = selectedTextures.contains(origin)
                ? new ArrayList<>(selectedTextures) : Collections.singletonList(origin);
        try {
            // One folder is reused across drags, so files from earlier drags are overwritten by
            // name.
            File dir = new File(System.getProperty("java.io.tmpdir"), "l2tool_drag");
            dir.mkdirs();
            try (UnrealPackage utx = new UnrealPackage(new File(pkgPath), true)) {
                for (MipMapInfo t : targets) {
                    String shortName = t.name.substring(t.name.lastIndexOf('.') + 1);
                    // Files are named by short name in a shared temp folder; a second texture of
                    // the same short name in this drag is named by its full name instead.
                    File f = new File(dir, shortName + "." + extFor(t));
                    // Example: "A.Ok" and then "B.Ok" are written as "Ok.tga" and "B.Ok.tga".
                    if (out.contains(f)) f = new File(dir, t.name + "." + extFor(t));
                    exportOne(utx, t, f);
                    f.deleteOnExit();
                    out.add(f);
                }
            }
        } catch (Exception e) {
            showError(e);
            // Any failure empties the list, so no drag starts.
            out.clear();
        }
        return out;
    }

    private void initTileContextMenu() {
        MenuItem export = new MenuItem(tr("menu.export"));
        export.setOnAction((ActionEvent e) -> exportSelected());
        MenuItem rename = new MenuItem(tr("menu.rename"));
        rename.setOnAction((ActionEvent e) -> renameTexture(contextMenuTarget));
        MenuItem delete = new MenuItem(tr("menu.delete"));
        delete.setOnAction((ActionEvent e) -> deleteTexture());
        MenuItem properties = new MenuItem(tr("menu.properties"));
        properties.setOnAction((ActionEvent e) -> showPropertiesDialog(contextMenuTarget));
        MenuItem copyItem = new MenuItem(tr("menu.copy"));
        // Accelerators set here are shown in the menu; the keys themselves are handled in
        // onSceneKeyPressed.
        copyItem.setAccelerator(new KeyCodeCombination(KeyCode.C, KeyCombination.SHORTCUT_DOWN));
        copyItem.setOnAction((ActionEvent e) -> copySelectedTextures());
        MenuItem cutItem = new MenuItem(tr("menu.cut"));
        cutItem.setAccelerator(new KeyCodeCombination(KeyCode.X, KeyCombination.SHORTCUT_DOWN));
        cutItem.setOnAction((ActionEvent e) -> cutSelectedTextures());
        MenuItem copyParams = new MenuItem(tr("menu.copyParams"));
        copyParams.setAccelerator(new KeyCodeCombination(KeyCode.C, KeyCombination.SHORTCUT_DOWN, KeyCombination.SHIFT_DOWN));
        copyParams.setOnAction((ActionEvent e) -> copyTextureParams());
        MenuItem pasteParams = new MenuItem(tr("menu.pasteParams"));
        pasteParams.setAccelerator(new KeyCodeCombination(KeyCode.V, KeyCombination.SHORTCUT_DOWN, KeyCombination.SHIFT_DOWN));
        pasteParams.setOnAction((ActionEvent e) -> pasteTextureParams());
        MenuItem createAnim = new MenuItem(tr("menu.createAnim"));
        createAnim.setOnAction((ActionEvent e) -> createAnimationFromSelection());
        MenuItem openIn = new MenuItem(tr("menu.openIn"));
        openIn.setOnAction((ActionEvent e) -> openInExternal(contextMenuTarget));
        Menu compress = new Menu(tr("menu.compress"));
        // Labels and formats are paired by index.
        String[] targets = {"RGBA8 (TGA)", "DXT1", "DXT3", "DXT5", "P8 (BMP)"};
        Resource.Format[] formats = {Resource.Format.RGBA8, Resource.Format.DXT1, Resource.Format.DXT3, Resource.Format.DXT5, Resource.Format.P8};
        for (int i = 0; i < targets.length; i++) {
            final Resource.Format target = formats[i];
            MenuItem item = new MenuItem(targets[i]);
            item.setOnAction((ActionEvent e) -> compressSelected(target));
            compress.getItems().add(item);
        }
        MenuItem fixSize = new MenuItem(tr("menu.fixSize"));
        fixSize.setStyle("-fx-text-fill: #ff5555; -fx-font-weight: bold;");
        fixSize.setOnAction((ActionEvent e) -> fixTextureSize());
        // Delete also runs from Ctrl+D and from the Delete key.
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

        pasteItem = new MenuItem(tr("menu.paste"));
        pasteItem.setAccelerator(new KeyCodeCombination(KeyCode.V, KeyCombination.SHORTCUT_DOWN));
        pasteItem.setOnAction((ActionEvent e) -> pasteTexture());
        // A separate menu for the empty browser background, holding only Paste.
        pasteMenu = new ContextMenu(pasteItem);
    }

    private void prepareContextMenu() {
        // With more than one texture selected, items that act on a single texture are hidden.
        boolean single = selectedTextures.size() <= 1;
        ctxRename.setVisible(single);
        ctxProperties.setVisible(single);
        // A bad-sized image shows the padding action instead of Compress.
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
        // Paste Params needs an image target and a filled params clipboard.
        ctxPasteParams.setDisable(!image || paramsClipboard == null);
        ctxCreateAnim.setVisible(animSelectionBase() != null);
        ctxOpenIn.setVisible(single);
        // Open-in is disabled for P8, which openInExternal also refuses.
        ctxOpenIn.setDisable(contextMenuTarget == null || contextMenuTarget.format == Resource.Format.P8);
    }

    private String animSelectionBase() {
        // Needs at least two selected images, each with a four-digit suffix, all sharing one base
        // ignoring case. Example: "Fx.Fire_0001" and "Fx.Fire_0002" give "Fx.Fire"; adding
        // "Fx.Smoke_0001" gives null.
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
        // Sorted by frame number, not by selection order: frames selected as 3, 1, 2 are linked 1
        // → 2 → 3.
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
        Platform.runLater(fpsField::requestFocus);
        Optional<ButtonType> result = dialog.showAndWait();
        if (!result.isPresent() || result.get() != ButtonType.OK) return;
        float fpsParsed;
        try {
            fpsParsed = Float.parseFloat(fpsField.getText().trim());
        } catch (NumberFormatException ignore) {
            fpsParsed = 8;
        }
        // A non-number becomes 8, and the rate is then limited to 0.5–60, e.g. 120 becomes 60.
        float fps = Math.max(0.5f, Math.min(60f, fpsParsed));
        boolean loop = loopBox.isSelected();
        String focusName = frames.get(0).name;

        // One snapshot before the background writes, so one undo reverts every frame.
        snapshotForUndo();
        progress.setProgress(-1);
        progress.setVisible(true);
        ForkJoinPool.commonPool().execute(() -> {
            try {
                int[] refs = new int[frames.size()];
                // References are read once, before any frame is updated.
                try (UnrealPackage up = new UnrealPackage(new File(pkgPath), true)) {
                    for (int i = 0; i < frames.size(); i++) {
                        refs[i] = up.getExportTable().get(frames.get(i).exportIndex).getObjectReference();
                    }
                }
                for (int i = 0; i < frames.size(); i++) {
                    // Each frame points at the next one; the last points back to the first when
                    // looping, or gets no link (0) otherwise. Example, three frames with loop on:
                    // 1 → ref of 2, 2 → ref of 3, 3 → ref of 1.
                    int next = i < frames.size() - 1 ? refs[i + 1] : (loop ? refs[0] : 0);
                    Map<String, Object> sets = new HashMap<>();
                    Set<String> removes = new HashSet<>();
                    // Only the first frame carries the rate and frame count; these properties are
                    // removed from all other frames.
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
                Platform.runLater(() -> {
                    progress.setVisible(false);
                    markDirty();
                    reloadPackage();
                    // Called after reloadPackage so the group and name it stores replace the
                    // widget state that reloadPackage saved.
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
        // Reads from the primary texture only; GFX has no texture properties.
        if (info == null || pkgPath == null || info.format == Resource.Format.GFX) return;
        try {
            PackageEditor.FullProps props = PackageEditor.readTexturePropsFull(new File(pkgPath), info.exportIndex);
            Map<String, Object> copied = new HashMap<>();
            for (String name : COPYABLE_PARAMS) {
                // Properties absent on the source stay absent from the map, and paste turns their
                // absence into removals.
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
        List<MipMapInfo> targets = new ArrayList<>();
        // Applies to every selected image, or to the primary texture when the selection contains
        // no image.
        for (MipMapInfo t : selectedTextures) {
            if (t.format != Resource.Format.GFX) targets.add(t);
        }
        if (targets.isEmpty()) {
            MipMapInfo cur = textureInfoProperty.get();
            if (cur != null && cur.format != Resource.Format.GFX) targets.add(cur);
        }
        if (targets.isEmpty()) return;
        Map<String, Object> sets = new HashMap<>(paramsClipboard);
        Set<String> removes = new HashSet<>();
        // Every whitelisted property missing from the copy is removed on the target. Example: a
        // copy holding bMasked and LODSet sets those two and removes the other 22.
        for (String name : COPYABLE_PARAMS) {
            if (!sets.containsKey(name)) removes.add(name);
        }
        snapshotForUndo();
        // The first target is focused after the reload.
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

    private void snapshotForUndo(PackageTab tab) {
        if (tab == null) return;
        try {
            // Snapshots sit beside the working file and are named by the tab's sequence counter.
            File snapshot = new File(tab.workFile.getParentFile(), "undo_" + (tab.snapshotSeq++) + ".bin");
            Files.copy(tab.workFile.toPath(), snapshot.toPath(), StandardCopyOption.REPLACE_EXISTING);
            snapshot.deleteOnExit();
            // At most 15 undo steps are kept; beyond that the oldest snapshot file is deleted.
            tab.undoFiles.add(snapshot);
            while (tab.undoFiles.size() > 15) tab.undoFiles.remove(0).delete();
            // A new edit makes the redo history invalid, so its files are deleted.
            for (File r : tab.redoFiles) r.delete();
            tab.redoFiles.clear();
        } catch (Exception ex) {
            // A failed snapshot is only logged; the edit still goes ahead without an undo point.
            ex.printStackTrace();
        }
    }

    private static String sanitizeFileName(String name) {
        // Every character other than a letter, digit, dot, underscore or hyphen becomes '_', e.g.
        // "UI.Icon 01" → "UI.Icon_01".
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    // Shows the Windows "Open with" dialog for the file; falls back to the desktop's default handler.
    private static void openWithExternalProgram(File file) throws IOException {
        try {
            // Starts the Windows "Open with" dialog and returns without waiting for it; when that
            // process cannot be started, the desktop's default handler opens the file instead.
            new ProcessBuilder("rundll32.exe", "shell32.dll,OpenAs_RunDLL", file.getAbsolutePath()).start();
        } catch (Exception ex) {
            if (!Desktop.isDesktopSupported()) {
                throw new IOException("Cannot launch external program", ex);
            }
            Desktop.getDesktop().open(file);
        }
    }

    // Export the selected texture to a temp file, hand it to an external editor, and start a session
    // so the watcher re-imports it when the editor saves the temp.
    private void openInExternal(MipMapInfo info) {
        PackageTab tab = currentTab;
        String pkgPath = pkgPathProperty.get();
        // P8 textures have no edit round trip; a missing tab, package or texture also returns.
        if (info == null || tab == null || pkgPath == null || info.format == Resource.Format.P8) {
            return;
        }
        String ext = extFor(info);
        // Shared temp folder for edits; the file name is the sanitized inner name plus the
        // format's extension.
        File dir = new File(System.getProperty("java.io.tmpdir"), "l2tool_edit");
        dir.mkdirs();
        progress.setProgress(-1);
        progress.setVisible(true);
        ForkJoinPool.commonPool().execute(() -> {
            try {
                String innerName;
                String objectClass;
                File tmp;
                try (UnrealPackage utx = new UnrealPackage(new File(pkgPath), true)) {
                    UnrealPackage.ExportEntry entry = utx.getExportTable().get(info.exportIndex);
                    innerName = entry.getObjectInnerFullName();
                    objectClass = entry.getFullClassName();
                    tmp = new File(dir, sanitizeFileName(innerName) + "." + ext);
                    exportOne(utx, info, tmp);
                }
                tmp.deleteOnExit();
                File ftmp = tmp;
                // An older session for the same temp file is replaced, so one save never
                // re-imports twice.
                editSessions.removeIf(s -> s.tempFile.equals(ftmp));
                // The session starts after the export, so the exported file's time is its
                // baseline.
                editSessions.add(new EditSession(tab, innerName, objectClass, ext, tmp));
                openWithExternalProgram(tmp);
                Platform.runLater(() -> {
                    progress.setVisible(false);
                    // The watcher is started on the FX thread once the session exists.
                    ensureEditWatcher();
                });
            } catch (Exception ex) {
                Platform.runLater(() -> {
                    progress.setVisible(false);
                    showError(ex);
                });
            }
        });
    }

    // One poll loop for the whole app: re-import once a changed temp file has stopped changing.
    // Sessions whose tab was closed or whose working file is gone are dropped.
    private void ensureEditWatcher() {
        if (editWatcher != null) return;
        editWatcher = new Thread(() -> {
            while (true) {
                try {
                    // Polls every 700 ms; an interrupt ends the thread.
                    Thread.sleep(700);
                } catch (InterruptedException e) {
                    return;
                }
                for (EditSession s : editSessions) {
                    try {
                        // Sessions whose tab was closed or whose working file is gone are dropped
                        // and their temp file deleted.
                        if (!packageTabs.getTabs().contains(s.tab.uiTab) || !s.tab.workFile.exists()) {
                            editSessions.remove(s);
                            s.tempFile.delete();
                            continue;
                        }
                        // A missing temp file is skipped and checked again on the next poll.
                        if (!s.tempFile.exists()) {
                            continue;
                        }
                        long mod = s.tempFile.lastModified();
                        if (mod != s.lastModified) {
                            s.lastModified = mod;
                            s.stableTicks = 1;
                        } else if (s.stableTicks > 0 && --s.stableTicks == 0) {
                            s.stableTicks = -1;
                            // The re-import runs on the FX thread, which takes the snapshot and
                            // then hands the writing to the pool.
                            Platform.runLater(() -> reimportEdited(s));
                        }
                    } catch (Exception ignore) {
                    }
                }
            }
        }, "l2tool-edit-watch");
        editWatcher.setDaemon(true);
        editWatcher.start();
    }

    // Re-import an edited temp file into the tab's working file, keeping the old texture's properties.
    private void reimportEdited(EditSession s) {
        // A tab closed between detection and this call is ignored.
        if (!packageTabs.getTabs().contains(s.tab.uiTab)) {
            return;
        }
        String pkgPath = s.tab.workFile.getAbsolutePath();
        File edited = s.tempFile;
        // Snapshot of the session's tab, which may not be the one on screen.
        snapshotForUndo(s.tab);
        progress.setProgress(-1);
        progress.setVisible(true);
        ForkJoinPool.commonPool().execute(() -> {
            try {
                if ("Engine.GFxFlash".equals(s.objectClass)) {
                    // .gfx goes in raw; an embedded image is re-written in its own format first.
                    byte[] bytes;
                    if ("gfx".equals(s.ext)) {
                        bytes = Files.readAllBytes(edited.toPath());
                    } else {
                        // An image edited for an embedded-file export is loaded and written back
                        // in its own format before its bytes are stored; "bmp" goes through the
                        // G16 loader.
                        File norm = new File(edited.getParentFile(), "_norm_" + edited.getName());
                        switch (s.ext) {
                            case "tga": TGA.loadFromFile(edited).write(norm); break;
                            case "dds": DDS.loadFromFile(edited).write(norm); break;
                            case "bmp": G16.loadFromFile(edited).write(norm); break;
                            default: throw new IOException("Unsupported embedded format: " + s.ext);
                        }
                        bytes = Files.readAllBytes(norm.toPath());
                        norm.delete();
                    }
                    PackageEditor.importGfx(new File(pkgPath), s.innerName, s.ext, bytes);
                } else {
                    Resource res;
                    switch (s.ext) {
                        case "tga": res = TGA.loadFromFile(edited); break;
                        case "dds": res = DDS.loadFromFile(edited); break;
                        case "bmp": res = G16.loadFromFile(edited); break;
                        default: throw new IOException("Unsupported edit format: " + s.ext);
                    }
                    // Defaults used when no texture of that name exists; the mip chain then
                    // follows the edited file.
                    boolean alpha = false;
                    boolean masked = false;
                    int lodSet = 0;
                    int uclamp = 0;
                    int vclamp = 0;
                    boolean mipChain = res.getData().length > 1;
                    Map<String, Object> keep = new HashMap<>();
                    // Looked up by name because the index may differ from when the session
                    // started.
                    int oldIndex = findTextureIndex(pkgPath, s.innerName);
                    if (oldIndex >= 0) {
                        PackageEditor.FullProps op = PackageEditor.readTexturePropsFull(new File(pkgPath), oldIndex);
                        alpha = Boolean.TRUE.equals(op.values.get("bAlphaTexture"));
                        masked = Boolean.TRUE.equals(op.values.get("bMasked"));
                        Integer l = asInt(op.values.get("LODSet"));
                        lodSet = l != null ? l : 0;
                        try (UnrealPackage up = new UnrealPackage(new File(pkgPath), true)) {
                            MipMapInfo oi = MipMapInfo.getInfo(up.getExportTable().get(oldIndex));
                            // The old texture decides whether mips are built for the replacement.
                            mipChain = oi.offsets.length > 1;
                            // keep clamps only if the new image has the old dimensions
                            if (oi.width == res.getWidth() && oi.height == res.getHeight()) {
                                Integer u = asInt(op.values.get("UClamp"));
                                Integer v = asInt(op.values.get("VClamp"));
                                uclamp = u != null ? u : 0;
                                vclamp = v != null ? v : 0;
                            }
                        }
                        // Whitelisted properties and a non-zero AnimNext are carried over to the
                        // replacement.
                        for (String pn : COPYABLE_PARAMS) {
                            Object v = op.values.get(pn);
                            if (v != null) keep.put(pn, v);
                        }
                        Integer an = asInt(op.values.get("AnimNext"));
                        if (an != null && an != 0) keep.put("AnimNext", an);
                    }
                    PackageEditor.importTexture(new File(pkgPath), s.innerName, res, lodSet, alpha, masked,
                            mipChain, uclamp, vclamp);
                    if (!keep.isEmpty()) {
                        // The index is looked up again after the import, which may place the
                        // texture at a different index.
                        int ni = findTextureIndex(pkgPath, s.innerName);
                        if (ni >= 0) {
                            PackageEditor.updateTextureProps(new File(pkgPath), ni, keep, Collections.emptySet());
                        }
                    }
                }
                Platform.runLater(() -> {
                    progress.setVisible(false);
                    s.tab.dirty = true;
                    updateTabStatus(s.tab);
                    updateSaveButton();
                    // Only the current tab reloads; another tab is marked dirty and keeps its
                    // loaded model until it is reloaded.
                    if (s.tab == currentTab) {
                        reloadPackage();
                        focusAfterReload(s.innerName);
                    }
                });
            } catch (Exception ex) {
                Platform.runLater(() -> {
                    progress.setVisible(false);
                    showError(ex);
                });
            }
        });
    }

    // Undo/Redo: swap the tab's working file with a snapshot; redo re-applies what undo took.
    private void undo() {
        restoreSnapshot(true);
    }

    private void redo() {
        restoreSnapshot(false);
    }

    private void restoreSnapshot(boolean undo) {
        PackageTab tab = currentTab;
        if (tab == null) {
            return;
        }
        // Undo moves a snapshot from undoFiles to redoFiles, redo the other way.
        List<File> from = undo ? tab.undoFiles : tab.redoFiles;
        List<File> to = undo ? tab.redoFiles : tab.undoFiles;
        if (from.isEmpty()) {
            return;
        }
        try {
            // The present state is saved first so the step can be reversed. Example: undo [u0,
            // u1], redo []: undo saves the present as u2 into redo and restores u1, leaving undo
            // [u0] and redo [u2].
            File current = new File(tab.workFile.getParentFile(), "undo_" + (tab.snapshotSeq++) + ".bin");
            Files.copy(tab.workFile.toPath(), current.toPath(), StandardCopyOption.REPLACE_EXISTING);
            current.deleteOnExit();
            to.add(current);
            // The restored snapshot file is deleted once it has been copied over the working file.
            File snapshot = from.remove(from.size() - 1);
            Files.copy(snapshot.toPath(), tab.workFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            snapshot.delete();
            // the restored file may use a different cipher version, so re-read it
            tab.cryptVer = PackageEditor.cryptVersion(tab.workFile);
        } catch (Exception e) {
            showError(e);
            return;
        }
        // Always dirty afterwards, even when the restored state equals the saved file.
        tab.dirty = true;
        updateTabStatus(tab);
        updateSaveButton();
        reloadPackage(); // re-render the restored state
    }

    // After a list rebuild, focus the group of the texture with the given full name.
    private void focusAfterReload(String fullInnerName) {
        // Must run after reloadPackage: reloadPackage saves the widget state into the tab, and
        // these fields must replace that state before the scan mounts the tab.
        PackageTab tab = currentTab;
        if (tab == null) {
            return;
        }
        int dot = fullInnerName.lastIndexOf('.');
        // Example: "UI.Icons.Ok" selects group "UI.Icons"; a name without a dot selects the
        // NO_GROUP group.
        tab.group = dot > 0 ? fullInnerName.substring(0, dot) : NO_GROUP;
        tab.allGroups = false;
        tab.selectedName = fullInnerName;
    }

    // All selected textures (multi-select), falling back to the single focused one.
    private List<MipMapInfo> currentSelection() {
        // The multi-selection in insertion order, or the primary texture alone when the set is
        // empty.
        List<MipMapInfo> sel = new ArrayList<>(selectedTextures);
        if (sel.isEmpty() && textureInfoProperty.get() != null) {
            sel.add(textureInfoProperty.get());
        }
        return sel;
    }

    // Export the given textures to a fresh temp dir and return those files, one per texture
    // (skipping those that fail to export).
    private List<File> exportSelectionToTemp(String pkgPath, List<MipMapInfo> sel) throws Exception {
        File dir = new File(System.getProperty("java.io.tmpdir"), "l2tool_clip");
        // The folder is emptied first, so files from an earlier clipboard copy disappear.
        File[] old = dir.listFiles();
        if (old != null) {
            for (File f : old) f.delete();
        }
        dir.mkdirs();
        List<File> files = new ArrayList<>();
        try (UnrealPackage utx = new UnrealPackage(new File(pkgPath), true)) {
            for (MipMapInfo info : sel) {
                try {
                    String shortName = info.name.substring(info.name.lastIndexOf('.') + 1);
                    File out = new File(dir, sanitizeFileName(shortName) + "." + extFor(info));
                    exportOne(utx, info, out);
                    out.deleteOnExit();
                    files.add(out);
                } catch (Exception ignore) {
                }
            }
        }
        return files;
    }

    // Put the selection on the OS clipboard as a file list (DataFlavor.javaFileListFlavor), plus an
    // l2tools marker flavor so paste can tell our own data apart. The files are exported lazily on paste.
    private void setSystemClipboardForSelection(String pkgPath, List<MipMapInfo> sel) {
        Transferable t = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return L2_CLIP_FLAVOR != null
                        ? new DataFlavor[]{DataFlavor.javaFileListFlavor, L2_CLIP_FLAVOR}
                        : new DataFlavor[]{DataFlavor.javaFileListFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor f) {
                return DataFlavor.javaFileListFlavor.equals(f)
                        || (L2_CLIP_FLAVOR != null && L2_CLIP_FLAVOR.equals(f));
            }

            // Files are exported only when a paste target asks for the file list, from the working
            // copy as it is at that moment.
            public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException {
                if (L2_CLIP_FLAVOR != null && L2_CLIP_FLAVOR.equals(f)) {
                    return "l2tools";
                }
                if (DataFlavor.javaFileListFlavor.equals(f)) {
                    try {
                        return exportSelectionToTemp(pkgPath, sel);
                    } catch (Exception e) {
                        // An export failure hands the target an empty list.
                        return new ArrayList<File>();
                    }
                }
                throw new UnsupportedFlavorException(f);
            }
        };
        try {
            // Failures to reach the system clipboard are ignored; the internal clipboard still
            // works.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(t, null);
        } catch (Exception ignore) {
        }
    }

    // True if there's anything to paste: our in-memory copy, or importable files on the OS clipboard.
    private boolean canPaste() {
        // The internal copy counts first; OS files count only when the clipboard does not carry
        // this tool's marker flavor.
        if (!clipboardItems.isEmpty()) {
            return true;
        }
        if (!systemClipboardIsOurs()) {
            List<File> files = systemClipboardFiles();
            if (files != null) {
                for (File f : files) {
                    if (isImportableFile(f)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // True if the OS clipboard currently holds our texture data.
    private boolean systemClipboardIsOurs() {
        try {
            return L2_CLIP_FLAVOR != null
                    && Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(L2_CLIP_FLAVOR);
        } catch (Exception e) {
            // An unreadable clipboard counts as ours, so paste falls back to the internal
            // clipboard instead of reading OS files.
            return true;
        }
    }

    // Files currently on the OS clipboard (file-list flavor), or null.
    @SuppressWarnings("unchecked")
    private List<File> systemClipboardFiles() {
        try {
            Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
            // Null means there is no file list; entries that are not File objects are dropped.
            if (!cb.isDataFlavorAvailable(DataFlavor.javaFileListFlavor)) {
                return null;
            }
            Object data = cb.getData(DataFlavor.javaFileListFlavor);
            if (!(data instanceof List)) {
                return null;
            }
            List<File> files = new ArrayList<>();
            for (Object o : (List<?>) data) {
                if (o instanceof File) {
                    files.add((File) o);
                }
            }
            return files;
        } catch (Exception e) {
            return null;
        }
    }

    // Decode the selected textures (full props + data) into clipboard items.
    private List<ClipItem> extractClipItems(String pkgPath, List<MipMapInfo> sel, int[] skippedOut) throws Exception {
        List<ClipItem> items = new ArrayList<>();
        int skipped = 0;
        try (UnrealPackage utx = new UnrealPackage(new File(pkgPath), true)) {
            for (MipMapInfo info : sel) {
                // P8 items keep the stored indices and palette of the top mip; a texture without a
                // palette is counted as skipped.
                if (info.format == Resource.Format.P8) {
                    // P8: keep the raw indices + palette so paste can re-import a true paletted texture.
                    if (info.palette == null) {
                        skipped++;
                        continue;
                    }
                    byte[] raw = utx.getExportTable().get(info.exportIndex).getObjectRawData();
                    // The top mip's bytes are the index data.
                    byte[] idx = Arrays.copyOfRange(raw, info.offsets[0],
                            info.offsets[0] + info.sizes[0]);
                    boolean pAlpha = false;
                    // Alpha is on when any palette color is not fully opaque.
                    for (java.awt.Color c : info.palette.colors) {
                        if (c != null && c.getAlpha() != 255) { pAlpha = true; break; }
                    }
                    P8Image p8 = P8Image.of(info.width, info.height, idx, info.palette.colors, pAlpha);
                    PackageEditor.TexProps basic = new PackageEditor.TexProps();
                    basic.alpha = pAlpha;
                    basic.masked = false;
                    // -1 marks LODSet as unknown until the properties have been read.
                    basic.lodSet = -1;
                    // A failed property read keeps the defaults set above.
                    try {
                        PackageEditor.FullProps fp = PackageEditor.readTexturePropsFull(
                                new File(pkgPath), info.exportIndex);
                        basic.masked = Boolean.TRUE.equals(fp.values.get("bMasked"));
                        Integer lod = asInt(fp.values.get("LODSet"));
                        basic.lodSet = lod != null ? lod : -1;
                        Integer uc = asInt(fp.values.get("UClamp"));
                        basic.uclamp = uc != null ? uc : 0;
                        Integer vc = asInt(fp.values.get("VClamp"));
                        basic.vclamp = vc != null ? vc : 0;
                    } catch (Exception ignore) {
                    }
                    String shortName = info.name.substring(info.name.lastIndexOf('.') + 1);
                    items.add(new ClipItem(shortName, p8, basic, new HashMap<>()));
                    continue;
                }
                if (info.format == Resource.Format.GFX) {
                    // GFX has no RGBA Resource - carry the embedded bytes straight through.
                    String shortName = info.name.substring(info.name.lastIndexOf('.') + 1);
                    // GFX items carry the embedded bytes and the extension of their format.
                    items.add(new ClipItem(shortName,
                            PackageEditor.extractGfxBytes(new File(pkgPath), info.exportIndex), extFor(info)));
                    continue;
                }
                byte[] raw = utx.getExportTable().get(info.exportIndex).getObjectRawData();
                Resource res;
                switch (info.format) {
                    case RGBA8:
                        res = TGA.createFromData(raw, info);
                        break;
                    case DXT1:
                    case DXT3:
                    case DXT5:
                        res = DDS.createFromData(raw, info);
                        break;
                    case G16:
                        res = G16.createFromData(raw, info);
                        break;
                    // Formats without a decoder here are counted as skipped.
                    default:
                        skipped++;
                        continue;
                }
                PackageEditor.TexProps basic = new PackageEditor.TexProps();
                Map<String, Object> full = new HashMap<>();
                try {
                    PackageEditor.FullProps fp = PackageEditor.readTexturePropsFull(new File(pkgPath), info.exportIndex);
                    basic.alpha = Boolean.TRUE.equals(fp.values.get("bAlphaTexture"));
                    basic.masked = Boolean.TRUE.equals(fp.values.get("bMasked"));
                    Integer lod = asInt(fp.values.get("LODSet"));
                    basic.lodSet = lod != null ? lod : -1;
                    Integer uc = asInt(fp.values.get("UClamp"));
                    basic.uclamp = uc != null ? uc : 0;
                    Integer vc = asInt(fp.values.get("VClamp"));
                    basic.vclamp = vc != null ? vc : 0;
                    for (String pn : COPYABLE_PARAMS) {
                        Object v = fp.values.get(pn);
                        if (v != null) full.put(pn, v);
                    }
                } catch (Exception e) {
                    // When the full read fails, the basic parser fills the props and fullParams
                    // stays empty.
                    basic = PackageEditor.parseTextureProps(new File(pkgPath), info.exportIndex);
                }
                String shortName = info.name.substring(info.name.lastIndexOf('.') + 1);
                items.add(new ClipItem(shortName, res, basic, full));
            }
        }
        // The skipped count goes back through the one-element array, since the method already
        // returns the items.
        skippedOut[0] = skipped;
        return items;
    }

    private void copySelectedTextures() {
        String pkgPath = pkgPathProperty.get();
        List<MipMapInfo> sel = currentSelection();
        if (pkgPath == null || sel.isEmpty()) return;
        progress.setProgress(-1);
        progress.setVisible(true);
        ForkJoinPool.commonPool().execute(() -> {
            try {
                int[] sk = new int[1];
                List<ClipItem> items = extractClipItems(pkgPath, sel, sk);
                Platform.runLater(() -> {
                    progress.setVisible(false);
                    // The internal clipboard is replaced only when something was decoded; copying
                    // only undecodable items keeps the previous contents.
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

    private void cutSelectedTextures() {
        String pkgPath = pkgPathProperty.get();
        List<MipMapInfo> sel = currentSelection();
        if (pkgPath == null || sel.isEmpty()) return;
        // P8 items without a palette are never removed, so only snapshot when something else is selected
        boolean anyReal = false;
        // A snapshot is taken only if at least one item will be removed.
        for (MipMapInfo info : sel)
            if (info.format != Resource.Format.P8 || info.palette != null) {
                anyReal = true;
                break;
            }
        if (anyReal) snapshotForUndo();
        progress.setProgress(-1);
        progress.setVisible(true);
        ForkJoinPool.commonPool().execute(() -> {
            try {
                int[] sk = new int[1];
                // Everything is decoded before anything is removed, so a decode failure removes
                // nothing.
                List<ClipItem> items = extractClipItems(pkgPath, sel, sk);
                // remove the selected exports, except P8 items without a palette
                if (!items.isEmpty()) {
                    // delete highest index first
                    List<Integer> indices = new ArrayList<>();
                    for (MipMapInfo info : sel) {
                        if (info.format == Resource.Format.P8 && info.palette == null) continue;
                        indices.add(info.exportIndex);
                    }
                    // Descending order, so each removal only affects indices higher than those
                    // still pending.
                    indices.sort(Collections.reverseOrder());
                    try (UnrealPackage up = new UnrealPackage(new File(pkgPath), false)) {
                        for (int idx : indices) up.removeExport(idx);
                    }
                }
                Platform.runLater(() -> {
                    progress.setVisible(false);
                    // A cut that decoded nothing neither reloads nor marks the tab dirty.
                    if (!items.isEmpty()) {
                        clipboardItems.clear();
                        clipboardItems.addAll(items);
                        if (currentTab != null) currentTab.hadDeletions = true;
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

    private void pasteTexture() {
        String pkgPath = pkgPathProperty.get();
        if (pkgPath == null) return;
        // files copied outside the application take priority over the internal clipboard
        if (!systemClipboardIsOurs()) {
            // Files copied in another program go through the normal import dialogs and take
            // priority over the internal clipboard.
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
        // Target group: the selected one, or none when All groups is on or the selection is
        // NO_GROUP.
        String selectedGroup = allGroups.isSelected() ? null : groupsList.getSelectionModel().getSelectedItem();
        String group = selectedGroup == null || selectedGroup.equals(NO_GROUP) ? "" : selectedGroup;
        // One item gets a group-and-name dialog; several items get a group-only dialog.
        if (clipboardItems.size() == 1) {
            pasteSingle(clipboardItems.get(0), group, pkgPath);
        } else {
            pasteMany(new ArrayList<>(clipboardItems), group, pkgPath);
        }
    }

    private void pasteSingle(ClipItem item, String group, String pkgPath) {
        String name = item.shortName;
        String needClass = item.gfx ? "Engine.GFxFlash" : "Engine.Texture";
        // Loops until a valid target is chosen or the user cancels: an empty name, a class
        // conflict or answering No reopens the dialog.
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
                // Returns the class name of an export with that name, or null when there is none.
                existing = PackageEditor.findExisting(new File(pkgPath), fullName);
            } catch (Exception e) {
                showError(e);
                return;
            }
            if (existing != null) {
                // A name held by an object of the other class cannot be overwritten.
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
            // Written in the background; the pasted name is focused after the reload.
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
        Platform.runLater(() -> groupField.getEditor().requestFocus());
        Optional<ButtonType> result = dialog.showAndWait();
        // Returns the trimmed group, with NO_GROUP turned into an empty string.
        return result.isPresent() && result.get() == ButtonType.OK
            ? Optional.of(groupComboValue(groupField))
            : Optional.empty();
    }

    private void pasteMany(List<ClipItem> items, String group, String pkgPath) {
        Optional<String> chosen = showGroupDialog(tr("title.paste"), group);
        if (!chosen.isPresent()) return;
        group = chosen.get();
        // existing Texture/GFxFlash exports by lowercased name, mapped to their class
        Map<String, String> existing = new HashMap<>();
        // Names are lowercased so conflict checks ignore case; only texture and embedded-file
        // exports are considered.
        try (UnrealPackage up = new UnrealPackage(new File(pkgPath), true)) {
            for (UnrealPackage.ExportEntry e : up.getExportTable()) {
                String c = e.getFullClassName();
                if (!"Engine.Texture".equals(c) && !"Engine.GFxFlash".equals(c)) continue;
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
            // A replacement needs the same kind: an embedded-file item may replace only a
            // GFxFlash, an image only a Texture. Example: pasting image "Logo" into group "UI"
            // where "UI.Logo" is a GFxFlash skips it without asking.
            if ("Engine.GFxFlash".equals(exClass) == it.gfx) {
                conflicts++;
                ready.add(it);
            }
            // class mismatch: skip entirely
        }
        // Without conflicts, everything in ready is pasted.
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
            // No keeps the existing exports and pastes only new names; Cancel pastes nothing.
            replaceConflicts = answer.get() == ButtonType.YES;
        }
        String grp = group;
        List<ClipItem> finalItems = new ArrayList<>();
        for (ClipItem it : ready) {
            String fullName = grp.isEmpty() ? it.shortName : grp + "." + it.shortName;
            if (!replaceConflicts && existing.containsKey(fullName.toLowerCase())) continue;
            finalItems.add(it);
        }
        if (finalItems.isEmpty()) return;
        String focus = grp.isEmpty() ? finalItems.get(0).shortName : grp + "." + finalItems.get(0).shortName;
        // One snapshot for the whole paste, so one undo reverts every item.
        snapshotForUndo();
        progress.setProgress(-1);
        progress.setVisible(true);
        ForkJoinPool.commonPool().execute(() -> {
            StringBuilder errors = new StringBuilder();
            for (ClipItem it : finalItems) {
                String fullName = grp.isEmpty() ? it.shortName : grp + "." + it.shortName;
                try {
                    pasteOne(pkgPath, it, fullName);
                } catch (Exception e) {
                    // A failing item is reported and the remaining items continue.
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

    private static void pasteOne(String pkgPath, ClipItem item, String fullName) throws IOException {
        // Runs on the worker thread; the branches cover embedded files, P8 images and all other
        // images.
        if (item.gfx) {
            PackageEditor.importGfx(new File(pkgPath), fullName, item.gfxExt, item.gfxBytes);
        } else if (item.resource instanceof P8Image) {
            // palettized item: import as a P8 texture
            P8Image p8 = (P8Image) item.resource;
            // P8 items are always imported with a mip chain, and alpha is on if either the palette
            // or the stored flag had it.
            PackageEditor.importP8Texture(new File(pkgPath), fullName, p8.width, p8.height,
                p8.indices, p8.palette, true, item.props.uclamp, item.props.vclamp,
                p8.alpha || item.props.alpha, item.props.masked, item.props.lodSet);
        } else {
            // other formats: import the resource as a regular texture
            Resource res = item.resource;
            PackageEditor.TexProps props = item.props;
            // The mip chain follows the source: more than one data block means mips are built.
            PackageEditor.importTexture(new File(pkgPath), fullName, res, props.lodSet,
                props.alpha, props.masked, res.getData().length > 1, props.uclamp, props.vclamp);
            // restore the full source property set
            if (item.fullParams != null && !item.fullParams.isEmpty()) {
                // The index is found after the import so the full property set lands on the new
                // export.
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
        // Re-encodes the primary texture only; GFX has nothing to re-encode.
        if (info == null || pkgPath == null || info.format == Resource.Format.GFX) return;
        String fullName = info.name;
        snapshotForUndo();
        progress.setProgress(-1);
        progress.setVisible(true);
        ForkJoinPool.commonPool().execute(() -> {
            try {
                BufferedImage image;
                try (UnrealPackage utx = new UnrealPackage(new File(pkgPath), true)) {
                    // Only the top mip is decoded; mips are rebuilt by the import when the old
                    // texture had them.
                    image = decodeFullImage(utx, info);
                }
                PackageEditor.TexProps props;
                try {
                    props = PackageEditor.parseTextureProps(new File(pkgPath), info.exportIndex);
                } catch (Exception e) {
                    // Unreadable properties fall back to defaults.
                    props = new PackageEditor.TexProps();
                }
                boolean chain = info.offsets != null && info.offsets.length > 1;
                if (target == Resource.Format.P8) {
                    // P8 targets go through the quantizer, all other targets through the
                    // converter.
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
        // Runs only for an image with a bad size.
        if (info == null || pkgPath == null || info.format == Resource.Format.GFX || !isBadSize(info)) return;
        String fullName = info.name;
        // The source size goes to the import in the places where UClamp and VClamp are passed
        // elsewhere, so a 200x100 texture is padded and gets clamps of 200 and 100.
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
                // A P8 texture with a palette keeps its indices and palette, padded; without a
                // palette the decoded image is padded and quantized.
                if (info.format == Resource.Format.P8) {
                    // re-import the stored indices and palette as-is, padded to a power of 2
                    P8Image p8;
                    if (info.palette != null) {
                        boolean pAlpha = false;
                        for (java.awt.Color c : info.palette.colors)
                            if (c != null && c.getAlpha() != 255) { pAlpha = true; break; }
                        byte[] idx;
                        try (UnrealPackage utx = new UnrealPackage(new File(pkgPath), true)) {
                            byte[] raw = utx.getExportTable().get(info.exportIndex).getObjectRawData();
                            idx = Arrays.copyOfRange(raw, info.offsets[0], info.offsets[0] + info.sizes[0]);
                        }
                        p8 = P8Image.of(origW, origH, idx, info.palette.colors, pAlpha).padToPow2();
                    } else {
                        // no palette: quantize the padded decoded image
                        BufferedImage image;
                        try (UnrealPackage utx = new UnrealPackage(new File(pkgPath), true)) {
                            image = decodeFullImage(utx, info);
                        }
                        p8 = Quantizer.quantize(Converter.padToPow2(image));
                    }
                    PackageEditor.importP8Texture(new File(pkgPath), fullName, p8.width, p8.height,
                        p8.indices, p8.palette, chain, origW, origH, p8.alpha || props.alpha, props.masked, props.lodSet);
                } else {
                    BufferedImage image;
                    try (UnrealPackage utx = new UnrealPackage(new File(pkgPath), true)) {
                        image = decodeFullImage(utx, info);
                    }
                    // Padded to powers of two and re-encoded in the texture's current format.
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

    /**
     * Texture properties dialog: reads the texture's properties, edits them in a sectioned
     * form (with an AnimNext selector) next to a live preview, and writes back only the
     * changed values.
     */
    private void showPropertiesDialog(MipMapInfo info) {
        // Needs an open tab and a texture.
        String pkgPath = pkgPathProperty.get();
        if (info == null || pkgPath == null) return;
        // Same group = text up to the last '.'
        int infoDot = info.name.lastIndexOf('.');
        // The group is the full name up to its last dot; a name without a dot has the empty group.
        String infoGroup = infoDot > 0 ? info.name.substring(0, infoDot) : "";
        // Names of the textures in the same group, for the AnimNext selector.
        List<String> texNames = new ArrayList<>();
        Map<String, Integer> nameToRef = new HashMap<>();
        Map<Integer, String> refToName = new HashMap<>(); // to resolve AnimNext -> name
        String extraAnimName = null;       // AnimNext target outside the group, by its full name
        PackageEditor.FullProps props;
        try {
            // Properties are read first; then every Texture export of the same group, ignoring
            // case, becomes an AnimNext choice under its short name.
            props = PackageEditor.readTexturePropsFull(new File(pkgPath), info.exportIndex);
            try (UnrealPackage up = new UnrealPackage(new File(pkgPath), true)) {
                for (UnrealPackage.ExportEntry e : up.getExportTable()) {
                    if (e.getObjectClass() == null || !"Engine.Texture".equals(e.getFullClassName())) continue;
                    String inner = e.getObjectInnerFullName();
                    int dot = inner.lastIndexOf('.');
                    String entryGroup = dot > 0 ? inner.substring(0, dot) : "";
                    if (!entryGroup.equalsIgnoreCase(infoGroup)) continue;
                    String display = inner.substring(dot + 1);
                    texNames.add(display);
                    // Both directions are kept: name to reference for applying, reference to name
                    // for showing the stored value.
                    nameToRef.put(display, e.getObjectReference());
                    refToName.put(e.getObjectReference(), display);
                }
                // AnimNext may point outside the group; add its target by reference
                Integer animRefStored = asInt(props.values.get("AnimNext"));
                // A stored AnimNext outside the group is added under its full name so it can still
                // be shown and kept.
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
        texNames.sort(String.CASE_INSENSITIVE_ORDER);

        // Animation chain for the preview, only if it has more than one frame.
        List<MipMapInfo> animChain = null;
        // The chain is built from the browser model; only a chain of two or more frames animates
        // the preview.
        List<MipMapInfo> propChain = buildAnimChains().get(info.exportIndex);
        if (propChain != null && propChain.size() > 1) animChain = propChain;

        // --- form controls (initial values from the package) ---
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(tr("title.texProps") + " - " + info.name + " (" + info.width + "x" + info.height + ")");
        dialog.setResizable(true);

        // AnimNext: None, a texture of the group, or the target outside the group.
        ComboBox<String> animNextCombo = new ComboBox<>();
        // "None" first, then the group's names, then the outside target if there is one.
        animNextCombo.getItems().add("None");
        animNextCombo.getItems().addAll(texNames);
        Integer animRef = asInt(props.values.get("AnimNext"));
        if (extraAnimName != null) animNextCombo.getItems().add(extraAnimName);
        // A stored reference that maps to no listed name shows as "None".
        animNextCombo.getSelectionModel().select(
                animRef != null && refToName.containsKey(animRef) ? refToName.get(animRef) : "None");
        animNextCombo.setMaxWidth(Double.MAX_VALUE);

        // Empty text means the property is absent; the prompt shows the zero value.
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
        // A missing or out-of-range LODSet shows the first entry.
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
        // The combo index equals the stored enum value; out-of-range values show TC_Wrap.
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
        // Editable only when the package editor reports the shader as rewritable; otherwise read-only.
        boolean shaderEditable = props.shaderEditable;
        // Baseline the field is compared against on apply.
        String initialShader = origShader != null ? origShader : "";
        // Shows the stored shader, or the default template when none is stored.
        TextArea shaderCodeField = new TextArea(origShader != null ? origShader : PackageEditor.DEFAULT_SHADER);
        shaderCodeField.setPrefRowCount(4);
        shaderCodeField.setPrefColumnCount(24);
        shaderCodeField.setWrapText(true);
        shaderCodeField.setEditable(shaderEditable);
        if (shaderEditable) {
            // Shown when the field is cleared.
            shaderCodeField.setPromptText(PackageEditor.DEFAULT_SHADER);
        } else if (origShader == null) {
            // Gray text marks a template that is only displayed, not stored.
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
        // Six numeric fields, X1..X3 then Y1..Y3; createPropertiesPreview relies on this order.
        for (int i = 0; i < splitNames.length; i++) {
            splitFields[i] = new TextField(props.values.get(splitNames[i]) != null ? String.valueOf(props.values.get(splitNames[i])) : "");
            splitFields[i].setPrefColumnCount(6);
            splitFields[i].setPromptText("0");
        }
        // SurfaceType: 0=EST_Default 1=Rock 2=Dirt 3=Metal 4=Wood 5=Plant
        // 6=Flesh 7=Ice 8=Snow 9=Water 10=Glass.
        String[] surfaceTypes = {"EST_Default", "EST_Rock", "EST_Dirt", "EST_Metal", "EST_Wood",
                "EST_Plant", "EST_Flesh", "EST_Ice", "EST_Snow", "EST_Water", "EST_Glass"};
        // An out-of-range SurfaceType shows EST_Default.
        Integer surface = asInt(props.values.get("SurfaceType")); int surfaceInitial = (surface != null && surface >= 0 && surface < surfaceTypes.length) ? surface : 0;
        ComboBox<String> surfaceCombo = enumCombo(surfaceTypes, surfaceInitial);

        // --- sections (TitledPane), all collapsed by default ---
        VBox sections = new VBox(6);
        // Each row is {label text, control}, and every section starts collapsed.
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
        // The Split9 checkbox comes first, followed by its six values.
        Object[][] splitRows = new Object[splitNames.length + 1][];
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
        List<Object[]> otherRows = new ArrayList<>();
        // Properties not covered by a section are listed read-only.
        for (Map.Entry<String, Object> e : props.values.entrySet()) {
            if (covered.contains(e.getKey())) continue;
            otherRows.add(new Object[]{e.getKey() + ":", new Label(String.valueOf(e.getValue()))});
        }
        // Names whose values could not be decoded are listed with a placeholder.
        for (String name : props.other)
            if (!covered.contains(name)) otherRows.add(new Object[]{name + ":", new Label("(unsupported type)")});
        if (!otherRows.isEmpty())
            sections.getChildren().add(titledGrid(tr("cat.other"), otherRows.toArray(new Object[0][])));

        ScrollPane scroll = new ScrollPane(sections);
        scroll.setFitToWidth(true);
        // Size of the form column; the preview sits to its left.
        scroll.setPrefSize(390, 520);

        // --- live preview; animation speed from MaxFrameRate ---
        int animFps = 8;
        Object maxFrObj = props.values.get("MaxFrameRate");
        // Example: a MaxFrameRate of 12.6 plays at 13 frames per second; a missing, non-float or
        // zero rate keeps 8.
        if (maxFrObj instanceof Float mfr && mfr > 0) animFps = Math.max(1, Math.round(mfr));
        Node previewPane = createPropertiesPreview(info, animChain, animFps,
                alphaCheck, maskedCheck, split9Check, splitFields,
                uClampModeCombo, vClampModeCombo, uclampField, vclampField,
                dialog, pkgPath);

        HBox content = new HBox(10, previewPane, scroll);
        HBox.setHgrow(scroll, Priority.ALWAYS);
        dialog.getDialogPane().setContent(content);

        // Custom Apply button; closing the dialog any other way writes nothing.
        ButtonType applyType = new ButtonType(tr("btn.apply"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(applyType, ButtonType.CANCEL);
        styleDialog(dialog);

        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isEmpty() || result.get() != applyType) return;

        // Only changed values are written: sets holds new values, removes holds properties to
        // delete.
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
            // LODSet and the enum combos are set when changed and never removed.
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
            // "None" or an unknown name means no link, which removes a stored AnimNext.
            Integer newRef = (animSel == null || "None".equals(animSel)) ? null : nameToRef.get(animSel);
            // The reference may also point to an object outside the group
            diffNumber(sets, removes, props, "AnimNext", newRef);
        } catch (NumberFormatException e) {
            // One unparsable number aborts the whole apply with a warning, and nothing is written.
            show(Alert.AlertType.WARNING, tr("menu.properties"), null, tr("msg.invalidNumber") + " " + e.getMessage());
            return;
        }

        // ShaderCode is written by a separate operation, only when editable and changed.
        String newShaderText = shaderCodeField.getText();
        boolean shaderChanged = shaderEditable && !newShaderText.equals(initialShader);

        // With nothing changed, no snapshot is taken and nothing is written.
        if (sets.isEmpty() && removes.isEmpty() && !shaderChanged) return;
        snapshotForUndo();
        String fullName = info.name;
        progress.setProgress(-1);
        progress.setVisible(true);
        ForkJoinPool.commonPool().execute(() -> {
            try {
                // Property changes are written first, then the shader, both in the background.
                if (!sets.isEmpty() || !removes.isEmpty())
                    PackageEditor.updateTextureProps(new File(pkgPath), info.exportIndex, sets, removes);
                if (shaderChanged)
                    PackageEditor.updateShaderCode(new File(pkgPath), info.exportIndex, newShaderText);
                Platform.runLater(() -> { progress.setVisible(false); markDirty(); reloadPackage(); focusAfterReload(fullName); });
            } catch (Exception e) {
                Platform.runLater(() -> { progress.setVisible(false); showError(e); });
            }
        });
    }

    /** Integer value of a number property, or null. */
    private static Integer asInt(Object value) {
        // Other number types are truncated, e.g. 12.7f → 12.
        return value instanceof Number n ? n.intValue() : null;
    }

    private static Integer parseIntOrNull(String text) {
        String t = text == null ? "" : text.trim();
        // e.g. " 42 " → 42; blank text → null, which removes the property.
        return t.isEmpty() ? null : Integer.valueOf(t); // invalid -> NumberFormatException, caught by the caller
    }

    // Zero counts as empty (null), the same as an absent property.
    private static Float parseFloatOrNull(String text) {
        String t = text == null ? "" : text.trim();
        if (t.isEmpty()) return null;
        float v = Float.parseFloat(t);
        // Example: "0.0" → null, so a zero rate is removed instead of stored.
        return v == 0f ? null : v;
    }

    private static void diffBool(Map<String, Object> sets, Set<String> removes, PackageEditor.FullProps props, String name, boolean now) {
        // Absent counts as false, so unchecking an absent flag changes nothing and unchecking a
        // true flag removes it.
        boolean orig = Boolean.TRUE.equals(props.values.get(name));
        if (now != orig) { if (now) sets.put(name, true); else removes.add(name); }
    }

    private static void diffNumber(Map<String, Object> sets, Set<String> removes, PackageEditor.FullProps props, String name, Number now) {
        Object origObj = props.values.get(name);
        Number orig = origObj instanceof Number n ? n : null;
        // Compared as doubles within 1e-6, so a stored 8.0f and a typed 8 count as equal; a value
        // cleared to empty is removed.
        boolean same = (orig == null && now == null) || (orig != null && now != null && Math.abs(orig.doubleValue() - now.doubleValue()) < 1e-6);
        if (!same) { if (now == null) removes.add(name); else sets.put(name, now); }
    }

    private static Node titledGrid(String title, Object[][] rows) {
        GridPane grid = new GridPane();
        grid.setHgap(6);
        grid.setVgap(4);
        grid.setPadding(new Insets(6));
        for (int i = 0; i < rows.length; i++) {
            // Each row must hold a String and a Node; anything else fails the casts.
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
        // initialIndex must lie within values; callers clamp it before calling.
        combo.getSelectionModel().select(initialIndex);
        combo.setMaxWidth(Double.MAX_VALUE);
        return combo;
    }

    /** Unique group names of the loaded textures, sorted, without "(no group)". */
    private List<String> availableGroups() {
        // Case-insensitive, so group names differing only in case appear once; NO_GROUP is left
        // out so it cannot be chosen as a target.
        TreeSet<String> groups = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (MipMapInfo info : allTextures) {
            String g = groupOf(info);
            if (!NO_GROUP.equals(g)) groups.add(g);
        }
        return new ArrayList<>(groups);
    }

	private ComboBox<String> groupCombo(String current) {
		ComboBox<String> combo = new ComboBox<>();
		// Editable so a new group can be typed; the current value is set as editor text, so it
		// shows even when it is not in the list.
		combo.setEditable(true);
		combo.getItems().addAll(availableGroups());
		combo.setPrefWidth(240);
		combo.setMaxWidth(Double.MAX_VALUE);
		combo.getEditor().setText(current == null ? "" : current);
		return combo;
	}

	private String groupComboValue(ComboBox<String> combo) {
		// Reads the typed text, not the selection, so a group typed without pressing Enter still
		// counts.
		String v = combo.getEditor().getText();
		if (v == null) v = "";
		v = v.trim();
		if (NO_GROUP.equals(v)) v = "";
		return v;
	}

	// Shows a Group + Name dialog (pre-filled), returns {group, name} or empty on cancel.
	// Group is an editable dropdown (pick existing or type new).
	private Optional<String[]> showGroupNameDialog(String title, String group, String name) {
		Dialog<ButtonType> dialog = new Dialog<>();
		dialog.setTitle(title);

		GridPane grid = new GridPane();
		grid.setHgap(5);
		grid.setVgap(5);
		grid.setPadding(new Insets(10));

		ComboBox<String> groupField = groupCombo(group);
		TextField nameField = new TextField(name);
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
			// Returns the cleaned group and the trimmed name; the caller checks for an empty name.
			return Optional.of(new String[] {groupComboValue(groupField), nameField.getText().trim()});
		}
		return Optional.empty();
	}

	private void reloadPackage() {
		PackageTab tab = currentTab;
		if (tab != null) {
			// Order matters: the widget state is saved into the tab before the browser is cleared,
			// then the tab's lists are emptied and a new scan mounts the result.
			saveTabState(tab);
			tab.loaded = false;
			tab.textures.clear();
			tab.thumbs.clear();
			clearBrowserUI();
			scanPackage(tab);
		}
	}

	private void reloadFromDisk() {
		PackageTab tab = currentTab;
		if (tab == null) return;
		// Unsaved changes are discarded only after confirmation.
		if (tab.dirty) {
			Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
					trf("msg.reloadUnsaved", new File(tab.path).getName()),
					ButtonType.YES, ButtonType.NO);
			confirm.setTitle(tr("title.reload"));
			confirm.setHeaderText(null);
			styleDialog(confirm);
			Optional<ButtonType> answer = confirm.showAndWait();
			if (!answer.isPresent() || answer.get() != ButtonType.YES) return;
		}
		File original = new File(tab.path);
		if (!original.exists()) {
			// A missing package file shows its path and leaves the tab unchanged.
			show(Alert.AlertType.WARNING, tr("title.reload"), null, tab.path);
			return;
		}
		try {
			// The working copy is replaced from disk, the encryption state is read again, and the
			// undo and redo history is deleted since it no longer matches.
			Files.copy(original.toPath(), tab.workFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			tab.cryptVer = PackageEditor.cryptVersion(tab.workFile);
			tab.saveEncrypted = tab.cryptVer == 121;
			for (File f : tab.undoFiles) f.delete();
			for (File f : tab.redoFiles) f.delete();
			tab.undoFiles.clear();
			tab.redoFiles.clear();
			tab.dirty = false;
			updateTabStatus(tab);
			updateSaveButton();
			reloadPackage();
		} catch (Exception e) {
			showError(e);
		}
	}

	@FXML
	private void createPackage() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(tr("title.newPkg"));
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(tr("filter.utxPkg"), "*.utx"));

		if (pkgInitialDirectory.get() != null) {
			File dir = new File(pkgInitialDirectory.get());
			if (dir.exists() && dir.isDirectory()) {
				fileChooser.setInitialDirectory(dir);
			}
		}

		File file = fileChooser.showSaveDialog(application.getStage());
		if (file != null) {
			String path = file.getAbsolutePath();
			// ".utx" is appended unless the name already ends with it, ignoring case.
			if (!path.toLowerCase().endsWith(".utx")) {
				path += ".utx";
			}
			File pkgFile = new File(path);

			Dialog<ButtonType> dialog = new Dialog<>();
			dialog.setTitle(tr("title.newPkg"));
			dialog.setHeaderText(pkgFile.getName());

			GridPane grid = new GridPane();
			grid.setHgap(5);
			grid.setVgap(5);
			grid.setPadding(new Insets(10));

			// Defaults to the current package's format, or to the old format when no tab is open
			// or the read fails.
			int defFormat = 0;
			String currentPkg = pkgPathProperty.get();
			if (currentPkg != null) {
				try (UnrealPackage up = new UnrealPackage(new File(currentPkg), true)) {
					defFormat = up.getLicense() > 10 ? 1 : 0;
				} catch (Exception ignored) {
				}
			}

			ComboBox<String> formatCombo = new ComboBox<>(FXCollections.observableArrayList(
					tr("format.old"),
					tr("format.new")));
			formatCombo.getSelectionModel().select(defFormat);
			formatCombo.setMaxWidth(Double.MAX_VALUE);

			grid.add(new Label(tr("label.format")), 0, 0);
			grid.add(formatCombo, 1, 0);

			dialog.getDialogPane().setContent(grid);
			dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

			styleDialog(dialog);

			Optional<ButtonType> result = dialog.showAndWait();
			if (result.isPresent() && result.get() == ButtonType.OK) {
				try {
					boolean newFormat = formatCombo.getSelectionModel().getSelectedIndex() == 1;
					// The new format writes version 133 and license 40, the old one 118 and 0; the
					// last flag is set only for the old format.
					PackageEditor.createNew(pkgFile,
							newFormat ? 133 : 118,
							newFormat ? 40 : 0, !newFormat);
					pkgInitialDirectory.set(pkgFile.getParent());
					// The new file is opened as a tab directly, without the validating open used
					// for files picked in the chooser.
					openPackageTab(pkgFile.getAbsolutePath());
				} catch (Exception e) {
					showError(e);
				}
			}
		}
	}

	private static Resource.Format convertTarget(int index) {
		switch (index) {
			case 1: return Resource.Format.DXT1;
			case 2: return Resource.Format.DXT3;
			case 3: return Resource.Format.DXT5;
			case 4: return Resource.Format.P8;
			default: return Resource.Format.RGBA8;
		}
	}

	private static int nativeTargetIdx(Resource.Format fmt) {
		switch (fmt) {
			case DXT1: return 1;
			case DXT3: return 2;
			case DXT5: return 3;
			default: return 0;
		}
	}

	// Bit depth of a BMP source from its DIB header, -1 if unknown.
	private static int bmpBitCount(File file) {
		byte[] h = new byte[30];
		try (InputStream in = new FileInputStream(file)) {
			int n = in.read(h);
			if (n < h.length || h[0] != 'B' || h[1] != 'M') return -1;
		} catch (IOException e) {
			return -1;
		}
		int headerSize = (h[14] & 0xFF) | (h[15] & 0xFF) << 8 | (h[16] & 0xFF) << 16 | (h[17] & 0xFF) << 24;
		int off = headerSize < 40 ? 24 : 28; // OS/2 core header vs Windows info header
		return (h[off] & 0xFF) | (h[off + 1] & 0xFF) << 8;
	}

	@FXML
	private void importTexture() {
		String pkgPath = pkgPathProperty.get();
		if (pkgPath == null) return;

		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(tr("chooser.importTitle"));
		fileChooser.getExtensionFilters().addAll(
			new FileChooser.ExtensionFilter(tr("filter.allSupported"), "*.dds", "*.tga", "*.bmp", "*.gfx", "*.png", "*.jpg", "*.jpeg", "*.gif"),
			new FileChooser.ExtensionFilter(tr("filter.native"), "*.dds", "*.tga", "*.bmp", "*.gfx"),
			new FileChooser.ExtensionFilter(tr("filter.convertible"), "*.png", "*.jpg", "*.jpeg", "*.gif")
		);
		if (resInitialDirectory.get() != null) {
			File dir = new File(resInitialDirectory.get());
			if (dir.exists() && dir.isDirectory()) {
				fileChooser.setInitialDirectory(dir);
			}
		}

		List<File> files = fileChooser.showOpenMultipleDialog(application.getStage());
		if (files == null || files.isEmpty()) return;

		resInitialDirectory.set(files.get(0).getParent());
		importFiles(files);
	}

	// returns error message, null if valid
	private String validateImportName(String fullName, String pkgName) {
		String fn = fullName == null ? "" : fullName.trim();
		if (fn.isEmpty()) return tr("msg.nameEmpty");
		if (fn.startsWith(".") || fn.endsWith(".") || fn.contains("..")) return tr("msg.nameBadChars");
		for (int i = 0; i < fn.length(); i++) {
			char c = fn.charAt(i);
			if (c < 32 || c == '\\' || c == '/' || c == ':' || c == '*' || c == '?' || c == '"' || c == '<' || c == '>' || c == '|') {
				return tr("msg.nameBadChars");
			}
		}
		if (pkgName != null && !pkgName.isEmpty()) {
			int dot = fn.indexOf('.');
			String first = dot > 0 ? fn.substring(0, dot) : fn;
			if (first.equalsIgnoreCase(pkgName)) return trf("msg.namePkgPrefix", pkgName);
		}
		return null;
	}

    private void importFiles(List<File> files) {
        String pkgPath = pkgPathProperty.get();
        if (pkgPath == null)
            return;
        // Short name of the destination package. A two-part file name
        // whose first part equals it lands without a group.
        String pkgFileName = new File(pkgPath).getName();
        int pkgDotIdx = pkgFileName.lastIndexOf('.');
        String pkgName = pkgDotIdx > 0 ? pkgFileName.substring(0, pkgDotIdx) : pkgFileName;
        String selectedGroup = allGroups.isSelected() ? null : groupsList.getSelectionModel().getSelectedItem();
        String group = (selectedGroup == null || selectedGroup.equals(NO_GROUP)) ? "" : selectedGroup;
        boolean okAll = false;
        int lodSet = 0;
        boolean masked = false;
        boolean mipChain = true;
        boolean detailHack = false;
        boolean keepParams = false;
        int convertIdx = -1;

        Set<String> existingTex = new HashSet<>();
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
            String fileExt = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase();
            // File name without its extension; a name without a dot is kept whole.
            String baseName = file.getName().replaceFirst("\\.[^.]*$", "");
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
            if (nameSegs.length == 2) {
                fileGroup = !pkgName.isEmpty() && nameSegs[0].equalsIgnoreCase(pkgName)
                        ? "" : nameSegs[0];
                fileTexName = nameSegs[1];
            } else if (nameSegs.length >= 3) {
                // First segment is dropped, middle segments form the
                // group path, the last one is the name.
                StringBuilder gb = new StringBuilder();
                for (int i = 1; i < nameSegs.length - 1; i++) {
                    if (gb.length() > 0)
                        gb.append('.');
                    gb.append(nameSegs[i]);
                }
                fileGroup = gb.toString();
                fileTexName = nameSegs[nameSegs.length - 1];
            }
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
                if (Integer.bitCount(rw) != 1 || Integer.bitCount(rh) != 1) {
                    srcW = rw;
                    srcH = rh;
                    forcedConvertIdx = nativeTargetIdx(resource.getFormat());
                    convertSource = Converter.padToPow2(resource.getMipMaps()[0]);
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
            boolean canDetail = "tga".equals(fileExt) || (convertible && gifAnim == null);
            // per-file working values, seeded from the last settings
            String name = fileTexName;
            float gifFps = gifAnim != null ? gifAnim.fps : 0;
            boolean gifLoop = true;
            boolean sourceHasAlpha = convertible && Converter.hasAlpha(convertSource);
            boolean alpha;
            if (convertible)
                alpha = sourceHasAlpha;
            else if (resource instanceof P8Image)
                alpha = ((P8Image) resource).alpha;
            else
                alpha = resource.getFormat() == Resource.Format.DXT3 || resource.getFormat() == Resource.Format.DXT5
                        || resource.getFormat() == Resource.Format.RGBA8;
            int fileConvertIdx = convertIdx != -1 ? convertIdx
                    : forcedConvertIdx != -1 ? forcedConvertIdx
                    : sourceHasAlpha ? 3 : 1; // DXT1, or DXT5 when the source carries alpha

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
                        boolean exists = !gifFile && !n.isEmpty() && existingTex.contains(fn);
                        keepBox.setVisible(exists);
                        keepBox.setManaged(exists);
                        refitDialog.run();
                    };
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
                            ? createAnimatedPreview(gifPaddedFrames, Math.round(gifAnim.fps), alphaBox, maskedBox, dialog)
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
                    if (!result.isPresent() || result.get() == ButtonType.CANCEL)
                        break fileLoop;
                    if (result.get() == skipType)
                        break;
                    group = groupComboValue(groupField);
                    name = nameField.getText().trim();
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
                        gifFps = Math.max(0.5f, Math.min(60f, gifFps));
                    }
                    if (name.isEmpty())
                        continue;
                    if (result.get() == okAllType)
                        okAll = true;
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
                if ("Engine.GFxFlash".equals(existingClass) && ("bmp".equals(fileExt) || convertible)) {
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
                // canDetail differs per file, so the detail flag carried under Ok All is masked
                // here for each file and kept for the files after it.
                if (detailHack && canDetail && !keepThis
                        && resource != null && resource.getFormat() == Resource.Format.RGBA8 && mipChain)
                    applyDetailFade(resource);
                boolean padded = p8Padded || (convertible
                        && (srcW != convertSource.getWidth() || srcH != convertSource.getHeight()));
                Resource.Format format = convertible ? convertTarget(fileConvertIdx) : null;
                // detail hack only meaningful when we'll build a mip
                // chain afresh, which the keep path skips entirely.
                boolean detailEnabled = detailHack && canDetail && mipChain && !keepThis;
                jobs.add(new ImportJob(fullName, resource, fileBytes, fileExt, existingClass,
                        lodSet, alpha, masked, mipChain, convertSource,
                        format, detailEnabled, padded ? srcW : 0, padded ? srcH : 0,
                        gifPaddedFrames, gifFps, gifLoop, keepThis));
                break;
            }
        }

        if (!jobs.isEmpty())
            runImportJobs(pkgPath, jobs, skipped.toString());
        else if (skipped.length() > 0)
            show(Alert.AlertType.WARNING, tr("title.import"), tr("msg.nothingImported"), skipped.toString());
    }

    // Animated thumbnail: each frame's Image is built lazily into a per-frame cache and the frames cycle at fps.
    private Node createAnimatedPreview(List<BufferedImage> frames, int fps,
                                       CheckBox alphaBox, CheckBox maskedBox,
                                       Dialog<?> dialog) {
        StackPane pane = new StackPane();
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
        StackPane.setAlignment(iv, Pos.TOP_LEFT);
        StackPane.setMargin(iv, new Insets(4));

        Image[] cache = new Image[frames.size()];
        Runnable updateBackground = () -> {
            boolean transparent = alphaBox.isSelected() || maskedBox.isSelected();
            if (transparent) {
                pane.setBackground(checkerBackground());
            } else {
                pane.setBackground(new Background(
                        new BackgroundFill(
                                Color.web(darkTheme ? "#262626" : "#f0f0f0"),
                                null, null)));
            }
        };
        Runnable invalidate = () -> {
            Arrays.fill(cache, null);
            updateBackground.run();
        };
        alphaBox.selectedProperty().addListener(o -> invalidate.run());
        maskedBox.selectedProperty().addListener(o -> invalidate.run());

        int[] index = {0};
        Timeline timeline = new Timeline(
                new KeyFrame(Duration.millis(Math.max(20, 1000.0 / Math.max(1, fps))), ev -> {
                    int i = index[0];
                    if (cache[i] == null) {
                        try {
                            cache[i] = buildFullImage(frames.get(i), alphaBox.isSelected(), maskedBox.isSelected());
                        } catch (Exception ignored) {
                        }
                    }
                    iv.setImage(cache[i]);
                    index[0] = (i + 1) % frames.size();
                })
        );
        timeline.setCycleCount(Animation.INDEFINITE);
        timeline.play();
        dialog.setOnHidden(e -> timeline.stop());

        updateBackground.run();
        return pane;
    }

    // Thumbnail with zoom, background choice and a Split9 grid overlay; a double-click opens a resizable full viewer.
    // Plays the frames of chain when one is given.
    private Node createPropertiesPreview(MipMapInfo info, List<MipMapInfo> chain, int fps,
                                         CheckBox alphaBox, CheckBox maskedBox, CheckBox split9Box,
                                         TextField[] splitFields,
                                         ComboBox<String> uModeCombo,
                                         ComboBox<String> vModeCombo,
                                         TextField uclampField,
                                         TextField vclampField,
                                         Dialog<?> dialog,
                                         String pkgPath) {
        ImageView iv = new ImageView();
        Canvas gridCanvas = new Canvas(0, 0);
        gridCanvas.setMouseTransparent(true);
        StackPane imgWrap = new StackPane(iv, gridCanvas);
        StackPane canvas = new StackPane(imgWrap);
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
        ComboBox<String> bgCombo = new ComboBox<>(
                FXCollections.observableArrayList(tr("bg.checker"), tr("bg.black"), tr("bg.white")));
        bgCombo.getSelectionModel().select(0);
        final double[] ZOOM_LEVELS = {0.25, 0.5, 1.0, 2.0, 4.0, 8.0};
        final int[] zoom = {-1};
        Button zoomOut = new Button("\uD83D\uDD0D\u2212");
        Button zoomIn = new Button("\uD83D\uDD0D+");
        Label zoomLabel = new Label(tr("zoom.fit"));
        zoomLabel.setMinWidth(38);
        zoomLabel.setAlignment(Pos.CENTER);

        // Decoded frames and their lazily built display images.
        List<BufferedImage> frames = new ArrayList<>();
        List<Image> cache = new ArrayList<>();
        int[] index = {0};

        Supplier<Background> bgSupplier = () -> {
            int i = bgCombo.getSelectionModel().getSelectedIndex();
            if (i == 1) return new Background(new BackgroundFill(
                    Color.BLACK, null, null));
            if (i == 2) return new Background(new BackgroundFill(
                    Color.WHITE, null, null));
            return checkerBackground();
        };
        final Runnable applyBg = () -> canvas.setBackground(bgSupplier.get());

        // Cyan split lines that overlay the thumbnail and extend past the 192x192 box when zoomed, parented inside the scrollable canvas so scrolling
        // exposes the whole grid. Positions scaled from tex pix to display pix by zoom factor.
        final Runnable redrawGrid = () -> {
            GraphicsContext g = gridCanvas.getGraphicsContext2D();
            g.clearRect(0, 0, gridCanvas.getWidth(), gridCanvas.getHeight());
            Image img = iv.getImage();
            if (img == null || !split9Box.isSelected() || info.width <= 0 || info.height <= 0) {
                gridCanvas.setWidth(0);
                gridCanvas.setHeight(0);
                return;
            }
            double dispW, dispH;
            if (zoom[0] < 0) {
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
            g.clearRect(0, 0, dispW, dispH);
            g.setStroke(Color.CYAN);
            g.setLineWidth(1);
            // Round to integer with +0.5 offset so the 1px stroke lands on a single pixel row (crisp, not anti-aliased cyan).
            for (int i = 0; i < 3; i++) {
                Integer v = parseIntOrNull(splitFields[i].getText());
                if (v != null && v > 0 && v < info.width) {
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
        for (TextField f : splitFields) {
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
        final Timeline timeline;
        if (chain != null) {
            timeline = new Timeline(
                    new KeyFrame(Duration.millis(Math.max(20, 1000.0 / Math.max(1, fps))), ev -> {
                        if (!frames.isEmpty()) {
                            index[0] = (index[0] + 1) % frames.size();
                            show.run();
                        }
                    })
            );
            timeline.setCycleCount(Animation.INDEFINITE);
            dialog.setOnHidden(e -> timeline.stop());
        } else {
            timeline = null;
        }

        // Decode in the background: the first frame is shown as soon as it is ready, then the whole chain.
        ForkJoinPool.commonPool().execute(() -> {
            try (UnrealPackage utx = new UnrealPackage(new File(pkgPath), true)) {
                BufferedImage first = decodeFullImage(utx, info);
                Platform.runLater(() -> {
                    if (frames.isEmpty()) {
                        frames.add(first);
                        show.run();
                    }
                });
                if (chain != null) {
                    List<BufferedImage> imgs = new ArrayList<>();
                    for (MipMapInfo f : chain) imgs.add(decodeFullImage(utx, f));
                    Platform.runLater(() -> {
                        frames.clear();
                        frames.addAll(imgs);
                        cache.clear();
                        index[0] = 0;
                        show.run();
                        // The frame timeline starts only after the whole chain has decoded, and
                        // only while the dialog is still open: once hidden, nothing would stop it.
                        // If any decode throws, the exception is dropped and the preview keeps
                        // whatever frame was already shown.
                        if (dialog.isShowing()) timeline.play();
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
            final double clampW = (uc != null && uc > 0 && uc < texW) ? uc : texW;
            final double clampH = (vc != null && vc > 0 && vc < texH) ? vc : texH;
            List<Double> cutsX = new ArrayList<>();
            List<Double> cutsY = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                Integer v = parseIntOrNull(splitFields[i].getText());
                if (v != null && v > 0 && v < clampW) cutsX.add((double) v);
            }
            for (int i = 3; i < 6; i++) {
                Integer v = parseIntOrNull(splitFields[i].getText());
                if (v != null && v > 0 && v < clampH) cutsY.add((double) v);
            }
            Collections.sort(cutsX);
            Collections.sort(cutsY);
            boolean split = split9Box.isSelected() && (!cutsX.isEmpty() || !cutsY.isEmpty());
            // In Split9, an axis without cuts is stretched.
            int xMode = split ? (cutsX.isEmpty() ? MODE_STRETCH : MODE_SPLIT) : uModeCombo.getSelectionModel().getSelectedIndex();
            int yMode = split ? (cutsY.isEmpty() ? MODE_STRETCH : MODE_SPLIT) : vModeCombo.getSelectionModel().getSelectedIndex();
            String modeName = split ? "Split9"
                    : (xMode == MODE_STRETCH || yMode == MODE_STRETCH) ? "Stretch"
                    : (xMode == MODE_CLAMP && yMode == MODE_CLAMP) ? "Clamp" : "Tile";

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

            Pane holder = new Pane();
            // Dashed rectangle around the rendered area, drawn outside so edge pixels stay visible.
            Rectangle texBorder = new Rectangle();
            texBorder.setFill(null);
            texBorder.setStroke(Color.web("#3a7bd5"));
            texBorder.setStrokeWidth(1);
            texBorder.setStrokeType(StrokeType.OUTSIDE);
            texBorder.getStrokeDashArray().addAll(6.0, 3.0, 2.0, 3.0);
            texBorder.setMouseTransparent(true);

            Region handle = new Region();
            handle.setMinSize(12, 12);
            handle.setMaxSize(12, 12);
            handle.setStyle("-fx-background-color: #3a7bd5; -fx-cursor: se-resize; -fx-background-radius: 2;");
            Tooltip.install(handle, tip(tr("tooltip.dragResize") + " (" + modeName + ")"));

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
            StackPane bgWrap = new StackPane(holder);
            bgWrap.setBackground(bgSupplier.get());
            StackPane.setAlignment(holder, Pos.TOP_LEFT);
            ScrollPane fullScroll = new ScrollPane(bgWrap);
            fullScroll.setStyle("-fx-background-color: transparent;");
            bgWrap.minWidthProperty().bind(fullScroll.widthProperty().subtract(2));
            bgWrap.minHeightProperty().bind(fullScroll.heightProperty().subtract(2));

            VBox root = new VBox(fullScroll, sizeLabel);
            VBox.setVgrow(fullScroll, Priority.ALWAYS);

            Stage stage = new Stage();
            stage.setTitle(info.name + " (" + info.width + "x" + info.height + ")  —  " + modeName);
            // Window icon.
            if (APP_ICON != null) stage.getIcons().add(APP_ICON);
            stage.initModality(Modality.WINDOW_MODAL);
            stage.initOwner(dialog.getDialogPane().getScene().getWindow());
            double w = Math.min(clampW * 2 + 140, 1280);
            double h = Math.min(clampH * 2 + 170, 960);
            Scene scene = new Scene(root, Math.max(600, w), Math.max(480, h));
            applyThemeToScene(scene);
            scene.setOnKeyPressed(e -> {
                if (e.getCode() == KeyCode.ESCAPE) stage.close();
            });
            stage.setScene(scene);
            // Separate animation loop for the viewer, independent of the thumbnail's.
            if (fullImages.size() > 1) {
                int[] fullIndex = {1};
                Timeline fullTimeline = new Timeline(
                        new KeyFrame(Duration.millis(Math.max(20, 1000.0 / Math.max(1, fps))), ev -> {
                            current[0] = fullImages.get(fullIndex[0]);
                            fullIndex[0] = (fullIndex[0] + 1) % fullImages.size();
                            render.run();
                        })
                );
                fullTimeline.setCycleCount(Animation.INDEFINITE);
                fullTimeline.play();
                stage.setOnHidden(e -> fullTimeline.stop());
            }
            stage.show();
        };
        canvas.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) openFull.run();
        });
        Tooltip.install(sp, tip(tr("tooltip.dblFull")));

        bgCombo.setMaxWidth(Double.MAX_VALUE);
        Tooltip.install(bgCombo, tip(tr("tooltip.background")));
        zoomIn.setTooltip(tip(tr("tooltip.zoomIn")));
        zoomOut.setTooltip(tip(tr("tooltip.zoomOut")));
        Tooltip.install(zoomLabel, tip(tr("tooltip.clickFit")));
        HBox row = new HBox(6, bgCombo, zoomOut, zoomLabel, zoomIn);
        row.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(bgCombo, Priority.ALWAYS);
        return new VBox(6, sp, row);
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
        if (srcW <= 0 || target <= 0) return segs;
        if (mode == MODE_SPLIT && cuts != null && !cuts.isEmpty()) {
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
            double fixedScale = fixedSrc > 0 && target < fixedSrc ? target / fixedSrc : 1.0;
            double centerDst = Math.max(0, target - fixedSrc * fixedScale);
            double dstPos = 0;
            for (int i = 0; i < n; i++) {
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
        if (mode == MODE_STRETCH) {
            segs.add(seg(0, srcW, 0, target, false));
            return segs;
        }
        if (mode == MODE_CLAMP) { // texture drawn once at 1:1
            segs.add(seg(0, Math.min(srcW, target), 0, Math.min(srcW, target), false));
            return segs;
        }
        double p = 0;
        int idx = 0;
        while (p < target) {
            double w = Math.min(srcW, target - p);
            boolean flip = (mode == MODE_MIRROR) && (idx & 1) == 1;
            segs.add(seg(0, w, p, w, flip));
            p += w;
            idx++;
        }
        return segs;
    }

    /**
     * Nearest-neighbor texture scaling with one drawImage per pair of x/y segments;
     * flipped segments are drawn mirrored.
     */
    private static void renderScaledTexture(Canvas canvas, Image img, List<AxisSeg> xs, List<AxisSeg> ys) {
        GraphicsContext g = canvas.getGraphicsContext2D();
        g.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
        g.setImageSmoothing(false);
        for (AxisSeg sx : xs) for (AxisSeg sy : ys) {
            if (!sx.flip && !sy.flip) {
                g.drawImage(img, sx.src, sy.src, sx.srcLen, sy.srcLen, sx.dst, sy.dst, sx.dstLen, sy.dstLen);
                continue;
            }
            g.save();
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
        BufferedImage processed = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int argb = src.getRGB(x, y);
                if (masked) {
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
            float factor = Math.min(1f, (float) i / Math.max(1, mips.length - 1)); // scale 0..1
            byte[] d = mips[i];
            for (int p = 0; p < d.length; p++) {
                if ((p & 3) == 3) continue; // alpha channel
                int v = d[p] & 0xFF;
                d[p] = (byte) (v + (int) ((128 - v) * factor));
            }
        }
    }

    private void runImportJobs(String pkgPath, List<ImportJob> jobs, String skipped) {
        snapshotForUndo();
        progress.setProgress(-1);
        progress.setVisible(true);
        ForkJoinPool.commonPool().execute(() -> {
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
                        if (job.keepParams) {
                            int oldIndex = findTextureIndex(pkgPath, job.fullName);
                            if (oldIndex >= 0) {
                                PackageEditor.FullProps oldProps = PackageEditor.readTexturePropsFull(new File(pkgPath), oldIndex);
                                alpha = Boolean.TRUE.equals(oldProps.values.get("bAlphaTexture"));
                                masked = Boolean.TRUE.equals(oldProps.values.get("bMasked"));
                                Integer oldLod = asInt(oldProps.values.get("LODSet"));
                                lodSet = oldLod != null ? oldLod : 0;
                                try (UnrealPackage up = new UnrealPackage(new File(pkgPath), true)) {
                                    MipMapInfo oldInfo = MipMapInfo.getInfo(up.getExportTable().get(oldIndex));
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
                                if (animRef != null && animRef != 0) keepSets.put("AnimNext", animRef);
                            }
                        }
                        // The props gathered in keepSets are reapplied below after either import,
                        // a texture converted to P8 included.
                        if (job.convertSource != null && job.targetFormat == Resource.Format.P8) {
                            // Convert to paletted => quantize + palette
                            P8Image p8 = Quantizer.quantize(job.convertSource);
                            PackageEditor.importP8Texture(new File(pkgPath), job.fullName, p8.width, p8.height,
                                    p8.indices, p8.palette, mipChain, clampW, clampH, p8.alpha || alpha, masked, lodSet);
                        } else {
                            Resource resource = job.resource;
                            if (job.convertSource != null)
                                resource = Converter.fromImage(
                                        job.convertSource, job.targetFormat, job.fullName, mipChain, job.detailFade, alpha);
                            PackageEditor.importTexture(new File(pkgPath), job.fullName, resource, lodSet, alpha,
                                    masked, mipChain, clampW, clampH);
                        }
                        if (keepSets != null && !keepSets.isEmpty()) {
                            // apply the kept props to the re-imported texture
                            int newIndex = findTextureIndex(pkgPath, job.fullName);
                            if (newIndex >= 0)
                                PackageEditor.updateTextureProps(new File(pkgPath), newIndex, keepSets, Collections.emptySet());
                        }
                    }
                    done++;
                } catch (Exception e) {
                    errors.append(job.fullName).append(": ").append(e).append('\n');
                }
            }
            int imported = done;
            Platform.runLater(() -> {
                progress.setVisible(false);
                if (imported > 0) {
                    markDirty();
                    reloadPackage();
                    // Select the first imported texture's group and name in the browser
                    // (animated imports select their first frame, suffix _0000).
                    PackageTab tab = currentTab;
                    if (tab != null && !jobs.isEmpty()) {
                        ImportJob first = jobs.get(0);
                        int dot = first.fullName.lastIndexOf('.');
                        tab.group = dot > 0 ? first.fullName.substring(0, dot) : NO_GROUP;
                        tab.allGroups = false;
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
        if (pkgPath == null || targets.isEmpty()) return;
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle(trf("msg.exportTitle", what, targets.size()));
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
            try (UnrealPackage utx = new UnrealPackage(new File(pkgPath), true)) {
                Set<File> written = new HashSet<>();
                for (MipMapInfo info : targets) {
                    try {
                        File outDir = dir;
                        if (groupFolders) {
                            String g = groupOf(info);
                            if (!NO_GROUP.equals(g)) {
                                outDir = requireInside(dir, new File(dir, g.replace('.', File.separatorChar)));
                                outDir.mkdirs();
                            }
                        }
                        String shortName = info.name.substring(info.name.lastIndexOf('.') + 1);
                        // A second texture of the same short name in one folder is named by its
                        // full name instead. The file is checked too, since the name could itself
                        // hold path components.
                        File file = new File(outDir, shortName + "." + extFor(info));
                        if (!written.add(file)) file = new File(outDir, info.name + "." + extFor(info));
                        exportOne(utx, info, requireInside(dir, file));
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
        if (!file.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath()))
            throw new IOException("Path outside export folder: " + file);
        return file;
    }

    private static void exportOne(UnrealPackage utx, MipMapInfo info, File out) throws Exception {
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
            default: return "bin";
        }
    }

    /** Delete the selected texture(s) from the package after confirmation. */
    @FXML
    private void deleteTexture() {
        String pkgPath = pkgPathProperty.get();
        List<MipMapInfo> targets = new ArrayList<>(selectedTextures);
        if (targets.isEmpty() && textureInfoProperty.get() != null)
            targets.add(textureInfoProperty.get());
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
        if (!result.isPresent() || result.get() != ButtonType.OK) return;
        snapshotForUndo();
        try (UnrealPackage up = new UnrealPackage(new File(pkgPath), false)) {
            for (MipMapInfo info : targets)
                up.removeExport(info.exportIndex);
        } catch (Exception e) {
            showError(e);
            return;
        }
        if (currentTab != null) currentTab.hadDeletions = true;
        markDirty();
        reloadPackage();
    }

    @FXML
    private void exportSelected() {
        if (selectedTextures.size() > 1)
            massExport(new ArrayList<>(selectedTextures), false, trf("what.selected", selectedTextures.size()));
        else
            exportResource();
    }

    private void renameTexture(MipMapInfo info) {
        String pkgPath = pkgPathProperty.get();
        if (info == null || pkgPath == null)
            return;
        // edit/show the FULL name, group included
        String currentName;
        try (UnrealPackage up = new UnrealPackage(new File(pkgPath), true)) {
            currentName = up.getExportTable().get(info.exportIndex).getObjectInnerFullName();
        } catch (Exception e) {
            showError(e);
            return;
        }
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
            snapshotForUndo();
            try (UnrealPackage up = new UnrealPackage(new File(pkgPath), false)) {
                up.renameExport(info.exportIndex, newName);
            } catch (Exception e) {
                showError(e);
                return;
            }
            markDirty();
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
        selectionAnchor = shownOrder.get(0);
        MipMapInfo last = shownOrder.get(shownOrder.size() - 1);
        if (texturesTable.isVisible()) {
            syncingSelection = true;
            texturesTable.getSelectionModel().clearSelection();
            for (MipMapInfo m : shownOrder) {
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
        // An added texture becomes primary. Removing one makes the last texture still selected
        // primary, or clears the primary when none is left.
        textureInfoProperty.set(selectedTextures.contains(info) ? info
                : selectedTextures.stream().reduce((a, b) -> b).orElse(null));
        updateTileSelection();
    }

    /** Select the contiguous range between the anchor and this texture (in current order). */
    private void rangeSelectTexture(MipMapInfo info) {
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
        if (!texturesTable.isVisible() || syncingSelection)
            return;
        syncingSelection = true;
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
        double top = gridScroll.getVvalue() * (contentHeight - viewportHeight);
        if (tileY < top || tileY + tileH > top + viewportHeight)
            gridScroll.setVvalue(Math.max(0, Math.min(1, tileY / (contentHeight - viewportHeight))));
    }

    /** Load missing thumbnails of the shown non-GFX textures on the background thread; a generation bump stops the run. */
    private void loadThumbnails(List<MipMapInfo> shown) {
        List<MipMapInfo> toLoad = new ArrayList<>();
        for (MipMapInfo info : shown) {
            if (info.format != Resource.Format.GFX && !thumbCache.containsKey(info.exportIndex))
                toLoad.add(info);
        }
        String packagePath = pkgPathProperty.get();
        if (toLoad.isEmpty() || packagePath == null)
            return;
        int generation = thumbGeneration.get();
        thumbExecutor.execute(() -> {
            try (UnrealPackage utx = new UnrealPackage(new File(packagePath), true)) {
                for (MipMapInfo info : toLoad) {
                    if (thumbGeneration.get() != generation)
                        return;
                    try {
                        Image thumb = toThumbnail(decodeThumbSource(utx, info));
                        if (thumb != null) {
                            Platform.runLater(() -> {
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
        UnrealPackage.ExportEntry entry = utx.getExportTable().get(info.exportIndex);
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
            if (Math.max(m.getWidth(), m.getHeight()) >= THUMB_SIZE
                    && Math.max(m.getWidth(), m.getHeight()) < Math.max(best.getWidth(), best.getHeight()))
                best = m;
        }
        return best;
    }

    /** Downscale + convert a raw BufferedImage to an Image for display. */
    private static Image toThumbnail(BufferedImage img) {
        return toThumbnail(img, THUMB_SIZE);
    }

    /** Downscale + convert a raw BufferedImage to an Image, capping the longest side to {@code maxSize}. */
    private static Image toThumbnail(BufferedImage img, int maxSize) {
        if (img == null)
            return null;
        int max = Math.max(img.getWidth(), img.getHeight());
        if (max > maxSize) {
            double s = maxSize / (double) max;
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
        t.printStackTrace();
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        String stackTrace = sw.toString();
        // Header names the root cause's class; content shows its message.
        Throwable root = t;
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
        copyButton.addEventFilter(ActionEvent.ACTION, e -> {
            ClipboardContent content = new ClipboardContent();
            content.putString(stackTrace);
            javafx.scene.input.Clipboard.getSystemClipboard().setContent(content);
            e.consume(); // don't close the dialog
        });
        styleDialog(alert);
        alert.show();
    }

    private static String trimMessage(String s) {
        return s == null ? null : s.substring(0, Math.min(160, s.length()));
    }

    /**
     * Finds the export index of a Texture by full name (case-insensitive).
     * Returns -1 if not found or the package can't be read.
     */
    private static int findTextureIndex(String pkgPath, String fullName) {
        try (UnrealPackage up = new UnrealPackage(new File(pkgPath), true)) {
            for (UnrealPackage.ExportEntry e : up.getExportTable()) {
                if ("Engine.Texture".equals(e.getFullClassName())
                        && e.getObjectInnerFullName().equalsIgnoreCase(fullName))
                    return e.getIndex();
            }
        } catch (Exception ignore) {
        }
        return -1;
    }

	private void onTileDragDetected(MipMapInfo info, VBox tile, MouseEvent e) {
		if (e.getButton() != MouseButton.PRIMARY) return;
		List<File> files = dragExportFiles(info);
		if (!files.isEmpty()) {
			Dragboard db = tile.startDragAndDrop(TransferMode.COPY);
			ClipboardContent cc = new ClipboardContent();
			cc.putFiles(files);
			db.setContent(cc);

			Image dragImg = thumbCache.get(info.exportIndex);
			if (dragImg != null) db.setDragView(dragImg);
		}
		e.consume();
	}

	private void onTileContextMenu(MipMapInfo info, VBox tile, ContextMenuEvent e) {
		if (!selectedTextures.contains(info)) selectTexture(info); else textureInfoProperty.set(info);
		contextMenuTarget = info;
		prepareContextMenu();
		tileContextMenu.show(tile, e.getScreenX(), e.getScreenY());
		e.consume();
	}

	private void onTileMouseClicked(MipMapInfo info, MouseEvent e) {
		if (e.getButton() == MouseButton.PRIMARY) {
			if (e.isControlDown()) toggleSelectTexture(info);
			else if (e.isShiftDown()) rangeSelectTexture(info);
			else {
				selectTexture(info);
				if (e.getClickCount() == 2 && info.format != Resource.Format.GFX) showPropertiesDialog(info);
			}
		}
	}

	private void onTableContextMenu(ContextMenuEvent e) {
		if (pkgPathProperty.get() == null) return;
		pasteItem.setDisable(!canPaste());
		pasteMenu.show(texturesTable, e.getScreenX(), e.getScreenY());
		e.consume();
	}

	private TableRow<MipMapInfo> createTableRow(TableView<MipMapInfo> tv) {
		TableRow<MipMapInfo> row = new TableRow<>();
		row.itemProperty().addListener((obs, old, s) -> updateRowState(row, obs, old, s));
		row.setOnMouseClicked(e -> onRowMouseClicked(row, e));
		row.setOnContextMenuRequested(e -> onRowContextMenu(row, e));
		row.setOnDragDetected(e -> onRowDragDetected(row, e));
		return row;
	}

	private void onRowDragDetected(TableRow<MipMapInfo> row, MouseEvent e) {
		if (row.isEmpty() || e.getButton() != MouseButton.PRIMARY) return;
		List<File> files = dragExportFiles(row.getItem());
		if (!files.isEmpty()) {
			Dragboard db = row.startDragAndDrop(TransferMode.COPY);
			ClipboardContent cc = new ClipboardContent();
			cc.putFiles(files);
			db.setContent(cc);
		}
		e.consume();
	}

	/**
	 * Right-click on a row: keeps the selection if the row is already selected,
	 * otherwise selects only this row, then shows the texture menu.
	 */
	private void onRowContextMenu(TableRow<MipMapInfo> row, ContextMenuEvent e) {
		if (row.isEmpty()) return;
		if (!texturesTable.getSelectionModel().getSelectedItems().contains(row.getItem())) {
			texturesTable.getSelectionModel().clearSelection();
			texturesTable.getSelectionModel().select(row.getItem());
		}
		contextMenuTarget = row.getItem();
		prepareContextMenu();
		tileContextMenu.show(row, e.getScreenX(), e.getScreenY());
		e.consume();
	}

	private void onRowMouseClicked(TableRow<MipMapInfo> row, MouseEvent e) {
		if (!row.isEmpty() && e.getClickCount() == 2
				&& row.getItem().format != Resource.Format.GFX) {
			showPropertiesDialog(row.getItem());
		}
	}

	/**
	 * Marks rows of textures with a bad size and gives them a tooltip with
	 * the texture name, format, dimensions and a warning.
	 */
	private static void updateRowState(TableRow<MipMapInfo> row, ObservableValue<? extends MipMapInfo> obs, MipMapInfo old, MipMapInfo item) {
		boolean bad = item != null && isBadSize(item);
		row.pseudoClassStateChanged(BADSIZE_PC, bad);
		if (bad) {
			Tooltip t = tip(item.name.substring(item.name.lastIndexOf('.') + 1)
					+ " [" + formatDisplay(item.format) + "] " + item.width + "x" + item.height);
			Label warn = new Label(trf("msg.badSize", item.width + "x" + item.height));
			warn.setStyle("-fx-text-fill: #ff6b6b; -fx-font-weight: bold;");
			warn.setWrapText(true);
			t.setGraphic(warn);
			t.setContentDisplay(ContentDisplay.BOTTOM);
			row.setTooltip(t);
		} else {
			row.setTooltip(null);
		}
	}

	private static ObservableValue<String> offsetsCellValue(TableColumn.CellDataFeatures<MipMapInfo, String> param) {
		return new ReadOnlyStringWrapper(param.getValue().offsets == null ? "-" : String.valueOf(param.getValue().offsets.length));
	}

	private static ObservableValue<String> sizeCellValue(TableColumn.CellDataFeatures<MipMapInfo, String> param) {
		return new ReadOnlyStringWrapper(param.getValue().format == Resource.Format.GFX ? "-" : param.getValue().width + "x" + param.getValue().height);
	}

	private static ObservableValue<String> extCellValue(TableColumn.CellDataFeatures<MipMapInfo, String> param) {
		return new ReadOnlyStringWrapper(extFor(param.getValue()).toUpperCase());
	}

	private static ObservableValue<String> formatCellValue(TableColumn.CellDataFeatures<MipMapInfo, String> param) {
		return new ReadOnlyStringWrapper(String.valueOf(param.getValue().format).toUpperCase());
	}

	private static ObservableValue<String> groupCellValue(TableColumn.CellDataFeatures<MipMapInfo, String> param) {
		return new ReadOnlyStringWrapper(groupOf(param.getValue()));
	}

	private static ObservableValue<String> nameCellValue(TableColumn.CellDataFeatures<MipMapInfo, String> param) {
		return new ReadOnlyStringWrapper(param.getValue().name.substring(param.getValue().name.lastIndexOf('.') + 1));
	}

	private TableCell<MipMapInfo, MipMapInfo> createPreviewCell(TableColumn<MipMapInfo, MipMapInfo> col) {
		return new TableCell<MipMapInfo, MipMapInfo>() {
			@Override
			protected void updateItem(MipMapInfo item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setGraphic(null);
					return;
				}
				if (item.format == Resource.Format.GFX) {
					Label gfx = new Label("GFX");
					gfx.setStyle("-fx-text-fill: #808080; -fx-font-weight: bold;");
					StackPane pane = new StackPane(gfx);
					pane.setPrefSize(TABLE_THUMB_SIZE, TABLE_THUMB_SIZE);
					setGraphic(pane);
					return;
				}
				ImageView iv = new ImageView();
				iv.imageProperty().bind(thumbProperty(item.exportIndex));
				iv.setFitWidth(TABLE_THUMB_SIZE);
				iv.setFitHeight(TABLE_THUMB_SIZE);
				iv.setPreserveRatio(true);
				iv.setSmooth(true);
				// Overlay from split9Overlay, drawn over the thumbnail if present.
				StackPane pane = new StackPane(iv);
				pane.setPrefSize(TABLE_THUMB_SIZE, TABLE_THUMB_SIZE);
				Node grid = split9Overlay(item, TABLE_THUMB_SIZE);
				if (grid != null) pane.getChildren().add(grid);
				setGraphic(pane);
			}
		};
	}

	private static ObservableValue<MipMapInfo> objectCellValue(TableColumn.CellDataFeatures<MipMapInfo, MipMapInfo> param) {
		return new ReadOnlyObjectWrapper<>(param.getValue());
	}

	/** Gives a dialog's window the application icon if it has none. */
	private static void applyAppIcon(Dialog<?> dialog, DialogEvent evt) {
		Scene scene = dialog.getDialogPane().getScene();
		Window w = scene != null ? scene.getWindow() : null;
		if (w instanceof Stage && ((Stage) w).getIcons().isEmpty()) {
			((Stage) w).getIcons().add(APP_ICON);
		}
	}

	/** Opens the project site in the system browser. */
	private void openProjectSite(ActionEvent e) {
		try {
			application.getHostServices().showDocument("https://texture-tools.example/");
		} catch (Exception ignored) {}
	}

	/** Lets the user pick a directory for the path field, starting at its current value. */
	private static void chooseDirectory(TextField pathField, Dialog<?> dialog, ActionEvent e) {
		DirectoryChooser chooser = new DirectoryChooser();
		File initial = new File(pathField.getText().trim());
		if (initial.isDirectory()) chooser.setInitialDirectory(initial);
		File dir = chooser.showDialog(dialog.getDialogPane().getScene().getWindow());
		if (dir != null) pathField.setText(dir.getAbsolutePath());
	}

	/** Applies the theme and tooltips to a new scene and registers its shortcuts. */
	private void onSceneChanged(ObservableValue<? extends Scene> observable, Scene oldValue, Scene newValue) {
		if (newValue == null) return;
		applyThemeToScene(newValue);
		tuneTooltips(newValue.getRoot());
		newValue.getAccelerators().put(new KeyCodeCombination(KeyCode.O, KeyCombination.SHORTCUT_DOWN), this::selectPackage);
		newValue.getAccelerators().put(new KeyCodeCombination(KeyCode.N, KeyCombination.SHORTCUT_DOWN), this::createPackage);
		newValue.getAccelerators().put(new KeyCodeCombination(KeyCode.S, KeyCombination.SHORTCUT_DOWN), this::savePackage);

		newValue.addEventFilter(KeyEvent.KEY_PRESSED, e -> onSceneKeyPressed(newValue, e));
	}

	private void onSceneKeyPressed(Scene scene, KeyEvent e) {
		if (e.getCode() == KeyCode.F1) {
			showAboutDialog();
			e.consume();
		} else if (e.getCode() == KeyCode.F2 && !(scene.getFocusOwner() instanceof TextInputControl)) {
			MipMapInfo sel = textureInfoProperty.get();
			if (sel != null) { renameTexture(sel); e.consume(); }
		} else if (e.getCode() == KeyCode.F5) {

			reloadFromDisk();
			e.consume();
		} else if (e.getCode() == KeyCode.DELETE && !(scene.getFocusOwner() instanceof TextInputControl)) {

			deleteTexture();
			e.consume();
		} else if (e.getCode() == KeyCode.ENTER && !(scene.getFocusOwner() instanceof TextInputControl)) {
			MipMapInfo sel = textureInfoProperty.get();
			if (sel != null && sel.format != Resource.Format.GFX) {
				showPropertiesDialog(sel);
				e.consume();
			}
		} else if (e.isShortcutDown() && !(scene.getFocusOwner() instanceof TextInputControl)) {
			if (e.getCode() == KeyCode.C) {
				if (e.isShiftDown()) copyTextureParams(); else copySelectedTextures();
				e.consume();
			} else if (e.getCode() == KeyCode.V) {
				if (e.isShiftDown()) pasteTextureParams();   // Ctrl+Shift+V вставить параметры
				else pasteTexture();
				e.consume();
			} else if (e.getCode() == KeyCode.X) {
				cutSelectedTextures();
				e.consume();
			} else if (e.getCode() == KeyCode.Z) {
				if (e.isShiftDown()) redo(); else undo();
				e.consume();
			} else if (e.getCode() == KeyCode.D) {
				deleteTexture();
				e.consume();
			} else if (e.getCode() == KeyCode.A) {
				selectAllTextures();
				e.consume();
			} else if (e.getCode() == KeyCode.W) {
				if (currentTab != null && currentTab.uiTab != null) closeTabs(Collections.singletonList(currentTab.uiTab));
				e.consume();
			}
		}
	}

	/**
	 * Animation step for a table cell: shows the next frame's cached thumbnail.
	 */
	private void advanceTableFrame(List<MipMapInfo> chain, int[] index, SimpleObjectProperty<Image> prop, ActionEvent e) {
		MipMapInfo frame = chain.get(index[0]);
		index[0] = (index[0] + 1) % chain.size();
		Image image = thumbCache.get(frame.exportIndex);
		if (image != null) prop.set(image);
	}

	/** Animation step for a grid tile: shows the next frame's cached thumbnail. */
	private void advanceTileFrame(List<MipMapInfo> chain, int[] index, ImageView iv, ActionEvent e) {
		MipMapInfo frame = chain.get(index[0]);
		index[0] = (index[0] + 1) % chain.size();
		Image image = thumbCache.get(frame.exportIndex);
		if (image != null) iv.setImage(image);
	}

	/** Updating the ContextMenu state of the tab — each time when opening. */
	private void updateTabMenuState(Tab tab, MenuItem closeOthers, MenuItem closeRight, MenuItem closeLeft, MenuItem closeUnchanged, MenuItem save, MenuItem repair, WindowEvent e) {
		int i = packageTabs.getTabs().indexOf(tab);
		int n = packageTabs.getTabs().size();
		closeOthers.setDisable(n <= 1);
		closeRight.setDisable(i >= n - 1);
		closeLeft.setDisable(i <= 0);
		boolean anyUnchanged = false;
		for (Tab t : packageTabs.getTabs()) {
			if (!((PackageTab) t.getUserData()).dirty) {
				anyUnchanged = true;
				break;
			}
		}
		closeUnchanged.setDisable(!anyUnchanged);
		PackageTab pt = (PackageTab) tab.getUserData();
		save.setDisable(!pt.dirty && (pt.cryptVer == 121) == pt.saveEncrypted);
		repair.setVisible(pt.tampered);
	}

	private void repairFromTabMenu(Tab tab, ActionEvent e) {
		packageTabs.getSelectionModel().select(tab);
		repairPackage();
	}

	private static void openTabLocation(Tab tab, ActionEvent e) {
		File f = new File(((PackageTab) tab.getUserData()).path);
		try {
			// This "explorer.exe /select," call opens a folder window with the file highlighted.
			// If the file is missing, its parent folder is opened instead, off the FX thread as in
			// openInExternal. If neither exists, nothing happens.
			if (f.exists()) new ProcessBuilder("explorer.exe", "/select,", f.getAbsolutePath()).start();
			else if (f.getParentFile() != null && f.getParentFile().exists()) ForkJoinPool.commonPool().execute(() -> {
				try { Desktop.getDesktop().open(f.getParentFile()); } catch (Exception ex) { Platform.runLater(() -> showError(ex)); }
			});
		} catch (Exception ex) { showError(ex); }
	}

	private static void copyTabPath(Tab tab, ActionEvent e) {
		ClipboardContent content = new ClipboardContent();
		content.putString(((PackageTab) tab.getUserData()).path);
		javafx.scene.input.Clipboard.getSystemClipboard().setContent(content);
	}

	private void showTabSettings(Tab tab, ActionEvent e) {
		packageTabs.getSelectionModel().select(tab);
		showPackageSettings();
	}

	private void saveTabAs(Tab tab, ActionEvent e) {
		packageTabs.getSelectionModel().select(tab);
		saveAsPackage((PackageTab) tab.getUserData());
	}

	private void saveTab(Tab tab, ActionEvent e) {
		savePackage((PackageTab) tab.getUserData());
	}

	private void closeUnchangedTabs(ActionEvent e) {
		List<Tab> unchanged = new ArrayList<>();
		for (Tab t : packageTabs.getTabs()) {
			if (!((PackageTab) t.getUserData()).dirty) unchanged.add(t);
		}
		closeTabs(unchanged);
	}

	private void closeTabsLeft(Tab tab, ActionEvent e) {
		int i = packageTabs.getTabs().indexOf(tab);
		closeTabs(new ArrayList<>(packageTabs.getTabs().subList(0, i)));
	}

	private void closeTabsRight(Tab tab, ActionEvent e) {
		int i = packageTabs.getTabs().indexOf(tab);
		closeTabs(new ArrayList<>(packageTabs.getTabs().subList(i + 1, packageTabs.getTabs().size())));
	}

	private void closeOtherTabs(Tab tab, ActionEvent e) {
		List<Tab> others = new ArrayList<>(packageTabs.getTabs());
		others.remove(tab);
		closeTabs(others);
	}

	private void closeAllTabs(ActionEvent e) {
		closeTabs(new ArrayList<>(packageTabs.getTabs()));
	}

	private void closeTab(Tab tab, ActionEvent e) {
		closeTabs(Collections.singletonList(tab));
	}

	private void onTabSelectionChanged(ObservableValue<? extends Tab> observable, final Tab oldTab, final Tab newTab) {
		if (oldTab != null && currentTab != null && currentTab == oldTab.getUserData()) {
			saveTabState(currentTab);
		}
		PackageTab tab = newTab == null ? null : (PackageTab) newTab.getUserData();
		currentTab = tab;
		pkgPathProperty.setValue(tab == null ? null : tab.workFile.getAbsolutePath());
		updateSaveButton();
		clearBrowserUI();
		if (tab != null) {
			if (tab.loaded) {
				applyTabToUI(tab);
			} else {
				scanPackage(tab);
			}
		}
	}

	/**
	 * Once the TabPane skin exists, hides its control buttons.
	 */
	private void onSkinChanged(ObservableValue<? extends Skin<?>> observable, Skin<?> oldSkin, Skin<?> newSkin) {
		if (newSkin != null) Platform.runLater(this::hideTabControlButtons);
	}

	private static void saveExportDirPref(ObservableValue<? extends String> observable, final String oldValue, final String newValue) {
		L2Tool.getPrefs().put(KEY_EXPORT_INITIAL_DIRECTORY, newValue);
	}

	private static void saveUtxDirPref(ObservableValue<? extends String> observable, final String oldValue, final String newValue) {
		L2Tool.getPrefs().put(KEY_PKG_INITIAL_DIRECTORY, newValue);
	}

	private static void saveImageDirPref(ObservableValue<? extends String> observable, final String oldValue, final String newValue) {
		L2Tool.getPrefs().put(KEY_IMAGE_INITIAL_DIRECTORY, newValue);
	}

	/** Right-click on the grid background shows the paste menu. */
	private void onGridContextMenu(ContextMenuEvent e) {
		if (pkgPathProperty.get() == null) return;
		pasteItem.setDisable(!canPaste());
		pasteMenu.show(texturesGrid, e.getScreenX(), e.getScreenY());
		e.consume();
	}

	private void onSelectedTextureChanged(ObservableValue<? extends MipMapInfo> observable, final MipMapInfo oldValue, final MipMapInfo newValue) {
		updateTileSelection();
	}

	private void clearFilter(MouseEvent e) {
		filterField.clear();
		filterField.requestFocus();
	}

    private static class ImportJob {
        final String fullName;
        final Resource resource;
        final byte[] fileBytes;
        final String fileExt;
        final String existingClass;
        final int lodSet;
        final boolean alpha;
        final boolean masked;
        final boolean mipChain;
        final BufferedImage convertSource;
        final Resource.Format targetFormat;
        final boolean detailFade;
        final int clampW, clampH;
        final List<BufferedImage> gifFrames;
        final float gifFps;
        final boolean gifLoop;
        final boolean keepParams;

        ImportJob(String fullName, Resource resource, byte[] fileBytes, String fileExt, String existingClass, int lodSet,
                  boolean alpha, boolean masked, boolean mipChain, BufferedImage convertSource, Resource.Format targetFormat, boolean detailFade,
                  int clampW, int clampH, List<BufferedImage> gifFrames, float gifFps, boolean gifLoop,
                  boolean keepParams) {
            this.fullName = fullName;
            this.resource = resource;
            this.fileBytes = fileBytes;
            this.fileExt = fileExt;
            this.existingClass = existingClass;
            this.lodSet = lodSet;
            this.alpha = alpha;
            this.masked = masked;
            this.mipChain = mipChain;
            this.convertSource = convertSource;
            this.targetFormat = targetFormat;
            this.detailFade = detailFade;
            this.clampW = clampW;
            this.clampH = clampH;
            this.gifFrames = gifFrames;
            this.gifFps = gifFps;
            this.gifLoop = gifLoop;
            this.keepParams = keepParams;
        }
    }
}
