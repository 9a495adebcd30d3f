package acmi.l2.clientmod.l2tool.img;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A parsed .dds file: its header and a view of each mip's data. */
public class DDSImage {
    /** FourCC codes as little-endian ints; 0 is an uncompressed 32-bit surface. */
    static final int DXT1 = 0x31545844, DXT3 = 0x33545844, DXT5 = 0x35545844;

    private int width, height, compressionFormat;
    private ImageInfo[] mipMaps;

    /** One mip level of the file. */
    public static class ImageInfo {
        private final ByteBuffer data;

        ImageInfo(ByteBuffer data) { this.data = data; }

        public ByteBuffer getData() { return data; }
    }

    /** Parses a .dds from the buffer's position: "DDS " magic, 124-byte header, then the mips. */
    public static DDSImage read(ByteBuffer buffer) {
        ByteBuffer b = buffer.slice().order(ByteOrder.LITTLE_ENDIAN);
        if (b.getInt(0) != 0x20534444) throw new IllegalArgumentException("Not a DDS file");
        DDSImage img = new DDSImage();
        img.height = b.getInt(12);
        img.width = b.getInt(16);
        int mipCount = Math.max(1, b.getInt(28));
        int pfFlags = b.getInt(80);
        img.compressionFormat = (pfFlags & 0x4) != 0 ? b.getInt(84) : 0;
        img.mipMaps = new ImageInfo[mipCount];
        int pos = 128;
        for (int i = 0; i < mipCount; i++) {
            int size = mipSize(img.compressionFormat, Math.max(img.width >> i, 1), Math.max(img.height >> i, 1));
            ByteBuffer d = b.duplicate();
            d.position(pos).limit(pos + size);
            img.mipMaps[i] = new ImageInfo(d.slice());
            pos += size;
        }
        return img;
    }

    /** Bytes of one mip: 8 (DXT1) or 16 per 4x4 block, or 4 per pixel uncompressed. */
    static int mipSize(int compressionFormat, int w, int h) {
        if (compressionFormat == 0) return w * h * 4;
        return ((w + 3) / 4) * ((h + 3) / 4) * (compressionFormat == DXT1 ? 8 : 16);
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getCompressionFormat() { return compressionFormat; }
    public ImageInfo[] getAllMipMaps() { return mipMaps; }
}
