/*
 * Drives the macro features of the started program as a user does, by writing macro files to a
 * temporary folder, picking them in the toolbar combo and clicking toolbar buttons found by their
 * Action. Runs finish asynchronously, so each test waits through MacroSample for the expected
 * number of new operation results, then for waitForIdle, before checking names, image positions
 * and values against sums computed from the stack. The program comes from StartedProgram.get, so
 * tests that switch on global result, add ROIs or set a macro undo that in finally blocks.
 */
package fr.ixsario.fusion.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;
import fr.ixsario.fusion.StartedProgram;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.image.view.dialog.MacroManagementDialog;

import ij.gui.Roi;

/**
 * The macro jobs of the started program: macro management dialog, a macro applied to the current
 * image, a macro file or text applied to all images, loading all images, global result.
 */
public class MacroJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs on the event dispatch thread and blocks until done. An assertion failing inside arrives
     * wrapped in an InvocationTargetException from invokeAndWait.
     */
    private static void onEdt(Runnable runnable) throws Exception {
        SwingUtilities.invokeAndWait(runnable);
    }

    /**
     * Writes the text as UTF-8, replacing any file of that name, and returns the file.
     */
    private static File macro(File directory, String name, String text) throws Exception {
        File file = new File(directory, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The toolbar button of an action, clicked as a user does. */
    static void click(final Action action) throws Exception {
        // The button must run this very Action instance, since the search compares by identity,
        // and it must be enabled; doClick fires it as a click does.
        final ImageReducer program = StartedProgram.get();
        onEdt(new Runnable() {
            @Override
            public void run() {
                AbstractButton button = button(program.imageToolbarPanel, action);
                assertNotNull("a toolbar button runs " + action.getValue(Action.NAME), button);
                assertTrue(button.isEnabled());
                button.doClick();
            }
        });
    }

    /**
     * Depth-first search in component order. A button bound to another action is still searched as
     * a container, because the first test fails and the else branch runs.
     */
    private static AbstractButton button(Container container, Action action) {
        AbstractButton found = null;
        for (Component child : container.getComponents()) {
            if ((child instanceof AbstractButton) && (((AbstractButton) child).getAction() == action)) {
                found = (AbstractButton) child;
            } else if (child instanceof Container) {
                found = button((Container) child, action);
            }
            if (found != null) {
                break;
            }
        }
        return found;
    }

    /** Chooses a macro file in the toolbar's macro combo, as a user does. */
    private static void chooseMacroFile(final File file) throws Exception {
        final ImageReducer program = StartedProgram.get();
        // The directory is set before the combo is given the File itself as its selection.
        program.setMacroDirectory(file.getParent());
        onEdt(new Runnable() {
            @Override
            public void run() {
                JComboBox<?> combo = MacroSample.find(program.imageToolbarPanel.getBrowseMacroPanel(), JComboBox.class);
                combo.setSelectedItem(file);
            }
        });
        // The choice has reached the program once the macro manager's text equals the file's
        // absolute path.
        MacroSample.waitFor("the macro file choice", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return file.getAbsolutePath().equals(program.macroManager.getText());
            }
        });
    }

    /**
     * Idle means the multi-loading source does not hold TRUE (null counts as not loading) and
     * applyTextAllAction is enabled again.
     */
    private static void waitForIdle() throws Exception {
        MacroSample.waitFor("the end of the run", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                ImageReducer program = StartedProgram.get();
                return !Boolean.TRUE.equals(program.multiUriManager.getMultiLoadingSource().getData())
                        && program.applyTextAllAction.isEnabled();
            }
        });
    }

    /**
     * Results read here must be Numbers, or the cast throws.
     */
    private static double value(OperationData data) {
        return ((Number) data.getResult()).doubleValue();
    }

    @Test
    public void macroManagementDialogListsShowsAndRunsMacros() throws Exception {
        final ImageReducer program = StartedProgram.get();
        double[][][] stack = MacroSample.open(folder.getRoot(), "dialog.nxs", 2, 21, 25);
        File macros = folder.newFolder("macros");
        // a macro that works on the image itself: it runs on the current image, as from the toolbar
        String text = "makeRectangle(2, 3, 8, 6); run(\"validateInnerRoi\");\nrun(\"integral2D\");\n";
        macro(macros, "integrate.txt", text);
        // A file the dialog is expected to leave out of its list.
        macro(macros, "notes.dat", "not a macro");
        program.setMacroDirectory(macros.getAbsolutePath());
        onEdt(new Runnable() {
            @Override
            public void run() {
                program.macroEditionAction.actionPerformed(null);
            }
        });
        MacroManagementDialog dialog = null;
        // Takes the last visible MacroManagementDialog among all windows.
        for (Window window : Window.getWindows()) {
            if ((window instanceof MacroManagementDialog) && window.isVisible()) {
                dialog = (MacroManagementDialog) window;
            }
        }
        assertNotNull("the Tools menu action shows the macro dialog", dialog);
        final MacroManagementDialog shown = dialog;
        try {
            @SuppressWarnings("unchecked")
            final JList<String> list = MacroSample.find(shown.getMacrosPanel(), JList.class);
            final JTextArea area = MacroSample.find(shown.getMacrosPanel(), JTextArea.class);
            final List<String> names = new ArrayList<String>();
            onEdt(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < list.getModel().getSize(); i++) {
                        names.add(list.getModel().getElementAt(i));
                    }
                    // Selecting the first entry must put its text in the area.
                    list.setSelectedIndex(0);
                }
            });
            assertEquals("only the macro files of the directory", java.util.Arrays.asList("integrate.txt"), names);
            assertEquals("the selected macro is shown", text, area.getText());
            List<OperationData> before = MacroSample.results();
            onEdt(new Runnable() {
                @Override
                public void run() {
                    List<JButton> buttons = new ArrayList<JButton>();
                    // The buttons are taken in the order collect finds them; the index used relies
                    // on that order.
                    collect(shown.getMacrosPanel(), buttons);
                    // new, save, delete, run (the scroll bars' arrows are no plain buttons)
                    buttons.get(3).doClick();
                }
            });
            // Waits for one result added after the list taken before the click.
            List<OperationData> results = MacroSample.waitForResults(before, 1);
            assertEquals("integral2D", results.get(0).getName());
            assertEquals(OperationRegridTest.roiSum(stack[0]), value(results.get(0)), 1e-9);
            // while recording, an operation done on the image adds its command; the macro is saved
            final JToggleButton record = MacroSample.find(shown.getMacrosPanel(), JToggleButton.class);
            onEdt(new Runnable() {
                @Override
                public void run() {
                    // Starts recording; the macro run next through the manager must add its
                    // command to the area.
                    record.doClick();
                }
            });
            program.macroManager.setMacro("run(\"projectionX\");");
            program.macroManager.executeMacro(false);
            MacroSample.waitFor("the recorded command", new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return area.getText().contains("run(\"projectionX\")");
                }
            });
            onEdt(new Runnable() {
                @Override
                public void run() {
                    // Stops recording, then clicks the second button, save in the order noted
                    // above.
                    record.doClick();
                    List<JButton> buttons = new ArrayList<JButton>();
                    collect(shown.getMacrosPanel(), buttons);
                    buttons.get(1).doClick();
                }
            });
            // The saved file must equal the area text once the platform line separator is turned
            // into \n.
            assertEquals(area.getText(), new String(Files.readAllBytes(new File(macros, "integrate.txt").toPath()),
                    StandardCharsets.UTF_8).replace(System.getProperty("line.separator"), "\n"));
            assertTrue(area.getText().startsWith(text + "run(\"projectionX\");"));
        } finally {
            onEdt(new Runnable() {
                @Override
                public void run() {
                    shown.setVisible(false);
                }
            });
            // Removes the rectangle the macro drew, even when an assert fails.
            program.imageViewer.deleteAllRois(true);
        }
    }

    /**
     * Only components whose class is exactly JButton are kept, so subclasses such as scroll-bar
     * arrows are skipped; a matched JButton is not searched inside.
     */
    private static void collect(Container container, List<JButton> buttons) {
        for (Component child : container.getComponents()) {
            if ((child != null) && (child.getClass() == JButton.class)) {
                buttons.add((JButton) child);
            } else if (child instanceof Container) {
                collect((Container) child, buttons);
            }
        }
    }

    @Test
    public void macroFileAppliesToTheCurrentImage() throws Exception {
        final ImageReducer program = StartedProgram.get();
        final double[][][] stack = MacroSample.open(folder.getRoot(), "single.nxs", 3, 22, 26);
        // the second image, as the stack slider chooses it
        program.positionSource.setData(new int[] { 1 });
        MacroSample.waitFor("the second image", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Object shown = program.imageViewer.getFlatNumberMatrix();
                return (shown instanceof double[]) && java.util.Arrays.equals(MacroSample.flat(stack[1]), (double[]) shown);
            }
        });
        chooseMacroFile(macro(folder.newFolder("single"), "integrate.txt", "run(\"integral2D\");\n"));
        List<OperationData> before = MacroSample.results();
        click(program.applyAction);
        List<OperationData> results = MacroSample.waitForResults(before, 1);
        waitForIdle();
        // Exactly one new result, so the macro ran on the current image alone.
        assertEquals("one run, on the current image", 1, MacroSample.newResults(before).size());
        assertEquals("integral2D", results.get(0).getName());
        assertEquals("img{1}", results.get(0).getImagePosition());
        assertEquals(MacroSample.sum(stack[1]), value(results.get(0)), 1e-9);
    }

    @Test
    public void macroFileAndOperationTextApplyToAllImages() throws Exception {
        ImageReducer program = StartedProgram.get();
        double[][][] stack = MacroSample.open(folder.getRoot(), "all.nxs", 3, 23, 27);
        // the file macro, on every image of the stack
        chooseMacroFile(macro(folder.newFolder("all"), "integrate.txt", "run(\"integral2D\");\n"));
        List<OperationData> before = MacroSample.results();
        // The file macro runs once for each image: three results, at positions img{0} to img{2}.
        click(program.applyFileAllAction);
        List<OperationData> results = MacroSample.waitForResults(before, stack.length);
        waitForIdle();
        assertEquals(stack.length, MacroSample.newResults(before).size());
        for (int i = 0; i < stack.length; i++) {
            assertEquals("integral2D", results.get(i).getName());
            assertEquals("img{" + i + "}", results.get(i).getImagePosition());
            assertEquals(MacroSample.sum(stack[i]), value(results.get(i)), 1e-9);
        }
        // the operation chosen in the toolbar (the first one: 2D integration), on every image
        assertEquals("integral2D", program.applyTextAllAction.getOperationToUse());
        // Set.add returns false for a name already held, so each result of the second run must
        // have a full name unused by the first.
        Set<String> names = new HashSet<String>();
        for (OperationData data : results) {
            names.add(data.getFullName());
        }
        before = MacroSample.results();
        click(program.applyTextAllAction);
        results = MacroSample.waitForResults(before, stack.length);
        waitForIdle();
        for (int i = 0; i < stack.length; i++) {
            assertEquals("img{" + i + "}", results.get(i).getImagePosition());
            assertEquals(MacroSample.sum(stack[i]), value(results.get(i)), 1e-9);
            assertTrue("a second run's result has a name of its own", names.add(results.get(i).getFullName()));
        }
    }

    @Test
    public void roiOfTheTextAppliedToAllImagesIsHeldOnceAtEachImageChange() throws Exception {
        final ImageReducer program = StartedProgram.get();
        final double[][][] stack = MacroSample.open(folder.getRoot(), "roi.nxs", 3, 26, 30);
        final IJRoiManager rois = program.imageViewer.getRoiManager();
        onEdt(new Runnable() {
            @Override
            public void run() {
                // two ROIs drawn by the user (each one inner); the last one is the macro's
                rois.addRoi(new Roi(5, 3, 8, 6));
                rois.addRoi(new Roi(2, 3, 8, 6));
            }
        });
        try {
            List<OperationData> before = MacroSample.results();
            click(program.applyTextAllAction);
            List<OperationData> all = MacroSample.waitForResults(before, stack.length);
            waitForIdle();
            // the slider goes back through the images, each one running the macro again on the same
            // ROIs
            for (int i = stack.length - 2; i >= 0; i--) {
                final double[] image = MacroSample.flat(stack[i]);
                before = MacroSample.results();
                program.positionSource.setData(new int[] { i });
                assertEquals(value(all.get(i)), value(MacroSample.waitForResults(before, 1).get(0)), 1e-9);
                MacroSample.waitFor("image " + i, new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        return java.util.Arrays.equals(image, (double[]) program.imageViewer.getFlatNumberMatrix());
                    }
                });
            }
            // Still exactly two ROIs, so the re-runs added none.
            assertEquals("both ROIs, once each", 2, rois.getAllRois().size());
            program.imageViewer.getAction("DeleteSelectedRoisAction").actionPerformed(null);
            // one Delete takes the macro's ROI away, from the validated ones too
            assertEquals(java.util.Arrays.asList(new Roi(5, 3, 8, 6)), rois.getAllRois());
            // What remains must also be the whole list of inner ROIs.
            assertEquals(rois.getAllRois(), rois.getInnerRois());
        } finally {
            // the macro with its ROI runs no more at the next image change
            program.macroManager.setMacro(null);
            program.imageViewer.deleteAllRois(true);
        }
    }

    @Test
    public void loadAllImagesShowsEachImageAndRunsNoMacro() throws Exception {
        final ImageReducer program = StartedProgram.get();
        final double[][][] stack = MacroSample.open(folder.getRoot(), "load.nxs", 3, 24, 28);
        List<OperationData> before = MacroSample.results();
        // Loading all images must end on the last one without adding any result.
        click(program.loadAllImagesAction);
        MacroSample.waitFor("the last image", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Object shown = program.imageViewer.getFlatNumberMatrix();
                return (shown instanceof double[])
                        && java.util.Arrays.equals(MacroSample.flat(stack[stack.length - 1]), (double[]) shown);
            }
        });
        waitForIdle();
        assertTrue("no macro runs", MacroSample.newResults(before).isEmpty());
        // the slider, and so the next operation, stand on the image shown
        MacroSample.waitFor("the slider on the last image", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return OpenDataSample.find(OpenDataSample.positionView(), JSlider.class).getValue() == stack.length - 1;
            }
        });
        // The image manager's position must be the last image too.
        assertArrayEquals(new int[] { stack.length - 1 }, program.imageManager.getPositions());
    }

    @Test
    public void globalResultGathersTheResultsOfAllImages() throws Exception {
        ImageReducer program = StartedProgram.get();
        double[][][] stack = MacroSample.open(folder.getRoot(), "global.nxs", 3, 25, 29);
        // Global result is off at start and switched on by clicking its toggle button.
        assertFalse(program.operationManager.isMakeGlobalResult());
        click(program.globalResultAction);
        try {
            assertTrue(program.operationManager.isMakeGlobalResult());
            assertTrue(program.globalResultAction.isSelected());
            List<OperationData> before = MacroSample.results();
            click(program.applyTextAllAction);
            // One result gathers the run over all images: a double array with the pixel sum of
            // each image.
            List<OperationData> results = MacroSample.waitForResults(before, 1);
            waitForIdle();
            assertEquals("one global result instead of one a image", 1, MacroSample.newResults(before).size());
            assertEquals("integral2D", results.get(0).getName());
            double[] expected = new double[stack.length];
            for (int i = 0; i < stack.length; i++) {
                expected[i] = MacroSample.sum(stack[i]);
            }
            assertArrayEquals(expected, (double[]) results.get(0).getResult(), 1e-9);
        } finally {
            // Switched off again in finally; the check after the block confirms it.
            click(program.globalResultAction);
        }
        assertFalse(program.operationManager.isMakeGlobalResult());
    }

    /** A statistics operation of three values keeps, in global result, one stack a value. */
    @Test
    public void globalResultGathersEveryStatisticOfAllImages() throws Exception {
        ImageReducer program = StartedProgram.get();
        double[][][] stack = MacroSample.open(folder.getRoot(), "statistics.nxs", 3, 22, 26);
        chooseMacroFile(macro(folder.newFolder("statistics"), "minmax.txt", "run(\"MinMax\");\n"));
        click(program.globalResultAction);
        try {
            assertTrue(program.operationManager.isMakeGlobalResult());
            List<OperationData> before = MacroSample.results();
            click(program.applyFileAllAction);
            List<OperationData> results = MacroSample.waitForResults(before, 1);
            waitForIdle();
            assertEquals("one global result", 1, MacroSample.newResults(before).size());
            // The global result is an Object array of three double arrays, one for each statistic
            // of MinMax.
            Object[] stacks = (Object[]) results.get(0).getResult();
            assertEquals("minimum, maximum and count", 3, stacks.length);
            double[] min = new double[stack.length], max = new double[stack.length], count = new double[stack.length];
            for (int i = 0; i < stack.length; i++) {
                double[] values = MacroSample.flat(stack[i]);
                // Sorting the flattened values gives the minimum first and the maximum last; the
                // count is the pixel number, 22 * 26 = 572.
                java.util.Arrays.sort(values);
                min[i] = values[0];
                max[i] = values[values.length - 1];
                count[i] = values.length;
            }
            assertArrayEquals("minimum", min, (double[]) stacks[0], 1e-9);
            assertArrayEquals("maximum", max, (double[]) stacks[1], 1e-9);
            assertArrayEquals("count", count, (double[]) stacks[2], 1e-9);
        } finally {
            click(program.globalResultAction);
        }
        assertFalse(program.operationManager.isMakeGlobalResult());
    }
}
