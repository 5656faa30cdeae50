/*
 * Runs ImageMultiplication with the arguments input path, output path, path of another file, and
 * image index in braces, then reads the results with jHDF. Each input image must be multiplied
 * element by element with the chosen image of the other file. A missing index must give exit code
 * 1.
 */
package fr.ixsario.image.multiplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fr.ixsario.cdma.box.util.SampleNexusFile;
import io.jhdf.HdfFile;

public class ImageMultiplicationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void multipliesEachImageByTheChosenImageOfAnotherFile() throws Exception {
        File input = folder.newFile("sample.nxs");
        File output = new File(folder.getRoot(), "product.nxs");
        SampleNexusFile.write(input, 2, 3, 4);
        // The other file is the input itself with index 1, so image 1 of the output becomes image
        // 1 squared.
        assertEquals(0, new ImageMultiplication().run(new String[] { input.getAbsolutePath(),
                output.getAbsolutePath(), input.getAbsolutePath(), "{1}" }, false));
        try (HdfFile in = new HdfFile(input); HdfFile out = new HdfFile(output)) {
            double[][][] source = (double[][][]) in.getDatasetByPath("/scan_1/detector/data").getData();
            double[][][] result = (double[][][]) out.getDatasetByPath("/scan_1/detector/data").getData();
            for (int i = 0; i < source.length; i++) {
                for (int r = 0; r < source[i].length; r++) {
                    double[] expected = new double[source[i][r].length];
                    for (int c = 0; c < expected.length; c++) {
                        expected[c] = source[i][r][c] * source[1][r][c];
                    }
                    assertArrayEquals(expected, result[i][r], 1e-9);
                }
            }
        }
    }

    @Test
    public void rejectsAMissingOtherImage() throws Exception {
        File input = folder.newFile("sample.nxs");
        SampleNexusFile.write(input, 1, 2, 2);
        // The sample holds only one image, so index 5 does not exist and the run must return 1.
        assertEquals(1, new ImageMultiplication().run(new String[] { input.getAbsolutePath(),
                new File(folder.getRoot(), "out.nxs").getAbsolutePath(), input.getAbsolutePath(), "{5}" }, false));
    }
}
