/*
 * Displays a checkbox above a highlight label and turns highlighting on while the mouse is over
 * the label and off when it leaves. Each change restyles the label and fires a HIGHLIGHT_PROPERTY
 * change on this panel, so outside listeners can react. The checkbox has no listener here; callers
 * reach it through getSelectionBox.
 */
package fr.ixsario.fusion.image.view.panel.fit;

import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A {@link JPanel} used to select a fit results plot and highlight it
 * 
 */
public class FitSelectionPanel extends JPanel implements MouseListener {

    private static final long serialVersionUID = -4095004364214837307L;

    /**
     * Property name fired by higlight; listeners register for it with addPropertyChangeListener on
     * this panel.
     */
    public static final String HIGHLIGHT_PROPERTY = "highlight:";

    protected JCheckBox selectionBox;

    protected JLabel highlightLabel;

    public FitSelectionPanel(final MessageManager messageManager) {
	super(new GridBagLayout());
	highlightLabel = new JLabel(messageManager.getMessage("ImPro.Fit.Result.Highlight"));
	highlightLabel.setFont(GUIUtilities.DEFAULT_FONT);
	highlightLabel.setBorder(GUIUtilities.DEFAULT_LINE_BORDER);
	selectionBox = new JCheckBox();

	GridBagConstraints gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.fill = GridBagConstraints.NONE;
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 0;
	gridBagConstraints.weightx = 0;
	gridBagConstraints.weighty = 0;
	gridBagConstraints.anchor = GridBagConstraints.WEST;
	add(selectionBox, gridBagConstraints);
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.fill = GridBagConstraints.NONE;
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 1;
	gridBagConstraints.weightx = 0;
	gridBagConstraints.weighty = 0;
	gridBagConstraints.anchor = GridBagConstraints.EAST;
	add(highlightLabel, gridBagConstraints);
	// Only the label is listened to, so the mouse handlers below never receive events from the
	// checkbox.
	highlightLabel.addMouseListener(this);
	setBackground(ImProUtils.FIT_COLOR);
	selectionBox.setBackground(ImProUtils.FIT_COLOR);
    }

    public JLabel getHighlightLabel() {
	return highlightLabel;
    }

    public JCheckBox getSelectionBox() {
	return selectionBox;
    }

    /**
     * The old value is always !highlight, so old and new differ and firePropertyChange sends an
     * event on every call, even when the highlight state has not changed.
     */
    public void higlight(final boolean highlight) {
	if (highlight) {
	    highlightLabel.setFont(GUIUtilities.TITLE_FONT);
	    highlightLabel.setBorder(GUIUtilities.HIGHLIGHTED_LINE_BORDER);
	} else {
	    highlightLabel.setFont(GUIUtilities.DEFAULT_FONT);
	    highlightLabel.setBorder(GUIUtilities.DEFAULT_LINE_BORDER);
	}
	firePropertyChange(HIGHLIGHT_PROPERTY, !highlight, highlight);
    }

    /**
     * Clicks, presses and releases are ignored; only entering and leaving the label have an
     * effect.
     */
    @Override
    public void mouseClicked(MouseEvent e) {
	return;
    }

    @Override
    public void mouseEntered(MouseEvent e) {
	// The source check limits the effect to events from the highlight label.
	if ((e != null) && (e.getSource() == highlightLabel)) {
	    higlight(true);
	}
    }

    @Override
    public void mouseExited(MouseEvent e) {
	if ((e != null) && (e.getSource() == highlightLabel)) {
	    higlight(false);
	}
    }

    @Override
    public void mousePressed(MouseEvent e) {
	return;
    }

    @Override
    public void mouseReleased(MouseEvent e) {
	return;
    }

}
