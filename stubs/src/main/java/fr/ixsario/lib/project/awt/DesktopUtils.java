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
     * @param packagePath The class path folder of the resource, e.g. "/fr/ixsario/fusion/image/doc/"
     * @param resource The resource name in that folder
     * @return Whether the resource was found and handed to the desktop
     * @throws IOException When the resource can't be copied or opened
     */
    public static boolean openResource(String packagePath, String resource) throws IOException {
        boolean opened = false;
        if ((resource != null) && Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            String path = packagePath.endsWith("/") ? packagePath + resource : packagePath + "/" + resource;
            try (InputStream stream = DesktopUtils.class.getResourceAsStream(path)) {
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
