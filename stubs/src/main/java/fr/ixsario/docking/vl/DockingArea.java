// Stand-in for the outside library fr.ixsario.docking (docking framework, plain Swing): a docking
// area, showing its views as tabs in split panes, laid out by a DockingLayout.
package fr.ixsario.docking.vl;

import fr.ixsario.docking.event.ViewEvent;
import fr.ixsario.docking.vl.DockingLayout.Group;
import fr.ixsario.docking.vl.DockingLayout.Node;
import fr.ixsario.docking.vl.DockingLayout.Split;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A docking area: its views are shown as tabs of tab groups, and the groups in split panes, as its
 * {@link DockingLayout} says. A hidden view keeps its place in its group; a group without visible
 * view takes no room.
 */
public class DockingArea extends JPanel {

    private static final long serialVersionUID = -1806722575081722914L;

    protected Node root;
    protected final Map<String, DefaultView> views;
    protected final Map<Group, JTabbedPane> tabbedPanes;
    protected final Map<Split, RatioSplitPane> splitPanes;
    protected boolean rebuilding, rebuildQueued;

    public DockingArea() {
        super(new BorderLayout());
        root = new Group();
        views = new LinkedHashMap<String, DefaultView>();
        tabbedPanes = new HashMap<Group, JTabbedPane>();
        splitPanes = new HashMap<Split, RatioSplitPane>();
    }

    protected static String key(Object id) {
        return String.valueOf(id);
    }

    /**
     * Puts a view in this area: in the group the layout names for it, or in the default group.
     */
    public synchronized void addView(DefaultView view) {
        String key = key(view.getId());
        views.put(key, view);
        Group group = DockingLayout.findGroup(root, key);
        if (group == null) {
            DockingLayout.getDefaultGroup(root).ids.add(key);
        } else {
            group.hidden.remove(key);
        }
        requestRebuild();
    }

    /**
     * Takes a view out of this area (its place in the layout is kept for a later view with that id).
     */
    public synchronized void removeView(DefaultView view) {
        String key = key(view.getId());
        if (views.get(key) == view) {
            views.remove(key);
            requestRebuild();
        }
    }

    public synchronized boolean isViewVisible(DefaultView view) {
        String key = key(view.getId());
        Group group = DockingLayout.findGroup(root, key);
        return (views.get(key) == view) && (group != null) && !group.hidden.contains(key);
    }

    /**
     * Shows (and selects) or hides a view.
     */
    public synchronized void setViewVisible(DefaultView view, boolean visible) {
        String key = key(view.getId());
        Group group = DockingLayout.findGroup(root, key);
        if ((views.get(key) == view) && (group != null)) {
            if (visible) {
                group.hidden.remove(key);
                group.selected = key;
            } else {
                group.hidden.add(key);
            }
            requestRebuild();
        }
    }

    /**
     * Applies a layout; views it does not name go to its default group.
     */
    public synchronized void applyLayout(Node layout) {
        root = layout;
        Group defaultGroup = DockingLayout.getDefaultGroup(root);
        for (String key : views.keySet()) {
            if (DockingLayout.findGroup(root, key) == null) {
                defaultGroup.ids.add(key);
            }
        }
        tabbedPanes.clear();
        splitPanes.clear();
        requestRebuild();
    }

    /**
     * @return the current layout, with the current split ratios and selected tabs
     */
    public synchronized Node captureLayout() {
        for (Map.Entry<Split, RatioSplitPane> entry : splitPanes.entrySet()) {
            double ratio = entry.getValue().getRatio();
            if (!Double.isNaN(ratio)) {
                entry.getKey().ratio = ratio;
            }
        }
        for (Map.Entry<Group, JTabbedPane> entry : tabbedPanes.entrySet()) {
            Component selected = entry.getValue().getSelectedComponent();
            for (DefaultView view : views.values()) {
                if (view.getWrapper() == selected) {
                    entry.getKey().selected = key(view.getId());
                }
            }
        }
        return root;
    }

    /**
     * Sets the background of this area and of its tab groups and splits.
     */
    public synchronized void setAreaBackground(Color background) {
        setBackground(background);
        for (JTabbedPane pane : tabbedPanes.values()) {
            pane.setBackground(background);
        }
        for (JSplitPane pane : splitPanes.values()) {
            pane.setBackground(background);
        }
    }

    protected void requestRebuild() {
        if (SwingUtilities.isEventDispatchThread()) {
            rebuild();
        } else if (!rebuildQueued) {
            rebuildQueued = true;
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    rebuild();
                }
            });
        }
    }

    /**
     * Builds the Swing components again from the layout and the views' state.
     */
    public synchronized void rebuild() {
        rebuildQueued = false;
        rebuilding = true;
        try {
            Component content = build(root);
            removeAll();
            if (content != null) {
                add(content, BorderLayout.CENTER);
            }
        } finally {
            rebuilding = false;
        }
        revalidate();
        repaint();
    }

    protected Component build(Node node) {
        Component result;
        if (node instanceof Split) {
            Split split = (Split) node;
            Component first = build(split.first), second = build(split.second);
            if ((first != null) && (second != null)) {
                RatioSplitPane pane = splitPanes.get(split);
                if (pane == null) {
                    pane = new RatioSplitPane(split.horizontal ? JSplitPane.HORIZONTAL_SPLIT
                            : JSplitPane.VERTICAL_SPLIT, split.ratio);
                    if (isBackgroundSet()) {
                        pane.setBackground(getBackground());
                    }
                    splitPanes.put(split, pane);
                }
                pane.setComponents(first, second);
                result = pane;
            } else {
                result = first == null ? second : first;
            }
        } else {
            result = buildGroup((Group) node);
        }
        return result;
    }

    protected Component buildGroup(final Group group) {
        List<DefaultView> shown = new ArrayList<DefaultView>();
        for (String key : group.ids) {
            DefaultView view = views.get(key);
            if ((view != null) && !group.hidden.contains(key)) {
                shown.add(view);
            }
        }
        JTabbedPane pane = tabbedPanes.get(group);
        if (shown.isEmpty()) {
            if (pane != null) {
                pane.removeAll();
            }
            return null;
        }
        if (pane == null) {
            pane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
            if (isBackgroundSet()) {
                pane.setBackground(getBackground());
            }
            final JTabbedPane tabs = pane;
            pane.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    if (!rebuilding) {
                        DefaultView view = getView(tabs.getSelectedComponent());
                        if (view != null) {
                            group.selected = key(view.getId());
                            view.fireViewEvent(ViewEvent.VIEW_SELECTED);
                        }
                    }
                }
            });
            tabbedPanes.put(group, pane);
        }
        pane.removeAll();
        int selectedIndex = 0;
        for (int i = 0; i < shown.size(); i++) {
            DefaultView view = shown.get(i);
            pane.addTab(view.getTitle(), view.getIcon(), view.getWrapper(), view.getTitle());
            if (view.getViewBackground() != null) {
                pane.setBackgroundAt(i, view.getViewBackground());
            }
            pane.setTabComponentAt(i, view.isClosable() ? createClosableTab(view) : null);
            if (key(view.getId()).equals(group.selected)) {
                selectedIndex = i;
            }
        }
        pane.setSelectedIndex(selectedIndex);
        return pane;
    }

    protected DefaultView getView(Component wrapper) {
        DefaultView result = null;
        for (DefaultView view : views.values()) {
            if (view.getWrapper() == wrapper) {
                result = view;
                break;
            }
        }
        return result;
    }

    protected JComponent createClosableTab(final DefaultView view) {
        JPanel tab = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        tab.setOpaque(false);
        tab.add(new JLabel(view.getTitle(), view.getIcon(), JLabel.LEFT));
        JButton close = new JButton("\u00d7");
        close.setMargin(new Insets(0, 2, 0, 2));
        close.setBorderPainted(false);
        close.setContentAreaFilled(false);
        close.setFocusable(false);
        close.setToolTipText("Close");
        close.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                view.close();
            }
        });
        tab.add(close);
        return tab;
    }

    /**
     * A split pane that puts its divider at a ratio of its size once it is laid out, and keeps that
     * ratio when its components change.
     */
    protected static class RatioSplitPane extends JSplitPane {

        private static final long serialVersionUID = 4489716022557707009L;

        private double ratio;
        private boolean placed;

        public RatioSplitPane(int orientation, double ratio) {
            super(orientation, true);
            this.ratio = ratio;
            setResizeWeight(ratio);
            setBorder(null);
        }

        /**
         * Sets both components; the divider keeps its ratio.
         */
        public void setComponents(Component first, Component second) {
            if ((getLeftComponent() != first) || (getRightComponent() != second)) {
                ratio = getRatio();
                placed = false;
                setLeftComponent(first);
                setRightComponent(second);
            }
        }

        @Override
        public void doLayout() {
            int size = getOrientation() == HORIZONTAL_SPLIT ? getWidth() : getHeight();
            if (!placed && (size > getDividerSize())) {
                placed = true;
                super.doLayout();
                setDividerLocation(ratio);
            }
            super.doLayout();
        }

        /**
         * @return the share of the first component
         */
        public double getRatio() {
            int size = (getOrientation() == HORIZONTAL_SPLIT ? getWidth() : getHeight()) - getDividerSize();
            return (placed && (size > 0)) ? Math.max(0, Math.min(1, getDividerLocation() / (double) size)) : ratio;
        }

    }

}
