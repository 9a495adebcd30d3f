// Stand-in for the outside acmi.l2.clientmod.io library (file access through the Lineage2Ver XOR).
package acmi.l2.clientmod.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A file whose positions start after an optional UTF-16LE {@code Lineage2Ver111}/{@code 121}
 * header; bytes after that header are XORed with the header's key on read and write.
 */
public class RandomAccessFile implements AutoCloseable {
    private static final int HEADER_LENGTH = 28;

    private final java.io.RandomAccessFile file;
    private final int start;
    private final int xor;

    public RandomAccessFile(File f, boolean readOnly, Charset charset) throws IOException {
        this.file = new java.io.RandomAccessFile(f, readOnly ? "r" : "rw");
        int s = 0, x = 0;
        if (file.length() >= HEADER_LENGTH) {
            byte[] h = new byte[HEADER_LENGTH];
            file.readFully(h);
            String header = new String(h, StandardCharsets.UTF_16LE);
            if (header.startsWith("Lineage2Ver")) {
                s = HEADER_LENGTH;
                switch (header.substring("Lineage2Ver".length())) {
                    case "111": x = 0xAC; break;
                    case "121": x = key121(f.getName()); break;
                    default:
                        file.close();
                        throw new IOException("Crypt " + header + " is not supported.");
                }
            }
        }
        this.start = s;
        this.xor = x;
        file.seek(s);
    }

    /** Sum of the lowercased file-name characters, modulo 256. */
    private static int key121(String name) {
        name = name.toLowerCase();
        int k = 0;
        for (int i = 0; i < name.length(); i++) k += name.charAt(i);
        return k & 0xFF;
    }

    public void setPosition(int position) throws IOException {
        file.seek(start + (long) position);
    }

    public int length() throws IOException {
        return (int) (file.length() - start);
    }

    public void readFully(byte[] b) throws IOException {
        file.readFully(b);
        if (xor != 0) for (int i = 0; i < b.length; i++) b[i] ^= xor;
    }

    public void writeBytes(byte[] b) throws IOException {
        if (xor != 0) {
            b = b.clone();
            for (int i = 0; i < b.length; i++) b[i] ^= xor;
        }
        file.write(b);
    }

    /** Cuts the file at the current position. */
    public void trimToPosition() throws IOException {
        file.setLength(file.getFilePointer());
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
