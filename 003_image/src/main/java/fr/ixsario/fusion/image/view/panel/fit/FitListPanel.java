package fr.ixsario.fusion.image.view.panel.fit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JPanel;

/**
 * Panel aligning components vertically. Uses a {@link GridLayout} with one column, which shows each
 * component on its own row.
 */
public class FitListPanel extends JPanel {

    private static final long serialVersionUID = -5124926599240185051L;

    public FitListPanel() {
        super();
        updateBounds();
    }

    /**
     * Calls when components change on panel to update the bounds of the internal layout
     */
    protected void updateBounds() {
        // Each add or remove rebuilds the layout so the grid has one row per component. With no
        // components, a BorderLayout is used instead.
        int count = getComponentCount();
        if (count == 0) {
            setLayout(new BorderLayout());
        } else {
            // Sets one row per component and one column, with 5 px gaps. For example, 3 components
            // give a 3x1 grid.
            setLayout(new GridLayout(count, 1, 5, 5));
        }
    }

    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        // The layout must be refreshed after the parent inserts the component, so that the count
        // includes it.
        super.addImpl(comp, constraints, index);
        updateBounds();
    }

    @Override
    public void remove(int index) {
        super.remove(index);
        updateBounds();
    }
}
