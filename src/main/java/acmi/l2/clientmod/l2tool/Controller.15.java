package acmi.l2.clientmod.l2tool;

import acmi.l2.clientmod.l2tool.img.MipMapInfo;
import acmi.l2.clientmod.l2tool.img.Resource;
import acmi.l2.clientmod.l2tool.pkg.PackageEditor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javafx.fxml.Initializable;
import javafx.scene.control.Tab;
import javafx.scene.image.Image;

public class Controller implements Initializable {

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
         * Final lists: they are cleared or appended in place, never replaced.
         */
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

        PackageTab(String path) { this.path = path; }
    }

    private static class EditSession {
        final PackageTab tab;
        final String innerName;
        final String objectClass;
        final String ext;
        final File tempFile;
        long lastModified;
        int stableTicks;

        EditSession(PackageTab tab, String innerName, String objectClass, String ext, File tempFile) {
            this.tab = tab;
            this.innerName = innerName;
            this.objectClass = objectClass;
            this.ext = ext;
            this.tempFile = tempFile;
            // Holds the temp file's modification time as of construction. File.lastModified
            // returns 0 when the file does not exist.
            this.lastModified = tempFile.lastModified();
            // Starts at -1, below any count reached by counting up from zero.
            this.stableTicks = -1;
        }
    }

    private static class ClipItem {
        final String shortName;
        final boolean gfx;
        final Resource resource;
        final byte[] gfxBytes;
        final String gfxExt;
        final PackageEditor.TexProps props;
        final java.util.Map<String, Object> fullParams;

        /**
         * A ClipItem holds one of two payloads, chosen by which constructor is used. This one sets
         * gfx to false and fills resource, props and fullParams, leaving gfxBytes and gfxExt null.
         */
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

        /**
         * This constructor sets gfx to true and fills only gfxBytes and gfxExt; resource, props
         * and fullParams are always null here. Check gfx before reading either group.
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

        /**
         * The arguments are positional, and several neighbours share a type (alpha, masked,
         * mipChain; clampW, clampH). Swapping them still compiles but changes behaviour. Every
         * field is final, so a job cannot be changed after construction.
         */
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

    private static class AxisSeg {
        double src, srcLen, dst, dstLen;
        boolean flip;
    }
}
