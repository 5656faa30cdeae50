/*
 * Drives the image viewer of the already started program through its ROI modes and image modes,
 * and checks the ROIs, zoom region, colour scale, profiles and axis conversions that result. Every
 * action and synthetic mouse event runs on the Swing event thread through invokeAndWait, so each
 * step has finished before the test thread asserts on it. Image coordinates are turned into canvas
 * screen coordinates by the viewer's own position calculator before events are dispatched. All
 * tests share one viewer, so restoreViewer runs after each test and puts it back to selection
 * mode, with no ROI, automatic fit and the whole image shown.
 */
package fr.ixsario.fusion.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.cdma.Factory;
import org.cdma.IFactory;
import org.cdma.interfaces.IDataset;
import org.cdma.interfaces.IGroup;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fr.ixsario.cdma.box.util.SampleNexusFile;
import fr.ixsario.comete.definition.util.IValueConvertor;
import fr.ixsario.comete.swing.image.ijviewer.ImageScreenPositionCalculator;
import fr.ixsario.comete.swing.image.ijviewer.components.LineProfileDialog;
import fr.ixsario.comete.swing.image.util.ij.roi.DualProfileRoiGenerator;
import fr.ixsario.comete.swing.image.util.ij.roi.RoiGenerator;
import fr.ixsario.comete.swing.image.util.ij.roi.ZoomRoiGenerator;
import fr.ixsario.fusion.StartedProgram;
import fr.ixsario.fusion.image.util.AutoSelectInnerRoiGenerator;
import fr.ixsario.fusion.image.util.LineProfileWithModeRoiGenerator;
import fr.ixsario.fusion.image.view.image.FoxtrotAutoFocusRoiGenerator;
import fr.ixsario.fusion.image.view.viewer.ImProImageViewer;
import fr.ixsario.fusion.image.view.viewer.tool.AngleMode;
import fr.ixsario.fusion.image.view.viewer.tool.QMode;
import fr.ixsario.fusion.view.viewer.tool.EnergyVsSliceScaleMode;
import fr.ixsario.fusion.view.viewer.tool.PixelMode;
import ij.gui.Roi;

/**
 * The tools of the started program's image viewer: its ROI modes (selection, zoom, contrast 5-95,
 * line profile, dual profile) and its image modes (pixel, angle, Q, energy).
 */
public class ViewerToolsTest {

    /**
     * A fresh folder for each test holds the sample NeXus files it writes, so file names never
     * clash between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call reads the viewer from StartedProgram, so every test acts on the same instance and
     * sees whatever state the previous test left.
     */
    private static ImProImageViewer viewer() throws Exception {
        return StartedProgram.get().imageViewer;
    }

    /**
     * Chooses a ROI mode of the viewer, as its button does.
     */
    static void chooseMode(final Class<? extends RoiGenerator> type) throws Exception {
        // The checked exceptions that viewer() may throw are wrapped in a RuntimeException inside
        // run, because Runnable.run cannot throw them; invokeAndWait then reports that failure to
        // the test thread.
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                try {
                    RoiGenerator found = null;
                    for (RoiGenerator generator : viewer().getRoiGenerators()) {
                        // Classes are compared exactly, so a subclass of the requested type does
                        // not match; if several generators match, the last one in the list is
                        // chosen.
                        if (generator.getClass() == type) {
                            found = generator;
                        }
                    }
                    assertNotNull(type.getSimpleName(), found);
                    // The mode action is fired with a null event, as if its button had been
                    // pressed.
                    found.getRoiModeAction().actionPerformed(null);
                    // An identity check: the viewer's current generator must be this very
                    // instance.
                    assertTrue(viewer().getRoiGenerator() == found);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Sends a mouse event to the image canvas at image coordinates (pixel x, row y).
     */
    static void mouse(final int id, final double x, final double y) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                try {
                    ImageScreenPositionCalculator calculator = viewer().getImageScreenPositionCalculator();
                    // Positions are rounded to the nearest screen pixel, which is why the tests
                    // pass fractional image coordinates such as 3.2 rather than pixel edges.
                    int screenX = (int) Math.round(calculator.toScreenX(x));
                    int screenY = (int) Math.round(calculator.toScreenY(y));
                    // Only MOUSE_MOVED is sent without a button; pressed, dragged and released
                    // events carry button 1 together with its down mask.
                    boolean button = id != MouseEvent.MOUSE_MOVED;
                    viewer().getImageCanvas().dispatchEvent(new MouseEvent(viewer().getImageCanvas(), id,
                            System.currentTimeMillis(), button ? InputEvent.BUTTON1_DOWN_MASK : 0, screenX, screenY, 1,
                            false, button ? MouseEvent.BUTTON1 : MouseEvent.NOBUTTON));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * A drag is a press, a drag through the midpoint, a drag to the end and a release there; for
     * example, (3.2, 4.2) to (11.2, 9.2) passes through (7.2, 6.7).
     */
    static void drag(double x1, double y1, double x2, double y2) throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, x1, y1);
        mouse(MouseEvent.MOUSE_DRAGGED, (x1 + x2) / 2, (y1 + y2) / 2);
        mouse(MouseEvent.MOUSE_DRAGGED, x2, y2);
        mouse(MouseEvent.MOUSE_RELEASED, x2, y2);
    }

    private static double[][] open(TemporaryFolder folder, String name, int rows, int columns) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                try {
                    viewer().fitMaxSize();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // The returned value is element 0 of what OpenDataSample.open returns for a file of the
        // given rows and columns; the viewer is fitted to its full size before that call.
        return OpenDataSample.open(folder.getRoot(), name, 2, rows, columns)[0];
    }

    /**
     * Puts the viewer back as the program starts it (selection mode, no ROI, whole image, automatic
     * colour scale), so that the other tests find it so.
     */
    @After
    public void restoreViewer() throws Exception {
        // chooseMode is called here and not inside the Runnable below, because it calls
        // invokeAndWait itself, and invokeAndWait cannot be called from the event thread.
        chooseMode(AutoSelectInnerRoiGenerator.class);
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                try {
                    viewer().deleteAllRois(true);
                    viewer().setAutoBestFit(true);
                    viewer().fitMaxSize();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Test
    public void selectionModeSelectsTheDrawnRectangleAsInnerRoi() throws Exception {
        open(folder, "selection.nxs", 20, 24);
        chooseMode(AutoSelectInnerRoiGenerator.class);
        // The drag covers 8 by 5 pixels, so the expected bounds are origin (3, 4) with width 11.2
        // - 3.2 = 8 and height 9.2 - 4.2 = 5.
        drag(3.2, 4.2, 11.2, 9.2);
        Roi roi = viewer().getRoiManager().getRoi();
        assertNotNull("the drawn ROI is selected", roi);
        assertEquals(new Rectangle(3, 4, 8, 5), roi.getBounds());
        assertTrue("it is the inner ROI", viewer().getRoiManager().getInnerRois().contains(roi));
        viewer().getRoiManager().deleteAllRoisButSpecials(true);
    }

    @Test
    public void zoomModeShowsTheDrawnRegion() throws Exception {
        open(folder, "zoom.nxs", 21, 25);
        chooseMode(ZoomRoiGenerator.class);
        // A drag covering 10 by 7 pixels from (2, 3), which is the region expected below.
        drag(2.2, 3.2, 12.2, 10.2);
        OpenDataSample.waitFor("the viewer shows the drawn region", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // getBounds2D turns the expected Rectangle into a Rectangle2D, so that equals can
                // compare it with the calculator's region.
                return new Rectangle(2, 3, 10, 7).getBounds2D().equals(
                        viewer().getImageScreenPositionCalculator().getRegion());
            }
        });
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                try {
                    viewer().fitMaxSize();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Test
    public void contrast595SetsTheColourScaleFromThePercentiles() throws Exception {
        double[][] image = open(folder, "contrast.nxs", 22, 26);
        chooseMode(FoxtrotAutoFocusRoiGenerator.class);
        // With 22 × 26 = 572 values, last is 571, so the expected minimum is sorted[28] (floor of
        // 28.55) and the expected maximum is sorted[543] (ceil of 542.45). Both are checked with
        // zero tolerance, and they are set just by choosing the mode, without any drag.
        double[] sorted = OpenDataSample.flat(image);
        Arrays.sort(sorted);
        int last = sorted.length - 1;
        assertEquals(sorted[(int) Math.floor(0.05 * last)], viewer().getFitMin(), 0);
        assertEquals(sorted[(int) Math.ceil(0.95 * last)], viewer().getFitMax(), 0);
        assertTrue(viewer().getFitMin() < viewer().getFitMax());
    }

    @Test
    public void lineProfileShowsTheValuesAlongTheLine() throws Exception {
        final double[][] image = open(folder, "line.nxs", 23, 27);
        chooseMode(LineProfileWithModeRoiGenerator.class);
        // A horizontal line along row 6 from column 2 to column 14 should give 14 - 2 + 1 = 13
        // points, and point i should match image[6][2 + i].
        drag(2.0, 6.0, 14.0, 6.0);
        LineProfileDialog dialog = viewer().getLineProfilerDialog();
        assertTrue("the profile dialog is shown", dialog.isVisible());
        Map<String, Object> data = dialog.getChart().getData();
        double[][] profile = (double[][]) data.get("Line Profile");
        assertNotNull(data.keySet().toString(), profile);
        assertEquals(13, profile[1].length);
        for (int i = 0; i < profile[1].length; i++) {
            // The tolerance is 20 % of the pixel value plus 1.
            assertEquals("point " + i, image[6][2 + i], profile[1][i], Math.abs(image[6][2 + i]) * 0.2 + 1);
        }
        // The dialog is hidden so that it is not left open for later tests.
        dialog.setVisible(false);
    }

    @Test
    public void dualProfileShowsTheRowAndColumnOfTheClickedPixel() throws Exception {
        final double[][] image = open(folder, "dual.nxs", 18, 22);
        chooseMode(DualProfileRoiGenerator.class);
        // Pressing and releasing at the centre of column 7, row 5 is a single click; the matching
        // dialog is then found among the visible windows by a title ending in "(7, 5)".
        mouse(MouseEvent.MOUSE_PRESSED, 7.5, 5.5);
        mouse(MouseEvent.MOUSE_RELEASED, 7.5, 5.5);
        LineProfileDialog dialog = null;
        for (Window window : Window.getWindows()) {
            if ((window instanceof LineProfileDialog) && window.isVisible()
                    && ((LineProfileDialog) window).getTitle().endsWith("(7, 5)")) {
                dialog = (LineProfileDialog) window;
            }
        }
        assertNotNull("the dual profile dialog is shown", dialog);
        Map<String, Object> data = dialog.getChart().getData();
        // The X profile must equal row 5 exactly, and the Y profile, checked below, must equal
        // column 7 over every row.
        assertArrayEquals(image[5], ((double[][]) data.get("X Profile"))[1], 0);
        double[] column = new double[image.length];
        for (int row = 0; row < column.length; row++) {
            column[row] = image[row][7];
        }
        assertArrayEquals(column, ((double[][]) data.get("Y Profile"))[1], 0);
        dialog.setVisible(false);
    }

    @Test
    public void imageModesConvertPixelsIntoAnglesQAndEnergies() throws Exception {
        int rows = 16, columns = 20;
        File file = new File(folder.getRoot(), "modes.nxs");
        // Two 16 × 20 images are written. Then a scales group is added with one energy per column
        // (100 + 0.5·i, so energy[7] = 103.5) and one slice per row (-3 + 0.25·i, so slice[3] =
        // -2.25).
        SampleNexusFile.write(file, 2, rows, columns);
        double[] energy = new double[columns], slice = new double[rows];
        for (int i = 0; i < columns; i++) {
            energy[i] = 100 + 0.5 * i;
        }
        for (int i = 0; i < rows; i++) {
            slice[i] = -3 + 0.25 * i;
        }
        IFactory factory = Factory.getFactory(file.toURI());
        // The dataset is opened for writing; it is saved before being closed, and it is closed in
        // the finally block even if creating the group fails.
        IDataset dataset = factory.createDatasetInstance(file.toURI(), true);
        try {
            IGroup scales = factory.createGroup(dataset.getRootGroup().getGroup(SampleNexusFile.EXPERIMENT), "scales");
            factory.createDataItem(scales, "energy", energy);
            factory.createDataItem(scales, "slice", slice);
            dataset.save();
        } finally {
            dataset.close();
        }
        OpenDataSample.choose(folder.getRoot(), "modes.nxs");
        OpenDataSample.waitForImage(OpenDataSample.read(file)[0]);
        ImProImageViewer viewer = viewer();
        assertTrue(viewer.getPossibleImageModes().toString(), viewer.getPossibleImageModes().containsAll(Arrays.asList(
                PixelMode.MODE_PIXEL_ACTION, AngleMode.MODE_ANGLE_ACTION, QMode.MODE_Q_ACTION,
                EnergyVsSliceScaleMode.MODE_SLICE_VS_ENERGY_ACTION)));
        // These are the expected calibration values: the centre is x0 = 9.5, z0 = 8.5. For
        // example, pixel 15 gives atan((15 - 9.5)·0.1/1000/150) = atan(3.67e-6) radians.
        double x0 = columns / 2.0 - 0.5, z0 = rows / 2.0 + 0.5, pixelSize = 0.1, distance = 150, lambda = 1;
        try {
            selectImageMode(AngleMode.MODE_ANGLE_ACTION);
            assertEquals(Math.toDegrees(Math.atan((15 - x0) * pixelSize / 1000 / distance)),
                    viewer.getXAxisConvertor().convertValue(15), 1e-12);
            assertEquals(Math.toDegrees(Math.atan((2 - z0) * pixelSize / 1000 / distance)),
                    viewer.getYAxisConvertor().convertValue(2), 1e-12);
            selectImageMode(QMode.MODE_Q_ACTION);
            // Q is 4π·sin(2θ/2)/λ, with 2θ in radians and λ = 1.
            double twoTheta = Math.atan((15 - x0) * pixelSize / 1000 / distance);
            assertEquals(4 * Math.PI * Math.sin(twoTheta / 2) / lambda, viewer.getXAxisConvertor().convertValue(15),
                    1e-9);
            selectImageMode(EnergyVsSliceScaleMode.MODE_SLICE_VS_ENERGY_ACTION);
            assertEquals(energy[7], viewer.getXAxisConvertor().convertValue(7), 1e-12);
            assertEquals(slice[3], viewer.getYAxisConvertor().convertValue(3), 1e-12);
        } finally {
            // The mode is set back to pixel even when an assertion fails, so later tests see pixel
            // coordinates; in pixel mode there is no X axis convertor.
            selectImageMode(PixelMode.MODE_PIXEL_ACTION);
        }
        assertNull(viewer.getXAxisConvertor());
    }

    private static void selectImageMode(final String mode) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                try {
                    viewer().getAction(mode).actionPerformed(null);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // The mode is checked after invokeAndWait returns, so the action has already run.
        assertEquals(mode, viewer().getImageMode());
    }
}
