// Stand-in for the outside library fr.ixsario.docking (docking framework, plain Swing): creates views in the
// docking areas of a docking manager.
package fr.ixsario.docking.vl;

import fr.ixsario.docking.view.IView;
import fr.ixsario.docking.view.IViewFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Creates views in the docking areas of a docking manager and finds them by id.
 */
public class DefaultViewFactory implements IViewFactory {

    protected static final String AREA_PROPERTY = DockingArea.class.getName();

    protected final VlDockDockingManager manager;
    protected final Map<Object, DefaultView> views;

    public DefaultViewFactory(VlDockDockingManager manager) {
        this.manager = manager;
        views = new LinkedHashMap<Object, DefaultView>();
    }

    /**
     * @return the docking area of a component: itself, the one put inside it, or a new one put inside
     *         it (null gives the main docking area)
     */
    public DockingArea getArea(JComponent dockingArea) {
        DockingArea area;
        if (dockingArea == null) {
            area = (DockingArea) manager.getDockingArea();
        } else if (dockingArea instanceof DockingArea) {
            area = (DockingArea) dockingArea;
        } else {
            Object property = dockingArea.getClientProperty(AREA_PROPERTY);
            if (property instanceof DockingArea) {
                area = (DockingArea) property;
            } else {
                area = new DockingArea();
                area.setBackground(dockingArea.getBackground());
                dockingArea.setLayout(new BorderLayout());
                dockingArea.add(area, BorderLayout.CENTER);
                dockingArea.putClientProperty(AREA_PROPERTY, area);
            }
        }
        return area;
    }

    @Override
    public synchronized IView addView(String title, Icon icon, Component component, Object id,
            JComponent dockingArea) {
        removeView(id);
        DefaultView view = new DefaultView(id, title, icon, component);
        views.put(id, view);
        view.setArea(getArea(dockingArea));
        return view;
    }

    @Override
    public synchronized IView getView(Object id) {
        return views.get(id);
    }

    @Override
    public synchronized IView removeView(Object id) {
        DefaultView view = views.remove(id);
        if (view != null) {
            view.setArea(null);
        }
        return view;
    }

}
