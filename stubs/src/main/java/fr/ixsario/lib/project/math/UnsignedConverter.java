// Stand-in for the outside library fr.ixsario.lib.project (math helpers): written from its callers.
package fr.ixsario.lib.project.math;

import java.lang.reflect.Array;
import java.math.BigInteger;

/**
 * Reads signed Java integer arrays as unsigned data: each value goes to the next wider type
 * (byte to short, short to int, int to long; long to double).
 */
public class UnsignedConverter {

    private static final double TWO_64 = Math.pow(2, 64);

    private UnsignedConverter() {
    }

    /**
     * @param value An integer array of any rank, or an integer number
     * @return The unsigned values in a wider type; other values are returned as they are
     */
    public static Object convertUnsigned(Object value) {
        Object result;
        if (value instanceof byte[]) {
            byte[] array = (byte[]) value;
            short[] converted = new short[array.length];
            for (int i = 0; i < array.length; i++) {
                converted[i] = (short) (array[i] & 0xFF);
            }
            result = converted;
        } else if (value instanceof short[]) {
            short[] array = (short[]) value;
            int[] converted = new int[array.length];
            for (int i = 0; i < array.length; i++) {
                converted[i] = array[i] & 0xFFFF;
            }
            result = converted;
        } else if (value instanceof int[]) {
            int[] array = (int[]) value;
            long[] converted = new long[array.length];
            for (int i = 0; i < array.length; i++) {
                converted[i] = array[i] & 0xFFFFFFFFL;
            }
            result = converted;
        } else if (value instanceof long[]) {
            long[] array = (long[]) value;
            double[] converted = new double[array.length];
            for (int i = 0; i < array.length; i++) {
                converted[i] = array[i] < 0 ? array[i] + TWO_64 : array[i];
            }
            result = converted;
        } else if (value instanceof Byte) {
            result = Short.valueOf((short) (((Byte) value).byteValue() & 0xFF));
        } else if (value instanceof Short) {
            result = Integer.valueOf(((Short) value).shortValue() & 0xFFFF);
        } else if (value instanceof Integer) {
            result = Long.valueOf(((Integer) value).intValue() & 0xFFFFFFFFL);
        } else if (value instanceof Long) {
            long l = ((Long) value).longValue();
            result = l < 0 ? (Object) new BigInteger(Long.toUnsignedString(l)) : (Object) value;
        } else if ((value != null) && value.getClass().isArray()
                && value.getClass().getComponentType().isArray()) {
            int length = Array.getLength(value);
            Object[] converted = null;
            for (int i = 0; i < length; i++) {
                Object element = convertUnsigned(Array.get(value, i));
                if (converted == null) {
                    Class<?> type = element == null ? Object.class : element.getClass();
                    converted = (Object[]) Array.newInstance(type, length);
                }
                converted[i] = element;
            }
            result = converted == null ? value : converted;
        } else {
            result = value;
        }
        return result;
    }

}
