package fr.ixsario.fusion.image.view.renderer;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows an {@link fr.ixsario.fusion.image.util.Axis} in a table cell as "X", "Y1", "Y2", or "---" for
 * none.
 */
public class AxisSelectionTableCellRenderer extends DefaultTableCellRenderer implements IAxisSelectionRenderer {

    private static final long serialVersionUID = 6043127402744926211L;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        return super.getTableCellRendererComponent(table, AxisSelectionListCellRenderer.getAxisText(value),
                isSelected, hasFocus, row, column);
    }

}
