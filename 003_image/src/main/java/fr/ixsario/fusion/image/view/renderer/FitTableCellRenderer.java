/*
 * Renders cells of a table whose model may be a FitTableModel. Numbers go to a shared
 * NumberFormatRenderer with a per-cell format pattern, Axis values go to an
 * AxisSelectionTableCellRenderer, and anything else goes to the default renderer. The delegate's
 * text, colors, font, border and tooltip are then copied onto one reusable opaque JLabel, which is
 * always what gets returned. When the model manages axes, view row 0 takes the table header
 * background, darkened for read-only cells outside model column 0 and outlined for editable ones.
 */
package fr.ixsario.fusion.image.view.renderer;

import fr.ixsario.fusion.image.util.Axis;
import fr.ixsario.fusion.image.view.model.FitTableModel;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.awt.ColorUtils;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

/**
 * A renderer for the fit table
 */
public class FitTableCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = -4645060840609356218L;

    protected final NumberFormatRenderer numberRenderer;
    protected final AxisSelectionTableCellRenderer axisRenderer;
    /**
     * Static, so it is shared by every instance; it is nested inside the delegate's existing
     * border for editable header-style cells.
     */
    protected static final LineBorder SPECIAL_BORDER = new LineBorder(Color.LIGHT_GRAY, 1);
    /**
     * The single component returned for every cell; the delegates' components are only read from.
     */
    protected final JLabel label;

    public FitTableCellRenderer(NumberFormatRenderer numberRenderer) {
	super();
	this.numberRenderer = numberRenderer;
	axisRenderer = new AxisSelectionTableCellRenderer();
	label = new JLabel();
	label.setOpaque(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
	    int row, int column) {
	FitTableModel model = null;
	if (table != null) {
	    TableModel temp = table.getModel();
	    if (temp instanceof FitTableModel) {
		model = (FitTableModel) temp;
	    }
	}
	Component comp;
	if (value instanceof Number) {
	    String pattern = null;
	    if (model != null) {
		// View indices are converted to model indices so the right format is found after sorting
		// or column moves; a null pattern makes the number renderer use its own default.
		pattern = model.getFormatAt(table.convertRowIndexToModel(row),
			table.convertColumnIndexToModel(column));
	    }
	    comp = numberRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column,
		    pattern);
	} else if (value instanceof Axis) {
	    comp = axisRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	} else {
	    comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	    if (comp instanceof JLabel) {
		JLabel label = (JLabel) comp;
		// The tooltip repeats the cell text so a value cut off by the column width can still be
		// read.
		label.setToolTipText(label.getText());
	    }
	}
	Color background;
	// The row test uses the view row without conversion; table is non-null here because model is
	// only set from a non-null table.
	if ((model != null) && model.isManageAxis() && (row == 0)) {
	    int col = table.convertColumnIndexToModel(column);
	    Color headerBg = table.getTableHeader().getBackground();
	    boolean editable = table.isCellEditable(row, column);
	    // Model column 0 keeps the plain header color even when it is not editable.
	    if (!editable && col != 0) {
		headerBg = ColorUtils.darker(headerBg, 0.25);
	    }
	    // A delegate background that differs from the table's, such as a selection color, is
	    // blended into the header color rather than lost.
	    if (!ObjectUtils.sameObject(comp.getBackground(), table.getBackground())) {
		headerBg = ColorUtils.blend(headerBg, comp.getBackground());
	    }
	    background = headerBg;
	    if (editable && comp instanceof JComponent) {
		JComponent jcomp = (JComponent) comp;
		jcomp.setBorder(BorderFactory.createCompoundBorder(jcomp.getBorder(), SPECIAL_BORDER));
	    }
	} else {
	    background = comp.getBackground();
	}
	// Non-label delegates contribute no text, only colors, font and border.
	if (comp instanceof JLabel) {
	    label.setText(((JLabel) comp).getText());
	} else {
	    label.setText("");
	}
	label.setBackground(background);
	label.setForeground(comp.getForeground());
	label.setFont(comp.getFont());
	if (comp instanceof JComponent) {
	    JComponent jcomp = (JComponent) comp;
	    label.setBorder(jcomp.getBorder());
	    label.setToolTipText(jcomp.getToolTipText());
	} else {
	    label.setBorder(table.getBorder());
	}
	return label;
    }

}
