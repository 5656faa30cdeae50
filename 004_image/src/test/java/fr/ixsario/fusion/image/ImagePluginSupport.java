package fr.ixsario.fusion.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import fr.ixsario.cdma.box.util.SampleNexusFile;
import fr.ixsario.fusion.StartedProgram;
import fr.ixsario.fusion.image.manager.ImageManager;
import fr.ixsario.fusion.view.UriView;
import io.jhdf.HdfFile;

/**
 * What the mask, ROI and image plug-in tests share: opens a sample NeXus file in the started
 * program, shows one of its images, runs macro lines as the program's "apply" does, and leaves the
 * viewer without mask, ROI or sector.
 */
final class ImagePluginSupport {

    static final long TIMEOUT = 20000;

    private ImagePluginSupport() {
    }

    static ImageReducer program() throws Exception {
        return StartedProgram.get();
    }

    /**
     * Writes a sample stack, opens it in the program and shows its first image.
     * 
     * @return The stack as written in the file, [image][row][column]
     */
    static double[][][] open(File file, int images, int rows, int columns) throws Exception {
        ImageReducer program = program();
        SampleNexusFile.write(file, images, rows, columns);
        double[][][] stack;
        HdfFile hdf = new HdfFile(file);
        try {
            stack = (double[][][]) hdf.getDatasetByPath("/" + SampleNexusFile.EXPERIMENT + "/detector/data").getData();
        } finally {
            hdf.close();
        }
        UriView uriView = (UriView) StartedProgram.getDockingManager().getViewFactory().getView("fileView")
                .getComponent();
        uriView.setTopUri(file.getParentFile().getAbsolutePath());
        uriView.connectUri(file.toURI(), false);
        waitFor("the scan of " + file.getName() + " is read", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int[] shape = program.imageManager.getStackShape();
                return (shape != null) && (shape.length == 1) && (shape[0] == images);
            }
        });
        show(stack, 0);
        return stack;
    }

    /**
     * Selects an image of the stack, as the position slider does, and waits until it is shown.
     */
    static void show(double[][][] stack, int position) throws Exception {
        ImageReducer program = program();
        program.positionSource.setData(new int[] { position });
        // the image manager loads images one after the other: wait until all asked loads are done
        Field field = ImageManager.class.getDeclaredField("singleExecutor");
        field.setAccessible(true);
        ((ExecutorService) field.get(program.imageManager)).submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get(TIMEOUT, TimeUnit.MILLISECONDS);
        final double[] expected = flat(stack[position]);
        waitFor("image " + position + " is shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Object value = program.imageViewer.getValue();
                return (value instanceof double[]) && java.util.Arrays.equals(expected, (double[]) value);
            }
        });
    }

    /**
     * Runs macro lines on the current image through the program's macro manager, as its "apply"
     * does; fails when the program shows an error dialog.
     */
    static void run(String macro) throws Exception {
        ImageReducer program = program();
        final List<String> messages = new ArrayList<String>();
        Thread watcher = new Thread("dialog watcher") {
            @Override
            public void run() {
                while (!isInterrupted()) {
                    try {
                        closeOptionDialogs(messages);
                        Thread.sleep(100);
                    } catch (Exception e) {
                        break;
                    }
                }
            }
        };
        watcher.setDaemon(true);
        watcher.start();
        try {
            program.macroManager.setMacro(macro);
            program.macroManager.executeMacro(false);
        } finally {
            // the program applies its macro to each image it loads: none for the next images
            program.macroManager.setMacro("");
            watcher.interrupt();
            watcher.join();
        }
        closeOptionDialogs(messages);
        if (!messages.isEmpty()) {
            fail(macro + " showed " + messages);
        }
    }

    /**
     * Closes the option dialogs shown, keeping their messages. On the event thread, which makes and
     * shows the dialogs: read from another thread, a dialog it is making may have no root pane yet.
     */
    private static void closeOptionDialogs(final List<String> messages) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                for (Window window : Window.getWindows()) {
                    if ((window instanceof JDialog) && window.isShowing()) {
                        JOptionPane pane = findOptionPane(((JDialog) window).getContentPane());
                        if (pane != null) {
                            synchronized (messages) {
                                messages.add(String.valueOf(pane.getMessage()));
                            }
                            window.dispose();
                        }
                    }
                }
            }
        });
    }

    private static JOptionPane findOptionPane(Container container) {
        JOptionPane pane = null;
        for (Component component : container.getComponents()) {
            if (component instanceof JOptionPane) {
                pane = (JOptionPane) component;
            } else if (component instanceof Container) {
                pane = findOptionPane((Container) component);
            }
            if (pane != null) {
                break;
            }
        }
        return pane;
    }

    /**
     * Leaves the viewer without mask, ROI or sector.
     */
    static void clean() throws Exception {
        final ImageReducer program = program();
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                program.imageViewer.deleteAllRois(true);
                program.imageViewer.setSector(null);
                program.imageViewer.setMask(null, null);
            }
        });
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        boolean done = Boolean.TRUE.equals(condition.call());
        while (!done && (System.currentTimeMillis() < end)) {
            Thread.sleep(50);
            done = Boolean.TRUE.equals(condition.call());
        }
        assertTrue("timed out waiting until " + what, done);
    }

    static double[] flat(double[][] matrix) {
        int width = matrix[0].length;
        double[] flat = new double[matrix.length * width];
        for (int y = 0; y < matrix.length; y++) {
            System.arraycopy(matrix[y], 0, flat, y * width, width);
        }
        return flat;
    }

    /**
     * @return The current mask of the viewer, one boolean a pixel (<code>true</code> kept), or
     *         <code>null</code>
     */
    static boolean[] mask() throws Exception {
        fr.ixsario.comete.definition.widget.util.Mask mask = program().imageViewer.getMask();
        return mask == null ? null : mask.getValue();
    }

    static void assertImage(String message, int width, int height, double[] expected) throws Exception {
        ImageReducer program = program();
        waitForImage(width, height, expected);
        assertArrayEquals(message, expected, (double[]) program.imageViewer.getValue(), 1e-9);
    }

    /**
     * Waits until the viewer shows an image of that size and those values (NaN equal to NaN).
     */
    static void waitForImage(final int width, final int height, final double[] expected) throws Exception {
        final ImageReducer program = program();
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            Object value = program.imageViewer.getValue();
            if ((program.imageViewer.getDimX() == width) && (program.imageViewer.getDimY() == height)
                    && (value instanceof double[]) && same(expected, (double[]) value)) {
                return;
            }
            Thread.sleep(50);
        }
    }

    private static boolean same(double[] expected, double[] actual) {
        boolean same = expected.length == actual.length;
        for (int i = 0; same && (i < expected.length); i++) {
            same = (Double.isNaN(expected[i]) && Double.isNaN(actual[i])) || (Math.abs(expected[i] - actual[i]) < 1e-9);
        }
        return same;
    }
}
