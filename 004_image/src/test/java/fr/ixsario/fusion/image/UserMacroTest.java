/*
 * Runs user macros end to end through the running program's Swing views and checks their numeric
 * results against values each test computes itself. A test buffers spectra into the operation tree
 * with addSpectra, where each spectrum gets sigma = √y. It then calls run, which chooses the macro
 * in the user macros view, hands tree selections to its list parameters, types the inputs and
 * clicks run. run returns the double[] elements of the new macro node by name, and get picks one
 * of them by prefix. The program instance and the index counter are static, so tree contents and
 * the chosen scale carry over between tests; tests that switch to the Q scale restore the default
 * scale in finally.
 */
package fr.ixsario.fusion.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.HashSet;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.Test;

import fr.ixsario.fusion.StartedProgram;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.image.view.component.OperationTree;
import fr.ixsario.fusion.image.view.node.MacroNode;
import fr.ixsario.fusion.image.view.panel.ij.macro.parameter.AUserInputParameterPanel;
import fr.ixsario.fusion.image.view.panel.ij.macro.parameter.AbstractMacroParameterPanel;
import fr.ixsario.fusion.image.view.panel.ij.macro.parameter.ATreeSelectionParameterPanel;
import fr.ixsario.fusion.image.view.panel.ij.macro.parameter.UserMacrosView;
import fr.ixsario.fusion.image.view.scale.DefaultScale;
import fr.ixsario.fusion.image.view.scale.IViewScale;
import fr.ixsario.fusion.image.view.scale.QScale;
import fr.ixsario.ij.macro.element.DefaultMacroElement;
import fr.ixsario.ij.macro.interactable.MacroInteractable;

/**
 * User macros applied, as a user does in the user macros view, to 1D results of the operation tree
 * (azimuthal integrations: intensity, sigma, 2&theta; and Q curves).
 */
public class UserMacroTest {

    /**
     * Tolerance for results that follow from exact arithmetic; the scaling test uses 1e-3 and the
     * merge and clever-average tests use 1e-6 instead.
     */
    private static final double EPS = 1e-9;
    /**
     * Set once in start and reached by every helper for the tree, the scale selector and the user
     * macros view.
     */
    private static ImageReducer program;
    /**
     * Handed to each buffered OperationData and incremented, so no two results buffered by this
     * class share an index.
     */
    private static int index = 5000;

    @BeforeClass
    public static void start() throws Exception {
        program = StartedProgram.get();
    }

    @Test
    public void sumAddsTheSelectedSpectra() throws Exception {
        double[][] y = { { 1, 2, 3, 4 }, { 10, 20, 30, 40 }, { 4, 4, 4, 4 } };
        List<DefaultMutableTreeNode> nodes = addSpectra(y, q(4, 0.1, 0.1));
        Map<String, double[]> result = run("Sum", select(nodes));
        double[] sum = new double[4], sigma = new double[4];
        for (double[] spectrum : y) {
            for (int i = 0; i < 4; i++) {
                sum[i] += spectrum[i];
                // A sum's variance is the sum of the variances, and each input has sigma² = y; at
                // i = 0 that is 1 + 10 + 4 = 15, so the expected sigma is √15.
                sigma[i] += spectrum[i]; // sigma^2 = y
            }
        }
        assertArrayEquals(sum, get(result, "RadialIntensity"), EPS);
        assertArrayEquals(sqrt(sigma), get(result, "Sigma"), EPS);
    }

    @Test
    public void averagesGiveTheMeanWithTheirOwnError() throws Exception {
        double[][] y = { { 1, 2, 3, 4 }, { 10, 20, 30, 40 }, { 4, 4, 4, 4 } };
        List<DefaultMutableTreeNode> nodes = addSpectra(y, q(4, 0.1, 0.1));
        double[] mean = new double[4], statistical = new double[4], variance = new double[4];
        for (int i = 0; i < 4; i++) {
            double s2 = 0;
            for (double[] spectrum : y) {
                mean[i] += spectrum[i] / 3;
                s2 += spectrum[i];
            }
            // Propagated error of a mean of n = 3 spectra: √(Σy) / n; at i = 0 this is √15 / 3.
            statistical[i] = Math.sqrt(s2) / 3;
            double d2 = 0;
            for (double[] spectrum : y) {
                d2 += (spectrum[i] - mean[i]) * (spectrum[i] - mean[i]);
            }
            // Standard error from the spread: √(Σ(y − mean)² / (n − 1) / n); at i = 0 the mean is
            // 5, the squared deviations sum to 16 + 25 + 1 = 42, and √(42 / 2 / 3) = √7.
            variance[i] = Math.sqrt(d2 / 2 / 3);
        }
        for (String macro : new String[] { "AverageOld", "AverageWithStatisticalError",
                "AverageWithVarianceError" }) {
            Map<String, double[]> result = run(macro, select(nodes));
            assertArrayEquals(macro, mean, get(result, "RadialIntensity"), EPS);
            // Only AverageWithVarianceError contains "Variance"; AverageOld and
            // AverageWithStatisticalError are both expected to give the propagated error.
            assertArrayEquals(macro, macro.contains("Variance") ? variance : statistical, get(result, "Sigma"), EPS);
        }
    }

    @Test
    public void subtractRemovesTheReferenceFromEachSpectrum() throws Exception {
        double[][] y = { { 10, 20, 30, 40 }, { 4, 5, 6, 7 }, { 1, 1, 2, 2 } };
        List<DefaultMutableTreeNode> nodes = addSpectra(y, q(4, 0.1, 0.1));
        // The first list holds spectra 0 and 1; the second holds spectrum 2, which is subtracted
        // from each of them.
        Map<String, double[]> result = run("Subtract", select(nodes.subList(0, 2)), select(nodes.subList(2, 3)));
        for (int s = 0; s < 2; s++) {
            double[] difference = new double[4], sigma = new double[4];
            for (int i = 0; i < 4; i++) {
                difference[i] = y[s][i] - y[2][i];
                // Independent errors add in quadrature and sigma² = y, so at s = 0, i = 0 the
                // difference is 10 − 1 = 9 with sigma √(10 + 1) = √11.
                sigma[i] = Math.sqrt(y[s][i] + y[2][i]);
            }
            // get matches by prefix, so whatever the macro appends after the spectrum position
            // does not matter.
            String name = "RadialIntensity(exp/[" + s + "]";
            assertArrayEquals(difference, get(result, name), EPS);
            assertArrayEquals(sigma, get(result, name.replace("RadialIntensity", "Sigma")), EPS);
        }
    }

    @Test
    public void scalingGivesEachSpectrumTheIntegralOfTheFirst() throws Exception {
        double[][] y = { { 1, 2, 3, 4 }, { 10, 20, 30, 40 }, { 4, 4, 4, 4 } };
        List<DefaultMutableTreeNode> nodes = addSpectra(y, q(4, 0.1, 0.1));
        double[] q = q(4, 0.1, 0.1);
        // The second list holds only spectrum 0, whose integral every spectrum is scaled to.
        Map<String, double[]> result = run("Scaling", select(nodes), select(nodes.subList(0, 1)));
        for (int s = 0; s < 3; s++) {
            // Ratio of trapezoid integrals over q; y0 integrates to 0.15 + 0.25 + 0.35 = 0.75 and
            // y1 to 7.5, so spectrum 1 is scaled by 0.1 back onto y0.
            double factor = trapezoid(y[0], q) / trapezoid(y[s], q);
            double[] scaled = new double[4];
            for (int i = 0; i < 4; i++) {
                scaled[i] = y[s][i] * factor;
            }
            assertArrayEquals(scaled, get(result, "RadialIntensity(exp/[" + s + "]"), 1e-3);
        }
    }

    @Test
    public void divideAndLinearFunctionUseTheTypedValues() throws Exception {
        double[][] y = { { 1, 2, 3, 4 }, { 10, 20, 30, 40 } };
        List<DefaultMutableTreeNode> nodes = addSpectra(y, q(4, 0.1, 0.1));
        // The strings are typed, in order, into the macro's user input fields; Divide takes one
        // value, LinearFunction a slope then an offset.
        Map<String, double[]> divided = run("Divide", new String[] { "4" }, select(nodes));
        Map<String, double[]> linear = run("LinearFunction", new String[] { "3", "-2" }, select(nodes));
        for (int s = 0; s < 2; s++) {
            double[] quotient = new double[4], line = new double[4], quotientSigma = new double[4],
                    lineSigma = new double[4];
            for (int i = 0; i < 4; i++) {
                quotient[i] = y[s][i] / 4;
                // Dividing by a constant divides sigma by it; √1 / 4 = 0.25 for the first point of
                // spectrum 0.
                quotientSigma[i] = Math.sqrt(y[s][i]) / 4;
                line[i] = 3 * y[s][i] - 2;
                // The offset adds no error; the slope multiplies sigma.
                lineSigma[i] = 3 * Math.sqrt(y[s][i]);
            }
            String name = "RadialIntensity(exp/[" + s + "]";
            assertArrayEquals(quotient, get(divided, name), EPS);
            assertArrayEquals(quotientSigma, get(divided, name.replace("RadialIntensity", "Sigma")), EPS);
            assertArrayEquals(line, get(linear, name), EPS);
            assertArrayEquals(lineSigma, get(linear, name.replace("RadialIntensity", "Sigma")), EPS);
        }
    }

    @Test
    public void linearFunctionWithANegativeSlopeKeepsAPositiveSigma() throws Exception {
        double[][] y = { { 1, 2, 3, 4 } };
        List<DefaultMutableTreeNode> nodes = addSpectra(y, q(4, 0.1, 0.1));
        Map<String, double[]> linear = run("LinearFunction", new String[] { "-3", "2" }, select(nodes));
        double[] line = new double[4], lineSigma = new double[4];
        for (int i = 0; i < 4; i++) {
            line[i] = -3 * y[0][i] + 2;
            // The expected sigma uses 3, not −3: sigma scales with the magnitude of the slope.
            lineSigma[i] = 3 * Math.sqrt(y[0][i]);
        }
        assertArrayEquals(line, get(linear, "RadialIntensity"), EPS);
        assertArrayEquals(lineSigma, get(linear, "Sigma"), EPS);
    }

    @Test
    public void mergesJoinLowAndHighQSpectraOnTheQScale() throws Exception {
        // low Q from 0.01 to 0.10, high Q from 0.06 to 0.15: both sample the same curve
        double[] lowQ = new double[10], highQ = new double[10];
        // lowQ runs from 0.01 to 0.10 and highQ from 0.06 to 0.15, so five points, 0.06 to 0.10,
        // are shared.
        for (int i = 0; i < 10; i++) {
            lowQ[i] = (i + 1) / 100.0;
            highQ[i] = (i + 6) / 100.0;
        }
        // Both spectra sample the same curve, so wherever a merged point comes from, its intensity
        // should equal curve(q).
        List<DefaultMutableTreeNode> low = addSpectra(new double[][] { curve(lowQ) }, lowQ);
        List<DefaultMutableTreeNode> high = addSpectra(new double[][] { curve(highQ) }, highQ);
        selectScale(QScale.class);
        try {
            for (String macro : new String[] { "MergeQ_NoResampling", "MergeOnQ" }) {
                // The typed bounds enclose the shared range; the third list is left empty.
                Map<String, double[]> result = run(macro, new String[] { "0.06", "0.10" }, low, high,
                        new ArrayList<DefaultMutableTreeNode>());
                double[] q = get(result, "Q"), y = get(result, "RadialIntensity"), sigma = get(result, "Sigma");
                // Fifteen distinct values from 0.01 to 0.15: the shared points must appear only
                // once.
                assertArrayEquals(macro + " gives each Q once, in order", q(15, 0.01, 0.01), q, 1e-6);
                assertArrayEquals(macro, curve(q), y, 1e-6);
                boolean averaged = false;
                for (int i = 0; i < q.length; i++) {
                    // both spectra are averaged between the bounds: sigma / sqrt(2)
                    averaged |= (q[i] > 0.065) && (q[i] < 0.095)
                            && (Math.abs(sigma[i] - Math.sqrt(y[i] / 2)) < 1e-6);
                }
                // The test passes if any one point in the window has the averaged sigma; the
                // message dumps the whole result.
                assertTrue(macro + " averages the overlap " + toString(result), averaged);
            }
        } finally {
            selectScale(DefaultScale.class);
        }
    }

    @Test
    public void mergesWithAnEmptyQMinAverageTheSpectra() throws Exception {
        // Both spectra cover the same q, 0.01 to 0.10, with identical intensities.
        double[] q = q(10, 0.01, 0.01);
        List<DefaultMutableTreeNode> low = addSpectra(new double[][] { curve(q) }, q);
        List<DefaultMutableTreeNode> high = addSpectra(new double[][] { curve(q) }, q);
        selectScale(QScale.class);
        try {
            // QMin left empty, QMax at the end of both spectra
            Map<String, double[]> result = run("MergeQ_NoResampling", new String[] { "", "0.1" }, low, high,
                    new ArrayList<DefaultMutableTreeNode>());
            // With both spectra equal, the merge is expected to give back that same q and curve.
            assertArrayEquals(q, get(result, "Q"), 1e-6);
            assertArrayEquals(curve(q), get(result, "RadialIntensity"), 1e-6);
        } finally {
            selectScale(DefaultScale.class);
        }
    }

    @Test
    public void cleverAveragesLeaveOutTheInconsistentFrames() throws Exception {
        double[] q = new double[100];
        for (int i = 0; i < q.length; i++) {
            // 100 points from 0.005 to 0.5.
            q[i] = (i + 1) / 200.0;
        }
        // frame 3 has the shape of the others (same Guinier radius) but not their intensity
        double[] factors = { 1, 1.002, 0.998, 1.5 };
        double[][] y = new double[factors.length][];
        for (int s = 0; s < y.length; s++) {
            y[s] = curve(q);
            for (int i = 0; i < q.length; i++) {
                y[s][i] *= factors[s];
            }
        }
        List<DefaultMutableTreeNode> nodes = addSpectra(y, q);
        selectScale(QScale.class);
        try {
            for (String macro : new String[] { "CleverAverage1", "CleverAverage2", "CleverAverage3", "CleverAverage4",
                    "CleverAverage5", "CleverAverageBatchBuffer", "CleverAverageBatchSample",
                    "CleverAverageHPLCBuffer", "CleverAverageHPLCSample" }) {
                // intensity windows keep frames 0 to 2; the Guinier radius (HPLC samples) keeps all
                boolean guinier = macro.equals("CleverAverage4") || macro.equals("CleverAverage5")
                        || macro.equals("CleverAverageHPLCSample");
                // For three frames the expected factor is (1 + 1.002 + 0.998) / 3 = 1; for four it
                // is 4.5 / 4 = 1.125.
                int frames = guinier ? 4 : 3;
                double factor = 0;
                for (int s = 0; s < frames; s++) {
                    factor += factors[s] / frames;
                }
                double[] expected = curve(q);
                for (int i = 0; i < q.length; i++) {
                    expected[i] *= factor;
                }
                Map<String, double[]> result = run(macro, select(nodes));
                // the average first, then the frames kept
                List<String> intensities = new ArrayList<String>();
                // result keeps the macro's order of results, so intensities.get(0) is the average
                // and the kept frames follow.
                for (String name : result.keySet()) {
                    if (name.startsWith("RadialIntensity")) {
                        intensities.add(name);
                    }
                }
                assertArrayEquals(macro, expected, result.get(intensities.get(0)), 1e-6);
                // One average plus one entry per kept frame: 4 names for intensity windows, 5 when
                // all frames are kept.
                assertEquals(macro + " keeps " + intensities, frames + 1, intensities.size());
                for (int s = 0; s < frames; s++) {
                    // Frame s is expected in position s + 1, named from image position "[s]" of
                    // "exp".
                    assertTrue(intensities.get(s + 1), intensities.get(s + 1).startsWith("RadialIntensity(exp/[" + s));
                }
            }
        } finally {
            selectScale(DefaultScale.class);
        }
    }

    @Test
    public void cleverAverageTakesFramesWithAndWithoutSigma() throws Exception {
        final double[] q = new double[100];
        for (int i = 0; i < q.length; i++) {
            q[i] = (i + 1) / 200.0;
        }
        final double[] factors = { 1, 1.002, 0.998, 1.5 };
        final double[][] y = new double[factors.length][];
        for (int s = 0; s < y.length; s++) {
            y[s] = curve(q);
            for (int i = 0; i < q.length; i++) {
                y[s][i] *= factors[s];
            }
        }
        // frames 0 to 2 come with a sigma, the last one from a result without sigma
        final List<DefaultMutableTreeNode> nodes = addSpectra(Arrays.copyOfRange(y, 0, 3), q);
        edt(new Runnable() {
            @Override
            public void run() {
                double[] twoTheta = new double[q.length];
                for (int i = 0; i < q.length; i++) {
                    // Inverts q = 4π sin θ to get 2θ in degrees, as addSpectra does.
                    twoTheta[i] = 2 * Math.toDegrees(Math.asin(q[i] / (4 * Math.PI)));
                }
                // Same file and experiment as addSpectra, at image position "[3]", the fourth of
                // y.length frames.
                OperationData data = new OperationData("azimuthalIntegration", "/data/exp.nxs", "exp", "[3]", null,
                        q.length, 1, null, new int[] { y.length }, null, null, Double.NaN, null, null, null, null,
                        null, null, null);
                // No "Sigma" name, so this result carries only intensity, 2θ and Q.
                data.setResultNames(new String[] { "RadialIntensity", "twoTheta", "Q" });
                data.setResult(new Object[] { y[3].clone(), twoTheta, q.clone() });
                data.setIndex(index++);
                nodes.add((DefaultMutableTreeNode) program.operationView.bufferOperation(data));
            }
        });
        selectScale(QScale.class);
        try {
            Map<String, double[]> result = run("CleverAverage1", select(nodes));
            double[] expected = curve(q);
            for (int i = 0; i < q.length; i++) {
                // Frame 3, at 1.5 times the curve, is expected to be left out; the others average
                // to exactly 1.
                expected[i] *= (factors[0] + factors[1] + factors[2]) / 3;
            }
            List<String> intensities = new ArrayList<String>();
            for (String name : result.keySet()) {
                if (name.startsWith("RadialIntensity")) {
                    intensities.add(name);
                }
            }
            // the average of frames 0 to 2, then these frames
            assertArrayEquals(expected, result.get(intensities.get(0)), 1e-6);
            // The average plus the three consistent frames.
            assertEquals("keeps " + intensities, 4, intensities.size());
        } finally {
            selectScale(DefaultScale.class);
        }
    }

    // ------------------------------------------------------------------------------ test helpers

    static String toString(Map<String, double[]> result) {
        // Used only in assertion messages, one "name=[values]" line per spectrum.
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, double[]> entry : result.entrySet()) {
            builder.append(entry.getKey()).append('=').append(Arrays.toString(entry.getValue())).append('\n');
        }
        return builder.toString();
    }

    /**
     * @return 1000 exp(-10 q) at each q
     */
    static double[] curve(double[] q) {
        // A smooth, strictly decreasing test curve, so results taken from either spectrum of a
        // merge coincide.
        double[] y = new double[q.length];
        for (int i = 0; i < q.length; i++) {
            y[i] = 1000 * Math.exp(-10 * q[i]);
        }
        return y;
    }

    /**
     * Sums trapezoids between neighbouring points; x must be at least as long as y, and an empty
     * or one-point y gives 0.
     */
    static double trapezoid(double[] y, double[] x) {
        double integral = 0;
        for (int i = 1; i < y.length; i++) {
            integral += (y[i] + y[i - 1]) * (x[i] - x[i - 1]) / 2;
        }
        return integral;
    }

    /**
     * Each value is start + i · step rather than a running sum, so rounding does not build up
     * along the array; q(4, 0.1, 0.1) is 0.1, 0.2, 0.3, 0.4.
     */
    static double[] q(int length, double start, double step) {
        double[] q = new double[length];
        for (int i = 0; i < length; i++) {
            q[i] = start + i * step;
        }
        return q;
    }

    static double sum(double[] values) {
        double sum = 0;
        for (double value : values) {
            sum += value;
        }
        return sum;
    }

    static double[] sqrt(double[] values) {
        // Element-wise square root into a new array; a negative value gives NaN.
        double[] result = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = Math.sqrt(values[i]);
        }
        return result;
    }

    static void edt(Runnable runnable) throws Exception {
        // Blocks until the task has run on the event dispatch thread; an assertion failing there
        // reaches the test thread wrapped in an InvocationTargetException.
        SwingUtilities.invokeAndWait(runnable);
    }

    /**
     * Adds to the operation tree, as the azimuthal integration does, one result per spectrum (image
     * position s of experiment "exp"), with sigma = &radic;y.
     */
    static List<DefaultMutableTreeNode> addSpectra(final double[][] spectra, final double[] q) throws Exception {
        // Filled on the event dispatch thread and read only after invokeAndWait has returned.
        final List<DefaultMutableTreeNode> nodes = new ArrayList<DefaultMutableTreeNode>();
        edt(new Runnable() {
            @Override
            public void run() {
                for (int s = 0; s < spectra.length; s++) {
                    double[] twoTheta = new double[q.length];
                    for (int i = 0; i < q.length; i++) {
                        // Inverts q = 4π sin θ to get 2θ in degrees.
                        twoTheta[i] = 2 * Math.toDegrees(Math.asin(q[i] / (4 * Math.PI)));
                    }
                    OperationData data = new OperationData("azimuthalIntegration", "/data/exp.nxs", "exp",
                            "[" + s + "]", null, q.length, 1, null, new int[] { spectra.length }, null, null,
                            Double.NaN, null, null, null, null, null, null, null);
                    data.setResultNames(new String[] { "RadialIntensity", "Sigma", "twoTheta", "Q" });
                    // Clones and the new sigma array keep the buffered result from sharing arrays
                    // with the caller, whose arrays are reused, for example curve(q) in the merge
                    // tests.
                    data.setResult(new Object[] { spectra[s].clone(), sqrt(spectra[s]), twoTheta, q.clone() });
                    data.setIndex(index++);
                    // bufferOperation is expected to return the tree node it adds; the cast
                    // depends on that.
                    nodes.add((DefaultMutableTreeNode) program.operationView.bufferOperation(data));
                }
            }
        });
        return nodes;
    }

    static List<DefaultMutableTreeNode> select(List<DefaultMutableTreeNode> nodes) {
        // Copies the list; run reads the copy, so the caller's list stays separate.
        return new ArrayList<DefaultMutableTreeNode>(nodes);
    }

    static void selectScale(final Class<? extends IViewScale> scale) throws Exception {
        edt(new Runnable() {
            @Override
            public void run() {
                // The scale selector is found as the first combo whose first item is an
                // IViewScale.
                JComboBox<?> combo = findCombo(program.operationView.getButtonScrollPane(), IViewScale.class);
                for (int i = 0; i < combo.getItemCount(); i++) {
                    // If several items are of the class, the last one ends up selected; if none
                    // is, the selection is left as it is.
                    if (scale.isInstance(combo.getItemAt(i))) {
                        combo.setSelectedIndex(i);
                    }
                }
            }
        });
    }

    /**
     * Depth-first search for the first non-empty combo whose first item is of itemClass; returns
     * null when there is none.
     */
    static JComboBox<?> findCombo(Container container, Class<?> itemClass) {
        JComboBox<?> found = null;
        for (Component component : container.getComponents()) {
            if ((component instanceof JComboBox<?>) && (((JComboBox<?>) component).getItemCount() > 0)
                    && itemClass.isInstance(((JComboBox<?>) component).getItemAt(0))) {
                found = (JComboBox<?>) component;
            } else if (component instanceof Container) {
                // A JComboBox is itself a Container, so a combo that does not match is searched
                // into as well; a null result lets the loop go on.
                found = findCombo((Container) component, itemClass);
            }
            if (found != null) {
                break;
            }
        }
        return found;
    }

    static JTextField findTextField(Container container) {
        // Depth-first, like findCombo: the first JTextField found in the container.
        JTextField found = null;
        for (Component component : container.getComponents()) {
            if (component instanceof JTextField) {
                found = (JTextField) component;
            } else if (component instanceof Container) {
                found = findTextField((Container) component);
            }
            if (found != null) {
                break;
            }
        }
        return found;
    }

    @SafeVarargs
    static Map<String, double[]> run(String macro, List<DefaultMutableTreeNode>... selections) throws Exception {
        // No typed inputs: the user input fields keep the values they have.
        return run(macro, new String[0], selections);
    }

    /**
     * Chooses the macro in the user macros view, sets each list parameter from a tree selection
     * (its "set as parameter" button), types the given values in the user input fields (in order),
     * runs the macro and returns the spectra of the macro node it adds to the tree, by name.
     */
    @SafeVarargs
    static Map<String, double[]> run(final String macro, final String[] inputs,
            final List<DefaultMutableTreeNode>... selections) throws Exception {
        final UserMacrosView view = program.userMacrosManager.getUserMacrosView();
        final OperationTree tree = program.operationView.getOperationTree();
        // the nodes already there: a new result may be sorted anywhere among them
        final Set<Object> before = new HashSet<Object>();
        edt(new Runnable() {
            @Override
            public void run() {
                DefaultMutableTreeNode root = tree.getModel().getRoot();
                for (int i = 0; i < root.getChildCount(); i++) {
                    before.add(root.getChildAt(i));
                }
                // Object.class matches the first non-empty combo in the selector.
                JComboBox<?> combo = findCombo(view.getUserMacrosSelector(), Object.class);
                int found = -1;
                for (int i = 0; i < combo.getItemCount(); i++) {
                    // Items are compared by their string form; if two match, the later one is
                    // used.
                    if (macro.equals(String.valueOf(combo.getItemAt(i)))) {
                        found = i;
                    }
                }
                // A failure here surfaces through invokeAndWait as an InvocationTargetException.
                assertTrue(macro + " is registered", found > -1);
                combo.setSelectedIndex(found);
            }
        });
        final List<ATreeSelectionParameterPanel<?>> panels = view.getTreeSelectionParameterPanelList();
        // The macro may have more list parameters than the selections given; the extra ones are
        // not set here.
        assertTrue(macro + " takes " + selections.length + " lists", panels.size() >= selections.length);
        // a hidden list takes the tree selection at the run: the nodes of all hidden lists
        final List<DefaultMutableTreeNode> hidden = new ArrayList<DefaultMutableTreeNode>();
        // One pass more than there are selections: the last one sets the tree selection to the
        // collected hidden nodes and clicks nothing, so without hidden lists the macro runs with
        // an empty tree selection.
        for (int p = 0; p <= selections.length; p++) {
            final boolean last = p == selections.length;
            final List<DefaultMutableTreeNode> nodes = last ? hidden : selections[p];
            final ATreeSelectionParameterPanel<?> panel = last ? null : panels.get(p);
            // A hidden panel gets no button click; its nodes only join the final tree selection.
            if (!last && view.getMapHiddenParameterPanel().containsValue(panel)) {
                hidden.addAll(nodes);
                continue;
            }
            edt(new Runnable() {
                @Override
                public void run() {
                    TreePath[] paths = new TreePath[nodes.size()];
                    for (int i = 0; i < paths.length; i++) {
                        // getPath gives the nodes from the root down, which is what TreePath
                        // expects.
                        paths[i] = new TreePath(nodes.get(i).getPath());
                    }
                    tree.setSelectionPaths(paths);
                    if (panel != null) {
                        // Clicking the panel's name button stores the current tree selection as
                        // that parameter.
                        panel.getNameContainer().doClick();
                    }
                }
            });
            // the button hands the selection on later in the event queue
            edt(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
        edt(new Runnable() {
            @Override
            public void run() {
                // Values go to user input panels in the view's order; a null entry skips a field
                // and leaves its value, and an empty string clears it, as the merge test does for
                // QMin.
                int input = 0;
                for (AbstractMacroParameterPanel<?> panel : view.getPanels()) {
                    if ((panel instanceof AUserInputParameterPanel<?>) && (input < inputs.length)) {
                        if (inputs[input] != null) {
                            findTextField(panel).setText(inputs[input]);
                        }
                        input++;
                    }
                }
                // The results are read in a separate task, after the events queued by this click.
                view.getRunUserMacrosButton().doClick();
            }
        });
        // Keeps results in the macro's order; a repeated name keeps its first position but takes
        // the later array.
        final Map<String, double[]> result = new LinkedHashMap<String, double[]>();
        edt(new Runnable() {
            @Override
            public void run() {
                DefaultMutableTreeNode root = tree.getModel().getRoot();
                for (int i = 0; i < root.getChildCount(); i++) {
                    // Every new macro node is read, so two added by one run would have their
                    // results mixed in one map.
                    if ((root.getChildAt(i) instanceof MacroNode) && !before.contains(root.getChildAt(i))) {
                        for (MacroInteractable<?> interactable : ((MacroNode) root.getChildAt(i)).getData().getMacro()
                                .getResults()) {
                            Object value = interactable.getValue();
                            // A single value is wrapped so both shapes go through the same loop.
                            List<?> elements = value instanceof List<?> ? (List<?>) value : Arrays.asList(value);
                            for (Object element : elements) {
                                // Only named elements holding a double[] are kept; anything else
                                // from the macro is ignored.
                                if ((element instanceof DefaultMacroElement<?>)
                                        && (((DefaultMacroElement<?>) element).getValue() instanceof double[])) {
                                    result.put(((DefaultMacroElement<?>) element).getName(),
                                            (double[]) ((DefaultMacroElement<?>) element).getValue());
                                }
                            }
                        }
                    }
                }
            }
        });
        // An empty map means no new macro node with arrays appeared after the run.
        assertTrue(macro + " adds its result to the tree", !result.isEmpty());
        return result;
    }

    /**
     * @return The only spectrum whose name starts with the given prefix
     */
    static double[] get(Map<String, double[]> result, String prefix) {
        double[] found = null;
        for (Map.Entry<String, double[]> entry : result.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                // A second match fails the test: "RadialIntensity" matches every intensity, so it
                // only works when the macro returns one.
                assertEquals("one " + prefix + " in " + result.keySet(), null, found);
                found = entry.getValue();
            }
        }
        assertNotNull(prefix + " in " + result.keySet(), found);
        return found;
    }

}
