/*
 * Collects a psi step and an output file path, then hands both to the
 * Polar2ThetaPsiExportProcessor registered for Polar2ThetaPsiExport. The constructor builds the
 * widgets, and actionPerformed fills the path from a file chooser or inserts tag tokens at the
 * caret. validatePanel checks the inputs and rewrites the step in place, so apply sends whatever
 * value validation left in the switch. apply normalises path separators, calls the processor, and
 * reports a NumericalComputingException through the application logger and an error dialog.
 */
package fr.ixsario.fusion.image.view.panel;

import fr.ixsario.comete.swing.WheelSwitch;
import fr.ixsario.comete.swing.util.CometeUtils;
import fr.ixsario.fusion.image.manager.ProcessorManager;
import fr.ixsario.fusion.image.plugin.image.Polar2ThetaPsiExport;
import fr.ixsario.fusion.image.processor.image.Polar2ThetaPsiExportProcessor;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.lib.project.file.FileUtils;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.file.ExtensionFileFilter;
import fr.ixsario.lib.project.swing.icons.DecorableIcon;
import fr.ixsario.numericalcomputing.exception.NumericalComputingException;
import fr.ixsario.numericalcomputing.tools.CalculationTools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

/**
 * One ActionListener (this panel) serves all four buttons, and actionPerformed tells them apart by
 * event source identity.
 */
public class Polar2ThetaPsiExportPanel extends ParametersPanel implements ActionListener {

    private static final long serialVersionUID = 6475317809560475663L;

    /**
     * Built once in the static initializer, so every panel instance returns the same icon object
     * from getIcon.
     */
    protected static final DecorableIcon ICON;

    /**
     * Initial value of the step switch, in the same units the processor receives.
     */
    protected static final double DEFAULT_PSI_STEP = 1d;

    static {
        ICON = ImProUtils.GUI_UTILITIES.getDecorableIcon("ImPro.View.Tree.File.Nexus", "ImPro.Image.2ThetaPsi");
        ICON.setDecorated(true);
    }

    /**
     * Used only as the logger name when an export fails in apply.
     */
    private final String applicationId;

    /**
     * Read from the message resources; the chooser filter uses it, and actionPerformed appends it
     * to chosen paths that lack it.
     */
    private final String extension;

    private final JLabel psiStepLabel;
    private final WheelSwitch psiStepSwitch;

    private final JPanel filePanel;
    private final JTextField fileField;
    private final JButton browseButton;
    private final JButton insertIndexButton;
    private final JButton insertExperimentButton;
    private final JButton insertDateButton;
    private final JFileChooser fileChooser;

    private final JPanel insertPanel;

    public Polar2ThetaPsiExportPanel(String applicationId, MessageManager messageManager) {
        super(messageManager, new GridBagLayout());
        this.applicationId = applicationId;
        extension = messageManager.getMessage("ImPro.File.Nexus.Extension");

        // Step label
        psiStepLabel = GUIUtilities.createNameLabel(messageManager.getMessage("ImPro.Operation.AzimuthalProfile.Step"),
                0);
        // Step switch
        psiStepSwitch = new WheelSwitch();
        psiStepSwitch.setFont(GUIUtilities.BIG_FONT);
        psiStepSwitch.setFormatEditable(true);
        psiStepSwitch.setNumberValue(DEFAULT_PSI_STEP);
        // A minimum of zero still lets the user enter 0, so validatePanel remains the gate before
        // export.
        psiStepSwitch.setMinValue(0d);

        // File chooser
        fileChooser = new JFileChooser(".");
        fileChooser.addChoosableFileFilter(new ExtensionFileFilter(extension, messageManager.getMessage("ImPro.File.Nexus.Description")));
        // With the accept-all filter removed, the chooser lists only files matching the configured
        // extension.
        fileChooser.setAcceptAllFileFilterUsed(false);
        // File field
        fileField = new JTextField(30);
        // All three document callbacks route to one method, so any edit, including deletion,
        // refreshes the tooltip showing the full path.
        fileField.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateTooltip();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                updateTooltip();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateTooltip();
            }

            protected void updateTooltip() {
                String text = fileField.getText().trim();
                // A blank or whitespace-only field clears the tooltip (null) instead of showing an
                // empty tip.
                if (text.isEmpty()) {
                    fileField.setToolTipText(null);
                } else {
                    fileField.setToolTipText(text);
                }
            }
        });
        // Browse button
        browseButton = new JButton("...");
        browseButton.addActionListener(this);
        // A small margin keeps the "..." button narrow beside the text field.
        browseButton.setMargin(CometeUtils.getzInset());
        // Insert experiment button
        insertExperimentButton = new JButton(messageManager.getMessage("ImPro.Image.2ThetaPsi.Export.Experiment"));
        insertExperimentButton.addActionListener(this);
        // Insert index button
        insertIndexButton = new JButton(messageManager.getMessage("ImPro.Image.2ThetaPsi.Export.Index"));
        insertIndexButton.addActionListener(this);
        // Insert date button
        insertDateButton = new JButton(messageManager.getMessage("ImPro.Image.2ThetaPsi.Export.Date"));
        insertDateButton.addActionListener(this);

        // Insert tag panel
        insertPanel = new JPanel(new GridBagLayout());
        GridBagConstraints insertExperimentButtonConstraints = new GridBagConstraints();
        insertExperimentButtonConstraints.fill = GridBagConstraints.NONE;
        insertExperimentButtonConstraints.gridx = 0;
        insertExperimentButtonConstraints.gridy = 0;
        insertExperimentButtonConstraints.weightx = 0d;
        insertExperimentButtonConstraints.weighty = 0d;
        insertExperimentButtonConstraints.insets = new Insets(5, 5, 5, 5);
        insertPanel.add(insertExperimentButton, insertExperimentButtonConstraints);
        GridBagConstraints insertIndexButtonConstraints = new GridBagConstraints();
        insertIndexButtonConstraints.fill = GridBagConstraints.NONE;
        insertIndexButtonConstraints.gridx = 0;
        insertIndexButtonConstraints.gridy = 1;
        insertIndexButtonConstraints.weightx = 0d;
        insertIndexButtonConstraints.weighty = 0d;
        insertIndexButtonConstraints.insets = new Insets(0, 5, 5, 5);
        insertPanel.add(insertIndexButton, insertIndexButtonConstraints);
        GridBagConstraints insertDateButtonConstraints = new GridBagConstraints();
        insertDateButtonConstraints.fill = GridBagConstraints.NONE;
        insertDateButtonConstraints.gridx = 0;
        insertDateButtonConstraints.gridy = 2;
        insertDateButtonConstraints.weightx = 0d;
        insertDateButtonConstraints.weighty = 0d;
        insertDateButtonConstraints.insets = new Insets(0, 5, 5, 5);
        insertPanel.add(insertDateButton, insertDateButtonConstraints);

        // File panel
        filePanel = new JPanel(new BorderLayout());
        filePanel.setBorder(new TitledBorder(new LineBorder(Color.BLACK, 2), messageManager.getMessage("ImPro.File.Name"),
                TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION, GUIUtilities.TITLE_FONT));
        filePanel.add(fileField, BorderLayout.CENTER);
        filePanel.add(browseButton, BorderLayout.EAST);
        // The text field takes the stretchable centre, the browse button sits to its right, and
        // the tag buttons go underneath.
        filePanel.add(insertPanel, BorderLayout.SOUTH);

        // Layout
        int row = 0;
        // Step
        GridBagConstraints psiStepLabelConstraints = new GridBagConstraints();
        psiStepLabelConstraints.fill = GridBagConstraints.VERTICAL;
        psiStepLabelConstraints.gridx = 0;
        psiStepLabelConstraints.gridy = row;
        psiStepLabelConstraints.weightx = 0d;
        psiStepLabelConstraints.weighty = 0d;
        psiStepLabelConstraints.insets = new Insets(5, 5, 5, 5);
        add(psiStepLabel, psiStepLabelConstraints);
        GridBagConstraints psiStepSwitchConstraints = new GridBagConstraints();
        psiStepSwitchConstraints.fill = GridBagConstraints.VERTICAL;
        psiStepSwitchConstraints.anchor = GridBagConstraints.WEST;
        psiStepSwitchConstraints.gridx = 1;
        psiStepSwitchConstraints.gridy = row++;
        psiStepSwitchConstraints.weightx = 1d;
        psiStepSwitchConstraints.weighty = 0d;
        psiStepSwitchConstraints.insets = new Insets(5, 0, 5, 5);
        add(psiStepSwitch, psiStepSwitchConstraints);
        // File
        GridBagConstraints filePanelConstraints = new GridBagConstraints();
        filePanelConstraints.fill = GridBagConstraints.HORIZONTAL;
        filePanelConstraints.gridx = 0;
        filePanelConstraints.gridy = row++;
        filePanelConstraints.weightx = 1d;
        filePanelConstraints.weighty = 0d;
        // REMAINDER makes the file panel span both the label and switch columns.
        filePanelConstraints.gridwidth = GridBagConstraints.REMAINDER;
        filePanelConstraints.insets = new Insets(0, 5, 5, 5);
        add(filePanel, filePanelConstraints);

        // glue
        GridBagConstraints glueConstraints = new GridBagConstraints();
        glueConstraints.fill = GridBagConstraints.BOTH;
        glueConstraints.gridx = 0;
        glueConstraints.gridy = row++;
        glueConstraints.weightx = 1d;
        glueConstraints.weighty = 1d;
        glueConstraints.gridwidth = GridBagConstraints.REMAINDER;
        glueConstraints.gridheight = GridBagConstraints.REMAINDER;
        // The glue has the only vertical weight, so extra height collects below the file panel and
        // the content stays at the top.
        add(Box.createGlue(), glueConstraints);
    }

    /**
     * Inserts a token at the caret rather than appending, e.g. text "scan_.nxs" with the caret at
     * 5 becomes "scan_[idx].nxs".
     */
    protected void insertStringValue(String toInsert) {
        int position = fileField.getCaretPosition();
        // A negative caret position is clamped to the start of the text.
        if (position < 0) {
            position = 0;
        }
        try {
            fileField.getDocument().insertString(position, toInsert, null);
        } catch (BadLocationException e) {
            // If the insert offset is rejected, the whole field is replaced by the token and the
            // previous text is lost.
            fileField.setText(toInsert);
        }
    }

    /**
     * Returns false for a blank path (whitespace only counts as blank) or a NaN step. Otherwise it
     * writes the result of CalculationTools.get360Divider back into the switch and accepts only if
     * the switch then reads a non-NaN value.
     */
    @Override
    public boolean validatePanel() {
        boolean validated;
        if (fileField.getText().trim().isEmpty()) {
            validated = false;
        } else {
            double value = psiStepSwitch.getValue();
            if (Double.isNaN(value)) {
                validated = false;
            } else {
                value = CalculationTools.get360Divider(value);
                // Storing the adjusted value in the switch makes the user see it, and apply reads
                // it from there.
                psiStepSwitch.setNumberValue(value);
                validated = !Double.isNaN(psiStepSwitch.getValue());
            }
        }
        return validated;
    }

    @Override
    public void apply() {
        String path = fileField.getText().trim();
        // use slashes as path separators
        path = path.replace(File.separator, "/");
        ProcessorManager processorManager = getProcessorManager();
        // With no manager, or no processor registered for Polar2ThetaPsiExport, apply returns
        // silently without exporting or reporting.
        if (processorManager != null) {
            // The cast assumes the processor registered under this key is a
            // Polar2ThetaPsiExportProcessor.
            Polar2ThetaPsiExportProcessor processor = (Polar2ThetaPsiExportProcessor) processorManager
                    .getProcessor(Polar2ThetaPsiExport.class);
            if (processor != null) {
                try {
                    processor.exportPolar2ThetaPsi(path, psiStepSwitch.getValue());
                } catch (NumericalComputingException e) {
                    // Export failures are logged under the application's logger and shown to the user.
                    Logger.getLogger(applicationId).log(Level.SEVERE, e.getMessage(), e);
                    // The panel title doubles as the error dialog title.
                    JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Nothing is committed before apply, so there is no state to roll back.
     */
    @Override
    public void cancel() {
        // nothing to do
    }

    @Override
    public Icon getIcon() {
        return ICON;
    }

    @Override
    public String getTitle() {
        return messageManager.getMessage("ImPro.Image.2ThetaPsi.Export");
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // A null event is ignored; any other source falls through all branches without effect.
        if (event != null) {
            if (event.getSource() == browseButton) {
                if (fileChooser.showOpenDialog(browseButton) == JFileChooser.APPROVE_OPTION) {
                    String path = fileChooser.getSelectedFile().getAbsolutePath();
                    // If the extension is "E", choosing "/tmp/out" yields "/tmp/out.E", and
                    // "/tmp/a.txt" yields "/tmp/a.txt.E"; a path already ending in ".E" is kept as
                    // is.
                    if (!extension.equals(FileUtils.getExtension(path))) {
                        path += ("." + extension);
                    }
                    // Unlike the tag buttons, browsing replaces the entire field content.
                    fileField.setText(path);
                }
            } else if (event.getSource() == insertExperimentButton) {
                // The tokens are placed into the path text verbatim; this panel never expands
                // them.
                insertStringValue("[exp]");
            } else if (event.getSource() == insertIndexButton) {
                insertStringValue("[idx]");
            } else if (event.getSource() == insertDateButton) {
                insertStringValue("[date]");
            }
        }
    }

}
