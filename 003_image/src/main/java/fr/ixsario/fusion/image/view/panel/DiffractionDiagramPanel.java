/*
 * Swing panel that lets the user set a number of diffraction strips in either Q or 2Theta mode,
 * one value per strip and a shared ± margin, and pushes them to the matching diffraction diagram
 * highlighter found through the processor manager. Changing the strip counter rebuilds the value
 * fields, and valid values are applied: the highlighter receives them and the fields are then
 * rewritten from what it holds. The shared changed flag is set by user edits and cleared by a
 * non-silent apply; automatic triggers (acquisition data or position changes) reapply silently
 * only while no edits are pending. Settings round-trip through properties files keyed by component
 * names, and the highlighter is attached to the image viewer only while the panel is displayed and
 * the visibility box is checked.
 */
package fr.ixsario.fusion.image.view.panel;

import fr.ixsario.cdma.box.event.AcquisitionDataEvent;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.target.IAcquisitionDataTarget;
import fr.ixsario.comete.definition.event.WheelSwitchEvent;
import fr.ixsario.comete.definition.listener.IWheelSwitchListener;
import fr.ixsario.comete.swing.WheelSwitch;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.IPositionTarget;
import fr.ixsario.fusion.image.manager.ProcessorManager;
import fr.ixsario.fusion.image.plugin.tool.QDiffraction;
import fr.ixsario.fusion.image.plugin.tool.TwoThetaDiffraction;
import fr.ixsario.fusion.image.processor.image.AbstractDiffractionDiagramHighlighter;
import fr.ixsario.fusion.image.processor.image.QDiffractionDiagramHighlighter;
import fr.ixsario.fusion.image.processor.image.TwoThetaDiffractionDiagramHighlighter;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.fusion.image.view.viewer.ImProImageViewer;
import fr.ixsario.fusion.util.FusionUtils;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.fusion.view.component.StateFocusNumberTextField;
import fr.ixsario.lib.project.Format;
import fr.ixsario.lib.project.awt.layout.VerticalFlowLayout;
import fr.ixsario.lib.project.file.FileUtils;
import fr.ixsario.lib.project.math.NumberUtils;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.file.ExtensionFileFilter;
import fr.ixsario.lib.project.swing.icons.DecorableIcon;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

public class DiffractionDiagramPanel extends SamplesParameterPanel implements IAcquisitionDataTarget, IPositionTarget,
	IWheelSwitchListener, DocumentListener, ActionListener {

    private static final long serialVersionUID = 1067460937035787892L;
    /**
     * Shared by every instance, so the static block below decorates the single icon that getIcon
     * returns.
     */
    protected static final DecorableIcon ICON = ImProUtils.GUI_UTILITIES.getDecorableIcon("ImPro.Image.Soft",
	    "ImPro.Image.Waves");
    static {
	ICON.setDecorated(true);
    }

    /**
     * Selects Q mode when true and 2Theta mode when false; it decides the parameter name, which
     * processor getHighlighter fetches and which acquisition properties acquisitionDataChanged
     * watches.
     */
    protected final boolean q;

    protected final String applicationId;
    /**
     * Prefix for every component name, and those names are also the keys written by saveProperties
     * and read by updateFromProperties (for example "Q_count", "Q_visible", "Q_1", "Q_delta"), so
     * changing it changes the file format.
     */
    protected final String paramName;
    protected final String paramDisplayName;
    protected final String title;
    protected final JLabel stripCountLabel;
    protected final WheelSwitch stripCounter;
    protected final JCheckBox visibleCheckBox;
    protected final JScrollPane valueScrollPane;
    protected final JPanel valuePanel;
    protected final JLabel valueLabel;
    protected final JLabel marginLabel;
    protected final StateFocusNumberTextField marginField;
    protected final JFileChooser fileChooser;
    protected final JPanel filePanel;
    protected final JButton saveButton;
    protected final JButton loadButton;

    protected IAcquisitionDataManager acquisitionDataManager;
    /**
     * Only stored and returned; setPositions also triggers autoApply.
     */
    protected int[] positions;
    /**
     * True while user edits have not been applied; wheel and document listeners set it, and only a
     * non-silent apply clears it, so autoApply stays idle while it is true.
     */
    protected boolean changed;
    /**
     * Guards setDisplayed so the initial apply happens on the first display only.
     */
    protected boolean displayedOnce;

    public DiffractionDiagramPanel(final MessageManager messageManager, final String applicationId, boolean q) {
	super(messageManager, new GridBagLayout());
	this.applicationId = applicationId;
	this.q = q;
	if (q) {
	    paramDisplayName = messageManager.getMessage("ImPro.Image.Q").trim();
	    paramName = "Q";
	} else {
	    paramDisplayName = messageManager.getMessage("ImPro.Image.2Theta").trim();
	    paramName = "2Theta";
	}
	valuePanel = new JPanel(new VerticalFlowLayout(0, 10, 5));
	valueScrollPane = new JScrollPane(valuePanel);
	valueScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	stripCountLabel = GUIUtilities
		.createNameLabel(messageManager.getMessage("ImPro.Image.Diffraction.Diagram.2D.Strips"));
	stripCounter = new WheelSwitch();
	stripCounter.setName(paramName + "_count");
	stripCounter.setFormat("%2d");
	// With the minimum included at 1, the panel always keeps at least one value field.
	stripCounter.setMinValue(1);
	stripCounter.setMinIncluded(true);
	stripCounter.addWheelSwitchListener(this);
	stripCounter.setNumberValue(1);
	stripCounter.setMinimumSize(stripCounter.getPreferredSize());
	positions = null;
	// Starts true so autoApply does nothing until a first user-driven apply (first display, Enter
	// in a field, or a valid rebuild) has happened.
	changed = true;
	displayedOnce = false;
	title = String.format(
		messageManager.getMessage("ImPro.Image.Diffraction.Diagram.2D"), paramDisplayName);
	valueLabel = GUIUtilities.createNameLabel(String.format(messageManager
		.getMessage("ImPro.Image.Diffraction.Diagram.2D.Values"),
		paramDisplayName));
	marginLabel = GUIUtilities.createNameLabel(
		messageManager.getMessage("ImPro.Operation.AzimuthalProfile.PlusMinus"));
	marginField = new StateFocusNumberTextField(true, true, false, messageManager);
	marginField.setName(paramName + "_delta");
	marginField.setColumns(5);
	marginField.setNoValueText("");
	marginField.setMinimumSize(marginField.getPreferredSize());
	// Default margin applied to every strip value.
	marginField.setNumberValue(Double.toString(0.0001));
	// Typing marks the panel changed; pressing Enter reaches actionPerformed, which validates and
	// applies.
	marginField.getDocument().addDocumentListener(this);
	marginField.addActionListener(this);
	visibleCheckBox = new JCheckBox(messageManager.getMessage("ImPro.Image.Diffraction.Diagram.2D.Visible"));
	visibleCheckBox.setName(paramName + "_visible");
	visibleCheckBox.setFont(GUIUtilities.DEFAULT_FONT_BOLD);
	visibleCheckBox.setSelected(true);
	visibleCheckBox.addActionListener(this);
	// Builds the initial fields only after marginField exists, because updateValueFieldsCount
	// validates the margin field as well as the value fields.
	updateValueFieldsCount();
	fileChooser = new JFileChooser(System.getProperty("user.home"));
	ExtensionFileFilter propertiesFileFilter = new ExtensionFileFilter("properties");
	ExtensionFileFilter sampleFileFilter = new ExtensionFileFilter("hkl",
		String.format("Files containing rings %s values", paramName));
	fileChooser.addChoosableFileFilter(propertiesFileFilter);
	fileChooser.addChoosableFileFilter(sampleFileFilter);
	fileChooser.setMultiSelectionEnabled(false);
	// Only the two extension filters are offered, with the hkl filter selected by default.
	fileChooser.setAcceptAllFileFilterUsed(false);
	fileChooser.setFileFilter(sampleFileFilter);
	saveButton = new JButton(SAVE_SAMPLE_ICON);
	saveButton.setToolTipText(messageManager.getMessage("ImPro.Image.Diffraction.Diagram.2D.File.Save"));
	saveButton.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		// A cancelled dialog yields null, and nothing is saved.
		File file = fileChooser.showSaveDialog(saveButton) == JFileChooser.APPROVE_OPTION
			? fileChooser.getSelectedFile() : null;
		if (file != null) {
		    FileFilter filter = fileChooser.getFileFilter();
		    // When the chosen name lacks the selected filter's extension (compared ignoring case),
		    // the extension is appended: "rings" under the hkl filter becomes "rings.hkl", while
		    // "rings.HKL" is kept as is.
		    if (filter instanceof ExtensionFileFilter) {
			String extension = ((ExtensionFileFilter) filter).getExtension();
			if (!extension.equalsIgnoreCase(FileUtils.getExtension(file))) {
			    file = new File(file.getAbsoluteFile() + "." + extension);
			    fileChooser.setSelectedFile(file);
			}
		    }
		    // The existing-file confirmation happens inside saveProperties, after the extension
		    // has been fixed.
		    saveProperties(file);
		}
	    }
	});
	loadButton = new JButton(LOAD_SAMPLE_ICON);
	loadButton.setToolTipText(messageManager.getMessage("ImPro.Image.Diffraction.Diagram.2D.File.Load"));
	loadButton.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		// Any selected file is parsed as a properties file, whatever its extension.
		if (fileChooser.showOpenDialog(loadButton) == JFileChooser.APPROVE_OPTION
			&& fileChooser.getSelectedFile() != null) {
		    loadProperties(fileChooser.getSelectedFile());
		}
	    }
	});
	filePanel = new JPanel(new VerticalFlowLayout(1, 20, 5));
	filePanel.add(saveButton);
	filePanel.add(loadButton);
	// Grid rows: 0 holds the file buttons, 1 the strip label and counter, 2 the visibility box,
	// and 3 the value label, value scroll pane, margin label and margin field; y is advanced only
	// after the last cell of a row.
	int y = 0, gap = 5, superGap = 30;
	// defining constraints
	GridBagConstraints filePanelConstraints = new GridBagConstraints();
	filePanelConstraints.fill = GridBagConstraints.BOTH;
	filePanelConstraints.gridx = 0;
	filePanelConstraints.gridy = y++;
	filePanelConstraints.weightx = 1;
	filePanelConstraints.weighty = 0;
	filePanelConstraints.gridwidth = GridBagConstraints.REMAINDER;
	filePanelConstraints.insets = new Insets(gap, gap, 0, gap);
	GridBagConstraints stripCountLabelConstraints = new GridBagConstraints();
	stripCountLabelConstraints.fill = GridBagConstraints.BOTH;
	stripCountLabelConstraints.gridx = 0;
	stripCountLabelConstraints.gridy = y;
	stripCountLabelConstraints.weightx = 0;
	stripCountLabelConstraints.weighty = 0;
	stripCountLabelConstraints.insets = new Insets(gap, gap, 0, gap);
	GridBagConstraints stripCounterConstraints = new GridBagConstraints();
	stripCounterConstraints.fill = GridBagConstraints.BOTH;
	stripCounterConstraints.gridx = 1;
	stripCounterConstraints.gridy = y++;
	stripCounterConstraints.weightx = 1;
	stripCounterConstraints.weighty = 0;
	stripCounterConstraints.gridwidth = GridBagConstraints.REMAINDER;
	stripCounterConstraints.insets = new Insets(gap, 0, 0, gap);
	GridBagConstraints visibleCheckBoxConstraints = new GridBagConstraints();
	visibleCheckBoxConstraints.fill = GridBagConstraints.HORIZONTAL;
	visibleCheckBoxConstraints.gridx = 0;
	visibleCheckBoxConstraints.gridy = y++;
	visibleCheckBoxConstraints.weightx = 1;
	visibleCheckBoxConstraints.weighty = 0;
	visibleCheckBoxConstraints.insets = new Insets(gap, gap, gap, gap);
	visibleCheckBoxConstraints.gridwidth = GridBagConstraints.REMAINDER;
	GridBagConstraints valueLabelConstraints = new GridBagConstraints();
	valueLabelConstraints.fill = GridBagConstraints.NONE;
	valueLabelConstraints.gridx = 0;
	valueLabelConstraints.gridy = y;
	valueLabelConstraints.weightx = 0;
	valueLabelConstraints.weighty = 0;
	valueLabelConstraints.insets = new Insets(superGap, gap, 0, gap);
	valueLabelConstraints.anchor = GridBagConstraints.NORTH;
	GridBagConstraints valueScrollPaneConstraints = new GridBagConstraints();
	valueScrollPaneConstraints.fill = GridBagConstraints.BOTH;
	valueScrollPaneConstraints.gridx = 1;
	valueScrollPaneConstraints.gridy = y;
	valueScrollPaneConstraints.weightx = 1;
	// Only the value scroll pane takes vertical weight, so it absorbs all extra height.
	valueScrollPaneConstraints.weighty = 1;
	GridBagConstraints marginLabelConstraints = new GridBagConstraints();
	marginLabelConstraints.fill = GridBagConstraints.NONE;
	marginLabelConstraints.gridx = 2;
	marginLabelConstraints.gridy = y;
	marginLabelConstraints.weightx = 0;
	marginLabelConstraints.weighty = 0;
	marginLabelConstraints.insets = new Insets(superGap, gap, 0, gap);
	marginLabelConstraints.anchor = GridBagConstraints.NORTH;
	GridBagConstraints marginFieldConstraints = new GridBagConstraints();
	marginFieldConstraints.fill = GridBagConstraints.NONE;
	marginFieldConstraints.gridx = 3;
	marginFieldConstraints.gridy = y;
	marginFieldConstraints.weightx = 0;
	marginFieldConstraints.weighty = 0;
	marginFieldConstraints.insets = new Insets(superGap, 0, 0, 0);
	marginFieldConstraints.anchor = GridBagConstraints.NORTH;
	// filling UI
	add(filePanel, filePanelConstraints);
	add(stripCountLabel, stripCountLabelConstraints);
	add(stripCounter, stripCounterConstraints);
	add(visibleCheckBox, visibleCheckBoxConstraints);
	add(valueLabel, valueLabelConstraints);
	add(valueScrollPane, valueScrollPaneConstraints);
	add(marginLabel, marginLabelConstraints);
	add(marginField, marginFieldConstraints);
	// add UI listeners
	addComponentListener(new ComponentAdapter() {
	    @Override
	    public void componentResized(ComponentEvent e) {
		// Re-lays out the value fields whenever the panel size changes, because the scroll pane
		// never scrolls horizontally.
		valuePanel.revalidate();
		DiffractionDiagramPanel.this.revalidate();
		DiffractionDiagramPanel.this.repaint();
	    }
	});
    }

    /**
     * Whether this panel contains valid values
     * 
     * @param displayErrorMessage Whether to display an error message when values are not valid
     * @return A <code>boolean</code>: <code>true</code> if values are valid
     */
    protected boolean isValid(boolean displayErrorMessage) {
	boolean valid = true;
	// Every field is checked without stopping at the first failure, so each invalid field gets its
	// error state set by isValid(field).
	for (Component comp : valuePanel.getComponents()) {
	    if (!isValid((StateFocusNumberTextField) comp)) {
		valid = false;
	    }
	}
	if (!isValid(marginField)) {
	    valid = false;
	}
	if (!valid && displayErrorMessage) {
	    JOptionPane.showMessageDialog(this, messageManager.getMessage("ImPro.Operation.Parameters.Invalid"),
		    messageManager.getMessage("ImPro.Error"), JOptionPane.ERROR_MESSAGE);
	}
	return valid;
    }

    @Override
    public boolean validatePanel() {
	// Same check as isValid(false), but an invalid panel also shows an error dialog.
	return isValid(true);
    }

    @Override
    public void apply() {
	// Non-silent: the values are pushed, read back into the fields from the highlighter, and
	// changed is cleared.
	apply(false);
    }

    /**
     * Updates the number of value panels
     */
    protected void updateValueFieldsCount() {
	// The counter holds a double and is compared directly with the int component count.
	double count = stripCounter.getValue();
	int currentCount = valuePanel.getComponentCount();
	// Surplus fields are removed from the end and detached from this listener first, so later
	// edits on them can't mark the panel changed; going from 3 to 1 removes indices 2 and then 1.
	while (currentCount > count) {
	    StateFocusNumberTextField field = (StateFocusNumberTextField) valuePanel.getComponent(--currentCount);
	    field.getDocument().removeDocumentListener(this);
	    field.removeActionListener(this);
	    valuePanel.remove(currentCount);
	}
	// New fields get 1-based indices that follow the existing ones: going from 1 to 3 adds fields
	// named paramName_2 and paramName_3 with defaults derived from their index.
	while (currentCount < count) {
	    valuePanel.add(generateValueField(++currentCount));
	}
	valuePanel.revalidate();
	valueScrollPane.getViewport().revalidate();
	valueScrollPane.revalidate();
	// Applies only when every field and the margin parse, with no dialog; this non-silent apply
	// then clears changed.
	if (isValid(false)) {
	    apply();
	}
	revalidate();
	repaint();
    }

    /**
     * Sets this panel properties according to given input file
     * 
     * @param properties The file properties
     */
    protected void updateFromProperties(Properties properties) {
	// A missing count key makes parseInt throw, and loadProperties catches that and reports a read
	// error.
	String countStr = properties.getProperty(stripCounter.getName());
	int count = Integer.parseInt(countStr);
	stripCounter.setValue(count, true, false);
	// The field count is rebuilt explicitly here before the fields are filled by name.
	updateValueFieldsCount();
	for (Component comp : valuePanel.getComponents()) {
	    StateFocusNumberTextField field = (StateFocusNumberTextField) comp;
	    // A field whose key is absent ends up with text that parses to NaN, so validatePanel below
	    // reports an error and nothing is applied.
	    field.setText(properties.getProperty(field.getName()));
	}
	marginField.setText(properties.getProperty(marginField.getName()));
	// A missing or non-"true" visibility key parses as false and hides the highlighter.
	visibleCheckBox.setSelected(Boolean.parseBoolean(properties.getProperty(visibleCheckBox.getName())));
	// Visibility is updated before validation and apply, so it takes effect even when the loaded
	// values are invalid.
	updatedVisibility();
	if (validatePanel()) {
	    apply();
	}
    }

    /**
     * Loads this panel properties according to given input file <br/>
     * NB: the file should be valid, in the sense that it represents a properties file containing needed properties
     * 
     * @param toLoad The properties file to load
     */
    protected void loadProperties(File toLoad) {
	try {
	    Properties properties = new Properties();
	    // The stream is closed by try-with-resources even when parsing fails.
	    try (InputStream is = new FileInputStream(toLoad)) {
		properties.load(is);
	    }
	    updateFromProperties(properties);
	} catch (Exception e) {
	    String errorMessage = String.format(
		    messageManager.getMessage("ImPro.File.Read.Error"),
		    toLoad.getAbsolutePath());
	    Logger.getLogger(applicationId).log(Level.SEVERE, errorMessage, e);
	    JOptionPane.showMessageDialog(this, errorMessage, messageManager.getMessage("ImPro.Error"),
		    JOptionPane.ERROR_MESSAGE);
	}
    }

    /**
     * Saves this panel properties into the given file
     * 
     * @param toSave The properties file where to save properties
     */
    protected void saveProperties(File toSave) {
	try {
	    // Defaults to proceeding when the file is new; JOptionPane's YES_OPTION and OK_OPTION
	    // share the same value, so answering Yes overwrites.
	    int ok = JOptionPane.OK_OPTION;
	    if (toSave.exists()) {
		ok = JOptionPane.showConfirmDialog(this,
			String.format(messageManager.getMessage("ImPro.File.Exists.Warning"), toSave.getName()),
			messageManager.getMessage("ImPro.Warning"), JOptionPane.YES_NO_OPTION);
	    }
	    if (ok == JOptionPane.OK_OPTION) {
		// Records keys in insertion order: strip count, visibility, then each value field in strip
		// order, then the margin.
		Properties properties = new OrderedProperties();
		// The counter's double value is truncated to an int so the file holds a plain integer that
		// parseInt can read back.
		properties.setProperty(stripCounter.getName(), Integer.toString((int) stripCounter.getValue()));
		properties.setProperty(visibleCheckBox.getName(), Boolean.toString(visibleCheckBox.isSelected()));
		for (Component comp : valuePanel.getComponents()) {
		    StateFocusNumberTextField field = (StateFocusNumberTextField) comp;
		    properties.setProperty(field.getName(), field.getText());
		}
		properties.setProperty(marginField.getName(), marginField.getText());
		try (OutputStream out = new FileOutputStream(toSave)) {
		    // The panel title is written as the file's header comment.
		    properties.store(out, getTitle());
		}
	    }
	} catch (Exception e) {
	    String errorMessage = String.format(messageManager.getMessage("ImPro.File.Write.Error"),
		    toSave.getAbsolutePath());
	    Logger.getLogger(applicationId).log(Level.SEVERE, errorMessage, e);
	    JOptionPane.showMessageDialog(this, errorMessage, messageManager.getMessage("ImPro.Error"),
		    JOptionPane.ERROR_MESSAGE);
	}
    }

    /**
     * Generates the field that will allow to choose values of a specific diffraction diagram strip
     * 
     * @param index the strip assiociated index
     * @return a {@link StateFocusNumberTextField}
     */
    protected StateFocusNumberTextField generateValueField(int index) {
	StateFocusNumberTextField field = new StateFocusNumberTextField(true, true, true, messageManager);
	field.setColumns(5);
	field.setNoValueText("");
	field.clear();
	// Default value scales with the index: field 2 starts at 0.002.
	field.setNumberValue(Double.toString(0.001 * index));
	field.getDocument().addDocumentListener(this);
	field.addActionListener(this);
	// The name doubles as this field's properties key.
	field.setName(paramName + "_" + index);
	field.setBorder(
		new TitledBorder(field.getBorder(), NumberUtils.subscriptToString(paramDisplayName, index), TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION, GUIUtilities.DESCRITPION_FONT));
	return field;
    }

    /**
     * Whether the given field can set an acceptable numeric value
     * 
     * @param field The field to check
     * @return A <code>boolean</code>: <code>true</code> if the given field represents an acceptable value
     */
    protected boolean isValid(StateFocusNumberTextField field) {
	// Any text that doesn't parse as a double, including empty text or the literal "NaN", is
	// invalid and puts the field into its error state.
	boolean valid = !Double.isNaN(getDouble(field));
	if (!valid) {
	    field.setErrorText(field.getText());
	    field.setError();
	}
	return valid;
    }

    /**
     * Returns the value of given field
     * 
     * @param field The field to deal with
     * @return A <code>double</code>: the value of given field
     */
    protected double getDouble(StateFocusNumberTextField field) {
	double result;
	try {
	    // Any parse failure, including null text, becomes NaN; "1e-3" gives 0.001 and "abc" gives
	    // NaN.
	    result = Double.parseDouble(field.getText());
	} catch (Exception e) {
	    result = Double.NaN;
	}
	return result;
    }

    /**
     * Returns this panel values
     * 
     * @return A <code>double[]</code>
     */
    protected double[] getValues() {
	// Values follow component order, which is strip index order, so values[0] belongs to
	// paramName_1.
	Component[] components = valuePanel.getComponents();
	double[] values = new double[components.length];
	int index = 0;
	for (Component comp : components) {
	    values[index++] = getDouble((StateFocusNumberTextField) comp);
	}
	return values;
    }

    /**
     * Applies this panel properties
     * 
     * @param silently Whether to apply silently. If not silent application, some information, like {@link #changed},
     *            will be actualized, so <code>false</code> is recommended for non automatic application.
     */
    protected void apply(boolean silently) {
	// Without a highlighter nothing happens and changed is left as it is.
	AbstractDiffractionDiagramHighlighter highlighter = getHighlighter();
	if (highlighter != null) {
	    // Unparseable fields reach the highlighter as NaN; callers that validate first avoid this.
	    highlighter.highlight(getValues(), getDouble(marginField));
	    if (!silently) {
		// The fields are rewritten from what the highlighter now holds rather than from what was
		// typed.
		update(highlighter.getValues(), highlighter.getValueMargin());
		// Cleared only after update has rewritten the fields, so the flag reflects the state just
		// applied.
		changed = false;
	    }
	}
    }

    /**
     * Returns the concerned {@link AbstractDiffractionDiagramHighlighter}
     * 
     * @return an {@link AbstractDiffractionDiagramHighlighter}
     */
    protected AbstractDiffractionDiagramHighlighter getHighlighter() {
	AbstractDiffractionDiagramHighlighter highlighter = null;
	ProcessorManager processorManager = getProcessorManager();
	if (processorManager != null) {
	    // The highlighter is looked up by tool class, Q or 2Theta depending on the mode chosen at
	    // construction.
	    if (q) {
		highlighter = (QDiffractionDiagramHighlighter) processorManager.getProcessor(QDiffraction.class);
	    } else {
		highlighter = (TwoThetaDiffractionDiagramHighlighter) processorManager.getProcessor(TwoThetaDiffraction.class);
	    }
	}
	return highlighter;
    }

    /**
     * Updates this panel values according to given data
     * 
     * @param values The values to take into account
     * @param delta The margin to apply to values
     */
    protected void update(double[] values, double delta) {
	if (values != null) {
	    // The strip counter is brought in line with the number of values held by the highlighter
	    // before the fields are filled by position.
	    if (stripCounter.getValue() != values.length) {
		stripCounter.setNumberValue(values.length);
	    }
	    for (int i = 0; i < values.length; i++) {
		StateFocusNumberTextField field = (StateFocusNumberTextField) valuePanel.getComponent(i);
		field.setNumberValue(getText(values[i]));
	    }
	    marginField.setNumberValue(getText(delta));
	}
    }

    /**
     * Returns the textual representation of a double value
     * 
     * @param val The double value
     * @return A {@link String}
     */
    protected String getText(double val) {
	String text;
	try {
	    // Five decimals are used when the formatter succeeds; blank output or an exception falls
	    // back to Double.toString.
	    text = Format.format("%.5f", val);
	    if (text.trim().isEmpty()) {
		text = Double.toString(val);
	    }
	} catch (Exception e) {
	    text = Double.toString(val);
	}
	return text;
    }

    /**
     * Whether this panel non applied properties were changed
     * 
     * @return A <code>boolean</code>
     */
    protected boolean changed() {
	return changed;
    }

    /**
     * Adds the highlighter to, or removes it from, the concerned masked image viewer, according to the visibility
     * check box and whether this panel is displayed
     */
    protected void updatedVisibility() {
	AbstractDiffractionDiagramHighlighter highlighter = getHighlighter();
	if (highlighter != null) {
	    IRoiImageViewer viewer = highlighter.getMaskedImageViewer();
	    if (viewer instanceof ImProImageViewer) {
		// The highlighter is drawn only while both conditions hold, so hiding the panel or
		// unchecking the box removes it from the viewer.
		if (visibleCheckBox.isSelected() && isDisplayed()) {
		    ((ImProImageViewer) viewer).addPixelHighlighter(highlighter);
		} else {
		    ((ImProImageViewer) viewer).removePixelHighlighter(highlighter);
		}
	    }
	}
    }

    @Override
    public void setDisplayed(boolean displayed) {
	super.setDisplayed(displayed);
	// The first display pushes the initial values and clears changed, which lets autoApply work
	// from then on.
	if (displayed && !displayedOnce) {
	    displayedOnce = true;
	    apply();
	}
	// Runs on every display change so that hiding the panel removes the highlighter.
	updatedVisibility();
    }

    @Override
    public void cancel() {
	// Reverts the fields to the values the highlighter currently holds; with no highlighter, or
	// null or empty values, the fields keep their edits.
	AbstractDiffractionDiagramHighlighter highlighter = getHighlighter();
	if (highlighter != null) {
	    double[] values = highlighter.getValues();
	    if (values != null) {
		int count = values.length;
		if (count > 0) {
		    double margin = highlighter.getValueMargin();
		    stripCounter.setValue(count, true, false);
		    // The fields are rebuilt to exactly count entries before filling, so values[i++] stays
		    // within bounds.
		    updateValueFieldsCount();
		    int i = 0;
		    for (Component comp : valuePanel.getComponents()) {
			StateFocusNumberTextField field = (StateFocusNumberTextField) comp;
			field.setNumberValue(getText(values[i++]));
		    }
		    marginField.setNumberValue(getText(margin));
		    // Re-pushes the restored values and clears changed.
		    apply();
		}
	    }
	}
    }

    @Override
    public Icon getIcon() {
	return ICON;
    }

    @Override
    public String getTitle() {
	return title;
    }

    @Override
    public boolean isScrollPaneUseFul() {
	// The panel manages its own value scroll pane.
	return false;
    }

    @Override
    public void addMediator(Mediator<?> mediator) {
	// do nothing
    }

    @Override
    public void removeMediator(Mediator<?> mediator) {
	// do nothing
    }

    @Override
    public void acquisitionDataChanged(AcquisitionDataEvent event) {
	// Each mode watches its own list of acquisition properties.
	String[] properties = q ? QDiffractionDiagramHighlighter.PROPERTIES_TO_CHECK
		: TwoThetaDiffractionDiagramHighlighter.DEFAULT_PROPERTIES_TO_CHECK;
	// Only changes to the watched properties trigger a silent reapply.
	if (FusionUtils.acquisitionDataChanged(event, properties)) {
	    autoApply();
	}
    }

    @Override
    public void setAcquisitionDataManager(IAcquisitionDataManager acquisitionDataManager) {
	// Moves this listener from the old manager to the new one; passing the same manager does
	// nothing, and null only detaches.
	if (this.acquisitionDataManager != acquisitionDataManager) {
	    if (this.acquisitionDataManager != null) {
		this.acquisitionDataManager.removeAcquisitionDataListener(this);
	    }
	    this.acquisitionDataManager = acquisitionDataManager;
	    if (acquisitionDataManager != null) {
		acquisitionDataManager.addAcquisitionDataListener(this);
	    }
	}
    }

    @Override
    public int[] getPositions() {
	return positions;
    }

    @Override
    public void setPositionAt(int shapeIndex, int position) {
	// do nothing
    }

    @Override
    public void setPositions(int... positions) {
	// The array is stored as given, and a silent reapply follows.
	this.positions = positions;
	autoApply();
    }

    /**
     * Calls {@link #apply(boolean)} with the argument set to <code>true</code>, except if {@link #changed()} is
     * <code>true</code>. The current {@link #changed} value is left untouched.
     */
    protected void autoApply() {
	// Skipped while edits are pending, so automatic triggers never push unconfirmed input;
	// apply(true) leaves both the fields and changed untouched.
	if (!changed()) {
	    apply(true);
	}
    }

    @Override
    public void valueChange(WheelSwitchEvent evt) {
	// Only events from this panel's own strip counter are handled.
	if ((evt != null) && (evt.getSource() == stripCounter)) {
	    // Set before the rebuild, whose apply clears it again if every field is valid.
	    changed = true;
	    updateValueFieldsCount();
	}
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
	// Each text change in a value or margin field marks the panel as having pending edits.
	changed = true;
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
	changed = true;
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
	changed = true;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
	if (e != null) {
	    // The check box only toggles visibility; Enter in a value or margin field validates with a
	    // dialog and applies only on success.
	    if (e.getSource() == visibleCheckBox) {
		updatedVisibility();
	    } else if ((e.getSource() instanceof StateFocusNumberTextField) && validatePanel()) {
		apply();
	    }
	}
    }

    /**
     * A {@link Properties} implementation that keeps the adding order
     */
    protected class OrderedProperties extends Properties {

	private static final long serialVersionUID = -97034845487338410L;

	/**
	 * Key list in insertion order; each put appends its key, and remove drops the first matching
	 * entry. saveProperties sets each key once, so this list holds no repeats.
	 */
	protected final List<Object> propNames = new ArrayList<Object>();

	public OrderedProperties() {
	    super();
	}

	@Override
	public synchronized Object put(Object key, Object value) {
	    // Records the key before delegating, so keys() can return it in the order it was added.
	    propNames.add(key);
	    return super.put(key, value);
	}

	@Override
	public synchronized Object remove(Object key) {
	    propNames.remove(key);
	    return super.remove(key);
	}

	@Override
	public synchronized Enumeration<Object> keys() {
	    // Enumerates keys in insertion order instead of the hashtable's own order.
	    return Collections.enumeration(propNames);
	}
    }
}
