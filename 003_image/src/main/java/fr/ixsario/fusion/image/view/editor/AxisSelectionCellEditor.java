/*
 * Table cell editor that lets the user pick an Axis from a combo box listing every Axis value,
 * each drawn by AxisSelectionListCellRenderer. The static generateBox builds that box so it can be
 * passed straight to the superclass constructor.
 */
package fr.ixsario.fusion.image.view.editor;

import fr.ixsario.fusion.image.util.Axis;
import fr.ixsario.fusion.image.view.renderer.AxisSelectionListCellRenderer;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

public class AxisSelectionCellEditor extends DefaultCellEditor {
    
    private final static long serialVersionUID = -7293743445390350866L;
    
    public AxisSelectionCellEditor() {
        super(generateBox());
    }
    
    protected static JComboBox<Axis> generateBox() {
        JComboBox<Axis> box = new JComboBox<>(Axis.values());
        box.setRenderer(new AxisSelectionListCellRenderer());
        return box;
    }

}
