/*
 * Writes a sample NeXus image stack, reads it back with jHDF, and drives the started program's
 * file view so that the viewer loads the file as a user's click would. `open` ties the steps
 * together in a fixed order: write the file, choose it in the tree, then poll until the viewer
 * shows the first image. Every helper reaches the one program held by `StartedProgram`, so the
 * tests share its views and viewer state.
 */
package fr.ixsario.fusion.image;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import fr.ixsario.cdma.box.util.SampleNexusFile;
import fr.ixsario.comete.swing.PositionView;
import fr.ixsario.fusion.StartedProgram;
import fr.ixsario.fusion.view.UriView;
import io.jhdf.HdfFile;

/**
 * Opens sample NeXus files in the started program as a user does, for the open data and viewer
 * tests.
 */
final class OpenDataSample {

    private OpenDataSample() {
    }

    /**
     * Looks a docked view up by its id through the started program's docking manager; callers cast
     * the component to the type they expect for that id.
     */
    static Component view(String id) throws Exception {
        return StartedProgram.getDockingManager().getViewFactory().getView(id).getComponent();
    }

    static UriView uriView() throws Exception {
        return (UriView) view("fileView");
    }

    static PositionView positionView() throws Exception {
        return (PositionView) view("positionView");
    }

    /**
     * Writes a sample stack and reads it back as the file holds it ([image][row][column]).
     */
    static double[][][] write(File file, int images, int rows, int columns) throws Exception {
        SampleNexusFile.write(file, images, rows, columns);
        return read(file);
    }

    /**
     * Reads the image stack of a sample file ([image][row][column]).
     */
    static double[][][] read(File file) throws Exception {
        HdfFile hdf = new HdfFile(file);
        try {
            // The stack lives at the experiment group plus "/detector/data", and the cast expects
            // a three-dimensional double array.
            return (double[][][]) hdf.getDatasetByPath("/" + SampleNexusFile.EXPERIMENT + "/detector/data").getData();
        } finally {
            // Closing in finally releases the file even when the lookup or the cast throws.
            hdf.close();
        }
    }

    /**
     * Shows a directory in the file view and chooses a file of it in the tree, as a click does.
     */
    static void choose(final File directory, final String name) throws Exception {
        final UriView uriView = uriView();
        // Swing components are touched only on the event dispatch thread, and invokeAndWait makes
        // `choose` return only once the selection is set.
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                uriView.setTopUri(directory.getAbsolutePath());
                JTree tree = find(uriView, JTree.class);
                DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
                // Only the root's direct children are searched, so the file must sit directly in
                // the shown directory; each child whose label equals name gets selected, so the
                // last match wins.
                for (int i = 0; i < root.getChildCount(); i++) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) root.getChildAt(i);
                    if (name.equals(String.valueOf(node.getUserObject()))) {
                        tree.setSelectionPath(new TreePath(node.getPath()));
                    }
                }
            }
        });
    }

    /**
     * Opens a new sample file and waits until the viewer shows its first image.
     */
    static double[][][] open(File directory, String name, int images, int rows, int columns) throws Exception {
        File file = new File(directory, name);
        double[][][] stack = write(file, images, rows, columns);
        // The file is written before it is chosen, so the refreshed tree already lists it.
        choose(directory, name);
        // Only the first image is awaited, since that is what the viewer shows once the file is
        // chosen.
        waitForImage(stack[0]);
        return stack;
    }

    /**
     * Waits until the viewer shows an image.
     */
    static void waitForImage(final double[][] image) throws Exception {
        final double[] expected = flat(image);
        final ImageReducer program = StartedProgram.get();
        waitFor("the viewer shows the image", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Object value = program.imageViewer.getValue();
                // The width check separates images whose flat values match but whose shape
                // differs; for 12 rows and 16 columns, getDimX must be 16.
                return (program.imageViewer.getDimX() == image[0].length) && (value instanceof double[])
                        && Arrays.equals(expected, (double[]) value);
            }
        });
    }

    static double[] flat(double[][] image) {
        // Rows are laid end to end: with 2 rows of 3 columns, row 1 fills offsets 3 to 5. The
        // image must be rectangular and have at least one row.
        double[] result = new double[image.length * image[0].length];
        for (int row = 0; row < image.length; row++) {
            System.arraycopy(image[row], 0, result, row * image[0].length, image[0].length);
        }
        return result;
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms for up to 20 s, and any exception from the condition reaches the
        // caller.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what);
            }
            Thread.sleep(50);
        }
    }

    static <T> T find(Container container, Class<T> type) {
        T result = null;
        for (Component child : container.getComponents()) {
            // Once a match is found, later children are skipped, so the first match in depth-first
            // order wins; the result is null when none matches.
            if (result == null) {
                if (type.isInstance(child)) {
                    result = type.cast(child);
                } else if (child instanceof Container) {
                    result = find((Container) child, type);
                }
            }
        }
        return result;
    }
}
