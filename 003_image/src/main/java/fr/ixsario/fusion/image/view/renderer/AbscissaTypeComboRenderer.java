/*
 * Shows AbscissaType values in a list or combo box as localized scale-and-unit labels instead of
 * their constant names. The three labels are built once in the constructor from pairs of message
 * keys through ImProUtils and then reused for every cell. At render time the label text is
 * replaced first, and the parent renderer's applyToComponent is then called with the same
 * arguments.
 */
package fr.ixsario.fusion.image.view.renderer;

import fr.ixsario.comete.swing.util.DefaultValueListCellRenderer;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.numericalcomputing.tools.abscissa.AbscissaType;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * A {@link DefaultValueListCellRenderer} specific to abscissa selection
 */
public class AbscissaTypeComboRenderer extends DefaultValueListCellRenderer {

    private static final long serialVersionUID = -6655165853474078590L;

    protected final MessageManager messageManager;

    protected final String pixel;
    protected final String q;
    protected final String twoTheta;

    public AbscissaTypeComboRenderer(MessageManager messageManager,
	    JComponent component) {
	super(component);
	this.messageManager = messageManager;
	// Each label combines a scale message and a unit message, so changing either key changes what
	// the list shows.
	pixel = ImProUtils.buildScaleAndUnitText(messageManager, "ImPro.Image.Pixel",
		"ImPro.View.Mode.Pixel.Unit");
	q = ImProUtils.buildScaleAndUnitText(messageManager, "ImPro.Image.Q", "ImPro.View.Mode.Q.Unit");
	twoTheta = ImProUtils.buildScaleAndUnitText(messageManager, "ImPro.Image.2Theta",
		"ImPro.View.Mode.2Theta.Unit");
    }

    @Override
    protected void applyToComponent(JComponent component, Font oldFont, Color oldBackground, String oldToolTip,
	    JList<? extends Object> list, Object value, int index, boolean isSelected, boolean cellHasFocus,
	    boolean useGivenFont) {
	// The cast requires the parent to hand over a JLabel; any other component type would throw
	// ClassCastException here.
	JLabel label = (JLabel) component;
	if (value instanceof AbscissaType) {
	    AbscissaType temp = (AbscissaType) value;
	    switch (temp) {
	    case PIXEL:
		label.setText(pixel);
		break;
	    case Q:
		label.setText(q);
		break;
	    case TWOTHETA:
		label.setText(twoTheta);
		break;
	    // Any other AbscissaType constant, like any non-AbscissaType value, keeps the text already
	    // on the label.
	    default:
		break;
	    }
	}
	// Runs for every value, whatever its type, after the text has been set.
	super.applyToComponent(component, oldFont, oldBackground, oldToolTip, list, value, index, isSelected,
		cellHasFocus, useGivenFont);
    }

}
