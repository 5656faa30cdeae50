// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): value helpers.
package fr.ixsario.cdma.box.util;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Array;

import javax.swing.SwingUtilities;

import org.cdma.exception.DataAccessException;
import org.cdma.interfaces.IDataItem;

import fr.ixsario.lib.project.swing.icons.Icons;

/**
 * Helpers to read values of data items, to pick the value of an image in per-image values, and a
 * few Swing helpers.
 */
public class CDMABoxUtils {

    /** Icons by key (same as {@link GUIUtilities#DEFAULT_UTILITIES}) */
    public static final Icons ICONS = GUIUtilities.DEFAULT_UTILITIES;

    protected CDMABoxUtils() {
    }

    /**
     * Gives the value that applies to the image at a stack position.
     * 
     * @param value A number (the same for every image), or a java array of numbers with one value
     *            per image: its dimensions match the last dimensions of the position
     * @param position The position of the image in the stack
     * @return the value, NaN when there is none
     */
    public static double getDoubleValueAt(Object value, int[] position) {
        double result = Double.NaN;
        if (value instanceof Number) {
            result = ((Number) value).doubleValue();
        } else if (value != null && value.getClass().isArray()) {
            int rank = 0;
            for (Class<?> type = value.getClass(); type.isArray(); type = type.getComponentType()) {
                rank++;
            }
            int length = Array.getLength(value);
            int index = -1;
            if (length == 1) {
                index = 0;
            } else if (position != null && position.length >= rank) {
                index = position[position.length - rank];
            }
            if (index >= 0 && index < length) {
                Object element = Array.get(value, index);
                if (element != null && element.getClass().isArray()) {
                    result = getDoubleValueAt(element, position);
                } else if (element instanceof Number) {
                    result = ((Number) element).doubleValue();
                }
            }
        }
        return result;
    }

    /**
     * @return the first value of an item as a string, <code>null</code> if none
     */
    public static String readString(IDataItem item) {
        String result = null;
        if (item != null) {
            try {
                result = item.readScalarString();
            } catch (DataAccessException e) {
                result = null;
            }
        }
        return result;
    }

    /**
     * @return the first value of an item, NaN if none
     */
    public static double readDouble(IDataItem item) {
        double result = Double.NaN;
        if (item != null) {
            try {
                result = item.readScalarDouble();
            } catch (DataAccessException e) {
                result = Double.NaN;
            }
        }
        return result;
    }

    /**
     * @return the values of an item as a 1D array, <code>null</code> if none
     */
    public static double[] readDoubleArray(IDataItem item) {
        double[] result = null;
        if (item != null) {
            try {
                result = toDoubleArray(item.getData().getStorage());
            } catch (DataAccessException e) {
                result = null;
            }
        }
        return result;
    }

    /**
     * @return the values of a 2D item as a matrix, <code>null</code> if none
     */
    public static double[][] readDoubleMatrix(IDataItem item) {
        double[][] result = null;
        double[] flat = readDoubleArray(item);
        int[] shape = item == null ? null : item.getShape();
        if (flat != null && shape != null && shape.length == 2) {
            result = new double[shape[0]][shape[1]];
            for (int i = 0; i < shape[0]; i++) {
                System.arraycopy(flat, i * shape[1], result[i], 0, shape[1]);
            }
        }
        return result;
    }

    /**
     * @return a new <code>double[]</code> with the values of a 1D java array of numbers (non
     *         numbers give NaN)
     */
    public static double[] toDoubleArray(Object array) {
        double[] result;
        if (array instanceof double[]) {
            result = ((double[]) array).clone();
        } else if (array != null && array.getClass().isArray()) {
            result = new double[Array.getLength(array)];
            for (int i = 0; i < result.length; i++) {
                Object value = Array.get(array, i);
                if (value instanceof Number) {
                    result[i] = ((Number) value).doubleValue();
                } else if (value instanceof Boolean) {
                    result[i] = ((Boolean) value).booleanValue() ? 1 : 0;
                } else {
                    result[i] = Double.NaN;
                }
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Removes the blank characters (spaces, tabs, line ends) at the end of a context description
     * (its entries start with " __ ", which stays).
     */
    public static void trimContextBuilder(StringBuilder builder) {
        if (builder != null) {
            int end = builder.length();
            while (end > 0 && Character.isWhitespace(builder.charAt(end - 1))) {
                end--;
            }
            builder.setLength(end);
        }
    }

    /**
     * Removes a component from its parent, if it has one, on the event dispatch thread, and lays
     * the parent out again.
     */
    public static void safelyRemoveFromParent(final Component component) {
        if (component != null) {
            Runnable remove = new Runnable() {
                @Override
                public void run() {
                    Container parent = component.getParent();
                    if (parent != null) {
                        parent.remove(component);
                        parent.revalidate();
                        parent.repaint();
                    }
                }
            };
            if (SwingUtilities.isEventDispatchThread()) {
                remove.run();
            } else {
                SwingUtilities.invokeLater(remove);
            }
        }
    }
}
