package acmi.l2.clientmod.l2tool;
import acmi.l2.clientmod.io.UnrealPackage;
import acmi.l2.clientmod.l2tool.img.DDS;
import acmi.l2.clientmod.l2tool.img.G16;
import acmi.l2.clientmod.l2tool.img.MipMapInfo;
import acmi.l2.clientmod.l2tool.img.P8Image;
import acmi.l2.clientmod.l2tool.img.Resource;
import acmi.l2.clientmod.l2tool.img.TGA;
import acmi.l2.clientmod.l2tool.pkg.PackageEditor;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.image.Image;

public class Controller implements Initializable {

    @FXML
    private TabPane packageTabs;
    @FXML
    private ProgressIndicator progress;

    private final StringProperty pkgPathProperty = new SimpleStringProperty();
    private final ObjectProperty<MipMapInfo> textureInfoProperty = new SimpleObjectProperty<>();

    private final List<ClipItem> clipboardItems = new ArrayList<>();
    private final LinkedHashSet<MipMapInfo> selectedTextures = new LinkedHashSet<>();

    // Per-tab state of an open package: its working file, undo/redo snapshots and view state.
    private static class PackageTab {
        String path;
        File workFile;
        Tab uiTab;
        boolean dirty;
        boolean tampered;
        boolean hadDeletions;
        int cryptVer;
        boolean saveEncrypted;
        /**
         * Used as stacks: the newest snapshot is the last element. Snapshot files sit beside
         * workFile and are named from snapshotSeq, which only grows, so names never repeat within
         * a tab.
         */
        final List<File> undoFiles = new ArrayList<>();
        final List<File> redoFiles = new ArrayList<>();
        int snapshotSeq;
        final List<MipMapInfo> textures = new ArrayList<>();
        final java.util.Map<Integer, Image> thumbs = new java.util.HashMap<>();
        boolean loaded;
        String group;                      // selected group
        boolean allGroups;
        String filter;                     // typed text filter
        String selectedName;               // remember selected texture across refresh

        PackageTab(String path) {
            this.path = path;
        }
    }
    private PackageTab currentTab;

    /**
     * Holds either a decoded texture (gfx false: resource, props and fullParams set) or raw GFx
     * bytes (gfx true: gfxBytes and gfxExt set); the other group is always null.
     */
    private static class ClipItem {
        final String shortName;
        final boolean gfx;
        final Resource resource;
        final byte[] gfxBytes;
        final String gfxExt;
        final PackageEditor.TexProps props;
        final java.util.Map<String, Object> fullParams;

        ClipItem(String shortName, Resource resource, PackageEditor.TexProps props,
                 java.util.Map<String, Object> fullParams) {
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
     * May be null; every use checks it, and then only the file-list flavor is offered and the
     * clipboard is never recognized as ours.
     */
    private static final DataFlavor L2_CLIP_FLAVOR = createL2ClipFlavor();

    // "Open externally": an object exported to a temp file and handed to an external editor. A watcher
    // re-imports the temp when the editor saves it (detected by the file settling).
    private static class EditSession {
        final PackageTab tab;
        final String innerName;
        final String objectClass;   // full class - routes edits to importGfx (Engine.GFxFlash) or importTexture
        final String ext;
        final File tempFile;
        /**
         * stableTicks is -1 while idle, becomes 1 on a timestamp change, and reaching 0 on an
         * unchanged poll triggers the re-import. lastModified starts at the exported file's time,
         * so the export itself never counts as an edit.
         */
        long lastModified;
        int stableTicks;
        EditSession(PackageTab tab, String innerName, String objectClass, String ext, File tempFile) {
            this.tab = tab;
            this.innerName = innerName;
            this.objectClass = objectClass;
            this.ext = ext;
            this.tempFile = tempFile;
            this.lastModified = tempFile.lastModified();
            this.stableTicks = -1;
        }
    }
    /**
     * Copy-on-write because the watcher iterates while a pool thread adds sessions and the loop
     * itself removes them; removing inside a plain for-each would throw
     * ConcurrentModificationException.
     */
    private final List<EditSession> editSessions = new java.util.concurrent.CopyOnWriteArrayList<>();
    private Thread editWatcher;

    private static String sanitizeFileName(String name) {
        // Anything outside letters, digits, dot, underscore and dash becomes '_', e.g. "Tex
        // Name(1)" -> "Tex_Name_1_". Distinct names can map to the same result.
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    // Shows the Windows "Open with" dialog for the file; falls back to the desktop's default handler.
    private static void openWithExternalProgram(File file) throws IOException {
        try {
            // rundll32 exists only on Windows; elsewhere start() throws and the desktop fallback
            // runs. A launched process that fails later is not detected.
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
        // P8 textures are never opened externally.
        if (info == null || tab == null || pkgPath == null || info.format == Resource.Format.P8) {
            return;
        }
        String ext = extFor(info);
        // All sessions share this directory, so reopening the same object reuses the same temp
        // path.
        File dir = new File(System.getProperty("java.io.tmpdir"), "l2tool_edit");
        dir.mkdirs();
        // -1 makes the indicator indeterminate.
        progress.setProgress(-1);
        progress.setVisible(true);
        java.util.concurrent.ForkJoinPool.commonPool().execute(() -> {
            try {
                String innerName;
                String objectClass;
                File tmp;
                // The export reads the package at pkgPath, while the re-import later writes to the
                // session tab's working file.
                try (UnrealPackage utx = new UnrealPackage(new File(pkgPath), true)) {
                    UnrealPackage.ExportEntry entry = utx.getExportTable().get(info.exportIndex);
                    innerName = entry.getObjectInnerFullName();
                    objectClass = entry.getFullClassName();
                    tmp = new File(dir, sanitizeFileName(innerName) + "." + ext);
                    exportOne(utx, info, tmp);
                }
                tmp.deleteOnExit();
                File ftmp = tmp;
                // Reopening the same temp replaces its session, so one save is not re-imported
                // twice.
                editSessions.removeIf(s -> s.tempFile.equals(ftmp));
                editSessions.add(new EditSession(tab, innerName, objectClass, ext, tmp));
                openWithExternalProgram(tmp);
                Platform.runLater(() -> {
                    progress.setVisible(false);
                    // ensureEditWatcher is only called here, on the FX thread, so its null check
                    // is not raced.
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
        // Only one watcher is ever created; the field is never cleared, and the thread ends only
        // if interrupted.
        if (editWatcher != null) return;
        editWatcher = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(700);
                } catch (InterruptedException e) {
                    return;
                }
                for (EditSession s : editSessions) {
                    // Errors for one session are swallowed so the loop keeps polling the others.
                    try {
                        // A closed tab or a missing working file ends the session and deletes its
                        // temp.
                        if (!packageTabs.getTabs().contains(s.tab.uiTab) || !s.tab.workFile.exists()) {
                            editSessions.remove(s);
                            s.tempFile.delete();
                            continue;
                        }
                        // A temp removed by the editor keeps its session; polling resumes once the
                        // file reappears.
                        if (!s.tempFile.exists()) {
                            continue;
                        }
                        long mod = s.tempFile.lastModified();
                        // With 700 ms polls, a save is seen at the next poll (ticks 1); if the
                        // following poll sees the same time, ticks hits 0 and the re-import runs,
                        // so at least one full quiet interval passes. Another write in between
                        // restarts the count.
                        if (mod != s.lastModified) {
                            s.lastModified = mod;
                            s.stableTicks = 1;
                        } else if (s.stableTicks > 0 && --s.stableTicks == 0) {
                            // Back to idle before scheduling, so one save fires only once.
                            s.stableTicks = -1;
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
        // The tab may have closed between the watcher's check and this runnable.
        if (!packageTabs.getTabs().contains(s.tab.uiTab)) {
            return;
        }
        String pkgPath = s.tab.workFile.getAbsolutePath();
        File edited = s.tempFile;
        // Snapshot taken on the FX thread before the background import, so undo returns to the
        // pre-import file. It stays on the undo stack even if the import fails.
        snapshotForUndo(s.tab);
        progress.setProgress(-1);
        progress.setVisible(true);
        java.util.concurrent.ForkJoinPool.commonPool().execute(() -> {
            try {
                if ("Engine.GFxFlash".equals(s.objectClass)) {
                    // .gfx goes in raw; an embedded image is re-written in its own format first.
                    byte[] bytes;
                    if ("gfx".equals(s.ext)) {
                        bytes = Files.readAllBytes(edited.toPath());
                    } else {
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
                    boolean alpha = false;
                    boolean masked = false;
                    int lodSet = 0;
                    int uclamp = 0;
                    int vclamp = 0;
                    // With no old texture, a mip chain is requested only if the edited image
                    // already has several levels; with one, the old texture's chain decides.
                    boolean mipChain = res.getData().length > 1;
                    Map<String, Object> keep = new HashMap<>();
                    // Old properties are read before the import. Missing values fall back to
                    // false/0, and clamps reset to 0 when the size changed.
                    int oldIndex = findTextureIndex(pkgPath, s.innerName);
                    if (oldIndex >= 0) {
                        PackageEditor.FullProps op = PackageEditor.readTexturePropsFull(new File(pkgPath), oldIndex);
                        alpha = Boolean.TRUE.equals(op.values.get("bAlphaTexture"));
                        masked = Boolean.TRUE.equals(op.values.get("bMasked"));
                        Integer l = asInt(op.values.get("LODSet"));
                        lodSet = l != null ? l : 0;
                        try (UnrealPackage up = new UnrealPackage(new File(pkgPath), true)) {
                            MipMapInfo oi = MipMapInfo.getInfo(up.getExportTable().get(oldIndex));
                            mipChain = oi.offsets.length > 1;
                            // keep clamps only if the new image has the old dimensions
                            if (oi.width == res.getWidth() && oi.height == res.getHeight()) {
                                Integer u = asInt(op.values.get("UClamp"));
                                Integer v = asInt(op.values.get("VClamp"));
                                uclamp = u != null ? u : 0;
                                vclamp = v != null ? v : 0;
                            }
                        }
                        for (String pn : COPYABLE_PARAMS) {
                            Object v = op.values.get(pn);
                            if (v != null) keep.put(pn, v);
                        }
                        Integer an = asInt(op.values.get("AnimNext"));
                        // AnimNext is carried over only when non-zero.
                        if (an != null && an != 0) keep.put("AnimNext", an);
                    }
                    PackageEditor.importTexture(new File(pkgPath), s.innerName, res, lodSet, alpha, masked,
                            mipChain, uclamp, vclamp);
                    if (!keep.isEmpty()) {
                        // The index is looked up by name again after the import rather than
                        // reusing oldIndex.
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
                    // Only the visible tab is reloaded; other tabs just get their status
                    // refreshed.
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
        // Undo pops from undoFiles and pushes the current file onto redoFiles; redo does the
        // reverse, so undo then redo returns the same bytes.
        List<File> from = undo ? tab.undoFiles : tab.redoFiles;
        List<File> to = undo ? tab.redoFiles : tab.undoFiles;
        if (from.isEmpty()) {
            return;
        }
        try {
            // The current state is saved first so the swap is reversible; snapshotSeq++ keeps the
            // name unique.
            File current = new File(tab.workFile.getParentFile(), "undo_" + (tab.snapshotSeq++) + ".bin");
            Files.copy(tab.workFile.toPath(), current.toPath(), StandardCopyOption.REPLACE_EXISTING);
            current.deleteOnExit();
            to.add(current);
            // The last element is the most recent snapshot.
            File snapshot = from.remove(from.size() - 1);
            Files.copy(snapshot.toPath(), tab.workFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            snapshot.delete();
            // the restored file may use a different cipher version, so re-read it
            tab.cryptVer = PackageEditor.cryptVersion(tab.workFile);
        } catch (Exception e) {
            showError(e);
            return;
        }
        // A restore always marks the tab dirty, even when it lands on the saved state.
        tab.dirty = true;
        updateTabStatus(tab);
        updateSaveButton();
        reloadPackage(); // re-render the restored state
    }

    // After a list rebuild, focus the group of the texture with the given full name.
    private void focusAfterReload(String fullInnerName) {
        PackageTab tab = currentTab;
        if (tab == null) {
            return;
        }
        int dot = fullInnerName.lastIndexOf('.');
        // e.g. "A.B.Tex" -> group "A.B"; "Tex" or ".Tex" (dot at index 0) -> "(no group)".
        tab.group = dot > 0 ? fullInnerName.substring(0, dot) : "(no group)";
        tab.allGroups = false;
        tab.selectedName = fullInnerName;
    }

    // All selected textures (multi-select), falling back to the single focused one.
    private List<MipMapInfo> currentSelection() {
        // LinkedHashSet keeps selection order; a fresh list is returned, so callers may keep it.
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
        // Every call empties this directory first, so files from an earlier copy disappear when a
        // later paste reads the clipboard.
        File[] old = dir.listFiles();
        if (old != null) {
            for (File f : old) f.delete();
        }
        dir.mkdirs();
        List<File> files = new ArrayList<>();
        try (UnrealPackage utx = new UnrealPackage(new File(pkgPath), true)) {
            for (MipMapInfo info : sel) {
                try {
                    // Text after the last dot; a name without a dot is used whole (-1 + 1 = 0).
                    // Textures whose short names sanitize alike write one file but are listed
                    // twice.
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
        // getTransferData runs when a paste target asks, not now; sel and pkgPath are captured as
        // they are at copy time.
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

            public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException {
                if (L2_CLIP_FLAVOR != null && L2_CLIP_FLAVOR.equals(f)) {
                    return "l2tools";
                }
                if (DataFlavor.javaFileListFlavor.equals(f)) {
                    try {
                        return exportSelectionToTemp(pkgPath, sel);
                    } catch (Exception e) {
                        return new ArrayList<File>();
                    }
                }
                throw new UnsupportedFlavorException(f);
            }
        };
        try {
            // Null owner means no notice when another program replaces the contents. Clipboard
            // errors are ignored.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(t, null);
        } catch (Exception ignore) {
        }
    }

    // True if there's anything to paste: our in-memory copy, or importable files on the OS clipboard.
    private boolean canPaste() {
        // The in-memory copy comes first; OS files count only when the clipboard isn't ours, so
        // our own exported temps are not offered as foreign files.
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
            // Any clipboard error answers true, which makes canPaste skip the OS file check.
            return true;
        }
    }

    // Files currently on the OS clipboard (file-list flavor), or null.
    @SuppressWarnings("unchecked")
    private List<File> systemClipboardFiles() {
        try {
            Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
            if (!cb.isDataFlavorAvailable(DataFlavor.javaFileListFlavor)) {
                // Null means no file list or an error; an empty list means a file list with no
                // File entries.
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
        // skippedOut needs at least one element; its first slot receives how many textures were
        // skipped (P8 without palette, unsupported formats).
        List<ClipItem> items = new ArrayList<>();
        int skipped = 0;
        try (UnrealPackage utx = new UnrealPackage(new File(pkgPath), true)) {
            for (MipMapInfo info : sel) {
                if (info.format == Resource.Format.P8) {
                    // P8: keep the raw indices + palette so paste can re-import a true paletted texture.
                    if (info.palette == null) {
                        skipped++;
                        continue;
                    }
                    byte[] raw = utx.getExportTable().get(info.exportIndex).getObjectRawData();
                    // Only the top mip level's indices are copied: offsets[0] up to offsets[0] +
                    // sizes[0].
                    byte[] idx = java.util.Arrays.copyOfRange(raw, info.offsets[0],
                            info.offsets[0] + info.sizes[0]);
                    boolean pAlpha = false;
                    // Any palette entry with alpha other than 255 marks the copy as alpha.
                    for (java.awt.Color c : info.palette.colors) {
                        if (c != null && c.getAlpha() != 255) { pAlpha = true; break; }
                    }
                    P8Image p8 = P8Image.of(info.width, info.height, idx, info.palette.colors, pAlpha);
                    PackageEditor.TexProps basic = new PackageEditor.TexProps();
                    basic.alpha = pAlpha;
                    basic.masked = false;
                    // LODSet falls back to -1 here, while re-import falls back to 0.
                    basic.lodSet = -1;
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
                    // P8 items carry no copyable params.
                    items.add(new ClipItem(shortName, p8, basic, new HashMap<>()));
                    continue;
                }
                if (info.format == Resource.Format.GFX) {
                    // GFX has no RGBA Resource - carry the embedded bytes straight through.
                    String shortName = info.name.substring(info.name.lastIndexOf('.') + 1);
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
                    default:
                        // Any other format is counted as skipped.
                        skipped++;
                        continue;
                }
                PackageEditor.TexProps basic = new PackageEditor.TexProps();
                java.util.Map<String, Object> full = new java.util.HashMap<>();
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
                    // On failure the simpler parser supplies basic and full stays empty, so only
                    // the basic props travel.
                    basic = PackageEditor.parseTextureProps(new File(pkgPath), info.exportIndex);
                }
                String shortName = info.name.substring(info.name.lastIndexOf('.') + 1);
                items.add(new ClipItem(shortName, res, basic, full));
            }
        }
        skippedOut[0] = skipped;
        return items;
    }

}
