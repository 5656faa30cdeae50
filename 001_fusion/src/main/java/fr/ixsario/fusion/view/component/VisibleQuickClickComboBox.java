package fr.ixsario.fusion.view.component;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;

import fr.ixsario.lib.project.swingx.QuickClickComboBox;

/**
 * A {@link QuickClickComboBox} whose items can be hidden by name: its main button shows the last
 * chosen visible item and runs it in one click, and its arrow lists the visible items.
 */
public class VisibleQuickClickComboBox extends QuickClickComboBox {

    private static final long serialVersionUID = -3573015493007221520L;

    public VisibleQuickClickComboBox() {
        super();
    }

    /**
     * Keeps visible only the items whose name is in a list (ignoring case and surrounding blanks),
     * and hides this tool when none is. A <code>null</code> list changes nothing.
     * 
     * @param names The names.
     */
    public void setVisibleComponents(List<String> names) {
        if (names != null) {
            List<String> noCaseNames = new ArrayList<String>();
            for (String name : names) {
                if (name != null) {
                    noCaseNames.add(name.trim().toLowerCase());
                }
            }
            boolean atLeastOneVisible = false;
            for (JMenuItem item : getItems()) {
                String name = item.getName();
                item.setVisible((name != null) && noCaseNames.contains(name.trim().toLowerCase()));
                atLeastOneVisible = atLeastOneVisible || item.isVisible();
            }
            updateMainButton();
            setVisible(atLeastOneVisible);
        }
    }

}
