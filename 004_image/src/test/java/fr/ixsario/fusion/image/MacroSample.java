package fr.ixsario.fusion.image;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import fr.ixsario.cdma.box.util.SampleNexusFile;
import fr.ixsario.fusion.StartedProgram;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.image.view.node.OperationNode;
import fr.ixsario.fusion.view.UriView;
import io.jhdf.HdfFile;

/**
 * Opens sample NeXus files in the started program and reads its operation results, for the macro
 * and result tests.
 */
final class MacroSample {

    private MacroSample() {
    }

    /**
     * Writes a sample stack, shows its folder in the file view and chooses it in the tree as a user
     * does, then waits until the viewer shows its first image (each test uses its own image size).
     * 
     * @return The stack as the file holds it ([image][row][column])
     */
    static double[][][] open(File directory, String name, int images, int rows, int columns) throws Exception {
        ImageReducer program = StartedProgram.get();
        final File file = new File(directory, name);
        SampleNexusFile.write(file, images, rows, columns);
        double[][][] stack;
        HdfFile hdf = new HdfFile(file);
        try {
            stack = (double[][][]) hdf.getDatasetByPath("/" + SampleNexusFile.EXPERIMENT + "/detector/data").getData();
        } finally {
            hdf.close();
        }
        final UriView uriView = (UriView) StartedProgram.getDockingManager().getViewFactory().getView("fileView")
                .getComponent();
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                uriView.setTopUri(file.getParent());
                uriView.connectUri(file.toURI(), true);
            }
        });
        final double[] first = flat(stack[0]);
        waitFor("the first image of " + name, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Object shown = StartedProgram.get().imageViewer.getFlatNumberMatrix();
                return (shown instanceof double[]) && java.util.Arrays.equals(first, (double[]) shown);
            }
        });
        waitFor("the end of loading", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !Boolean.TRUE.equals(StartedProgram.get().multiUriManager.getMultiLoadingSource().getData());
            }
        });
        return stack;
    }

    static double[] flat(double[][] image) {
        double[] flat = new double[image.length * image[0].length];
        for (int r = 0; r < image.length; r++) {
            System.arraycopy(image[r], 0, flat, r * image[0].length, image[0].length);
        }
        return flat;
    }

    static double sum(double[][] image) {
        double sum = 0;
        for (double[] row : image) {
            for (double value : row) {
                sum += value;
            }
        }
        return sum;
    }

    /**
     * Polls a condition every 100 ms, for at most 30 s.
     */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    /**
     * The operation results of the operation tree, in tree order.
     */
    static List<OperationData> results() throws Exception {
        final ImageReducer program = StartedProgram.get();
        final List<OperationData> results = new ArrayList<OperationData>();
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                for (DefaultMutableTreeNode node : program.operationView.getOperationTree()
                        .getAllNodes(OperationNode.class)) {
                    results.add(((OperationNode) node).getData());
                }
            }
        });
        return results;
    }

    /**
     * The results of the operation tree that are not in before.
     */
    static List<OperationData> newResults(List<OperationData> before) throws Exception {
        Map<OperationData, Boolean> old = new IdentityHashMap<OperationData, Boolean>();
        for (OperationData data : before) {
            old.put(data, Boolean.TRUE);
        }
        List<OperationData> added = new ArrayList<OperationData>();
        for (OperationData data : results()) {
            if (!old.containsKey(data)) {
                added.add(data);
            }
        }
        return added;
    }

    /**
     * Waits until the operation tree holds count results more than before and returns them.
     */
    static List<OperationData> waitForResults(final List<OperationData> before, final int count) throws Exception {
        final List<List<OperationData>> found = new ArrayList<List<OperationData>>(
                Collections.<List<OperationData>> singletonList(null));
        waitFor(count + " new results", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                found.set(0, newResults(before));
                return found.get(0).size() >= count;
            }
        });
        return found.get(0);
    }

    /**
     * The first component of a class in a container (depth first), or null.
     */
    static <C extends Component> C find(Container container, Class<C> type) {
        C found = null;
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                found = type.cast(child);
            } else if (child instanceof Container) {
                found = find((Container) child, type);
            }
            if (found != null) {
                break;
            }
        }
        return found;
    }
}
