/*
 * Checks package writing at the byte level. It covers new packages in two formats, rename with
 * compaction, version conversion, encryption round trips and repair of a tampered export size.
 * Textures come from importP8, an 8x8 P8 texture over a four-colour palette. assertMipOffsets
 * re-walks a texture body field by field, so any offset left stale after a move fails the test.
 * growFirstExportSize edits the file directly to create the size mismatch the package reader has
 * to detect.
 */
package acmi.l2.clientmod.l2tool.pkg;

import acmi.l2.clientmod.io.BufferUtil;
import acmi.l2.clientmod.io.ByteUtil;
import acmi.l2.clientmod.io.UnrealPackage;
import acmi.l2.clientmod.l2tool.img.ResourceProperties;
import acmi.l2.clientmod.texconv.ConvertTool;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

public class PackageEditorTest {
    /**
     * Four colours, so the indices in importP8 can cycle 0 to 3.
     */
    private static final Color[] PALETTE = { Color.RED, Color.GREEN, Color.BLUE, Color.WHITE };

    @TempDir
    File dir;

    private static void importP8(File pkg, String name) throws IOException {
        byte[] indices = new byte[8 * 8];
        // Indices cycle 0, 1, 2, 3 across the 64 pixels.
        for (int i = 0; i < indices.length; i++) indices[i] = (byte) (i % 4);
        PackageEditor.importP8Texture(pkg, name, 8, 8, indices, PALETTE, true, 0, 0, false, false, -1);
    }

    private static UnrealPackage.ExportEntry texture(UnrealPackage up, String name) {
        for (UnrealPackage.ExportEntry e : up.getExportTable())
            if ("Engine.Texture".equals(e.getFullClassName()) && e.getObjectInnerFullName().equals(name)) return e;
        return null;
    }

    /** Walks the body as the program does and checks every mip offset against the entry's place. */
    private static void assertMipOffsets(UnrealPackage up, UnrealPackage.ExportEntry e) {
        byte[] raw = e.getObjectRawData();
        ByteBuffer b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        // Skips the properties and the block read by readUnk for this version and licence, leaving
        // the mip count next.
        new ResourceProperties().read(up, b);
        ConvertTool.readUnk(b, up.getVersion(), up.getLicense());
        int mips = BufferUtil.getCompactInt(b);
        assertEquals(4, mips); // 8x8 .. 1x1
        for (int i = 0; i < mips; i++) {
            int offset = b.getInt();
            int size = BufferUtil.getCompactInt(b);
            // One byte per P8 pixel gives 64, 16, 4 and 1 bytes for the 8x8, 4x4, 2x2 and 1x1
            // levels.
            assertEquals(64 >> (2 * i), size);
            b.position(b.position() + size);
            // The stored offset is absolute in the file: the entry's start plus the position just
            // past this mip's data.
            assertEquals(e.getOffset() + b.position(), offset);
            // The width follows the data, followed by six bytes the walk skips.
            assertEquals(8 >> i, b.getInt());
            b.position(b.position() + 6);
        }
        // The walk must end exactly at the entry's stated size, so nothing trails the last mip.
        assertEquals(e.getSize(), b.position());
    }

    /** Rewrites the first export's stored size 8 bytes larger, as a tampering tool does; returns the true size. */
    public static int growFirstExportSize(File pkg) throws IOException {
        byte[] bytes = Files.readAllBytes(pkg.toPath());
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The int at byte 24 of the header is taken as the export table's position. The compact
        // ints and ints before the size are then skipped in the order named.
        b.position(b.getInt(24)); // export table; the first entry's size follows class, super, outer, name, flags
        BufferUtil.getCompactInt(b);
        BufferUtil.getCompactInt(b);
        b.getInt();
        BufferUtil.getCompactInt(b);
        b.getInt();
        int sizeAt = b.position();
        int size = BufferUtil.getCompactInt(b);
        // Compact ints vary in length, so the file is rebuilt around the new encoding. A size of
        // 60 takes one byte but 68 takes two, so the file grows by one byte and everything after
        // the field shifts.
        byte[] grown = ByteUtil.compactIntToByteArray(size + 8);
        byte[] out = new byte[bytes.length - (b.position() - sizeAt) + grown.length];
        System.arraycopy(bytes, 0, out, 0, sizeAt);
        System.arraycopy(grown, 0, out, sizeAt, grown.length);
        System.arraycopy(bytes, b.position(), out, sizeAt + grown.length, bytes.length - b.position());
        Files.write(pkg.toPath(), out);
        return size;
    }

    @Test
    void newPackageOfEachFormatReopensWithATexture() throws IOException {
        // The licence-0 package is created with the last flag set and must report crypt version
        // 121; the 133/40 package reports 0.
        int[][] formats = { { 118, 0 }, { 133, 40 } };
        for (int[] format : formats) {
            File pkg = new File(dir, "New" + format[0] + ".utx");
            PackageEditor.createNew(pkg, format[0], format[1], format[1] == 0);
            assertEquals(format[1] == 0 ? 121 : 0, PackageEditor.cryptVersion(pkg));
            importP8(pkg, "Group.Tex");
            try (UnrealPackage up = new UnrealPackage(pkg, true)) {
                assertEquals(format[0], up.getVersion());
                assertEquals(format[1], up.getLicense());
                UnrealPackage.ExportEntry e = texture(up, "Group.Tex");
                assertEquals("Group.Tex", e.getObjectFullName());
                assertEquals("Engine.Texture", e.getObjectClass().getObjectFullName());
                assertMipOffsets(up, e);
            }
        }
    }

    @Test
    void importedTextureRenamedAndCompactedReadsBack() throws IOException {
        File pkg = new File(dir, "Edit.utx");
        PackageEditor.createNew(pkg, 133, 40, false);
        importP8(pkg, "Group.Gone");
        importP8(pkg, "Group.Kept");
        int before;
        try (UnrealPackage up = new UnrealPackage(pkg, false)) {
            UnrealPackage.ExportEntry kept = texture(up, "Group.Kept");
            before = kept.getOffset();
            // Renames Kept into another group and removes Gone in one session, before compaction.
            up.renameExport(kept.getIndex(), "Other.Renamed");
            up.removeExport(texture(up, "Group.Gone").getIndex());
        }
        PackageEditor.compactPackage(pkg);
        try (UnrealPackage up = new UnrealPackage(pkg, true)) {
            assertNull(texture(up, "Group.Gone"));
            assertNull(texture(up, "Group.Kept"));
            UnrealPackage.ExportEntry e = texture(up, "Other.Renamed");
            // Removing the earlier export lets compaction move the kept one to a lower offset, and
            // its mip offsets must follow.
            assertTrue(e.getOffset() < before);
            assertMipOffsets(up, e);
        }
    }

    @Test
    void convertingTheVersionAloneKeepsEachTexturesOwnShaderCode() throws IOException {
        File pkg = new File(dir, "Shader.utx");
        PackageEditor.createNew(pkg, 133, 40, false);
        importP8(pkg, "A");
        importP8(pkg, "B");
        int b;
        try (UnrealPackage up = new UnrealPackage(pkg, true)) {
            b = texture(up, "B").getIndex();
        }
        // Only B gets shader code, set before a version-only conversion from 133 to 129 with
        // licence 40 kept.
        PackageEditor.updateShaderCode(pkg, b, "result=diffuse;");
        PackageEditor.convertFormat(pkg, 129, 40);
        assertEquals("result=diffuse;", PackageEditor.readTexturePropsFull(pkg, b).values.get("ShaderCode"));
    }

    @Test
    void encryptTo121AndDecryptGiveTheSamePackage() throws IOException {
        File src = new File(dir, "Src.utx");
        PackageEditor.createNew(src, 118, 0, true);
        importP8(src, "Tex");
        File enc = new File(dir, "Enc.utx");
        // Encrypts the licence-0 source to version 121. Decrypting both files must give identical
        // bytes, and both must hold the same texture body.
        PackageEditor.encryptToVer121(src, enc);
        File a = new File(dir, "a.bin"), b = new File(dir, "b.bin");
        PackageEditor.decrypt(src, a);
        PackageEditor.decrypt(enc, b);
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(b.toPath()));
        try (UnrealPackage s = new UnrealPackage(src, true); UnrealPackage e = new UnrealPackage(enc, true)) {
            assertArrayEquals(texture(s, "Tex").getObjectRawData(), texture(e, "Tex").getObjectRawData());
        }
    }

    @Test
    void tamperedSizeIsFoundAndRepaired() throws IOException {
        File pkg = new File(dir, "Tampered.utx");
        PackageEditor.createNew(pkg, 133, 40, false);
        importP8(pkg, "Tex"); // export 0: the palette, export 1: the texture right after it
        // The returned value is the true size, which the repair must restore.
        int size = growFirstExportSize(pkg);

        try (UnrealPackage up = new UnrealPackage(pkg, false)) {
            assertTrue(up.hasTamperedSizes());
            // Exactly one export has a wrong size, and the repair reports that count.
            assertEquals(1, up.repairTamperedSizes());
        }
        try (UnrealPackage up = new UnrealPackage(pkg, true)) {
            assertFalse(up.hasTamperedSizes());
            assertEquals(size, up.getExportTable().get(0).getSize());
        }
    }
}
