/*
 * Runs ImageLinearFunction with the arguments input path, output path, factor and offset, and
 * checks its exit code. For factor 2 and offset 1 on a generated sample, the test reads both files
 * with jHDF and expects every data value to become 2·x + 1, while exposure_time is multiplied by
 * the factor alone. A factor that does not parse as a number must give exit code 1.
 */
package fr.ixsario.image.linear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fr.ixsario.cdma.box.util.SampleNexusFile;
import io.jhdf.HdfFile;

public class ImageLinearFunctionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void appliesLinearFunctionToEachImageAndScalesExposureTime() throws Exception {
        File input = folder.newFile("sample.nxs");
        File output = new File(folder.getRoot(), "linear.nxs");
        // Two images of 3 × 4 are written; the loops below walk the same [image][row][column]
        // shape in the detector data.
        SampleNexusFile.write(input, 2, 3, 4);
        assertEquals(0, new ImageLinearFunction().run(
                new String[] { input.getAbsolutePath(), output.getAbsolutePath(), "2", "1" }, false));
        try (HdfFile in = new HdfFile(input); HdfFile out = new HdfFile(output)) {
            double[][][] source = (double[][][]) in.getDatasetByPath("/scan_1/detector/data").getData();
            double[][][] result = (double[][][]) out.getDatasetByPath("/scan_1/detector/data").getData();
            for (int i = 0; i < source.length; i++) {
                for (int r = 0; r < source[i].length; r++) {
                    double[] expected = new double[source[i][r].length];
                    for (int c = 0; c < expected.length; c++) {
                        expected[c] = 2 * source[i][r][c] + 1;
                    }
                    assertArrayEquals(expected, result[i][r], 1e-9);
                }
            }
            double[] exposure = (double[]) in.getDatasetByPath("/scan_1/detector/exposure_time").getData();
            double[] scaled = (double[]) out.getDatasetByPath("/scan_1/detector/exposure_time").getData();
            // The offset is not added here; only the exposure of image 1 is compared.
            assertEquals(2 * exposure[1], scaled[1], 1e-9);
        }
    }

    @Test
    public void rejectsANonNumericFactor() throws Exception {
        File input = folder.newFile("sample.nxs");
        SampleNexusFile.write(input, 1, 2, 2);
        // "two" is not a number, so the run must return 1.
        assertEquals(1, new ImageLinearFunction().run(new String[] { input.getAbsolutePath(),
                new File(folder.getRoot(), "out.nxs").getAbsolutePath(), "two", "1" }, false));
    }
}
