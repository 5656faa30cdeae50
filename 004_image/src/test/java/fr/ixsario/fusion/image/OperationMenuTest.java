/*
 * Checks the plain Operations menu commands on the current image of the shared sample stack. Each
 * test first computes the expected value from the pixel array read from the file. It then runs the
 * command through OperationSample.runOne and compares the two. openSample fills the program and
 * image fields once for the class, and every test reads them. All tests share one started program,
 * so each relies on runOne finding exactly one new result in the operation tree.
 */
package fr.ixsario.fusion.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import fr.ixsario.fusion.data.OperationData;

/**
 * The plain operations of the Operations menu on the current image of the sample stack, checked
 * against values computed here from the image read in the file.
 */
public class OperationMenuTest {

    /**
     * Absolute tolerance for the sums and projections; centerOfMass uses the looser 1e-6 instead.
     */
    private static final double EPS = 1e-9;
    /**
     * Shorthands for the sample's row and column counts, which index image as [row][column].
     */
    private static final int R = OperationSample.ROWS, C = OperationSample.COLUMNS;

    private static ImageReducer program;
    private static double[][] image;

    @BeforeClass
    public static void openSample() throws Exception {
        // open writes and reads the sample file only on its first call, then shows image IMAGE.
        // image reads the stack that open fills, so open must run first.
        program = OperationSample.open();
        // Pixels read from the file apart from the program, so the expected values do not depend
        // on what the program shows.
        image = OperationSample.image(OperationSample.IMAGE);
    }

    @Test
    public void integral2D() throws Exception {
        // The plain sum of every pixel; unlike the projections, no bias is subtracted here.
        double sum = 0;
        for (double[] row : image) {
            for (double v : row) {
                sum += v;
            }
        }
        OperationData data = OperationSample.runOne(program, "integral2D", "");
        assertEquals("integral2D", data.getName());
        // With IMAGE = 1 the expected position text is "img{1}".
        assertEquals("img{" + OperationSample.IMAGE + "}", data.getImagePosition());
        assertEquals(sum, ((Number) data.getResult()).doubleValue(), EPS);
    }

    @Test
    public void centerOfMass() throws Exception {
        // sx weights each pixel by its column index and sz by its row index, and the result is
        // compared in the order [x, z]. For example, an image whose only nonzero pixel is at row
        // 2, column 5 gives [5, 2].
        double sum = 0, sx = 0, sz = 0;
        for (int r = 0; r < R; r++) {
            for (int c = 0; c < C; c++) {
                sum += image[r][c];
                sx += image[r][c] * c;
                sz += image[r][c] * r;
            }
        }
        OperationData data = OperationSample.runOne(program, "centerOfMass", "");
        assertArrayEquals(new double[] { sx / sum, sz / sum }, OperationSample.doubles(data.getResult()), 1e-6);
    }

    /** The projections sum the pixels less the detector bias. */
    @Test
    public void projectionsSumAndMean() throws Exception {
        // Each pixel less the bias is added once to its column total x[c] and once to its row
        // total z[r].
        double[] x = new double[C], z = new double[R];
        double bias = OperationSample.bias();
        for (int r = 0; r < R; r++) {
            for (int c = 0; c < C; c++) {
                x[c] += image[r][c] - bias;
                z[r] += image[r][c] - bias;
            }
        }
        // A column mean divides by the row count R, and a row mean divides by the column count C.
        double[] meanX = new double[C], meanZ = new double[R];
        for (int c = 0; c < C; c++) {
            meanX[c] = x[c] / R;
        }
        for (int r = 0; r < R; r++) {
            meanZ[r] = z[r] / C;
        }
        // single unwraps a result that comes as a one-element Object[] before the comparison.
        assertArrayEquals(x, single(OperationSample.runOne(program, "projectionX", "")), EPS);
        assertArrayEquals(z, single(OperationSample.runOne(program, "projectionZ", "")), EPS);
        assertArrayEquals(meanX, single(OperationSample.runOne(program, "meanProjectionX", "")), EPS);
        assertArrayEquals(meanZ, single(OperationSample.runOne(program, "meanProjectionZ", "")), EPS);
    }

    @Test
    public void statistics() throws Exception {
        // values gives every pixel in ascending order, which the median, minimum and maximum below
        // rely on.
        List<Double> values = OperationSample.values(image);
        int n = values.size();
        double sum = 0;
        for (double v : values) {
            sum += v;
        }
        double mean = sum / n, squares = 0;
        for (double v : values) {
            squares += (v - mean) * (v - mean);
        }
        // The median averages the two middle values, which is right for an even count. Here n = 48
        // × 64 = 3072, so the values at indexes 1535 and 1536 are averaged.
        double median = (values.get(n / 2 - 1) + values.get(n / 2)) / 2;
        assertArrayEquals("mean, median, count", new double[] { mean, median, n },
                OperationSample.doubles(OperationSample.runOne(program, "MeanMedian", "").getResult()), 1e-9);
        // Because the list is sorted, the minimum is its first entry and the maximum its last.
        assertArrayEquals("minimum, maximum, count", new double[] { values.get(0), values.get(n - 1), n },
                OperationSample.doubles(OperationSample.runOne(program, "MinMax", "").getResult()), 1e-9);
        // The standard deviation divides by n, not n − 1; the Poisson one is the square root of
        // the mean.
        assertArrayEquals("standard deviation, Poisson standard deviation, count",
                new double[] { Math.sqrt(squares / n), Math.sqrt(mean), n },
                OperationSample.doubles(OperationSample.runOne(program, "StandardDeviations", "").getResult()), 1e-9);
    }

    /** The monitor ratio of the current image times the given factor. */
    @Test
    public void monitorIntensity() throws Exception {
        // The monitor i0 value of the image the program shows.
        double i0 = OperationSample.monitor()[OperationSample.IMAGE];
        // Given only a numerator, the expected result is i0 × rg = 2 × i0. With i0 as both
        // numerator and denominator the ratio is 1, so the second call expects rg = 3.
        OperationData data = OperationSample.runOne(program, "monitorIntensity", "numerator=i0,rg=2");
        assertEquals(2 * i0, ((Number) data.getResult()).doubleValue(), EPS);
        data = OperationSample.runOne(program, "monitorIntensity", "numerator=i0,denominator=i0,rg=3");
        assertEquals(3, ((Number) data.getResult()).doubleValue(), EPS);
    }

    /**
     * Unwraps a one-element Object[] result; anything else goes to doubles unchanged, which
     * accepts a double[] or an Object[] of Numbers.
     */
    private static double[] single(OperationData data) {
        Object result = data.getResult();
        if ((result instanceof Object[]) && (((Object[]) result).length == 1)) {
            result = ((Object[]) result)[0];
        }
        return OperationSample.doubles(result);
    }
}
