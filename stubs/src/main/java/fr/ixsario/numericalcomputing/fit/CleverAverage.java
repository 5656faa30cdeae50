// Stand-in for the outside library fr.ixsario.numericalcomputing (numerics): selection of the
// frames (spectra) fit for averaging, for buffers and samples of batch and HPLC measurements.
package fr.ixsario.numericalcomputing.fit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fr.ixsario.ij.macro.element.DoubleSpectrumMacroElement;
import fr.ixsario.ij.macro.element.LongScalarMacroElement;
import fr.ixsario.ij.macro.exception.MacroCompatibilityException;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.numericalcomputing.exception.CalculationInputException;
import fr.ixsario.numericalcomputing.fit.runnable.AbstractRunnableFit;
import fr.ixsario.numericalcomputing.tools.CalculationTools;

/**
 * Selects frames to average. Each frame is given as {intensity, sigma (optional)} over a common
 * scale (Q). Results are the indexes of the selected frames, ascending.
 * <ul>
 * <li>Buffers and batch samples are compared by their mean intensity A0 over index windows: a frame
 * is kept when, in every window, its A0 lies within the window's percentage of the reference A0,
 * and when its relative RMS difference to the mean of the kept frames over the windows is at most
 * the standard deviation (a percentage). The reference is the median frame for HPLC, the first
 * frame for batches; the "Bis" variants then repeat the selection with the mean of the kept frames
 * as reference until it no longer changes.</li>
 * <li>HPLC samples are compared by their radius of gyration Rg from a Guinier fit,
 * <code>I(q) = I0 exp(-Rg&sup2; q&sup2; / 3)</code>, weighted by 1/&sigma;&sup2;.</li>
 * </ul>
 */
public class CleverAverage {

    protected static final int MAX_PASSES = 50;

    protected final boolean doAutoQRange;
    protected GuinierFit fit;

    public CleverAverage() {
        this(false);
    }

    /**
     * @param doAutoQRange Whether Guinier fits look for their Q range themselves
     */
    public CleverAverage(boolean doAutoQRange) {
        this.doAutoQRange = doAutoQRange;
        fit = new GuinierFit();
    }

    /**
     * @return The last Guinier fit done
     */
    public GuinierFit getFit() {
        return fit;
    }

    // ---------------------------------------------------------------- buffers and batch samples

    public int[] cleverSelectHPLCBufferFrames(int firstMinIndex, int firstMaxIndex, double firstPercent,
            int secondMinIndex, int secondMaxIndex, double secondPercent, double standardDeviation, double[] scale,
            double[][][] spectra) {
        return selectByWindows(new int[][] { { firstMinIndex, firstMaxIndex }, { secondMinIndex, secondMaxIndex } },
                new double[] { firstPercent, secondPercent }, standardDeviation, spectra, false, false);
    }

    public int[] cleverSelectHPLCBufferBisFrames(int firstMinIndex, int firstMaxIndex, double firstPercent,
            int secondMinIndex, int secondMaxIndex, double secondPercent, double standardDeviation, double[] scale,
            double[][][] spectra) {
        return selectByWindows(new int[][] { { firstMinIndex, firstMaxIndex }, { secondMinIndex, secondMaxIndex } },
                new double[] { firstPercent, secondPercent }, standardDeviation, spectra, false, true);
    }

    public int[] cleverSelectBatchBufferFrames(int firstMinIndex, int firstMaxIndex, double firstPercent,
            int secondMinIndex, int secondMaxIndex, double secondPercent, double standardDeviation, double[] scale,
            double[][][] spectra) {
        return selectByWindows(new int[][] { { firstMinIndex, firstMaxIndex }, { secondMinIndex, secondMaxIndex } },
                new double[] { firstPercent, secondPercent }, standardDeviation, spectra, true, false);
    }

    public int[] cleverSelectBatchBufferBisFrames(int firstMinIndex, int firstMaxIndex, double firstPercent,
            int secondMinIndex, int secondMaxIndex, double secondPercent, double standardDeviation, double[] scale,
            double[][][] spectra) {
        return selectByWindows(new int[][] { { firstMinIndex, firstMaxIndex }, { secondMinIndex, secondMaxIndex } },
                new double[] { firstPercent, secondPercent }, standardDeviation, spectra, true, true);
    }

    public int[] cleverSelectBatchSampleFrames(int firstMinIndex, int firstMaxIndex, double firstPercent,
            int secondMinIndex, int secondMaxIndex, double secondPercent, int thirdMinIndex, int thirdMaxIndex,
            double thirdPercent, double standardDeviation, double[] scale, double[][][] spectra) {
        return selectByWindows(
                new int[][] { { firstMinIndex, firstMaxIndex }, { secondMinIndex, secondMaxIndex },
                        { thirdMinIndex, thirdMaxIndex } },
                new double[] { firstPercent, secondPercent, thirdPercent }, standardDeviation, spectra, true, false);
    }

    public int[] cleverSelectBatchSampleBisFrames(int firstMinIndex, int firstMaxIndex, double firstPercent,
            int secondMinIndex, int secondMaxIndex, double secondPercent, int thirdMinIndex, int thirdMaxIndex,
            double thirdPercent, double standardDeviation, double[] scale, double[][][] spectra) {
        return selectByWindows(
                new int[][] { { firstMinIndex, firstMaxIndex }, { secondMinIndex, secondMaxIndex },
                        { thirdMinIndex, thirdMaxIndex } },
                new double[] { firstPercent, secondPercent, thirdPercent }, standardDeviation, spectra, true, true);
    }

    protected static double[] intensity(double[][][] spectra, int frame) {
        double[][] group = spectra[frame];
        return (group == null) || (group.length == 0) ? null : group[0];
    }

    protected static double mean(double[] values, int min, int max) {
        double sum = 0;
        int count = 0;
        if (values != null) {
            for (int i = Math.max(0, min); i <= Math.min(max, values.length - 1); i++) {
                if (!Double.isNaN(values[i])) {
                    sum += values[i];
                    count++;
                }
            }
        }
        return count == 0 ? Double.NaN : sum / count;
    }

    protected static double median(List<Double> values) {
        double median = Double.NaN;
        if (!values.isEmpty()) {
            Double[] sorted = values.toArray(new Double[values.size()]);
            Arrays.sort(sorted);
            int n = sorted.length;
            median = (n % 2 == 1) ? sorted[n / 2] : (sorted[n / 2 - 1] + sorted[n / 2]) / 2;
        }
        return median;
    }

    protected int[] selectByWindows(int[][] windows, double[] percents, double standardDeviation,
            double[][][] spectra, boolean firstAsReference, boolean iterate) {
        if (spectra == null) {
            return null;
        }
        int frames = spectra.length;
        double[][] a0 = new double[frames][windows.length];
        List<Integer> usable = new ArrayList<Integer>();
        for (int f = 0; f < frames; f++) {
            boolean ok = intensity(spectra, f) != null;
            for (int w = 0; w < windows.length; w++) {
                a0[f][w] = mean(intensity(spectra, f), windows[w][0], windows[w][1]);
                ok &= !Double.isNaN(a0[f][w]);
            }
            if (ok) {
                usable.add(f);
            }
        }
        if (usable.isEmpty()) {
            return new int[0];
        }
        double[] reference = new double[windows.length];
        for (int w = 0; w < windows.length; w++) {
            if (firstAsReference) {
                reference[w] = a0[usable.get(0)][w];
            } else {
                List<Double> values = new ArrayList<Double>();
                for (int f : usable) {
                    values.add(a0[f][w]);
                }
                reference[w] = median(values);
            }
        }
        List<Integer> kept = null;
        for (int pass = 0; pass < MAX_PASSES; pass++) {
            List<Integer> selection = new ArrayList<Integer>();
            for (int f : usable) {
                boolean ok = true;
                for (int w = 0; w < windows.length; w++) {
                    ok &= Math.abs(a0[f][w] - reference[w]) <= percents[w] / 100 * Math.abs(reference[w]);
                }
                if (ok) {
                    selection.add(f);
                }
            }
            selection = filterByDeviation(selection, windows, standardDeviation, spectra);
            boolean stable = selection.equals(kept);
            kept = selection;
            if (!iterate || stable || kept.isEmpty()) {
                break;
            }
            for (int w = 0; w < windows.length; w++) {
                double sum = 0;
                for (int f : kept) {
                    sum += a0[f][w];
                }
                reference[w] = sum / kept.size();
            }
        }
        return toArray(kept);
    }

    /**
     * Keeps the frames whose relative RMS difference to the mean frame over the windows is at most
     * <code>standardDeviation</code> percent.
     */
    protected List<Integer> filterByDeviation(List<Integer> frames, int[][] windows, double standardDeviation,
            double[][][] spectra) {
        List<Integer> result = frames;
        if ((frames.size() > 1) && !Double.isNaN(standardDeviation)) {
            result = new ArrayList<Integer>();
            for (int f : frames) {
                double squares = 0;
                int count = 0;
                double[] values = intensity(spectra, f);
                for (int[] window : windows) {
                    for (int i = Math.max(0, window[0]); i <= Math.min(window[1], values.length - 1); i++) {
                        double sum = 0;
                        int n = 0;
                        for (int g : frames) {
                            double[] other = intensity(spectra, g);
                            if ((i < other.length) && !Double.isNaN(other[i])) {
                                sum += other[i];
                                n++;
                            }
                        }
                        double meanValue = sum / n;
                        if ((n > 0) && (meanValue != 0) && !Double.isNaN(values[i])) {
                            double relative = (values[i] - meanValue) / meanValue;
                            squares += relative * relative;
                            count++;
                        }
                    }
                }
                if ((count == 0) || (Math.sqrt(squares / count) * 100 <= standardDeviation)) {
                    result.add(f);
                }
            }
        }
        return result;
    }

    protected static int[] toArray(List<Integer> list) {
        int[] result = new int[list == null ? 0 : list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    // ---------------------------------------------------------------- HPLC samples (Guinier)

    /**
     * Keeps the frames whose Rg (Guinier fit between the indexes) lies within
     * <code>rgPercent</code> percent of the median Rg.
     */
    public int[] cleverSelectHPLCSampleFrames(int minIndex, int maxIndex, double rgPercent, double[] scale,
            double[][][] spectra) {
        double[] rg = fitRg(minIndex, maxIndex, scale, spectra, null, null, null);
        List<Double> values = new ArrayList<Double>();
        for (double value : rg) {
            if (!Double.isNaN(value)) {
                values.add(value);
            }
        }
        double median = median(values);
        List<Integer> kept = new ArrayList<Integer>();
        for (int f = 0; f < rg.length; f++) {
            if (Math.abs(rg[f] - median) <= rgPercent / 100 * median) {
                kept.add(f);
            }
        }
        return toArray(kept);
    }

    /**
     * Keeps the frames whose Rg (Guinier fit between the indexes) lies within
     * <code>rgCoefficient</code> standard deviations of the mean Rg.
     */
    public int[] cleverSelectHPLCSampleBisFrames(int minIndex, int maxIndex, double rgCoefficient, double[] scale,
            double[][][] spectra) {
        return selectByRgDeviation(fitRg(minIndex, maxIndex, scale, spectra, null, null, null), rgCoefficient, 0);
    }

    /**
     * Keeps the frames whose Rg lies within <code>rgCoefficient</code> standard deviations of the
     * mean Rg. The Guinier fit uses the Q range [minValue, maxValue], or with the auto Q range the
     * Guinier zone [qmax / qMinFactor, qmax] where qmax = qMaxFactor / Rg, refined from the given
     * range until stable. With a window length w &gt; 0, the Rg of a frame is the mean Rg of the
     * frames within w of it, which smooths fluctuations (aggregates). Each fit done is added to
     * <code>generatedFits</code>, named after its spectrum.
     * 
     * @throws CalculationInputException If the scale or spectra are missing
     */
    public int[] cleverSelectHPLCSampleTerFrames(double minValue, double maxValue, double rgCoefficient,
            double qMinFactor, double qMaxFactor, double[] scale, List<AbstractRunnableFit> generatedFits,
            String[][] spectraNames, boolean doAutoQRange, int windowLength, double[][][] spectra)
            throws CalculationInputException {
        if ((scale == null) || (spectra == null)) {
            throw new CalculationInputException("Clever average needs a scale and spectra");
        }
        int minIndex = CalculationTools.getClosestIndexToSuperiorValue(scale, minValue);
        int maxIndex = CalculationTools.getClosestIndexToInferiorValue(scale, maxValue);
        if ((minIndex < 0) || (maxIndex < minIndex)) {
            throw new CalculationInputException("No scale value between " + minValue + " and " + maxValue);
        }
        double[] factors = (doAutoQRange || this.doAutoQRange) ? new double[] { qMinFactor, qMaxFactor } : null;
        double[] rg = fitRg(minIndex, maxIndex, scale, spectra, factors, generatedFits, spectraNames);
        return selectByRgDeviation(rg, rgCoefficient, windowLength);
    }

    protected int[] selectByRgDeviation(double[] rg, double rgCoefficient, int windowLength) {
        double[] compared = rg.clone();
        if (windowLength > 0) {
            for (int f = 0; f < rg.length; f++) {
                double sum = 0;
                int count = 0;
                for (int g = Math.max(0, f - windowLength); g <= Math.min(rg.length - 1, f + windowLength); g++) {
                    if (!Double.isNaN(rg[g])) {
                        sum += rg[g];
                        count++;
                    }
                }
                compared[f] = Double.isNaN(rg[f]) || (count == 0) ? Double.NaN : sum / count;
            }
        }
        double sum = 0, squares = 0;
        int count = 0;
        for (double value : compared) {
            if (!Double.isNaN(value)) {
                sum += value;
                squares += value * value;
                count++;
            }
        }
        List<Integer> kept = new ArrayList<Integer>();
        if (count > 0) {
            double meanValue = sum / count;
            double deviation = Math.sqrt(Math.max(0, squares / count - meanValue * meanValue));
            for (int f = 0; f < compared.length; f++) {
                if (Math.abs(compared[f] - meanValue) <= rgCoefficient * deviation + 1e-12 * Math.abs(meanValue)) {
                    kept.add(f);
                }
            }
        }
        return toArray(kept);
    }

    /**
     * Guinier fit of every frame; NaN for a frame that can not be fitted.
     */
    protected double[] fitRg(int minIndex, int maxIndex, double[] scale, double[][][] spectra, double[] factors,
            List<AbstractRunnableFit> generatedFits, String[][] names) {
        double[] rg = new double[spectra == null ? 0 : spectra.length];
        Arrays.fill(rg, Double.NaN);
        for (int f = 0; (scale != null) && (f < rg.length); f++) {
            double[] values = intensity(spectra, f);
            if (values != null) {
                double[] sigma = spectra[f].length > 1 ? spectra[f][1] : null;
                String name = (names != null) && (f < names.length) && (names[f] != null) && (names[f].length > 0)
                        ? names[f][0] : "frame " + f;
                GuinierFit frameFit = new GuinierFit();
                try {
                    int min = minIndex, max = maxIndex;
                    frameFit.fit(scale, values, sigma, min, max, name);
                    for (int pass = 0; (factors != null) && frameFit.fitDidConverge() && (pass < 20); pass++) {
                        double qMax = factors[1] / frameFit.getRg();
                        int newMax = CalculationTools.getClosestIndexToInferiorValue(scale, qMax);
                        int newMin = CalculationTools.getClosestIndexToSuperiorValue(scale, qMax / factors[0]);
                        newMin = Math.max(newMin, minIndex);
                        if ((newMax < 0) || (newMin < 0) || (newMax - newMin < 2)
                                || ((newMin == min) && (newMax == max))) {
                            break;
                        }
                        min = newMin;
                        max = newMax;
                        frameFit.fit(scale, values, sigma, min, max, name);
                    }
                    if (frameFit.fitDidConverge()) {
                        rg[f] = frameFit.getRg();
                        fit = frameFit;
                        if (generatedFits != null) {
                            generatedFits.add(frameFit);
                        }
                    }
                } catch (MacroCompatibilityException e) {
                    rg[f] = Double.NaN;
                }
            }
        }
        return rg;
    }

    /**
     * Guinier fit <code>I(q) = I0 exp(-Rg&sup2; q&sup2; / 3)</code>.
     */
    public static class GuinierFit extends AbstractRunnableFit {

        public static final String NAME = "Guinier";
        protected double qMinValue = Double.NaN, qMaxValue = Double.NaN;

        public GuinierFit() {
            super(NAME, "Guinier fit of small angle scattering");
        }

        @Override
        protected String[] getParameterNames() {
            return new String[] { "I0", "Rg" };
        }

        @Override
        public String getFitFunction() {
            return "<HTML>I(q) = I0&nbsp;exp(-Rg<sup>2</sup>&nbsp;q<sup>2</sup>/3)</HTML>";
        }

        @Override
        protected double value(double x, double[] p) {
            return p[0] * Math.exp(-p[1] * p[1] * x * x / 3);
        }

        @Override
        protected void gradient(double x, double[] p, double[] gradient) {
            double e = Math.exp(-p[1] * p[1] * x * x / 3);
            gradient[0] = e;
            gradient[1] = -p[0] * e * 2 * p[1] * x * x / 3;
        }

        /**
         * Starts from the straight line of ln I against q&sup2;.
         */
        @Override
        protected double[] defaultGuess(double[] x, double[] y) {
            double sx = 0, sy = 0, sxx = 0, sxy = 0;
            int n = 0;
            for (int i = 0; i < x.length; i++) {
                if (y[i] > 0) {
                    double q2 = x[i] * x[i], l = Math.log(y[i]);
                    sx += q2;
                    sy += l;
                    sxx += q2 * q2;
                    sxy += q2 * l;
                    n++;
                }
            }
            double slope = n > 1 ? (n * sxy - sx * sy) / (n * sxx - sx * sx) : Double.NaN;
            double intercept = n > 0 ? (sy - (Double.isNaN(slope) ? 0 : slope) * sx) / n : 0;
            double rg = slope < 0 ? Math.sqrt(-3 * slope) : 1;
            return new double[] { Math.exp(intercept), rg };
        }

        /**
         * Fits the points between two indexes (included).
         */
        public void fit(double[] q, double[] intensity, double[] sigma, int minIndex, int maxIndex, String name)
                throws MacroCompatibilityException {
            set(0, q, "Q");
            set(1, intensity, name);
            set(4, FitUtils.computeWeights(sigma), FitUtils.WEIGHTS);
            setIndex(2, minIndex);
            setIndex(3, maxIndex);
            run();
            qMinValue = q[Math.max(0, Math.min(minIndex, q.length - 1))];
            qMaxValue = q[Math.max(0, Math.min(maxIndex, q.length - 1))];
        }

        @SuppressWarnings("unchecked")
        protected void set(int index, double[] value, String name) throws MacroCompatibilityException {
            DoubleSpectrumMacroElement element = new DoubleSpectrumMacroElement();
            element.setName(name);
            element.setValue(value);
            ((MacroInteractableSingle<DoubleSpectrumMacroElement>) parameters[index]).setValue(value == null ? null : element);
        }

        @SuppressWarnings("unchecked")
        protected void setIndex(int index, int value) throws MacroCompatibilityException {
            LongScalarMacroElement element = new LongScalarMacroElement();
            element.setName(parameters[index].getDisplayShortName());
            element.setValue(Long.valueOf(value));
            ((MacroInteractableSingle<LongScalarMacroElement>) parameters[index]).setValue(element);
        }

        /**
         * @return The fitted radius of gyration (NaN before a fit)
         */
        public double getRg() {
            Number rg = FitUtils.getResultValue(this, "Rg");
            return rg == null ? Double.NaN : Math.abs(rg.doubleValue());
        }

        /**
         * @return The smallest Q of the last fitted range
         */
        public double getQMinValue() {
            return qMinValue;
        }

        /**
         * @return The largest Q of the last fitted range
         */
        public double getQMaxValue() {
            return qMaxValue;
        }

    }

}
