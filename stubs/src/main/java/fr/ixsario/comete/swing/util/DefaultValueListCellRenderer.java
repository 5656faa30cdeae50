// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): list cell renderer that keeps the look of a component.
package fr.ixsario.comete.swing.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;

/**
 * A list cell renderer that draws values with the font, background and tooltip of a reference
 * component (e.g. the combo box it renders for). Subclasses set the text of their values in
 * {@link #applyToComponent(JComponent, Font, Color, String, JList, Object, int, boolean, boolean, boolean)}.
 */
public class DefaultValueListCellRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = -1652385405013625481L;

    protected final JComponent referent;

    public DefaultValueListCellRenderer(JComponent referent) {
        super();
        this.referent = referent;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (component instanceof JComponent) {
            Font font = referent == null ? null : referent.getFont();
            Color background = referent == null ? null : referent.getBackground();
            String tooltip = referent == null ? null : referent.getToolTipText();
            applyToComponent((JComponent) component, font, background, tooltip, list, value, index, isSelected,
                    cellHasFocus, font != null);
        }
        return component;
    }

    /**
     * Applies the reference component's look to the rendering component.
     * 
     * @param component The rendering component
     * @param font The reference font
     * @param background The reference background
     * @param tooltip The reference tooltip
     * @param list The list
     * @param value The value
     * @param index The value index
     * @param isSelected Whether the value is selected
     * @param cellHasFocus Whether the cell has the focus
     * @param useGivenFont Whether to use the given font
     */
    protected void applyToComponent(JComponent component, Font font, Color background, String tooltip,
            JList<? extends Object> list, Object value, int index, boolean isSelected, boolean cellHasFocus,
            boolean useGivenFont) {
        if (useGivenFont && (font != null)) {
            component.setFont(font);
        }
        if (!isSelected && (background != null)) {
            component.setBackground(background);
        }
        component.setToolTipText(tooltip);
    }
}
