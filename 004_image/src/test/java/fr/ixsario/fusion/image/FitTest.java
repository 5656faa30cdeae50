/*
 * Drives the started program's operation view the way a user fits a 1D result. Each test adds a
 * synthetic curve to the operation tree with addSpectrum, then fit selects it, picks the named
 * model in the quick fit selector, previews, optionally types bounds, presses the fit button and
 * waits for a new fit node and a new row in the fit result parameters view. The values it returns
 * come from the fit node's macro results and from that row, so tests compare them with the
 * parameters used to build the curve. Swing state is only touched through edt, which blocks until
 * the event thread has run the step, and one program instance is shared by every test.
 */
package fr.ixsario.fusion.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableModel;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fr.ixsario.fusion.StartedProgram;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.data.macro.fit.Fit;
import fr.ixsario.fusion.image.manager.fit.FitManager;
import fr.ixsario.fusion.image.view.component.OperationTree;
import fr.ixsario.fusion.image.view.component.Transformation;
import fr.ixsario.fusion.image.view.node.FitNode;
import fr.ixsario.ij.macro.element.DefaultMacroElement;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.numericalcomputing.fit.runnable.GaussianSumFit;
import fr.ixsario.numericalcomputing.fit.runnable.LorentzianSumFit;

/**
 * Fits of 1D results of the operation tree, as a user makes them in the operation view: fit chosen
 * in the quick fit selector, preview, fit, fitted parameters in the tree and in the fit result
 * parameters view.
 */
public class FitTest {

    /**
     * A fresh folder for each test, deleted by JUnit afterwards; the user fit and formula files
     * are written here.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Shared by every test and set once in start, before any test runs.
     */
    private static ImageReducer program;
    /**
     * Index given to the next spectrum added, then incremented, so each spectrum added during the
     * run gets its own index, starting at 7000.
     */
    private static int index = 7000;

    @BeforeClass
    public static void start() throws Exception {
        // Starts the program on first use in this JVM, or returns the one another test class
        // already started.
        program = StartedProgram.get();
        // as a user brings the view of the fits and user macros to the front
        StartedProgram.getDockingManager().getViewFactory().getView("userMacrosViewer").setVisible(true);
        // Blocks until the quick fit view is on screen, because fit asserts that the fit selector
        // is showing before it selects a model.
        MacroSample.waitFor("the quick fit view", new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return program.operationView.getQuickFitView().isShowing();
            }
        });
    }

    @Test
    public void quickFitOfANoiselessGaussianGivesItsParameters() throws Exception {
        // A noiseless curve with h=50, μ=23.5 and σ=4.2 over 60 points, so the fit must recover
        // these values to within 1e-6.
        DefaultMutableTreeNode node = addSpectrum(gaussian(60, 50, 23.5, 4.2));
        Map<String, Double> values = fit(node, GaussianSumFit.NAME);
        // The empty prefix checks the values held by the fit node; the "view " prefix checks the
        // same values in the fit result parameters table.
        for (String prefix : new String[] { "", "view " }) {
            assertEquals(prefix + "h " + values, 50, values.get(prefix + "h"), 1e-6);
            assertEquals(prefix + "\u03bc " + values, 23.5, values.get(prefix + "\u03bc"), 1e-6);
            assertEquals(prefix + "\u03c3 " + values, 4.2, values.get(prefix + "\u03c3"), 1e-6);
        }
    }

    @Test
    public void fitSelectionAndQuickFitBoundsChooseModelAndRange() throws Exception {
        // the selected fit is the model fitted: a Lorentzian
        double[] y = new double[60];
        for (int i = 0; i < y.length; i++) {
            // A Lorentzian of width Γ=3 centred on 30 and scaled by 80: 3.0/2/π is (Γ/2)/π and
            // 1.5*1.5 is (Γ/2)². At i=30 the value is 80/(1.5π), about 16.98, yet the fit reports
            // h as 80, the scale factor.
            y[i] = 80 * (3.0 / 2 / Math.PI) / ((i - 30.0) * (i - 30.0) + 1.5 * 1.5);
        }
        Map<String, Double> values = fit(addSpectrum(y), LorentzianSumFit.NAME);
        assertEquals("\u0393 " + values, 3, values.get("\u0393"), 1e-6);
        assertEquals("x0 " + values, 30, values.get("x0"), 1e-6);
        assertEquals("h " + values, 80, values.get("h"), 1e-6);
        // the quick fit bounds keep the second of two Gaussians only
        double[] two = gaussian(80, 30, 20, 3);
        double[] second = gaussian(80, 70, 55, 5);
        for (int i = 0; i < two.length; i++) {
            two[i] += second[i];
        }
        // Bounds 40 to 79 keep only the second peak. At 40 the first peak is (40−20)/3 ≈ 6.7
        // widths out, about 30·e^−22, so its tail barely moves the fit; hence the looser 1e-4
        // tolerance.
        values = fit(addSpectrum(two), GaussianSumFit.NAME, "40", "79");
        // The lower bound typed in the quick fit view shows up as the Min column of the fit's row.
        assertEquals("view Min " + values, 40, values.get("view Min"), 1e-9);
        assertEquals("h " + values, 70, values.get("h"), 1e-4);
        assertEquals("\u03bc " + values, 55, values.get("\u03bc"), 1e-4);
        assertEquals("\u03c3 " + values, 5, values.get("\u03c3"), 1e-4);
    }

    @Test
    public void customFitIsImportedFromTheUserFitDirectory() throws Exception {
        File directory = folder.newFolder("fits");
        // One fit model with one gradient per parameter and a derived result, Vertex = −B/(2A).
        write(new File(directory, "parabola.xml"), "<fits>\n  <fit name=\"Parabola\">\n"
                + "    <function>A*X*X + B*X + C</function>\n" + "    <gradient name=\"G_A\">X*X</gradient>\n"
                + "    <gradient name=\"G_B\">X</gradient>\n" + "    <gradient name=\"G_C\">1</gradient>\n"
                + "    <parameter name=\"A\"/>\n    <parameter name=\"B\"/>\n    <parameter name=\"C\"/>\n"
                + "    <result name=\"Vertex\">-B/(2*A)</result>\n  </fit>\n</fits>\n");
        // After this the program offers the fits of that folder, so Parabola can be found in the
        // fit selector.
        program.setUserFitDirectory(directory.getAbsolutePath());
        double[] y = new double[40];
        for (int i = 0; i < y.length; i++) {
            // 0.5(i−20)²+3 expands to 0.5i² − 20i + 203, so A=0.5, B=−20, C=203, and Vertex =
            // −(−20)/(2·0.5) = 20.
            y[i] = 0.5 * (i - 20) * (i - 20) + 3;
        }
        Map<String, Double> values = fit(addSpectrum(y), "Parabola");
        assertEquals("A " + values, 0.5, values.get("A"), 1e-6);
        assertEquals("B " + values, -20, values.get("B"), 1e-6);
        assertEquals("C " + values, 203, values.get("C"), 1e-6);
        assertEquals("Vertex " + values, 20, values.get("Vertex"), 1e-6);
    }

    @Test
    public void formulaIsImportedFromTheFormulaDirectory() throws Exception {
        File directory = folder.newFolder("formulas");
        // One transformation with a parameter k: X becomes X+k and Y becomes Y·X².
        write(new File(directory, "mine.xml"), "<formulas>\n  <formula name=\"Shifted Kratky\">\n"
                + "    <value id=\"X\" label=\"X+k\">X+k</value>\n"
                + "    <value id=\"Y\" label=\"Y*X^2\">Y*X*X</value>\n" + "    <parameter>k</parameter>\n"
                + "  </formula>\n</formulas>\n");
        // Kept so the program's formula folder can be put back afterwards; when there was none,
        // the test folder stays set.
        File previous = program.formulaDirectorySource.getData();
        program.setFormulaDirectory(directory.getAbsolutePath());
        try {
            // Inside try so the formula folder is restored even when an assertion fails.
            checkShiftedKratky();
        } finally {
            if (previous != null) {
                program.setFormulaDirectory(previous.getAbsolutePath());
            }
        }
    }

    @Test
    public void fitsAfterOneWithTwoUnnamedFunctionsAreImported() throws Exception {
        File directory = folder.newFolder("twinFits");
        // The first fit has two functions without names; the second, an ordinary line, must still
        // be imported after it.
        write(new File(directory, "twin.xml"), "<fits>\n  <fit name=\"Twin slope\">\n"
                + "    <function>A*X</function>\n    <function>A</function>\n"
                + "    <gradient name=\"G_A\">X</gradient>\n    <parameter name=\"A\"/>\n  </fit>\n"
                + "  <fit name=\"Twin line\">\n    <function>A*X + B</function>\n"
                + "    <gradient name=\"G_A\">X</gradient>\n    <gradient name=\"G_B\">1</gradient>\n"
                + "    <parameter name=\"A\"/>\n    <parameter name=\"B\"/>\n  </fit>\n</fits>\n");
        program.setUserFitDirectory(directory.getAbsolutePath());
        double[] y = new double[30];
        for (int i = 0; i < y.length; i++) {
            // y = 2i + 7, so the line fit must give A=2 and B=7.
            y[i] = 2 * i + 7;
        }
        Map<String, Double> values = fit(addSpectrum(y), "Twin line");
        assertEquals("A " + values, 2, values.get("A"), 1e-6);
        assertEquals("B " + values, 7, values.get("B"), 1e-6);
    }

    @Test
    public void formulaWithoutParameterAfterOneWithAParameterHasNone() throws Exception {
        File directory = folder.newFolder("twoFormulas");
        // Shifted X has a parameter; Squared Y, written after it, has none and must not report
        // one.
        write(new File(directory, "two.xml"), "<formulas>\n  <formula name=\"Shifted X\">\n"
                + "    <value id=\"X\" label=\"X+k\">X+k</value>\n    <value id=\"Y\" label=\"Y\">Y</value>\n"
                + "    <parameter>k</parameter>\n  </formula>\n  <formula name=\"Squared Y\">\n"
                + "    <value id=\"X\" label=\"X\">X</value>\n    <value id=\"Y\" label=\"Y^2\">Y*Y</value>\n"
                + "  </formula>\n</formulas>\n");
        File previous = program.formulaDirectorySource.getData();
        program.setFormulaDirectory(directory.getAbsolutePath());
        try {
            // Read straight from the formula importer, keyed by formula name; no fit is run here.
            Map<String, Transformation> transformations = program.formulaImporter.getTransformationsList();
            assertTrue("Shifted X has its parameter", transformations.get("Shifted X").hasParameters());
            assertTrue("Squared Y has no parameter", !transformations.get("Squared Y").hasParameters());
        } finally {
            if (previous != null) {
                program.setFormulaDirectory(previous.getAbsolutePath());
            }
        }
    }

    private void checkShiftedKratky() throws Exception {
        Transformation transformation = program.formulaImporter.getTransformationsList().get("Shifted Kratky");
        assertNotNull(program.formulaImporter.getTransformationsList().keySet().toString(), transformation);
        // With k=0.5 the points (1,10), (2,20), (3,30) become (1.5,10), (2.5,80), (3.5,270).
        transformation.setParameterValue("k", 0.5);
        // Row 0 holds the X values and row 1 the Y values, one entry per point.
        double[][] transformed = transformation.tranformData(new double[][] { { 1, 2, 3 }, { 10, 20, 30 } });
        assertEquals(3, transformed[0].length);
        for (int i = 0; i < 3; i++) {
            double x = i + 1, y = 10 * x;
            assertEquals(x + 0.5, transformed[0][i], 1e-12);
            assertEquals(y * x * x, transformed[1][i], 1e-9);
        }
    }

    // ------------------------------------------------------------------------------ test helpers

    static double[] gaussian(int length, double h, double mu, double sigma) {
        // Samples h·exp(−(i−μ)²/(2σ²)) at each integer i from 0 to length−1; the peak value is
        // exactly h only when μ is an integer.
        double[] y = new double[length];
        for (int i = 0; i < length; i++) {
            y[i] = h * Math.exp(-(i - mu) * (i - mu) / (2 * sigma * sigma));
        }
        return y;
    }

    static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Runs the step on the event thread and waits for it; a failed assertion thrown there comes
     * back wrapped in an InvocationTargetException and fails the calling test.
     */
    static void edt(Runnable runnable) throws Exception {
        SwingUtilities.invokeAndWait(runnable);
    }

    /**
     * Adds to the operation tree, as an X projection does, a spectrum of one image.
     */
    static DefaultMutableTreeNode addSpectrum(final double[] y) throws Exception {
        // A one-element array, so the anonymous Runnable can hand back the node it creates.
        final DefaultMutableTreeNode[] node = new DefaultMutableTreeNode[1];
        edt(new Runnable() {
            @Override
            public void run() {
                OperationData data = new OperationData("projectionX", "/data/fit.nxs", "fit", "[0]", null,
                        y.length, 1, null, new int[] { 1 }, null, null, Double.NaN, null, null, null, null, null,
                        null, null);
                data.setResultNames(new String[] { "projection" });
                // Cloned so later changes to the caller's array do not alter the stored result.
                data.setResult(y.clone());
                data.setIndex(index++);
                // The node returned here is the one fit later selects and whose text identifies
                // its row in the results table.
                node[0] = (DefaultMutableTreeNode) program.operationView.bufferOperation(data);
            }
        });
        return node[0];
    }

    /**
     * Searches depth-first in component order, and also searches inside a container that matches,
     * so nested matches are collected; fills found and returns it.
     */
    static <T extends Component> List<T> find(Container container, Class<T> type, List<T> found) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                find((Container) component, type, found);
            }
        }
        return found;
    }

    /**
     * Selects the node, chooses the fit in the quick fit selector, previews and fits, and returns
     * the values of the fit added to the tree, by name.
     */
    static Map<String, Double> fit(DefaultMutableTreeNode node, String fitName) throws Exception {
        // Null bounds mean nothing is typed in the quick fit view.
        return fit(node, fitName, null, null);
    }

    /**
     * Selects the node, chooses the fit in the quick fit selector, previews, types the bounds (when
     * given) in the quick fit view, fits, and returns the values of the fit added to the tree and
     * those of its row in the fit result parameters view ("view " + column), by name.
     */
    static Map<String, Double> fit(final DefaultMutableTreeNode node, final String fitName, final String min,
            final String max) throws Exception {
        final OperationTree tree = program.operationView.getOperationTree();
        final FitManager fitManager = program.operationView.getFitManager();
        // Taken first, so the wait below can tell when the new fit node and its row have appeared.
        final int before = countFits(tree), rowsBefore = countRows();
        edt(new Runnable() {
            @Override
            public void run() {
                tree.setSelectionPath(new TreePath(node.getPath()));
                // The first combo box inside the fit selector is taken as the model choice.
                JComboBox<?> combo = find(fitManager.getFitSelector(), JComboBox.class, new ArrayList<JComboBox>())
                        .get(0);
                int found = -1;
                // Matched on each item's string form; when two items have the same name, the last
                // one wins.
                for (int i = 0; i < combo.getItemCount(); i++) {
                    if (fitName.equals(String.valueOf(combo.getItemAt(i)))) {
                        found = i;
                    }
                }
                assertTrue(fitName + " in the fit selector", found > -1);
                assertTrue("the fit selector is shown", combo.isShowing());
                combo.setSelectedIndex(found);
                // Previewing opens the preview fit dialog whose fit button is pressed further
                // down.
                fitManager.getPreviewFitButton().doClick();
            }
        });
        if (min != null) {
            edt(new Runnable() {
                @Override
                public void run() {
                    List<JTextField> fields = find(fitManager.getQuickFitView(), JTextField.class,
                            new ArrayList<JTextField>());
                    // The first two text fields of the quick fit view are taken as the minimum and
                    // the maximum, in that order.
                    fields.get(0).setText(min);
                    fields.get(1).setText(max);
                }
            });
        }
        edt(new Runnable() {
            @Override
            public void run() {
                List<JButton> buttons = find(fitManager.getPreviewFitDialog().getContentPane(), JButton.class,
                        new ArrayList<JButton>());
                // The last button in the dialog is taken as the fit button.
                JButton fitButton = buttons.get(buttons.size() - 1);
                assertTrue("fit button enabled", fitButton.isEnabled());
                fitButton.doClick();
            }
        });
        long end = System.currentTimeMillis() + 20000;
        // Waits until both a new fit node and a new table row exist, polling every 50 ms for at
        // most 20 s; on timeout the reading below runs anyway.
        while (((countFits(tree) == before) || (countRows() == rowsBefore)) && (System.currentTimeMillis() < end)) {
            Thread.sleep(50);
        }
        final Map<String, Double> values = new HashMap<String, Double>();
        edt(new Runnable() {
            @Override
            public void run() {
                // The last fit node in depth-first order is taken as the one just added.
                FitNode fitNode = lastFit(tree.getModel().getRoot());
                assertNotNull("fit node", fitNode);
                Fit fit = fitNode.getData();
                for (MacroInteractable<?> result : fit.getMacro().getResults()) {
                    Object element = result.getValue();
                    // Only results holding a number are kept, keyed by their short display name
                    // such as h, μ or σ.
                    if ((element instanceof DefaultMacroElement<?>)
                            && (((DefaultMacroElement<?>) element).getValue() instanceof Number)) {
                        values.put(result.getDisplayShortName(),
                                ((Number) ((DefaultMacroElement<?>) element).getValue()).doubleValue());
                    }
                }
                // the row of this fit in the fit result parameters view
                for (JTable table : find(program.operationView.getFitResultParametersPanel(), JTable.class,
                        new ArrayList<JTable>())) {
                    TableModel model = table.getModel();
                    for (int r = 0; r < model.getRowCount(); r++) {
                        // A row belongs to this spectrum when its first column contains the node's
                        // text. Each numeric column of that row is then stored as "view " plus the
                        // column name, for example "view Min".
                        if (String.valueOf(model.getValueAt(r, 0)).contains(node.toString())) {
                            for (int c = 1; c < model.getColumnCount(); c++) {
                                Object value = model.getValueAt(r, c);
                                if (value instanceof Number) {
                                    values.put("view " + model.getColumnName(c), ((Number) value).doubleValue());
                                }
                            }
                        }
                    }
                }
                // as a user closes the preview
                fitManager.getPreviewFitDialog().setVisible(false);
            }
        });
        return values;
    }

    static int countFits(final OperationTree tree) throws Exception {
        // An array, so the event-thread step can return its count.
        final int[] count = new int[1];
        edt(new Runnable() {
            @Override
            public void run() {
                // Counts fit nodes in the whole tree, so a fit added under any node raises the
                // count.
                count[0] = tree.getAllNodes(FitNode.class).size();
            }
        });
        return count[0];
    }

    static int countRows() throws Exception {
        final int[] count = new int[1];
        edt(new Runnable() {
            @Override
            public void run() {
                // Adds up the rows of every table in the panel.
                for (JTable table : find(program.operationView.getFitResultParametersPanel(), JTable.class,
                        new ArrayList<JTable>())) {
                    count[0] += table.getModel().getRowCount();
                }
            }
        });
        return count[0];
    }

    static FitNode lastFit(DefaultMutableTreeNode node) {
        // A node first counts itself; any fit found among its children replaces it, later children
        // winning, so the result is the last fit node in pre-order.
        FitNode found = node instanceof FitNode ? (FitNode) node : null;
        for (int i = 0; i < node.getChildCount(); i++) {
            FitNode child = lastFit((DefaultMutableTreeNode) node.getChildAt(i));
            if (child != null) {
                found = child;
            }
        }
        return found;
    }

}
