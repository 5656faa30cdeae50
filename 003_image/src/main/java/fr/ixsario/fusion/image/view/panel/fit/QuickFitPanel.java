/*
 * Builds the input panel for a quick fit: a macro selector combo sits above a row of min and max
 * numeric fields whose labels name the current axis scale. The constructor calls initComponents
 * and then addComponents; that order is required because addComponents places the components
 * initComponents creates. Callers read the chosen macro and the bounds, push values and validation
 * states into each field, and attach their own document, action and item listeners. The panel
 * itself links nothing between the fields. As a file target it only records a directory path.
 */
package fr.ixsario.fusion.image.view.panel.fit;

import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.IFileTarget;
import fr.ixsario.fusion.image.view.panel.ij.macro.BrowseRunnableMacroPanel;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.fusion.view.component.StateFocusNumberTextField;
import fr.ixsario.ij.macro.AbstractMacro;
import fr.ixsario.lib.project.awt.layout.VerticalFlowLayout;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * Une classe permettant de d 'entrer des param√®tres de fit
 * 
 */
public class QuickFitPanel extends JPanel implements IFileTarget {

    private static final long serialVersionUID = 6445478159337689654L;

    protected JLabel minLabel;
    protected StateFocusNumberTextField minValFitTextField;
    protected StateFocusNumberTextField maxValFitTextField;
    protected JLabel maxLabel;
    protected JPanel paneMinMax;

    /**
     * Absolute path of the last file passed to setFile, or null.
     */
    protected String macroDirectory;
    protected BrowseRunnableMacroPanel fitSelector;
    protected final String applicationId;
    protected final MessageManager messageManager;

    public QuickFitPanel(String applicationId, MessageManager messageManager) {
	super();
	setOpaque(false);
	this.applicationId = applicationId;
	this.messageManager = messageManager;
	initComponents();
	addComponents();
    }

    protected void initComponents() {
	// Default scale name until setScaleName is called; the "ImPro.Fit.Min" and "ImPro.Fit.Max"
	// messages are format patterns that take the scale name as their argument.
	String scale = "X";

	minLabel = new JLabel(String.format(messageManager.getMessage("ImPro.Fit.Min"), scale));
	minLabel.setFont(GUIUtilities.DEFAULT_FONT_BOLD);
	minValFitTextField = generateTextField();
	maxValFitTextField = generateTextField();
	maxLabel = new JLabel(String.format(messageManager.getMessage("ImPro.Fit.Max"), scale));
	maxLabel.setFont(GUIUtilities.DEFAULT_FONT_BOLD);
	// Receives "." as its directory; with the browse button hidden just below, choices are limited
	// to the combo.
	fitSelector = new BrowseRunnableMacroPanel(applicationId, ".", messageManager);
	// Hide "browse" button
	fitSelector.getBrowseButton().setVisible(false);
	// set left label text
	fitSelector.setLabel(getMessage("ImPro.Fit.Function"));
	fitSelector.setLabelFont(GUIUtilities.DEFAULT_FONT_BOLD);

	fitSelector.setComboFont(GUIUtilities.DEFAULT_FONT);

	fitSelector.setOpaque(false);

	// Created empty here; its layout and children are set in addComponents.
	paneMinMax = new JPanel();
    }

    /**
     * Builds the numeric field used for both bounds. Its minimum, preferred and maximum sizes are
     * all 80x20, so GridBagLayout never stretches or shrinks it. Empty text shows the KO colour as
     * background.
     */
    protected StateFocusNumberTextField generateTextField() {
	StateFocusNumberTextField textFieldParam = new StateFocusNumberTextField(true, true, true,
		messageManager);
	textFieldParam.setEditable(true);
	textFieldParam.setNoValueText("");
	textFieldParam.setNoValueBackground(GUIUtilities.KO_COLOR);
	textFieldParam.setPreferredSize(new Dimension(80, 20));
	textFieldParam.setMinimumSize(textFieldParam.getPreferredSize());
	textFieldParam.setMaximumSize(textFieldParam.getPreferredSize());
	// The field is itself a DocumentListener; removing it from its own document stops it reacting
	// to edits through that listener, leaving state changes to the setMin/Max...Text methods
	// below.
	textFieldParam.getDocument().removeDocumentListener(textFieldParam);
	return textFieldParam;
    }

    public void setScaleName(String scaleName) {
	// A null or blank name falls back to "X", the same default used at construction.
	if (scaleName == null || scaleName.trim().isEmpty()) {
	    scaleName = "X";
	}
	minLabel.setText(String.format(messageManager.getMessage("ImPro.Fit.Min"), scaleName));
	maxLabel.setText(String.format(messageManager.getMessage("ImPro.Fit.Max"), scaleName));
    }

    protected void addComponents() {
	// Stacks the selector above the min/max row.
	setLayout(new VerticalFlowLayout(0));
	paneMinMax.setLayout(new GridBagLayout());

	// x advances once per component, so the min label, min field, max label, max field and glue
	// fill columns 0 to 4 of a single row.
	int x = 0;

	GridBagConstraints labelMinConstraints = new GridBagConstraints();
	labelMinConstraints.fill = GridBagConstraints.NONE;
	labelMinConstraints.gridx = x++;
	labelMinConstraints.gridy = 0;
	labelMinConstraints.weightx = 0;
	labelMinConstraints.weighty = 0;
	labelMinConstraints.insets = new Insets(5, 5, 5, 5);
	paneMinMax.add(minLabel, labelMinConstraints);

	GridBagConstraints minValFitConstraints = new GridBagConstraints();
	minValFitConstraints.fill = GridBagConstraints.NONE;
	minValFitConstraints.gridx = x++;
	minValFitConstraints.gridy = 0;
	minValFitConstraints.weightx = 0;
	minValFitConstraints.weighty = 0;
	minValFitConstraints.insets = new Insets(5, 5, 5, 5);
	paneMinMax.add(minValFitTextField, minValFitConstraints);

	GridBagConstraints labelMaxConstraints = new GridBagConstraints();
	labelMaxConstraints.fill = GridBagConstraints.NONE;
	labelMaxConstraints.gridx = x++;
	labelMaxConstraints.gridy = 0;
	labelMaxConstraints.weightx = 0;
	labelMaxConstraints.weighty = 0;
	labelMaxConstraints.insets = new Insets(5, 5, 5, 5);
	paneMinMax.add(maxLabel, labelMaxConstraints);

	GridBagConstraints maxValFitConstraints = new GridBagConstraints();
	maxValFitConstraints.fill = GridBagConstraints.NONE;
	maxValFitConstraints.gridx = x++;
	maxValFitConstraints.gridy = 0;
	maxValFitConstraints.weightx = 0;
	maxValFitConstraints.weighty = 0;
	maxValFitConstraints.insets = new Insets(5, 5, 5, 5);
	paneMinMax.add(maxValFitTextField, maxValFitConstraints);

	// The glue is the only cell with weight (100), so it takes all extra width and the four
	// controls stay packed to the left.
	GridBagConstraints glueConstraints = new GridBagConstraints();
	glueConstraints.fill = GridBagConstraints.HORIZONTAL;
	glueConstraints.gridx = x++;
	glueConstraints.gridy = 0;
	glueConstraints.weightx = 100;
	glueConstraints.weighty = 0;
	paneMinMax.add(Box.createGlue(), glueConstraints);

	add(fitSelector);
	add(paneMinMax);

	// Labels and fields start enabled.
	enableQuickFitView(true);
    }

    protected void enableQuickFitView(boolean enabled) {
	minLabel.setEnabled(enabled);
	maxLabel.setEnabled(enabled);
	minValFitTextField.setEnabled(enabled);
	maxValFitTextField.setEnabled(enabled);
    }

    public AbstractMacro getMacro() {
	return fitSelector.getSelectedMacro();
    }

    public BrowseRunnableMacroPanel getFitSelector() {
	return fitSelector;
    }

    /**
     * Mediators are accepted and ignored, both here and in removeMediator.
     */
    public void addMediator(Mediator<?> mediator) {
	// nothing
    }

    public void removeMediator(Mediator<?> mediator) {
	// nothing
    }

    @Override
    public void setFile(File file) {
	// A null file clears the stored path.
	macroDirectory = file == null ? null : file.getAbsolutePath();
    }

    public void addMinTextFieldListener(DocumentListener listener) {
	minValFitTextField.getDocument().addDocumentListener(listener);
    }

    public void removeMinTextFieldListener(DocumentListener listener) {
	minValFitTextField.getDocument().removeDocumentListener(listener);
    }

    public void addMinTextFieldActionListener(ActionListener listener) {
	minValFitTextField.addActionListener(listener);
    }

    public void removeMinTextFieldActionListener(ActionListener listener) {
	minValFitTextField.removeActionListener(listener);
    }

    public void addMaxTextFieldListener(DocumentListener listener) {
	maxValFitTextField.getDocument().addDocumentListener(listener);
    }

    public void removeMaxTextFieldListener(DocumentListener listener) {
	maxValFitTextField.getDocument().removeDocumentListener(listener);
    }

    public void addMaxTextFieldActionListener(ActionListener listener) {
	maxValFitTextField.addActionListener(listener);
    }

    public void removeMaxTextFieldActionListener(ActionListener listener) {
	maxValFitTextField.removeActionListener(listener);
    }

    /**
     * The listener is added only to JComboBox instances that are direct children of the selector;
     * a combo nested deeper inside it does not receive it.
     */
    public void addSelectMacroItemListener(ItemListener listener) {
	Component[] comps = fitSelector.getComponents();
	for (Component component : comps) {
	    if (component instanceof JComboBox<?>) {
		((JComboBox<?>) component).addItemListener(listener);
	    }
	}
    }

    public Document getMinTextFieldDocument() {
	return minValFitTextField.getDocument();
    }

    public Document getMaxTextFieldDocument() {
	return maxValFitTextField.getDocument();
    }

    /**
     * Returns the field's parsed number; isMinErrorOrNoValue and isMaxErrorOrNoValue tell whether
     * the text holds a usable number.
     */
    public double getMinValue() {
	return minValFitTextField.getDoubleValue();
    }

    public double getMaxValue() {
	return maxValFitTextField.getDoubleValue();
    }

    /**
     * Sets the text as given, without moving the caret or updating the tooltip, unlike the Double
     * overload.
     */
    public void setMinValue(String value) {
	minValFitTextField.setNumberValue(value);
    }

    /**
     * The value must not be null, because Double.toString(double) unboxes it. The text follows
     * Double.toString, for example "0.5" or "1.0E-4". Moving the caret to 0 shows the start of a
     * long value in the 80-pixel field, and the tooltip carries the full text.
     */
    public void setMinValue(Double value) {
	minValFitTextField.setNumberValue(Double.toString(value));
	minValFitTextField.setCaretPosition(0);
	minValFitTextField.setToolTipText(minValFitTextField.getText());
    }

    public void setMaxValue(String value) {
	maxValFitTextField.setNumberValue(value);
    }

    public void setMaxValue(Double value) {
	maxValFitTextField.setNumberValue(Double.toString(value));
	maxValFitTextField.setCaretPosition(0);
	maxValFitTextField.setToolTipText(maxValFitTextField.getText());
    }

    /**
     * In the error state the tooltip shows the field's error text; the user and valid variants
     * below show the current text instead.
     */
    public void setMinErrorText() {
	minValFitTextField.setErrorState();
	minValFitTextField.setToolTipText(minValFitTextField.getErrorText());
    }

    public void setMinUserText() {
	minValFitTextField.setUserState();
	minValFitTextField.setToolTipText(minValFitTextField.getText());
    }

    public void setMinValidText() {
	minValFitTextField.setValidState();
	minValFitTextField.setToolTipText(minValFitTextField.getText());
    }

    public void setMaxErrorText() {
	maxValFitTextField.setErrorState();
	maxValFitTextField.setToolTipText(maxValFitTextField.getErrorText());
    }

    public void setMaxUserText() {
	maxValFitTextField.setUserState();
	maxValFitTextField.setToolTipText(maxValFitTextField.getText());
    }

    public void setMaxValidText() {
	maxValFitTextField.setValidState();
	maxValFitTextField.setToolTipText(maxValFitTextField.getText());
    }

    public boolean isMinErrorOrNoValue() {
	return minValFitTextField.isErrorOrNoValue();
    }

    /**
     * Also treats a field still being edited as not ready, unlike isMinErrorOrNoValue.
     */
    public boolean isMinErrorOrNoValueOrEditing() {
	return (minValFitTextField.isErrorOrNoValue() || minValFitTextField.isEditing());
    }

    public boolean isMaxErrorOrNoValue() {
	return maxValFitTextField.isErrorOrNoValue();
    }

    public boolean isMaxErrorOrNoValueOrEditing() {
	return (maxValFitTextField.isErrorOrNoValue() || maxValFitTextField.isEditing());
    }

    /**
     * Returns the key itself when there is no message manager.
     */
    protected String getMessage(String key) {
	String result = key;
	if (messageManager != null) {
	    result = messageManager.getMessage(key);
	}
	return result;
    }

}
