// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): general helpers.
package fr.ixsario.comete.definition.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * General helpers.
 */
public class CometeDefinitionUtils {

    private static final AtomicLong COUNTER = new AtomicLong();

    private CometeDefinitionUtils() {
    }

    /**
     * @param clazz A class
     * @return An id unique in this program: the class simple name followed by a counter
     */
    public static String generateIdForClass(Class<?> clazz) {
        String name = clazz == null ? "null" : clazz.getSimpleName();
        return name + "_" + COUNTER.incrementAndGet();
    }
}
