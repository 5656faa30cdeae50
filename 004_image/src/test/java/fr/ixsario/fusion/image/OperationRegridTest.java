/*
 * Tests the Regrid 2D plug-in through its own toolbar controls, clicked as a user would. The first
 * test finds the Global Map check box and its sibling map button in the operation toolbar. It
 * toggles the check box on the event thread, reads the calculator's private globalMode field by
 * reflection, and restores every calculator's global flag afterwards. The second test writes a
 * four-image file with x and y positions and sets a ROI integration macro. It clicks the map
 * button, waits until a map result appears and the map mode has ended, then checks each map cell
 * against the ROI sum of the image at that position.
 */
package fr.ixsario.fusion.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.cdma.Factory;
import org.cdma.IFactory;
import org.cdma.interfaces.IDataset;
import org.cdma.interfaces.IGroup;
import org.junit.Test;

import fr.ixsario.cdma.box.util.SampleNexusFile;
import fr.ixsario.fusion.StartedProgram;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.image.action.MapImagesAction;
import fr.ixsario.fusion.image.plugin.operation.Regrid2DPlugin;
import fr.ixsario.fusion.image.processor.operation.IOperationCalculator;
import fr.ixsario.fusion.image.processor.operation.Regrid2DCalculator;

/**
 * Regrid 2D: the plug-in's own toolbar component (the "map" run-all button and the "Global Map"
 * check box) is shown and drives the regrid calculator as the user clicks it; the map button maps the
 * results of the operation on all images at the images' positions.
 */
public class OperationRegridTest {

    @Test
    public void mapButtonAndGlobalMapReachTheToolbarAndTheRegridCalculator() throws Exception {
        final ImageReducer program = OperationSample.open();
        // The calculator is looked up by its plug-in class; the next line fails the test if none
        // is registered.
        final Regrid2DCalculator<?, ?, ?> calculator = (Regrid2DCalculator<?, ?, ?>) program.operationManager
                .getCalculator(Regrid2DPlugin.class);
        assertNotNull("the regrid calculator is registered", calculator);
        final JCheckBox global = find(program.imageToolbarPanel, JCheckBox.class, "Global Map");
        assertNotNull("the Global Map check box is in the operation toolbar", global);
        // Any button qualifies, since the text is null. The first JButton found depth-first under
        // the check box's parent is taken as the map button.
        final JButton map = find(global.getParent(), JButton.class, null);
        assertTrue("the map button runs the map action", map.getAction() instanceof MapImagesAction);

        // Records each calculator's global flag, keyed by object identity, so the finally block
        // can put every one back.
        Map<IOperationCalculator, Boolean> before = new IdentityHashMap<>();
        for (IOperationCalculator other : program.operationManager.getOperationCalculators()) {
            before.put(other, Boolean.valueOf(other.isMakeGlobalResult()));
        }
        // Whether or not the assertions pass, the finally block resets the carto flag and each
        // recorded global flag, because later tests share this started program.
        try {
            // click waits for doClick and its listeners on the event thread, so the field is read
            // after the toggle has been handled.
            click(global);
            assertTrue("Global Map sets the global mode", globalMode(calculator));
            click(global);
            assertFalse("Global Map unset clears the global mode", globalMode(calculator));
        } finally {
            calculator.setMakeCartoResult(false);
            for (Map.Entry<IOperationCalculator, Boolean> entry : before.entrySet()) {
                entry.getKey().setMakeGlobalResult(entry.getValue().booleanValue());
            }
        }
    }

    @Test
    public void mapButtonMapsTheIntegralsOfAllImagesAtTheirPositions() throws Exception {
        final ImageReducer program = StartedProgram.get();
        File file = new File(Files.createTempDirectory("regrid-test").toFile(), "map.nxs");
        double[][][] stack = OpenDataSample.write(file, 4, 16, 20);
        // the images at x = [0, 1, 0, 1], y = [0, 0, 1, 1]
        IFactory factory = Factory.getFactory(file.toURI());
        IDataset dataset = factory.createDatasetInstance(file.toURI(), true);
        try {
            // The positions group sits under the experiment group; x and y must be saved before
            // close so that the program sees them when it opens the file.
            IGroup positions = dataset.getRootGroup().getGroup(SampleNexusFile.EXPERIMENT).getGroup("positions");
            factory.createDataItem(positions, "x", new double[] { 0, 1, 0, 1 });
            factory.createDataItem(positions, "y", new double[] { 0, 0, 1, 1 });
            dataset.save();
        } finally {
            dataset.close();
        }
        // Opens the file as a user does and waits until image 0 is shown.
        OpenDataSample.choose(file.getParentFile(), file.getName());
        OpenDataSample.waitForImage(stack[0]);
        // 2D integration on a ROI (columns 2 to 9, rows 3 to 8), mapped over all images
        program.macroManager.setMacro("makeRectangle(2, 3, 8, 6); run(\"validateInnerRoi\"); run(\"integral2D\");");
        // Snapshot of the existing results, so only results added by this click are searched.
        final List<OperationData> before = MacroSample.results();
        // A one-element array lets the anonymous Callable hand the map result back.
        final OperationData[] map = new OperationData[1];
        try {
            click(find(find(program.imageToolbarPanel, JCheckBox.class, "Global Map").getParent(), JButton.class, null));
            MacroSample.waitFor("the map", new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    // Keeps the last new result whose name contains "_map_integral2D".
                    for (OperationData data : MacroSample.newResults(before)) {
                        if (data.getName().contains("_map_integral2D")) {
                            map[0] = data;
                        }
                    }
                    // the end of the run ends the map mode
                    return (map[0] != null) && program.applyTextAllAction.isEnabled()
                            && !((Regrid2DCalculator<?, ?, ?>) program.operationManager
                                    .getCalculator(Regrid2DPlugin.class)).isMakeCartoResult();
                }
            });
        } finally {
            // the program applies its macro to each image it loads: none for the next tests
            program.macroManager.setMacro("");
            program.imageViewer.deleteAllRois(true);
        }
        // The map is indexed [y][x]. With x = [0, 1, 0, 1] and y = [0, 0, 1, 1], row y holds
        // images 2y and 2y + 1; for example, row 1 holds images 2 and 3.
        double[][] values = (double[][]) map[0].getResult();
        assertEquals("2 rows (y)", 2, values.length);
        for (int y = 0; y < 2; y++) {
            assertArrayEquals("row y = " + y, new double[] { roiSum(stack[2 * y]), roiSum(stack[2 * y + 1]) },
                    values[y], 1e-9);
        }
    }

    /**
     * Sums rows 3 to 8 and columns 2 to 9, 6 × 8 = 48 pixels, which is the rectangle of the macro.
     */
    static double roiSum(double[][] image) {
        double sum = 0;
        for (int row = 3; row < 9; row++) {
            for (int column = 2; column < 10; column++) {
                sum += image[row][column];
            }
        }
        return sum;
    }

    /**
     * invokeAndWait returns only after doClick and its listeners have run on the event thread; an
     * exception thrown there comes back wrapped.
     */
    private static void click(final javax.swing.AbstractButton button) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                button.doClick();
            }
        });
    }

    /**
     * globalMode is a private field of Regrid2DCalculator, so it is read by reflection.
     */
    private static boolean globalMode(Regrid2DCalculator<?, ?, ?> calculator) throws Exception {
        Field field = Regrid2DCalculator.class.getDeclaredField("globalMode");
        field.setAccessible(true);
        return field.getBoolean(calculator);
    }

    /**
     * Depth-first search that returns the first match, checking a component before its children. A
     * non-null text casts the match to AbstractButton, so text must only be given with a button
     * type.
     */
    private static <C extends Component> C find(Container container, Class<C> type, String text) {
        for (Component comp : container.getComponents()) {
            if (type.isInstance(comp)
                    && ((text == null) || text.equals(((javax.swing.AbstractButton) comp).getText()))) {
                return type.cast(comp);
            }
            if (comp instanceof Container) {
                C found = find((Container) comp, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
