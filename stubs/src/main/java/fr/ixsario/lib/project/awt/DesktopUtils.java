// Stand-in for the outside library fr.ixsario.lib.project (AWT helpers): written from its callers.
package fr.ixsario.lib.project.awt;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Desktop helpers.
 */
public class DesktopUtils {

    private DesktopUtils() {
    }

    /**
     * Opens a class path resource with the desktop's program for its kind: the resource is copied
     * into a temporary file (of the same name) that is then opened.
     *
     * @param className The name of a class from which the resource is read (the resource name is
     *            relative to its package unless it starts with '/')
     * @param resource The resource name
     * @return Whether the resource was found and handed to the desktop
     * @throws IOException When the resource can't be copied or opened
     * @throws ClassNotFoundException When the class is unknown
     */
    public static boolean openResource(String className, String resource) throws IOException, ClassNotFoundException {
        boolean opened = false;
        if ((resource != null) && Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            Class<?> type = Class.forName(className);
            try (InputStream stream = type.getResourceAsStream(resource)) {
                if (stream != null) {
                    File directory = Files.createTempDirectory("resource").toFile();
                    directory.deleteOnExit();
                    File file = new File(directory, new File(resource).getName());
                    Files.copy(stream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    file.deleteOnExit();
                    Desktop.getDesktop().open(file);
                    opened = true;
                }
            }
        }
        return opened;
    }

}
