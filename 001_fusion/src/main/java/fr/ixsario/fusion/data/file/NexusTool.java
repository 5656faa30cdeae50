package fr.ixsario.fusion.data.file;

import org.cdma.IFactory;
import org.cdma.exception.CDMAException;
import org.cdma.interfaces.IDataItem;
import org.cdma.interfaces.IGroup;

/**
 * Helpers to write NeXus items through CDMA.
 */
public class NexusTool {

    /**
     * Creates a data item holding a value in a group, with attributes given as name and value
     * pairs: <code>createDataItem(factory, group, "twoTheta", values, "unit", "degrees")</code>.
     * 
     * @param factory The {@link IFactory} that writes the file.
     * @param parent The parent group.
     * @param shortName The item name.
     * @param value The value (scalar, String, array), written as the text "null" when
     *            <code>null</code>.
     * @param attributes The attribute names and values, in pairs. A name without value is ignored.
     * @return The created {@link IDataItem}.
     * @throws CDMAException If the item could not be created.
     */
    public static IDataItem createDataItem(IFactory factory, IGroup parent, String shortName, Object value,
            Object... attributes) throws CDMAException {
        IDataItem item;
        if ((factory == null) || (parent == null) || (shortName == null)) {
            item = null;
        } else {
            item = factory.createDataItem(parent, shortName, value == null ? "null" : value);
            if ((item != null) && (attributes != null)) {
                for (int i = 0; i + 1 < attributes.length; i += 2) {
                    if ((attributes[i] != null) && (attributes[i + 1] != null)) {
                        item.addOneAttribute(factory.createAttribute(String.valueOf(attributes[i]),
                                attributes[i + 1]));
                    }
                }
            }
        }
        return item;
    }

    /**
     * Cleans a value read from a file: a text loses the NUL characters that pad fixed-length
     * strings. Other values are returned as read.
     * 
     * @param value The value read.
     * @return The cleaned value.
     */
    public static Object getReadValue(Object value) {
        Object result = value;
        if (value instanceof String) {
            String text = (String) value;
            int end = text.indexOf('\0');
            result = end < 0 ? text : text.substring(0, end);
        }
        return result;
    }

    /**
     * Splits a path in a file at each '/'. Empty parts (leading or doubled '/') are kept.
     * 
     * @param path The path, like <code>/fit/gauss_1/result_0</code>.
     * @return A {@link String} array, empty for a <code>null</code> path.
     */
    public static String[] splitStringPath(String path) {
        return path == null ? new String[0] : path.split("/");
    }

    /**
     * Returns the path of an item in its file.
     * 
     * @param item The item.
     * @return A {@link String}, <code>null</code> for a <code>null</code> item.
     */
    public static String getPath(IDataItem item) {
        return item == null ? null : item.getLocation();
    }

}
