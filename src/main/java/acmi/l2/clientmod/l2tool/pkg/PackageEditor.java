package acmi.l2.clientmod.l2tool.pkg;

import acmi.l2.clientmod.io.BufferUtil;
import acmi.l2.clientmod.io.ByteUtil;
import acmi.l2.clientmod.io.RandomAccessFile;
import acmi.l2.clientmod.io.UnrealPackage;
import acmi.l2.clientmod.l2tool.img.Resource;
import acmi.l2.clientmod.l2tool.img.ResourceProperties;
import acmi.l2.clientmod.texconv.ConvertTool;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creates packages and imports {@code Engine.Texture} exports from image files.
 */
public class PackageEditor {

    public static final String CRYPT_HEADER_121 = "Lineage2Ver121";
    
	/**
	 * The same flags are used for textures, palettes and GFx exports.
	 */
	public static final int TEXTURE_OBJECT_FLAGS = UnrealPackage.ObjectFlag.getFlags(
			UnrealPackage.ObjectFlag.Public,
			UnrealPackage.ObjectFlag.LoadForClient,
			UnrealPackage.ObjectFlag.LoadForServer,
			UnrealPackage.ObjectFlag.LoadForEdit,
			UnrealPackage.ObjectFlag.Standalone
	);

    public static void createNew(File file, int version, int license, boolean encrypt121) throws IOException {
        // Opening the stream truncates the file. An unencrypted package therefore starts from an
        // empty file, and an encrypted one starts with only the header.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            if (encrypt121) {
                fos.write(CRYPT_HEADER_121.getBytes("UTF-16LE"));
            }
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, false, UnrealPackage.getDefaultCharset())) {
            UnrealPackage.create(raf, version, license);
        }
    }

    /** Encrypts a package with the lineage2ver121 scheme; the key derives from {@code dst}'s filename. */
    public static void encryptToVer121(File src, File dst) throws IOException {
        // The key depends on dst's name, so the file must keep that name to be read back.
        encryptToVer121(src, dst, dst.getName());
    }

    /**
     * Encrypts a package with the lineage2ver121 scheme, deriving the XOR
     * key from {@code dstKeyName} instead of the destination file name.
     */
    public static void encryptToVer121(File src, File dst, String dstKeyName) throws IOException {
        // The source may be plain, 111 or 121; it is fully decrypted first, then re-keyed for the
        // destination.
        byte[] payload = readDecrypted(src);
        int dstKey = cryptKey(dstKeyName);
        for (int i = 0; i < payload.length; i++) {
            // The key is 0..255, and the compound assignment narrows back to byte, so each byte is
            // simply XORed.
            payload[i] ^= dstKey;
        }
        try (FileOutputStream fos = new FileOutputStream(dst)) {
            fos.write(CRYPT_HEADER_121.getBytes("UTF-16LE"));
            fos.write(payload);
        }
    }

    /** Decrypts a crypt-1xx package ({@code Lineage2Ver1xx} XOR scheme) to plain bytes. */
    public static void decrypt(File src, File dst) throws IOException {
        byte[] payload = readDecrypted(src);
        try (FileOutputStream fos = new FileOutputStream(dst)) {
            fos.write(payload);
        }
    }

    /** Returns the lineage2ver crypt version of a package file, or {@code 0} if it is a plain package. */
    public static int cryptVersion(File f) throws IOException {
        // The header is 14 UTF-16LE characters, which is 28 bytes; shorter files are plain.
        if (f.length() < CRYPT_HEADER_121.length() * 2) return 0;
        byte[] header = new byte[CRYPT_HEADER_121.length() * 2];
        try (FileInputStream fis = new FileInputStream(f)) {
            // A short read is treated as a plain package.
            if (fis.read(header) != header.length) return 0;
        }
        String s = new String(header, "UTF-16LE");
        if (!s.startsWith("Lineage2Ver")) return 0;
        try {
            // The 28-byte header leaves 3 characters after "Lineage2Ver", so versions are three
            // digits.
            return Integer.parseInt(s.substring("Lineage2Ver".length()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static byte[] readDecrypted(File src) throws IOException {
        byte[] bytes = Files.readAllBytes(src.toPath());
        // UTF-16LE signature, e.g. "Lineage2Ver121"; its version number selects the XOR key
        int headerLen = CRYPT_HEADER_121.length() * 2;
        int start = 0;
        int xor = 0;
        if (bytes.length >= headerLen) {
            String header = new String(bytes, 0, headerLen, "UTF-16LE");
            if (header.startsWith("Lineage2Ver")) {
                start = headerLen;
                // A non-numeric suffix throws NumberFormatException here; cryptVersion returns 0
                // in that case instead.
                int ver = Integer.parseInt(header.substring("Lineage2Ver".length()));
                switch (ver) {
                    // Version 111 uses a fixed key that does not depend on the name.
                    case 111: xor = 0xAC; break;
                    // The 121 key comes from the file's own name, so a renamed 121 file no longer
                    // decrypts to the same bytes.
                    case 121: xor = cryptKey(src.getName()); break;
                    default: throw new IOException("Crypt " + ver + " is not supported.");
                }
            }
        }
        // For a plain file, start and xor are both 0, so the payload is a straight copy.
        byte[] payload = new byte[bytes.length - start];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (bytes[start + i] ^ xor);
        }
        return payload;
    }

    /**
     * The key is the sum of the lowercased characters' code values, modulo 256. Example: "ab"
     * gives 97 + 98 = 195 (0xC3). toLowerCase uses the default locale.
     */
    private static int cryptKey(String filename) {
        filename = filename.toLowerCase();
        int sum = 0;
        for (int i = 0; i < filename.length(); i++) {
            sum += filename.charAt(i);
        }
        return sum & 0xFF;
    }

    /**
     * Writes {@code res} as an {@code Engine.Texture} named {@code fullName}
     * (e.g. {@code "MyPkg.MyTex"}).
     *
     * <p>Only the listed base properties are written. The top mip is always imported;
     * lower mips are included only when {@code fullMipChain} is true.
     *
     * @param lodSet the {@code LODSet} byte property, or -1 to omit it
     * @param fullMipChain whether to store the complete mipmap chain (false = top mip only)
     */
    public static void importTexture(File pkgFile, String fullName, Resource res, int lodSet,
                                     boolean alphaTexture, boolean masked, boolean fullMipChain) throws IOException {
        importTexture(pkgFile, fullName, res, lodSet, alphaTexture, masked, fullMipChain, 0, 0);
    }

    /**
     * {@link #importTexture(File, String, Resource, int, boolean, boolean, boolean)} with
     * explicit {@code UClamp}/{@code VClamp} (0 = default to the texture dimensions).
     */
    public static void importTexture(File pkgFile, String fullName, Resource res, int lodSet,
                                     boolean alphaTexture, boolean masked, boolean fullMipChain,
                                     int uclamp, int vclamp) throws IOException {
        // Validation runs before the package is opened, so a rejected resource leaves the file
        // unchanged.
        validateImportFormat(res);

        try (UnrealPackage up = new UnrealPackage(pkgFile, false)) {
            byte[] unk = unkBlockFor(up, fullName);
            prepareImport(up, fullName, alphaTexture, masked, lodSet, false);
            // Create the export with a placeholder body so its slot exists before
            // embedded mip offsets are computed, then patch them in once the real
            // (fixed-size) layout has been measured.
            byte[] data = buildTextureData(up, res, lodSet, alphaTexture, masked, fullMipChain,
                    uclamp, vclamp, 0, 0f, 0, 0, unk);
            // The first body uses baseOffset 0. Its length equals the final one because each
            // offset is a fixed 4-byte int, so the later rewrite never changes the size.
            up.addExportEntry(fullName, "Engine.Texture", null, data, TEXTURE_OBJECT_FLAGS);
            UnrealPackage.ExportEntry entry = findTexture(up, fullName);
            // The slot must hold exactly this length before getOffset is read; otherwise the
            // offsets baked into the second build would be wrong.
            if (entry.getSize() != data.length) entry.setObjectRawData(data, true);

            // Rebuilt with the entry's real offset so every mip offset field is absolute in the
            // file.
            byte[] fixed = buildTextureData(up, res, lodSet, alphaTexture, masked, fullMipChain,
                    uclamp, vclamp, 0, 0f, 0, entry.getOffset(), unk);
            entry.setObjectRawData(fixed, true);
        }
    }

    /**
     * Imports an 8-bit palettized texture as an {@code Engine.Texture} plus a paired
     * {@code Engine.Palette} export. The palette export holds the RGBA entries, and the
     * texture mips store the per-pixel palette indices; the texture references the
     * palette through its {@code Palette} property.
     *
     * <p>Any existing texture with the same inner name is removed first. {@code indices}
     * is row-major with stride {@code width}.
     *
     * @param fullMipChain store the full mip chain (true) or top mip only (false).
     */
    public static void importP8Texture(File pkgFile, String fullName, int width, int height,
                                       byte[] indices, Color[] palette, boolean fullMipChain,
                                       int uclamp, int vclamp, boolean alphaTexture,
                                       boolean masked, int lodSet) throws IOException {
        if ((width & (width - 1)) != 0 || (height & (height - 1)) != 0) {
            throw new IOException("Texture dimensions must be powers of two: " + width + "x" + height);
        }
        try (UnrealPackage up = new UnrealPackage(pkgFile, false)) {
            // Drop any same-named texture before creating the new one.
            for (int i = up.getExportTable().size() - 1; i >= 0; i--) {
                UnrealPackage.ExportEntry e = up.getExportTable().get(i);
                if ("Engine.Texture".equals(e.getFullClassName())
                        && e.getObjectInnerFullName().equalsIgnoreCase(fullName)) {
                    up.removeExport(e.getIndex());
                }
            }

            // Property names must exist before the body is built, because the writers look up name
            // indices.
            prepareImportP8(up, fullName, alphaTexture, masked, lodSet);

            // Paired palette — unique name (…Palette, …Palette1, …) so it never collides.
            String palName = uniqueExportName(up, lastSegment(fullName) + "Palette");
            int paletteRef = createPaletteExport(up, palName, palette);

            byte[][] mips = buildP8Mips(width, height, indices, palette, fullMipChain);
            byte[] unk = unkBlockFor(up, fullName);

            byte[] data = buildP8TextureData(up, width, height, mips, paletteRef,
                    uclamp, vclamp, alphaTexture, masked, lodSet, 0, unk);
            up.addExportEntry(fullName, "Engine.Texture", null, data, TEXTURE_OBJECT_FLAGS);
            UnrealPackage.ExportEntry entry = findTexture(up, fullName);
            if (entry.getSize() != data.length) entry.setObjectRawData(data, true);

            byte[] fixed = buildP8TextureData(up, width, height, mips, paletteRef,
                    uclamp, vclamp, alphaTexture, masked, lodSet, entry.getOffset(), unk);
            entry.setObjectRawData(fixed, true);
        }
    }

    /** P8 property name table — like {@link #prepareImport}, with Palette instead of Format and no animation names. */
    private static void prepareImportP8(UnrealPackage up, String fullName,
                                        boolean alphaTexture, boolean masked, int lodSet) {
        // A qualified name needs a Core.Package import; an object reference of 0 here means none
        // exists yet.
        if (fullName.indexOf('.') != -1
                && up.objectReferenceByName("Core.Package", c -> c.equalsIgnoreCase("Core.Class")) == 0) {
            up.addImportEntries(Collections.singletonMap("Core.Package", "Core.Class"));
        }
        List<String> names = new ArrayList<>(Arrays.asList(
                "Palette", "UBits", "VBits", "USize", "VSize", "UClamp", "VClamp"));
        if (alphaTexture) names.add("bAlphaTexture");
        if (masked) names.add("bMasked");
        if (lodSet >= 0) names.add("LODSet");
        List<String> toAdd = new ArrayList<>();
        // Only names missing from the table (-1) are added.
        for (String n : names) if (up.nameReference(n) == -1) toAdd.add(n);
        if (!toAdd.isEmpty()) up.addNameEntries(toAdd);
    }

    /** RGBA palette serialized as the {@code Engine.Palette} export body: {@code None}, count, colors. */
    private static int createPaletteExport(UnrealPackage up, String palName, Color[] colors) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An empty property block is just the None name.
        writeCompact(out, up.nameReference("None")); // empty property block
        writeCompact(out, colors.length);
        for (Color c : colors) {
            out.write(c.getRed());
            out.write(c.getGreen());
            out.write(c.getBlue());
            out.write(c.getAlpha());
        }
        byte[] data = out.toByteArray();
        up.addExportEntry(palName, "Engine.Palette", null, data, TEXTURE_OBJECT_FLAGS);
        for (UnrealPackage.ExportEntry e : up.getExportTable()) {
            if ("Engine.Palette".equals(e.getFullClassName())
                    && e.getObjectInnerFullName().equalsIgnoreCase(palName)) {
                if (e.getSize() != data.length) e.setObjectRawData(data, true);
                return e.getObjectReference();
            }
        }
        throw new IOException("Failed to create palette " + palName);
    }

    private static byte[] buildP8TextureData(UnrealPackage up, int w, int h, byte[][] mips,
                                             int paletteRef, int uclamp, int vclamp,
                                             boolean alphaTexture, boolean masked, int lodSet,
                                             int baseOffset, byte[] unk) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeObjectProperty(out, up, "Palette", paletteRef);
        writeByteProperty(out, up, "UBits", log2(w));
        writeByteProperty(out, up, "VBits", log2(h));
        writeIntProperty(out, up, "USize", w);
        writeIntProperty(out, up, "VSize", h);
        writeIntProperty(out, up, "UClamp", uclamp > 0 ? uclamp : w);
        writeIntProperty(out, up, "VClamp", vclamp > 0 ? vclamp : h);
        if (alphaTexture) writeBoolProperty(out, up, "bAlphaTexture", true);
        if (masked) writeBoolProperty(out, up, "bMasked", true);
        if (lodSet >= 0) writeByteProperty(out, up, "LODSet", lodSet);
        writeCompact(out, up.nameReference("None")); // end of property block

        if (unk != null && unk.length > 0) out.write(unk, 0, unk.length);

        // each mip: absolute offset just past its data, compact size, data,
        // then width(4) + height(4) + UBits(1) + VBits(1)
        writeCompact(out, mips.length);
        for (int i = 0; i < mips.length; i++) {
            int mw = Math.max(w >> i, 1);
            int mh = Math.max(h >> i, 1);
            byte[] d = mips[i];
            byte[] sizeC = ByteUtil.compactIntToByteArray(d.length);
            // Same offset rule as buildTextureData: the absolute position just past this mip's
            // data, counting the 4-byte field itself and the size compact.
            writeInt(out, baseOffset + out.size() + 4 + sizeC.length + d.length);
            out.write(sizeC, 0, sizeC.length);
            out.write(d, 0, d.length);
            writeInt(out, mw);
            writeInt(out, mh);
            out.write(log2(mw));
            out.write(log2(mh));
        }
        return out.toByteArray();
    }

    /** Mip chain of palette indices: box-filter on RGBA, then re-quantize to the nearest entry. */
    private static byte[][] buildP8Mips(int w, int h, byte[] indices, Color[] palette, boolean fullChain) {
        if (!fullChain) return new byte[][] { indices };
        List<byte[]> mips = new ArrayList<>();
        mips.add(indices);

        // ARGB sample buffer of the newest mip (starts from the top mip).
        int[] cur = new int[w * h];
        for (int i = 0; i < w * h; i++) {
            // Indices are read unsigned, 0..255; an index past the palette's length throws.
            Color c = palette[indices[i] & 0xFF];
            cur[i] = (c.getAlpha() << 24) | (c.getRed() << 16) | (c.getGreen() << 8) | c.getBlue();
        }
        int cw = w, ch = h;
        // Halves until both sides are 1, clamping each side at 1.
        while (cw > 1 || ch > 1) {
            int nw = Math.max(cw >> 1, 1);
            int nh = Math.max(ch >> 1, 1);
            int[] nxt = new int[nw * nh];
            byte[] mip = new byte[nw * nh];
            for (int y = 0; y < nh; y++) {
                for (int x = 0; x < nw; x++) {
                    // Clamping repeats the last row or column when a side is 1. Example: an 8x2
                    // image gives mips of 4x1, 2x1 and 1x1.
                    int x0 = Math.min(x * 2, cw - 1), x1 = Math.min(x * 2 + 1, cw - 1);
                    int y0 = Math.min(y * 2, ch - 1), y1 = Math.min(y * 2 + 1, ch - 1);
                    int p = avgArgb(cur[y0 * cw + x0], cur[y0 * cw + x1],
                                    cur[y1 * cw + x0], cur[y1 * cw + x1]);
                    nxt[y * nw + x] = p;
                    // Quantizing from the unquantized averages kept in nxt means later mips
                    // average true colors rather than already-snapped palette entries.
                    mip[y * nw + x] = (byte) nearestPaletteIndex(p, palette);
                }
            }
            mips.add(mip);
            cur = nxt;
            cw = nw;
            ch = nh;
        }
        return mips.toArray(new byte[0][]);
    }

    private static int avgArgb(int p0, int p1, int p2, int p3) {
        // >>> keeps alpha unsigned. Integer division truncates: alphas 255, 255, 255 and 0 average
        // to 191.
        int a = (p0 >>> 24) + (p1 >>> 24) + (p2 >>> 24) + (p3 >>> 24);
        int r = ((p0 >> 16) & 0xFF) + ((p1 >> 16) & 0xFF) + ((p2 >> 16) & 0xFF) + ((p3 >> 16) & 0xFF);
        int g = ((p0 >> 8) & 0xFF) + ((p1 >> 8) & 0xFF) + ((p2 >> 8) & 0xFF) + ((p3 >> 8) & 0xFF);
        int b = (p0 & 0xFF) + (p1 & 0xFF) + (p2 & 0xFF) + (p3 & 0xFF);
        return ((a / 4) << 24) | ((r / 4) << 16) | ((g / 4) << 8) | (b / 4);
    }

    private static int nearestPaletteIndex(int argb, Color[] pal) {
        int a = argb >>> 24, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        int best = 0;
        long bestD = Long.MAX_VALUE;
        for (int i = 0; i < pal.length; i++) {
            Color c = pal[i];
            long dr = r - c.getRed(), dg = g - c.getGreen(), db = b - c.getBlue(), da = a - c.getAlpha();
            long d = dr * dr + dg * dg + db * db + da * da;
            // Ties keep the lowest index; an exact match stops the search.
            if (d < bestD) { bestD = d; best = i; if (d == 0) break; }
        }
        return best;
    }

    private static String lastSegment(String fullName) {
        int dot = fullName.lastIndexOf('.');
        return dot >= 0 ? fullName.substring(dot + 1) : fullName;
    }

    /** {@code base} bumped until no existing export owns the same inner name. */
    private static String uniqueExportName(UnrealPackage up, String base) {
        Set<String> existing = new HashSet<>();
        for (UnrealPackage.ExportEntry e : up.getExportTable()) {
            existing.add(e.getObjectInnerFullName().toLowerCase());
        }
        // The comparison is case-insensitive and covers exports of every class.
        if (!existing.contains(base.toLowerCase())) return base;
        for (int i = 1; ; i++) {
            String c = base + i;
            if (!existing.contains(c.toLowerCase())) return c;
        }
    }

	private static void validateImportFormat(Resource res) throws IOException {
		switch (res.getFormat()) {
			case DXT1:
			case DXT3:
			case DXT5:
			case RGBA8:
			case G16:
				break;
			default:
				throw new IOException("Import of " + res.getFormat() + " is not supported");
		}
		int w = res.getWidth();
		int h = res.getHeight();
		if ((w & (w - 1)) != 0 || (h & (h - 1)) != 0) {
			throw new IOException("Texture dimensions must be powers of two: " + w + "x" + h);
		}
	}

    /**
     * Imports a multi-frame texture as a linked chain of {@code Engine.Texture}
     * exports ("&lt;fullNameBase&gt;_0000", "&lt;fullNameBase&gt;_0001", …). Each frame
     * points to the next through the {@code AnimNext} object property; the last
     * frame points back to frame 0 when {@code loop} is set. The first frame
     * carries {@code MinFrameRate}/{@code MaxFrameRate} = {@code fps} and
     * {@code TotalFrameNum} = the number of frames.
     */
    public static void importAnimatedTexture(File pkgFile, String fullNameBase, List<? extends Resource> frames,
                                             int lodSet, boolean alphaTexture, boolean masked,
                                             boolean fullMipChain, float fps, boolean loop,
                                             int uclamp, int vclamp) throws IOException {
        // All frames are validated before the package is opened, so a bad frame leaves the file
        // unchanged.
        if (frames.isEmpty()) throw new IOException("No frames to import");
        for (Resource frame : frames) {
            validateImportFormat(frame);
        }

        String[] frameNames = new String[frames.size()];
        for (int i = 0; i < frames.size(); i++) {
            // Four-digit suffixes: "Tex_0000", "Tex_0001" and so on; past 9999 the suffix grows to
            // five digits.
            frameNames[i] = String.format("%s_%04d", fullNameBase, i);
        }

        // Pass 1 creates every frame with a placeholder body so all object
        // references exist; pass 2 writes each frame with its AnimNext link and
        // then again with the mip offsets of its final position.
        try (UnrealPackage up = new UnrealPackage(pkgFile, false)) {
            prepareImport(up, fullNameBase, alphaTexture, masked, lodSet, true);
            for (int i = 0; i < frames.size(); i++) {
                byte[] unk = unkBlockFor(up, frameNames[i]);
                float fFps = i == 0 ? fps : 0f;
                int fTotal = i == 0 ? frames.size() : 0;
                byte[] data = buildTextureData(up, frames.get(i), lodSet, alphaTexture, masked,
                        fullMipChain, uclamp, vclamp, 0, fFps, fTotal, 0, unk);
                up.addExportEntry(frameNames[i], "Engine.Texture", null, data, TEXTURE_OBJECT_FLAGS);
                UnrealPackage.ExportEntry entry = findTexture(up, frameNames[i]);
                if (entry.getSize() != data.length) entry.setObjectRawData(data, true);
            }
            for (int i = 0; i < frames.size(); i++) {
                // A reference of 0 leaves the last frame without AnimNext when loop is off.
                int nextRef = 0;
                if (i < frames.size() - 1) {
                    nextRef = findTexture(up, frameNames[i + 1]).getObjectReference();
                } else if (loop) {
                    nextRef = findTexture(up, frameNames[0]).getObjectReference();
                }
                UnrealPackage.ExportEntry entry = findTexture(up, frameNames[i]);
                byte[] unk = unkBlockFor(up, frameNames[i]);
                float fFps = i == 0 ? fps : 0f;
                int fTotal = i == 0 ? frames.size() : 0;
                // resize to the final layout first, then write it with the mip
                // offsets of the entry's resulting position
                byte[] data = buildTextureData(up, frames.get(i), lodSet, alphaTexture, masked,
                		fullMipChain, uclamp, vclamp, nextRef, fFps, fTotal, 0, unk);
                // Pass-one bodies had no AnimNext, so this one is usually longer and the slot must
                // be resized before its offset is used.
                if (entry.getSize() != data.length) entry.setObjectRawData(data, true);
                byte[] fixed = buildTextureData(up, frames.get(i), lodSet, alphaTexture, masked,
                        fullMipChain, uclamp, vclamp, nextRef, fFps, fTotal, entry.getOffset(), unk);
                entry.setObjectRawData(fixed, true);
            }
        }
    }

    private static void prepareImport(UnrealPackage up, String fullName, boolean alphaTexture,
                                      boolean masked, int lodSet, boolean animated) {
        // the inner name may be package-qualified ("Pkg.Group")
        if (fullName.indexOf('.') != -1
                && up.objectReferenceByName("Core.Package", c -> c.equalsIgnoreCase("Core.Class")) == 0) {
            up.addImportEntries(Collections.singletonMap("Core.Package", "Core.Class"));
        }
        List<String> names = new ArrayList<>(Arrays.asList(
                "Format", "UBits", "VBits", "USize", "VSize", "UClamp", "VClamp"));
        if (alphaTexture) names.add("bAlphaTexture");
        if (masked) names.add("bMasked");
        if (lodSet >= 0) names.add("LODSet");
        if (animated) {
            names.add("AnimNext");
            names.add("MinFrameRate");
            names.add("MaxFrameRate");
            names.add("TotalFrameNum");
        }
        List<String> toAdd = new ArrayList<>();
        for (String n : names) {
            if (up.nameReference(n) == -1) toAdd.add(n);
        }
        if (!toAdd.isEmpty()) up.addNameEntries(toAdd);
    }

	// ---- arbitrary-resource injection (Engine.GFxFlash) ----

	/** Class of the first {@code Engine.Texture}/{@code Engine.GFxFlash} export named {@code fullName}, or null. */
	public static String findExisting(File pkgFile, String fullName) {
		try (UnrealPackage up = new UnrealPackage(pkgFile, true)) {
			for (UnrealPackage.ExportEntry e : up.getExportTable()) {
				String clazz = e.getFullClassName();
				if (("Engine.Texture".equals(clazz) || "Engine.GFxFlash".equals(clazz))
						&& e.getObjectInnerFullName().equalsIgnoreCase(fullName)) {
					return clazz;
				}
			}
		}
		return null;
	}

	/**
	 * Writes {@code fileBytes} into the export {@code fullName} keeping the engine
	 * wrapper {@code [properties][resourceName][compactLen][data]}. If an export with that
	 * name exists (replace mode) only the data tail is swapped, header and
	 * properties kept verbatim; otherwise a new export is created whose
	 * property header is copied from another GFxFlash export (or, if none is
	 * readable, an empty one).
	 */
	public static void importGfx(File pkgFile, String fullName, String ext, byte[] fileBytes) throws IOException {
		try (UnrealPackage up = new UnrealPackage(pkgFile, false)) {
			UnrealPackage.ExportEntry existing = null;
			byte[] donorPrefix = null;
			for (UnrealPackage.ExportEntry e : up.getExportTable()) {
				if (!"Engine.GFxFlash".equals(e.getFullClassName())) continue;
				if (e.getObjectInnerFullName().equalsIgnoreCase(fullName)) {
					// Matching continues through the whole table, so the last GFxFlash with this
					// name is the one replaced.
					existing = e;
				} else if (donorPrefix == null) {
					try {
						byte[] raw = e.getObjectRawData();
						ByteBuffer b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
						new ResourceProperties().read(up, b);
						// The donor prefix is the bytes up to where the property reader stopped;
						// the donor's resource name and data are not copied.
						donorPrefix = Arrays.copyOfRange(raw, 0, b.position());
					} catch (Exception ignored) {
						// property stream not readable; try the next export
					}
				}
			}

			if (existing == null) {
				// inner name may be package-qualified ("Pkg.Group") -> import Core.Package
				if (fullName.indexOf('.') != -1
						&& up.objectReferenceByName("Core.Package", c -> c.equalsIgnoreCase("Core.Class")) == 0) {
					up.addImportEntries(Collections.singletonMap("Core.Package", "Core.Class"));
				}
				if (up.nameReference(ext) == -1) {
					up.addNameEntries(Collections.singletonList(ext));
				}

				ByteArrayOutputStream out = new ByteArrayOutputStream();
				if (donorPrefix != null) {
					out.write(donorPrefix, 0, donorPrefix.length);
				} else {
					writeCompact(out, up.nameReference("None")); // property terminator
				}
				writeCompact(out, up.nameReference(ext));
				byte[] sizeC = ByteUtil.compactIntToByteArray(fileBytes.length);
				out.write(sizeC, 0, sizeC.length);
				out.write(fileBytes, 0, fileBytes.length);
				byte[] data = out.toByteArray();

				up.addExportEntry(fullName, "Engine.GFxFlash", null, data, TEXTURE_OBJECT_FLAGS);

				for (UnrealPackage.ExportEntry e : up.getExportTable()) {
					if ("Engine.GFxFlash".equals(e.getFullClassName())
							&& e.getObjectInnerFullName().equalsIgnoreCase(fullName)) {
						if (e.getSize() != data.length) e.setObjectRawData(data, true);
						break;
					}
				}
				return;
			}

			byte[] d = existing.getObjectRawData();
			ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
			new acmi.l2.clientmod.l2tool.img.ResourceProperties().read(up, b);
			int nameRef = BufferUtil.getCompactInt(b);
			String current = up.nameReference(nameRef).toLowerCase();
			// current is lowercased, so ext must be passed in lowercase to match.
			if (!current.equals(ext)) {
				throw new IOException("Embedded resource type is '" + current + "', file is '" + ext + "'");
			}
			// prefixEnd covers the properties and the resource-name compact; both are kept as they
			// are.
			int prefixEnd = b.position(); // props + resource-name compact

			byte[] sizeC = ByteUtil.compactIntToByteArray(fileBytes.length);
			byte[] replace = new byte[prefixEnd + sizeC.length + fileBytes.length];
			System.arraycopy(d, 0, replace, 0, prefixEnd);
			System.arraycopy(sizeC, 0, replace, prefixEnd, sizeC.length);
			System.arraycopy(fileBytes, 0, replace, prefixEnd + sizeC.length, fileBytes.length);
			existing.setObjectRawData(replace);
		}
	}

	/** Raw resource bytes (after the property header and resource name) of the export at {@code exportIndex}. */
	public static byte[] extractGfxBytes(File pkgFile, int exportIndex) throws IOException {
		try (UnrealPackage up = new UnrealPackage(pkgFile, true)) {
			UnrealPackage.ExportEntry entry = up.getExportTable().get(exportIndex);
			byte[] raw = entry.getObjectRawData();
			ByteBuffer b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
			new acmi.l2.clientmod.l2tool.img.ResourceProperties().read(up, b); // skip props
			BufferUtil.getCompactInt(b); // resource name
			int len = BufferUtil.getCompactInt(b);
			byte[] bytes = new byte[len];
			// A length larger than the remaining bytes throws BufferUnderflowException.
			b.get(bytes);
			return bytes;
		}
	}

	// ---- texture property read-back (for round-trip of an existing texture) ----

	public static class TexProps {
		public boolean alpha, masked;
		public int lodSet = -1; // -1 = absent
		public int uclamp, vclamp, usize, vsize;
	}

	/** Reads the texture's properties until {@code None} and extracts the texture-relevant ones. */
	public static TexProps parseTextureProps(File pkgFile, int exportIndex) throws IOException {
		try (UnrealPackage up = new UnrealPackage(pkgFile, true)) {
			UnrealPackage.ExportEntry entry = up.getExportTable().get(exportIndex);
			ByteBuffer b = ByteBuffer.wrap(entry.getObjectRawData()).order(ByteOrder.LITTLE_ENDIAN);
			TexProps p = new TexProps();
			while (true) {
				int nameIdx = BufferUtil.getCompactInt(b);
				String name = up.getNameTable().get(nameIdx).getName();
				if ("None".equals(name)) break;

				// The info byte holds the type in bits 0–3, the size class in bits 4–6, and bit 7
				// as the array flag (for booleans, bit 7 is the value). Example: 0x22 is an int
				// with 4 bytes.
				int info = b.get() & 0xFF;
				int type = info & 0xF;
				int sizeType = (info >> 4) & 0x7;
				boolean array = (info >> 7) == 1;
				if (type == 0x0A) BufferUtil.getCompactInt(b); // struct name index
				int size;
				switch (sizeType) {
					case 0: size = 1; break;
					case 1: size = 2; break;
					case 2: size = 4; break;
					case 3: size = 12; break;
					case 4: size = 16; break;
					case 5: size = b.get() & 0xFF; break;
					case 6: size = b.getShort() & 0xFFFF; break;
					default: size = b.getInt(); break;
				}
				// Booleans use bit 7 as their value, so it is not an array flag for type 0x03.
				if (array && type != 0x03) BufferUtil.getCompactInt(b); // array index

				// A boolean carries no value bytes even when its size field says otherwise.
				byte[] value = new byte[type == 0x03 ? 0 : size];
				b.get(value);
				ByteBuffer vb = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
				switch (name) {
					case "bAlphaTexture": p.alpha = (info >> 7) == 1; break;
					case "bMasked": p.masked = (info >> 7) == 1; break;
					// LODSet is read unsigned, 0..255.
					case "LODSet": p.lodSet = value.length > 0 ? value[0] & 0xFF : -1; break;
					// Fails with an exception when the stored value is shorter than 4 bytes.
					case "UClamp": p.uclamp = vb.getInt(); break;
					case "VClamp": p.vclamp = vb.getInt(); break;
					case "USize": p.usize = vb.getInt(); break;
					case "VSize": p.vsize = vb.getInt(); break;
				}
			}
			return p;
		}
	}

	// ---- full texture property round-trip (capture / apply) ----

	private static final Map<String, Character> PROP_TYPES = new HashMap<>();
	public static final String DEFAULT_SHADER = "float4 texcolor0=tex2D(s[0],tex0);c1=texcolor0;c2=diffuse;a1=texcolor0;a2=diffuse;result.xyz=c1.xyz*c2.xyz*mFactor;result.w=a1.w*a2.w;";
	static {
		PROP_TYPES.put("bAlphaTexture", 'b');
		PROP_TYPES.put("bMasked", 'b');
		PROP_TYPES.put("bTwoSided", 'b');
		PROP_TYPES.put("bHighColorQuality", 'b');
		PROP_TYPES.put("bHighTextureQuality", 'b');
		PROP_TYPES.put("bSplit9Texture", 'b');
		PROP_TYPES.put("OneTimeAnimLoop", 'b');
		PROP_TYPES.put("LODSet", 'y');
		PROP_TYPES.put("PrimeCount", 'y');
		PROP_TYPES.put("SurfaceType", 'y');
		PROP_TYPES.put("UClamp", 'i');
		PROP_TYPES.put("VClamp", 'i');
		PROP_TYPES.put("TotalFrameNum", 'i');
		PROP_TYPES.put("Split9X1", 'i');
		PROP_TYPES.put("Split9X2", 'i');
		PROP_TYPES.put("Split9X3", 'i');
		PROP_TYPES.put("Split9Y1", 'i');
		PROP_TYPES.put("Split9Y2", 'i');
		PROP_TYPES.put("Split9Y3", 'i');
		PROP_TYPES.put("MinFrameRate", 'f');
		PROP_TYPES.put("MaxFrameRate", 'f');
		PROP_TYPES.put("AnimNext", 'o');
		PROP_TYPES.put("bGammaCorrection", 'b');
		PROP_TYPES.put("DetailScale", 'f');
		PROP_TYPES.put("NormalLOD", 'i');
		PROP_TYPES.put("UClampMode", 'y');
		PROP_TYPES.put("VClampMode", 'y');
	}

	public static class FullProps {
		/**
		 * Insertion order follows the property stream; ShaderCode is appended last when present.
		 */
		public final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
		public final List<String> other = new ArrayList<>();

		/** true when a shader-code blob was found (license > 28); values then holds "ShaderCode" (possibly ""). */
		public boolean shaderEditable = false;
	}

	private static class RawProp {
		String name;
		int start, end; // byte span of one serialized property
	}

	/**
	 * Returns the offset past the None terminator; spans and decoded may each be null to skip
	 * collecting that output.
	 */
	private static int walkProps(UnrealPackage up, byte[] raw, List<RawProp> spans, FullProps decoded) {
		ByteBuffer b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
		while (true) {
			int start = b.position();
			String name = up.getNameTable().get(BufferUtil.getCompactInt(b)).getName();
			// Returns the offset just past the None terminator. The terminator is never added to
			// spans.
			if ("None".equals(name)) return b.position();

			int info = b.get() & 0xFF;
			int type = info & 0xF;
			int sizeType = (info >> 4) & 0x7;
			boolean array = (info >> 7) == 1;
			if (type == 0x0A) BufferUtil.getCompactInt(b);
			int size;
			switch (sizeType) {
				case 0:
					size = 1;
					break;
				case 1:
					size = 2;
					break;
				case 2:
					size = 4;
					break;
				case 3:
					size = 12;
					break;
				case 4:
					size = 16;
					break;
				case 5:
					size = b.get() & 0xFF;
					break;
				case 6:
					size = b.getShort() & 0xFFFF;
					break;
				default:
					size = b.getInt();
					break;
			}
			if (array && type != 0x03) BufferUtil.getCompactInt(b);
			byte[] value = new byte[type == 0x03 ? 0 : size];
			b.get(value);
			if (spans != null) {
				RawProp r = new RawProp();
				r.name = name;
				r.start = start;
				r.end = b.position();
				spans.add(r);
			}
			// The first occurrence of a name wins; later elements with the same name are not
			// decoded.
			if (decoded != null && !decoded.values.containsKey(name)) {
				ByteBuffer vb = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
				if (type == 0x03) {
					decoded.values.put(name, (info >> 7) == 1);
				} else if (type == 0x01 && size == 1) {
					decoded.values.put(name, value[0] & 0xFF);
				} else if (type == 0x02 && size == 4 && !array) {
					decoded.values.put(name, vb.getInt());
				} else if (type == 0x04 && size == 4) {
					decoded.values.put(name, vb.getFloat());
				} else if (type == 0x05) {
					decoded.values.put(name, BufferUtil.getCompactInt(vb));
				} else if (type == 0x0D) {
					try {
						int len = BufferUtil.getCompactInt(vb);
						if (len >= 0) {
							// A positive length counts ASCII bytes including the trailing NUL, so
							// 6 yields five characters. A length of 0 yields an empty string.
							// Reads are clamped to the bytes left in the value.
							int n = Math.max(0, Math.min(len - 1, vb.remaining()));
							byte[] sa = new byte[n];
							vb.get(sa);
							decoded.values.put(name, new String(sa, StandardCharsets.US_ASCII));
						} else {
							// A negative length counts UTF-16 characters including the NUL: -3
							// reads 4 bytes, which is two characters.
							byte[] sa = new byte[Math.min((-len - 1) * 2, vb.remaining())];
							vb.get(sa);
							decoded.values.put(name, new String(sa, StandardCharsets.UTF_16LE));
						}
					} catch (Exception e) {
						decoded.other.add(name);
					}
				} else {
					decoded.other.add(name);
				}
			}
		}
	}

	/**
	 * Locates the shader-code string that follows the property stream; the data
	 * before it depends on the package license and version.
	 * Returns {@code [startOffset, endOffsetExclusive]} or null when the export has
	 * no shader blob (license {@code <= 28}) or it cannot be located.
	 */
	private static int[] shaderSpan(UnrealPackage up, byte[] raw, int propsEnd) {
		int lic = up.getLicense();
		int ver = up.getVersion();
		if (lic <= 28) return null;
		ByteBuffer b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
		try {
			if (lic <= 32) {
				b.position(propsEnd + 1082);
			} else if (lic <= 35) {
				b.position(propsEnd + 1067);
				for (int i = 0; i < 16; i++) BufferUtil.getString(b);
			} else if (lic == 36) {
				b.position(propsEnd + 1058);
				for (int i = 0; i < 16; i++) BufferUtil.getString(b);
			} else {
				// Licenses 37–39, except version 129, start at +36; everything else starts at +92.
				// The +92 layout matches the block unkBlockFor writes above license 39: a 92-byte
				// head, an entry count, then a name string and an additional-name count per entry.
				b.position(lic <= 39 && ver != 129 ? propsEnd + 36 : propsEnd + 92);
				int count = BufferUtil.getCompactInt(b);
				for (int i = 0; i < count; i++) {
					BufferUtil.getString(b);
					int addCount = b.get() & 0xFF;
					for (int j = 0; j < addCount; j++) BufferUtil.getString(b);
				}
			}
			int start = b.position();
			int len = BufferUtil.getCompactInt(b);
			// A negative length counts UTF-16 characters at two bytes each; for example, -5 means
			// 10 bytes. The span starts at the length compact, so replacing it replaces the prefix
			// too.
			int bytes = len >= 0 ? len : -2 * len;
			int end = b.position() + bytes;
			if (start < 0 || bytes < 0 || end > raw.length) return null;
			return new int[] { start, end };
		} catch (Exception e) {
			return null;
		}
	}

	private static String readShaderCode(UnrealPackage up, byte[] raw, int propsEnd) {
		int[] span = shaderSpan(up, raw, propsEnd);
		if (span == null) return null;
		ByteBuffer b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
		b.position(span[0]);
		try {
			return BufferUtil.getString(b);
		} catch (Exception e) {
			return null;
		}
	}

	/** Reads all base properties of an {@code Engine.Texture} export, plus its shader code if present. */
	public static FullProps readTexturePropsFull(File pkgFile, int exportIndex) throws IOException {
		try (UnrealPackage up = new UnrealPackage(pkgFile, true)) {
			byte[] raw = up.getExportTable().get(exportIndex).getObjectRawData();
			FullProps props = new FullProps();
			int propsEnd = walkProps(up, raw, null, props);
			// shaderEditable is set even if the string then fails to read; the value becomes "".
			if (shaderSpan(up, raw, propsEnd) != null) {
				props.shaderEditable = true;
				String sc = readShaderCode(up, raw, propsEnd);
				props.values.put("ShaderCode", sc == null ? "" : sc);
			}
			return props;
		}
	}

	/**
	 * Rewrites the {@code Engine.Texture} export's base property block in place:
	 * unchanged properties are copied byte-for-byte, the {@code sets} are
	 * re-encoded after them and the {@code removes} are dropped. Values are
	 * encoded for fixed-size types (int/float/byte/bool/object). Embedded mip
	 * offsets are adjusted to the new layout.
	 */
	public static void updateTextureProps(File pkgFile, int exportIndex, Map<String, Object> sets,
			Set<String> removes) throws IOException {
		try (UnrealPackage up = new UnrealPackage(pkgFile, false)) {
			UnrealPackage.ExportEntry entry = up.getExportTable().get(exportIndex);
			byte[] raw = entry.getObjectRawData();
			int oldOffset = entry.getOffset();
			List<RawProp> spans = new ArrayList<>();
			int propsEnd = walkProps(up, raw, spans, null);

			// positions of the mip offset fields in the old body; none if unparseable
			int[] tailMipPositions;
			try {
				tailMipPositions = mipOffsetPositions(up, raw);
			} catch (Exception e) {
				tailMipPositions = new int[0];
			}

			// Names must be in the table before encodeProp looks them up; an absent name reads
			// back as -1.
			List<String> namesToAdd = new ArrayList<>();
			for (String name : sets.keySet()) {
				if (up.nameReference(name) == -1) namesToAdd.add(name);
			}
			if (!namesToAdd.isEmpty()) up.addNameEntries(namesToAdd);

			ByteArrayOutputStream props = new ByteArrayOutputStream();
			for (RawProp r : spans) {
				// Properties being set are dropped here and re-encoded after all kept ones, so
				// their position in the stream changes. Removed names vanish entirely.
				if (sets.containsKey(r.name) || removes.contains(r.name)) continue;
				props.write(raw, r.start, r.end - r.start);
			}
			for (Map.Entry<String, Object> set : sets.entrySet()) {
				encodeProp(props, up, set.getKey(), set.getValue());
			}
			writeCompact(props, up.nameReference("None"));

			byte[] propBytes = props.toByteArray();
			// Everything after the property terminator, the unk block and the mips, is carried
			// over verbatim. Only its offset fields are patched below.
			byte[] tail = Arrays.copyOfRange(raw, propsEnd, raw.length);
			byte[] data = new byte[propBytes.length + tail.length];
			System.arraycopy(propBytes, 0, data, 0, propBytes.length);
			System.arraycopy(tail, 0, data, propBytes.length, tail.length);

			// resize first so the entry's final offset is known, then move each mip offset along
			if (entry.getSize() != data.length) entry.setObjectRawData(data, true);
			int newOffset = entry.getOffset();
			ByteBuffer db = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			ByteBuffer ob = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
			for (int pos : tailMipPositions) {
				int oldAbs = ob.getInt(pos);
				// The old field held an absolute offset; subtracting oldOffset and pos gives the
				// distance from the field to the end of its mip data. That distance is re-added at
				// the field's new place. Example: oldOffset 1000, pos 50, oldAbs 1200 (distance
				// 150), propsEnd 40, propBytes 45 gives new position 55; with newOffset 2000,
				// newAbs is 2000 + 55 + 150 = 2205.
				int newAbs = oldAbs - oldOffset - pos + newOffset + (pos - propsEnd + propBytes.length);
				db.putInt(pos - propsEnd + propBytes.length, newAbs);
			}
			entry.setObjectRawData(data, true);
		}
	}

	/**
	 * Replaces a texture export's shader code (the string located by
	 * {@link #shaderSpan}; embedded mip offsets are fixed up). The code is
	 * written as a single US-ASCII string; an empty code is written as length 0.
	 */
	public static void updateShaderCode(File pkgFile, int exportIndex, String newShader) throws IOException {
		// null is treated as empty code.
		if (newShader == null) newShader = "";
		try (UnrealPackage up = new UnrealPackage(pkgFile, false)) {
			UnrealPackage.ExportEntry entry = up.getExportTable().get(exportIndex);
			byte[] raw = entry.getObjectRawData();
			int oldOffset = entry.getOffset();
			int propsEnd = walkProps(up, raw, null, null);
			int[] span = shaderSpan(up, raw, propsEnd);
			if (span == null) {
				throw new IOException("Shader editing is not supported for license " + up.getLicense());
			}
			// positions of the mip offset fields in the old body; none if unparseable
			int[] mipPositions;
			try {
				mipPositions = mipOffsetPositions(up, raw);
			} catch (Exception e) {
				mipPositions = new int[0];
			}
			ByteArrayOutputStream sh = new ByteArrayOutputStream();
			// Empty code is written as a single 0 compact, not as a length-1 NUL string.
			if (newShader.isEmpty()) {
				writeCompact(sh, 0);
			} else {
				writeUnkString(sh, newShader);
			}
			byte[] shBytes = sh.toByteArray();
			int oldLen = span[1] - span[0];
			int delta = shBytes.length - oldLen;
			// splice the new shader string in, then shift the mip offsets that follow it
			byte[] data = new byte[raw.length + delta];
			System.arraycopy(raw, 0, data, 0, span[0]);
			System.arraycopy(shBytes, 0, data, span[0], shBytes.length);
			System.arraycopy(raw, span[1], data, span[0] + shBytes.length, raw.length - span[1]);
			entry.setObjectRawData(data, true);
			int newOffset = entry.getOffset();
			ByteBuffer ob = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
			ByteBuffer db = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			for (int pos : mipPositions) {
				int oldAbs = ob.getInt(pos);
				// Positions come from the old body, and each field is written at pos + delta. This
				// relies on every mip field lying past the shader string, so it shifts by delta
				// inside the body and by the entry's move in the file. Example: an unmoved entry
				// with a shader grown by 8 bytes adds 8 to each offset.
				int newAbs = oldAbs + (newOffset - oldOffset) + delta;
				db.putInt(pos + delta, newAbs);
			}
			entry.setObjectRawData(data, true);
		}
	}

	/**
	 * Compacts the package. When a texture export moves, the absolute mip
	 * offsets embedded in its body are shifted by the same amount through a
	 * per-entry callback.
	 */
	public static void compactPackage(File pkgFile) throws IOException {
		try (UnrealPackage up = new UnrealPackage(pkgFile, false)) {
			up.compact((entry, data, oldOffset, newOffset) -> {
				int delta = newOffset - oldOffset;
				// Only texture exports that actually moved need patching.
				if (delta == 0 || !"Engine.Texture".equals(entry.getFullClassName())) return null;
				int[] positions;
				try {
					positions = mipOffsetPositions(up, data);
				} catch (Exception e) {
					return null; // texture body isn't parseable; leave its refs untouched
				}
				ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
				// Every absolute offset moves with the body. Example: 4000 in a body moved by 256
				// becomes 4256.
				for (int pos : positions) b.putInt(pos, b.getInt(pos) + delta);
				return data;
			});
		}
	}

	/** Positions of each embedded mip's offset field in a texture body. */
	private static int[] mipOffsetPositions(UnrealPackage up, byte[] raw) {
		ByteBuffer b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
		new ResourceProperties().read(up, b);
		ConvertTool.readUnk(b, up.getVersion(), up.getLicense());
		int mips = BufferUtil.getCompactInt(b);
		int[] positions = new int[mips];
		for (int i = 0; i < mips; i++) {
			positions[i] = b.position();
			b.getInt(); // offset field
			int size = BufferUtil.getCompactInt(b);
			b.position(b.position() + size + 10); // data + w + h + ubits + vbits
		}
		return positions;
	}

	private static void encodeProp(ByteArrayOutputStream out, UnrealPackage up, String name, Object value)
			throws IOException {
		Character t = PROP_TYPES.get(name);
		if (t == null) throw new IOException("Unknown property type for " + name);
		switch (t) {
			case 'i':
				// The value must be a Number; anything else throws ClassCastException.
				writeIntProperty(out, up, name, ((Number) value).intValue());
				break;
			case 'f':
				writeFloatProperty(out, up, name, ((Number) value).floatValue());
				break;
			case 'y':
				writeByteProperty(out, up, name, ((Number) value).intValue());
				break;
			case 'o':
				writeObjectProperty(out, up, name, ((Number) value).intValue());
				break;
			case 'b':
				// Only true is written. A set with false (or null) therefore removes the property,
				// because updateTextureProps already drops the old span of every name in sets.
				if (Boolean.TRUE.equals(value)) writeBoolProperty(out, up, name, true);
				break; // false booleans: absent
		}
	}

	// ---- internals ----

	private static UnrealPackage.ExportEntry findTexture(UnrealPackage up, String fullName) throws IOException {
		// Returns the first case-insensitive match; throws IOException when there is none.
		for (UnrealPackage.ExportEntry e : up.getExportTable()) {
			if ("Engine.Texture".equals(e.getFullClassName())
					&& e.getObjectInnerFullName().equalsIgnoreCase(fullName)) return e;
		}
		throw new IOException("Export entry " + fullName + " not created");
	}

	private static void writeUnkString(ByteArrayOutputStream out, String s) throws IOException {
		byte[] bytes = s.getBytes("US-ASCII");
		// The length includes the trailing NUL, so "abc" is written as 4. Characters outside
		// US-ASCII are replaced by '?' during encoding.
		writeCompact(out, bytes.length + 1); // negative count would be UTF-16
		out.write(bytes, 0, bytes.length);
		out.write(0);
	}

	/** {@code unk} block for a texture being created in this package's own license format. */
    private static byte[] unkBlockFor(UnrealPackage up, String fullName) throws IOException {
    	return unkBlockFor(up, fullName, up.getLicense());
    }

    /** {@code unk} block for license {@code lic}: empty up to 10, synthesized above 39, otherwise copied from an existing texture of the same license. */
    private static byte[] unkBlockFor(UnrealPackage up, String fullName, int lic) throws IOException {
        // Licenses up to 10 have no block between properties and mips.
        if (lic <= 10) return new byte[0];
        if (lic > 39) {
            // zeroed 92-byte header (byte 1 set), one entry named after the
            // texture, the default shader code and four trailing bytes
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // This layout is the one shaderSpan walks above license 39: +92, count, entry names,
            // then the shader string.
            byte[] head = new byte[92];
            head[1] = 1;
            out.write(head, 0, head.length);
            writeCompact(out, 1); // entry count
            // The entry name is the package name, a dot, then the export name.
            writeUnkString(out, up.getPackageName() + "." + fullName); // entry name
            out.write(0); // no additional names for the entry
            writeUnkString(out, DEFAULT_SHADER);
            out.write(1); out.write(0);
            out.write(52); out.write(3);
            return out.toByteArray();
        }
        // Copying a donor is only possible when the target license equals the package's current
        // one.
        if (lic == up.getLicense()) return donorUnkBlock(up);
        throw new IOException("Conversion to license " + lic + " is not supported");
    }

    /** Converts the package in place to ({@code newVersion}, {@code newLicense}), rewriting the {@code unk} block of every texture export to the target format. */
    public static void convertFormat(File pkgFile, int newVersion, int newLicense) throws IOException {
        try (UnrealPackage up = new UnrealPackage(pkgFile, false)) {
            int oldLicense = up.getLicense();
            // When the license is unchanged, every texture keeps its own unk block; when both
            // licenses are 10 or below, there is none on either side. Texture bodies are then left
            // untouched.
            if (oldLicense != newLicense && (oldLicense > 10 || newLicense > 10)) {
                for (UnrealPackage.ExportEntry e : up.getExportTable()) {
                	if (!"Engine.Texture".equals(e.getFullClassName())) continue;
                    byte[] raw = e.getObjectRawData();
                    ByteBuffer b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
                    new ResourceProperties().read(up, b);
                    int propsEnd = b.position();
                    // This parses with the old license; setLicense runs only after the loop.
                    ConvertTool.readUnk(b, up.getVersion(), oldLicense);
                    int unkEnd = b.position();
                    // Targets between 11 and 39 throw, because up.getLicense() still returns the
                    // old value here, so no donor of the new license exists.
                    byte[] newUnk = unkBlockFor(up, e.getObjectInnerFullName(), newLicense);
                    byte[] data = new byte[propsEnd + newUnk.length + (raw.length - unkEnd)];
                    System.arraycopy(raw, 0, data, 0, propsEnd);
                    System.arraycopy(newUnk, 0, data, propsEnd, newUnk.length);
                    System.arraycopy(raw, unkEnd, data, propsEnd + newUnk.length, raw.length - unkEnd);
                    // The mip block starts right after the replacement unk block.
                    writeAndPatchMips(e, data, propsEnd + newUnk.length);
                }
            }
            up.setVersion(newVersion);
            up.setLicense(newLicense);
        }
    }

    /** Writes {@code data} as the export body and rewrites the offset field of each embedded mip entry, whose block starts at {@code mipBlockStart}. */
    private static void writeAndPatchMips(UnrealPackage.ExportEntry entry, byte[] data, int mipBlockStart) {
        if (entry.getSize() != data.length) entry.setObjectRawData(data, true);
        int off = entry.getOffset();
        ByteBuffer db = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        db.position(mipBlockStart);
        int mips = BufferUtil.getCompactInt(db);
        for (int i = 0; i < mips; i++) {
            int posField = db.position();
            db.getInt();
            int size = BufferUtil.getCompactInt(db);
            int afterData = db.position() + size; // width/height/ubits/vbits trail the bulk data
            // The field points just past this mip's data. Example: entry offset 3000 and afterData
            // 180 give 3180.
            db.putInt(posField, off + afterData);
            db.position(afterData + 10);
        }
        // Written again because the offsets were patched after the resize.
        entry.setObjectRawData(data, true);
    }

    /**
     * Copies the {@code unk} block of the first texture in the package whose body
     * the framework can parse, to serve as the template for new textures. Fails
     * when no texture can be used.
     */
    private static byte[] donorUnkBlock(UnrealPackage up) throws IOException {
        if (up.getLicense() <= 10) return new byte[0];

        for (UnrealPackage.ExportEntry e : up.getExportTable()) {
            if (!"Engine.Texture".equals(e.getFullClassName())) continue;
            try {
                byte[] raw = e.getObjectRawData();
                ByteBuffer b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
                new ResourceProperties().read(up, b);
                int start = b.position();
                // measure the block with the same parser used for this license
                ConvertTool.readUnk(b, up.getVersion(), up.getLicense());
                int end = b.position();
                // Requires a non-empty block with bytes after it, since the mips follow.
                if (end > start && end < raw.length) return Arrays.copyOfRange(raw, start, end);
            } catch (Exception ignored) {
                // this texture body isn't parseable by the framework; keep looking
            }
        }
        throw new IOException("Import into this package is not supported: license " + up.getLicense() +
                " requires an extra texture data block and no existing texture could be used as a template");
    }

	private static byte[] buildTextureData(UnrealPackage up, Resource res, int lodSet,
                                           boolean alphaTexture, boolean masked, boolean fullMipChain,
                                           int uclamp, int vclamp, int animNextRef, float fps, int totalFrames,
                                           int baseOffset, byte[] unk) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int w = res.getWidth();
		int h = res.getHeight();

		// Animation properties are written only when non-zero. A 0 reference, fps or frame count
		// omits them, which is how frames after the first stay bare.
		if (animNextRef != 0) {
			writeObjectProperty(out, up, "AnimNext", animNextRef);
		}
		if (fps > 0) {
			writeFloatProperty(out, up, "MinFrameRate", fps);
			writeFloatProperty(out, up, "MaxFrameRate", fps);
		}
		if (totalFrames > 0) {
			writeIntProperty(out, up, "TotalFrameNum", totalFrames);
		}
		// The Format byte is the enum's ordinal, so reordering that enum changes what is written.
		writeByteProperty(out, up, "Format", res.getFormat().ordinal());
		writeByteProperty(out, up, "UBits", log2(w));
		writeByteProperty(out, up, "VBits", log2(h));
		writeIntProperty(out, up, "USize", w);
		writeIntProperty(out, up, "VSize", h);
		// 0 = default to the texture dimensions
		writeIntProperty(out, up, "UClamp", uclamp > 0 ? uclamp : w);
		writeIntProperty(out, up, "VClamp", vclamp > 0 ? vclamp : h);

		if (alphaTexture) {
			writeBoolProperty(out, up, "bAlphaTexture", true);
		}
		if (masked) {
			writeBoolProperty(out, up, "bMasked", true);
		}
		if (lodSet >= 0) {
			writeByteProperty(out, up, "LODSet", lodSet);
		}
		writeCompact(out, up.nameReference("None")); // end of property block

		if (unk != null && unk.length > 0) {
			out.write(unk, 0, unk.length);
		}

		byte[][] allMips = res.getData();
		// Without the full chain only the top mip is stored, so getData must hold at least one
		// mip.
		byte[][] mips = fullMipChain ? allMips : new byte[][] { allMips[0] };
		writeCompact(out, mips.length);
		for (int i = 0; i < mips.length; i++) {
			int mw = Math.max(w >> i, 1);
			int mh = Math.max(h >> i, 1);
			byte[] d = mips[i];
			byte[] sizeC = ByteUtil.compactIntToByteArray(d.length);
			// The 4-byte offset field and the size compact precede the data, so both are added to
			// reach the byte just past the data. Example: baseOffset 5000, out.size() 100, a
			// 2-byte size compact and 1024 data bytes give 6130.
			writeInt(out, baseOffset + out.size() + 4 + sizeC.length + d.length); // absolute offset just past the data
			out.write(sizeC, 0, sizeC.length);
			out.write(d, 0, d.length);
			writeInt(out, mw);
			writeInt(out, mh);
			out.write(log2(mw));
			out.write(log2(mh));
		}
		return out.toByteArray();
	}

	private static void writeByteProperty(ByteArrayOutputStream out, UnrealPackage up, String name, int value) {
		writeCompact(out, up.nameReference(name));
		out.write(0x01); // size 1, type 01
		// Only the low 8 bits are written; for example, 300 becomes 44.
		out.write(value);
	}

	private static void writeIntProperty(ByteArrayOutputStream out, UnrealPackage up, String name, int value) {
		writeCompact(out, up.nameReference(name));
		out.write(0x22); // size 4, type 02
		writeInt(out, value);
	}

	private static void writeBoolProperty(ByteArrayOutputStream out, UnrealPackage up, String name, boolean value) {
		writeCompact(out, up.nameReference(name));
		// 0xD3 packs bit 7 (true), size class 5 and type 03; 0x53 is the same without bit 7.
		out.write(value ? 0xD3 : 0x53); // sizeType 5, type 03, bit7 = value
		out.write(0); // explicit size: 0
	}

	private static void writeFloatProperty(ByteArrayOutputStream out, UnrealPackage up, String name, float value) {
		writeCompact(out, up.nameReference(name));
		out.write(0x24); // size 4, type 04
		writeInt(out, Float.floatToIntBits(value));
	}

	private static void writeObjectProperty(ByteArrayOutputStream out, UnrealPackage up, String name, int objectRef) {
		writeCompact(out, up.nameReference(name));
		byte[] refBytes = ByteUtil.compactIntToByteArray(objectRef);
		int sizeType;
		switch (refBytes.length) {
			case 1: sizeType = 0; break;
			case 2: sizeType = 1; break;
			case 4: sizeType = 2; break;
			// 3- and 5-byte compacts have no fixed size class, so an explicit size byte follows
			// the info byte.
			default: sizeType = 5; break; // explicit size byte
		}
		out.write(0x05 | (sizeType << 4)); // type 05 = object
		if (sizeType == 5) out.write(refBytes.length);
		out.write(refBytes, 0, refBytes.length);
	}

	private static void writeCompact(ByteArrayOutputStream out, int value) {
		byte[] b = ByteUtil.compactIntToByteArray(value);
		out.write(b, 0, b.length);
	}

	/**
	 * Little-endian, low byte first.
	 */
	private static void writeInt(ByteArrayOutputStream out, int value) {
		out.write(value & 0xFF);
		out.write((value >> 8) & 0xFF);
		out.write((value >> 16) & 0xFF);
		out.write((value >> 24) & 0xFF);
	}

	private static int log2(int n) {
		// Floor of log2; exact for powers of two, for example 256 gives 8, and 0 gives -1.
		return 31 - Integer.numberOfLeadingZeros(n);
	}
}
