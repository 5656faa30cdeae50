// Stand-in for the outside library fr.ixsario.docking (docking framework, plain Swing): a view shown as a
// tab of a docking area.
package fr.ixsario.docking.vl;

import fr.ixsario.docking.event.ViewEvent;
import fr.ixsario.docking.listener.IViewListener;
import fr.ixsario.docking.view.IView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * A view shown as a tab of a {@link DockingArea}. Views are closable by default: closing hides the
 * view and tells the listeners ({@link ViewEvent#VIEW_CLOSED}).
 */
public class DefaultView implements IView {

    protected final Object id;
    protected final String title;
    protected final Icon icon;
    protected final Component component;
    protected final JPanel wrapper;
    protected final List<IViewListener> listeners;
    protected DockingArea area;
    protected boolean closable;
    protected Color viewBackground;

    public DefaultView(Object id, String title, Icon icon, Component component) {
        this.id = id;
        this.title = title;
        this.icon = icon;
        this.component = component;
        wrapper = new JPanel(new BorderLayout());
        wrapper.add(component, BorderLayout.CENTER);
        listeners = new CopyOnWriteArrayList<IViewListener>();
        closable = true;
    }

    @Override
    public Object getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Icon getIcon() {
        return icon;
    }

    @Override
    public Component getComponent() {
        return component;
    }

    /**
     * @return the panel holding the component, which the docking area shows
     */
    public JPanel getWrapper() {
        return wrapper;
    }

    public DockingArea getArea() {
        return area;
    }

    protected void setArea(DockingArea area) {
        if (this.area != area) {
            if (this.area != null) {
                this.area.removeView(this);
            }
            this.area = area;
            if (area != null) {
                area.addView(this);
            }
        }
    }

    @Override
    public boolean isVisible() {
        return (area != null) && area.isViewVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        if (area != null) {
            area.setViewVisible(this, visible);
        }
    }

    /**
     * Hides the view, as its close button does, and tells the listeners.
     */
    public void close() {
        setVisible(false);
        fireViewEvent(ViewEvent.VIEW_CLOSED);
    }

    @Override
    public boolean isClosable() {
        return closable;
    }

    @Override
    public void setClosable(boolean closable) {
        if (this.closable != closable) {
            this.closable = closable;
            if (area != null) {
                area.requestRebuild();
            }
        }
    }

    public Color getViewBackground() {
        return viewBackground;
    }

    @Override
    public void setViewBackground(Color background) {
        viewBackground = background;
        wrapper.setBackground(background);
        if (area != null) {
            area.requestRebuild();
        }
    }

    @Override
    public void addViewListener(IViewListener listener) {
        if ((listener != null) && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeViewListener(IViewListener listener) {
        listeners.remove(listener);
    }

    protected void fireViewEvent(int reason) {
        ViewEvent event = new ViewEvent(this, reason);
        for (IViewListener listener : listeners) {
            listener.viewChanged(event);
        }
    }

    @Override
    public String toString() {
        return title;
    }

}
