/*
 * Fits the detector geometry (delta0, gamma0, poniX, poniZ, distance) to user-picked ring points,
 * then highlights pixels whose scattering angle lies near an expected ring value. doCalibration
 * gathers the point ROIs of each ring into parallel pixel and observation arrays and builds a
 * start point from the guesses that are not ejected. It then runs a simplex minimisation of
 * SquareDeltaTwoTheta and passes the result to sendResultToContextManager. That method writes
 * rounded values into a user-editable manager and keeps the unrounded ones in finalResults, which
 * isPixelHighlighted reads for each pixel. Ring values are compared as 2θ in degrees or as q,
 * depending on the mode fixed at construction; q needs the wavelength cached by isValid(manager).
 */
package fr.ixsario.fusion.image.processor.image;

import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.target.IAcquisitionDataTarget;
import fr.ixsario.cdma.box.util.CDMABoxUtils;
import fr.ixsario.fusion.image.processor.IArgumentProcessor;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.fusion.manager.UserEditableAcquisitionDataManager;
import fr.ixsario.numericalcomputing.calibration.GuessParameter;
import fr.ixsario.numericalcomputing.calibration.ICalibrationConstants;
import fr.ixsario.numericalcomputing.calibration.SimplexCalibration;
import fr.ixsario.numericalcomputing.calibration.SquareDeltaTwoTheta;
import fr.ixsario.numericalcomputing.tools.CalculationTools;

import ij.gui.PointRoi;

import java.awt.Color;
import java.awt.Polygon;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.math3.exception.TooManyEvaluationsException;

public class CalibrationDiagramProcessor extends AbstractDiffractionDiagramHighlighter implements
        IAcquisitionDataTarget, IArgumentProcessor, ICalibrationConstants {

    /**
     * Prefix of the argument string that setArgument parses, returned by getArgumentIdentifier.
     */
    public final static String CALIBRATION_COLOR_IDENTIFIER = "CalibrationColor=";
    protected final static String COLOR_SEPARATOR = ",";
    /**
     * Alpha used when the colour argument gives only three components, and for the default
     * highlight colour.
     */
    protected final static int DEFAULT_ALPHA = 120;
    protected final static Color DEFAULT_HIGHLIGHT_COLOR = new Color(0, 0, 0, DEFAULT_ALPHA);
    public final static String DELTA_0 = "delta0";
    public final static String GAMMA_0 = "gamma0";
    public final static String PONI_X = "poniX";
    public final static String PONI_Z = "poniZ";
    public final static String DISTANCE = "distance";

    protected final static String FORMAT_PREFIX = "%.";

    /**
     * Wavelength cached by isValid(manager) for q conversions; set to NaN when the parent validity
     * check fails.
     */
    protected double lambda;
    public static final String COMMAND = "AngleCalibration";
    /**
     * True means ring values are 2θ in degrees; false means they are q values computed with
     * lambda.
     */
    private final boolean twoThetaMode;

    /**
     * Parallel arrays filled by initParameters, one slot per point ROI: the ring's value, and the
     * x and z of the ROI's first polygon point.
     */
    private double[] observations;
    private double[] xPixelPositions;
    private double[] zPixelPositions;
    /**
     * Set on each doCalibration call and passed to SquareDeltaTwoTheta.
     */
    private double[] poniCoordinate;
    /**
     * Fit quality read back from the calibration function after the last completed optimisation.
     */
    private double quadRelativeDiff;

    /**
     * Five values in the fixed order delta0, gamma0, poniX, poniZ, distance; null until the first
     * send, then replaced by a new array on each send.
     */
    private double[] finalResults;
    private Color highlightColor;

    public CalibrationDiagramProcessor(boolean twoThetaMode) {
        super();
        this.twoThetaMode = twoThetaMode;
        highlightColor = DEFAULT_HIGHLIGHT_COLOR;
        finalResults = null;
    }

    @Override
    public String getArgumentIdentifier() {
        return CALIBRATION_COLOR_IDENTIFIER;
    }

    /**
     * Parses "r,g,b" or "r,g,b,a" with optional spaces around each part, e.g. "255, 0, 0" gives
     * Color(255,0,0,120). Fewer than three parts, an unparsable integer, or a component outside
     * 0–255 (which the Color constructor rejects) falls back to the default colour. warnForChanges
     * is called in every case.
     */
    @Override
    public void setArgument(String argument) {
        Color color = null;
        if (argument != null && !argument.isEmpty()) {
            try {
                String[] rgba = argument.split(COLOR_SEPARATOR);
                if (rgba.length > 2) {
                    int a;
                    if (rgba.length > 3) {
                        a = Integer.parseInt(rgba[3].trim());
                    } else {
                        a = DEFAULT_ALPHA;
                    }
                    int r = Integer.parseInt(rgba[0].trim());
                    int g = Integer.parseInt(rgba[1].trim());
                    int b = Integer.parseInt(rgba[2].trim());
                    color = new Color(r, g, b, a);
                }
            } catch (Exception e) {
                Logger.getLogger(computeApplicationId()).log(
                        Level.SEVERE,
                        messageManager
                                .getMessage("ImPro.Image.Angle.Calibration.2D.Color.Error"), e);
                color = null;
            }
        }
        if (color == null) {
            color = DEFAULT_HIGHLIGHT_COLOR;
        }
        highlightColor = color;
        warnForChanges();

    }

    @Override
    public String getCommandName() {
        return COMMAND;
    }

    /**
     * Accepts a 2θ in radians if it lies within ±valueMargin of any ring value; e.g. with values
     * {10.0} and margin 0.05 in 2θ mode, 0.1745 rad (about 10.0°) passes. A NaN angle never
     * matches. The local copies make the whole loop use one list and margin even if the fields are
     * replaced meanwhile.
     */
    @Override
    protected boolean isValidTwoTheta(double twoTheta) {
        boolean valid = false;
        double[] values = this.values;
        double margin = valueMargin;
        if (values != null) {
            if (twoThetaMode) {
                double degrees = Math.toDegrees(twoTheta);
                for (double val : values) {
                    if (!Double.isNaN(degrees) && (val - margin <= degrees)
                            && (degrees <= val + margin)) {
                        valid = true;
                        break;
                    }
                }
            } else {
                // In q mode the angle is converted once, using the cached wavelength, before the
                // loop.
                double q = CalculationTools.getQFrom2ThetaRadians(twoTheta, lambda);
                if (!Double.isNaN(q)) {
                    for (double val : values) {
                        if ((val - margin <= q) && (q <= val + margin)) {
                            valid = true;
                            break;
                        }
                    }
                }
            }
        }
        return valid;
    }

    @Override
    public boolean isValid() {
        // Only true once sendResultToContextManager has filled the five-element result array.
        return super.isValid() && areValidResults(finalResults);
    }

    /**
     * Also caches the manager's wavelength. A NaN wavelength makes the manager invalid even when
     * the parent check passes, and a failed parent check resets lambda to NaN.
     */
    @Override
    protected boolean isValid(IAcquisitionDataManager acquisitionDataManager) {
        boolean valid = super.isValid(acquisitionDataManager);
        if (valid) {
            lambda = acquisitionDataManager.getWaveLength();
            valid = !Double.isNaN(lambda);
        } else {
            lambda = Double.NaN;
        }
        return valid;
    }

    @Override
    public IAcquisitionDataManager getAcquisitionDataManager() {
        return super.getAcquisitionDataManager();
    }

    /**
     * Builds a printf pattern, e.g. digits 3 gives "%.3f".
     */
    public String getFormat(byte digits) {
        StringBuilder builder = new StringBuilder(FORMAT_PREFIX);
        builder.append(digits).append('f');
        return builder.toString();
    }

    /**
     * Round the given value at the defined precision
     * 
     * @param value
     * @param digits
     * @return The given value rounded at the defined precision
     */
    protected double getValueRoundedToDecimalDigits(double value, byte digits) {
        double roundedValue;
        try {
            // new BigDecimal(double) takes the exact binary value, so a half that binary cannot
            // hold exactly may round down: 2.675 at 2 digits gives 2.67. NaN or infinite input
            // throws, and the catch returns the value unchanged.
            BigDecimal newValue = new BigDecimal(value);
            newValue = newValue.setScale(digits, BigDecimal.ROUND_HALF_UP);
            roundedValue = newValue.doubleValue();
        } catch (Exception e) {
            roundedValue = value;
        }
        return roundedValue;
    }

    /**
     * guessParameters must hold an entry for each of the five parameter names, because
     * sendResultToContextManager looks each one up. The returned array holds only the fitted
     * (non-ejected) parameters, in the order of the start point.
     */
    public double[] doCalibration(double[] qValues,
            ConcurrentMap<Integer, Collection<PointRoi>> roiMap, double[] initialGuesses,
            double[] poniCoordinate, int ringCount, int maxEval, int maxIter, byte decimalDigits,
            Map<String, GuessParameter> guessParameters) throws TooManyEvaluationsException {
        IAcquisitionDataManager acquisitionDataManager = getAcquisitionDataManager();

        // Must run first: it fills the observation arrays and pixelSize that the calibration
        // function takes.
        initParameters(qValues, roiMap, ringCount);
        this.poniCoordinate = poniCoordinate;
        double[] startPoint = updateGuesses(initialGuesses, guessParameters);
        double[] results = null;

        double wavelength = acquisitionDataManager.getWaveLength();
        // The encoder delta passed to the fit is read at the parent's current stack position.
        positions = getPositions();

        IRoiImageViewer roiImageViewer = getMaskedImageViewer();
        int matrixOriginX, matrixOriginZ;
        // Without a viewer, the matrix origin offsets default to zero.
        if (roiImageViewer == null) {
            matrixOriginX = 0;
            matrixOriginZ = 0;
        } else {
            matrixOriginX = roiImageViewer.getMatrixOriginX();
            matrixOriginZ = roiImageViewer.getMatrixOriginZ();
        }
        double encoderDelta = CDMABoxUtils.getDoubleValueAt(acquisitionDataManager
                .getEncoderDelta(), positions);
        SquareDeltaTwoTheta calibrationFunction = new SquareDeltaTwoTheta(matrixOriginX,
                matrixOriginZ, xPixelPositions, zPixelPositions, observations, pixelSize,
                this.poniCoordinate, wavelength, encoderDelta, guessParameters, twoThetaMode);
        SimplexCalibration simplex = new SimplexCalibration(calibrationFunction, startPoint, null);
        // If maxEval is exceeded, TooManyEvaluationsException propagates to the caller before
        // anything is sent, and the last results stay.
        results = simplex.computeOptimum(maxEval, maxIter, startPoint);
        quadRelativeDiff = calibrationFunction.getQuadRelativeDiff();
        // Results go to the virtual manager set through serVirtualAcquisitionDataManager, not to
        // the one read above. If it is null, nothing is sent and the last results stay.
        sendResultToContextManager(virtualAcquisitionDataManager, results, guessParameters,
                decimalDigits);

        return results;
    }

    /**
     * The results array holds only the non-ejected parameters, so index advances only when a value
     * is taken from it. For example, with gamma0 ejected, delta0 is results[0], gamma0 is its
     * guess, poniX is results[1], poniZ is results[2] and distance is results[3]. The manager
     * receives fitted values rounded to decimalDigits, and ejected guesses as given, while
     * finalResults keeps the unrounded fit. A manager of any other type is ignored, and
     * finalResults stays as before.
     */
    public void sendResultToContextManager(IAcquisitionDataManager acquisitionDataManager,
            double[] results, Map<String, GuessParameter> guessParameters, byte decimalDigits) {
        if (acquisitionDataManager instanceof UserEditableAcquisitionDataManager) {
            UserEditableAcquisitionDataManager manager = (UserEditableAcquisitionDataManager) acquisitionDataManager;
            // A new array is allocated before filling, rather than overwriting the previous one.
            finalResults = new double[5];
            int index = 0;
            if (guessParameters.get(DELTA_0).isEjectFromCalibration()) {
                manager.setDelta0(guessParameters.get(DELTA_0).getValue());
                setFinalResult(guessParameters.get(DELTA_0).getValue(), 0);
            } else {
                manager.setDelta0(getValueRoundedToDecimalDigits(results[index], decimalDigits));
                setFinalResult(results[index], 0);
                index++;
            }
            if (guessParameters.get(GAMMA_0).isEjectFromCalibration()) {
                manager.setGamma0(guessParameters.get(GAMMA_0).getValue());
                setFinalResult(guessParameters.get(GAMMA_0).getValue(), 1);
            } else {
                manager.setGamma0(getValueRoundedToDecimalDigits(results[index], decimalDigits));
                setFinalResult(results[index], 1);
                index++;
            }
            if (guessParameters.get(PONI_X).isEjectFromCalibration()) {
                manager.setX0(guessParameters.get(PONI_X).getValue());
                setFinalResult(guessParameters.get(PONI_X).getValue(), 2);
            } else {
                manager.setX0(getValueRoundedToDecimalDigits(results[index], decimalDigits));
                setFinalResult(results[index], 2);
                index++;
            }
            if (guessParameters.get(PONI_Z).isEjectFromCalibration()) {
                manager.setZ0(guessParameters.get(PONI_Z).getValue());
                setFinalResult(guessParameters.get(PONI_Z).getValue(), 3);
            } else {
                manager.setZ0(getValueRoundedToDecimalDigits(results[index], decimalDigits));
                setFinalResult(results[index], 3);
                index++;
            }
            if (guessParameters.get(DISTANCE).isEjectFromCalibration()) {
                manager.setDistance(guessParameters.get(DISTANCE).getValue());
                setFinalResult(guessParameters.get(DISTANCE).getValue(), 4);
            } else {
                manager.setDistance(getValueRoundedToDecimalDigits(results[index], decimalDigits));
                setFinalResult(results[index], 4);
                index++;
            }

            // Set editable for field parameters.
            manager.setDelta0Editable(true);
            manager.setGamma0Editable(true);
            manager.setX0Editable(true);
            manager.setZ0Editable(true);
            manager.setDistanceEditable(true);

            // Sent only after all five values and editable flags are set.
            warnForChanges();
        }
    }

    /**
     * The start point holds the values of the non-ejected guesses in the map's iteration order.
     * sendResultToContextManager maps results back in the fixed order delta0, gamma0, poniX,
     * poniZ, distance, so the two agree only if the map iterates in that order.
     */
    private double[] updateGuesses(double[] initialGuesses, Map<String, GuessParameter> guessParameters) {
        int dimension = getDimensionSimplex(guessParameters);
        double[] updateGuesses = new double[dimension];
        int index = 0;
        for (Map.Entry<String, GuessParameter> entry : guessParameters.entrySet()) {
            GuessParameter guess = entry.getValue();
            if (!guess.isEjectFromCalibration()) {
                updateGuesses[index] = guess.getValue();
                index++;
            }
        }
        return updateGuesses;
    }

    /**
     * Five parameters minus the ejected ones; e.g. two ejected guesses give a 3-dimensional
     * simplex. Every entry is counted, so the map is expected to hold just the five parameters.
     */
    private int getDimensionSimplex(Map<String, GuessParameter> guessParameters) {
        int dimension = 5;
        for (Map.Entry<String, GuessParameter> entry : guessParameters.entrySet()) {
            GuessParameter guess = entry.getValue();
            if (guess.isEjectFromCalibration()) {
                dimension--;
            }
        }
        return dimension;
    }

    /**
     * Ring keys run from 1 to ringCount and ring k takes qValues[k-1], so qValues needs at least
     * ringCount entries. The arrays are sized by every ROI in the map, and each point ROI
     * contributes its first polygon vertex.
     */
    private void initParameters(double[] qValues,
            ConcurrentMap<Integer, Collection<PointRoi>> roiMap, int ringCount) {
        IAcquisitionDataManager acquisitionDataManager = getAcquisitionDataManager();
        int numberOfObservations = getNumberOfObservations(roiMap);
        xPixelPositions = new double[numberOfObservations];
        zPixelPositions = new double[numberOfObservations];
        observations = new double[numberOfObservations];

        if (!roiMap.isEmpty()) {
            int index = 0;
            Collection<PointRoi> ringRois;
            Polygon p;
            for (int ringIndex = 1; ringIndex <= ringCount; ringIndex++) {
                ringRois = roiMap.get(ringIndex);
                if (ringRois != null) {
                    for (PointRoi roi : ringRois) {
                        p = roi.getPolygon();
                        xPixelPositions[index] = p.xpoints[0];
                        zPixelPositions[index] = p.ypoints[0];
                        observations[index] = qValues[ringIndex - 1];
                        index++;
                    }
                }
            }
            // The effective pixel size scales with x binning, e.g. 0.1 × bin 2 = 0.2. It is
            // updated only when ROIs exist; otherwise the previous pixelSize stays.
            pixelSize = acquisitionDataManager.getPixelSize()
                    * acquisitionDataManager.getXBin().intValue();
        }
    }

    /**
     * A null map, or a null collection for a ring, counts as zero.
     */
    private int getNumberOfObservations(ConcurrentMap<Integer, Collection<PointRoi>> roiMap) {
        int count = 0;
        if (roiMap != null) {
            for (Map.Entry<Integer, Collection<PointRoi>> entry : roiMap.entrySet()) {
                Collection<PointRoi> ringRois = entry.getValue();
                if (ringRois != null) {
                    count += ringRois.size();
                }
            }
        }
        return count;
    }

    public double getQuadRelativeDiff() {
        return quadRelativeDiff;
    }

    @Override
    public Color getHighlightColor() {
        return highlightColor;
    }

    /**
     * Null, or any length other than five, is rejected.
     */
    protected boolean areValidResults(double... finalResults) {
        return (finalResults != null) && (finalResults.length == 5);
    }

    /**
     * Returns false until a calibration has been sent. Otherwise it adds the current stack delta
     * to the fitted delta0, converts the angles to radians, computes the pixel's 2θ from the
     * fitted geometry and tests it against the ring values. The local copy keeps one array for the
     * whole computation even if a new calibration replaces the field.
     */
    @Override
    public boolean isPixelHighlighted(int x, int y, int dimX, int dimY) {
        boolean valid = false;
        double[] finalResults = this.finalResults;
        if (areValidResults(finalResults)) {
            double delta = Math.toRadians(finalResults[0] + currentDelta);
            double gamma = Math.toRadians(finalResults[1]);
            double cosDelta = Math.cos(delta);
            double sinDelta = Math.sin(delta);
            double cosGamma = Math.cos(gamma);
            double sinGamma = Math.sin(gamma);
            double poniX = finalResults[2];
            double poniZ = finalResults[3];
            double distance = finalResults[4];
            IRoiImageViewer roiImageViewer = getMaskedImageViewer();
            int matrixOriginX, matrixOriginZ;
            if (roiImageViewer == null) {
                matrixOriginX = 0;
                matrixOriginZ = 0;
            } else {
                matrixOriginX = roiImageViewer.getMatrixOriginX();
                matrixOriginZ = roiImageViewer.getMatrixOriginZ();
            }
            valid = isValidTwoTheta(CalculationTools.get2Theta(x, y, matrixOriginX, matrixOriginZ,
                    poniX, poniZ, cosDelta, sinDelta, cosGamma, sinGamma, pixelSize, distance));
        }
        return valid;
    }

    protected void setFinalResult(double value, int indice) {
        finalResults[indice] = value;
    }

    public double[] getFinalResult() {
        return finalResults;
    }

    /**
     * Fixed tolerance, independent of any input.
     */
    public double getCalibrationPrecision() {

        return 1e-10;
    }

    /**
     * Set only through serVirtualAcquisitionDataManager; doCalibration sends its results to this
     * manager.
     */
    private UserEditableAcquisitionDataManager virtualAcquisitionDataManager;

    public void serVirtualAcquisitionDataManager(UserEditableAcquisitionDataManager virtualAcquisitionDataManager) {
        this.virtualAcquisitionDataManager= virtualAcquisitionDataManager;
    }

}
