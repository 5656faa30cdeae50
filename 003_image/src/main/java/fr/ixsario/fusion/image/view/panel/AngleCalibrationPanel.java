/*
 * Swing panel that calibrates detector angles from a diffraction image. The user sets how many
 * rings (strips) to fit and their Q or 2Theta values, clicks points on each ring in the image
 * viewer while recording, enters five starting guesses, and runs a fit through a
 * CalibrationDiagramProcessor looked up by plugin class. Recorded points live in three concurrent
 * maps (ring to points, point to ring, ring to name counter), and PointRoiManager keeps them in
 * step with the viewer's ROI manager. After each fit or edit, the ring values and margin go to the
 * same processor acting as a pixel highlighter. The changed flag, set by edits and cleared after a
 * visible highlight, decides whether position updates re-apply silently. Setups round-trip through
 * .calib property files, and ring values can be read from .hkl property files.
 */
package fr.ixsario.fusion.image.view.panel;

import fr.ixsario.cdma.box.event.AcquisitionDataEvent;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.target.IAcquisitionDataTarget;
import fr.ixsario.comete.definition.event.WheelSwitchEvent;
import fr.ixsario.comete.definition.listener.IWheelSwitchListener;
import fr.ixsario.comete.swing.CheckBox;
import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.comete.swing.Spinner;
import fr.ixsario.comete.swing.WheelSwitch;
import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;
import fr.ixsario.comete.swing.image.ijviewer.events.IRoiManagerListener;
import fr.ixsario.comete.swing.image.ijviewer.events.RoiEvent;
import fr.ixsario.comete.swing.util.CometeUtils;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.IFileTarget;
import fr.ixsario.data.target.IPositionTarget;
import fr.ixsario.fusion.image.exception.CalibrationException;
import fr.ixsario.fusion.image.manager.ProcessorManager;
import fr.ixsario.fusion.image.plugin.tool.AAngleCalibration;
import fr.ixsario.fusion.image.processor.image.AbstractDiffractionDiagramHighlighter;
import fr.ixsario.fusion.image.processor.image.CalibrationDiagramProcessor;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.fusion.image.view.viewer.ImProImageViewer;
import fr.ixsario.fusion.manager.UserEditableAcquisitionDataManager;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.fusion.util.ILimitedDigits;
import fr.ixsario.fusion.view.component.StateFocusNumberTextField;
import fr.ixsario.lib.project.Format;
import fr.ixsario.lib.project.awt.layout.VerticalFlowLayout;
import fr.ixsario.lib.project.file.FileUtils;
import fr.ixsario.lib.project.math.NumberUtils;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.file.ExtensionFileFilter;
import fr.ixsario.numericalcomputing.calibration.GuessParameter;

import ij.gui.PointRoi;
import ij.gui.Roi;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdesktop.swingx.action.AbstractActionExt;

/**
 * The panel is itself the listener for its number fields, check box, strip counter and digits
 * controls, so one actionPerformed and one set of document callbacks serve them all. ROI events
 * from the viewer go through the inner PointRoiManager instead.
 */
public class AngleCalibrationPanel extends SamplesParameterPanel
                                        implements IAcquisitionDataTarget, IPositionTarget,
                                        IWheelSwitchListener, DocumentListener, ActionListener,
                                        ILimitedDigits, IFileTarget {

    private static final long serialVersionUID = -7394254715412970235L;

    /**
     * Pattern used by getText when ring values and the margin are written back into fields;
     * getText falls back to Double.toString when formatting yields blank text or throws.
     */
    private static final String STRIP_VALUE_FORMAT = "%.5f";
    private static final String QUADRATIC_REL_DIFF_FORMAT ="%.4f";
    private static final String QUADRATIC_REL_DIFF_UNIT = "%";
    /**
     * Saved point keys are built as R<ring>_<index>, and ring counters as R<ring>_count.
     * Coordinates are stored as {x,y}, so the second point of ring 3 at pixel (120, 45) is saved
     * as R3_2={120,45}.
     */
    private static final String RING_PREFIX = "R";
    private static final String SEPARATOR = "_";
    private static final String COUNT_SUFFIX = "_count";
    private static final String COORD_START = "{";
    private static final String COORD_END = "}";
    private static final String COORD_SEPARATOR = ",";
    /**
     * Iteration and evaluation caps handed to doCalibration on every fit.
     */
    public static final int MAX_ITERATION = 100000;
    public static final int MAX_EVAL = 100000;

    protected static final Icon ICON = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Image.Detector.Angle");
    protected static final Icon SAVE_ICON = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Operation.Save");
    protected static final Icon PEAK_ICON = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Image.Threshlod");
    protected static final Icon LOAD_ICON = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Operation.Load");
    protected static final Icon START_RECORD_ICON = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Image.Macro.Record.Sart");
    protected static final Icon END_RECORD_ICON = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Image.Macro.Record.Stop");
    protected static final Icon CLEAR_RECORDS_ICON = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Image.Macro.Clear");
    protected static final Icon LOCK_ICON = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Lock");
    protected static final Icon FORMAT_ICON = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Number.Format.Apply");

    /**
     * The save action appends this extension when the chosen file name lacks it, compared without
     * regard to case.
     */
    protected static final String CALIBRATION_EXTENSION = "calib";
    protected static final String CALIBRATION_DESCRIPTION = "Calibration setup files";

    /**
     * Order matters. It matches the order in which the guess fields are added to
     * initialGuessesPanel, which initGuesses relies on when it fills its array by position. It
     * also fixes indexes 2 and 3 as the PONI coordinate in apply, and the order in which
     * updateCalibrationResultsDisplay reads results.
     */
    protected static final String[] INITIAL_GUESSES_NAMES = {"delta0", "gamma0", "poniX", "poniZ", "distance"};

    /**
     * Chooses between Q and 2Theta for paramName, which prefixes the saved field names such as
     * Q_1, Q_delta or 2Theta_count.
     */
    protected final boolean q;
    protected final String applicationId;
    protected final String paramName;
    protected final String paramDisplayName;

    protected final String title;
    protected final JLabel stripCountLabel;
    protected final JLabel peakCountLabel;
    protected final WheelSwitch stripCounter;
    protected final JCheckBox visibleCheckBox;
    protected final JScrollPane valueScrollPane;
    protected final JPanel valuePanel;
    protected final JLabel valueMarginLabel;
    protected final StateFocusNumberTextField valueMarginField;
    /**
     * Shared by the load and save actions for .calib files, so both open in the last folder used.
     */
    protected final JFileChooser calibFileChooser;
    /**
     * Filters on the hkl extension and is used only by the load-rings button.
     */
    protected final JFileChooser sampleFileChooser;
    protected final JPanel ringsPanel;
    protected final JButton loadRingsButton;
    protected final JPanel calibFilePanel;
    protected final JButton saveCalibButton;
    protected final JButton loadCalibButton;
    /**
     * Set through setAcquisitionDataManager. Fitted parameters are shown in the result labels only
     * when it is a UserEditableAcquisitionDataManager.
     */
    protected IAcquisitionDataManager acquisitionDataManager;
    /**
     * Last positions received through setPositions, returned as is by getPositions.
     */
    protected int[] positions;
    /**
     * Becomes true after any text change in a ring value or margin field, or a change of strip
     * count. Only a non-silent doHighlight clears it, and autoApply runs only while it is false.
     */
    protected boolean changed;
    /**
     * Guards the one-time apply(false, false) done the first time the panel is shown.
     */
    protected boolean displayedOnce;

    //Initial guessed panel
    protected final JPanel initialGuessesPanel;
    protected final JLabel distanceLabel;
    protected final StateFocusNumberTextField distanceField;
    protected final JLabel delta0AngleLabel;
    protected final StateFocusNumberTextField delta0AngleField;
    protected final JLabel gammaAngleLabel;
    protected final StateFocusNumberTextField gammaAngleField;
    protected final JLabel poniXLabel;
    protected StateFocusNumberTextField poniXField;
    protected final JLabel poniZLabel;
    protected final StateFocusNumberTextField poniZField;
    protected final JLabel digitsLabel;
    protected final Spinner digitsSpinner;
    protected final JButton sendResultAndSetDigitsButton;
    protected final JButton clearRecordsButton;

    /**
     * Maps a ring index, starting at 1, to the set of point ROIs recorded for that ring. The sets
     * are concurrent so ROI events can add and remove without locking. The map is passed as is to
     * doCalibration, and apply fits only when it is non-empty.
     */
    protected final ConcurrentMap<Integer, Collection<PointRoi>> roiMap;
    /**
     * Reverse lookup used when the viewer reports a deletion, since a deleted ROI carries no ring
     * index of its own.
     */
    protected final ConcurrentMap<PointRoi, Integer> roiRings;
    /**
     * Per ring, the last index handed out when naming a recorded point. It never goes down while
     * the ring still has points: deleting R2_2 out of three points leaves the next new point named
     * R2_4.
     */
    protected final ConcurrentMap<Integer, AtomicInteger> roiCountMap;
    protected final String roiRecordStart;
    protected final String roiRecordEnd;
    protected final JPanel roiRecordPanel;
    protected final JLabel ringSelectionLabel;
    protected final JComboBox<Integer> ringIndexBox;
    protected final JButton roiRecordingButton;
    protected final PointRoiManager pointRoiManager;
    /**
     * Read by PointRoiManager on ROI events. Only while it is true are new viewer points assigned
     * to the ring selected in ringIndexBox.
     */
    protected volatile boolean recording;
    protected Map<String, StateFocusNumberTextField> mapParameters;

    /**
     * One GuessParameter per name in INITIAL_GUESSES_NAMES, in that order. Before each fit,
     * initGuesses writes their values and checkForceGuessParameters writes their lock flags.
     */
    protected LinkedHashMap<String, GuessParameter> guessParameters;
    protected JLabel quadRelativeDiffTitle;
    protected JLabel quadRelativeDiffValue;
    /**
     * Guess rows keyed by parameter name, in creation order. The same names key guessParameters,
     * and each row's text field carries that name too.
     */
    private final LinkedHashMap<String, InitialGuessComponent> initialGuessComponentList;

    protected final String[] initialGuessesLabels;
    protected final Class<? extends AAngleCalibration> pluginClass;
    /**
     * Result array of the last fit, kept so the digits controls can resend and reformat it without
     * fitting again.
     */
    protected double[] resultsCompute;

    /**
     * Builds every widget and the layout. Order matters: stripCounter must exist before
     * initRingIndexBox and updateValueFieldsCount run, and the guess labels and
     * initialGuessesPanel before initInitialGuess. guessParameters is filled last, by
     * mapLabelToField. In the outer grid, ringsPanel spans row 0, the recording panel and guess
     * panel sit in column 0 below it, and the load/save buttons take column 1 from row 1 down.
     */
    public AngleCalibrationPanel(MessageManager messageManager, String applicationId, boolean q, Class<? extends AAngleCalibration> pluginClass) {
        super(messageManager, new GridBagLayout());
        setSize(getMaximumSize());
        pointRoiManager = new PointRoiManager();
        this.applicationId=applicationId;
        this.q=q;
        this.pluginClass=pluginClass;
        roiMap=new ConcurrentHashMap<>();
        roiRings=new ConcurrentHashMap<>();
        roiCountMap=new ConcurrentHashMap<>();
        mapParameters = new HashMap<>();
        guessParameters = new LinkedHashMap<>();
        initialGuessComponentList = new LinkedHashMap<>();
        recording=false;
        roiRecordStart=messageManager.getMessage("ImPro.Image.Angle.Calibration.2D.RoiRecord.Start");
        roiRecordEnd=messageManager.getMessage("ImPro.Image.Angle.Calibration.2D.RoiRecord.End");
        // paramDisplayName is the translated text used in field borders. paramName is a fixed
        // string, so property keys stay the same whatever the translation.
        if(q){
            paramName="Q";
            paramDisplayName=messageManager.getMessage("ImPro.Image.Q").trim();
        }else{
            paramName="2Theta";
            paramDisplayName=messageManager.getMessage("ImPro.Image.2Theta").trim();
        }
        valuePanel = new JPanel(new VerticalFlowLayout(0, 10, 5));
        stripCountLabel = GUIUtilities.createNameLabel(messageManager.getMessage("ImPro.Image.Angle.Calibration.2D.Strips"));
        peakCountLabel = GUIUtilities.createNameLabel(messageManager.getMessage("ImPro.Image.Angle.Diagram.2D.Peaks"));

        initialGuessesLabels = new String[] { messageManager.getMessage("fr.ixsario.fusion.view.data.meta.Delta0"),
                messageManager.getMessage("fr.ixsario.fusion.view.data.meta.Gamma0"),
                messageManager.getMessage("ImPro.Data.PONI") + " X",
                messageManager.getMessage("ImPro.Data.PONI") + " Z",
                messageManager.getMessage("fr.ixsario.fusion.view.data.meta.Distance")

        };

        distanceLabel = GUIUtilities.createNameLabel(messageManager.getMessage("fr.ixsario.fusion.view.data.meta.Distance"));
        delta0AngleLabel = GUIUtilities.createNameLabel(messageManager.getMessage("fr.ixsario.fusion.view.data.meta.Delta0"));
        gammaAngleLabel = GUIUtilities.createNameLabel(messageManager.getMessage("fr.ixsario.fusion.view.data.meta.Gamma0"));
        poniXLabel = GUIUtilities.createNameLabel(messageManager.getMessage("ImPro.Data.PONI") + " X");
        poniZLabel = GUIUtilities.createNameLabel(messageManager.getMessage("ImPro.Data.PONI") + " Z");

        distanceField = generateNumberTextField(true, 5);
        delta0AngleField = generateNumberTextField(true, 5);
        gammaAngleField = generateNumberTextField(true, 5);
        poniXField = generateNumberTextField(true, 5);
        poniZField = generateNumberTextField(true, 5);

        digitsLabel = GUIUtilities.createNameLabel(messageManager.getMessage("ImPro.Image.Angle.Calibration.2D.InitialGuesses.Precision"), JLabel.TRAILING);
        // Number of digits used for fitted results, from 0 to 10 with 6 by default. Pressing Enter
        // in its text editor reformats and resends the last results through actionPerformed, but
        // only when the editor is a DefaultEditor with a text field to listen to.
        digitsSpinner = new Spinner();
        digitsSpinner.setFont(GUIUtilities.DEFAULT_FONT);
        digitsSpinner.setMinimum(0);
        digitsSpinner.setMaximum(10);
        digitsSpinner.setValue(6);
        digitsSpinner.setStep(1);
        JComponent tempEditor = digitsSpinner.getEditor();
        if (tempEditor instanceof JSpinner.DefaultEditor) {
            JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor) tempEditor;
            editor.getTextField().addActionListener(this);
        }
        sendResultAndSetDigitsButton = new JButton(FORMAT_ICON);
        sendResultAndSetDigitsButton.setMargin(CometeUtils.getzInset());
        sendResultAndSetDigitsButton.setToolTipText(
                messageManager.getMessage("ImPro.Image.Angle.Calibration.2D.InitialGuesses.Precision.SendAndApply"));
        sendResultAndSetDigitsButton.addActionListener(this);

        // Number of rings to fit, at least 1. Its name, paramName plus _count, is also the key
        // read from sample files. Changes reach valueChange, which resizes the value fields and
        // the ring list.
        stripCounter=new WheelSwitch();
        stripCounter.setName(paramName+COUNT_SUFFIX);
        stripCounter.setFormat("%2d");
        stripCounter.setMinValue(1);
        stripCounter.setMinIncluded(true);
        stripCounter.addWheelSwitchListener(this);
        stripCounter.setNumberValue(1);
        stripCounter.setMinimumSize(stripCounter.getPreferredSize());
        ringSelectionLabel = GUIUtilities.createNameLabel(messageManager.getMessage("ImPro.Image.Angle.Calibration.2D.CurrentRing"));
        ringSelectionLabel.setEnabled(false);
        ringIndexBox = new JComboBox<>();
        ringIndexBox.setEnabled(false);
        initRingIndexBox();
        valueScrollPane = new JScrollPane(valuePanel);
        valueScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        positions=null;
        changed=true;
        displayedOnce=false;

        title=messageManager.getMessage("ImPro.Image.Angle.Calibration.2D");

        valueMarginLabel = GUIUtilities.createNameLabel(messageManager.getMessage("ImPro.Operation.AzimuthalProfile.PlusMinus"));

        // Plus-or-minus margin around each ring value, passed to the highlighter with a default of
        // 0.0001. It is validated like the ring fields and saved under its name, paramName_delta.
        valueMarginField=new StateFocusNumberTextField(true, true, false, messageManager);
        valueMarginField.setName(paramName+"_delta");
        valueMarginField.setColumns(5);
        valueMarginField.setNoValueText("");
        valueMarginField.setMinimumSize(valueMarginField.getPreferredSize());
        valueMarginField.setNumberValue(Double.toString(0.0001));
        valueMarginField.getDocument().addDocumentListener(this);
        valueMarginField.addActionListener(this);
        visibleCheckBox=new JCheckBox(messageManager.getMessage("ImPro.Image.Angle.Calibration.2D.Visible"));
        visibleCheckBox.setName(paramName+"_visible");
        visibleCheckBox.setFont(GUIUtilities.DEFAULT_FONT_BOLD);
        visibleCheckBox.setSelected(false);
        visibleCheckBox.addActionListener(this);
        calibFileChooser=generateFileChooser(CALIBRATION_EXTENSION, CALIBRATION_DESCRIPTION);
        sampleFileChooser=generateFileChooser("hkl", String.format("Files containing rings %s values", paramName));
        loadRingsButton=new JButton(LOAD_SAMPLE_ICON);
        loadRingsButton.setToolTipText(messageManager.getMessage("ImPro.Image.Angle.Calibration.2D.File.Sample.Load"));
        // Loads ring values from a property file the user picks. A cancelled dialog does nothing.
        loadRingsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ((sampleFileChooser.showOpenDialog(loadRingsButton) == JFileChooser.APPROVE_OPTION)
                        && (sampleFileChooser.getSelectedFile() != null)) {
                    loadSampleProperties(sampleFileChooser.getSelectedFile());
                }
            }
        });
        loadCalibButton=new JButton(LOAD_ICON);
        loadCalibButton.setToolTipText(messageManager.getMessage("ImPro.Image.Angle.Calibration.2D.File.Load"));
        loadCalibButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ((calibFileChooser.showOpenDialog(loadCalibButton) == JFileChooser.APPROVE_OPTION)
                        && (calibFileChooser.getSelectedFile() != null)) {
                    loadCalibrationProperties(calibFileChooser.getSelectedFile());
                }
            }
        });
        saveCalibButton= new JButton(SAVE_ICON);
        saveCalibButton.setToolTipText(messageManager.getMessage("ImPro.Image.Angle.Calibration.2D.File.Save"));
        saveCalibButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Before the dialog opens, a file name is proposed from the viewer's text when one
                // is available.
                ImProImageViewer viewer = getImageViewer();
                if (viewer != null) {
                    String name = viewer.getText();
                    if ((name != null) && (!name.trim().isEmpty())) {
                        // Colons become underscores and braces become parentheses, then
                        // _<paramName>.calib is added. With Q, viewer text scan:12{3} gives
                        // scan_12(3)_Q.calib in the chooser's current folder.
                        name = name.replace(':', '_').replace(COORD_START.toCharArray()[0], '(')
                                .replace(COORD_END.toCharArray()[0], ')') +
                                SEPARATOR + paramName + "." + CALIBRATION_EXTENSION;
                        File dir = calibFileChooser.getCurrentDirectory();
                        calibFileChooser.setSelectedFile(new File(dir.getAbsolutePath() + File.separator + name));
                    }
                }
                File file = (calibFileChooser.showSaveDialog(saveCalibButton) == JFileChooser.APPROVE_OPTION)
                        ? calibFileChooser.getSelectedFile() : null;
                if (file != null) {
                    // Adds the extension when the chosen name lacks it, so run1 is saved as
                    // run1.calib and the chooser selects that file.
                    if (!CALIBRATION_EXTENSION.equalsIgnoreCase(FileUtils.getExtension(file))) {
                        file = new File(file.getAbsoluteFile() + "." + CALIBRATION_EXTENSION);
                        calibFileChooser.setSelectedFile(file);
                    }
                    saveCalibrationProperties(file);
                }
            }
        });

        // Asks for 40 pixels more than its computed height unless a preferred size was set
        // explicitly.
        ringsPanel=new JPanel(new GridBagLayout()) {
            private static final long serialVersionUID = 3257711098603732522L;

            @Override
            public Dimension getPreferredSize() {
                Dimension size=super.getPreferredSize();
                if (!isPreferredSizeSet()) {
                    size.height+=40;
                }
                return size;
            }
        };
        // Row 0 of ringsPanel: the value scroll pane takes column 0 across all rows and all spare
        // space, followed by the margin, strip count, visibility and load controls in columns 1 to
        // 6.
        int x=0;
        int smallGap=5;
        int mediumGap=10;
        int bigGap=30;
        GridBagConstraints valueScrollPaneConstraints=new GridBagConstraints();
        valueScrollPaneConstraints.fill=GridBagConstraints.BOTH;
        valueScrollPaneConstraints.gridx=x++;
        valueScrollPaneConstraints.gridy=0;
        valueScrollPaneConstraints.weightx=1;
        valueScrollPaneConstraints.weighty=1;
        valueScrollPaneConstraints.gridheight=GridBagConstraints.REMAINDER;
        valueScrollPaneConstraints.insets=new Insets(smallGap,smallGap,smallGap,smallGap);
        ringsPanel.add(valueScrollPane, valueScrollPaneConstraints);
        GridBagConstraints valueMarginLabelConstraints=new GridBagConstraints();
        valueMarginLabelConstraints.fill=GridBagConstraints.NONE;
        valueMarginLabelConstraints.gridx=x++;
        valueMarginLabelConstraints.gridy=0;
        valueMarginLabelConstraints.weightx=0;
        valueMarginLabelConstraints.weighty=0;
        valueMarginLabelConstraints.insets=new Insets(smallGap, 0, smallGap, 0);
        ringsPanel.add(valueMarginLabel, valueMarginLabelConstraints);
        GridBagConstraints valueMarginFieldConstraints=new GridBagConstraints();
        valueMarginFieldConstraints.fill=GridBagConstraints.NONE;
        valueMarginFieldConstraints.gridx=x++;
        valueMarginFieldConstraints.gridy=0;
        valueMarginFieldConstraints.weightx=0;
        valueMarginFieldConstraints.weighty=0;
        valueMarginFieldConstraints.insets=new Insets(smallGap, 0, smallGap, mediumGap);
        ringsPanel.add(valueMarginField, valueMarginFieldConstraints);
        GridBagConstraints stripCountLabelConstraints=new GridBagConstraints();
        stripCountLabelConstraints.fill=GridBagConstraints.NONE;
        stripCountLabelConstraints.gridx=x++;
        stripCountLabelConstraints.gridy=0;
        stripCountLabelConstraints.weightx=0;
        stripCountLabelConstraints.weighty=0;
        stripCountLabelConstraints.insets=new Insets(smallGap, 0, smallGap, 0);
        ringsPanel.add(stripCountLabel, stripCountLabelConstraints);
        GridBagConstraints stripCounterConstraints=new GridBagConstraints();
        stripCounterConstraints.fill=GridBagConstraints.NONE;
        stripCounterConstraints.gridx=x++;
        stripCounterConstraints.gridy=0;
        stripCounterConstraints.weightx=0;
        stripCounterConstraints.weighty=0;
        stripCounterConstraints.insets=new Insets(smallGap, 0, smallGap, mediumGap);
        ringsPanel.add(stripCounter, stripCounterConstraints);
        GridBagConstraints visibleCheckBoxConstraints=new GridBagConstraints();
        visibleCheckBoxConstraints.fill=GridBagConstraints.NONE;
        visibleCheckBoxConstraints.gridx=x++;
        visibleCheckBoxConstraints.gridy=0;
        visibleCheckBoxConstraints.weightx=0;
        visibleCheckBoxConstraints.weighty=0;
        visibleCheckBoxConstraints.insets=new Insets(smallGap, 0, smallGap, bigGap);
        ringsPanel.add(visibleCheckBox, visibleCheckBoxConstraints);
        GridBagConstraints loadRingsButtonConstraints=new GridBagConstraints();
        loadRingsButtonConstraints.fill=GridBagConstraints.NONE;
        loadRingsButtonConstraints.gridx=x++;
        loadRingsButtonConstraints.gridy=0;
        loadRingsButtonConstraints.weightx=0;
        loadRingsButtonConstraints.weighty=0;
        loadRingsButtonConstraints.insets=new Insets(smallGap, 0, smallGap, smallGap);
        ringsPanel.add(loadRingsButton, loadRingsButtonConstraints);
        // Glue at column 1, row 1 spans the remaining cells below the row of controls.
        GridBagConstraints glueConstraints=new GridBagConstraints();
        glueConstraints.fill=GridBagConstraints.BOTH;
        glueConstraints.gridx=1;
        glueConstraints.gridy=1;
        glueConstraints.weightx=0;
        glueConstraints.weighty=0;
        glueConstraints.gridwidth=GridBagConstraints.REMAINDER;
        glueConstraints.gridheight=GridBagConstraints.REMAINDER;
        ringsPanel.add(Box.createGlue(), glueConstraints);
        // Creates the first value field, matching the strip counter's starting value of 1, before
        // the panel's minimum size is fixed from its preferred size.
        updateValueFieldsCount();
        ringsPanel.setMinimumSize(ringsPanel.getPreferredSize());
        ringsPanel.setBorder(new TitledBorder(""));
        int y=0;
        GridBagConstraints ringsPanelConstraints=new GridBagConstraints();
        ringsPanelConstraints.fill=GridBagConstraints.BOTH;
        ringsPanelConstraints.gridx=0;
        ringsPanelConstraints.gridy=y++;
        ringsPanelConstraints.weightx=1;
        ringsPanelConstraints.weighty=1;
        ringsPanelConstraints.gridwidth=GridBagConstraints.REMAINDER;
        ringsPanelConstraints.insets=new Insets(smallGap,smallGap,0,smallGap);
        add(ringsPanel, ringsPanelConstraints);

        clearRecordsButton = new JButton(CLEAR_RECORDS_ICON);
        clearRecordsButton.setToolTipText(messageManager.getMessage("ImPro.Image.Angle.Calibration.2D.ResetAllPeak"));
        clearRecordsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                resetAllPeaks();
            }
        });
        roiRecordingButton = new JButton(START_RECORD_ICON);
        roiRecordingButton.setToolTipText(roiRecordStart);
        // One button toggles recording; its icon and tooltip show what the next click will do.
        roiRecordingButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (recording) {
                    endRecording();
                } else {
                    startRecording();
                }
            }
        });
        roiRecordPanel=new JPanel(new VerticalFlowLayout(1, smallGap, mediumGap));
        roiRecordPanel.setBorder(new TitledBorder(messageManager.getMessage("ImPro.Image.Angle.Calibration.2D.RoiRecord")));
        roiRecordPanel.add(roiRecordingButton);
        roiRecordPanel.add(Box.createHorizontalStrut(mediumGap));
        roiRecordPanel.add(ringSelectionLabel);
        roiRecordPanel.add(ringIndexBox);
        roiRecordPanel.add(Box.createHorizontalStrut(bigGap));
        roiRecordPanel.add(clearRecordsButton);
        GridBagConstraints roiRecordPanelConstraints = new GridBagConstraints();
        roiRecordPanelConstraints.fill = GridBagConstraints.BOTH;
        roiRecordPanelConstraints.gridx = 0;
        roiRecordPanelConstraints.gridy = y++;
        roiRecordPanelConstraints.weightx = 0;
        roiRecordPanelConstraints.weighty = 0;
        roiRecordPanelConstraints.insets = new Insets(smallGap, 0, 0, smallGap);
        add(roiRecordPanel, roiRecordPanelConstraints);

        //Initial Guesses
        initialGuessesPanel = new JPanel(new GridBagLayout());
        TitledBorder border = new TitledBorder(messageManager.getMessage("ImPro.Image.Angle.Calibration.2D.Guesses"));
        initialGuessesPanel.setBorder(border);

        initInitialGuess();

        GridBagConstraints initialGuessPanelConstraints = new GridBagConstraints();
        initialGuessPanelConstraints.fill = GridBagConstraints.BOTH;
        initialGuessPanelConstraints.gridx = 0;
        // gridy takes the value 2 and y then drops to 1, so the load/save panel below is placed in
        // column 1 starting beside the recording panel.
        initialGuessPanelConstraints.gridy = y--;
        initialGuessPanelConstraints.weightx = 1;
        initialGuessPanelConstraints.weighty = 0;
        initialGuessPanelConstraints.insets = new Insets(0, 0, smallGap, smallGap);
        add(initialGuessesPanel, initialGuessPanelConstraints);


        calibFilePanel=new JPanel(new GridBagLayout());
        x=0;
        GridBagConstraints saveCalibButtonConstraints=new GridBagConstraints();
        saveCalibButtonConstraints.fill=GridBagConstraints.NONE;
        saveCalibButtonConstraints.gridx=x++;
        saveCalibButtonConstraints.gridy=0;
        saveCalibButtonConstraints.weightx=0;
        saveCalibButtonConstraints.weighty=0;
        saveCalibButtonConstraints.insets=new Insets(smallGap,0,smallGap,smallGap);
        calibFilePanel.add(saveCalibButton, saveCalibButtonConstraints);
        GridBagConstraints loadCalibButtonConstraints = new GridBagConstraints();
        loadCalibButtonConstraints.fill = GridBagConstraints.NONE;
        loadCalibButtonConstraints.gridx = x++;
        loadCalibButtonConstraints.gridy = 0;
        loadCalibButtonConstraints.weightx = 0;
        loadCalibButtonConstraints.weighty = 0;
        loadCalibButtonConstraints.insets = new Insets(smallGap, 0, smallGap, smallGap);
        calibFilePanel.add(loadCalibButton, loadCalibButtonConstraints);
        calibFilePanel.setMinimumSize(calibFilePanel.getPreferredSize());
        GridBagConstraints calibFilePanelConstraints=new GridBagConstraints();
        calibFilePanelConstraints.fill = GridBagConstraints.VERTICAL;
        calibFilePanelConstraints.gridx = 1;
        calibFilePanelConstraints.gridy = y;
        calibFilePanelConstraints.weightx = 0;
        calibFilePanelConstraints.weighty = 0;
        calibFilePanelConstraints.gridheight = GridBagConstraints.REMAINDER;
        calibFilePanelConstraints.insets = new Insets(0, 0, smallGap, smallGap);
        add(calibFilePanel, calibFilePanelConstraints);
        // Revalidates on every resize so the vertical flow layout of value fields is recomputed
        // for the new size.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                valuePanel.revalidate();
                revalidate();
                repaint();
            }
        });
        mapLabelToField();
    }

    /**
     * Creates one GuessParameter per name, with value 0 and not excluded from the fit, in
     * INITIAL_GUESSES_NAMES order, which the LinkedHashMap keeps.
     */
    private void mapLabelToField(){
        guessParameters.put(INITIAL_GUESSES_NAMES[0], new GuessParameter(0.0, false, INITIAL_GUESSES_NAMES[0]));
        guessParameters.put(INITIAL_GUESSES_NAMES[1], new GuessParameter(0.0, false, INITIAL_GUESSES_NAMES[1]));
        guessParameters.put(INITIAL_GUESSES_NAMES[2], new GuessParameter(0.0, false, INITIAL_GUESSES_NAMES[2]));
        guessParameters.put(INITIAL_GUESSES_NAMES[3], new GuessParameter(0.0, false, INITIAL_GUESSES_NAMES[3]));
        guessParameters.put(INITIAL_GUESSES_NAMES[4], new GuessParameter(0.0, false, INITIAL_GUESSES_NAMES[4]));
    }

    /**
     * Returns a single-selection chooser opened in the user's home folder. It shows only files
     * accepted by the extension filter, since the all-files filter is turned off. A null
     * description uses the filter constructor that takes only the extension.
     */
    protected JFileChooser generateFileChooser(String extension, String description) {
        JFileChooser fileChooser = new JFileChooser(System.getProperty("user.home"));
        ExtensionFileFilter fileFilter = (description == null) ? new ExtensionFileFilter(extension) :
                new ExtensionFileFilter(extension, description);
        fileChooser.addChoosableFileFilter(fileFilter);
        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setFileFilter(fileFilter);
        return fileChooser;
    }

    /**
     * Switches the viewer into point mode by firing its ModePointAction with a null event. It then
     * registers pointRoiManager on the viewer's ROI manager only if it is not there yet, so
     * repeated starts do not add it twice. Without a viewer, only the controls change.
     */
    protected void startRecording () {
        recording=true;
        ringSelectionLabel.setEnabled(recording);
        ringIndexBox.setEnabled(recording);
        ImageViewer context=getImageViewer();
        if (context!=null) {
            AbstractActionExt pointRoiAction=context.getAction("ModePointAction");
            if (pointRoiAction!=null) {
                pointRoiAction.actionPerformed(null);
            }
            IJRoiManager ctxRoiManager=context.getRoiManager();
            if (ctxRoiManager!=null && !ctxRoiManager.hasRoiManagerListener(pointRoiManager)) {
                context.getRoiManager().addRoiManagerListener(pointRoiManager);
            }
        }
        roiRecordingButton.setIcon(END_RECORD_ICON);
        roiRecordingButton.setToolTipText(roiRecordEnd);
    }

    /**
     * Leaves pointRoiManager registered. It ignores additions while recording is false but still
     * removes deleted points from the maps.
     */
    protected void endRecording () {
        recording=false;
        ringSelectionLabel.setEnabled(recording);
        ringIndexBox.setEnabled(recording);
        roiRecordingButton.setIcon(START_RECORD_ICON);
        roiRecordingButton.setToolTipText(roiRecordStart);
        valuePanel.revalidate();
        revalidate();
    }

    /**
     * Deletes every point ROI from the viewer's ROI manager and keeps other ROI types. The panel's
     * maps are emptied only through the roiDeleted callbacks of pointRoiManager. Nothing happens
     * unless the viewer is an ImProImageViewer.
     */
    protected void resetAllPeaks () {
        ImageViewer context=getImageViewer();
        if(context instanceof ImProImageViewer) {
            ImProImageViewer imageViewer=(ImProImageViewer) context;
            IJRoiManager roiManager=imageViewer.getRoiManager();
            // Deletes from the separate list built by getAllPointRois rather than from the
            // manager's own result.
            Collection<PointRoi> allPointRois=getAllPointRois(roiManager.getAllRois());
            for (Roi roiToDelete : allPointRois) {
                roiManager.deleteRoi(roiToDelete);
            }
            valuePanel.revalidate();
            revalidate();
            repaint();
            context.repaint();
        }
    }

    /**
     * Refills the ring choice with 1 up to the strip count, so a count of 3 offers 1, 2 and 3. The
     * earlier selection is lost, and the first item added becomes selected.
     */
    private void initRingIndexBox() {
        ringIndexBox.removeAllItems();
        if (stripCounter.getValue() != 0) {
            for (int i = 1; i <= stripCounter.getValue(); i++) {
                ringIndexBox.addItem(i);
            }
        }
    }

    /**
     * Leaves the field as it is when the value is zero or NaN, so such a value never overwrites
     * existing text.
     */
    protected void updateField(StateFocusNumberTextField field, double value) {
        if ((field != null) && (value != 0) && (!Double.isNaN(value))) {
            field.setNumberValue(Double.toString(value));
        }
    }

    /**
     * Lays out the guess panel. Row 0 holds the digits label, spinner and send button in columns 2
     * to 4; row 1 holds the column headers; the next five rows hold one guess each, followed by a
     * separator and the quadratic relative difference row. Each guess row's widgets are added
     * straight to initialGuessesPanel, which is why scans of its components find the five text
     * fields in name order.
     */
    public void initInitialGuess() {
        int x = 0;
        int y = 0;

        // first line : digits spinner and its apply button

        GridBagConstraints digitsLabelConstraints = new GridBagConstraints();
        digitsLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
        digitsLabelConstraints.gridx = 2;
        digitsLabelConstraints.gridy = y;
        digitsLabelConstraints.weightx = 1;
        digitsLabelConstraints.weighty = 0;
        digitsLabelConstraints.insets = new Insets(0, 0, 10, 5);
        initialGuessesPanel.add(digitsLabel, digitsLabelConstraints);

        GridBagConstraints digitsSpinnerConstraints = new GridBagConstraints();
        digitsSpinnerConstraints.fill = GridBagConstraints.NONE;
        digitsSpinnerConstraints.gridx = 3;
        digitsSpinnerConstraints.gridy = y;
        digitsSpinnerConstraints.weightx = 0;
        digitsSpinnerConstraints.weighty = 0;
        digitsSpinnerConstraints.insets = new Insets(0, 0, 10, 10);
        digitsSpinnerConstraints.anchor = GridBagConstraints.WEST;
        initialGuessesPanel.add(digitsSpinner, digitsSpinnerConstraints);

        GridBagConstraints digitsSpinnerButtonConstraints = new GridBagConstraints();
        digitsSpinnerButtonConstraints.fill = GridBagConstraints.NONE;
        digitsSpinnerButtonConstraints.gridx = 4;
        digitsSpinnerButtonConstraints.gridy = y;
        digitsSpinnerButtonConstraints.weightx = 0;
        digitsSpinnerButtonConstraints.weighty = 0;
        digitsSpinnerButtonConstraints.insets = new Insets(0, 0, 10, 5);
        digitsSpinnerButtonConstraints.anchor = GridBagConstraints.WEST;
        initialGuessesPanel.add(sendResultAndSetDigitsButton, digitsSpinnerButtonConstraints);
        y++;

        // second line : labels for parameters names

        //lock parameter value
        GridBagConstraints  gbcLockGuess  = new GridBagConstraints();
        gbcLockGuess.fill = GridBagConstraints.NONE;
        gbcLockGuess.gridx = 0;
        gbcLockGuess.gridy = y;
        gbcLockGuess.weightx = 0;
        gbcLockGuess.weighty = 0;
        gbcLockGuess.insets = new Insets(0, 0, 10, 10);
        JLabel lockGuessLabel = new JLabel(LOCK_ICON, JLabel.CENTER);
        lockGuessLabel.setFont(GUIUtilities.HIGHLIGHT_FONT);

        // The column 0 header is just the lock icon, placed above the lock check boxes.
        initialGuessesPanel.add(new JLabel(LOCK_ICON, JLabel.CENTER), gbcLockGuess);

        //Name Parameter
        GridBagConstraints  gbcNameGuesses  = new GridBagConstraints();
        gbcNameGuesses.fill = GridBagConstraints.NONE;
        gbcNameGuesses.gridx = 1;
        gbcNameGuesses.gridy = y;
        gbcNameGuesses.weightx = 0;
        gbcNameGuesses.weighty = 0;
        gbcNameGuesses.insets = new Insets(0, 0, 10, 10);
        JLabel nameGuessLabel = GUIUtilities.createNameLabel(messageManager.getMessage("ImPro.Image.Angle.Calibration.2D.InitialGuesses.Name"), JLabel.CENTER);
        nameGuessLabel.setFont(GUIUtilities.HIGHLIGHT_FONT);
        initialGuessesPanel.add(nameGuessLabel, gbcNameGuesses);

        //Value guess
        GridBagConstraints  gbcValueGuess  = new GridBagConstraints();
        gbcValueGuess.fill = GridBagConstraints.HORIZONTAL;
        gbcValueGuess.gridx = 2;
        gbcValueGuess.gridy = y;
        gbcValueGuess.weightx = 1;
        gbcValueGuess.weighty = 0;
        gbcValueGuess.insets = new Insets(0, 0, 10, 10);
        JLabel valueGuessLabel = GUIUtilities.createNameLabel(messageManager.getMessage("ImPro.Image.Angle.Calibration.2D.InitialGuesses.Value"), JLabel.CENTER);
        valueGuessLabel.setFont(GUIUtilities.HIGHLIGHT_FONT);
        initialGuessesPanel.add(valueGuessLabel, gbcValueGuess);

        //Result guess
        GridBagConstraints  gbcResultLabel  = new GridBagConstraints();
        gbcResultLabel.fill = GridBagConstraints.NONE;
        gbcResultLabel.gridx = 3;
        gbcResultLabel.gridwidth = 2;
        gbcResultLabel.gridy = y;
        gbcResultLabel.weightx = 0;
        gbcResultLabel.weighty = 0;
        gbcResultLabel.insets = new Insets(0, 0, 10, 10);
        JLabel resultGuessLabel = GUIUtilities.createNameLabel(messageManager.getMessage("ImPro.Image.Angle.Calibration.2D.InitialGuesses.Result"), JLabel.CENTER);
        resultGuessLabel.setFont(GUIUtilities.HIGHLIGHT_FONT);
        initialGuessesPanel.add(resultGuessLabel, gbcResultLabel);

        y++;

        //line of parameters guess
        for( x = 0; x < INITIAL_GUESSES_NAMES.length; x++) {
            InitialGuessComponent guessComponent = buildInitialGuessComponent(initialGuessesLabels[x], INITIAL_GUESSES_NAMES[x], "", x);
            addParamFitComponentToParamPanel(guessComponent, y);
            y++;
        }
        //Add separator
        GridBagConstraints  separatorConstraints = new GridBagConstraints();
        separatorConstraints.fill=GridBagConstraints.HORIZONTAL;
        separatorConstraints.gridx = 0;
        separatorConstraints.gridy = y;
        separatorConstraints.weightx = 1;
        separatorConstraints.weighty = 0;
        // A gridwidth of 0 equals GridBagConstraints.REMAINDER, so the separator spans to the last
        // column.
        separatorConstraints.gridwidth = 0;
        initialGuessesPanel.add(new JSeparator(JSeparator.HORIZONTAL), separatorConstraints);
        y++;

        //add Quadratic Relative Diff
        quadRelativeDiffTitle = GUIUtilities.createNameLabel(messageManager
                .getMessage("ImPro.Image.Angle.Calibration.2D.InitialGuesses.QuadraticRelativeDifference"), JLabel.TRAILING);
        // Filled by apply after each fit, as a percentage.
        quadRelativeDiffValue = new JLabel("");
        quadRelativeDiffValue.setFont(GUIUtilities.DEFAULT_FONT);

        GridBagConstraints quadRelativeDiffTitleConstraints = new GridBagConstraints();
        quadRelativeDiffTitleConstraints.fill = GridBagConstraints.HORIZONTAL;
        quadRelativeDiffTitleConstraints.gridx = 1;
        quadRelativeDiffTitleConstraints.gridy = y;
        quadRelativeDiffTitleConstraints.weightx = 1;
        quadRelativeDiffTitleConstraints.weighty = 0;
        quadRelativeDiffTitleConstraints.gridwidth = 2;
        quadRelativeDiffTitleConstraints.insets = new Insets(0, 0, 5, 5);
        initialGuessesPanel.add(quadRelativeDiffTitle, quadRelativeDiffTitleConstraints);

        GridBagConstraints quadRelativeDiffValueConstraints = new GridBagConstraints();
        quadRelativeDiffValueConstraints.fill = GridBagConstraints.NONE;
        quadRelativeDiffValueConstraints.gridx = 3;
        quadRelativeDiffValueConstraints.gridwidth = 2;
        quadRelativeDiffValueConstraints.gridy = y;
        quadRelativeDiffValueConstraints.weightx = 0;
        quadRelativeDiffValueConstraints.weighty = 0;
        quadRelativeDiffValueConstraints.insets = new Insets(0, 0, 5, 5);
        initialGuessesPanel.add(quadRelativeDiffValue, quadRelativeDiffValueConstraints);
        y++;

    }

    /**
     * Puts the lock box, name label, value field and result label of one guess into columns 0 to 3
     * of row y. The result label spans two columns to line up under the Result header. The
     * InitialGuessComponent itself is never added, only its parts; a null row adds nothing.
     */
    private void addParamFitComponentToParamPanel(final InitialGuessComponent guessComponent, int y) {
        int x = 0;
        int smallGap = 5;
        if (guessComponent != null) {

            GridBagConstraints  gbcCheckBox  = new GridBagConstraints();
            gbcCheckBox.fill = GridBagConstraints.NONE;
            gbcCheckBox.gridx = x;
            gbcCheckBox.gridy = y;
            gbcCheckBox.weightx = 0;
            gbcCheckBox.weighty = 0;
            gbcCheckBox.insets = new Insets(0, 0, smallGap, smallGap);
            initialGuessesPanel.add(guessComponent.getCheckBox(), gbcCheckBox);
            x++;

            GridBagConstraints  gbcTitleLabel  = new GridBagConstraints();
            gbcTitleLabel.fill= GridBagConstraints.NONE;
            gbcTitleLabel.gridx = x;
            gbcTitleLabel.gridy = y;
            gbcTitleLabel.weightx = 0;
            gbcTitleLabel.weighty = 0;
            gbcTitleLabel.insets = new Insets(0, 0, smallGap, smallGap);
            initialGuessesPanel.add(guessComponent.getTitleLabel(), gbcTitleLabel);
            x++;

            GridBagConstraints  gbcTextField  = new GridBagConstraints();
            gbcTextField.fill=GridBagConstraints.HORIZONTAL;
            gbcTextField.gridx = x;
            gbcTextField.gridy = y;
            gbcTextField.weightx = 1;
            gbcTextField.weighty = 0;
            initialGuessesPanel.add(guessComponent.getTextFieldParam(), gbcTextField);
            x++;

            GridBagConstraints  gbcResultLabel  = new GridBagConstraints();
            gbcResultLabel.fill=GridBagConstraints.NONE;
            gbcResultLabel.gridx = x;
            gbcResultLabel.gridy = y;
            gbcResultLabel.gridwidth = 2;
            gbcResultLabel.weightx = 0;
            gbcResultLabel.weighty = 0;
            initialGuessesPanel.add(guessComponent.getResultLabel(), gbcResultLabel);
            x++;
        }
    }

    /**
     * Rows start with an empty result label and accept decimal, scientific and negative values.
     * The row is registered under its parameter name, replacing any earlier row with that name.
     */
    protected InitialGuessComponent buildInitialGuessComponent(String initialGuessLabel, String initialGuessName, String resultLabel, final int index) {
        final InitialGuessComponent param = new InitialGuessComponent(initialGuessLabel, initialGuessName, "", true, true, true, 5, index);
        initialGuessComponentList.put(initialGuessName, param);
        return param;
    }

    /**
     * Ten-column field that uses the panel background for its number state; editable is applied
     * after construction.
     */
    @Override
    protected StateFocusNumberTextField generateNumberTextField(boolean editable, int precision){
        StateFocusNumberTextField textField = new StateFocusNumberTextField(true, true, precision, messageManager);
        textField.setEditable(editable);
        textField.setColumns(10);
        textField.setNumberBackground(getBackground());

        return textField;
    }

    /**
     * Keeps only PointRoi instances, in the order of the given list; an empty input gives an empty
     * list.
     */
    protected Collection<PointRoi> getAllPointRois(List<Roi> allRois) {
        Collection<PointRoi> pointRoiList=new LinkedList<>();
        for (Roi roi : allRois) {
            if(roi instanceof PointRoi) {
                pointRoiList.add((PointRoi) roi);
            }
        }
        return pointRoiList;
    }

    /**
     * Checks every field rather than stopping at the first failure, so each bad field shows its
     * error state. Ring value and margin fields must parse. A guess field must parse when filled,
     * and an empty one fails only when checkInitialGuess is true. One dialog covers all failures
     * when displayErrorMessage is set.
     */
    protected boolean isValid(boolean displayErrorMessage, boolean checkInitialGuess) {
        boolean valid=true;
        for(Component comp:valuePanel.getComponents()) {
            if(comp instanceof StateFocusNumberTextField) {
                if (!isValid((StateFocusNumberTextField) comp)) {
                    valid=false;
                }
            }
        }
        if (!isValid(valueMarginField)) {
            valid=false;
        }
        for (Component comp : initialGuessesPanel.getComponents()) {
            if (comp instanceof StateFocusNumberTextField) {
                if (!((StateFocusNumberTextField) comp).getText().isEmpty()) {
                    if (!isValid((StateFocusNumberTextField) comp)) {
                        valid = false;
                    }
                } else if (checkInitialGuess) {
                    valid = false;
                }
            }
        }
        if ((!valid) && (displayErrorMessage)) {
            JOptionPane.showMessageDialog(this, messageManager.getMessage("ImPro.Operation.Parameters.Invalid"),
                    messageManager.getMessage("ImPro.Error"), JOptionPane.ERROR_MESSAGE);
        }
        return valid;
    }

    /**
     * Empty guesses pass here; validatePanel(true) is the variant that requires them.
     */
    @Override
    public boolean validatePanel() {
        return isValid(true, false);
    }

    public boolean validatePanel(boolean checkInitialGuess) {
        return isValid(true, checkInitialGuess);
    }

    /**
     * Runs a full fit followed by a visible highlight without validating first. A
     * CalibrationException for a missing guess, or a parse error in a ring field, is printed and
     * the call ends.
     */
    @Override
    public void apply() {
        try {
            apply(false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the number of value fields equal to the strip count. New fields are numbered from the
     * current count plus one. Removal goes from the end and, when a viewer exists, first deletes
     * from it the points recorded for that ring. Going from 5 to 3 deletes ring 5's points,
     * removes field 5, then does the same for ring 4. The viewer is repainted only when a point
     * was deleted.
     */
    protected void updateValueFieldsCount() {
        int count=(int) stripCounter.getValue();
        int currentCount=valuePanel.getComponentCount();
        while (currentCount<count) {
            valuePanel.add(generateValueField(++currentCount));
        }
        boolean roiChanged=false;
        ImProImageViewer imageViewer=getImageViewer();
        IJRoiManager roiManager = (imageViewer == null) ? null : imageViewer.getRoiManager();
        while (currentCount>count) {
            if (roiManager != null) {
                Integer ringIndex=Integer.valueOf(currentCount);
                Collection<PointRoi> roisToClear=roiMap.get(ringIndex);
                if (roisToClear != null) {
                    for (PointRoi roi : roisToClear) {
                        roiManager.deleteRoi(roi);
                        roiChanged=true;
                    }
                }
            }
            valuePanel.remove(--currentCount);
        }
        initRingIndexBox();
        valuePanel.revalidate();
        valueScrollPane.getViewport().revalidate();
        valueScrollPane.revalidate();
        revalidate();
        repaint();
        if (roiChanged) {
            imageViewer.repaint();
        }
    }

    /**
     * Ring 2, point 7 gives R2_7; NameComparator reads the number back from after the last
     * underscore.
     */
    protected String buildRoiName(int ringIndex, int roiIndex) {
        return RING_PREFIX + ringIndex + SEPARATOR + roiIndex;
    }

    /**
     * A null property is treated as empty text. The field is written only when its trimmed text
     * differs, and is then put in error if the new text does not parse. So a missing key empties
     * the field and flags it.
     */
    protected void applyPropertyToField(String property, StateFocusNumberTextField field) {
        if (field!=null) {
            if (property==null) {
                property="";
            }
            double value;
            try {
                value=Double.parseDouble(property.trim());
            } catch (Exception e) {
                value=Double.NaN;
            }
            if (!property.trim().equals(field.getText().trim())) {
                field.setText(property);
                if (Double.isNaN(value)) {
                    field.setError();
                }
            }
        }
    }

    /**
     * Clears all point ROIs, fills the five guess fields, then rebuilds points for rings 1 up to
     * the current strip count from their R<ring>_count and R<ring>_<n> keys. While points are
     * added, pointRoiManager is unregistered so they are not numbered again. Each point is instead
     * registered directly with rename set to false, keeping its saved name. The listener is
     * registered again afterwards, whether or not it had been before.
     */
    protected void updateFromCalibrationProperties(Properties properties) {
        resetAllPeaks();
        // Read before the loop and not taken from the file, so rings beyond the current count are
        // skipped even if the file holds them.
        int	count=(int) stripCounter.getValue();
        applyPropertyToField(properties.getProperty(INITIAL_GUESSES_NAMES[0]), initialGuessComponentList.get(INITIAL_GUESSES_NAMES[0]).getTextFieldParam());
        applyPropertyToField(properties.getProperty(INITIAL_GUESSES_NAMES[1]), initialGuessComponentList.get(INITIAL_GUESSES_NAMES[1]).getTextFieldParam());
        applyPropertyToField(properties.getProperty(INITIAL_GUESSES_NAMES[2]), initialGuessComponentList.get(INITIAL_GUESSES_NAMES[2]).getTextFieldParam());
        applyPropertyToField(properties.getProperty(INITIAL_GUESSES_NAMES[3]), initialGuessComponentList.get(INITIAL_GUESSES_NAMES[3]).getTextFieldParam());
        applyPropertyToField(properties.getProperty(INITIAL_GUESSES_NAMES[4]), initialGuessComponentList.get(INITIAL_GUESSES_NAMES[4]).getTextFieldParam());
        // Also copies the delta0 text into the separate delta0AngleField.
        delta0AngleField.setText(properties.getProperty(INITIAL_GUESSES_NAMES[0]));
        ImProImageViewer imgViewer=getImageViewer();
        if(imgViewer!=null) {
            IJRoiManager roiManager=imgViewer.getRoiManager();
            if (roiManager!=null) {
                roiManager.removeRoiManagerListener(pointRoiManager);
                for (int ringIndex=1; ringIndex<=count; ringIndex++) {
                    Integer key=Integer.valueOf(ringIndex);
                    String roiCountStr=properties.getProperty(RING_PREFIX+ringIndex+COUNT_SUFFIX);
                    if (roiCountStr!=null) {
                        int roiCount=0;
                        try {
                            roiCount=Integer.parseInt(roiCountStr);
                            // Negative or unparsable counts become 0, so that ring loads no
                            // points.
                            if (roiCount<0) {
                                roiCount=0;
                            }
                        } catch (Exception e) {
                            roiCount=0;
                        }
                        // A counter is created and set to the saved count only when the ring has
                        // none yet; an existing counter keeps its value.
                        AtomicInteger counter=roiCountMap.get(key);
                        if (counter==null) {
                            counter=new AtomicInteger();
                            AtomicInteger previous=roiCountMap.putIfAbsent(key, counter);
                            if (previous!=null) {
                                counter=previous;
                            }
                            counter.set(roiCount);
                        }
                        for (int roiIndex=1; roiIndex<=roiCount; roiIndex++) {
                            String roiName=buildRoiName(ringIndex, roiIndex);
                            String prop=properties.getProperty(roiName);
                            if (prop!=null) {
                                // {120,45} loses its braces and splits on the comma into 120 and
                                // 45. Any other shape is skipped, while a part that is not an
                                // integer throws NumberFormatException out of this method.
                                String[] array=prop.replace(COORD_START, "").replace(COORD_END, "").split(COORD_SEPARATOR);
                                if (array.length==2) {
                                    PointRoi pRoi=new PointRoi(Integer.parseInt(array[0].trim()), Integer.parseInt(array[1].trim()));
                                    pRoi.setName(roiName);
                                    roiManager.addRoi(pRoi);
                                    addRoi(pRoi, ringIndex, false);
                                }
                            }
                        }
                    }
                }
                roiManager.addRoiManagerListener(pointRoiManager);
            }
        }
        revalidate();
        repaint();
    }

    /**
     * Reads the ring count from the key named like stripCounter (Q_count or 2Theta_count); a
     * missing or non-integer value throws NumberFormatException before anything changes. After the
     * fields are resized, each ring value is read by field name (Q_1, Q_2 and so on). The margin
     * is read from paramName_delta and visibility from paramName_visible, where anything but true,
     * ignoring case, unchecks the box.
     */
    protected void updateFromSampleProperties(Properties properties) {
        String countStr=properties.getProperty(stripCounter.getName());
        int count=Integer.parseInt(countStr);
        stripCounter.setValue(count, true, false);
        updateValueFieldsCount();
        for(Component comp:valuePanel.getComponents()) {
            if(comp instanceof StateFocusNumberTextField) {
                applyPropertyToField(properties.getProperty(comp.getName()), (StateFocusNumberTextField) comp);
            }
        }
        valueMarginField.setText(properties.getProperty(valueMarginField.getName()));
        visibleCheckBox.setSelected(Boolean.parseBoolean(properties.getProperty(visibleCheckBox.getName())));
        valuePanel.revalidate();
        valueScrollPane.getViewport().revalidate();
        valueScrollPane.revalidate();
        revalidate();
        repaint();
        // Applies the visibility box at once, since setSelected here does not go through
        // actionPerformed.
        updatedVisibility();
    }

    /**
     * On a read failure the error is logged and shown in a dialog, and null is returned to the
     * caller.
     */
    protected Properties extractProperties(File toLoad) {
        // The stream is closed by try-with-resources whether or not loading succeeds.
        Properties properties=new Properties();
        try (InputStream is=new FileInputStream(toLoad)) {
            properties.load(is);
        } catch (Exception e) {
            String errorMessage=String.format(messageManager.getMessage("ImPro.File.Read.Error"), toLoad.getAbsolutePath());
            Logger.getLogger(applicationId).log(Level.SEVERE, errorMessage, e);
            JOptionPane.showMessageDialog(this, errorMessage, messageManager.getMessage("ImPro.Error"), JOptionPane.ERROR_MESSAGE);
            properties=null;
        }
        return properties;
    }

    protected void loadSampleProperties(File toLoad) {
        Properties properties=extractProperties(toLoad);
        if (properties!=null) {
            updateFromSampleProperties(properties);
        }
    }

    protected void loadCalibrationProperties(File toLoad) {
        Properties properties=extractProperties(toLoad);
        if (properties!=null) {
            updateFromCalibrationProperties(properties);
        }
    }

    /**
     * ok starts at 0, the value of JOptionPane.YES_OPTION, so a new file is written without asking
     * and an existing one only after the user confirms. The written keys are the margin, the five
     * guesses, then, for each ring with recorded points, its counter and one {x,y} entry per
     * point. Any failure is logged and shown, and nothing is rethrown.
     */
    protected void saveCalibrationProperties(File toSave) {
        try {
            int ok=0;
            if (toSave.exists()) {
                ok=JOptionPane.showConfirmDialog(this, String.format(messageManager.getMessage("ImPro.File.Exists.Warning"), toSave.getName()), messageManager.getMessage("ImPro.Warning"), JOptionPane.YES_NO_OPTION);
            }
            if (ok==JOptionPane.YES_OPTION) {
                // OrderedProperties enumerates keys in the order they were put.
                Properties properties=new OrderedProperties();
                int ringCount= (int) stripCounter.getValue();
                properties.setProperty(valueMarginField.getName(), valueMarginField.getText());
                properties.setProperty(INITIAL_GUESSES_NAMES[0], initialGuessComponentList.get(INITIAL_GUESSES_NAMES[0]).getTextFieldParam().getText());
                properties.setProperty(INITIAL_GUESSES_NAMES[1], initialGuessComponentList.get(INITIAL_GUESSES_NAMES[1]).getTextFieldParam().getText());
                properties.setProperty(INITIAL_GUESSES_NAMES[2], initialGuessComponentList.get(INITIAL_GUESSES_NAMES[2]).getTextFieldParam().getText());
                properties.setProperty(INITIAL_GUESSES_NAMES[3], initialGuessComponentList.get(INITIAL_GUESSES_NAMES[3]).getTextFieldParam().getText());
                properties.setProperty(INITIAL_GUESSES_NAMES[4], initialGuessComponentList.get(INITIAL_GUESSES_NAMES[4]).getTextFieldParam().getText());
                for (int rIndex=1; rIndex<=ringCount; rIndex++) {
                    Integer ringIndex=Integer.valueOf(rIndex);
                    Collection<PointRoi> ringRois=roiMap.get(ringIndex);
                    if ((ringIndex!=null) && (ringRois!=null)) {
                        List<PointRoi> roisToSave=new ArrayList<>(ringRois);
                        // Numeric sort on the index after the last underscore, so R1_2 comes
                        // before R1_10; the concurrent sets themselves have no order.
                        Collections.sort(roisToSave, new NameComparator());
                        AtomicInteger counter=roiCountMap.get(ringIndex);
                        if (counter!=null) {
                            properties.setProperty(RING_PREFIX+ringIndex+COUNT_SUFFIX, Integer.toString(counter.get()));
                        }
                        for (PointRoi roi : roisToSave) {
                            Polygon poly=roi.getPolygon();
                            // Only the first vertex of each point ROI's polygon is saved.
                            properties.setProperty(roi.getName(), COORD_START+poly.xpoints[0]+COORD_SEPARATOR+poly.ypoints[0]+COORD_END);
                        }
                        roisToSave.clear();
                    }
                }
                try (OutputStream out=new FileOutputStream(toSave)) {
                    // The panel title becomes the file's comment line.
                    properties.store(out, getTitle());
                }
            }
        } catch (Exception e) {
            String errorMessage=String.format(messageManager.getMessage("ImPro.File.Write.Error"), toSave.getAbsolutePath());
            Logger.getLogger(applicationId).log(Level.SEVERE, errorMessage, e);
            JOptionPane.showMessageDialog(this, errorMessage, messageManager.getMessage("ImPro.Error"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Field n starts at 0.001 times n, so field 3 shows 0.003. It is named paramName_n, the key
     * used in sample files, and its border shows the display name with n as a subscript. Edits set
     * changed, and Enter triggers validation and a highlight through actionPerformed.
     */
    protected StateFocusNumberTextField generateValueField(int index) {
        StateFocusNumberTextField field=new StateFocusNumberTextField(true, true, true, messageManager);
        field.setColumns(5);
        field.setNoValueText("");
        field.clear();
        field.setNumberValue(Double.toString(0.001*index));
        field.getDocument().addDocumentListener(this);
        field.addActionListener(this);
        field.setName(paramName+SEPARATOR+index);
        field.setBorder(new TitledBorder(field.getBorder(), NumberUtils.subscriptToString(paramDisplayName, index), TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION, GUIUtilities.DESCRITPION_FONT));
        return field;
    }

    /**
     * The field is put in error when its text is empty, does not parse, or parses to NaN.
     */
    protected boolean isValid(StateFocusNumberTextField field) {
        boolean valid=true;
        if (Double.isNaN(getDouble(field))) {
            valid=false;
            field.setErrorText(field.getText());
            field.setError();
        }
        return valid;
    }

    /**
     * Any parse failure, including empty text, gives NaN, which callers treat as invalid.
     */
    protected double getDouble(StateFocusNumberTextField field) {
        double result;
        try {
            result=Double.parseDouble(field.getText());
        } catch (Exception e) {
            result=Double.NaN;
        }
        return result;
    }

    protected MessageManager getMessageManager() {
        return messageManager;
    }

    protected String getApplicationId() {
        return applicationId;
    }

    /**
     * One entry per component of valuePanel, in display order; an unparsable field gives NaN.
     */
    protected double[] getValues() {
        Component[] components=valuePanel.getComponents();
        double[] values=new double[components.length];
        int index=0;
        for (Component comp : components) {
            if (comp instanceof StateFocusNumberTextField) {
                values[index++]=getDouble((StateFocusNumberTextField) comp);
            }
        }
        return values;
    }

    /**
     * With doCompute and a processor, the locks are refreshed and the guesses read, throwing
     * CalibrationException if one is empty. The fit then runs only when at least one point has
     * been recorded. Ring values are parsed straight from the fields, so an invalid one throws
     * NumberFormatException. The highlight at the end runs in every case, even without a fit.
     */
    protected void apply(boolean silently, boolean doCompute) throws CalibrationException {
        CalibrationDiagramProcessor calibProcessor = null;
        if (doCompute) {
            calibProcessor = getCalibrationProcessor();
            if (calibProcessor != null) {
                checkForceGuessParameters();
                double[] initialGuesses=initGuesses();
                // The PONI starting point is the poniX and poniZ guesses, at indexes 2 and 3.
                double[] poniCoordinate=new double[2];
                poniCoordinate[0]=initialGuesses[2];
                poniCoordinate[1]=initialGuesses[3];

                int ringCount=(int) stripCounter.getValue();
                // Sized from the strip counter; valueChange keeps the field count equal to it.
                double[] peakValues=new double[ringCount];
                int peakIndex=0;
                if (!roiMap.isEmpty()) {
                    for (Component comp : valuePanel.getComponents()) {
                        if (comp instanceof StateFocusNumberTextField) {
                            StateFocusNumberTextField field=(StateFocusNumberTextField) comp;
                            peakValues[peakIndex++]=Double.parseDouble(field.getText());
                        }
                    }
                    // digits is passed as a byte, which the spinner's 0 to 10 range fits.
                    // guessParameters carries each parameter's value and lock flag into the fit.
                    double[] results=calibProcessor.doCalibration(peakValues, roiMap, initialGuesses, poniCoordinate,
                            ringCount, MAX_ITERATION, MAX_EVAL, digitsSpinner.getNumberValue().byteValue(), guessParameters);

                    resultsCompute = results;
                    updateCalibrationResultsDisplay(results);
                    // The processor's relative difference is multiplied by 100 and shown with the
                    // four-decimal pattern plus a percent sign, so 0.0123 is shown as 1.23 in that
                    // pattern.
                    quadRelativeDiffValue.setText(Format.formatValue(calibProcessor.getQuadRelativeDiff() * 100,
                            QUADRATIC_REL_DIFF_FORMAT) + QUADRATIC_REL_DIFF_UNIT);
                }
            }
        }
        doHighlight(silently);
    }

    /**
     * Results are read as holding only the unlocked parameters, in delta0, gamma0, poniX, poniZ,
     * distance order, with index moving past free ones only. With gamma0 and poniZ locked,
     * results[0] goes to delta0, results[1] to poniX and results[2] to distance, and the locked
     * rows show empty text. Nothing is shown unless the acquisition data manager is a
     * UserEditableAcquisitionDataManager.
     */
    protected void updateCalibrationResultsDisplay(double[] results) {
        int index = 0;
        CalibrationDiagramProcessor processor = getCalibrationProcessor();
        String parameterFormat;
        if (processor == null) {
            parameterFormat = "%.4" + digitsSpinner.getNumberValue().toString() + "f";
        } else {
            // With a processor, the digit count is turned into a number pattern by the processor
            // itself.
            parameterFormat = processor.getFormat(digitsSpinner.getNumberValue().byteValue());
        }
        if (acquisitionDataManager instanceof UserEditableAcquisitionDataManager) {
            if (guessParameters.get("delta0").isEjectFromCalibration()) {
                initialGuessComponentList.get("delta0").setResultLabel("");
            } else {
                initialGuessComponentList.get("delta0").setResultLabel(Format.formatValue(results[index], parameterFormat));
                index++;
            }
            if (guessParameters.get("gamma0").isEjectFromCalibration()) {
                initialGuessComponentList.get("gamma0").setResultLabel("");
            } else {
                initialGuessComponentList.get("gamma0").setResultLabel(Format.formatValue(results[index], parameterFormat));
                index++;
            }
            if (guessParameters.get("poniX").isEjectFromCalibration()) {
                initialGuessComponentList.get("poniX").setResultLabel("");
            } else {
                initialGuessComponentList.get("poniX").setResultLabel(Format.formatValue(results[index], parameterFormat));
                index++;
            }
            if (guessParameters.get("poniZ").isEjectFromCalibration()) {
                initialGuessComponentList.get("poniZ").setResultLabel("");
            } else {
                initialGuessComponentList.get("poniZ").setResultLabel(Format.formatValue(results[index], parameterFormat));
                index++;
            }
            if (guessParameters.get("distance").isEjectFromCalibration()) {
                initialGuessComponentList.get("distance").setResultLabel("");
            } else {
                initialGuessComponentList.get("distance").setResultLabel(Format.formatValue(results[index], parameterFormat));
                index++;
            }
        }
    }

    /**
     * Sends the current ring values and margin to the highlighter. Unless silent, the
     * highlighter's own values are then written back to the fields and changed is cleared.
     * Clearing it after update means any document events raised while the fields are filled do not
     * leave the flag set.
     */
    protected void doHighlight(boolean silently) {
        AbstractDiffractionDiagramHighlighter highlighter=getHighlighter();
        if (highlighter!=null) {
            highlighter.highlight(getValues(), getDouble(valueMarginField));
            if (!silently) {
                update(highlighter.getValues(), highlighter.getValueMargin());
                changed=false;
            }
        }
    }

    /**
     * A zero or unparsable field gives half the processor's calibration precision instead, so a
     * precision of 0.001 yields 0.0005.
     */
    protected double getValue(StateFocusNumberTextField field) {
        double value;
        try {
            value = Double.parseDouble(field.getText());
            if (value == 0.0) {
                value = getCalibrationProcessor().getCalibrationPrecision() / 2;
            }
        } catch (Exception e) {
            value = getCalibrationProcessor().getCalibrationPrecision() / 2;
        }
        return value;
    }

    /**
     * Walks initialGuessesPanel's components and takes the text fields in layout order, which is
     * INITIAL_GUESSES_NAMES order. An empty field shows a dialog, then throws
     * CalibrationException. A zero becomes half the calibration precision, so with a precision of
     * 0.001 it becomes 0.0005. The values are also stored in guessParameters.
     */
    private double[] initGuesses() throws CalibrationException {
        double[] initialGuesses = new double[5];
        int x = 0;
        for (Component comp : initialGuessesPanel.getComponents()) {
            if (comp instanceof StateFocusNumberTextField) {
                StateFocusNumberTextField field = (StateFocusNumberTextField) comp;
                if (field.getText().isEmpty()) {
                    JOptionPane.showMessageDialog(this, messageManager.getMessage("ImPro.Image.Angle.Calibration.2D.InitialGuesses.Invalid"),
                            messageManager.getMessage("ImPro.Error"), JOptionPane.ERROR_MESSAGE);
                    throw new CalibrationException(messageManager.getMessage("ImPro.Image.Angle.Calibration.2D.InitialGuesses.Invalid"));
                }
                if (Double.parseDouble(field.getText()) == 0) {
                    initialGuesses[x++] = (getCalibrationProcessor().getCalibrationPrecision() / 2);
                } else {
                    initialGuesses[x++] = (Double.parseDouble(field.getText()));
                }
            }
        }
        guessParameters.get(INITIAL_GUESSES_NAMES[0]).setValue(initialGuesses[0]);
        guessParameters.get(INITIAL_GUESSES_NAMES[1]).setValue(initialGuesses[1]);
        guessParameters.get(INITIAL_GUESSES_NAMES[2]).setValue(initialGuesses[2]);
        guessParameters.get(INITIAL_GUESSES_NAMES[3]).setValue(initialGuesses[3]);
        guessParameters.get(INITIAL_GUESSES_NAMES[4]).setValue(initialGuesses[4]);
        return initialGuesses;
    }

    /**
     * The calibration processor doubles as the highlighter, so both roles share its ring values
     * and margin.
     */
    protected AbstractDiffractionDiagramHighlighter getHighlighter() {
        return getCalibrationProcessor();
    }

    /**
     * Null when no processor manager is available; otherwise the processor registered for
     * pluginClass, cast to CalibrationDiagramProcessor.
     */
    protected CalibrationDiagramProcessor getCalibrationProcessor() {
        CalibrationDiagramProcessor processor=null;
        ProcessorManager processorManager=getProcessorManager();
        if (processorManager!=null) {
            processor=(CalibrationDiagramProcessor) processorManager.getProcessor(pluginClass);
        }
        return processor;
    }

    /**
     * Returns the processor's graphical context only when it is an ImProImageViewer, otherwise
     * null; the ROI operations of the panel all go through this.
     */
    protected ImProImageViewer getImageViewer() {
        ImProImageViewer imageViewer=null;
        CalibrationDiagramProcessor calibProcessor=getCalibrationProcessor();
        if (calibProcessor!=null) {
            ImageViewer context=calibProcessor.getGraphicalImageContext();
            if (context instanceof ImProImageViewer) {
                imageViewer=(ImProImageViewer) context;
            }
        }
        return imageViewer;
    }

    /**
     * Runs on the event dispatch thread and waits for it to finish. The strip counter is first set
     * to the number of values. Field i then gets value i formatted by getText, and the margin
     * field gets delta. A null array leaves everything untouched, the margin included.
     */
    protected void update(final double[] values, final double delta) {
        Runnable runnable=new Runnable() {
            @Override
            public void run() {
                if (values!=null) {
                    if (stripCounter.getValue()!= values.length) {
                        stripCounter.setNumberValue(values.length);
                    }
                    for (int i=0; i<values.length; i++) {
                        Component comp = valuePanel.getComponent(i);
                        if(comp instanceof StateFocusNumberTextField) {
                            StateFocusNumberTextField field = (StateFocusNumberTextField) comp;
                            field.setNumberValue(getText(values[i]));
                        }
                    }
                    valueMarginField.setNumberValue(getText(delta));
                }
            }
        };
        try {
            GUIUtilities.invokeInEDTAndWait(runnable);
        } catch (InvocationTargetException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the five-decimal pattern through the project formatter; if that yields blank text or
     * throws, Double.toString is used instead.
     */
    protected String getText(double val) {
        String text;
        try {
            text=Format.formatValue(val, STRIP_VALUE_FORMAT);
            if (text.trim().isEmpty()) {
                text=Double.toString(val);
            }
        } catch (Exception e) {
            text=Double.toString(val);
        }
        return text;
    }

    protected boolean changed() {
        return changed;
    }

    /**
     * The highlighter is attached to its masked viewer only when the box is checked and the panel
     * is displayed. In every other case it is detached, so hiding the panel also hides the
     * highlight.
     */
    protected void updatedVisibility() {
        AbstractDiffractionDiagramHighlighter highlighter = getHighlighter();
        if (highlighter != null) {
            IRoiImageViewer viewer=highlighter.getMaskedImageViewer();
            if (viewer instanceof ImProImageViewer) {
                if (visibleCheckBox.isSelected() && isDisplayed()) {
                    ((ImProImageViewer) viewer).addPixelHighlighter(highlighter);
                } else {
                    ((ImProImageViewer) viewer).removePixelHighlighter(highlighter);
                }
            }
        }
    }

    /**
     * Acts only when the last fit stored exactly five results. It resends them with the chosen
     * digit count through the processor's acquisition data manager, redraws the result labels and
     * does a visible highlight. Before any fit, resultsCompute is null and the call does nothing.
     */
    protected void applyCalibrationFormat() {
        CalibrationDiagramProcessor calibProcessor = getCalibrationProcessor();
        if (calibProcessor != null){
            double[] resultsCalibration = resultsCompute;
            if((resultsCalibration != null) && (resultsCalibration.length == 5)){
                Number digits = digitsSpinner.getNumberValue();
                calibProcessor.sendResultToContextManager(calibProcessor.getAcquisitionDataManager(),
                        resultsCalibration, guessParameters, digits.byteValue());
                updateCalibrationResultsDisplay(resultsCalibration);

                doHighlight(false);
            }
        }
    }

    /**
     * The first time the panel is shown, a highlight without fitting fills the fields from the
     * processor. Visibility is re-evaluated on every show and hide.
     */
    @Override
    public void setDisplayed(boolean displayed) {
        super.setDisplayed(displayed);
        if(displayed && !displayedOnce) {
            displayedOnce=true;
            try {
                apply(false, false);
            } catch (CalibrationException e) {
                e.printStackTrace();
            }
        }
        updatedVisibility();
    }

    /**
     * Discards edits by reloading the ring count, values and margin from the highlighter. Nothing
     * happens when it has no values or an empty array.
     */
    @Override
    public void cancel() {
        AbstractDiffractionDiagramHighlighter highlighter = getHighlighter();
        if (highlighter!=null) {
            double[] values=highlighter.getValues();
            if (values!=null) {
                int count=values.length;
                if (count>0) {
                    stripCounter.setValue(count, true, false);
                    updateValueFieldsCount();
                    int i=0;
                    for(Component comp:valuePanel.getComponents()) {
                        if(comp instanceof StateFocusNumberTextField) {
                            StateFocusNumberTextField field=(StateFocusNumberTextField) comp;
                            field.setNumberValue(getText(values[i++]));
                        }
                    }
                    valueMarginField.setNumberValue(getText(highlighter.getValueMargin()));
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
        return false;
    }

    @Override
    public void addMediator(Mediator<?> mediator) {
        // Nothing to do
    }

    @Override
    public void removeMediator(Mediator<?> mediator) {
        // Nothing to do
    }

    @Override
    public void acquisitionDataChanged(AcquisitionDataEvent event) {
        // Nothing to do
    }

    /**
     * Moves the listener registration from the old manager to the new one. Passing the same
     * instance does nothing, so a manager is never registered twice.
     */
    @Override
    public void setAcquisitionDataManager(IAcquisitionDataManager acquisitionDataManager) {
        if (this.acquisitionDataManager!=acquisitionDataManager) {
            if (this.acquisitionDataManager != null) {
                this.acquisitionDataManager.removeAcquisitionDataListener(this);
            }
            this.acquisitionDataManager=acquisitionDataManager;
            if (acquisitionDataManager!=null) {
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
        // Nothing to do
    }

    /**
     * Stores the positions, then re-applies silently when there are no pending edits.
     */
    @Override
    public void setPositions(int... positions) {
        this.positions=positions;
        autoApply();
    }

    /**
     * Silent and without fitting: the highlighter gets the current values, but the fields are not
     * rewritten. Skipped while changed is true.
     */
    protected void autoApply() {
        if (!changed()) {
            try {
                apply(true, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only events from stripCounter count. They mark the panel changed and resize the value
     * fields, which also deletes the points of removed rings.
     */
    @Override
    public void valueChange(WheelSwitchEvent evt) {
        if (evt!=null && evt.getSource()==stripCounter) {
            changed=true;
            updateValueFieldsCount();
        }
    }

    /**
     * Any text change in a ring value or margin field marks the panel changed, which stops
     * autoApply until the next visible highlight.
     */
    @Override
    public void insertUpdate(DocumentEvent e) {
        changed=true;
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        changed=true;
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        changed=true;
    }

    /**
     * Dispatches by source. The visibility box toggles the highlight. Enter in the digits editor
     * and the send button both reformat and resend the last results. Enter in a ring value or
     * margin field validates the panel and, if it is valid, does a visible highlight without
     * fitting.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e!=null) {
            if (e.getSource()==visibleCheckBox) {
                updatedVisibility();
            } else if (digitsSpinner.getEditor() instanceof JSpinner.DefaultEditor && ((JSpinner.DefaultEditor) digitsSpinner.getEditor())
                    .getTextField().equals(e.getSource())) {
                applyCalibrationFormat();
            } else if (sendResultAndSetDigitsButton.equals(e.getSource())) {
                applyCalibrationFormat();
            } else if (e.getSource() instanceof StateFocusNumberTextField) {
                if (validatePanel()) {
                    try {
                        apply(false, false);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Runs after a deletion. When the ring's set is now empty, the ring is dropped from roiMap and
     * roiCountMap, so the next point recorded for it is named from 1 again. If the removed set is
     * non-empty because a point arrived meanwhile, it is put back. When another set already took
     * its place, the points move into that set and that ring's counter is raised to at least the
     * removed counter's value.
     */
    protected void treatPotentialClearedRoiList(Collection<PointRoi> rois, Integer ringIndex) {
        if (rois!=null && ringIndex!=null && rois.isEmpty()) {
            rois=roiMap.remove(ringIndex);
            AtomicInteger count=roiCountMap.remove(ringIndex);
            if (rois!=null && !rois.isEmpty()) {
                Collection<PointRoi> previous=roiMap.putIfAbsent(ringIndex, rois);
                if (previous!=null && previous!=rois) {
                    previous.addAll(rois);
                    rois.clear();
                    if (count!=null) {
                        AtomicInteger previousCount=roiCountMap.putIfAbsent(ringIndex, count);
                        if (previousCount!=null && previousCount!=count) {
                            int val=previousCount.get();
                            // Compare-and-set loop that retries until the stored counter is no
                            // lower than the removed one, without ever lowering it.
                            while (val<count.get()) {
                                if (!previousCount.weakCompareAndSet(val, count.get())) {
                                    val=previousCount.get();
                                }else {
                                    val=previousCount.get();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * With rename, the ring's counter is created if needed and incremented, and the point is named
     * from it, so the third point recorded for ring 2 becomes R2_3. Without rename, as when
     * loading a file, the existing name is kept. putIfAbsent on both maps makes concurrent first
     * insertions for a ring share one counter and one set. A null point or ring does nothing.
     */
    protected void addRoi(PointRoi pRoi, Integer ringIndex, boolean rename) {
        if (pRoi!=null && ringIndex!=null) {
            if (rename) {
                AtomicInteger counter=roiCountMap.get(ringIndex);
                if (counter==null) {
                    counter=new AtomicInteger();
                    AtomicInteger previousCounter=roiCountMap.putIfAbsent(ringIndex, counter);
                    if (previousCounter!=null) {
                        counter=previousCounter;
                    }
                }
                pRoi.setName(buildRoiName(ringIndex, counter.incrementAndGet()));
            }
            Collection<PointRoi> rois=roiMap.get(ringIndex);
            if (rois==null) {
                rois=Collections.newSetFromMap(new ConcurrentHashMap<PointRoi, Boolean>());
                Collection<PointRoi> previous=roiMap.putIfAbsent(ringIndex, rois);
                if (previous!=null) {
                    rois=previous;
                }
            }
            rois.add(pRoi);
            roiRings.put(pRoi, ringIndex);
        }
    }

    /**
     * Syncs the lock boxes with the fit. A checked box makes its field read-only and grey and
     * excludes that parameter from the calibration; an unchecked one makes it editable, white and
     * included. Rows whose field is empty keep their previous state. The field's name is the key
     * into guessParameters.
     */
    public void checkForceGuessParameters() {
        for (Map.Entry<String, InitialGuessComponent> component : initialGuessComponentList.entrySet()) {
            InitialGuessComponent guessComponent=component.getValue();
            JCheckBox cb=guessComponent.getCheckBox();
            StateFocusNumberTextField myField=guessComponent.getTextFieldParam();
            if((myField != null) && (!myField.getText().isEmpty())){
                boolean canEdit=cb.isSelected();
                myField.setEditable(!canEdit);
                String myNameLabel = myField.getName();
                if(canEdit) {
                    myField.setBackground(Color.LIGHT_GRAY);

                    GuessParameter parameter = guessParameters.get(myNameLabel);
                    parameter.setEjectFromCalibration(true);
                } else {
                    myField.setBackground(Color.WHITE);

                    GuessParameter parameter = guessParameters.get(myNameLabel);
                    parameter.setEjectFromCalibration(false);
                }
            }
        }
    }

    /**
     * keys() enumerates keys in insertion order. Each put appends its key to propNames, and remove
     * takes out the first occurrence.
     */
    protected class OrderedProperties extends Properties {

        private static final long serialVersionUID = -97034845487338410L;

        protected final List<Object> propNames;

        public OrderedProperties() {
            super();
            propNames=new ArrayList<>();
        }

        @Override
        public synchronized Object put(Object key, Object value) {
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
            return Collections.enumeration(propNames);
        }

    }

    /**
     * Bridges viewer ROI events to the panel's maps. Additions count only while recording, only
     * for point ROIs, and go to the ring chosen in ringIndexBox. Deletions are always tracked, so
     * deleting a point outside recording still drops it from the fit.
     */
    protected class PointRoiManager implements IRoiManagerListener {

        @Override
        public void roiModeChanged(RoiEvent event) {
            // Nothing to do
        }

        @Override
        public void roiAdded(RoiEvent event) {
            if(recording && event!=null) {
                Roi roi=event.getRoi();
                if (roi instanceof PointRoi) {
                    PointRoi pRoi=(PointRoi) roi;
                    // Null when the ring list is empty; addRoi then ignores the point.
                    Integer ringIndex = (Integer) ringIndexBox.getSelectedItem();
                    addRoi(pRoi, ringIndex, true);
                }
            }
        }

        @Override
        public void roiChanged(RoiEvent event) {
            // Nothing to do
        }

        @Override
        public void roiDeleted(RoiEvent event) {
            if (event!=null) {
                Roi roi=event.getRoi();
                if (roi instanceof PointRoi) {
                    PointRoi pRoi=(PointRoi) roi;
                    // Removing from roiRings first shows whether the point belongs to this panel;
                    // points it never tracked are ignored.
                    Integer ringIndex=roiRings.remove(pRoi);
                    if (ringIndex!=null) {
                        Collection<PointRoi> rois=roiMap.get(ringIndex);
                        if (rois!=null) {
                            rois.remove(pRoi);
                        }
                        treatPotentialClearedRoiList(rois, ringIndex);
                    }
                }
            }
        }

    }

    /**
     * Orders points by the integer after the last underscore in their names, so R3_2 sorts before
     * R3_10, which string order would reverse. Null points sort first. A missing name, a name
     * without an underscore, or a non-number gives -1.
     */
    protected class NameComparator implements Comparator<PointRoi> {

        protected int extractIndex(String name) {
            int result=-1;
            if (name!=null) {
                int index=name.lastIndexOf(SEPARATOR);
                if (index>-1) {
                    try {
                        result=Integer.parseInt(name.substring(index+1).trim());
                    } catch (Exception e) {
                        result=-1;
                    }
                }
            }
            return result;
        }

        @Override
        public int compare(PointRoi o1, PointRoi o2) {
            int result;
            if (o1==null) {
                if (o2==null) {
                    result=0;
                } else {
                    result=-1;
                }
            } else if (o2==null) {
                result=1;
            } else {
                result=Integer.compare(extractIndex(o1.getName()), extractIndex(o2.getName()));
            }
            return result;
        }

    }

    /**
     * Holds the widgets of one guess row: lock box, name label, value field and result label. It
     * is never displayed itself; initInitialGuess places its parts in initialGuessesPanel.
     * Toggling a lock box reapplies all locks at once through checkForceGuessParameters.
     */
    public class InitialGuessComponent extends JComponent {

        private static final long serialVersionUID = -5795241770614645715L;

        private JLabel titleLabel;
        private StateFocusNumberTextField textFieldParam;
        private JCheckBox checkBoxLockValue;
        private int parameterIndex;
        private JLabel resultLabel;
        private AbstractAction lockParamGuessAction = new AbstractAction() {
            private static final long serialVersionUID = 5872301226045820669L;

            @Override
            public void actionPerformed(ActionEvent e) {
                checkForceGuessParameters();
            }
        };

        public InitialGuessComponent(String initialGuessLabel, String initialGuessName, String resultLabel, boolean allowFloatValues,
                                    boolean allowScientificValues, boolean allowNegativeValues, int significantValue, int index) {
            super();
            parameterIndex = index;
            this.titleLabel=GUIUtilities.createNameLabel(initialGuessLabel);
            this.resultLabel=new JLabel(resultLabel);
            this.resultLabel.setFont(GUIUtilities.DEFAULT_FONT);
            this.textFieldParam = new StateFocusNumberTextField(allowFloatValues, allowScientificValues, allowNegativeValues, significantValue, messageManager);
            this.textFieldParam.setName(initialGuessName);
            this.textFieldParam.setEditable(true);
            this.textFieldParam.setNoValueText("");
            this.textFieldParam.setNoValueBackground(textFieldParam.getNumberBackground());
            // Minimum and maximum sizes are set equal to the preferred 150 by 20.
            this.textFieldParam.setPreferredSize(new Dimension(150, 20));
            this.textFieldParam.setMinimumSize(this.textFieldParam.getPreferredSize());
            this.textFieldParam.setMaximumSize(this.textFieldParam.getPreferredSize());
            this.checkBoxLockValue = new CheckBox();
            this.checkBoxLockValue.setSelected(false);

            this.checkBoxLockValue.setVisible(true);

            this.checkBoxLockValue.addActionListener(lockParamGuessAction);
        }

        protected JCheckBox getCheckBox(){
            return checkBoxLockValue;
        }
        /**
         * @return the titleLabel
         */
        public JLabel getTitleLabel() {
            return titleLabel;
        }

        /**
         * @param titleLabel the titleLabel to set
         */
        public void setTitleLabel(JLabel titleLabel) {
            // Only the reference changes; the label already placed in initialGuessesPanel stays on
            // screen.
            this.titleLabel = titleLabel;
        }

        /**
         * @return the resultLabel
         */
        public JLabel getResultLabel() {
            return resultLabel;
        }

        /**
         * @param resultLabel the resultLabel to set
         */
        public void setResultLabel(String resultLabel) {
            this.resultLabel.setText(resultLabel);
        }

        /**
         * @return the textFieldParam
         */
        public StateFocusNumberTextField getTextFieldParam() {
            return textFieldParam;
        }

        /**
         * @param textFieldParam the textFieldParam to set
         */
        public void setTextFieldParam(StateFocusNumberTextField textFieldParam) {
            // Only the reference changes; the panel keeps showing the old field, while
            // getTextFieldParam, and the save, load and lock code that use it, get the new one.
            this.textFieldParam = textFieldParam;
        }

        /**
         * @return the parameterIndex
         */
        public int getParameterIndex() {
            return parameterIndex;
        }

        /**
         * @param parameterIndex the parameterIndex to set
         */
        public void setParameterIndex(int parameterIndex) {
            this.parameterIndex = parameterIndex;
        }
    }

    /**
     * A folder given here becomes the start folder of both choosers and clears their selection.
     * Plain files, and the folder the calibration chooser already uses, are ignored.
     */
    @Override
    public void setFile(File file) {
        if ((file != null) && (file.isDirectory()) && (!file.equals(calibFileChooser.getCurrentDirectory()))) {
            calibFileChooser.setCurrentDirectory(file);
            calibFileChooser.setSelectedFile(null);
            sampleFileChooser.setCurrentDirectory(file);
            sampleFileChooser.setSelectedFile(null);
        }
    }


}
