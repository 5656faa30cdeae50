// Stand-in for the outside library fr.ixsario.docking (docking framework, plain Swing): reads layouts from files
// and class path resources.
package fr.ixsario.docking.vl;

import fr.ixsario.docking.exception.DockingException;
import fr.ixsario.docking.perspective.IPerspective;
import fr.ixsario.docking.perspective.IPerspectiveFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Reads layouts from files and class path resources; the last one read is the selected one.
 */
public class DefaultPerspectiveFactory implements IPerspectiveFactory {

    protected volatile IPerspective selectedPerspective;

    @Override
    public IPerspective loadPerspectiveFromFile(File file, String name) throws DockingException {
        if ((file == null) || !file.isFile()) {
            throw new DockingException("No docking layout file: " + file);
        }
        byte[] data;
        try {
            data = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new DockingException("Cannot read docking layout file " + file, e);
        }
        return select(name, data);
    }

    @Override
    public IPerspective loadPerspectiveFromResource(String resource, String name) throws DockingException {
        InputStream in = resource == null ? null : DefaultPerspectiveFactory.class.getResourceAsStream(resource);
        if ((in == null) && (resource != null)) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            String path = resource.startsWith("/") ? resource.substring(1) : resource;
            in = loader == null ? null : loader.getResourceAsStream(path);
        }
        if (in == null) {
            throw new DockingException("No docking layout resource: " + resource);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > -1) {
                out.write(buffer, 0, read);
            }
            return select(name, out.toByteArray());
        } catch (IOException e) {
            throw new DockingException("Cannot read docking layout resource " + resource, e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }

    /**
     * Checks the layout, then makes it the selected one.
     */
    protected IPerspective select(String name, byte[] data) throws DockingException {
        DockingLayout.read(data);
        IPerspective perspective = new DefaultPerspective(name, data);
        selectedPerspective = perspective;
        return perspective;
    }

    @Override
    public IPerspective getSelectedPerspective() {
        return selectedPerspective;
    }

    @Override
    public void setSelectedPerspective(IPerspective perspective) {
        selectedPerspective = perspective;
    }

}
