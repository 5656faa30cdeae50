// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): file helpers.
package fr.ixsario.comete.definition.util;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * File helpers.
 */
public class FileHelper {

    private FileHelper() {
    }

    /**
     * Opens a file for reading.
     * 
     * @param path The file path
     * @param logger The logger that receives a failure, may be <code>null</code>
     * @return A {@link FileReader}, or <code>null</code> when the file cannot be opened
     */
    public static FileReader newFileReader(String path, Logger logger) {
        FileReader reader = null;
        if (path != null) {
            try {
                reader = new FileReader(path);
            } catch (FileNotFoundException e) {
                if (logger != null) {
                    logger.log(Level.SEVERE, "Failed to open file " + path, e);
                }
            }
        }
        return reader;
    }
}
