// Stand-in for the outside library fr.ixsario.numericalcomputing (numerics): fit of a sum of
// Gaussians on a quadratic background.
package fr.ixsario.numericalcomputing.fit.runnable;

/**
 * Fits <code>f(x) = &Sigma; h<sub>i</sub> exp(-(x - &mu;<sub>i</sub>)&sup2; / (2&sigma;<sub>i</sub>&sup2;))
 * + a x&sup2; + b x + c</code>. Parameters (and guesses) come in the order h, &mu;, &sigma; of each
 * Gaussian, then a, b, c; with more than one Gaussian the peak names end with their number.
 */
public class GaussianSumFit extends AbstractRunnableFit {

    public static final String NAME = "GaussianSum (LMA)";
    protected int gaussianNumber;
    protected String[] parameterNames;

    public GaussianSumFit() {
        super(NAME, "Least squares fit of a sum of Gaussians on a quadratic background");
        setDynamicNumber(1);
    }

    public int getGaussianNumber() {
        return gaussianNumber;
    }

    /**
     * Sets the number of Gaussians (at least 1); the results are rebuilt.
     */
    @Override
    public void setDynamicNumber(int dynamicNumber) {
        int number = Math.max(1, dynamicNumber);
        if ((number != gaussianNumber) || (parameterNames == null)) {
            gaussianNumber = number;
            parameterNames = PeakShapes.names(number, new String[] { "h", "\u03bc", "\u03c3" },
                    new String[] { "a", "b", "c" });
            buildResults();
        }
    }

    @Override
    protected String[] getParameterNames() {
        return parameterNames == null ? new String[0] : parameterNames;
    }

    @Override
    public String getFitFunction() {
        // Upper case HTML tag: the callers replace parameter names (such as h) in this text.
        return "<HTML>f(x) = " + (gaussianNumber > 1 ? "&Sigma; " : "")
                + "h&nbsp;exp(-(x-&mu;)<sup>2</sup>/(2&sigma;<sup>2</sup>)) + a&nbsp;x<sup>2</sup> + b&nbsp;x + c</HTML>";
    }

    @Override
    protected double value(double x, double[] p) {
        int n = gaussianNumber * 3;
        double value = p[n] * x * x + p[n + 1] * x + p[n + 2];
        for (int i = 0; i < n; i += 3) {
            double u = (x - p[i + 1]) / p[i + 2];
            value += p[i] * Math.exp(-u * u / 2);
        }
        return value;
    }

    @Override
    protected void gradient(double x, double[] p, double[] gradient) {
        int n = gaussianNumber * 3;
        for (int i = 0; i < n; i += 3) {
            double u = (x - p[i + 1]) / p[i + 2];
            double e = Math.exp(-u * u / 2);
            gradient[i] = e;
            gradient[i + 1] = p[i] * e * u / p[i + 2];
            gradient[i + 2] = p[i] * e * u * u / p[i + 2];
        }
        gradient[n] = x * x;
        gradient[n + 1] = x;
        gradient[n + 2] = 1;
    }

    @Override
    protected double[] defaultGuess(double[] x, double[] y) {
        double[] guess = new double[gaussianNumber * 3 + 3];
        double[] peaks = PeakShapes.guessPeaks(x, y, gaussianNumber, guess, gaussianNumber * 3 + 2);
        for (int i = 0; i < gaussianNumber; i++) {
            guess[3 * i] = peaks[3 * i];
            guess[3 * i + 1] = peaks[3 * i + 1];
            // sigma from the full width at half maximum
            guess[3 * i + 2] = peaks[3 * i + 2] / (2 * Math.sqrt(2 * Math.log(2)));
        }
        return guess;
    }

    @Override
    public GaussianSumFit clone() {
        GaussianSumFit clone = (GaussianSumFit) super.clone();
        clone.parameterNames = parameterNames == null ? null : parameterNames.clone();
        return clone;
    }

}
