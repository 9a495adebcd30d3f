package acmi.l2.clientmod.l2tool.img;

import acmi.l2.clientmod.io.BufferUtil;
import acmi.l2.clientmod.io.UnrealPackage;
import acmi.l2.clientmod.texconv.ConvertTool;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.util.Map;

/** What the browser knows of one texture or embedded resource export. */
public class MipMapInfo {
    public int exportIndex;
    public String name, group, ext;
    public Resource.Format format;
    public int width, height;
    /** Position and length of each mip's data within the export's raw data. */
    public int[] offsets, sizes;
    /** Colours of a P8 texture's palette; null when it has none. */
    public Palette palette;
    /** {@code AnimNext} object reference, 0 when absent. */
    public int animNext;
    public boolean split9;
    public int[] split9X, split9Y;

    public static class Palette {
        public Color[] colors;
    }

    /** Reads an {@code Engine.Texture} export: properties, the block before the mips, the mip table. */
    public static MipMapInfo getInfo(UnrealPackage.ExportEntry entry) {
        UnrealPackage up = entry.getUnrealPackage();
        MipMapInfo info = new MipMapInfo();
        info.exportIndex = entry.getIndex();
        info.name = entry.getObjectInnerFullName();
        info.group = extractGroup(info.name);

        ByteBuffer b = ByteBuffer.wrap(entry.getObjectRawData());
        Map<String, Object> props = new ResourceProperties().read(up, b);
        ConvertTool.readUnk(b, up.getVersion(), up.getLicense());
        int count = BufferUtil.getCompactInt(b);
        info.offsets = new int[count];
        info.sizes = new int[count];
        for (int i = 0; i < count; i++) {
            b.getInt(); // file offset just past the data
            info.sizes[i] = BufferUtil.getCompactInt(b);
            info.offsets[i] = b.position();
            b.position(b.position() + info.sizes[i]);
            int w = b.getInt(), h = b.getInt();
            b.get(); b.get(); // UBits, VBits
            if (i == 0) { info.width = w; info.height = h; }
        }
        // an absent Format is the default, P8
        info.format = Resource.Format.values()[intProp(props, "Format")];
        if (count == 0) { info.width = intProp(props, "USize"); info.height = intProp(props, "VSize"); }
        info.animNext = intProp(props, "AnimNext");
        info.split9 = Boolean.TRUE.equals(props.get("bSplit9Texture"));
        info.split9X = new int[]{intProp(props, "Split9X1"), intProp(props, "Split9X2"), intProp(props, "Split9X3")};
        info.split9Y = new int[]{intProp(props, "Split9Y1"), intProp(props, "Split9Y2"), intProp(props, "Split9Y3")};

        UnrealPackage.Entry pal = up.objectReference(intProp(props, "Palette"));
        if (info.format == Resource.Format.P8 && pal instanceof UnrealPackage.ExportEntry
                && "Engine.Palette".equals(((UnrealPackage.ExportEntry) pal).getFullClassName())) {
            // body: properties, compact count, then R, G, B, A per colour
            ByteBuffer pb = ByteBuffer.wrap(((UnrealPackage.ExportEntry) pal).getObjectRawData());
            new ResourceProperties().read(up, pb);
            Color[] colors = new Color[BufferUtil.getCompactInt(pb)];
            for (int i = 0; i < colors.length; i++)
                colors[i] = new Color(pb.get() & 0xFF, pb.get() & 0xFF, pb.get() & 0xFF, pb.get() & 0xFF);
            info.palette = new Palette();
            info.palette.colors = colors;
        }
        return info;
    }

    private static int intProp(Map<String, Object> props, String name) {
        Object v = props.get(name);
        return v instanceof Integer ? (Integer) v : 0;
    }

    /** "A.B.Tex" gives "A.B"; an ungrouped name gives null. */
    public static String extractGroup(String innerFullName) {
        int dot = innerFullName.lastIndexOf('.');
        return dot < 0 ? null : innerFullName.substring(0, dot);
    }
}
