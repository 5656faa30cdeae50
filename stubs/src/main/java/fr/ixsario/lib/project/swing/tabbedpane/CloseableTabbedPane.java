// Stand-in for the outside library fr.ixsario.lib.project (Swing tabbed panes): written from its callers.
package fr.ixsario.lib.project.swing.tabbedpane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
 * A tabbed pane whose tabs have a close button, that removes the tab through
 * {@link #removeTabAt(int)}.
 */
public class CloseableTabbedPane extends JTabbedPane {

    private static final long serialVersionUID = -1474462096036728593L;

    /** The lock to hold while tabs are added or removed. */
    protected final Object lock = new Object();

    private final int titleAlignment;

    /**
     * @param tabPlacement Where the tabs stand ({@link JTabbedPane#TOP}...)
     * @param titleAlignment The horizontal alignment of the tab titles (a
     *            {@link javax.swing.SwingConstants} value)
     */
    public CloseableTabbedPane(int tabPlacement, int titleAlignment) {
        super(tabPlacement);
        this.titleAlignment = titleAlignment;
    }

    @Override
    public void insertTab(String title, Icon icon, Component component, String tip, int index) {
        synchronized (lock) {
            super.insertTab(title, icon, component, tip, index);
            int tabIndex = indexOfComponent(component);
            if (tabIndex > -1) {
                setTabComponentAt(tabIndex, new TabComponent(component));
            }
        }
    }

    @Override
    public void setTitleAt(int index, String title) {
        super.setTitleAt(index, title);
        Component tab = getTabComponentAt(index);
        if (tab instanceof TabComponent) {
            ((TabComponent) tab).label.setText(title);
        }
    }

    @Override
    public void setIconAt(int index, Icon icon) {
        super.setIconAt(index, icon);
        Component tab = getTabComponentAt(index);
        if (tab instanceof TabComponent) {
            ((TabComponent) tab).label.setIcon(icon);
        }
    }

    /**
     * The title and close button of a tab.
     */
    private class TabComponent extends JPanel {

        private static final long serialVersionUID = 2860937829698227223L;

        private final JLabel label;

        TabComponent(final Component content) {
            super(new BorderLayout(5, 0));
            setOpaque(false);
            int index = indexOfComponent(content);
            label = new JLabel(getTitleAt(index), getIconAt(index), titleAlignment);
            JButton closeButton = new JButton("\u00D7");
            closeButton.setMargin(new Insets(0, 2, 0, 2));
            closeButton.setBorder(new EmptyBorder(0, 2, 0, 2));
            closeButton.setContentAreaFilled(false);
            closeButton.setFocusable(false);
            closeButton.setToolTipText("Close");
            closeButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    int tabIndex = indexOfComponent(content);
                    if (tabIndex > -1) {
                        removeTabAt(tabIndex);
                    }
                }
            });
            add(label, BorderLayout.CENTER);
            add(closeButton, BorderLayout.EAST);
        }

    }

}
