/*
 * Tests the image jobs of the started program on a sample stack of three 12 x 16 images written to
 * a temporary folder before each test. Each test runs one job through a macro line, a processor or
 * a dialog, then compares the result with an array it computes itself from the same stack.
 * Expected images are flattened row by row (index row * width + column), and assertImage takes the
 * width before the height, so a rotated result is checked as ROWS wide and COLUMNS high. Dialog
 * results are read from the ImageViewer inside the processor's dialog. Exported NeXus files are
 * read back with jHDF.
 */
package fr.ixsario.fusion.image;

import static fr.ixsario.fusion.image.ImagePluginSupport.assertImage;
import static fr.ixsario.fusion.image.ImagePluginSupport.flat;
import static fr.ixsario.fusion.image.ImagePluginSupport.run;
import static fr.ixsario.fusion.image.ImagePluginSupport.show;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;
import fr.ixsario.fusion.StartedProgram;
import fr.ixsario.fusion.image.plugin.image.BlurredCorrection;
import fr.ixsario.fusion.image.plugin.image.ImageJuxtaposition;
import fr.ixsario.fusion.image.plugin.image.ImageRoi;
import fr.ixsario.fusion.image.plugin.image.Polar2ThetaPsiCoordinates;
import fr.ixsario.fusion.image.plugin.image.PolarCoordinates;
import fr.ixsario.fusion.image.processor.image.AbstractImagePopupProcessor;
import fr.ixsario.fusion.image.processor.image.ImageJuxtapositionProcessor;
import fr.ixsario.fusion.image.processor.image.ImageRoiProcessor;
import fr.ixsario.fusion.image.util.AutoSelectInnerRoiGenerator;
import fr.ixsario.fusion.image.view.panel.ImageRoiParametersPanel;
import io.jhdf.HdfFile;
import io.jhdf.api.Dataset;
import io.jhdf.api.Group;
import io.jhdf.api.Node;

/**
 * The image jobs, run as macro lines on the images of a sample file; each result is compared with
 * the image the test computes from the file.
 */
public class ImagePluginTest {

    /**
     * Sizes of the sample stack; the quarter-turn tests swap ROWS and COLUMNS in their expected
     * dimensions.
     */
    private static final int IMAGES = 3, ROWS = 12, COLUMNS = 16;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The sample values as [image][row][column], as returned by open; image is the first of them
     * flattened row by row, for the tests that work on the image shown at start.
     */
    private double[][][] stack;
    private double[] image;
    /**
     * The started program, whose processor manager, position source and viewers the tests drive
     * directly.
     */
    private ImageReducer program;

    @Before
    public void openSample() throws Exception {
        program = ImagePluginSupport.program();
        stack = ImagePluginSupport.open(folder.newFile("images.nxs"), IMAGES, ROWS, COLUMNS);
        image = flat(stack[0]);
        // Called here after opening the sample, and again after each test by clean.
        ImagePluginSupport.clean();
    }

    @After
    public void clean() throws Exception {
        ImagePluginSupport.clean();
    }

    /**
     * Adds the stack pixel by pixel into one flat array; values 1, 2 and 4 at one pixel of the
     * three images give 7 there. Each matrix must flatten to at least ROWS * COLUMNS values or the
     * inner loop overruns it.
     */
    private double[] sum(double[][][] images) {
        double[] sum = new double[ROWS * COLUMNS];
        for (double[][] matrix : images) {
            double[] values = flat(matrix);
            for (int i = 0; i < sum.length; i++) {
                sum[i] += values[i];
            }
        }
        return sum;
    }

    @Test
    public void darkCorrection() throws Exception {
        // the sample dark is 5 everywhere
        run("run(\"ImageDarkCorrection\");");
        // A clone, so the field keeps the values as read.
        double[] expected = image.clone();
        for (int i = 0; i < expected.length; i++) {
            expected[i] -= 5;
        }
        assertImage("dark corrected", COLUMNS, ROWS, expected);
    }

    @Test
    public void imageSum() throws Exception {
        // each image is added once; the sum is shown with the last image of the stack
        for (int position = 0; position < IMAGES; position++) {
            // The sum is expected to appear with each image shown in turn.
            show(stack, position);
            run("run(\"ImageSum\");");
            // The job runs twice on the first image, yet the expected sum still counts that image
            // once: a second run on the same image must add nothing.
            if (position == 0) {
                run("run(\"ImageSum\");");
            }
        }
        assertImage("sum", COLUMNS, ROWS, sum(stack));
    }

    @Test
    public void blurredCorrection() throws Exception {
        // the menu item runs the plug-in's processor
        for (int position = 0; position < IMAGES; position++) {
            show(stack, position);
            // The processor's default action is called directly instead of a macro line; the
            // expected result is the same pixel sum as ImageSum.
            program.processorManager.getProcessor(BlurredCorrection.class).doDefaultAction();
        }
        assertImage("blurred correction", COLUMNS, ROWS, sum(stack));
    }

    @Test
    public void imageMean() throws Exception {
        // The mean of three images: the pixel sum divided by IMAGES.
        double[] expected = sum(stack);
        for (int i = 0; i < expected.length; i++) {
            expected[i] /= IMAGES;
        }
        for (int position = 0; position < IMAGES; position++) {
            show(stack, position);
            run("run(\"ImageMean\");");
        }
        assertImage("mean", COLUMNS, ROWS, expected);
        // a new file starts a new mean
        double[][][] other = ImagePluginSupport.open(folder.newFile("other.nxs"), 2, ROWS, COLUMNS);
        for (int position = 0; position < 2; position++) {
            show(other, position);
            run("run(\"ImageMean\");");
        }
        expected = sum(other);
        for (int i = 0; i < expected.length; i++) {
            expected[i] /= 2;
        }
        assertImage("mean of the second file", COLUMNS, ROWS, expected);
    }

    @Test
    public void imageThreshold() throws Exception {
        // by default values under the minimum become the minimum, values over the maximum no data
        run("run(\"ImageThreshold\", \"(minimum=80,maximum=20)\");");
        double[] expected = image.clone();
        for (int i = 0; i < expected.length; i++) {
            // With the default types: 10 becomes 20, 50 stays 50, 90 becomes NaN.
            expected[i] = expected[i] < 20 ? 20 : (expected[i] > 80 ? Double.NaN : expected[i]);
        }
        assertImage("threshold", COLUMNS, ROWS, expected);
        show(stack, 1);
        double[] second = flat(stack[1]);
        // With minType=ZERO values under 20 become 0, and with maxType=LIMIT values over 80 become
        // 80, on the second image shown just before.
        run("run(\"ImageThreshold\", \"(minimum=20,maximum=80,minType=ZERO,maxType=LIMIT)\");");
        for (int i = 0; i < second.length; i++) {
            second[i] = second[i] < 20 ? 0 : (second[i] > 80 ? 80 : second[i]);
        }
        assertImage("threshold with limit types", COLUMNS, ROWS, second);
    }

    /** The image turned a quarter turn counter-clockwise (positive) or clockwise */
    private double[] rotate(double[][] matrix, boolean positive) {
        // Output row r, column c reads matrix[c][COLUMNS-1-r] for a positive turn, so the first
        // output value is matrix[0][15], the last column read downwards; for a negative turn it
        // reads matrix[ROWS-1-c][r], so the first value is matrix[11][0].
        double[] rotated = new double[ROWS * COLUMNS];
        // the rotated image has COLUMNS rows of ROWS values
        for (int row = 0; row < COLUMNS; row++) {
            for (int column = 0; column < ROWS; column++) {
                rotated[row * ROWS + column] = positive ? matrix[column][COLUMNS - 1 - row]
                        : matrix[ROWS - 1 - column][row];
            }
        }
        return rotated;
    }

    @Test
    public void positiveRotation() throws Exception {
        run("run(\"ImagePositiveRotation\");");
        // Width ROWS and height COLUMNS, since a quarter turn swaps the dimensions.
        assertImage("counter-clockwise quarter turn", ROWS, COLUMNS, rotate(stack[0], true));
    }

    @Test
    public void negativeRotation() throws Exception {
        run("run(\"ImageNegativeRotation\");");
        assertImage("clockwise quarter turn", ROWS, COLUMNS, rotate(stack[0], false));
    }

    @Test
    public void xAxisSymmetry() throws Exception {
        run("run(\"ImageSymmetryXAxis\");");
        double[] expected = new double[image.length];
        for (int row = 0; row < ROWS; row++) {
            // Output row r is source row ROWS-1-r: with 12 rows, row 0 takes row 11.
            System.arraycopy(stack[0][ROWS - 1 - row], 0, expected, row * COLUMNS, COLUMNS);
        }
        assertImage("rows upside down", COLUMNS, ROWS, expected);
    }

    @Test
    public void zAxisSymmetry() throws Exception {
        run("run(\"ImageSymmetryZAxis\");");
        double[] expected = new double[image.length];
        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                // Output column c takes source column COLUMNS-1-c: with 16 columns, column 0 takes
                // column 15.
                expected[row * COLUMNS + column] = stack[0][row][COLUMNS - 1 - column];
            }
        }
        assertImage("columns right to left", COLUMNS, ROWS, expected);
    }

    @Test
    public void resetImage() throws Exception {
        // Both jobs run in order on one line: the expected image is the rotated image minus the
        // dark of 5, in the rotated dimensions.
        run("run(\"ImagePositiveRotation\"); run(\"ImageDarkCorrection\");");
        assertImage("changed", ROWS, COLUMNS, minus(rotate(stack[0], true), 5));
        run("run(\"ResetImage\");");
        // After reset the image is the one read, again COLUMNS wide and ROWS high.
        assertImage("the image as read", COLUMNS, ROWS, image);
    }

    /** The image viewer of the dialog a plug-in's processor shows, once it holds an image */
    private ImageViewer dialogViewer(Class<?> plugin) throws Exception {
        // asSubclass throws ClassCastException unless the plugin class extends ImProPlugInFilter,
        // and its processor must be an AbstractImagePopupProcessor for this cast.
        final AbstractImagePopupProcessor processor = (AbstractImagePopupProcessor) program.processorManager
                .getProcessor(plugin.asSubclass(fr.ixsario.fusion.image.plugin.ImProPlugInFilter.class));
        // the processor makes its dialog on the event dispatch thread
        final Container[] dialog = new Container[1];
        // The dialog is fetched on the event dispatch thread and handed out through the
        // one-element array, since the anonymous Runnable can only write to a final reference.
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                dialog[0] = processor.getImageDialog().getContentPane();
            }
        });
        final Container content = dialog[0];
        // Polls until a viewer with a value is found and the dialog is showing; the viewer is then
        // looked up once more, because the callable does not keep it.
        ImagePluginSupport.waitFor("the dialog shows an image", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ImageViewer viewer = find(content);
                return (viewer != null) && (viewer.getValue() != null) && content.isShowing();
            }
        });
        return find(content);
    }

    /**
     * Depth-first search in component order that returns the first ImageViewer or null. A viewer
     * is returned without searching inside it.
     */
    private static ImageViewer find(Container container) {
        ImageViewer viewer = null;
        for (Component component : container.getComponents()) {
            if (component instanceof ImageViewer) {
                viewer = (ImageViewer) component;
            } else if (component instanceof Container) {
                viewer = find((Container) component);
            }
            if (viewer != null) {
                break;
            }
        }
        return viewer;
    }

    @Test
    public void polarCoordinates() throws Exception {
        // around the beam centre of the sample; one row a degree, one column a pixel of radius
        double x0 = COLUMNS / 2.0 - 0.5, z0 = ROWS / 2.0 + 0.5;
        // One radius column past the farthest corner: hypot(max(7.5, 8.5), max(6.5, 5.5)) =
        // hypot(8.5, 6.5) ≈ 10.70, ceil gives 11, so there are 12 radii.
        int radii = 1 + (int) Math.ceil(Math.hypot(Math.max(x0, COLUMNS - x0), Math.max(z0, ROWS - z0)));
        double[] sums = new double[360 * radii];
        int[] counts = new int[360 * radii];
        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                double x = column - x0, z = row - z0;
                // Adding 360 before rounding maps negative atan2 angles into 0..360, and the
                // modulo folds 360 back to 0. Pixel (0, 0) has x = -7.5, z = -6.5, angle ≈
                // -139.1°, so theta = 221.
                int theta = (int) Math.round(360 + Math.toDegrees(Math.atan2(z, x))) % 360;
                // Row theta, column the rounded radius: for pixel (0, 0), hypot(7.5, 6.5) ≈ 9.92
                // rounds to 10, giving index 221 * 12 + 10 = 2662.
                int index = theta * radii + (int) Math.round(Math.hypot(x, z));
                sums[index] += stack[0][row][column];
                counts[index]++;
            }
        }
        for (int i = 0; i < sums.length; i++) {
            // Each cell holds the mean of its pixels; a cell no pixel reaches must be NaN.
            sums[i] = counts[i] == 0 ? Double.NaN : sums[i] / counts[i];
        }
        run("run(\"PolarCoordinates\");");
        ImageViewer polar = dialogViewer(PolarCoordinates.class);
        assertEquals(radii, polar.getDimX());
        assertEquals(360, polar.getDimY());
        assertArrayEquals(sums, (double[]) polar.getValue(), 1e-9);
    }

    @Test
    public void polar2ThetaPsiAndItsExport() throws Exception {
        run("run(\"Polar2ThetaPsi\");");
        ImageViewer shown = dialogViewer(Polar2ThetaPsiCoordinates.class);
        assertEquals("one row a degree of psi", 360, shown.getDimY());
        // A copy of the grid as shown, kept to compare each export with.
        double[] grid = ((double[]) shown.getValue()).clone();
        // every pixel of the image falls in one cell: the cells hold means of the image values
        double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
        for (double value : image) {
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        int filled = 0;
        for (double value : grid) {
            if (!Double.isNaN(value)) {
                filled++;
                // The check accepts values down to 5 under the image minimum and up to its
                // maximum.
                assertTrue(value + " in the image range", (value >= min - 5) && (value <= max));
            }
        }
        assertTrue("at least one cell a pixel is filled", (filled > 0) && (filled <= image.length));
        // the export writes that grid, with the geometry it was computed with, in a NeXus file;
        // a second export to another file writes that file
        for (String name : new String[] { "export.nxs", "again.nxs" }) {
            File export = new File(folder.getRoot(), name);
            // psiStep=1 gives one row a degree, the 360 rows of the grid shown.
            run("run(\"Polar2ThetaPsiExport\", \"(path=" + export.getPath() + ",psiStep=1)\");");
            assertTrue("written", export.isFile());
            assertExported(export, grid);
        }
        // with a psi step of 90: four rows, and the psi of each
        File coarse = new File(folder.getRoot(), "coarse.nxs");
        // With psiStep=90 there are 360 / 90 = 4 rows, whose psi values are 0, 90, 180 and 270.
        run("run(\"Polar2ThetaPsiExport\", \"(path=" + coarse.getPath() + ",psiStep=90)\");");
        HdfFile hdf = new HdfFile(coarse);
        try {
            Group node = polarNode(hdf);
            assertEquals(4, ((double[][]) ((Dataset) node.getChild("polarData")).getData()).length);
            assertArrayEquals(new double[] { 0, 90, 180, 270 }, (double[]) ((Dataset) node.getChild("psi")).getData(), 0);
        } finally {
            // Closed in finally, so the file is released even when an assert fails.
            hdf.close();
        }
    }

    /**
     * Looks in each top-level group for a child whose name starts with "Polar2ThetaPsi#img"; when
     * several match, the last one wins. The test fails if there is none.
     */
    private static Group polarNode(HdfFile hdf) {
        Group node = null;
        for (Node experiment : hdf.getChildren().values()) {
            if (experiment instanceof Group) {
                for (Node child : ((Group) experiment).getChildren().values()) {
                    if (child.getName().startsWith("Polar2ThetaPsi#img")) {
                        node = (Group) child;
                    }
                }
            }
        }
        assertNotNull("the image node", node);
        return node;
    }

    /**
     * Checks the exported grid against the one shown (360 rows, flattened in row order), then the
     * geometry stored with it.
     */
    private void assertExported(File export, double[] grid) throws Exception {
        HdfFile hdf = new HdfFile(export);
        try {
            Group node = polarNode(hdf);
            double[][] polarData = (double[][]) ((Dataset) node.getChild("polarData")).getData();
            assertEquals(360, polarData.length);
            assertArrayEquals(grid, flat(polarData), 1e-9);
            // The centre expected here is the one polarCoordinates computes with: 7.5 and 6.5.
            assertEquals(COLUMNS / 2.0 - 0.5, number(node, "x0"), 1e-9);
            assertEquals(ROWS / 2.0 + 0.5, number(node, "z0"), 1e-9);
            assertEquals(150, number(node, "distance"), 1e-9);
            assertEquals(10, number(node, "encoderDelta"), 1e-9);
            assertEquals(1, number(node, "lambda"), 1e-9);
        } finally {
            hdf.close();
        }
    }

    /**
     * A scalar dataset can come back either as an array or as a Number; for an array, element 0 is
     * taken.
     */
    private static double number(Group node, String name) {
        Object data = ((Dataset) node.getChild(name)).getData();
        return data.getClass().isArray() ? java.lang.reflect.Array.getDouble(data, 0) : ((Number) data).doubleValue();
    }

    @Test
    public void roiImage() throws Exception {
        // The ROI mode is saved here and restored in finally.
        int roiMode = IJRoiManager.getRoiMode();
        final ImageRoiParametersPanel panel = (ImageRoiParametersPanel) StartedProgram.getDockingManager()
                .getViewFactory().getView("RoiImage").getComponent();
        final ImageRoiProcessor processor = (ImageRoiProcessor) program.processorManager.getProcessor(ImageRoi.class);
        try {
            // the ROI image mode, then a ROI drawn in it and applied: the current image and the
            // next ones are read in that ROI
            run("run(\"RoiImage\");");
            // Running RoiImage must switch the viewer to the processor's ROI mode.
            assertEquals(processor.getRoiMode(), IJRoiManager.getRoiMode());
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    // A ROI at x 3, y 2, 8 wide and 5 high, set through the panel on the event
                    // dispatch thread and applied there.
                    panel.updateFields(new Rectangle(3, 2, 8, 5));
                    panel.apply();
                }
            });
            // 40 expected values: rows 2 to 6 and columns 3 to 10 of each image.
            double[] expected = new double[8 * 5];
            for (int image = 0; image < 2; image++) {
                for (int row = 0; row < 5; row++) {
                    System.arraycopy(stack[image][row + 2], 3, expected, row * 8, 8);
                }
                assertImage("image " + image + " in the ROI", 8, 5, expected);
                // Moves to image 1 so the second pass checks it; after the loop the position stays
                // on image 1.
                program.positionSource.setData(new int[] { 1 });
            }
            // the outline drawn on the whole image is dropped; a ROI drawn on the crop crops that region
            ImagePluginSupport.waitFor("the outline is dropped", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Polls until the processor's outline is gone from the viewer.
                    return program.imageViewer.getRoiManager().getSpecialRoi(processor) == null;
                }
            });
            // Drawn in the coordinates of the 8 x 5 crop; the expected 4 x 2 region is rows 3 to 4
            // and columns 4 to 7 of image 1, the crop origin (3, 2) shifted by (1, 1).
            ViewerToolsTest.drag(1.2, 1.2, 5.2, 3.2);
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    panel.apply();
                }
            });
            expected = new double[4 * 2];
            for (int row = 0; row < 2; row++) {
                System.arraycopy(stack[1][row + 3], 4, expected, row * 4, 4);
            }
            assertImage("image 1 in the ROI drawn on the crop", 4, 2, expected);
        } finally {
            // Runs even when an assert fails, together with restoring the saved ROI mode.
            program.imageRoiManager.setDesiredRoi(0, 0, -1, -1);
            IJRoiManager.setRoiMode(roiMode);
        }
    }

    @Test
    public void juxtaposition() throws Exception {
        // a ROI of 4 x 3 pixels drawn in the juxtaposition mode opens the dialog; the default
        // layout is one row of two images
        final ImageJuxtapositionProcessor processor = (ImageJuxtapositionProcessor) program.processorManager
                .getProcessor(ImageJuxtaposition.class);
        // Enters the juxtaposition ROI mode through its action, on the event dispatch thread.
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                processor.getRoiModeAction().actionPerformed(null);
            }
        });
        try {
            // From (5.2, 2.2) to (9.2, 5.2): the 4 x 3 ROI at column 5, row 2 that the expected
            // tiles copy.
            ViewerToolsTest.drag(5.2, 2.2, 9.2, 5.2);
            ImagePluginSupport.waitFor("the dialog is shown", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return processor.getImageDialog().isShowing();
                }
            });
            // Image 0 is added first, then image 2 once it is shown.
            run("run(\"ImageJuxtaposition\");");
            show(stack, 2);
            run("run(\"ImageJuxtaposition\");");
            // two tiles with a gap of 5 pixels between them
            double[] expected = new double[(4 + 5 + 4) * 3];
            java.util.Arrays.fill(expected, Double.NaN);
            for (int row = 0; row < 3; row++) {
                System.arraycopy(stack[0][row + 2], 5, expected, row * 13, 4);
                System.arraycopy(stack[2][row + 2], 5, expected, row * 13 + 9, 4);
            }
            ImageViewer juxtaposed = processor.getImageViewer();
            assertEquals(13, juxtaposed.getDimX());
            assertEquals(3, juxtaposed.getDimY());
            assertArrayEquals(expected, (double[]) juxtaposed.getValue(), 0);
        } finally {
            // Removes the ROI, returns to the AutoSelectInnerRoiGenerator mode and hides the
            // dialog, even when an assert fails.
            program.imageViewer.getRoiManager().deleteSpecialRoi(processor);
            ViewerToolsTest.chooseMode(AutoSelectInnerRoiGenerator.class);
            processor.getImageDialog().setVisible(false);
        }
    }

    /**
     * Returns a copy with value subtracted from each element; the input array is left as is.
     */
    private static double[] minus(double[] values, double value) {
        double[] result = values.clone();
        for (int i = 0; i < result.length; i++) {
            result[i] -= value;
        }
        return result;
    }
}
