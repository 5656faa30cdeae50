/*
 * Tests that macro lines for ROI validation, intersection, circles, polygons, selection and
 * angular sectors reach the program's image viewer. Before each test, a two-image sample is opened
 * from a new temporary file and ImagePluginSupport.clean is called; it is called again after each
 * test. Each test builds a row-major mask over the grid, with index row * COLUMNS + column, by
 * testing pixel centres at +0.5. The test then compares it with the viewer's values or sector
 * mask, with the current image set to NaN outside the mask.
 */
package fr.ixsario.fusion.image;

import static fr.ixsario.fusion.image.ImagePluginSupport.flat;
import static fr.ixsario.fusion.image.ImagePluginSupport.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fr.ixsario.comete.definition.widget.util.Mask;
import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;
import fr.ixsario.comete.swing.image.util.ij.CometeIJMathTool;

import ij.gui.Roi;

/**
 * The ROI and sector jobs, run as macro lines on an image of a sample file. A pixel is in a ROI
 * when its centre is.
 */
public class RoiPluginTest {

    /**
     * Sample size; every expected mask and flattened image holds ROWS * COLUMNS = 192 entries.
     */
    private static final int ROWS = 12, COLUMNS = 16;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The two images opened from the sample file, each ROWS by COLUMNS.
     */
    private double[][][] stack;
    /**
     * Flattened image the expected values come from; a test that shows another image of the stack
     * must reassign it.
     */
    private double[] image;
    private ImageReducer program;

    @Before
    public void openSample() throws Exception {
        program = ImagePluginSupport.program();
        stack = ImagePluginSupport.open(folder.newFile("rois.nxs"), 2, ROWS, COLUMNS);
        image = flat(stack[0]);
        ImagePluginSupport.clean();
    }

    @After
    public void clean() throws Exception {
        ImagePluginSupport.clean();
    }

    private IJRoiManager rois() {
        return program.imageViewer.getRoiManager();
    }

    /** The image values the operations read: NaN out of the validated ROIs */
    private double[] keptValues() {
        return CometeIJMathTool.getFlatValuesFromROI(program.imageViewer);
    }

    /** The image where the given pixels are NaN */
    private double[] keptWhere(boolean[] kept) {
        // Cloning leaves the field untouched, so one test can build several expectations from it.
        double[] expected = image.clone();
        for (int i = 0; i < expected.length; i++) {
            if (!kept[i]) {
                expected[i] = Double.NaN;
            }
        }
        return expected;
    }

    /**
     * x is a column and y a row; rectangle(3, 2, 6, 5) marks columns 3 to 8 of rows 2 to 6, 30
     * pixels.
     */
    private static boolean[] rectangle(int x0, int y0, int width, int height) {
        boolean[] inside = new boolean[ROWS * COLUMNS];
        for (int y = y0; y < y0 + height; y++) {
            for (int x = x0; x < x0 + width; x++) {
                inside[y * COLUMNS + x] = true;
            }
        }
        return inside;
    }

    /**
     * Turns an inner region into the kept region of an outer ROI.
     */
    private static boolean[] not(boolean[] value) {
        boolean[] result = new boolean[value.length];
        for (int i = 0; i < value.length; i++) {
            result[i] = !value[i];
        }
        return result;
    }

    @Test
    public void insideValidation() throws Exception {
        run("makeRectangle(3, 2, 6, 5); run(\"validateInnerRoi\");");
        List<Roi> inner = rois().getInnerRois();
        assertEquals(1, inner.size());
        assertSame(rois().getRoi(), inner.get(0));
        // JUnit counts NaN equal to NaN, so positions must be NaN exactly where expected, and the
        // zero delta demands exact values elsewhere.
        assertArrayEquals(keptWhere(rectangle(3, 2, 6, 5)), keptValues(), 0);
        // the validated ROI stays on the next images
        ImagePluginSupport.show(stack, 1);
        // The second image has other values, so the expectation must mask this image rather than
        // the first.
        image = flat(stack[1]);
        assertArrayEquals(keptWhere(rectangle(3, 2, 6, 5)), keptValues(), 0);
    }

    @Test
    public void outsideValidation() throws Exception {
        run("makeRectangle(3, 2, 6, 5); run(\"validateOuterRoi\");");
        assertEquals(1, rois().getOuterRois().size());
        assertEquals(0, rois().getInnerRois().size());
        assertArrayEquals(keptWhere(not(rectangle(3, 2, 6, 5))), keptValues(), 0);
    }

    @Test
    public void intersectionOfInnerRois() throws Exception {
        run("makeRectangle(1, 1, 8, 6); run(\"validateInnerRoi\"); makeRectangle(5, 3, 9, 7); "
                + "run(\"validateInnerRoi\"); run(\"intersection\");");
        assertEquals("one ROI is left", 1, rois().getAllRois().size());
        assertEquals(1, rois().getInnerRois().size());
        // The first rectangle spans columns 1 to 8 and rows 1 to 6, the second columns 5 to 13 and
        // rows 3 to 9; their overlap is columns 5 to 8 and rows 3 to 6, hence (5, 3, 4, 4).
        assertArrayEquals(keptWhere(rectangle(5, 3, 4, 4)), keptValues(), 0);
    }

    @Test
    public void makeCircle() throws Exception {
        double x = 8, y = 6, radius = 4;
        run("run(\"makeCircle\", \"x=" + x + " y=" + y + " radius=" + radius + " name=ring\"); "
                + "run(\"validateInnerRoi\");");
        Roi roi = rois().getRoi();
        assertNotNull(roi);
        assertEquals("ring", roi.getName());
        boolean[] inside = new boolean[ROWS * COLUMNS];
        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                // Strict comparison; column 8 of row 2 has its centre at (8.5, 2.5), 3.54 from the
                // centre, so it is inside.
                inside[row * COLUMNS + column] = Math.hypot(column + 0.5 - x, row + 0.5 - y) < radius;
            }
        }
        assertArrayEquals(keptWhere(inside), keptValues(), 0);
    }

    @Test
    public void makeShape() throws Exception {
        run("run(\"makeShape\", \"makePolygon(2, 2, 12, 2, 2, 10)\"); run(\"validateInnerRoi\");");
        Roi roi = rois().getRoi();
        assertEquals(Roi.POLYGON, roi.getType());
        // the triangle holds the pixels whose centre is under the line from (12, 2) to (2, 10)
        boolean[] inside = new boolean[ROWS * COLUMNS];
        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                double cx = column + 0.5, cy = row + 0.5;
                // Intercept form of the hypotenuse through (12, 2) and (2, 10); the centre (6.5,
                // 5.5) gives 0.45 + 0.4375 = 0.8875, inside.
                inside[row * COLUMNS + column] = (cx > 2) && (cy > 2) && ((cx - 2) / 10 + (cy - 2) / 8 < 1);
            }
        }
        assertArrayEquals(keptWhere(inside), keptValues(), 0);
    }

    @Test
    public void roiSelection() throws Exception {
        // in selection mode every new ROI is taken as inner; selecting the first makes it the one
        // validated as outer
        run("makeRectangle(1, 1, 6, 5); makeRectangle(4, 3, 8, 6);");
        // Index 0 is taken to be the first rectangle drawn, and its name is what selectRoi matches
        // next.
        Roi first = rois().getAllRois().get(0);
        assertEquals("Roi 1", first.getName());
        run("run(\"selectRoi\", \"Roi 1\"); run(\"validateOuterRoi\");");
        assertSame(first, rois().getRoi());
        // Kept pixels are those of the second, inner rectangle outside the first, outer one.
        boolean[] kept = rectangle(4, 3, 8, 6);
        boolean[] outer = rectangle(1, 1, 6, 5);
        for (int i = 0; i < kept.length; i++) {
            kept[i] &= !outer[i];
        }
        assertArrayEquals(keptWhere(kept), keptValues(), 0);
    }

    @Test
    public void setSector() throws Exception {
        double x0 = 8.5, z0 = 4.5;
        run("run(\"setSector\", \"type=AngularSector x0=" + x0 + " z0=" + z0 + " rMin=2 rMax=5.2 angleMin=30 "
                + "angleMax=200\");");
        Mask mask = program.imageViewer.getSectorMask();
        assertNotNull("the sector is set", mask);
        boolean[] inside = new boolean[ROWS * COLUMNS];
        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                // angles counter-clockwise from X, Z going down the image
                double dx = column + 0.5 - x0, dz = z0 - (row + 0.5);
                double radius = Math.hypot(dx, dz);
                // atan2 returns -180 to 180 degrees; adding 360 before the modulo maps it to 0 to
                // 360. The centre of column 8 in row 0 has dx 0 and dz 4, giving 90 degrees at
                // radius 4, inside.
                double angle = (Math.toDegrees(Math.atan2(dz, dx)) + 360) % 360;
                inside[row * COLUMNS + column] = (radius >= 2) && (radius <= 5.2) && (angle >= 30) && (angle <= 200);
            }
        }
        assertArrayEquals(inside, mask.getValue());
        // a relative centre is taken from the beam centre of the sample (columns / 2 - 0.5,
        // rows / 2 + 0.5), as the program writes sectors in macros
        ImagePluginSupport.clean();
        // Relative offsets from (16 / 2 - 0.5, 12 / 2 + 0.5) = (7.5, 6.5) give (7.5 + 1, 6.5 - 2)
        // = (8.5, 4.5), the absolute centre used above, so the same mask is expected.
        run("run(\"setSector\", \"type=AngularSector relative=true x0=1 z0=-2 rMin=2 rMax=5.2 angleMin=30 "
                + "angleMax=200\");");
        assertArrayEquals(inside, program.imageViewer.getSectorMask().getValue());
    }
}
