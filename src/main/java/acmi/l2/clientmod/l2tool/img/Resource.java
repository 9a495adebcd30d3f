package acmi.l2.clientmod.l2tool.img;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/** A texture or embedded resource: its format, raw data (one array per mip) and decoded mips. */
public abstract class Resource {
    /** Texture formats; the ordinal is the engine's {@code Format} byte, so the order is fixed. */
    public enum Format {
        P8, RGBA7, RGB16, DXT1, RGB8, RGBA8, NODATA, DXT3, DXT5, L8, G16, RRRGGGBBB, GFX
    }

    private Format format;
    private String name;
    private byte[][] data;
    private BufferedImage[] mipMaps;

    public Format getFormat() { return format; }
    public void setFormat(Format format) { this.format = format; }

    public void setName(String name) { this.name = name; }

    public byte[][] getData() { return data; }
    public void setData(byte[][] data) { this.data = data; }

    public BufferedImage[] getMipMaps() { return mipMaps; }
    public void setMipMaps(BufferedImage[] mipMaps) { this.mipMaps = mipMaps; }

    /** Size of the top mip; 0 for a resource without decoded mips. */
    public int getWidth() { return mipMaps == null || mipMaps.length == 0 ? 0 : mipMaps[0].getWidth(); }
    public int getHeight() { return mipMaps == null || mipMaps.length == 0 ? 0 : mipMaps[0].getHeight(); }

    /** Each mip's bytes, cut from an export's raw data at the positions {@code info} lists. */
    static byte[][] mipData(byte[] data, MipMapInfo info) {
        byte[][] mips = new byte[info.offsets.length][];
        for (int i = 0; i < mips.length; i++)
            mips[i] = Arrays.copyOfRange(data, info.offsets[i], info.offsets[i] + info.sizes[i]);
        return mips;
    }

    public abstract boolean isImage();
    public abstract void write(File dest) throws IOException;
}
