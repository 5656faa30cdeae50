package fr.ixsario.fusion.data.util;

import fr.ixsario.lib.project.resource.MessageManager;

/**
 * Shared objects of the data layer.
 */
public class DataUtils {

    /**
     * Texts of the data layer (invalid data, fit and export errors), read from the bundle of the
     * package <code>fr.ixsario.fusion.data</code>.
     */
    public static final MessageManager DATA_EXPORT_MESSAGE_MANAGER = new MessageManager("fr.ixsario.fusion.data");

    private DataUtils() {
        // utility class
    }

}
