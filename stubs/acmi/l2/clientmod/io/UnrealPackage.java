// Stand-in for the outside acmi.l2.clientmod.io library (Unreal Engine 2 package reader/writer).
package acmi.l2.clientmod.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * An Unreal Engine 2 package. Tables are kept in memory; every change is written to the file at
 * once. Export bodies stay where they are (mip offsets inside them are absolute file positions):
 * a body that grows moves to the end of the data area, and only {@link #compact} closes the
 * holes. The name, import and export tables are written after the last body.
 */
public class UnrealPackage implements AutoCloseable {
    public static final int UNREAL_PACKAGE_MAGIC = 0x9E2A83C1;

    private final RandomAccessFile file;
    private final String packageName;
    private int version, license, flags;
    private byte[] guid = new byte[16];
    private int[][] generations = new int[0][];
    private int nameOffset, importOffset, exportOffset;
    private final List<NameEntry> names = new ArrayList<>();
    private final List<ImportEntry> imports = new ArrayList<>();
    private final List<ExportEntry> exports = new ArrayList<>();

    public UnrealPackage(File f, boolean readOnly) {
        String n = f.getName();
        packageName = n.lastIndexOf('.') < 0 ? n : n.substring(0, n.lastIndexOf('.'));
        try {
            file = new RandomAccessFile(f, readOnly, getDefaultCharset());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try {
            read();
        } catch (IOException | RuntimeException e) {
            close();
            if (e instanceof IOException) throw new UncheckedIOException((IOException) e);
            throw (RuntimeException) e;
        }
    }

    private UnrealPackage(RandomAccessFile file, int version, int license) {
        this.file = file;
        this.packageName = "";
        this.version = version;
        this.license = license;
        this.flags = 1;
        ByteBuffer g = ByteBuffer.allocate(16);
        UUID u = UUID.randomUUID();
        g.putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits());
        this.guid = g.array();
        this.generations = new int[][] { { 0, 1 } };
        names.add(new NameEntry("None", 0));
    }

    /** Writes an empty package (name table holding only {@code None}) to {@code raf}. */
    public static void create(RandomAccessFile raf, int version, int license) throws IOException {
        new UnrealPackage(raf, version, license).write();
    }

    public static Charset getDefaultCharset() {
        return StandardCharsets.ISO_8859_1;
    }

    // ---- reading ----

    private ByteBuffer readAt(int offset, int length) throws IOException {
        byte[] b = new byte[length];
        file.setPosition(offset);
        file.readFully(b);
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Bytes from {@code offset} to the nearest following table or body start (or the file end). */
    private ByteBuffer region(int offset) throws IOException {
        int end = file.length();
        for (int o : new int[] { nameOffset, importOffset, exportOffset }) if (o > offset && o < end) end = o;
        for (ExportEntry e : exports) if (e.size > 0 && e.offset > offset && e.offset < end) end = e.offset;
        return readAt(offset, end - offset);
    }

    private void read() throws IOException {
        ByteBuffer h = readAt(0, Math.min(file.length(), 4096));
        if (h.remaining() < 36 || h.getInt() != UNREAL_PACKAGE_MAGIC) throw new IOException("Not an Unreal package");
        version = h.getShort() & 0xFFFF;
        license = h.getShort() & 0xFFFF;
        flags = h.getInt();
        int nameCount = h.getInt();
        nameOffset = h.getInt();
        int exportCount = h.getInt();
        exportOffset = h.getInt();
        int importCount = h.getInt();
        importOffset = h.getInt();
        if (version >= 68) {
            h.get(guid);
            generations = new int[h.getInt()][];
            for (int i = 0; i < generations.length; i++) generations[i] = new int[] { h.getInt(), h.getInt() };
        }

        ByteBuffer b = exportCount > 0 ? region(exportOffset) : null;
        for (int i = 0; i < exportCount; i++) {
            ExportEntry e = new ExportEntry();
            e.index = i;
            e.objectClass = BufferUtil.getCompactInt(b);
            e.objectSuper = BufferUtil.getCompactInt(b);
            e.objectPackage = b.getInt();
            e.objectName = BufferUtil.getCompactInt(b);
            e.flags = b.getInt();
            e.size = BufferUtil.getCompactInt(b);
            if (e.size > 0) e.offset = BufferUtil.getCompactInt(b);
            exports.add(e);
        }
        b = importCount > 0 ? region(importOffset) : null;
        for (int i = 0; i < importCount; i++) {
            ImportEntry e = new ImportEntry();
            e.classPackage = BufferUtil.getCompactInt(b);
            e.className = BufferUtil.getCompactInt(b);
            e.objectPackage = b.getInt();
            e.objectName = BufferUtil.getCompactInt(b);
            imports.add(e);
        }
        b = nameCount > 0 ? region(nameOffset) : null;
        for (int i = 0; i < nameCount; i++) {
            String name = BufferUtil.getString(b);
            names.add(new NameEntry(name, b.getInt()));
        }
    }

    // ---- writing ----

    private int headerSize() {
        return 36 + (version >= 68 ? 20 + 8 * generations.length : 0);
    }

    /** End of the furthest export body, at least the end of the header. */
    private int dataEnd() {
        int end = headerSize();
        for (ExportEntry e : exports) if (e.size > 0) end = Math.max(end, e.offset + e.size);
        return end;
    }

    private static void writeCompact(ByteArrayOutputStream out, int v) {
        byte[] b = ByteUtil.compactIntToByteArray(v);
        out.write(b, 0, b.length);
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    /** Rewrites the tables after the last body, then the header, and cuts the file after the tables. */
    private void write() throws IOException {
        int start = dataEnd();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        nameOffset = start;
        for (NameEntry n : names) {
            byte[] s = n.name.getBytes(getDefaultCharset());
            writeCompact(out, s.length + 1);
            out.write(s, 0, s.length);
            out.write(0);
            writeInt(out, n.flags);
        }
        importOffset = start + out.size();
        for (ImportEntry e : imports) {
            writeCompact(out, e.classPackage);
            writeCompact(out, e.className);
            writeInt(out, e.objectPackage);
            writeCompact(out, e.objectName);
        }
        exportOffset = start + out.size();
        for (ExportEntry e : exports) {
            writeCompact(out, e.objectClass);
            writeCompact(out, e.objectSuper);
            writeInt(out, e.objectPackage);
            writeCompact(out, e.objectName);
            writeInt(out, e.flags);
            writeCompact(out, e.size);
            if (e.size > 0) writeCompact(out, e.offset);
        }
        file.setPosition(start);
        file.writeBytes(out.toByteArray());
        file.trimToPosition();

        if (generations.length > 0) generations[generations.length - 1] = new int[] { exports.size(), names.size() };
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        writeInt(h, UNREAL_PACKAGE_MAGIC);
        h.write(version);
        h.write(version >> 8);
        h.write(license);
        h.write(license >> 8);
        writeInt(h, flags);
        writeInt(h, names.size());
        writeInt(h, nameOffset);
        writeInt(h, exports.size());
        writeInt(h, exportOffset);
        writeInt(h, imports.size());
        writeInt(h, importOffset);
        if (version >= 68) {
            h.write(guid, 0, guid.length);
            writeInt(h, generations.length);
            for (int[] g : generations) {
                writeInt(h, g[0]);
                writeInt(h, g[1]);
            }
        }
        file.setPosition(0);
        file.writeBytes(h.toByteArray());
    }

    private void flush() {
        try {
            write();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() {
        try {
            file.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- tables ----

    public String getPackageName() {
        return packageName;
    }

    public int getVersion() {
        return version;
    }

    public int getLicense() {
        return license;
    }

    public void setVersion(int version) {
        this.version = version;
        flush();
    }

    public void setLicense(int license) {
        this.license = license;
        flush();
    }

    public List<NameEntry> getNameTable() {
        return Collections.unmodifiableList(names);
    }

    public List<ExportEntry> getExportTable() {
        return Collections.unmodifiableList(exports);
    }

    /** Index of {@code name} (case-insensitive) in the name table, or -1. */
    public int nameReference(String name) {
        for (int i = 0; i < names.size(); i++) if (names.get(i).name.equalsIgnoreCase(name)) return i;
        return -1;
    }

    public String nameReference(int index) {
        return names.get(index).name;
    }

    /** {@code > 0}: export {@code ref - 1}; {@code < 0}: import {@code -ref - 1}; 0: null. */
    public Entry objectReference(int ref) {
        if (ref > 0) return exports.get(ref - 1);
        if (ref < 0) return imports.get(-ref - 1);
        return null;
    }

    /** Reference of the import or export with that full name whose full class name passes {@code className}, or 0. */
    public int objectReferenceByName(String fullName, Predicate<String> className) {
        for (int i = 0; i < imports.size(); i++) {
            ImportEntry e = imports.get(i);
            if (e.getObjectFullName().equalsIgnoreCase(fullName) && className.test(e.getFullClassName())) return -(i + 1);
        }
        for (ExportEntry e : exports) {
            if (e.getObjectFullName().equalsIgnoreCase(fullName) && className.test(e.getFullClassName())) return e.index + 1;
        }
        return 0;
    }

    private int name(String name) {
        int i = nameReference(name);
        if (i != -1) return i;
        names.add(new NameEntry(name, 0));
        return names.size() - 1;
    }

    public void addNameEntries(List<String> newNames) {
        for (String n : newNames) name(n);
        flush();
    }

    /** Adds imports {@code fullName -> class full name}, with the outer package imports they need. */
    public void addImportEntries(Map<String, String> entries) {
        for (Map.Entry<String, String> e : entries.entrySet()) importReference(e.getKey(), e.getValue());
        flush();
    }

    private int importReference(String fullName, String classFullName) {
        int ref = objectReferenceByName(fullName, c -> c.equalsIgnoreCase(classFullName));
        if (ref < 0) return ref;
        int dot = fullName.lastIndexOf('.');
        int outer = dot < 0 ? 0 : importReference(fullName.substring(0, dot), "Core.Package");
        int cdot = classFullName.indexOf('.');
        ImportEntry e = new ImportEntry();
        e.classPackage = name(classFullName.substring(0, cdot));
        e.className = name(classFullName.substring(cdot + 1));
        e.objectPackage = outer;
        e.objectName = name(fullName.substring(dot + 1));
        imports.add(e);
        return -imports.size();
    }

    /** Reference of the group export chain {@code group} ("A.B"), created as {@code Core.Package} exports where missing; 0 for null. */
    private int groupReference(String group, int objectFlags) {
        if (group == null) return 0;
        int dot = group.lastIndexOf('.');
        int outer = groupReference(dot < 0 ? null : group.substring(0, dot), objectFlags);
        String n = group.substring(dot + 1);
        for (ExportEntry e : exports) {
            if (e.objectPackage == outer && e.getObjectName().equalsIgnoreCase(n) && "Core.Package".equals(e.getFullClassName()))
                return e.index + 1;
        }
        ExportEntry e = new ExportEntry();
        e.objectClass = importReference("Core.Package", "Core.Class");
        e.objectPackage = outer;
        e.objectName = name(n);
        e.flags = objectFlags;
        e.index = exports.size();
        exports.add(e);
        return e.index + 1;
    }

    private static String groupOf(String innerFullName) {
        int dot = innerFullName.lastIndexOf('.');
        return dot < 0 ? null : innerFullName.substring(0, dot);
    }

    /**
     * Adds an export {@code innerFullName} ("Group.Name") of class {@code classFullName} with body
     * {@code data}; an export of the same name and class is reused and gets the new body.
     */
    public void addExportEntry(String innerFullName, String classFullName, String superName, byte[] data, int objectFlags) {
        for (ExportEntry e : exports) {
            if (e.getObjectInnerFullName().equalsIgnoreCase(innerFullName) && e.getFullClassName().equalsIgnoreCase(classFullName)) {
                e.setObjectRawData(data);
                return;
            }
        }
        ExportEntry e = new ExportEntry();
        e.objectClass = importReference(classFullName, "Core.Class");
        e.objectSuper = superName == null ? 0 : objectReferenceByName(superName, c -> true);
        e.objectPackage = groupReference(groupOf(innerFullName), objectFlags);
        e.objectName = name(innerFullName.substring(innerFullName.lastIndexOf('.') + 1));
        e.flags = objectFlags;
        e.index = exports.size();
        exports.add(e);
        e.setObjectRawData(data);
    }

    /** Removes export {@code index}: its body and name go, its index stays taken. */
    public void removeExport(int index) {
        // The slot stays as an empty, nameless entry, so the references held in other bodies
        // (Palette, AnimNext) keep pointing at the same exports.
        ExportEntry e = exports.get(index);
        e.objectClass = e.objectSuper = e.objectPackage = e.flags = e.size = 0;
        e.objectName = name("None");
        flush();
    }

    /** Gives export {@code index} the name and group of {@code newInnerFullName}, creating the group exports it needs. */
    public void renameExport(int index, String newInnerFullName) {
        ExportEntry e = exports.get(index);
        e.objectPackage = groupReference(groupOf(newInnerFullName), e.flags);
        e.objectName = name(newInnerFullName.substring(newInnerFullName.lastIndexOf('.') + 1));
        flush();
    }

    // ---- sizes and compaction ----

    /** Bytes from the export's offset to the next body start, table or file end. */
    private int space(ExportEntry x) throws IOException {
        int end = file.length();
        for (int o : new int[] { nameOffset, importOffset, exportOffset }) if (o > x.offset && o < end) end = o;
        for (ExportEntry e : exports) if (e.size > 0 && e.offset > x.offset && e.offset < end) end = e.offset;
        return end - x.offset;
    }

    /** True when some export's recorded size runs past the space its data has (into the next body or a table). */
    public boolean hasTamperedSizes() {
        try {
            for (ExportEntry e : exports) if (e.size > 0 && e.size > space(e)) return true;
            return false;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Cuts every tampered size to the space its data has; returns how many were fixed. */
    public int repairTamperedSizes() {
        try {
            int fixed = 0;
            for (ExportEntry e : exports) {
                if (e.size > 0 && e.size > space(e)) {
                    e.size = space(e);
                    fixed++;
                }
            }
            if (fixed > 0) write();
            return fixed;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Called for each body {@link #compact} moves; returns the patched body, or null to keep it. */
    public interface MoveCallback {
        byte[] moved(ExportEntry entry, byte[] data, int oldOffset, int newOffset);
    }

    /** Packs the bodies one after another behind the header, dropping the holes between them. */
    public void compact(MoveCallback callback) {
        try {
            List<ExportEntry> bodies = new ArrayList<>();
            for (ExportEntry e : exports) if (e.size > 0) bodies.add(e);
            bodies.sort(Comparator.comparingInt(e -> e.offset));
            int pos = headerSize();
            for (ExportEntry e : bodies) {
                if (e.offset != pos) {
                    byte[] data = e.getObjectRawData();
                    byte[] patched = callback.moved(e, data, e.offset, pos);
                    if (patched != null) data = patched;
                    file.setPosition(pos);
                    file.writeBytes(data);
                    e.offset = pos;
                    e.size = data.length;
                }
                pos += e.size;
            }
            write();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- entries ----

    public static class NameEntry {
        private final String name;
        private final int flags;

        NameEntry(String name, int flags) {
            this.name = name;
            this.flags = flags;
        }

        public String getName() {
            return name;
        }
    }

    public abstract class Entry {
        int objectPackage, objectName;

        public UnrealPackage getUnrealPackage() {
            return UnrealPackage.this;
        }

        public String getObjectName() {
            return names.get(objectName).name;
        }

        /** Names of the outer chain and this object, dot-separated ("Group.Tex", "Engine.Texture"). */
        public String getObjectInnerFullName() {
            Entry outer = objectReference(objectPackage);
            return outer == null ? getObjectName() : outer.getObjectInnerFullName() + "." + getObjectName();
        }

        public String getObjectFullName() {
            return getObjectInnerFullName();
        }

        public abstract String getFullClassName();
    }

    public class ImportEntry extends Entry {
        int classPackage, className;

        @Override
        public String getFullClassName() {
            return names.get(classPackage).name + "." + names.get(className).name;
        }
    }

    public class ExportEntry extends Entry {
        int index, objectClass, objectSuper, flags, size, offset;

        public int getIndex() {
            return index;
        }

        public int getObjectReference() {
            return index + 1;
        }

        /** The class entry, or null for a class object. */
        public Entry getObjectClass() {
            return objectReference(objectClass);
        }

        @Override
        public String getFullClassName() {
            Entry c = getObjectClass();
            return c == null ? "Core.Class" : c.getObjectFullName();
        }

        public int getSize() {
            return size;
        }

        public int getOffset() {
            return offset;
        }

        public byte[] getObjectRawData() {
            try {
                return readAt(offset, size).array();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        public void setObjectRawData(byte[] data) {
            setObjectRawData(data, true);
        }

        /**
         * Writes the body to the file at once: in place when it fits the current slot or the slot
         * is the last body, otherwise at the end of the data area. The stand-in always updates
         * the recorded size ({@code updateSize} is kept for the callers).
         */
        public void setObjectRawData(byte[] data, boolean updateSize) {
            try {
                if (size <= 0 || (data.length > size && offset + size != dataEnd())) offset = dataEnd();
                file.setPosition(offset);
                file.writeBytes(data);
                size = data.length;
                write();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public enum ObjectFlag {
        Public(0x4),
        LoadForClient(0x10000),
        LoadForServer(0x20000),
        LoadForEdit(0x40000),
        Standalone(0x80000);

        private final int mask;

        ObjectFlag(int mask) {
            this.mask = mask;
        }

        public static int getFlags(ObjectFlag... flags) {
            int v = 0;
            for (ObjectFlag f : flags) v |= f.mask;
            return v;
        }
    }
}
