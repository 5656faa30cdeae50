// Stand-in for the outside library fr.ixsario.numericalcomputing (numerics): fit of a sum of
// Lorentzians on a linear background.
package fr.ixsario.numericalcomputing.fit.runnable;

/**
 * Fits <code>f(x) = &Sigma; h<sub>i</sub> (&Gamma;<sub>i</sub> / 2&pi;) / ((x - x0<sub>i</sub>)&sup2; +
 * (&Gamma;<sub>i</sub> / 2)&sup2;) + a x + b</code>: h is the integrated intensity of a peak and &Gamma;
 * its full width at half maximum. Parameters (and guesses) come in the order &Gamma;, x0, h of each
 * peak, then a, b; with more than one peak the peak names end with their number.
 */
public class LorentzianSumFit extends AbstractRunnableFit {

    public static final String NAME = "LorentzianSum (LMA)";
    protected int lorentzianNumber;
    protected String[] parameterNames;

    public LorentzianSumFit() {
        super(NAME, "Least squares fit of a sum of Lorentzians on a linear background");
        setDynamicNumber(1);
    }

    @Override
    public void setDynamicNumber(int dynamicNumber) {
        int number = Math.max(1, dynamicNumber);
        if ((number != lorentzianNumber) || (parameterNames == null)) {
            lorentzianNumber = number;
            parameterNames = PeakShapes.names(number, new String[] { "\u0393", "x0", "h" }, new String[] { "a", "b" });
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
        return "<HTML>f(x) = " + (lorentzianNumber > 1 ? "&Sigma; " : "")
                + "h&nbsp;(\u0393/2\u03c0) / ((x-x0)<sup>2</sup> + (\u0393/2)<sup>2</sup>) + a&nbsp;x + b</HTML>";
    }

    @Override
    protected double value(double x, double[] p) {
        int n = lorentzianNumber * 3;
        double value = p[n] * x + p[n + 1];
        for (int i = 0; i < n; i += 3) {
            double half = p[i] / 2, d = x - p[i + 1];
            value += p[i + 2] * half / Math.PI / (d * d + half * half);
        }
        return value;
    }

    @Override
    protected void gradient(double x, double[] p, double[] gradient) {
        int n = lorentzianNumber * 3;
        for (int i = 0; i < n; i += 3) {
            double half = p[i] / 2, d = x - p[i + 1];
            double denominator = d * d + half * half;
            double shape = half / Math.PI / denominator;
            // d/dGamma of (G/2)/(pi (d^2 + G^2/4))
            gradient[i] = p[i + 2] * (d * d - half * half) / (2 * Math.PI * denominator * denominator);
            gradient[i + 1] = p[i + 2] * shape * 2 * d / denominator;
            gradient[i + 2] = shape;
        }
        gradient[n] = x;
        gradient[n + 1] = 1;
    }

    @Override
    protected double[] defaultGuess(double[] x, double[] y) {
        double[] guess = new double[lorentzianNumber * 3 + 2];
        double[] background = new double[3];
        double[] peaks = PeakShapes.guessPeaks(x, y, lorentzianNumber, background, 2);
        guess[lorentzianNumber * 3 + 1] = background[2];
        for (int i = 0; i < lorentzianNumber; i++) {
            double width = peaks[3 * i + 2];
            guess[3 * i] = width;
            guess[3 * i + 1] = peaks[3 * i + 1];
            // integrated intensity of a Lorentzian of that height and width
            guess[3 * i + 2] = peaks[3 * i] * Math.PI * width / 2;
        }
        return guess;
    }

    @Override
    public LorentzianSumFit clone() {
        LorentzianSumFit clone = (LorentzianSumFit) super.clone();
        clone.parameterNames = parameterNames == null ? null : parameterNames.clone();
        return clone;
    }

}
