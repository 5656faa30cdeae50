/*
 * Builds a Swing panel that turns intensity normalization on or off, shows exposure time and
 * shutter close delay read from an acquisition data manager, lets the user pick a
 * spinner-controlled number of intensity monitors, and takes a numeric factor. The constructor
 * creates the widgets, then refreshIntensityMonitorPanel builds one row per monitor, and
 * refreshValues fills those rows' combos from the manager. Three collections hold the rows in
 * step: the combo list, the gain label list and imMap, which pairs each combo with its show
 * button. Manager events and position changes refresh the read-only fields. The panel's own
 * actionPerformed handles the checkbox, the combos and the show buttons.
 */
package fr.ixsario.fusion.image.view.panel;

import fr.ixsario.cdma.box.event.AcquisitionDataEvent;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.target.IAcquisitionDataTarget;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.IPositionTarget;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.dialog.IntensityMonitorDialog;
import fr.ixsario.fusion.util.FusionUtils;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.fusion.view.component.ReversableNumberTextField;
import fr.ixsario.fusion.view.component.StateFocusNumberTextField;
import fr.ixsario.lib.project.Format;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.awt.WindowUtils;
import fr.ixsario.lib.project.map.BiDirectionnalMap;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Acts as the acquisition data listener and position target for the fields it displays. It is also
 * the shared ActionListener for every checkbox, combo and show button it creates.
 */
public class NormalizationPanel extends JPanel implements
		IAcquisitionDataTarget, IPositionTarget, ActionListener {

	private static final long serialVersionUID = 5598265053307275053L;

	/**
	 * Placeholder that is the first item of every monitor combo. updateGain, updateIMButton,
	 * updateAllIMButton and getSelectedIntensityMonitors all treat it as "no monitor chosen".
	 */
	protected static final String DEFAULT_MI = "------";
	protected static final int TEXTFIELD_COLUMNS = 10;
	/**
	 * printf-style scientific pattern with two decimals, used only for the gain label text; the
	 * tooltip shows the raw double.
	 */
	protected static final String GAIN_FORMAT = "%3.2e";
	protected static final Insets DEFAULT_INSETS = new Insets(0, 5, 5, 5);
	/**
	 * Property names passed to FusionUtils.acquisitionDataChanged; only events touching these lead
	 * acquisitionDataChanged to refresh the panel.
	 */
	protected static final String[] PROPERTIES_TO_CHECK = new String[] {
			"MiList",
			"ExposureTime",
			"ShutterCloseDelay" };

	protected final MessageManager messageManager;

	/**
	 * Row-indexed: entry i of this list and of intensityMonitorGainList belong to the same row,
	 * which updateGain(int) and refreshComboOldSelection rely on.
	 */
	protected final List<JComboBox<String>> intensityMonitorComboList;
	protected final List<JLabel> intensityMonitorGainList;
	/**
	 * Lets actionPerformed go from a clicked button back to its combo via getKey, and from a combo
	 * to its button via get.
	 */
	protected final BiDirectionnalMap<JComboBox<String>, JButton> imMap;

	/**
	 * Null means no data source; updateGain, refreshValues and updateExposureTime each check for
	 * null before reading from it.
	 */
	protected IAcquisitionDataManager acquisitionDataManager;

	protected JCheckBox normalizationCheckBox;
	protected JLabel exposureTimeLabel;
	protected StateFocusNumberTextField exposureTimeField;
	protected JLabel shutterCloseDelayLabel;
	protected StateFocusNumberTextField shutterCloseDelayField;
	protected JLabel intensityMonitorCountLabel;
	protected JSpinner intensityMonitorCountSpinner;

	protected IntensityMonitorDialog intensityMonitorDialog;

	protected JPanel intensityMonitorPanel;
	protected JLabel factorLabel;
	protected ReversableNumberTextField factorField;

	/**
	 * Null until setPositions is called; passed as-is to FusionUtils.updatePositionDependentField.
	 */
	protected int[] positions;

	/**
	 * Order matters: initComponents must run before refreshIntensityMonitorPanel, which reads the
	 * spinner value, the checkbox state and the monitor panel. addComponents comes last, so the
	 * panel it adds already holds its first row. Because the manager is still null here, the
	 * nested refreshValues clears the exposure and shutter fields.
	 */
	public NormalizationPanel(MessageManager messageManager) {
		super(new GridBagLayout());
		this.messageManager = messageManager;
		acquisitionDataManager = null;
		intensityMonitorComboList = new ArrayList<JComboBox<String>>();
		intensityMonitorGainList = new ArrayList<JLabel>();
		imMap = new BiDirectionnalMap<JComboBox<String>, JButton>();
		intensityMonitorDialog = null;
		initBorder();
		initComponents();
		refreshIntensityMonitorPanel();
		addComponents();
	}

	protected void initBorder() {
		setBorder(new CompoundBorder(new TitledBorder(new LineBorder(
				Color.BLUE, 2), messageManager
				.getMessage("ImPro.View.Edit.CircleGathering.Normalization"),
				TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION,
				GUIUtilities.TITLE_FONT), new EmptyBorder(0, 4, 4, 4)));
	}

	/**
	 * Creates every widget except the per-monitor rows. The two measurement fields are read-only
	 * with precision 2, and the factor field is the only editable number field.
	 */
	protected void initComponents() {
		normalizationCheckBox = new JCheckBox(
				messageManager
						.getMessage("ImPro.View.Edit.CircleGathering.Normalization.Apply"));
		normalizationCheckBox.setFont(GUIUtilities.DEFAULT_FONT_BOLD);
		// Routes checkbox clicks to actionPerformed, which enables or disables every normalization
		// input.
		normalizationCheckBox.addActionListener(this);
		String titleSeparatorKey = "ImPro.Data.Meta.Title.Separator";
		exposureTimeLabel = GUIUtilities
				.createNameLabel(
						messageManager,
						"fr.ixsario.fusion.view.data.meta.ExposureTime",
						titleSeparatorKey, JLabel.RIGHT);
		exposureTimeField = generateNumberTextField(false, 2);
		shutterCloseDelayLabel = GUIUtilities
				.createNameLabel(
						messageManager,
						"fr.ixsario.fusion.view.data.meta.ShutterCloseDelay",
						titleSeparatorKey, JLabel.RIGHT);
		shutterCloseDelayField = generateNumberTextField(false, 2);
		intensityMonitorCountLabel = GUIUtilities.createNameLabel(
				messageManager
						.getMessage("ImPro.Data.Meta.IntensityMonitor.Count"),
				JLabel.RIGHT);
		intensityMonitorCountSpinner = new JSpinner();
		// Each spinner change rebuilds the monitor rows through SpinnerActionListener.
		intensityMonitorCountSpinner
				.addChangeListener(new SpinnerActionListener());
		// Limits the monitor count to 1 through 99, so the panel starts with a single row and
		// never has zero rows.
		SpinnerNumberModel model = new SpinnerNumberModel();
		model.setMaximum(99);
		model.setMinimum(1);
		model.setValue(1);
		model.setStepSize(1);
		intensityMonitorCountSpinner.setModel(model);
		factorLabel = GUIUtilities.createNameLabel(
				messageManager.getMessage("ImPro.View.Edit.CircleGathering.Factor"),
				JLabel.RIGHT);
		factorField = generateReversableNumberTextField(true);
		// Default factor of 1.0, which getAppliedFactor returns unless the user edits it.
		factorField.setNumberValue("1.0");
		intensityMonitorPanel = new JPanel(new GridBagLayout());
	}

	/**
	 * Lays out six grid rows: checkbox, separator, exposure time, shutter delay, then the monitor
	 * count and factor together, then the monitor panel. Every cell uses DEFAULT_INSETS.
	 */
	protected void addComponents() {
		GridBagConstraints normalizationCheckBoxConstraints = new GridBagConstraints();
		normalizationCheckBoxConstraints.fill = GridBagConstraints.HORIZONTAL;
		normalizationCheckBoxConstraints.gridx = 0;
		normalizationCheckBoxConstraints.gridy = 0;
		normalizationCheckBoxConstraints.weightx = 1;
		normalizationCheckBoxConstraints.weighty = 0;
		normalizationCheckBoxConstraints.gridwidth = GridBagConstraints.REMAINDER;
		normalizationCheckBoxConstraints.insets = DEFAULT_INSETS;
		add(normalizationCheckBox, normalizationCheckBoxConstraints);

		GridBagConstraints separatorConstraints = new GridBagConstraints();
		separatorConstraints.fill = GridBagConstraints.HORIZONTAL;
		separatorConstraints.gridx = 0;
		separatorConstraints.gridy = 1;
		separatorConstraints.weightx = 1;
		separatorConstraints.weighty = 0;
		separatorConstraints.gridwidth = GridBagConstraints.REMAINDER;
		separatorConstraints.insets = DEFAULT_INSETS;
		add(new JSeparator(), separatorConstraints);

		GridBagConstraints exposureTimeLabelConstraints = new GridBagConstraints();
		exposureTimeLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
		exposureTimeLabelConstraints.gridx = 0;
		exposureTimeLabelConstraints.gridy = 2;
		exposureTimeLabelConstraints.weightx = 0;
		exposureTimeLabelConstraints.weighty = 0;
		exposureTimeLabelConstraints.insets = DEFAULT_INSETS;
		add(exposureTimeLabel, exposureTimeLabelConstraints);

		GridBagConstraints exposureTimeFieldConstraints = new GridBagConstraints();
		exposureTimeFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
		exposureTimeFieldConstraints.gridx = 1;
		exposureTimeFieldConstraints.gridy = 2;
		exposureTimeFieldConstraints.weightx = 1;
		exposureTimeFieldConstraints.weighty = 0;
		exposureTimeFieldConstraints.gridwidth = GridBagConstraints.REMAINDER;
		exposureTimeFieldConstraints.insets = DEFAULT_INSETS;
		add(exposureTimeField, exposureTimeFieldConstraints);

		GridBagConstraints shutterCloseDelayLabelConstraints = new GridBagConstraints();
		shutterCloseDelayLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
		shutterCloseDelayLabelConstraints.gridx = 0;
		shutterCloseDelayLabelConstraints.gridy = 3;
		shutterCloseDelayLabelConstraints.weightx = 0;
		shutterCloseDelayLabelConstraints.weighty = 0;
		shutterCloseDelayLabelConstraints.insets = DEFAULT_INSETS;
		add(shutterCloseDelayLabel, shutterCloseDelayLabelConstraints);

		GridBagConstraints shutterCloseDelayFieldConstraints = new GridBagConstraints();
		shutterCloseDelayFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
		shutterCloseDelayFieldConstraints.gridx = 1;
		shutterCloseDelayFieldConstraints.gridy = 3;
		shutterCloseDelayFieldConstraints.weightx = 1;
		shutterCloseDelayFieldConstraints.weighty = 0;
		shutterCloseDelayFieldConstraints.gridwidth = GridBagConstraints.REMAINDER;
		shutterCloseDelayFieldConstraints.insets = DEFAULT_INSETS;
		add(shutterCloseDelayField, shutterCloseDelayFieldConstraints);

		GridBagConstraints intensityMonitorCountLabelConstraints = new GridBagConstraints();
		intensityMonitorCountLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
		intensityMonitorCountLabelConstraints.gridx = 0;
		intensityMonitorCountLabelConstraints.gridy = 4;
		intensityMonitorCountLabelConstraints.weightx = 0;
		intensityMonitorCountLabelConstraints.weighty = 0;
		intensityMonitorCountLabelConstraints.insets = DEFAULT_INSETS;
		add(intensityMonitorCountLabel, intensityMonitorCountLabelConstraints);

		GridBagConstraints intensityMonitorCountSpinnerConstraints = new GridBagConstraints();
		intensityMonitorCountSpinnerConstraints.fill = GridBagConstraints.HORIZONTAL;
		intensityMonitorCountSpinnerConstraints.gridx = 1;
		intensityMonitorCountSpinnerConstraints.gridy = 4;
		intensityMonitorCountSpinnerConstraints.weightx = 0;
		intensityMonitorCountSpinnerConstraints.weighty = 0;
		intensityMonitorCountSpinnerConstraints.insets = DEFAULT_INSETS;
		add(intensityMonitorCountSpinner,
				intensityMonitorCountSpinnerConstraints);

		// The factor label and field sit in columns 2 and 3 of the same row as the count spinner,
		// and the field takes the remaining width.
		GridBagConstraints factorLabelConstraints = new GridBagConstraints();
		factorLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
		factorLabelConstraints.gridx = 2;
		factorLabelConstraints.gridy = 4;
		factorLabelConstraints.weightx = 0;
		factorLabelConstraints.weighty = 0;
		factorLabelConstraints.insets = DEFAULT_INSETS;
		add(factorLabel, factorLabelConstraints);

		GridBagConstraints factorFieldConstraints = new GridBagConstraints();
		factorFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
		factorFieldConstraints.gridx = 3;
		factorFieldConstraints.gridy = 4;
		factorFieldConstraints.weightx = 1;
		factorFieldConstraints.weighty = 0;
		factorFieldConstraints.gridwidth = GridBagConstraints.REMAINDER;
		factorFieldConstraints.insets = DEFAULT_INSETS;
		add(factorField, factorFieldConstraints);

		GridBagConstraints intensityMonitorPanelConstraints = new GridBagConstraints();
		intensityMonitorPanelConstraints.fill = GridBagConstraints.BOTH;
		intensityMonitorPanelConstraints.gridx = 0;
		intensityMonitorPanelConstraints.gridy = 5;
		intensityMonitorPanelConstraints.weightx = 1;
		intensityMonitorPanelConstraints.weighty = 0;
		intensityMonitorPanelConstraints.gridwidth = GridBagConstraints.REMAINDER;
		intensityMonitorPanelConstraints.insets = DEFAULT_INSETS;
		// weighty 0 keeps the monitor panel at its preferred height, and it grows only when rows
		// are added.
		add(intensityMonitorPanel, intensityMonitorPanelConstraints);
	}

	/**
	 * Repopulates every combo from the manager. The panel is removed as action listener while
	 * items are removed and added, so the selection changes this causes do not reach
	 * actionPerformed; it is re-added afterwards. Item listeners stay attached, so gain labels
	 * still follow the selection. After removeAllItems, the first item added (DEFAULT_MI) becomes
	 * selected in a default combo model, so each combo ends on the placeholder.
	 */
	protected void refreshValues() {
		for (JComboBox<String> combo : imMap.keySet()) {
			combo.removeActionListener(this);
			combo.removeAllItems();
			combo.addItem(DEFAULT_MI);
		}
		if (acquisitionDataManager == null) {
			setNoValue();
		} else {
			// Exposure time depends on positions as well, so it goes through updateExposureTime
			// and not setFieldValue.
			updateExposureTime();
			setFieldValue(shutterCloseDelayField,
					acquisitionDataManager.getShutterCloseDelay());
			String[] miList = acquisitionDataManager.getIntensityMonitorList();
			// A null list leaves DEFAULT_MI as the only choice in each combo.
			if (miList != null) {
				for (JComboBox<String> combo : imMap.keySet()) {
					for (String mi : miList) {
						combo.addItem(mi);
					}
				}
			}
		}
		for (JComboBox<String> combo : imMap.keySet()) {
			combo.addActionListener(this);
		}
		// One pass that re-syncs button enablement, because the action events that would normally
		// do it were suppressed above.
		updateAllIMButton();
	}

	protected void setNoValue() {
		exposureTimeField.clear();
		shutterCloseDelayField.clear();
	}

	/**
	 * Discards all rows and recreates them, so old selections are kept by index first and
	 * reapplied after refreshValues has filled the new combos. For example, going from 2 to 3 rows
	 * restores rows 0 and 1 and leaves row 2 on the placeholder. Going from 3 to 2 drops row 2's
	 * choice.
	 */
	protected void refreshIntensityMonitorPanel() {
		// Before removing combo selection, save selected mi list
		int[] selectedIndexArray = null;
		if (!intensityMonitorComboList.isEmpty()) {
			selectedIndexArray = new int[intensityMonitorComboList.size()];
			for (int i = 0; i < intensityMonitorComboList.size(); i++) {
				selectedIndexArray[i] = intensityMonitorComboList.get(i)
						.getSelectedIndex();
			}
		}

		intensityMonitorPanel.removeAll();
		intensityMonitorComboList.clear();
		intensityMonitorGainList.clear();
		imMap.clear();
		// Creates one row per spinner value, labelled from 1, so a count of 3 gives rows numbered
		// 1, 2 and 3 at grid rows 0 to 2.
		for (int y = 0; y < ((Integer) intensityMonitorCountSpinner.getValue())
				.intValue(); y++) {
			// Label intensity monitor N°
			JLabel intensityMonitorLabel = GUIUtilities.createNameLabel(
					String.format(
							messageManager
									.getMessage("ImPro.Data.Meta.IntensityMonitor"),
							y + 1), JLabel.RIGHT);
			intensityMonitorLabel.setFont(GUIUtilities.TITLE_FONT);
			GridBagConstraints intensityMonitorLabelConstraints = new GridBagConstraints();
			intensityMonitorLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
			intensityMonitorLabelConstraints.gridx = 0;
			intensityMonitorLabelConstraints.gridy = y;
			intensityMonitorLabelConstraints.weightx = 0;
			intensityMonitorLabelConstraints.weighty = 0;
			intensityMonitorLabelConstraints.insets = DEFAULT_INSETS;
			intensityMonitorPanel.add(intensityMonitorLabel,
					intensityMonitorLabelConstraints);
			// Label intensity monitor gain
			JLabel intensityMonitorGainLabel = GUIUtilities
					.createNameLabel(
							messageManager
									.getMessage("ImPro.Data.Meta.IntensityMonitor.Gain.Text"));
			intensityMonitorGainLabel.setFont(GUIUtilities.DESCRITPION_FONT);
			intensityMonitorGainList.add(intensityMonitorGainLabel);
			// Combo box intensity monitor
			final JComboBox<String> intensityMonitorComboBox = new JComboBox<String>();
			intensityMonitorComboBox.setFont(GUIUtilities.DEFAULT_FONT_BOLD);
			intensityMonitorComboBox.addItem(DEFAULT_MI);
			GridBagConstraints intensityMonitorComboFieldConstraints = new GridBagConstraints();
			intensityMonitorComboFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
			intensityMonitorComboFieldConstraints.gridx = 1;
			intensityMonitorComboFieldConstraints.gridy = y;
			intensityMonitorComboFieldConstraints.weightx = 1;
			intensityMonitorComboFieldConstraints.weighty = 0;
			intensityMonitorComboFieldConstraints.insets = DEFAULT_INSETS;
			intensityMonitorPanel.add(intensityMonitorComboBox,
					intensityMonitorComboFieldConstraints);
			// A fresh combo holds only DEFAULT_MI, so this leaves the gain label empty.
			updateGain(intensityMonitorComboBox, intensityMonitorGainLabel);

			intensityMonitorComboBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					// Reacts only to SELECTED, so one change of selection updates the label once
					// and not again for the DESELECTED event.
					if (e != null && e.getStateChange() == ItemEvent.SELECTED) {
						updateGain(intensityMonitorComboBox,
								intensityMonitorGainLabel);
					}
				}
			});
			// Show intensity monitor button
			final JButton showIMButton = new JButton(
					ImProUtils.GUI_UTILITIES.getIcon("ImPro.View.Show"));
			showIMButton.setMargin(new Insets(0, 0, 0, 0));
			showIMButton.setToolTipText(messageManager
					.getMessage("ImPro.Data.Meta.IntensityMonitor.ShowOnly"));
			// Clicks go to actionPerformed, which finds this button in imMap.values().
			showIMButton.addActionListener(this);
			// Add components
			GridBagConstraints intensityMonitorButtonLabelConstraints = new GridBagConstraints();
			intensityMonitorButtonLabelConstraints.fill = GridBagConstraints.NONE;
			intensityMonitorButtonLabelConstraints.gridx = 2;
			intensityMonitorButtonLabelConstraints.gridy = y;
			intensityMonitorButtonLabelConstraints.weightx = 0;
			intensityMonitorButtonLabelConstraints.weighty = 0;
			intensityMonitorButtonLabelConstraints.insets = DEFAULT_INSETS;
			intensityMonitorPanel.add(showIMButton,
					intensityMonitorButtonLabelConstraints);

			GridBagConstraints intensityMonitorGainLabelConstraints = new GridBagConstraints();
			intensityMonitorGainLabelConstraints.fill = GridBagConstraints.NONE;
			intensityMonitorGainLabelConstraints.gridx = 3;
			intensityMonitorGainLabelConstraints.gridy = y;
			intensityMonitorGainLabelConstraints.weightx = 0;
			intensityMonitorGainLabelConstraints.weighty = 0;
			intensityMonitorGainLabelConstraints.insets = DEFAULT_INSETS;
			intensityMonitorPanel.add(intensityMonitorGainLabel,
					intensityMonitorGainLabelConstraints);

			// Added to the list at the same point as the gain label was added to its list, so both
			// lists share row indexes.
			intensityMonitorComboList.add(intensityMonitorComboBox);
			imMap.put(intensityMonitorComboBox, showIMButton);
		}
		refreshValues();
		refreshComboOldSelection(selectedIndexArray);
		// New combos and buttons start enabled, so the checkbox state has to be applied to them
		// again.
		enableNormalisationFields(normalizationCheckBox.isSelected());
		// Deferred revalidate so the layout picks up the rebuilt rows after the current event
		// finishes.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				revalidate();
			}
		});
	}

	/**
	 * Ignores indexes outside the rows, including -1.
	 */
	protected void updateGain(int index) {
		if (index > -1 && index < intensityMonitorComboList.size()) {
			updateGain(intensityMonitorComboList.get(index),
					intensityMonitorGainList.get(index));
		}
	}

	/**
	 * Shows the manager's gain for the selected monitor, and blank text with no tooltip for the
	 * placeholder or no selection. A NaN gain, whether from the manager or because none is set, is
	 * shown as 1.0. The tooltip appends the raw double, so a gain of 0.000123 gives a tooltip
	 * ending in "1.23E-4", while the label uses GAIN_FORMAT.
	 */
	protected void updateGain(JComboBox<String> comboBox, JLabel label) {
		Object item = comboBox.getSelectedItem();
		if (item == null || DEFAULT_MI.equals(item)) {
			label.setText("");
			label.setToolTipText(null);
		} else {
			StringBuilder textBuilder = new StringBuilder(messageManager
					.getMessage("ImPro.Data.Meta.IntensityMonitor.Gain.Text"));
			StringBuilder tooltipBuilder = new StringBuilder(messageManager
					.getMessage("ImPro.Data.Meta.IntensityMonitor.Gain.Tooltip"));
			double gain = acquisitionDataManager == null ? Double.NaN
					: acquisitionDataManager.getIntensityMonitorGain(String
							.valueOf(comboBox.getSelectedItem()));
			if (Double.isNaN(gain)) {
				gain = 1.0;
			}
			textBuilder.append(Format.formatValue(gain, GAIN_FORMAT));
			tooltipBuilder.append(gain);
			label.setText(textBuilder.toString());
			label.setToolTipText(tooltipBuilder.toString());
		}
	}

	/**
	 * The checkbox itself is never disabled here. Buttons are first set to the general state, then
	 * updateAllIMButton narrows them to the rows that have a real monitor selected.
	 */
	protected void enableNormalisationFields(boolean enabled) {
		exposureTimeField.setEnabled(enabled);
		shutterCloseDelayField.setEnabled(enabled);
		for (JComboBox<String> box : imMap.keySet()) {
			box.setEnabled(enabled);
		}
		for (JButton button : imMap.values()) {
			button.setEnabled(enabled);
		}
		intensityMonitorCountSpinner.setEnabled(enabled);
		factorField.setEnabled(enabled);
		updateAllIMButton();
	}

	/**
	 * A button is enabled only when its combo is enabled and shows a monitor other than the
	 * placeholder.
	 */
	protected void updateIMButton(JComboBox<String> combo) {
		JButton button = imMap.get(combo);
		if (button != null) {
			Object item = combo.getSelectedItem();
			button.setEnabled(combo.isEnabled() && item != null
					&& !DEFAULT_MI.equals(item));
		}
	}

	/**
	 * Same rule as updateIMButton, applied to every row.
	 */
	protected void updateAllIMButton() {
		for (JComboBox<String> combo : imMap.keySet()) {
			JButton button = imMap.get(combo);
			if (button != null) {
				Object item = combo.getSelectedItem();
				button.setEnabled(combo.isEnabled() && item != null
						&& !DEFAULT_MI.equals(item));
			}
		}
	}

	// Restore the previous selection of the mi combos and update their gain
	protected void refreshComboOldSelection(final int[] oldSelectionArray) {
		// Null when the panel had no rows before. The loop stops at the shorter of the row count
		// and the saved array. A saved -1 clears that combo's selection.
		if (oldSelectionArray != null) {
			for (int i = 0; i < intensityMonitorComboList.size()
					&& i < oldSelectionArray.length; i++) {
				intensityMonitorComboList.get(i).setSelectedIndex(
						oldSelectionArray[i]);
				// Updated explicitly because re-selecting the index that is already selected fires
				// no SELECTED event.
				updateGain(i);
			}
		}
	}

	protected void setFieldValue(StateFocusNumberTextField field, double value) {
		// NaN from the manager puts the field in its error state instead of showing a number.
		if (Double.isNaN(value)) {
			field.setError();
		} else {
			// Uses the format preferred for this field.
			field.setNumberValue(FusionUtils.formatNumber(value,
					FusionUtils.getPreferredFormat(field), true));
		}
	}

	/**
	 * Factor field: white number background, unlike the read-only fields, which take the panel
	 * background.
	 */
	protected ReversableNumberTextField generateReversableNumberTextField(
			final boolean editable) {
		ReversableNumberTextField textField = new ReversableNumberTextField(
				true, false, messageManager);
		textField.setEditable(editable);
		textField.setColumns(TEXTFIELD_COLUMNS);
		textField.setNumberBackground(Color.WHITE);
		return textField;
	}

	protected StateFocusNumberTextField generateNumberTextField(
			final boolean editable, int precision) {
		StateFocusNumberTextField textField = new StateFocusNumberTextField(
				true, false, precision, messageManager);
		textField.setEditable(editable);
		textField.setColumns(TEXTFIELD_COLUMNS);
		textField.setNumberBackground(getBackground());
		return textField;
	}

	/**
	 * Created lazily on first use, owned by the window that contains this panel, and reused
	 * afterwards, so repeated show clicks update one dialog.
	 */
	protected IntensityMonitorDialog getIntensityMonitorDialog() {
		if (intensityMonitorDialog == null) {
			intensityMonitorDialog = new IntensityMonitorDialog(
					WindowUtils.getWindowForComponent(this), messageManager,
					false);
		}
		return intensityMonitorDialog;
	}

	public String[] getSelectedIntensityMonitors() {
		// Sized to the current number of rows.
		String[] mis = new String[intensityMonitorComboList.size()];
		int i = 0;
		for (JComboBox<String> miSelector : intensityMonitorComboList) {
			String mi = (String) miSelector.getSelectedItem();
			// The result has one entry per row, in row order, with null where the row is on
			// DEFAULT_MI or has no selection.
			mis[i++] = (mi != null) && !mi.equals(NormalizationPanel.DEFAULT_MI) ? mi : null;
		}
		return mis;
	}

	/**
	 * On a parse success, the typed text is committed to the field. On failure, the field's cancel
	 * is called and its text is parsed again. If that also fails the result is NaN, so callers may
	 * receive NaN.
	 */
	public float getAppliedFactor() {
		float factor;
		try {
			factor = Float.parseFloat(factorField.getText());
			factorField.setNumberValue(factorField.getText());
		} catch (Exception e) {
			factorField.cancel();
			try {
				factor = Float.parseFloat(factorField.getText());
			} catch (Exception e2) {
				factor = Float.NaN;
			}
		}
		return factor;
	}

	public void setAppliedFactor(float factor) {
		factorField.setNumberValue(String.valueOf(factor));
	}

	public boolean isNormalized() {
		return normalizationCheckBox.isSelected();
	}

	/**
	 * The factor is only checked while normalization is on. A non-numeric factor marks the field
	 * as an error and makes the result false.
	 */
	public boolean validatePanel() {
		boolean valid = true;
		if (isNormalized()) {
			try {
				Float.parseFloat(factorField.getText());
			} catch (Exception e) {
				factorField.setError();
				valid = false;
			}
		}
		return valid;
	}

	/**
	 * Delegates to the factor field's own cancel.
	 */
	public void cancel() {
		factorField.cancel();
	}

	public void acquisitionDataChanged(AcquisitionDataEvent event) {
		// Ignores events from any manager other than the current one and events that touch none of
		// PROPERTIES_TO_CHECK.
		if (event != null
				&& event.getSource() == acquisitionDataManager
				&& FusionUtils
						.acquisitionDataChanged(event, PROPERTIES_TO_CHECK)) {
			refreshValues();
		}
	}

	@Override
	public void setAcquisitionDataManager(
			IAcquisitionDataManager acquisitionDataManager) {
		// Does nothing when the same manager is set again. Otherwise the panel detaches from the
		// old manager, refreshes from the new one (or clears fields for null), and only then
		// listens to the new one.
		if (!ObjectUtils.sameObject(acquisitionDataManager,
				this.acquisitionDataManager)) {
			if (this.acquisitionDataManager != null) {
				this.acquisitionDataManager.removeAcquisitionDataListener(this);
			}
			this.acquisitionDataManager = acquisitionDataManager;
			refreshValues();
			if (this.acquisitionDataManager != null) {
				this.acquisitionDataManager.addAcquisitionDataListener(this);
			}
		}
	}

	public int[] getPositions() {
		return positions;
	}

	/**
	 * Single positions are ignored; only setPositions affects the display.
	 */
	public void setPositionAt(int shapeIndex, int position) {}

	/**
	 * Only exposure time depends on positions, so it is the only field refreshed here.
	 */
	public void setPositions(int... positions) {
		if (!ObjectUtils.sameObject(positions, this.positions)) {
			this.positions = positions;
			updateExposureTime();
		}
	}

	public void addMediator(Mediator<?> mediator) {
		// Nothing to do
	}

	public void removeMediator(Mediator<?> mediator) {
		// Nothing to do
	}

	/**
	 * Passes null exposure when there is no manager, together with the current positions, to the
	 * shared helper that fills the field.
	 */
	protected void updateExposureTime() {
		Object exposure = acquisitionDataManager == null ? null
				: acquisitionDataManager.getExposureTime();
		FusionUtils.updatePositionDependentField(exposureTimeField, exposure,
				positions, false);
	}

	/**
	 * Three sources are handled. The checkbox toggles all inputs. A combo re-evaluates only its
	 * own button. A show button looks up its combo, fetches that monitor's historised intensities
	 * and hands them to the dialog. Nothing is shown without a manager.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e != null) {
			if (e.getSource() == normalizationCheckBox) {
				enableNormalisationFields(isNormalized());
			} else if (e.getSource() instanceof JComboBox<?>) {
				for (JComboBox<String> combo : imMap.keySet()) {
					if (combo.equals(e.getSource())) {
						updateIMButton(combo);
					}
				}
			} else if (e.getSource() instanceof JButton) {
				for (JButton button : imMap.values()) {
					if (button.equals(e.getSource())
							&& imMap.getKey(button) != null) {
						String mi = (String) imMap.getKey(button)
								.getSelectedItem();
						double[] values = null;
						if (acquisitionDataManager != null) {
							values = acquisitionDataManager
									.getIntensityHistorised(mi);
							getIntensityMonitorDialog().displayMonitorData(mi,
									values, true);
							// Size and position are set only when the dialog is hidden, so an open
							// dialog keeps the user's size and place while its data changes.
							if (!getIntensityMonitorDialog().isVisible()) {
								getIntensityMonitorDialog().setSize(
										getIntensityMonitorDialog()
												.getPreferredSize());
								getIntensityMonitorDialog()
										.setLocationRelativeTo(
												getIntensityMonitorDialog()
														.getOwner());
								getIntensityMonitorDialog().setVisible(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the monitor rows on each spinner change, keeping the earlier rows' selections by
	 * index, then re-syncs the button states.
	 */
	protected class SpinnerActionListener implements ChangeListener {
		@Override
		public void stateChanged(ChangeEvent e) {
			refreshIntensityMonitorPanel();
			updateAllIMButton();
		}
	}

}
