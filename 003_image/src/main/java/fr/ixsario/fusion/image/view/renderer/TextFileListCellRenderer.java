/*
 * Lists text file names without their ".txt" suffix while keeping the full name as the tooltip, so
 * the list stays short but the real name is still visible on hover.
 */
package fr.ixsario.fusion.image.view.renderer;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;

public class TextFileListCellRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 464229928428414574L;

    @Override
    public Component getListCellRendererComponent(final JList<?> list, final Object value,
            final int index, final boolean isSelected, final boolean cellHasFocus) {
        Object value2 = value;
        String tooltip = null;
        if (value instanceof String) {
            // String.replace removes every occurrence, so "scan.txt" shows as "scan" and
            // "a.txt.b.txt" shows as "a.b"; the tooltip keeps the original string.
            value2 = ((String) value).replace(".txt", "");
            tooltip = (String) value;
        } else {
            if (value != null) {
                // A null value leaves the tooltip null; any other non-string value is shown as is
                // and uses toString for the tooltip.
                tooltip = value.toString();
            }
        }
        JComponent comp = (JComponent) super.getListCellRendererComponent(list, value2, index,
                isSelected, cellHasFocus);
        comp.setToolTipText(tooltip);
        return comp;
    }

}
