// Stand-in for the outside library fr.ixsario.docking (docking framework, plain Swing): the docking manager on
// plain Swing (docking areas of tabs in split panes).
package fr.ixsario.docking.vl;

import fr.ixsario.docking.ADockingManager;
import fr.ixsario.docking.exception.DockingException;
import fr.ixsario.docking.perspective.IPerspective;
import fr.ixsario.docking.perspective.IPerspectiveFactory;
import fr.ixsario.docking.view.IViewFactory;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import javax.swing.JComponent;

/**
 * The docking manager: {@link DockingArea}s show views as tabs in split panes, laid out by
 * {@link DockingLayout} XML files.
 */
public class VlDockDockingManager extends ADockingManager {

    public static final String PREFERENCE_PERSPECTIVE = "perspective";
    public static final String PREFERENCE_LAYOUT = "perspective.layout";

    protected final DockingArea dockingArea;
    protected final DefaultViewFactory viewFactory;
    protected final DefaultPerspectiveFactory perspectiveFactory;

    public VlDockDockingManager() {
        dockingArea = new DockingArea();
        viewFactory = new DefaultViewFactory(this);
        perspectiveFactory = new DefaultPerspectiveFactory();
    }

    @Override
    public JComponent getDockingArea() {
        return dockingArea;
    }

    @Override
    public JComponent createNewDockingArea(Color background) {
        DockingArea area = new DockingArea();
        if (background != null) {
            area.setAreaBackground(background);
        }
        return area;
    }

    @Override
    public void setDockingAreaBeackground(JComponent dockingArea, Color background) {
        if (dockingArea != null) {
            Object area = dockingArea instanceof DockingArea ? dockingArea
                    : dockingArea.getClientProperty(DefaultViewFactory.AREA_PROPERTY);
            if (area instanceof DockingArea) {
                ((DockingArea) area).setAreaBackground(background);
            }
            dockingArea.setBackground(background);
        }
    }

    @Override
    public IViewFactory getViewFactory() {
        return viewFactory;
    }

    @Override
    public IPerspectiveFactory getPerspectiveFactory() {
        return perspectiveFactory;
    }

    @Override
    public void applyPerspective(IPerspective perspective) throws DockingException {
        if (perspective == null) {
            throw new DockingException("No perspective to apply");
        }
        dockingArea.applyLayout(DockingLayout.read(perspective.getByteArray()));
        perspectiveFactory.setSelectedPerspective(perspective);
    }

    @Override
    public void updatePerspective(IPerspective perspective, JComponent dockingArea) throws DockingException {
        if (perspective == null) {
            throw new DockingException("No perspective to update");
        }
        DockingArea area = viewFactory.getArea(dockingArea);
        perspective.setByteArray(DockingLayout.write(area.captureLayout()));
    }

    @Override
    public void saveDefault(File file) throws DockingException {
        if (file == null) {
            throw new DockingException("No file to save the docking layout in");
        }
        IPerspective perspective = perspectiveFactory.getSelectedPerspective();
        if (perspective == null) {
            perspective = new DefaultPerspective("Default", null);
            perspectiveFactory.setSelectedPerspective(perspective);
        }
        updatePerspective(perspective, dockingArea);
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            if ((parent != null) && !parent.isDirectory()) {
                Files.createDirectories(parent.toPath());
            }
            Files.write(file.toPath(), perspective.getByteArray());
        } catch (IOException e) {
            throw new DockingException("Cannot write docking layout file " + file, e);
        }
    }

    @Override
    public void savePreferences(Preferences preferences) throws DockingException {
        IPerspective perspective = perspectiveFactory.getSelectedPerspective();
        if ((preferences != null) && (perspective != null)) {
            preferences.put(PREFERENCE_PERSPECTIVE, String.valueOf(perspective.getName()));
            byte[] data = perspective.getByteArray();
            // Preferences hold byte arrays up to 3/4 of MAX_VALUE_LENGTH (Base64)
            if ((data != null) && (data.length <= Preferences.MAX_VALUE_LENGTH * 3 / 4)) {
                preferences.putByteArray(PREFERENCE_LAYOUT, data);
            } else {
                preferences.remove(PREFERENCE_LAYOUT);
            }
        }
    }

    @Override
    public boolean canRestoreExactViewPosition() {
        // a hidden view keeps its place in its tab group
        return true;
    }

}
