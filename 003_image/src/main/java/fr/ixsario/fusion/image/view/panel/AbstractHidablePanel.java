/*
 * JPanel base that holds a MessageManager and shows only the components whose names appear in a
 * given list. setVisibleComponents compares trimmed, lower-cased names against the components from
 * getTools, which are the direct children by default. VisibleQuickClickComboBox components receive
 * the unchanged list and handle it themselves. Subclasses report their names through
 * getHidableComponents.
 */
package fr.ixsario.fusion.image.view.panel;

import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.fusion.view.component.VisibleQuickClickComboBox;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.Component;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * Panel whose named components can be shown or hidden
 */
public abstract class AbstractHidablePanel extends JPanel {

    private static final long serialVersionUID = 7115643673789112855L;

    public static final Insets BUTTON_MARGIN = new Insets(2, 2, 2, 2);

    protected final MessageManager messageManager;

    public AbstractHidablePanel(MessageManager messageManager) {
        super();
        this.messageManager = messageManager;
    }

    public AbstractHidablePanel(MessageManager messageManager, LayoutManager layout) {
        super(layout);
        this.messageManager = messageManager;
    }

    public AbstractHidablePanel(MessageManager messageManager, boolean isDoubleBuffered) {
        super(isDoubleBuffered);
        this.messageManager = messageManager;
    }

    public AbstractHidablePanel(MessageManager messageManager, LayoutManager layout, boolean isDoubleBuffered) {
        super(layout, isDoubleBuffered);
        this.messageManager = messageManager;
    }

    public abstract List<String> getHidableComponents();

    /**
     * Source of the components that setVisibleComponents goes through; subclasses can override it
     * to return a different set.
     */
    protected Component[] getTools() {
        return getComponents();
    }

    /**
     * A null list changes nothing, while an empty list hides every named component. For example,
     * [" Zoom "] shows a component named "zoom" and hides the other named ones. Components with no
     * name or a blank name are never touched.
     */
    public void setVisibleComponents(List<String> names) {
        if (names != null) {
            List<String> noCaseNames = new ArrayList<String>();
            for (String name : names) {
                name = name.trim().toLowerCase();
                noCaseNames.add(name);
            }
            for (Component comp : getTools()) {
                if (comp instanceof VisibleQuickClickComboBox) {
                    ((VisibleQuickClickComboBox) comp).setVisibleComponents(names);
                } else {
                    // Matching ignores case and surrounding spaces, because both sides are trimmed
                    // and lower-cased before contains is checked.
                    String name = comp.getName();
                    if ((name != null) && !name.trim().isEmpty()) {
                        name = name.trim().toLowerCase();
                        GUIUtilities.setComponentVisible(comp, noCaseNames.contains(name));
                    }
                }
            }
        }
    }

}
