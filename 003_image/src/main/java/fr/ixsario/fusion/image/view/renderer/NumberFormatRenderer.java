/*
 * Formats Number and Number[] table cells with a pattern such as %.3f, using the constructor's
 * default pattern when a cell gives none. The formatted text goes on the default label, and the
 * tooltip holds the raw value from String.valueOf or toString. format() shows small whole values
 * without decimals, shows infinities as signed infinity symbols, and falls back to plain text when
 * a pattern fails.
 */
package fr.ixsario.fusion.image.view.renderer;

import fr.ixsario.lib.project.Format;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A Table cell renderer that will render {@link Number} in a {@link JTable}
 * using a format
 */
public class NumberFormatRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 7226786766267114789L;

    private static final String POSITIVE_INFINITY = "+\u221e";
    private static final String NEGATIVE_INFINITY = "-\u221e";

    /**
     * Compared by reference in format(), so only this exact String instance counts as the default
     * pattern.
     */
    protected String format;

    public NumberFormatRenderer(boolean scientific, int precision) {
	super();
	// Example: scientific=true with precision=3 gives "%.3e", and false gives "%.3f".
	StringBuilder builder = new StringBuilder("%.");
	builder.append(precision);
	if (scientific) {
	    builder.append('e');
	} else {
	    builder.append('f');
	}
	format = builder.toString();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
	    boolean hasFocus, int row, int column) {
	return getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column, format);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
	    boolean hasFocus, int row, int column, String pattern) {
	if (pattern == null) {
	    pattern = format;
	}
	Object v;
	String tip;
	if (value instanceof Number[]) {
	    Number[] array = (Number[]) value;
	    // Each element is formatted on its own; the cell shows "[a, b]" through Arrays.toString,
	    // and the tooltip lists the raw values the same way.
	    String[] tab = new String[array.length];
	    String[] tips = new String[array.length];
	    int i = 0;
	    for (Number number : array) {
		tab[i] = format(number, pattern);
		tips[i] = String.valueOf(number);
		i++;
	    }
	    v = Arrays.toString(tab);
	    tip = Arrays.toString(tips);
	} else if (value instanceof Number) {
	    v = format((Number) value, pattern);
	    tip = value.toString();
	} else {
	    v = value;
	    tip = value == null ? null : value.toString();
	}
	JLabel comp = (JLabel) super.getTableCellRendererComponent(table, v, isSelected, hasFocus, row, column);
	comp.setToolTipText(tip);
	return comp;
    }

    protected String format(Number number, String pattern) {
	String result;
	if (number == null) {
	    result = String.valueOf(number);
	} else {
	    double val = number.doubleValue();
	    long lval = Math.round(val);
	    // The whole-number shortcut applies only with the default pattern: with precision 2, 42.0
	    // shows "42" rather than "42.00", while 100.0 or 42.5 go through the pattern. NaN fails
	    // the equality test and is never shortened.
	    if ((val == lval) && (Math.abs(val) < 100) && ((pattern == null) || (pattern == format))) {
		// for low value, round value is enough
		result = String.valueOf(lval);
	    } else {
		if (number instanceof Float && ((Float) number).isInfinite()) {
		    if (number.floatValue() > 0) {
			result = POSITIVE_INFINITY;
		    } else {
			result = NEGATIVE_INFINITY;
		    }
		} else if (number instanceof Double && ((Double) number).isInfinite()) {
		    if (number.doubleValue() > 0) {
			result = POSITIVE_INFINITY;
		    } else {
			result = NEGATIVE_INFINITY;
		    }
		} else {
		    try {
			result = Format.format(pattern, number).trim();
			// An empty result from a custom pattern falls back to the raw value; an empty result
			// from the default pattern is kept.
			if ((pattern != format) && ((result == null) || result.isEmpty())) {
			    result = String.valueOf(number);
			}
		    } catch (Exception e) {
			// A failing default pattern has nothing to retry, so it goes straight to plain text; a
			// failing custom pattern is retried with the default pattern first.
			if ((pattern == null) || (pattern == format)) {
			    result = String.valueOf(number);
			} else {
			    try {
				result = Format.format(format, number);
			    } catch (Exception e2) {
				// finally, use simple toString format
				result = String.valueOf(number);
			    }
			}
		    }
		}
	    }
	}
	return result;
    }

}
