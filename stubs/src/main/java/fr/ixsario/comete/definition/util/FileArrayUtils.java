// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): reads and writes flat matrices as text.
package fr.ixsario.comete.definition.util;

import fr.ixsario.data.container.matrix.FlatMatrix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes flat matrices as text, one row a line, and reads them back.
 */
public class FileArrayUtils {

    private FileArrayUtils() {
    }

    /**
     * Writes a flat matrix, one row a line.
     * 
     * @param writer The writer
     * @param path The file path (for messages)
     * @param value The flat matrix (an array)
     * @param width The number of columns
     * @param separator The value separator
     * @param close Whether to close the writer at the end
     * @param endWithNewLine Whether the last row ends with a line separator
     * @throws IOException If writing fails
     */
    public static void saveFlatMatrixToFile(Writer writer, String path, Object value, int width, String separator,
            boolean close, boolean endWithNewLine) throws IOException {
        if ((writer != null) && (value != null) && value.getClass().isArray() && (width > 0)) {
            String newLine = System.getProperty("line.separator");
            int length = Array.getLength(value);
            int rows = length / width;
            for (int y = 0; y < rows; y++) {
                StringBuilder line = new StringBuilder();
                for (int x = 0; x < width; x++) {
                    if (x > 0) {
                        line.append(separator);
                    }
                    line.append(Array.get(value, y * width + x));
                }
                writer.write(line.toString());
                if (endWithNewLine || (y < rows - 1)) {
                    writer.write(newLine);
                }
            }
            writer.flush();
        }
        if (close && (writer != null)) {
            writer.close();
        }
    }

    /**
     * Reads a matrix, one row a line, until the end line or the end of the reader.
     * 
     * @param reader The reader
     * @param path The file path (for messages)
     * @param type The value type: a primitive type (e.g. Double.TYPE) or a Number class
     * @param separator The value separator (a blank separator also splits on any blank)
     * @param close Whether to close the reader at the end
     * @param endLine The line that ends the matrix, may be <code>null</code>
     * @return A {@link FlatMatrix}, or <code>null</code> when no row was read
     * @throws IOException If reading fails or rows differ in length
     */
    public static FlatMatrix<Object> loadTypeFlatMatrixFromFile(BufferedReader reader, String path, Class<?> type,
            String separator, boolean close, String endLine) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        int columns = -1;
        String line;
        String split = ((separator == null) || separator.trim().isEmpty()) ? "\\s+" : java.util.regex.Pattern
                .quote(separator);
        while ((line = reader.readLine()) != null) {
            if ((endLine != null) && endLine.equals(line.trim())) {
                break;
            }
            if (!line.trim().isEmpty()) {
                String[] values = line.trim().split(split);
                if (columns < 0) {
                    columns = values.length;
                } else if (columns != values.length) {
                    throw new IOException("Rows differ in length in " + path);
                }
                rows.add(values);
            }
        }
        if (close) {
            reader.close();
        }
        FlatMatrix<Object> result = null;
        if (!rows.isEmpty()) {
            Class<?> componentType = type == null ? Double.TYPE : type;
            Object flat = Array.newInstance(componentType, rows.size() * columns);
            int index = 0;
            for (String[] values : rows) {
                for (String value : values) {
                    double number = Double.parseDouble(value.trim());
                    if (componentType.isPrimitive()) {
                        setPrimitive(flat, index++, componentType, number);
                    } else {
                        Array.set(flat, index++, toNumber(componentType, number));
                    }
                }
            }
            result = new FlatMatrix<Object>(flat, columns);
        }
        return result;
    }

    private static void setPrimitive(Object array, int index, Class<?> type, double value) {
        if (type == Double.TYPE) {
            Array.setDouble(array, index, value);
        } else if (type == Float.TYPE) {
            Array.setFloat(array, index, (float) value);
        } else if (type == Long.TYPE) {
            Array.setLong(array, index, (long) value);
        } else if (type == Integer.TYPE) {
            Array.setInt(array, index, (int) value);
        } else if (type == Short.TYPE) {
            Array.setShort(array, index, (short) value);
        } else if (type == Byte.TYPE) {
            Array.setByte(array, index, (byte) value);
        } else if (type == Boolean.TYPE) {
            Array.setBoolean(array, index, value != 0);
        }
    }

    private static Object toNumber(Class<?> type, double value) {
        Object result;
        if (Float.class.equals(type)) {
            result = Float.valueOf((float) value);
        } else if (Long.class.equals(type)) {
            result = Long.valueOf((long) value);
        } else if (Integer.class.equals(type)) {
            result = Integer.valueOf((int) value);
        } else if (Short.class.equals(type)) {
            result = Short.valueOf((short) value);
        } else if (Byte.class.equals(type)) {
            result = Byte.valueOf((byte) value);
        } else {
            result = Double.valueOf(value);
        }
        return result;
    }
}
