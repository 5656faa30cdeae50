// Stand-in for the outside library fr.ixsario.lib.project (general utilities): written from its callers.
package fr.ixsario.lib.project;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.Reference;
import java.util.Arrays;

/**
 * Null-safe object helpers.
 */
public class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Compares two objects, <code>null</code> included; arrays are compared by content, deeply.
     *
     * @param o1 The first object
     * @param o2 The second object
     * @return Whether both are equal
     */
    public static boolean sameObject(Object o1, Object o2) {
        boolean same;
        if (o1 == o2) {
            same = true;
        } else if ((o1 == null) || (o2 == null)) {
            same = false;
        } else if (o1.getClass().isArray() && o2.getClass().isArray()) {
            same = Arrays.deepEquals(new Object[] { o1 }, new Object[] { o2 });
        } else {
            same = o1.equals(o2);
        }
        return same;
    }

    /**
     * Reads the referent of a reference.
     *
     * @param reference The reference, may be <code>null</code>
     * @return The referent, or <code>null</code>
     */
    public static <T> T recoverObject(Reference<T> reference) {
        return reference == null ? null : reference.get();
    }

    /**
     * @param type A class
     * @return Whether it is a number class: a numeric primitive type or a {@link Number}
     */
    public static boolean isNumberClass(Class<?> type) {
        boolean number;
        if (type == null) {
            number = false;
        } else if (type.isPrimitive()) {
            number = (type != boolean.class) && (type != char.class) && (type != void.class);
        } else {
            number = Number.class.isAssignableFrom(type);
        }
        return number;
    }

    /**
     * A hash code that accepts <code>null</code> (0) and hashes arrays by content.
     *
     * @param o The object
     * @return Its hash code
     */
    public static int getHashCode(Object o) {
        int code;
        if (o == null) {
            code = 0;
        } else if (o.getClass().isArray()) {
            code = Arrays.deepHashCode(new Object[] { o });
        } else {
            code = o.hashCode();
        }
        return code;
    }

    /**
     * @param value A boolean
     * @return A hash code for it, as {@link Boolean#hashCode()}
     */
    public static int generateHashCode(boolean value) {
        return value ? 1231 : 1237;
    }

    /**
     * @param error An error
     * @return Its stack trace as text (empty for <code>null</code>)
     */
    public static String printStackTrace(Throwable error) {
        String result;
        if (error == null) {
            result = "";
        } else {
            StringWriter writer = new StringWriter();
            PrintWriter printer = new PrintWriter(writer);
            error.printStackTrace(printer);
            printer.flush();
            result = writer.toString();
        }
        return result;
    }

}
