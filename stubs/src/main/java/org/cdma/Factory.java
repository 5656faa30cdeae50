// Stand-in for the outside library org.cdma (Common Data Model Access): entry point that finds the
// factory able to open a file.
package org.cdma;

import java.net.URI;

import org.cdma.engine.nexus.NexusFactory;
import org.cdma.exception.CDMAException;
import org.cdma.exception.DataAccessException;
import org.cdma.interfaces.IDataset;

/**
 * Gives the {@link IFactory} that handles a file. One format is served: NeXus (HDF5) files, read
 * and written through jHDF.
 */
public final class Factory {

    private static volatile String dictionariesFolder = null;
    private static final IFactory NEXUS = new NexusFactory();

    private Factory() {
    }

    /**
     * Sets the folder where key dictionaries are looked for (a file <code>VIEW.properties</code>
     * there maps the keys of the view <code>VIEW</code> to paths; see
     * <code>fr.ixsario.comete.cdma.data.service.CDMAKeyFactory</code>). <code>null</code> means the
     * built-in dictionary only.
     */
    public static void setDictionariesFolder(String folder) {
        dictionariesFolder = (folder == null || folder.trim().isEmpty()) ? null : folder.trim();
    }

    public static String getDictionariesFolder() {
        return dictionariesFolder;
    }

    /**
     * @return the factory able to handle the file at that URI, <code>null</code> if none
     */
    public static IFactory getFactory(URI uri) {
        return (uri != null && NEXUS.isMyFile(uri)) ? NEXUS : null;
    }

    /**
     * @return the factory of a format by name, <code>null</code> if unknown
     */
    public static IFactory getFactory(String name) {
        return NEXUS.getName().equalsIgnoreCase(name) ? NEXUS : null;
    }

    /**
     * Opens a file for reading.
     * 
     * @throws DataAccessException if no factory handles that file or it cannot be opened
     */
    public static IDataset openDataset(URI uri) throws CDMAException {
        IFactory factory = getFactory(uri);
        if (factory == null) {
            throw new DataAccessException("No factory can open " + uri);
        }
        return factory.openDataset(uri);
    }
}
