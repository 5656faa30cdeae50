/*
 * Resamples the image's region of interest into polar coordinates around the point (X0, Z0) taken
 * from the acquisition data. The result has 360 rows, one per whole degree of angle, and one
 * column per integer radius. `buildData` bins every pixel by its rounded angle and distance,
 * averages each bin and marks empty bins NaN. `transmitData` then gives the matrix and radius axis
 * to the viewer, while the angle axis stays the fixed 0–359 array.
 */
package fr.ixsario.fusion.image.processor.image;

import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.comete.definition.util.ArrayPositionConvertor;
import fr.ixsario.comete.swing.image.util.ij.CometeIJMathTool;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.lib.project.math.NumberArrayUtils;

public class PolarProcessor extends AbstractImagePopupProcessor {

    public static final String COMMAND_NAME = "PolarCoordinates";

    protected static final String[] PROPERTIES_TO_CHECK = { "X0", "Z0" };

    /**
     * 360 angles starting at 0 in steps of 1, one per row of the polar matrix.
     */
    public static final double[] THETA_COORDINATE = NumberArrayUtils.buildArray(0.0, 1.0, 360);

    private final ArrayPositionConvertor rConvertor;
    private final ArrayPositionConvertor thetaConvertor;

    public PolarProcessor() {
        super();
        rConvertor = new ArrayPositionConvertor();
        thetaConvertor = new ArrayPositionConvertor();
        thetaConvertor.setNumberArray(THETA_COORDINATE);
    }

    @Override
    protected String getDialogTitle() {
        return messageManager.getMessage("ImPro.Image.Polar.Tooltip");
    }

    @Override
    protected String[] getPropertiesToCheck() {
        return PROPERTIES_TO_CHECK;
    }

    @Override
    protected void initImageDialog() {
        super.initImageDialog();

        polarViewer.setXAxisConvertor(rConvertor);
        polarViewer.getXAxis().getAttributes().setTitle(messageManager.getMessage("ImPro.Image.Polar.R"));
        polarViewer.setYAxisConvertor(thetaConvertor);
        polarViewer.getYAxis().getAttributes().setTitle(messageManager.getMessage("ImPro.Image.Polar.Theta"));
    }

    /**
     * Farthest distance from the centre to either edge along one axis, e.g. centre 30 in size 100
     * gives 70.
     */
    protected double getMax(double center, int size) {
        return Math.max(center, size - center);
    }

    /**
     * `atan2` gives −180..180; adding 360 and taking the remainder maps it onto 0..359, e.g. y =
     * −1, x = 0 gives −90 → 270, and −0.4 rounds to 360 → 0.
     */
    protected int getTheta(double y, double x) {
        return (int) Math.round(360 + Math.toDegrees(Math.atan2(y, x))) % 360;
    }

    /**
     * Rounded Euclidean distance from the centre, used directly as the radius column.
     */
    protected int getDistance(double y, double x) {
        return (int) Math.round(Math.sqrt(x * x + y * y));
    }

    @Override
    protected Object[] buildData(IRoiImageViewer source) {
        IAcquisitionDataManager acquisitionDataManager = getAcquisitionDataManager();
        double[][] matrix = CometeIJMathTool.getMatriceValuesFromROI(source);
        double poniX, poniZ;
        if (acquisitionDataManager == null) {
            poniX = 0;
            poniZ = 0;
        } else {
            poniX = acquisitionDataManager.getX0();
            poniZ = acquisitionDataManager.getZ0();
        }
        double[][] polarData = (double[][]) null;
        int[] rCoordinate = null;
        if (matrix != null) {
            int height = matrix.length;
            if (height > 0) {
                int width = matrix[0].length;
                if (width > 0) {
                    double xMax = getMax(poniX, width);
                    double yMax = getMax(poniZ, height);
                    double tmp = Math.sqrt(xMax * xMax + yMax * yMax);
                    // Adding 1 to the ceiling lets index `ceil(tmp)` exist, e.g. width 100, X0 30,
                    // height 50, Z0 20 gives 70 and 30, tmp ≈ 76.16, rMax 78 (radii 0..77).
                    int rMax = 1 + (int) Math.ceil(tmp);
                    rCoordinate = new int[rMax];
                    for (int i = 0; i < rCoordinate.length; i++) {
                        rCoordinate[i] = i;
                    }
                    int[][] count = new int[360][rMax];
                    polarData = new double[360][rMax];
                    for (int y0 = 0; y0 < matrix.length; y0++) {
                        // Coordinates are taken relative to the PONI, so the angle and radius are
                        // measured around it.
                        double y = y0 - poniZ;
                        double[] row = matrix[y0];
                        for (int x0 = 0; x0 < row.length; x0++) {
                            double x = x0 - poniX;
                            int theta = getTheta(y, x);
                            int r = getDistance(y, x);
                            // Each pixel adds its value to exactly one (angle, radius) bin and
                            // increments that bin's count.
                            count[theta][r]++;
                            polarData[theta][r] += row[x0];
                        }
                    }
                    // Bin sums become means; bins without pixels become NaN, and single-pixel bins
                    // are left as they are.
                    for (int theta = 0; theta < polarData.length; theta++) {
                        double[] row = polarData[theta];
                        for (int r = 0; r < row.length; r++) {
                            int divider = count[theta][r];
                            if (divider == 0) {
                                row[r] = Double.NaN;
                            } else if (divider != 1) {
                                row[r] /= divider;
                            }
                        }
                    }
                }
            }
        }
        // Both entries are null when there is no matrix or it has no rows or columns.
        return new Object[] { polarData, rCoordinate };
    }

    @Override
    protected void transmitData(Object[] result) {
        polarViewer.setNumberMatrix((double[][]) result[0]);
        rConvertor.setNumberArray(result[1]);
    }

    @Override
    protected String getOperationName() {
        return messageManager.getMessage("ImPro.Image.Polar.Tooltip");
    }

    @Override
    public String getCommandName() {
        return COMMAND_NAME;
    }

}
