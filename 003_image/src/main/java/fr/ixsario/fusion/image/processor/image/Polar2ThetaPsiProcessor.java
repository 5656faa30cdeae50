/*
 * Turns the region of interest of an image into a 2θ/ψ polar map and shows it in the popup's polar
 * viewer. `buildData` reads pixel values and the acquisition geometry, runs `computeAbscissa` with
 * a `TwoThetaPsiCalculator` built on the current ψ step, and returns the polar matrix with its 2θ,
 * q and ψ axes. `transmitData` pushes these into the viewer and the three axis convertors. The
 * dialog adds a radio pair that switches the X axis between the 2θ and q convertors, and a ψ step
 * field. A new step triggers an asynchronous rebuild; the field stays disabled until
 * `transmitData` re-enables it.
 */
package fr.ixsario.fusion.image.processor.image;

import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.util.CDMABoxUtils;
import fr.ixsario.comete.definition.util.ArrayPositionConvertor;
import fr.ixsario.comete.swing.image.util.ij.CometeIJMathTool;
import fr.ixsario.data.container.matrix.AbstractNumberMatrix;
import fr.ixsario.fusion.image.processor.I2ThetaPsiProcessor;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.fusion.view.component.StateFocusNumberTextField;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.math.MathConst;
import fr.ixsario.numericalcomputing.exception.NumericalComputingException;
import fr.ixsario.numericalcomputing.tools.CalculationTools;
import fr.ixsario.numericalcomputing.tools.FlatMatrixCalculationTools;
import fr.ixsario.numericalcomputing.tools.SigmaType;
import fr.ixsario.numericalcomputing.tools.abscissa.AbscissaType;
import fr.ixsario.numericalcomputing.tools.abscissa.IAbscissaCalculator;
import fr.ixsario.numericalcomputing.tools.abscissa.TwoThetaPsiCalculator;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class Polar2ThetaPsiProcessor extends AbstractImagePopupProcessor implements I2ThetaPsiProcessor,
        ActionListener, ItemListener {
    public static final String COMMAND_NAME = "Polar2ThetaPsi";

    /**
     * Convertors that map matrix indices to axis values for the viewer; the 2θ and q arrays are
     * filled only by `transmitData`, and ψ starts with `PSI_COORDINATE` until the first result
     * arrives.
     */
    protected final ArrayPositionConvertor twoThetaConvertor;
    protected final ArrayPositionConvertor qConvertor;
    protected final ArrayPositionConvertor psiConvertor;

    protected JPanel abscissaPanel;
    protected JLabel abscissaLabel;
    protected JRadioButton twoThetaButton;
    protected JRadioButton qButton;
    protected ButtonGroup abscissaGroup;

    protected JPanel psiStepPanel;
    protected JLabel psiStepLabel;
    protected StateFocusNumberTextField psiStepField;
    /**
     * ψ step in degrees used for the next computation; it starts at 1 and, once set from the
     * field, holds the value returned by `CalculationTools.get360Divider`.
     */
    protected double psiStep;

    public Polar2ThetaPsiProcessor() {
        super();
        psiStep = 1;
        twoThetaConvertor = new ArrayPositionConvertor();
        qConvertor = new ArrayPositionConvertor();
        psiConvertor = new ArrayPositionConvertor();
        psiConvertor.setNumberArray(PSI_COORDINATE);
    }

    @Override
    protected String getDialogTitle() {
        return messageManager.getMessage("ImPro.Image.2ThetaPsi.Tooltip");
    }

    @Override
    protected String[] getPropertiesToCheck() {
        return PROPERTIES_TO_CHECK;
    }

    @Override
    protected void initImageDialog() {
        // The parent call must come first because it creates the `polarPanel` and `polarViewer`
        // used at the end of this method.
        super.initImageDialog();
        // init psi step part
        psiStepPanel = new JPanel(new BorderLayout(5, 5));
        psiStepLabel = new JLabel(messageManager.getMessage("ImPro.Operation.AzimuthalProfile.Step"));
        psiStepField = new StateFocusNumberTextField(true, true, false, messageManager);
        // Called only after `psiStepField` exists; it shows the current step and enables the
        // field.
        applyPsiStepToField();
        psiStepField.addActionListener(this);
        psiStepPanel.add(psiStepLabel, BorderLayout.WEST);
        psiStepPanel.add(psiStepField, BorderLayout.CENTER);

        // initialize abscissa panel
        abscissaPanel = new JPanel(new GridBagLayout());

        abscissaLabel = new JLabel(messageManager.getMessage("ImPro.Image.Axis.Abscissa.Title"));
        abscissaGroup = new ButtonGroup();
        twoThetaButton = new JRadioButton(ImProUtils.buildScaleAndUnitText(messageManager, "ImPro.Image.2Theta",
                "ImPro.View.Mode.2Theta.Unit"));
        // 2θ is selected by default to match the 2θ convertor installed on the X axis below.
        twoThetaButton.setSelected(true);
        twoThetaButton.addItemListener(this);
        abscissaGroup.add(twoThetaButton);
        qButton = new JRadioButton(messageManager.getMessage("ImPro.Image.Q"));
        qButton.setSelected(false);
        qButton.addItemListener(this);
        abscissaGroup.add(qButton);

        // Column counter for the single GridBag row: label, 2θ button, q button, then glue.
        int x = 0;

        GridBagConstraints abscissaLabelConstraints = new GridBagConstraints();
        abscissaLabelConstraints.fill = GridBagConstraints.NONE;
        abscissaLabelConstraints.gridx = x++;
        abscissaLabelConstraints.gridy = 0;
        abscissaLabelConstraints.weightx = 0.0;
        abscissaLabelConstraints.weighty = 0.0;
        abscissaPanel.add(abscissaLabel, abscissaLabelConstraints);

        GridBagConstraints twoThetaButtonConstraints = new GridBagConstraints();
        twoThetaButtonConstraints.fill = GridBagConstraints.NONE;
        twoThetaButtonConstraints.gridx = x++;
        twoThetaButtonConstraints.gridy = 0;
        twoThetaButtonConstraints.weightx = 0.0;
        twoThetaButtonConstraints.weighty = 0.0;
        twoThetaButtonConstraints.insets = new Insets(0, 5, 0, 0);
        abscissaPanel.add(twoThetaButton, twoThetaButtonConstraints);

        GridBagConstraints qButtonConstraints = new GridBagConstraints();
        qButtonConstraints.fill = GridBagConstraints.NONE;
        qButtonConstraints.gridx = x++;
        qButtonConstraints.gridy = 0;
        qButtonConstraints.weightx = 0.0;
        qButtonConstraints.weighty = 0.0;
        qButtonConstraints.insets = new Insets(0, 20, 0, 0);
        abscissaPanel.add(qButton, qButtonConstraints);

        // The glue takes all the extra width (`weightx` 1), which keeps the label and buttons
        // packed on the left.
        GridBagConstraints glueConstraints = new GridBagConstraints();
        glueConstraints.fill = GridBagConstraints.HORIZONTAL;
        glueConstraints.gridx = x++;
        glueConstraints.gridy = 0;
        glueConstraints.weightx = 1.0;
        glueConstraints.weighty = 0.0;
        abscissaPanel.add(Box.createGlue(), glueConstraints);

        polarPanel.add(abscissaPanel, BorderLayout.NORTH);
        polarPanel.add(psiStepPanel, BorderLayout.SOUTH);

        polarViewer.setXAxisConvertor(twoThetaConvertor);
        polarViewer.getXAxis().getAttributes().setTitle(twoThetaButton.getText());
        polarViewer.setYAxisConvertor(psiConvertor);
        polarViewer.getYAxis().getAttributes().setTitle(messageManager.getMessage("ImPro.Image.2ThetaPsi.Psi"));
    }

    @Override
    protected Object[] buildData(IRoiImageViewer source) throws NumericalComputingException {
        IAcquisitionDataManager acquisitionDataManager = getAcquisitionDataManager();
        AbstractNumberMatrix<Double> matrix = CometeIJMathTool.getFlatMatrixValuesFromROI(source);
        // get image data
        double[] flatMatrix;
        int width, height;
        int matrixOriginX, matrixOriginZ;
        // With no ROI matrix, the data is null and the sizes are 0, and this state is still passed
        // to the calculation.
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
        // get metadata
        double pixelSize, distance;
        Object encoderDelta;
        double delta0, gamma0, poniX, poniZ;
        short bias;
        double wavelength;
        // Without acquisition data, the distances and wavelength become NaN markers and the
        // angles, PONI and bias default to 0.
        if (acquisitionDataManager == null) {
            pixelSize = MathConst.NAN_FOR_NULL;
            distance = MathConst.NAN_FOR_NULL;
            encoderDelta = null;
            delta0 = 0;
            gamma0 = 0;
            poniX = 0;
            poniZ = 0;
            bias = 0;
            wavelength = MathConst.NAN_FOR_NULL;
        } else {
            // The effective pixel size is the raw size times the horizontal binning, e.g. 13.5 × 2
            // = 27.
            pixelSize = acquisitionDataManager.getPixelSize() * acquisitionDataManager.getXBin().intValue();
            distance = acquisitionDataManager.getDistance();
            encoderDelta = acquisitionDataManager.getEncoderDelta();
            delta0 = acquisitionDataManager.getDelta0();
            gamma0 = acquisitionDataManager.getGamma0();
            poniX = acquisitionDataManager.getX0();
            poniZ = acquisitionDataManager.getZ0();
            bias = acquisitionDataManager.getDetectorBias();
            wavelength = acquisitionDataManager.getWaveLength();
        }
        // The encoder delta may be missing; NaN is used then, so `getDoubleValueAt` receives a
        // non-null value.
        if (encoderDelta == null) {
            encoderDelta = Double.NaN;
        }
        // A missing delta offset counts as 0, whereas a NaN `gamma0` is kept and makes both the
        // cosine and sine of gamma NaN.
        if (Double.isNaN(delta0)) {
            delta0 = 0;
        }
        // prepare data computing
        int[] position = positions;
        // Picks the delta value for the current scan positions from a scalar or per-position
        // encoder value.
        double deltaToUse = CDMABoxUtils.getDoubleValueAt(encoderDelta, position);
        // Angles are summed in degrees and then converted, e.g. delta 10 + delta0 2 gives 12° ≈
        // 0.2094 rad.
        double effectiveDelta = Math.toRadians(deltaToUse + delta0);
        double effectiveGamma = Double.isNaN(gamma0) ? Double.NaN : Math.toRadians(gamma0);
        double cosDelta = Math.cos(effectiveDelta);
        double sinDelta = Math.sin(effectiveDelta);
        double cosGamma = Math.cos(effectiveGamma);
        double sinGamma = Math.sin(effectiveGamma);
        double twoThetaStep = Double.NaN;
        TwoThetaPsiCalculator calculator = new TwoThetaPsiCalculator(pixelSize, distance, cosDelta, sinDelta, cosGamma,
                sinGamma, poniX, poniZ, width, height, twoThetaStep, psiStep);
        // compute
        FlatMatrixCalculationTools.computeAbscissa(flatMatrix, width, height, matrixOriginX, matrixOriginZ, bias, poniX,
                poniZ, cosDelta, sinDelta, cosGamma, sinGamma, pixelSize, distance, wavelength,
                (IAbscissaCalculator) calculator, SigmaType.POISSON, false, false, AbscissaType.TWOTHETA);
        // These arrays are read after `computeAbscissa` has filled the calculator, so they reflect
        // this run and the current `psiStep`.
        double[] twoThetaArray = calculator.getTwoThetaArray();
        double[] qArray = calculator.getQArray();
        double[] psiArray = calculator.getPsi();
        double[][] polarData = calculator.getResultCalculatorData();

        // `transmitData` depends on this order: matrix, 2θ, q, ψ.
        return new Object[] { polarData, twoThetaArray, qArray, psiArray };
    }

    @Override
    protected void transmitData(Object[] result) {
        polarViewer.setNumberMatrix((double[][]) result[0]);
        twoThetaConvertor.setNumberArray(result[1]);
        qConvertor.setNumberArray(result[2]);
        psiConvertor.setNumberArray(result[3]);
        // Re-enables the step field that `setPsiStep` disabled, now that the rebuild has finished.
        applyPsiStepToField();
    }

    @Override
    protected boolean shouldApplyData(int[] positions) {
        IAcquisitionDataManager acquisitionDataManager = getAcquisitionDataManager();
        boolean apply;
        // Identical positions never trigger a rebuild.
        if (ObjectUtils.sameObject(positions, this.positions)) {
            apply = false;
        } else {
            Object encoderDelta = acquisitionDataManager == null ? null : acquisitionDataManager.getEncoderDelta();
            // A rebuild happens only when the encoder delta is non-null and not a single Number,
            // i.e. it differs per scan position; a scalar delta gives the same geometry
            // everywhere. A null data manager also yields false.
            apply = (encoderDelta != null) && !(encoderDelta instanceof Number);
        }
        return apply;
    }

    @Override
    protected String getOperationName() {
        return messageManager.getMessage("ImPro.Image.2ThetaPsi.Tooltip");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if ((e != null) && (e.getSource() == psiStepField)) {
            // An unparsable entry comes back as NaN; in that case the field is flagged with its
            // text and the previous step is kept.
            double step = psiStepField.getDoubleValue();
            if (Double.isNaN(step)) {
                String text = psiStepField.getText();
                psiStepField.setErrorText(text);
                psiStepField.setError();
            } else {
                setPsiStep(step);
            }
        }
    }

    /**
     * The parameter shadows the field. The field is disabled, and the step compared and stored is
     * the value `get360Divider` returns. An unchanged step re-enables the field at once; a new one
     * is stored and a rebuild started, and `transmitData` re-enables the field when it completes.
     */
    protected void setPsiStep(double psiStep) {
        psiStepField.setEnabled(false);
        psiStep = CalculationTools.get360Divider(psiStep);
        if (this.psiStep == psiStep) {
            applyPsiStepToField();
        } else {
            this.psiStep = psiStep;
            asynchronBuildData(getMaskedImageViewer());
        }
    }

    protected void applyPsiStepToField() {
        psiStepField.setNumberValue(toString(psiStep));
        psiStepField.setEnabled(true);
    }

    /**
     * Whole finite values print without decimals, e.g. 5.0 gives "5", while 2.5, NaN and
     * infinities use `Double.toString`.
     */
    protected String toString(double value) {
        String result;
        if (Double.isNaN(value) || Double.isInfinite(value) || (value != Math.round(value))) {
            result = Double.toString(value);
        } else {
            result = Long.toString((long) value);
        }
        return result;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Only SELECTED events are handled, because selecting one button of the group also fires a
        // DESELECTED event for the other.
        if ((e != null) && (e.getStateChange() == ItemEvent.SELECTED)) {
            if (e.getSource() == twoThetaButton) {
                polarViewer.getXAxis().getAttributes().setTitle(twoThetaButton.getText());
                polarViewer.setXAxisConvertor(twoThetaConvertor);
            } else if (e.getSource() == qButton) {
                polarViewer.getXAxis().getAttributes().setTitle(qButton.getText());
                polarViewer.setXAxisConvertor(qConvertor);
            }
        }
    }

    @Override
    public String getCommandName() {
        return COMMAND_NAME;
    }

}
