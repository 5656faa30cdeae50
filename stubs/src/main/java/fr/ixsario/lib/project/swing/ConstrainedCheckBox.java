// Stand-in for the outside library fr.ixsario.lib.project (Swing components): written from its callers.
package fr.ixsario.lib.project.swing;

import java.awt.Dimension;

import javax.swing.JCheckBox;

/**
 * A check box that never grows past its preferred size, whatever room its layout gives.
 */
public class ConstrainedCheckBox extends JCheckBox {

    private static final long serialVersionUID = -7429331823412787813L;

    public ConstrainedCheckBox() {
        super();
    }

    @Override
    public Dimension getMaximumSize() {
        return isMaximumSizeSet() ? super.getMaximumSize() : getPreferredSize();
    }

}
