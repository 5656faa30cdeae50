/*
 * Displays macro choices in a list or combo box. A File, or an AbstractMacro whose text names an
 * existing file, is shown as the file name without its extension, with the absolute path as
 * tooltip. An AbstractMacro whose text is not an existing file is shown as that raw text with no
 * tooltip. Any other value keeps the default text with the tooltip cleared. updateComponent
 * changes the label only when it returns true.
 */
package fr.ixsario.fusion.image.view.renderer;

import fr.ixsario.ij.macro.AbstractMacro;

import java.awt.Component;
import java.io.File;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * A {@link ListCellRenderer} specific the macros
 */
public class MacroComboRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = -1665668423759130084L;

    public MacroComboRenderer() {
	super();
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index,
	    boolean isSelected, boolean cellHasFocus) {
	// Default rendering runs first so selection colors and a fallback text are in place before
	// anything is overridden.
	JLabel component = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected,
		cellHasFocus);
	if (value instanceof File) {
	    File file = (File) value;
	    updateComponent(component, file, index, isSelected, cellHasFocus);
	} else if (value instanceof AbstractMacro) {
	    AbstractMacro macro = (AbstractMacro) value;
	    String text = macro.getMacro();
	    boolean updated = false;
	    if (text != null) {
		try {
		    updated = updateComponent(component, new File(text), index, isSelected, cellHasFocus);
		} catch (Exception e) {
		    // macro probably not a path and not transmitted to File, ignore
		    // exception and transmit text
		    text = macro.getMacro();
		}
	    }
	    // Reached when the macro text is null, is not an existing file, or raised an exception
	    // while being turned into a File.
	    if (!updated) {
		component.setText(text);
		component.setToolTipText(null);
	    }
	} else {
	    component.setToolTipText(null);
	}
	return component;
    }

    protected boolean updateComponent(JLabel component, File file, int index, boolean isSelected,
	    boolean cellHasFocus) {
	String text = null;
	String toolTip = null;
	boolean updated;
	// isFile() is false for directories and for missing paths, so these leave the label untouched
	// and return false.
	if ((file != null) && file.isFile()) {
	    try {
		text = file.getName();
		toolTip = file.getAbsolutePath();
		int last = text.lastIndexOf('.');
		// A test of last > 0 keeps names that start with a dot whole: ".hidden" stays as it is,
		// while "run.ijm" becomes "run".
		if (last > 0) {
		    text = text.substring(0, last);
		}
		updated = true;
	    } catch (Exception e) {
		updated = false;
	    }
	} else {
	    updated = false;
	}
	if (updated) {
	    component.setText(text);
	    component.setToolTipText(toolTip);
	}
	return updated;
    }

}
