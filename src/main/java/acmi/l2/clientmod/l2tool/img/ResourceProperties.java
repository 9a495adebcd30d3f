package acmi.l2.clientmod.l2tool.img;

import acmi.l2.clientmod.io.BufferUtil;
import acmi.l2.clientmod.io.UnrealPackage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.Map;

/** Reader of an export's Unreal Engine 2 property stream. */
public class ResourceProperties {

    /**
     * Reads properties up to and including {@code None}, leaving the buffer (switched to little
     * endian) just past it. Returns the first value of each name: bool as Boolean, byte as unsigned
     * Integer, int as Integer, float as Float, object as its reference Integer, others as raw bytes.
     */
    public Map<String, Object> read(UnrealPackage up, ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        Map<String, Object> values = new LinkedHashMap<>();
        while (true) {
            String name = up.nameReference(BufferUtil.getCompactInt(buffer));
            if ("None".equals(name)) return values;
            // type in bits 0-3, size code in bits 4-6, array flag (bool: value) in bit 7
            int info = buffer.get() & 0xFF;
            int type = info & 0xF;
            boolean bit7 = (info & 0x80) != 0;
            if (type == 0x0A) BufferUtil.getCompactInt(buffer); // struct name
            int size;
            switch ((info >> 4) & 0x7) {
                case 0: size = 1; break;
                case 1: size = 2; break;
                case 2: size = 4; break;
                case 3: size = 12; break;
                case 4: size = 16; break;
                case 5: size = buffer.get() & 0xFF; break;
                case 6: size = buffer.getShort() & 0xFFFF; break;
                default: size = buffer.getInt(); break;
            }
            int index = 0;
            if (bit7 && type != 0x03) {
                // array index: 1, 2 or 4 bytes by its top bits
                int b = buffer.get() & 0xFF;
                if ((b & 0x80) == 0) index = b;
                else if ((b & 0xC0) == 0x80) index = ((b & 0x7F) << 8) | (buffer.get() & 0xFF);
                else index = ((b & 0x3F) << 24) | ((buffer.get() & 0xFF) << 16) | (buffer.getShort() & 0xFFFF);
            }
            byte[] value = new byte[type == 0x03 ? 0 : size];
            buffer.get(value);
            if (index != 0 || values.containsKey(name)) continue;
            ByteBuffer vb = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
            switch (type) {
                case 0x01: values.put(name, size == 1 ? value[0] & 0xFF : value); break;
                case 0x02: values.put(name, size == 4 ? vb.getInt() : value); break;
                case 0x03: values.put(name, bit7); break;
                case 0x04: values.put(name, size == 4 ? vb.getFloat() : value); break;
                case 0x05: values.put(name, BufferUtil.getCompactInt(vb)); break;
                default: values.put(name, value); break;
            }
        }
    }
}
