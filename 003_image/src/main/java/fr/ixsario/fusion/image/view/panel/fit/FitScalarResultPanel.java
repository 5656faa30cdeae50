/*
 * Shows a macro's fit results as a grid of name/value rows, or a red error message when there is
 * nothing to show. The constructor leaves the panel in the error state. reset() clears it, builds
 * one row panel per result element through initComponents and addPanel, and lays the rows out in a
 * near-square grid with addComponents. setError() replaces everything with the single error label.
 * Row panels are kept in resultPanels so that setAllBackgrounds can recolour them together with
 * the panel.
 */
package fr.ixsario.fusion.image.view.panel.fit;

import fr.ixsario.fusion.image.util.ImProFitUtils;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.ij.macro.AbstractMacro;
import fr.ixsario.ij.macro.element.DefaultMacroElement;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableList;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * A {@link JPanel} used to display a {@link AbstractMacro}'s scalar results.
 * 
 */
public class FitScalarResultPanel extends JPanel {

    private static final long serialVersionUID = 5717717250473859230L;

    /**
     * Holds the row panels built by addPanel, in result order; they become children only when
     * addComponents runs, and clearPanels empties the list.
     */
    protected final List<JPanel> resultPanels;

    protected final AbstractMacro macro;

    protected final JLabel errorLabel;

    public FitScalarResultPanel(final AbstractMacro macro, final MessageManager messageManager) {
	super();
	resultPanels = new ArrayList<JPanel>();
	this.macro = macro;
	errorLabel = new JLabel(messageManager.getMessage("ImPro.Error"));
	errorLabel.setFont(GUIUtilities.ERROR_FONT);
	errorLabel.setHorizontalAlignment(SwingConstants.CENTER);
	errorLabel.setVerticalAlignment(SwingConstants.CENTER);
	errorLabel.setForeground(Color.RED);
	setBackground(ImProUtils.FIT_COLOR);
	// Shows the error label from the start, so the panel is never blank before the first reset.
	setError();
	setBorder(new TitledBorder(null, messageManager.getMessage("ImPro.Fit.Result.Title"),
		TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION, GUIUtilities.TITLE_FONT));
    }

    public AbstractMacro getMacro() {
	return macro;
    }

    protected void initComponents() {
	// A single result adds one row and a list result adds one row per element; a null array, a
	// null list or any other interactable type adds nothing.
	final MacroInteractable<?>[] scalars = ImProFitUtils.getFitParamResults(macro);
	if (scalars != null) {
	    DefaultMacroElement<?> element;
	    for (final MacroInteractable<?> interactable : scalars) {
		if (interactable instanceof MacroInteractableSingle<?>) {
		    final MacroInteractableSingle<?> single = (MacroInteractableSingle<?>) interactable;
		    element = (DefaultMacroElement<?>) single.getValue();
		    addPanel(element);
		} else if (interactable instanceof MacroInteractableList<?>) {
		    final MacroInteractableList<?> list = (MacroInteractableList<?>) interactable;
		    final Collection<? extends DefaultMacroElement<?>> elements = list.getValue();
		    if (elements != null) {
			for (final DefaultMacroElement<?> currentElement : elements) {
			    addPanel(currentElement);
			}
		    }
		}
	    }
	}
    }

    /**
     * Null elements are skipped; a row shows the element's name and a colon, right-aligned, to the
     * left of its value, and String.valueOf turns a null value into the text "null".
     */
    protected void addPanel(final DefaultMacroElement<?> element) {
	if (element != null) {
	    final JPanel resultPanel = new JPanel(new BorderLayout(5, 5));
	    resultPanel.setBackground(getBackground());
	    final JLabel titleLabel = new JLabel(element.getName() + ":", SwingConstants.RIGHT);
	    titleLabel.setFont(GUIUtilities.TITLE_FONT);
	    final JLabel valueLabel = new JLabel(String.valueOf(element.getValue()),
		    SwingConstants.LEFT);
	    valueLabel.setFont(GUIUtilities.DEFAULT_FONT);
	    resultPanel.add(titleLabel, BorderLayout.WEST);
	    resultPanel.add(valueLabel, BorderLayout.CENTER);
	    resultPanels.add(resultPanel);
	}
    }

    protected void addComponents() {
	// Rows are floor(sqrt(n)) with a minimum of 1, and columns are ceil(n / rows): 5 results give
	// 2 rows of 3, 9 give 3 by 3, and 0 gives 1 row and 0 columns, which GridLayout accepts
	// because the row count is non-zero.
	final int rowCount = Math.max(1, (int) Math.floor(Math.sqrt(resultPanels.size())));
	final int columnCount = (int) Math.ceil(((double) resultPanels.size()) / rowCount);
	setLayout(new GridLayout(rowCount, columnCount, 5, 5));
	for (final JPanel panel : resultPanels) {
	    add(panel);
	}
    }

    /**
     * Recolours only the rows currently held in resultPanels; the error label keeps its own
     * colours.
     */
    public void setAllBackgrounds(final Color bg) {
	setBackground(bg);
	for (final JPanel panel : resultPanels) {
	    panel.setBackground(bg);
	}
    }

    public void setError() {
	// Clearing first guarantees that the error label is the only child; the BorderLayout is
	// reinstalled because addComponents may have set a GridLayout.
	clearPanels();
	setLayout(new BorderLayout());
	add(errorLabel, BorderLayout.CENTER);
	revalidate();
	repaint();
    }

    /**
     * The order matters: clearPanels must empty both the children and resultPanels before
     * initComponents refills the list, or old rows would be added again. revalidate and repaint
     * make the new rows appear on a panel that is already shown.
     */
    public void reset() {
	clearPanels();
	initComponents();
	addComponents();
	revalidate();
	repaint();
    }

    protected void clearPanels() {
	if (getComponentCount() > 0) {
	    removeAll();
	}
	// The list is cleared even when the panel has no children.
	resultPanels.clear();
    }

}
