/*
 * Drives the result jobs of the started program the way a user would. Results come from macros or
 * are built straight into the operation tree, are selected through tree paths, and are acted on by
 * clicking the operation view's toolbar buttons. Charts, fit views and file choosers are then read
 * back to check the outcome. Swing is touched only through onEdt or invokeLater, and every wait
 * polls a condition through MacroSample.waitFor. The tests share one started program, so they undo
 * their changes in finally blocks: new top nodes are deleted and changed settings are put back.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fr.ixsario.cdma.box.util.SampleNexusFile;
import fr.ixsario.fusion.StartedProgram;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.data.macro.fit.Fit;
import fr.ixsario.fusion.image.manager.chart.ChartManager;
import fr.ixsario.fusion.image.manager.fit.FitManager;
import fr.ixsario.fusion.image.view.component.FitTable;
import fr.ixsario.fusion.image.view.component.OperationTree;
import fr.ixsario.fusion.image.view.component.chart.DataTransformationChart;
import fr.ixsario.fusion.image.view.node.FitNode;
import fr.ixsario.fusion.image.view.node.OperationNode;
import fr.ixsario.fusion.image.view.panel.fit.FitResultParametersPanel;
import fr.ixsario.ij.macro.element.DefaultMacroElement;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.numericalcomputing.fit.runnable.GaussianSumFit;

/**
 * The result jobs of the started program: operation tree, result view and charts, transformation
 * formulas, result curves, NeXus export and import.
 */
public class ResultJobsTest {

    /** The buttons of the operation view's tool bar, in order. */
    private static final int DISPLAY = 0, HIDE = 2, DELETE = 3, EXPORT = 5, IMPORT = 6;
    /** The text of the result curves button of the fit result parameters view. */
    private static final String RESULT_CURVES = new MessageManager(ImageReducer.class.getPackage().getName())
            .getMessage("ImPro.Fit.Result.Curves");

    /**
     * A fresh folder for each test, removed after it, holds the sample files, the formula
     * directory and the export file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Blocks until the runnable has run on the event thread; invokeAndWait cannot be called from
     * that thread itself.
     */
    private static void onEdt(Runnable runnable) throws Exception {
        SwingUtilities.invokeAndWait(runnable);
    }

    /** Runs operations on the current image through the program's macro language. */
    private static List<OperationData> run(String macro, int results) throws Exception {
        // run takes a snapshot of the results first, then waits for the given number of new ones
        // after the macro starts.
        ImageReducer program = StartedProgram.get();
        List<OperationData> before = MacroSample.results();
        program.macroManager.setMacro(macro);
        program.macroManager.executeMacro(false);
        return MacroSample.waitForResults(before, results);
    }

    /**
     * Searches the tree on the event thread for the node whose data is this exact object. It gives
     * null once the result has left the tree, which the delete check relies on.
     */
    private static DefaultMutableTreeNode node(final OperationData data) throws Exception {
        final ImageReducer program = StartedProgram.get();
        final DefaultMutableTreeNode[] found = new DefaultMutableTreeNode[1];
        onEdt(new Runnable() {
            @Override
            public void run() {
                for (DefaultMutableTreeNode node : program.operationView.getOperationTree()
                        .getAllNodes(OperationNode.class)) {
                    if (((OperationNode) node).getData() == data) {
                        found[0] = node;
                    }
                }
            }
        });
        return found[0];
    }

    /**
     * The first id the tree gives for the node; the charts key their data by this id in getData
     * and getVisibleData.
     */
    private static String id(OperationData data) throws Exception {
        DefaultMutableTreeNode node = node(data);
        assertNotNull("a tree node shows " + data.getName(), node);
        return StartedProgram.get().operationView.getOperationTree().getIdsFromNodes(node).iterator().next();
    }

    /** Selects the nodes of some results in the operation tree, as a user's clicks do. */
    private static void select(final OperationData... data) throws Exception {
        // Each path comes from node, which returns null for a result missing from the tree, so
        // only results shown in the tree can be selected.
        final OperationTree tree = StartedProgram.get().operationView.getOperationTree();
        final List<TreePath> paths = new ArrayList<TreePath>();
        for (OperationData result : data) {
            paths.add(new TreePath(node(result).getPath()));
        }
        onEdt(new Runnable() {
            @Override
            public void run() {
                tree.setSelectionPaths(paths.toArray(new TreePath[paths.size()]));
            }
        });
    }

    /** Clicks a button of the operation view's tool bar. */
    private static void click(final int index, boolean wait) throws Exception {
        // Indexes count only components whose class is exactly JButton, in depth-first order, so
        // subclass buttons neither match nor shift the indexes DISPLAY to IMPORT.
        final Container bar = StartedProgram.get().operationView.getButtonScrollPane();
        Runnable click = new Runnable() {
            @Override
            public void run() {
                List<JButton> buttons = new ArrayList<JButton>();
                collect(bar, buttons);
                buttons.get(index).doClick();
            }
        };
        // With wait false the click is only posted, so the caller can go on to answer the file
        // chooser that the button opens.
        if (wait) {
            onEdt(click);
        } else {
            SwingUtilities.invokeLater(click);
        }
    }

    /**
     * Collects exact JButton instances and does not search inside them; other containers are
     * searched recursively.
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

    /** Waits for the file chooser a button opened and chooses a file in it, as a user does. */
    private static void chooseInFileChooser(final File file) throws Exception {
        // Polls the showing windows until one holds a JFileChooser, keeping the first one found.
        // It then chooses the file and approves on the event thread.
        final JFileChooser[] chooser = new JFileChooser[1];
        MacroSample.waitFor("the file chooser", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                for (Window window : Window.getWindows()) {
                    if (window.isShowing() && (chooser[0] == null)) {
                        chooser[0] = MacroSample.find(window, JFileChooser.class);
                    }
                }
                return chooser[0] != null;
            }
        });
        onEdt(new Runnable() {
            @Override
            public void run() {
                chooser[0].setSelectedFile(file);
                chooser[0].approveSelection();
            }
        });
    }

    private static ChartManager chartManager() throws Exception {
        return StartedProgram.get().getChartManager();
    }

    /**
     * The ids of the data the main chart currently shows.
     */
    private static List<String> visible() throws Exception {
        ChartManager charts = chartManager();
        return Arrays.asList(charts.getVisibleData(charts.getMainChart().getNumber()));
    }

    /**
     * Waits until the id's presence in the main chart matches shown, in either direction.
     */
    private static void waitForChart(final String id, final boolean shown) throws Exception {
        MacroSample.waitFor(id + (shown ? " shown" : " hidden"), new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return visible().contains(id) == shown;
            }
        });
    }

    /**
     * The x values 0 to length − 1 that a result is charted against, for example [0, 1, 2] for
     * length 3.
     */
    private static double[] indexes(int length) {
        double[] x = new double[length];
        for (int i = 0; i < length; i++) {
            x[i] = i;
        }
        return x;
    }

    @Test
    public void operationTreeAndChartShowHideAndDeleteResults() throws Exception {
        MacroSample.open(folder.getRoot(), "tree.nxs", 2, 26, 30);
        OperationData projection = run("run(\"projectionX\");", 1).get(0);
        double[] values = (double[]) projection.getResult();
        String id = id(projection);
        // a new result is shown at once in the main chart, against its pixel indexes
        waitForChart(id, true);
        // A charted curve is stored as {x values, y values}.
        double[][] shown = (double[][]) chartManager().getMainChart().getData().get(id);
        assertArrayEquals(indexes(values.length), shown[0], 0);
        assertArrayEquals(values, shown[1], 0);
        select(projection);
        // Each button is clicked and waited for on the event thread before the chart is polled.
        click(HIDE, true);
        waitForChart(id, false);
        click(DISPLAY, true);
        waitForChart(id, true);
        click(DELETE, true);
        waitForChart(id, false);
        // After delete, node finds no tree node for the result.
        assertTrue("deleted from the tree", node(projection) == null);
        final OperationTree tree = StartedProgram.get().operationView.getOperationTree();
        // After the deletion, every visible row must still reach the root, either by being the
        // root or by having a parent.
        onEdt(new Runnable() {
            @Override
            public void run() {
                // no row is left for a node out of the tree
                for (int row = 0; row < tree.getRowCount(); row++) {
                    DefaultMutableTreeNode shown = (DefaultMutableTreeNode) tree.getPathForRow(row)
                            .getLastPathComponent();
                    assertTrue("row " + row, (shown == tree.getModel().getRoot()) || (shown.getParent() != null));
                }
            }
        });
    }

    @Test
    public void singleNumberResultsShowInTheResultView() throws Exception {
        double[][][] stack = MacroSample.open(folder.getRoot(), "number.nxs", 2, 25, 29);
        OperationData integral = run("run(\"integral2D\");", 1).get(0);
        String id = id(integral);
        select(integral);
        click(DISPLAY, true);
        waitForChart(id, true);
        // a point: the image index and the value
        assertEquals(MacroSample.sum(stack[0]), ((double[]) chartManager().getMainChart().getData().get(id))[1], 1e-6);
    }

    @Test
    public void transformationFormulasTransformTheChartData() throws Exception {
        ImageReducer program = StartedProgram.get();
        MacroSample.open(folder.getRoot(), "formula.nxs", 2, 27, 31);
        // an empty formula directory gets the default formula file
        File formulas = folder.newFolder("formulas");
        // Pointing the program at an empty directory writes the default formulas.xml into it,
        // which defines Kratky.
        program.setFormulaDirectory(formulas.getAbsolutePath());
        assertTrue(new File(formulas, "formulas.xml").isFile());
        assertNotNull(program.transformationManager.getTransformation("Kratky"));
        OperationData projection = run("run(\"projectionX\");", 1).get(0);
        final String id = id(projection);
        waitForChart(id, true);
        final DataTransformationChart chart = chartManager().getMainChart();
        double[] y = (double[]) projection.getResult();
        try {
            onEdt(new Runnable() {
                @Override
                public void run() {
                    // Kratky keeps X and multiplies Y by X²; for example, y[3] = 10 shows as 90.
                    // The tolerance scales with the value, so it is zero at x = 0, where the shown
                    // Y must be exactly 0.
                    chart.setFunctionSelectionItem("Kratky");
                }
            });
            double[][] shown = (double[][]) chart.getData().get(id);
            for (int x = 0; x < y.length; x++) {
                assertEquals("Kratky: X", x, shown[0][x], 1e-9);
                assertEquals("Kratky: Y*X^2", y[x] * x * x, shown[1][x], 1e-6 * Math.abs(y[x] * x * x));
            }
        } finally {
            // Puts back the untransformed view even when an assertion fails, so later tests read
            // raw data.
            onEdt(new Runnable() {
                @Override
                public void run() {
                    chart.setFunctionSelectionItem(DataTransformationChart.FUNCTION_NO_TRANSFORMATION);
                }
            });
        }
        // Once the transformation is removed, the chart shows the projection's own values again.
        double[][] shown = (double[][]) chart.getData().get(id);
        assertArrayEquals("back to Y vs X", y, shown[1], 0);
    }

    @Test
    public void nexusExportAndImportKeepTheResults() throws Exception {
        MacroSample.open(folder.getRoot(), "export.nxs", 2, 28, 32);
        // The two results come back in the order the macro ran them.
        List<OperationData> results = run("run(\"projectionX\");\nrun(\"integral2D\");", 2);
        OperationData projection = results.get(0), integral = results.get(1);
        assertEquals("projectionX", projection.getName());
        assertEquals("integral2D", integral.getName());
        // The export writes only the selected nodes.
        select(projection, integral);
        List<OperationData> imported = exportAndImport(SampleNexusFile.EXPERIMENT, 2);
        assertEquals(2, imported.size());
        OperationData importedProjection = null, importedIntegral = null;
        // The imported results are matched by name, so their order does not matter.
        for (OperationData data : imported) {
            if ("projectionX".equals(data.getName())) {
                importedProjection = data;
            } else if ("integral2D".equals(data.getName())) {
                importedIntegral = data;
            }
        }
        assertNotNull("the projection comes back", importedProjection);
        assertNotNull("the integration comes back", importedIntegral);
        assertEquals(projection.getExperiment(), importedProjection.getExperiment());
        assertArrayEquals((double[]) projection.getResult(), (double[]) importedProjection.getResult(), 0);
        assertEquals(((Number) integral.getResult()).doubleValue(),
                ((Number) importedIntegral.getResult()).doubleValue(), 0);
    }

    /** Exports the selected nodes and imports the file back, as a user does; returns the new results. */
    private List<OperationData> exportAndImport(final String experiment, int results) throws Exception {
        // The file path is fixed, so each test gets its own copy because the temporary folder is
        // new every time.
        final File file = new File(folder.getRoot(), "results.nxs");
        click(EXPORT, false);
        chooseInFileChooser(file);
        // the export thread is done when the file can be read back
        MacroSample.waitFor("the whole export", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try {
                    io.jhdf.HdfFile hdf = new io.jhdf.HdfFile(file);
                    try {
                        // A file that is still being written may fail to open; that failure counts
                        // as not yet done, so polling goes on.
                        return hdf.getChild(experiment) != null;
                    } finally {
                        hdf.close();
                    }
                } catch (Exception e) {
                    return Boolean.FALSE;
                }
            }
        });
        // The snapshot is taken after the export, so only the imported results count as new.
        List<OperationData> before = MacroSample.results();
        click(IMPORT, false);
        chooseInFileChooser(file);
        return MacroSample.waitForResults(before, results);
    }

    @Test
    public void nexusImportGivesBackTheFitsAndTheImagePositions() throws Exception {
        // Top nodes present before the test; the finally block deletes any others.
        List<DefaultMutableTreeNode> top = topNodes();
        try {
            // The whole curve is image 2 with μ = 23.5 and a single result. The partial curve is
            // image 3 with μ = 35 and carries Q and Sigma too.
            final DefaultMutableTreeNode node = addGaussian(2, 23.5, false), part = addGaussian(3, 35, true);
            // Fit nodes existing before the quick fits; the loop below adds only the two new fits
            // to the selection.
            final Collection<DefaultMutableTreeNode> fits = fitNodes();
            // the bounds of the whole curve and of a part of it, as a user types them
            final Fit whole = quickFit(node, "0", "59"), partial = quickFit(part, "20", "50");
            final List<TreePath> paths = new ArrayList<TreePath>();
            paths.add(new TreePath(node.getPath()));
            paths.add(new TreePath(part.getPath()));
            for (DefaultMutableTreeNode fitNode : fitNodes()) {
                if (!fits.contains(fitNode)) {
                    paths.add(new TreePath(fitNode.getPath()));
                }
            }
            // Now that the known set includes the two new fits, newFits afterwards counts only the
            // imported ones.
            fits.addAll(fitNodes());
            final OperationTree tree = StartedProgram.get().operationView.getOperationTree();
            onEdt(new Runnable() {
                @Override
                public void run() {
                    tree.setSelectionPaths(paths.toArray(new TreePath[paths.size()]));
                }
            });
            // "scan" is the experiment name that addGaussian gives its results.
            List<OperationData> imported = exportAndImport("scan", 2);
            // Compared as sets, since the order of the imported results is not checked.
            assertEquals(new java.util.HashSet<String>(Arrays.asList("img{2}", "img{3}")), new java.util.HashSet<String>(
                    Arrays.asList(imported.get(0).getImagePosition(), imported.get(1).getImagePosition())));
            for (OperationData data : imported) {
                // the scan context of the experiment, whether its group is read before the fits or after
                assertEquals(8.5, data.getEnergy(), 0);
                assertEquals("det", data.getDetector());
            }
            for (Fit importedFit : newFits("the imported fits", fits, 2)) {
                // Only the whole fit has a lower bound of 0 here, so the minimum tells which
                // original an imported fit matches.
                Fit fit = importedFit.getMin() == 0 ? whole : partial;
                // each fit comes back with the data points of its curve, its parameters and its index
                assertArrayEquals(fit.getExperiencePoints()[1], importedFit.getExperiencePoints()[1], 1e-9);
                assertEquals(values(fit), values(importedFit));
                assertTrue(importedFit.getTheoricName(), importedFit.getTheoricName().endsWith(importedFit.getFullName()));
            }
        } finally {
            deleteNewTopNodes(top);
        }
    }

    /** The values a fit gives, by name. */
    private static Map<String, Object> values(Fit fit) {
        // Keeps only numeric result values, keyed by their short display name, so two fits compare
        // as maps.
        Map<String, Object> values = new java.util.HashMap<String, Object>();
        for (MacroInteractable<?> result : fit.getMacro().getResults()) {
            Object value = ((DefaultMacroElement<?>) result.getValue()).getValue();
            if (value instanceof Number) {
                values.put(result.getDisplayShortName(), value);
            }
        }
        return values;
    }

    /** Adds to the operation tree, as a projection of one image does, a Gaussian spectrum (with Q and Sigma). */
    private static DefaultMutableTreeNode addGaussian(final int index, final double mu, final boolean withQ)
            throws Exception {
        final ImageReducer program = StartedProgram.get();
        // Builds y = 50 · exp(−(i − μ)² / 32), a σ = 4 Gaussian peaking at 50. For μ = 23.5,
        // points 23 and 24 both give 50 · exp(−0.25 / 32) ≈ 49.61.
        final double[] y = new double[60];
        for (int i = 0; i < y.length; i++) {
            y[i] = 50 * Math.exp(-(i - mu) * (i - mu) / (2 * 4.0 * 4.0));
        }
        final DefaultMutableTreeNode[] node = new DefaultMutableTreeNode[1];
        onEdt(new Runnable() {
            @Override
            public void run() {
                // The result is built and buffered on the event thread. Its experiment, energy and
                // detector are the values the import test checks.
                OperationData data = new OperationData("projectionX", "/data/scan.nxs", "scan", "img{" + index + "}",
                        null, y.length, 1, null, new int[] { 1 }, null, null, 8.5, "det", null, null, null,
                        null, null, null);
                // With Q, the result has three parts: the projection, then Q and Sigma, both
                // filled with the point indexes.
                data.setResultNames(withQ ? new String[] { "projection", "Q", "Sigma" } : new String[] { "projection" });
                data.setResult(withQ ? new Object[] { y, indexes(y.length), indexes(y.length) } : y);
                // Index 9000 + index is given to the result before it is buffered.
                data.setIndex(9000 + index);
                node[0] = (DefaultMutableTreeNode) program.operationView.bufferOperation(data);
            }
        });
        return node[0];
    }

    /** Fits a result node with a Gaussian through the quick fit view, as a user does (within bounds when given). */
    private static Fit quickFit(final DefaultMutableTreeNode node, final String min, final String max) throws Exception {
        final ImageReducer program = StartedProgram.get();
        final FitManager fitManager = program.operationView.getFitManager();
        final OperationTree tree = program.operationView.getOperationTree();
        // The snapshot is taken before the fit, so newFits waits for exactly this fit's node.
        final Collection<DefaultMutableTreeNode> before = fitNodes();
        onEdt(new Runnable() {
            @Override
            public void run() {
                tree.setSelectionPath(new TreePath(node.getPath()));
                // Selects the Gaussian sum entry in the fit selector; if several entries match,
                // the last one stays selected.
                JComboBox<?> combo = MacroSample.find(fitManager.getFitSelector(), JComboBox.class);
                for (int i = 0; i < combo.getItemCount(); i++) {
                    if (GaussianSumFit.NAME.equals(String.valueOf(combo.getItemAt(i)))) {
                        combo.setSelectedIndex(i);
                    }
                }
                fitManager.getPreviewFitButton().doClick();
            }
        });
        onEdt(new Runnable() {
            @Override
            public void run() {
                // Bounds are typed only when given; null keeps the quick fit view's own bounds.
                if (min != null) {
                    program.operationView.getQuickFitView().setMinValue(min);
                    program.operationView.getQuickFitView().setMaxValue(max);
                }
                List<JButton> buttons = new ArrayList<JButton>();
                // The fit button is taken as the last JButton collected from the preview dialog's
                // content pane.
                collect(fitManager.getPreviewFitDialog().getContentPane(), buttons);
                // the fit button
                buttons.get(buttons.size() - 1).doClick();
            }
        });
        Fit fitted = newFits("the fit", before, 1).get(0);
        onEdt(new Runnable() {
            @Override
            public void run() {
                // The preview dialog is hidden once the fit exists.
                fitManager.getPreviewFitDialog().setVisible(false);
            }
        });
        return fitted;
    }

    /** Waits for some fit nodes that are not among the given ones, and gives their fits. */
    private static List<Fit> newFits(String what, final Collection<DefaultMutableTreeNode> known, final int count)
            throws Exception {
        // Rebuilt on each poll, the list holds the data of every fit node outside known. count is
        // a minimum, so more fits can be returned.
        final List<Fit> fits = new ArrayList<Fit>();
        MacroSample.waitFor(what, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                fits.clear();
                for (DefaultMutableTreeNode fitNode : fitNodes()) {
                    if (!known.contains(fitNode)) {
                        fits.add(((FitNode) fitNode).getData());
                    }
                }
                return fits.size() >= count;
            }
        });
        return fits;
    }

    private static Collection<DefaultMutableTreeNode> fitNodes() throws Exception {
        final OperationTree tree = StartedProgram.get().operationView.getOperationTree();
        final Collection<DefaultMutableTreeNode> nodes = new ArrayList<DefaultMutableTreeNode>();
        onEdt(new Runnable() {
            @Override
            public void run() {
                // The node list is copied on the event thread, so callers get a snapshot that
                // later tree changes do not alter.
                nodes.addAll(tree.getAllNodes(FitNode.class));
            }
        });
        return nodes;
    }

    /** The top nodes of the operation tree. */
    private static List<DefaultMutableTreeNode> topNodes() throws Exception {
        final OperationTree tree = StartedProgram.get().operationView.getOperationTree();
        final List<DefaultMutableTreeNode> nodes = new ArrayList<DefaultMutableTreeNode>();
        onEdt(new Runnable() {
            @Override
            public void run() {
                // Only the root's direct children count as top nodes.
                DefaultMutableTreeNode root = tree.getModel().getRoot();
                for (int i = 0; i < root.getChildCount(); i++) {
                    nodes.add((DefaultMutableTreeNode) root.getChildAt(i));
                }
            }
        });
        return nodes;
    }

    /** Deletes, as a user does, the top nodes of the operation tree that are not in before. */
    private static void deleteNewTopNodes(List<DefaultMutableTreeNode> before) throws Exception {
        final OperationTree tree = StartedProgram.get().operationView.getOperationTree();
        final List<TreePath> paths = new ArrayList<TreePath>();
        for (DefaultMutableTreeNode node : topNodes()) {
            // A new top node is selected together with its direct children, then DELETE removes
            // them as a user would. Nothing is clicked when no node is new.
            if (!before.contains(node)) {
                paths.add(new TreePath(node.getPath()));
                for (int i = 0; i < node.getChildCount(); i++) {
                    paths.add(new TreePath(((DefaultMutableTreeNode) node.getChildAt(i)).getPath()));
                }
            }
        }
        if (!paths.isEmpty()) {
            onEdt(new Runnable() {
                @Override
                public void run() {
                    tree.setSelectionPaths(paths.toArray(new TreePath[paths.size()]));
                }
            });
            click(DELETE, true);
        }
    }

    @Test
    public void resultCurvesShowTheFitParametersOfTheSelectedFits() throws Exception {
        final ImageReducer program = StartedProgram.get();
        List<DefaultMutableTreeNode> top = topNodes();
        try {
            resultCurves(program);
        } finally {
            // the tree is left as it was
            deleteNewTopNodes(top);
        }
        // The cleanup must leave the same top nodes, in the same order, as before the test.
        assertEquals(top, topNodes());
    }

    private void resultCurves(final ImageReducer program) throws Exception {
        final Fit first = quickFit(addGaussian(0, 23.5, false), null, null),
                second = quickFit(addGaussian(1, 30.5, false), null, null);
        // Curve keys present before the click, so only the new μ curve is picked up.
        final Collection<String> before = new ArrayList<String>(
                program.operationView.getResultCurvesMainChart().getData().keySet());
        onEdt(new Runnable() {
            @Override
            public void run() {
                FitResultParametersPanel panel = program.operationView.getFitResultParametersPanel();
                // The selection is cleared first, so the result curves are built from exactly
                // these two fits, in this order.
                panel.clearSelectionOnAllTables();
                panel.setSelectedFits(new Fit[] { first, second }, false);
                List<JButton> buttons = new ArrayList<JButton>();
                collect(panel, buttons);
                for (JButton button : buttons) {
                    // The button is found by its text, read from the program's message bundle.
                    if (RESULT_CURVES.equals(button.getText())) {
                        button.doClick();
                    }
                }
            }
        });
        final double[][][] mu = new double[1][][];
        MacroSample.waitFor("the \u03bc curve", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                for (Map.Entry<String, Object> entry : program.operationView.getResultCurvesMainChart().getData()
                        .entrySet()) {
                    // A new key starting with "μ " holds the μ curve. Its y values are the fitted
                    // centres, 23.5 and 30.5, one point per fit.
                    if (!before.contains(entry.getKey()) && entry.getKey().startsWith("\u03bc ")) {
                        mu[0] = (double[][]) entry.getValue();
                    }
                }
                return mu[0] != null;
            }
        });
        // one point a fit, in the order of the results
        assertArrayEquals(new double[] { 23.5, 30.5 }, mu[0][1], 1e-6);
        onEdt(new Runnable() {
            @Override
            public void run() {
                // Selections are cleared so the next test starts with none.
                program.operationView.getFitResultParametersPanel().clearSelectionOnAllTables();
                program.operationView.getOperationTree().clearSelection();
            }
        });
    }

    /** Sorting the fit table by a parameter keeps the axis row on top and the selected fit selected. */
    @Test
    public void fitTableSortedByAParameterKeepsTheSelectedFit() throws Exception {
        final ImageReducer program = StartedProgram.get();
        List<DefaultMutableTreeNode> top = topNodes();
        try {
            final Fit first = quickFit(addGaussian(0, 23.5, false), null, null),
                    second = quickFit(addGaussian(1, 30.5, false), null, null);
            onEdt(new Runnable() {
                @Override
                public void run() {
                    FitResultParametersPanel panel = program.operationView.getFitResultParametersPanel();
                    panel.clearSelectionOnAllTables();
                    // Only the second fit is selected, so the table must keep that one selection
                    // through the sort.
                    panel.setSelectedFits(new Fit[] { second }, true);
                    boolean found = false;
                    for (FitTable table : FitTest.find(panel, FitTable.class, new ArrayList<FitTable>())) {
                        // A table returns −1 for a fit it does not hold.
                        if (table.getRowIndexfromFit(second) > -1) {
                            for (int c = 0; c < table.getModel().getColumnCount(); c++) {
                                if (table.getModel().getColumnName(c).startsWith("\u03bc")) {
                                    // as a user clicks the column header twice: descending
                                    table.getRowSorter().toggleSortOrder(c);
                                    table.getRowSorter().toggleSortOrder(c);
                                }
                            }
                            assertTrue("descending \u03bc", table.getRowIndexfromFit(second) < table.getRowIndexfromFit(first));
                            assertEquals(Arrays.asList(second), new ArrayList<Fit>(table.getSelectedFits()));
                            assertEquals(Arrays.asList(first), new ArrayList<Fit>(
                                    table.getSelectedFitsFromSelectedRows(new int[] { table.getRowIndexfromFit(first) })));
                            // View row 0 must still be model row 0, which is the axis row.
                            assertEquals("the axis row stays on top", 0, table.convertRowIndexToModel(0));
                            // unsorted again, as the other tests find the table
                            table.getRowSorter().setSortKeys(null);
                            found = true;
                        }
                    }
                    assertTrue("a table holds the fits", found);
                    panel.clearSelectionOnAllTables();
                }
            });
        } finally {
            deleteNewTopNodes(top);
        }
    }

    @Test
    public void imageResultsShowInTheResultViewImage() throws Exception {
        final ImageReducer program = StartedProgram.get();
        final double[][][] stack = MacroSample.open(folder.getRoot(), "image.nxs", 3, 29, 33);
        // a global projection of all images is an image: one projection a row
        program.operationManager.setMakeGlobalResult(true);
        program.applyTextAllAction.setOperationToUse("projectionX");
        try {
            List<OperationData> before = MacroSample.results();
            onEdt(new Runnable() {
                @Override
                public void run() {
                    // The action is called directly on the event thread with the toolbar panel as
                    // the event source.
                    program.applyTextAllAction.actionPerformed(new java.awt.event.ActionEvent(
                            program.imageToolbarPanel, java.awt.event.ActionEvent.ACTION_PERFORMED, null));
                }
            });
            // The global result grows while the images load, so the wait lasts until loading is
            // over and there is one row per image.
            final OperationData global = MacroSample.waitForResults(before, 1).get(0);
            MacroSample.waitFor("the whole stack", new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return !Boolean.TRUE.equals(program.multiUriManager.getMultiLoadingSource().getData())
                            && (global.getResult() instanceof double[][])
                            && (((double[][]) global.getResult()).length == stack.length);
                }
            });
            final fr.ixsario.comete.swing.ImageViewer viewer = (fr.ixsario.comete.swing.ImageViewer) program.operationView
                    .getImageViewer();
            // results are not shown one by one while all images load, even when the event thread
            // gets to one after the end of the loading: the user shows it after
            final CountDownLatch held = new CountDownLatch(1);
            // This runnable holds the event thread on the latch, so anything addOperation posts
            // runs only after setSelected(false). The empty invokeAndWait below then waits for all
            // that posted work to finish.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        held.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            });
            program.operationView.setSelected(true);
            program.operationView.addOperation(global);
            program.operationView.setSelected(false);
            held.countDown();
            onEdt(new Runnable() {
                @Override
                public void run() {
                }
            });
            // Before any display, the viewer must not show the global result yet.
            assertFalse("a result that came while all images loaded is not shown",
                    Arrays.deepEquals((double[][]) global.getResult(), viewer.getNumberMatrix()));
            // Display shows the selected result in the result view's image viewer.
            select(global);
            click(DISPLAY, true);
            MacroSample.waitFor("the image result", new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return Arrays.deepEquals((double[][]) global.getResult(), viewer.getNumberMatrix());
                }
            });
            // The image is 33 wide, the last size given to open, and has one row per image.
            assertEquals(33, viewer.getDimX());
            assertEquals(stack.length, viewer.getDimY());
        } finally {
            // Puts back the global mode and the apply action's operation used by other tests.
            program.operationManager.setMakeGlobalResult(false);
            program.applyTextAllAction.setOperationToUse("integral2D");
        }
    }
}
