/*
 * Exports 2Theta/Psi polar data computed from the masked image's ROI. exportPolar2ThetaPsi records
 * a replayable macro, builds the target file path from a pattern, and reads detector geometry from
 * the acquisition data manager. It then runs the ROI values through a TwoThetaPsiCalculator via
 * FlatMatrixCalculationTools and passes the result to the subclass's writeNexusData. setSelected
 * switches a multi-loading mode in which several images share one file timestamp and one overwrite
 * decision, and the extractor runs only when the file path changes or the mode ends. A modal
 * OverWriteDialog asks before an existing file is reused.
 */
package fr.ixsario.fusion.image.processor.image;

import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.target.IAcquisitionDataTarget;
import fr.ixsario.cdma.box.util.CDMABoxUtils;
import fr.ixsario.comete.definition.data.information.NumberInformation;
import fr.ixsario.comete.swing.image.util.ij.CometeIJMathTool;
import fr.ixsario.comete.swing.image.util.ij.RoiAndPluginUtil;
import fr.ixsario.data.container.matrix.AbstractNumberMatrix;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.IPositionTarget;
import fr.ixsario.data.target.IStackShapeTarget;
import fr.ixsario.data.target.TargetDelegate;
import fr.ixsario.data.target.scalar.IBooleanTarget;
import fr.ixsario.fusion.image.file.ExtractorAdapter;
import fr.ixsario.fusion.image.processor.I2ThetaPsiProcessor;
import fr.ixsario.fusion.image.target.IApplicationVersionTarget;
import fr.ixsario.fusion.image.target.IOperationIndexTarget;
import fr.ixsario.fusion.image.target.IProgressiveLoggingTarget;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.awt.WindowUtils;
import fr.ixsario.lib.project.awt.layout.VerticalFlowLayout;
import fr.ixsario.lib.project.file.FileUtils;
import fr.ixsario.lib.project.math.MathConst;
import fr.ixsario.numericalcomputing.exception.NumericalComputingException;
import fr.ixsario.numericalcomputing.tools.FlatMatrixCalculationTools;
import fr.ixsario.numericalcomputing.tools.SigmaType;
import fr.ixsario.numericalcomputing.tools.abscissa.AbscissaType;
import fr.ixsario.numericalcomputing.tools.abscissa.TwoThetaPsiCalculator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.cdma.exception.CDMAException;

/**
 * An {@link I2ThetaPsiProcessor} that exports 2Theta/Psi data to Nexus file and
 * uses {@link TwoThetaPsiCalculator} to compute 2Theta and Psi values associated to
 * polar data.
 * 
 */
public abstract class APolar2ThetaPsiExportProcessor extends AbstractImageProcessor
        implements I2ThetaPsiProcessor, IAcquisitionDataTarget, IPositionTarget, IStackShapeTarget,
        IOperationIndexTarget, IBooleanTarget, IApplicationVersionTarget, IProgressiveLoggingTarget {

    /**
     * Plugin filter name used when the export is recorded into macroSource.
     */
    public static final String COMMAND_NAME = "Polar2ThetaPsiExport";
    /**
     * Placeholders that parseFilePath replaces with the experiment name, the export index and the
     * run timestamp.
     */
    public static final String EXPERIMENT_NAME_IDENTIFIER = "[exp]";
    public static final String INDEX_IDENTIFIER = "[idx]";
    public static final String DATE_IDENTIFIER = "[date]";
    public static final String BIN = "bin";
    public static final String X0 = "x0";
    public static final String Z0 = "z0";
    public static final String ENCODER_DELTA = "encoderDelta";
    public static final String DELTA_0 = "delta0";
    public static final String GAMMA_0 = "gamma0";
    public static final String PIXEL_SIZE = "pixelSize";
    public static final String DISTANCE = "distance";
    public static final String GAIN = "gain";
    public static final String BIAS = "bias";
    public static final String DETECTOR_UNCERTAINTY = "detectorBasedUncertainty";
    public static final String LAMBDA = "lambda";
    public static final String EXPOSURE = "exposureTime";
    public static final String DELAY = "shutterCloseDelay";
    public static final String TWO_THETA = "twoTheta";
    public static final String POLAR_DATA = "polarData";
    public static final String DEGREES = "degrees";
    /**
     * PATH and PSI_STEP name the two arguments written into the recorded macro.
     */
    public static final String PSI_STEP = "psiStep";
    public static final String PATH = "path";

    /**
     * Year-month-day, an underscore, then hours, minutes and seconds each followed by the letter
     * h, m or s, so the stamp has no colons.
     */
    protected static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd_HH'h'mm'm'ss's'");
    /**
     * Five-pixel margin around each component of the overwrite dialog.
     */
    protected static final Insets GAP = new Insets(5, 5, 5, 5);

    /**
     * The image position in the stack
     */
    protected int[] positions;
    /**
     * First stack position exported in the current run; only an export at this position may prompt
     * for overwrite.
     */
    protected int[] startPosition;
    /**
     * The stack shape
     */
    protected int[] shape;
    /**
     * Number of digits of the largest shape dimension
     */
    protected int digits;
    /**
     * Zero-padded formatter with `digits` zeros, used in node names; null when the stack shape
     * gives no positive dimension.
     */
    protected DecimalFormat format;
    /**
     * Forwards the export index to registered mediators.
     */
    protected final TargetDelegate targetDelegate;
    /** Index of the export operation */
    protected int index;
    /**
     * lastFilePath is the last file written and still waiting for extraction, and it is null once
     * runExtractor has run; extractorPath is handed as-is to ExtractorAdapter.
     */
    protected String lastFilePath, extractorPath;

    protected String applicationVersion;
    /**
     * True between setSelected(true) and setSelected(false), while several images are exported as
     * one run.
     */
    protected boolean duringMultiLoading;
    /**
     * Overwrite decision remembered for the run; UNKNOWN means the user must be asked.
     */
    protected OverWriteChoice defaultChoice;
    /**
     * Timestamp shared by every path in a run, computed lazily in parseFilePath.
     */
    protected String effectiveDate;
    protected boolean progressiveLogging;
    /**
     * Created on first need and reused for later prompts.
     */
    protected OverWriteDialog overwriteDialog;

    /**
     * shape, index and progressiveLogging keep their Java defaults until the setters are called.
     */
    public APolar2ThetaPsiExportProcessor() {
        super();
        targetDelegate = new TargetDelegate();
        positions = null;
        digits = 0;
        format = null;
        lastFilePath = null;
        extractorPath = null;
        applicationVersion = null;
        duringMultiLoading = false;
        startPosition = null;
        defaultChoice = OverWriteChoice.UNKNOWN;
        overwriteDialog = null;
    }

    public final void exportPolar2ThetaPsi(String path, double psiStep)
            throws NumericalComputingException {
        IAcquisitionDataManager acquisitionDataManager = getAcquisitionDataManager();
        // Assign back command to macroSource to be able to play it back
        StringBuilder macroArg = new StringBuilder("(");
        addParameter(PATH, path, macroArg).append(",");
        addParameter(PSI_STEP, psiStep, macroArg).append(")");
        // A failure to record the macro is only logged, and the export still goes on.
        try {
            macroSource.setData(RoiAndPluginUtil.plugInFilterToString(COMMAND_NAME,
                    macroArg.toString()));
        } catch (Exception e) {
            Logger.getLogger(computeApplicationId()).log(Level.SEVERE, "Could not set macroSource",
                    e);
        }
        // The current value is used for this export and the field is advanced, so mediators are
        // told the next index: with index 3, this file uses 3 and mediators receive 4.
        int index = this.index++;
        targetDelegate.warnMediators(new NumberInformation(this, getNumberValue()));
        String applicationId = null;
        try {
            String uri = getExperimentUri();
            String experimentName = createShortOrigin();
            // Outside multi-loading each call is its own run, so a fresh timestamp, start position
            // and overwrite decision are used.
            if (!duringMultiLoading) {
                effectiveDate = null;
                startPosition = null;
                defaultChoice = OverWriteChoice.UNKNOWN;
            }
            // Null when path or experiment name is null, which skips all computing and writing
            // below.
            String filePath = parseFilePath(path, experimentName, index);
            boolean newPath;
            // In a run, the same path as before means this image is added to the current file, and
            // a different path first sends the previous file to the extractor.
            if (duringMultiLoading) {
                if (lastFilePath == null) {
                    newPath = true;
                } else if (lastFilePath.equals(filePath)) {
                    newPath = false;
                } else {
                    newPath = true;
                    runExtractor();
                }
            } else {
                newPath = true;
            }
            int[] position = positions;
            // Only the first image of a run, or any image when positions is null, may prompt;
            // later images count only if ObjectUtils.sameObject matches them with startPosition.
            boolean mayAskForOverWrite;
            if (position == null) {
                mayAskForOverWrite = true;
            } else if (startPosition == null) {
                startPosition = position;
                mayAskForOverWrite = true;
            } else {
                mayAskForOverWrite = ObjectUtils.sameObject(position, startPosition);
            }
            // Example for index 5 and position {2, 7}: format "00" gives
            // "Polar2ThetaPsi#img#02#07_5", no format gives "Polar2ThetaPsi#img0207_5", and a null
            // position gives "Polar2ThetaPsi#img_5".
            StringBuilder nameBuilder = new StringBuilder("Polar2ThetaPsi#img");
            if (position != null) {
                DecimalFormat format = this.format;
                if (format == null) {
                    for (int dim : position) {
                        nameBuilder.append('0').append(dim);
                    }
                } else {
                    for (int dim : position) {
                        nameBuilder.append('#').append(format.format(dim));
                    }
                }
            }
            nameBuilder.append('_').append(index);
            String nodeName = nameBuilder.toString();

            // Set before the file work so that later failures are logged under the viewer's
            // application id.
            IRoiImageViewer source = getMaskedImageViewer();
            applicationId = source.getApplicationId();
            if (filePath != null) {
                File nexusFile = new File(filePath);
                File tmp = nexusFile.getParentFile();
                // Missing parent directories are created before the subclass writes the file.
                if ((tmp != null) && (!tmp.exists())) {
                    tmp.mkdirs();
                }
                String context = generateContext(source);
                // ROI values as a flat row-major matrix; a null matrix gives zero width and height
                // and null data.
                AbstractNumberMatrix<Double> matrix = CometeIJMathTool
                        .getFlatMatrixValuesFromROI(source);
                double[] flatMatrix;
                int width, height, matrixOriginX, matrixOriginZ;
                if (matrix == null) {
                    flatMatrix = null;
                    width = 0;
                    height = 0;
                    matrixOriginX = 0;
                    matrixOriginZ = 0;
                } else {
                    flatMatrix = (double[]) matrix.getFlatValue();
                    width = matrix.getWidth();
                    height = matrix.getHeight();
                    matrixOriginX = source.getMatrixOriginX();
                    matrixOriginZ = source.getMatrixOriginZ();
                }
                double pixelRealSize, xBin, pixelSize, distance;
                Object encoderDelta;
                double delta0, gamma0;
                double poniX, poniZ;
                short bias;
                Object exposureTime;
                double shutterCloseDelay, waveLength, gain;
                // Without an acquisition manager, physical quantities become
                // MathConst.NAN_FOR_NULL and offsets and bias become 0.
                if (acquisitionDataManager == null) {
                    pixelRealSize = MathConst.NAN_FOR_NULL;
                    xBin = MathConst.NAN_FOR_NULL;
                    pixelSize = MathConst.NAN_FOR_NULL;
                    distance = MathConst.NAN_FOR_NULL;
                    encoderDelta = null;
                    delta0 = 0;
                    gamma0 = 0;
                    poniX = 0;
                    poniZ = 0;
                    bias = 0;
                    exposureTime = null;
                    shutterCloseDelay = MathConst.NAN_FOR_NULL;
                    waveLength = MathConst.NAN_FOR_NULL;
                    gain = MathConst.NAN_FOR_NULL;
                } else {
                    pixelRealSize = acquisitionDataManager.getPixelSize();
                    xBin = acquisitionDataManager.getXBin().intValue();
                    // Effective pixel size after binning: a real size of 0.05 with a bin of 2
                    // gives 0.1.
                    pixelSize = pixelRealSize * xBin;
                    distance = acquisitionDataManager.getDistance();
                    encoderDelta = acquisitionDataManager.getEncoderDelta();
                    delta0 = acquisitionDataManager.getDelta0();
                    gamma0 = acquisitionDataManager.getGamma0();
                    poniX = acquisitionDataManager.getX0();
                    poniZ = acquisitionDataManager.getZ0();
                    bias = acquisitionDataManager.getDetectorBias();
                    exposureTime = acquisitionDataManager.getExposureTime();
                    shutterCloseDelay = acquisitionDataManager.getShutterCloseDelay();
                    waveLength = acquisitionDataManager.getWaveLength();
                    gain = acquisitionDataManager.getDetectorGain();
                }
                // A missing encoder delta becomes NaN and a NaN delta0 becomes 0, so the offset
                // alone never turns a valid delta into NaN.
                if (encoderDelta == null) {
                    encoderDelta = Double.NaN;
                }
                if (Double.isNaN(delta0)) {
                    delta0 = 0;
                }
                // encoderDelta and exposureTime may hold one value per stack position, so
                // CDMABoxUtils picks the value at this image's position.
                double deltaToUse = CDMABoxUtils.getDoubleValueAt(encoderDelta, position);
                double exopsureTimeToUse = CDMABoxUtils.getDoubleValueAt(exposureTime, position);
                // Angles are summed in degrees and then converted to radians; a NaN gamma0 stays
                // NaN through its cosine and sine.
                double effectiveDelta = Math.toRadians(deltaToUse + delta0);
                double effectiveGamma = Double.isNaN(gamma0) ? Double.NaN : Math.toRadians(gamma0);
                double cosDelta = Math.cos(effectiveDelta);
                double sinDelta = Math.sin(effectiveDelta);
                double cosGamma = Math.cos(effectiveGamma);
                double sinGamma = Math.sin(effectiveGamma);
                double twoThetaStep = Double.NaN;
                // Only psiStep comes from the caller; the 2Theta step is passed as NaN.
                TwoThetaPsiCalculator calculator = new TwoThetaPsiCalculator(pixelSize, distance,
                        cosDelta, sinDelta, cosGamma, sinGamma, poniX, poniZ, width, height,
                        twoThetaStep, psiStep);
                // Fills the calculator with 2Theta abscissae and Poisson sigmas, and the arrays
                // are read back from it just after.
                FlatMatrixCalculationTools.computeAbscissa(flatMatrix, width, height, matrixOriginX,
                        matrixOriginZ, bias, poniX, poniZ, cosDelta, sinDelta, cosGamma, sinGamma,
                        pixelSize, distance, waveLength, calculator, SigmaType.POISSON, false,
                        false, AbscissaType.TWOTHETA);
                double[] twoThetaArray = calculator.getTwoThetaArray();
                double[][] polarData = calculator.getResultCalculatorData();
                // A permanent Cancel earlier in the run skips writing without asking again.
                boolean treatData = (defaultChoice != OverWriteChoice.CANCEL);
                // The prompt appears only when the file already exists, this image may ask, and
                // nothing has been cancelled permanently.
                if (nexusFile.exists() && mayAskForOverWrite && treatData) {
                    if (overwriteDialog == null) {
                        overwriteDialog = new OverWriteDialog();
                    }
                    // The "apply to all" box is shown only in multi-loading, where a permanent
                    // choice can matter for later images.
                    overwriteDialog.setFilePath(nexusFile.getName(), duringMultiLoading);
                    overwriteDialog.pack();
                    overwriteDialog.setSize(overwriteDialog.getWidth() + 10,
                            overwriteDialog.getHeight() + 10);
                    overwriteDialog.setLocationRelativeTo(overwriteDialog.getOwner());
                    // Modal: blocks until a button is pressed or the window is closed.
                    overwriteDialog.setVisible(true);
                    OverWriteChoice choice = overwriteDialog.getChoice();
                    if (choice == OverWriteChoice.CANCEL) {
                        treatData = false;
                    } else if (choice == OverWriteChoice.OVERWRITE) {
                        // Overwrite deletes the file at once, so writeNexusData creates a new one.
                        nexusFile.delete();
                    }
                    // A permanent choice is kept for the run; otherwise the next existing file is
                    // asked about again.
                    if (overwriteDialog.isPermanentChoice()) {
                        defaultChoice = choice;
                    } else {
                        defaultChoice = OverWriteChoice.UNKNOWN;
                    }
                }
                if (treatData) {
                    // Once the run has a permanent Overwrite, each new file path found on disk is
                    // deleted without asking, while images going into the same path are kept
                    // together.
                    if ((nexusFile.exists()) && (newPath) && (defaultChoice == OverWriteChoice.OVERWRITE)) {
                        nexusFile.delete();
                    }
                    writeNexusData(nexusFile, filePath, experimentName, nodeName, context, uri,
                            pixelRealSize, xBin, distance, exopsureTimeToUse, shutterCloseDelay,
                            waveLength, gain, bias, deltaToUse, delta0, gamma0, poniX, poniZ,
                            psiStep, width, height, position, twoThetaArray, polarData);
                }
                // Recorded even when writing was skipped; outside multi-loading the file is
                // extracted right away, and in a run extraction waits for a path change or
                // setSelected(false).
                lastFilePath = filePath;
                if (!duringMultiLoading) {
                    runExtractor();
                }
            }
        } catch (Exception e) {
            // Logger name used when the failure happened before the viewer's id was known.
            if (applicationId == null) {
                applicationId = "DataConnectionManagement";
            }
            Logger.getLogger(applicationId).log(Level.SEVERE,
                    String.format(messageManager.getMessage("ImPro.Image.2ThetaPsi.Export.Error"),
                            path),
                    e);
        }
    }

    /**
     * Writes one image's results into nexusFile under nodeName; the raw delta and both offsets are
     * passed apart, and any exception is logged by exportPolar2ThetaPsi.
     */
    protected abstract void writeNexusData(File nexusFile, String filePath, String experimentName,
            String nodeName, String context, String uri, double pixelRealSize, double xBin,
            double distance, double exposureTime, double shutterCloseDelay, double waveLength,
            double gain, short bias, double delta, double delta0, double gamma0, double poniX,
            double poniZ, double psiStep, int width, int height, int[] position,
            double[] twoThetaArray, double[][] polarData) throws CDMAException;

    /**
     * No default action, so doDefaultAction is empty.
     */
    @Override
    public boolean hasDefaultAction() {
        return false;
    }

    @Override
    public void doDefaultAction() {
        // nothing to do
    }

    /**
     * Registered mediators receive a NumberInformation at each export.
     */
    @Override
    public void addMediator(Mediator<?> mediator) {
        targetDelegate.addMediator(mediator);
    }

    @Override
    public void removeMediator(Mediator<?> mediator) {
        targetDelegate.removeMediator(mediator);
    }

    public int[] getPositions() {
        return positions;
    }

    /**
     * Ignores its arguments; the position changes only through setPositions.
     */
    public void setPositionAt(int shapeIndex, int position) {
        // nothing to do
    }

    /**
     * Stored as given and read at the next export for node naming and per-position values.
     */
    public void setPositions(int... position) {
        positions = position;
    }

    /**
     * Pads to the digit count of the largest dimension: shape {12, 150} has max 150, floor(log10
     * 150) = 2, so 3 digits and format "000", and 7 becomes "007". The formatter is rebuilt only
     * when the digit count changes.
     */
    public void setStackShape(int[] shape) {
        this.shape = shape;
        if (shape == null) {
            digits = 0;
            format = null;
        } else {
            int max = Integer.MIN_VALUE;
            for (int val : shape) {
                if (val > max) {
                    max = val;
                }
            }
            if (max > 0) {
                max = 1 + (int) Math.floor(Math.log10(max));
                if (digits != max) {
                    digits = max;
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < max; i++) {
                        builder.append('0');
                    }
                    format = new DecimalFormat(builder.toString());
                }
            } else {
                digits = 0;
                format = null;
            }
        }
    }

    @Override
    public Number getNumberValue() {
        return Integer.valueOf(index);
    }

    public void setNumberValue(Number value) {
        // Null is ignored and the current index kept.
        if (value != null) {
            index = value.intValue();
        }
    }

    @Override
    public boolean isSelected() {
        return false;
    }

    /**
     * Starting or ending a run resets the timestamp, start position and overwrite decision; ending
     * it also sends any pending file to the extractor.
     */
    public void setSelected(boolean selected) {
        effectiveDate = null;
        startPosition = null;
        duringMultiLoading = selected;
        defaultChoice = OverWriteChoice.UNKNOWN;
        if ((!selected) && (lastFilePath != null)) {
            runExtractor();
        }
    }

    @Override
    public String getApplicationVersion() {
        return applicationVersion;
    }

    @Override
    public void setApplicationVersion(String applicationVersion) {
        // Stored trimmed.
        this.applicationVersion = applicationVersion == null ? null : applicationVersion.trim();
    }

    @Override
    public boolean isProgressiveLogging() {
        return progressiveLogging;
    }

    @Override
    public void setProgressiveLogging(boolean progressiveLogging) {
        this.progressiveLogging = progressiveLogging;
    }

    /**
     * Example: "out/[exp]_[idx]" with experiment "scan" and index 4 becomes "out/scan_4", plus "."
     * and the Nexus extension if the path lacks it. A null or blank path, or a null experiment, is
     * returned unchanged apart from trimming.
     */
    protected String parseFilePath(String path, String experiment, int index) {
        if ((path != null) && (experiment != null)) {
            path = path.trim();
            if (!path.isEmpty()) {
                // Fixed once per run so every file in a run shares the same stamp.
                if (effectiveDate == null) {
                    effectiveDate = DATE_FORMAT.format(new Date(System.currentTimeMillis()));
                }
                path = path.replace(EXPERIMENT_NAME_IDENTIFIER, experiment)
                        .replace(INDEX_IDENTIFIER, Integer.toString(index))
                        .replace(DATE_IDENTIFIER, effectiveDate);
                String nexusExtension = messageManager.getMessage("ImPro.File.Nexus.Extension");
                // The extension is added only when the path's own extension differs from the
                // configured Nexus one.
                if (!nexusExtension.equals(FileUtils.getExtension(path))) {
                    path = path + "." + nexusExtension;
                }
            }
        }
        return path;
    }

    /**
     * Extracts the last written file, then clears lastFilePath so the same file is not extracted
     * twice.
     */
    protected void runExtractor() {
        ExtractorAdapter.extractFileToDirectory(extractorPath, lastFilePath, messageManager, null,
                null, getMaskedImageViewer().getApplicationId(), isProgressiveLogging());
        lastFilePath = null;
    }

    /**
     * UNKNOWN means no remembered decision, OVERWRITE means replace the existing file, and CANCEL
     * means skip writing.
     */
    protected static enum OverWriteChoice {
        UNKNOWN, OVERWRITE, CANCEL
    }

    /**
     * A {@link JDialog} to choose whether to overwrite a pre-existing file
     * 
     */
    protected class OverWriteDialog extends JDialog implements ActionListener {
        private static final long serialVersionUID = 4880965987165246893L;

        /**
         * Set by each way the dialog can close: Yes, No or the window's close control.
         */
        protected OverWriteChoice choice;
        protected final JLabel warningLabel;
        protected final JCheckBox applyAllCheckBox;
        protected final JButton yesButton, noButton;
        protected final JPanel mainPanel, buttonsPanel;

        public OverWriteDialog() {
            // Owned by the window of the image context; modal and always on top so the export
            // waits for the answer.
            super((Window) WindowUtils
                    .getWindowForComponent(APolar2ThetaPsiExportProcessor.this
                            .getGraphicalImageContext()),
                    messageManager.getMessage("ImPro.Warning"));
            setModal(true);
            setAlwaysOnTop(true);
            // Closing the window counts as No and clears the check box, so a close is never
            // remembered as a permanent choice.
            setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    applyAllCheckBox.setSelected(false);
                    choice = OverWriteChoice.CANCEL;
                    setVisible(false);
                }
            });
            warningLabel = new JLabel(messageManager.getMessage("ImPro.File.Exists.Warning"),
                    JLabel.CENTER);
            warningLabel.setVerticalAlignment(JLabel.CENTER);
            applyAllCheckBox = new JCheckBox(
                    messageManager.getMessage("ImPro.File.Exists.Choice.Permanent"));
            yesButton = new JButton(messageManager.getMessage("ImPro.Yes"));
            yesButton.addActionListener(this);
            noButton = new JButton(messageManager.getMessage("ImPro.No"));
            noButton.addActionListener(this);
            // Rows from top to bottom: warning, buttons, check box; only the warning row takes
            // extra height.
            buttonsPanel = new JPanel(new VerticalFlowLayout(1, 5, 5));
            buttonsPanel.add(yesButton);
            buttonsPanel.add(noButton);
            mainPanel = new JPanel(new GridBagLayout());
            GridBagConstraints warningLabelConstraints = new GridBagConstraints();
            warningLabelConstraints.fill = GridBagConstraints.BOTH;
            warningLabelConstraints.gridx = 0;
            warningLabelConstraints.gridy = 0;
            warningLabelConstraints.weightx = 1;
            warningLabelConstraints.weighty = 1;
            warningLabelConstraints.insets = GAP;
            mainPanel.add(warningLabel, warningLabelConstraints);
            GridBagConstraints buttonsPanelConstraints = new GridBagConstraints();
            buttonsPanelConstraints.fill = GridBagConstraints.BOTH;
            buttonsPanelConstraints.gridx = 0;
            buttonsPanelConstraints.gridy = 1;
            buttonsPanelConstraints.weightx = 1;
            buttonsPanelConstraints.weighty = 0;
            buttonsPanelConstraints.insets = GAP;
            mainPanel.add(buttonsPanel, buttonsPanelConstraints);
            GridBagConstraints applyAllCheckBoxConstraints = new GridBagConstraints();
            applyAllCheckBoxConstraints.fill = GridBagConstraints.BOTH;
            applyAllCheckBoxConstraints.gridx = 0;
            applyAllCheckBoxConstraints.gridy = 2;
            applyAllCheckBoxConstraints.weightx = 1;
            applyAllCheckBoxConstraints.weighty = 0;
            applyAllCheckBoxConstraints.insets = GAP;
            mainPanel.add(applyAllCheckBox, applyAllCheckBoxConstraints);
            setContentPane(mainPanel);
        }

        /**
         * Rewrites the warning for this file name and clears the check box left from the previous
         * prompt.
         */
        public void setFilePath(String path, boolean canBePermanent) {
            warningLabel.setText(String.format(
                    messageManager.getMessage("ImPro.File.Exists.Warning"), path));
            applyAllCheckBox.setSelected(false);
            applyAllCheckBox.setVisible(canBePermanent);
        }

        public OverWriteChoice getChoice() {
            return choice;
        }

        /**
         * True when the user ticked "apply to all" before answering.
         */
        public boolean isPermanentChoice() {
            return applyAllCheckBox.isSelected();
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Events from anything other than the two buttons leave the choice and visibility
            // unchanged.
            if (e == null) {
                // nothing to do
            } else if (e.getSource() == yesButton) {
                choice = OverWriteChoice.OVERWRITE;
                setVisible(false);
            } else if (e.getSource() == noButton) {
                choice = OverWriteChoice.CANCEL;
                setVisible(false);
            }
        }

    }

}
