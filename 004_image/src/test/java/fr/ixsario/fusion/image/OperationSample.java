package fr.ixsario.fusion.image;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

import fr.ixsario.cdma.box.util.SampleNexusFile;
import fr.ixsario.fusion.StartedProgram;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.image.view.node.OperationNode;
import fr.ixsario.fusion.manager.UserEditableAcquisitionDataManager;
import fr.ixsario.fusion.view.UriView;
import io.jhdf.HdfFile;

/**
 * The sample stack opened in the started program for the operation tests: image {@link #IMAGE} of
 * the stack is the current image; operations run through the program's macro language and their
 * results are read back from the operation tree.
 */
final class OperationSample {

    static final int IMAGES = 3, ROWS = 48, COLUMNS = 64, IMAGE = 1;

    private static File file;
    private static double[][][] stack;
    private static double bias, beamX;
    private static double[] monitor;

    private OperationSample() {
    }

    /**
     * Opens the sample file once (as the file view does), waits for its image and context, and
     * moves the stack position to image {@link #IMAGE}.
     */
    static synchronized ImageReducer open() throws Exception {
        ImageReducer program = StartedProgram.get();
        if (file == null) {
            File folder = Files.createTempDirectory("operation-test").toFile();
            File sample = new File(folder, "ring.nxs");
            SampleNexusFile.write(sample, IMAGES, ROWS, COLUMNS);
            HdfFile hdf = new HdfFile(sample);
            try {
                String experiment = SampleNexusFile.EXPERIMENT;
                stack = (double[][][]) hdf.getDatasetByPath(experiment + "/detector/data").getData();
                bias = ((Number) hdf.getDatasetByPath(experiment + "/detector/bias").getData()).doubleValue();
                beamX = ((Number) hdf.getDatasetByPath(experiment + "/detector/beam_center_x").getData()).doubleValue();
                monitor = (double[]) hdf.getDatasetByPath(experiment + "/monitors/i0").getData();
            } finally {
                hdf.close();
            }
            file = sample;
        }
        UriView uriView = (UriView) StartedProgram.getDockingManager().getViewFactory().getView("fileView")
                .getComponent();
        if (!file.toURI().equals(uriView.getUriSource().getData())) {
            // opened as the file view does, selected in its tree (another test may have opened
            // another file in this JVM)
            uriView.setTopUri(file.getParent());
            uriView.connectUri(file.toURI(), true);
            UserEditableAcquisitionDataManager context = context(program);
            long end = System.currentTimeMillis() + 30000;
            while ((System.currentTimeMillis() < end) && ((program.imageViewer.getDimX() != COLUMNS)
                    || (program.imageViewer.getDimY() != ROWS) || (context.getX0() != beamX))) {
                Thread.sleep(100);
            }
            assertTrue("the sample image is shown", program.imageViewer.getDimX() == COLUMNS);
        }
        // no mask nor ROI left by another test
        program.imageViewer.setMask(null);
        program.imageViewer.deleteAllRois(true);
        showImage(program, IMAGE);
        return program;
    }

    /** Moves the stack position (as the position slider does) and waits for that image. */
    static void showImage(ImageReducer program, int image) throws Exception {
        program.positionSource.setData(new int[] { image });
        double[] expected = flat(image);
        long end = System.currentTimeMillis() + 20000;
        while ((System.currentTimeMillis() < end)
                && !java.util.Arrays.equals(expected, (double[]) program.imageViewer.getValue())) {
            Thread.sleep(50);
        }
        assertTrue("image " + image + " is shown",
                java.util.Arrays.equals(expected, (double[]) program.imageViewer.getValue()));
    }

    static UserEditableAcquisitionDataManager context(ImageReducer program) throws Exception {
        Field field = AbstractImageReducer.class.getDeclaredField("acquisitionDataManager");
        field.setAccessible(true);
        return (UserEditableAcquisitionDataManager) field.get(program);
    }

    /** The pixels of an image of the file, [row][column], read apart from the program. */
    static double[][] image(int image) {
        return stack[image];
    }

    /** The detector bias in the file */
    static double bias() {
        return bias;
    }

    /** The values of the file's monitor i0, one an image */
    static double[] monitor() {
        return monitor;
    }

    static double[] flat(int image) {
        double[] flat = new double[ROWS * COLUMNS];
        for (int r = 0; r < ROWS; r++) {
            System.arraycopy(stack[image][r], 0, flat, r * COLUMNS, COLUMNS);
        }
        return flat;
    }

    static File file() {
        return file;
    }

    /**
     * Runs a macro on the current image and returns the operation results it adds to the
     * operation tree, in order.
     */
    static List<OperationData> run(ImageReducer program, String macro) throws Exception {
        settle(program);
        Map<OperationData, Boolean> before = new IdentityHashMap<OperationData, Boolean>();
        for (OperationData data : treeData(program)) {
            before.put(data, Boolean.TRUE);
        }
        program.macroManager.setMacro(macro);
        program.macroManager.executeMacro(false);
        long end = System.currentTimeMillis() + 20000;
        while ((treeData(program).size() == before.size()) && (System.currentTimeMillis() < end)) {
            Thread.sleep(50);
        }
        return added(program, before);
    }

    /** The results added to the tree since before, once the tree no longer changes. */
    static List<OperationData> added(ImageReducer program, Map<OperationData, Boolean> before) throws Exception {
        settle(program);
        List<OperationData> added = new ArrayList<OperationData>();
        for (OperationData data : treeData(program)) {
            if (!before.containsKey(data)) {
                added.add(data);
            }
        }
        return added;
    }

    /** Waits until the operation tree has not changed for half a second (results still coming). */
    static void settle(ImageReducer program) throws Exception {
        int size = treeData(program).size();
        long stable = System.currentTimeMillis(), end = stable + 10000;
        while ((System.currentTimeMillis() - stable < 500) && (System.currentTimeMillis() < end)) {
            Thread.sleep(50);
            int now = treeData(program).size();
            if (now != size) {
                size = now;
                stable = System.currentTimeMillis();
            }
        }
    }

    /** Runs one operation and returns its single new result in the tree. */
    static OperationData runOne(ImageReducer program, String command, String argument) throws Exception {
        List<OperationData> added = run(program, "run(\"" + command + "\", \"" + argument + "\");");
        assertTrue(command + " adds one result to the operation tree: " + added, added.size() == 1);
        assertNotNull(command + " result", added.get(0).getResult());
        return added.get(0);
    }

    static List<OperationData> treeData(ImageReducer program) {
        List<OperationData> list = new ArrayList<OperationData>();
        for (DefaultMutableTreeNode node : program.operationView.getOperationTree()
                .getAllNodes(OperationNode.class)) {
            list.add(((OperationNode) node).getData());
        }
        return list;
    }

    static double[] doubles(Object value) {
        if (value instanceof double[]) {
            return (double[]) value;
        }
        Object[] objects = (Object[]) value;
        double[] result = new double[objects.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Number) objects[i]).doubleValue();
        }
        return result;
    }

    static List<Double> values(double[][] image) {
        List<Double> list = new ArrayList<Double>();
        for (double[] row : image) {
            for (double v : row) {
                list.add(v);
            }
        }
        Collections.sort(list);
        return list;
    }
}
