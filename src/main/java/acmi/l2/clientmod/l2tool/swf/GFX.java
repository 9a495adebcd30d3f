/*
 * Wraps a flash movie as a resource whose single data array holds the raw movie bytes.
 * createFromData takes a serialized entry, reads past its little-endian compact-int header and
 * keeps the remaining bytes. loadFromFile reads a whole file from disk, and write copies the
 * stored bytes back out unchanged.
 */
package acmi.l2.clientmod.l2tool.swf;

import acmi.l2.clientmod.io.BufferUtil;
import acmi.l2.clientmod.io.ByteUtil;
import acmi.l2.clientmod.io.RandomAccessFile;
import acmi.l2.clientmod.l2tool.img.MipMapInfo;
import acmi.l2.clientmod.l2tool.img.Resource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;

/** flash .gfx resource; data holds the raw movie bytes. */
public class GFX extends Resource {

    private GFX() { }

    public static GFX createFromData(byte[] data, MipMapInfo info) {
        GFX gfx = new GFX();
        gfx.setFormat(info.format);
        gfx.setName(info.name);
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // skip two compact ints and the serial size prefix
        BufferUtil.getCompactInt(buffer);
        BufferUtil.getCompactInt(buffer);
        int serialSize = BufferUtil.getCompactInt(buffer);
        // offset counts one byte for each of the first two compact ints plus the encoded size of
        // the third; if serialSize takes one byte, offset is 3, and a 100-byte entry yields 97
        // movie bytes.
        int offset = 2 + ByteUtil.sizeOfCompactInt(serialSize);
        byte[] gfxData = new byte[data.length - offset];
        buffer.get(gfxData, 0, data.length - offset);
        gfx.setData(new byte[][]{gfxData});
        return gfx;
    }

    /** read a .gfx flash file from disk. */
    public static GFX loadFromFile(File file) throws IOException {
        GFX gfx = new GFX();
        gfx.setFormat(Format.GFX);
        int dot = file.getName().lastIndexOf('.');
        // The name is the file name without its last extension, so menu.gfx gives menu, and a name
        // with no dot is kept whole.
        gfx.setName(dot < 0 ? file.getName() : file.getName().substring(0, dot));
        byte[] gfxData = Files.readAllBytes(file.toPath());
        gfx.setData(new byte[][] { gfxData });
        return gfx;
    }

    public boolean isImage() { return false; }
    public void write(File dest) throws IOException {
        try (RandomAccessFile out = new RandomAccessFile(dest, false, (Charset) null)) {
            out.writeBytes(getData()[0]);
            // Called after the write so the file ends where the movie bytes end, even when dest
            // was already longer.
            out.trimToPosition();
        }
    }
}
