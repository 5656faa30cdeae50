package fr.ixsario.fusion.image.view.renderer;

import fr.ixsario.fusion.image.util.Axis;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows an {@link Axis} in a list as "X", "Y1", "Y2", or "---" for none.
 */
public class AxisSelectionListCellRenderer extends DefaultListCellRenderer implements IAxisSelectionRenderer {

    private static final long serialVersionUID = -1519383719617325442L;

    /**
     * @param value An {@link Axis} (other values are shown as they are).
     * @return The text of that value.
     */
    public static Object getAxisText(Object value) {
        Object text = value;
        if (value instanceof Axis) {
            switch ((Axis) value) {
                case X:
                    text = X;
                    break;
                case Y1:
                    text = Y1;
                    break;
                case Y2:
                    text = Y2;
                    break;
                default:
                    text = NONE_ALT;
                    break;
            }
        }
        return text;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        return super.getListCellRendererComponent(list, getAxisText(value), index, isSelected, cellHasFocus);
    }

}
