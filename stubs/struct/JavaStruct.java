/*
 * Stand-in for the javastruct library (served by no registry here): packs the
 * int fields marked @StructField, in their order, as big-endian bytes, and
 * unpacks them back. Only what PushHead needs.
 */
package struct;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class JavaStruct {

    /**
     * Every marked field is written as a 4-byte int through getInt, unlike javastruct, which
     * writes each primitive type in its own width.
     */
    public static byte[] pack(Object obj) throws StructException {
        List<Field> fields = fields(obj);
        ByteBuffer buffer = ByteBuffer.allocate(fields.size() * 4);
        try {
            for (Field field : fields) {
                buffer.putInt(field.getInt(obj));
            }
        } catch (IllegalAccessException e) {
            throw new StructException("can't pack " + obj.getClass(), e);
        }
        return buffer.array();
    }

    public static void unpack(Object obj, byte[] data) throws StructException {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        try {
            for (Field field : fields(obj)) {
                field.setInt(obj, buffer.getInt());
            }
        } catch (IllegalAccessException | RuntimeException e) {
            throw new StructException("can't unpack " + obj.getClass(), e);
        }
    }

    private static List<Field> fields(Object obj) {
        List<Field> fields = new ArrayList<>();
        for (Field field : obj.getClass().getFields()) {
            if (field.isAnnotationPresent(StructField.class)) {
                fields.add(field);
            }
        }
        fields.sort(Comparator.comparingInt(f -> f.getAnnotation(StructField.class).order()));
        return fields;
    }
}
