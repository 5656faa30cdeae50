// Stand-in for the outside library fr.ixsario.numericalcomputing (numerics): the base of the
// runnable fit macros, a weighted least squares fit on commons-math3's Levenberg-Marquardt.
package fr.ixsario.numericalcomputing.fit.runnable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.exception.MathIllegalStateException;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer.Optimum;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;
import org.apache.commons.math3.fitting.leastsquares.MultivariateJacobianFunction;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.DiagonalMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.util.Pair;

import fr.ixsario.ij.macro.AbstractRunnableMacro;
import fr.ixsario.ij.macro.element.DefaultMacroElement;
import fr.ixsario.ij.macro.element.DoubleScalarMacroElement;
import fr.ixsario.ij.macro.element.DoubleSpectrumMacroElement;
import fr.ixsario.ij.macro.element.LongScalarMacroElement;
import fr.ixsario.ij.macro.element.LongSpectrumMacroElement;
import fr.ixsario.ij.macro.element.MacroElementType;
import fr.ixsario.ij.macro.exception.MacroCompatibilityException;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.numericalcomputing.fit.FitUtils;

/**
 * A fit macro that fits a model <code>f(x; p)</code> to the points of a spectrum by weighted least
 * squares (Levenberg-Marquardt of commons-math3). It follows the {@link FitUtils} conventions:
 * parameters X, Y, min, max (fitted index range, both included), weights (1/&sigma;&sup2;), guess
 * and lockedGuess (1 keeps a value fixed); results fitCurve and error (y - fit) over the fitted
 * range, the range indexes, then each fitted value and its standard error ("&Delta;" + name). The
 * standard errors come from the covariance matrix, scaled by the reduced &chi;&sup2; when no
 * weights are given.
 */
public abstract class AbstractRunnableFit extends AbstractRunnableMacro {

    protected static final String ERROR_PREFIX = "\u0394";
    protected static final int MAX_EVALUATIONS = 10000, MAX_ITERATIONS = 2000;

    protected boolean converged;

    protected AbstractRunnableFit(String name, String description) {
        super(name);
        this.description = description;
        parameters = new MacroInteractable<?>[] { single("Abscissa", FitUtils.X, MacroElementType.SPECTRUM_FLOAT),
                single("Values to fit", FitUtils.Y, MacroElementType.SPECTRUM_FLOAT),
                single("First fitted index", FitUtils.MIN, MacroElementType.SCALAR_INT),
                single("Last fitted index", FitUtils.MAX, MacroElementType.SCALAR_INT),
                single("Weights (1/sigma\u00b2)", FitUtils.WEIGHTS, MacroElementType.SPECTRUM_FLOAT),
                single("Initial guesses", FitUtils.GUESS, MacroElementType.SPECTRUM_FLOAT),
                single("Locked guesses (1: fixed)", FitUtils.LOCKED_GUESS, MacroElementType.SPECTRUM_INT) };
        buildResults();
    }

    protected static MacroInteractableSingle<DefaultMacroElement<?>> single(String description, String shortName,
            MacroElementType type) {
        return new MacroInteractableSingle<DefaultMacroElement<?>>(description, shortName, shortName, type);
    }

    /**
     * (Re)builds the results for the current fitted parameters.
     */
    protected void buildResults() {
        List<MacroInteractable<?>> list = new ArrayList<MacroInteractable<?>>();
        list.add(single("Fitted curve", FitUtils.FIT_CURVE, MacroElementType.SPECTRUM_FLOAT));
        list.add(single("Residuals (y - fit)", FitUtils.ERROR, MacroElementType.SPECTRUM_FLOAT));
        list.add(single("First fitted index", FitUtils.MIN_DATA, MacroElementType.SCALAR_INT));
        list.add(single("Last fitted index", FitUtils.MAX_DATA, MacroElementType.SCALAR_INT));
        list.add(single("First residual index", FitUtils.MIN_ERROR, MacroElementType.SCALAR_INT));
        list.add(single("First fitted curve index", FitUtils.MIN_FIT_CURVE, MacroElementType.SCALAR_INT));
        for (String name : getParameterNames()) {
            list.add(single(name, name, MacroElementType.SCALAR_FLOAT));
        }
        for (String name : getParameterNames()) {
            list.add(single(ERROR_PREFIX + name, ERROR_PREFIX + name, MacroElementType.SCALAR_FLOAT));
        }
        for (String name : getAdditionalResultNames()) {
            list.add(single(name, name, MacroElementType.SCALAR_FLOAT));
        }
        results = list.toArray(new MacroInteractable<?>[list.size()]);
    }

    /**
     * @return The names of the fitted parameters, in guess order
     */
    protected abstract String[] getParameterNames();

    /**
     * @return The names of the values computed from the fitted parameters (none by default)
     */
    protected String[] getAdditionalResultNames() {
        return new String[0];
    }

    /**
     * Computes the values of the additional results from the fitted parameters.
     */
    protected double[] computeAdditionalResults(double[] parameters) throws MacroCompatibilityException {
        return new double[0];
    }

    /**
     * @return f(x; p)
     */
    protected abstract double value(double x, double[] p) throws MacroCompatibilityException;

    /**
     * Fills the partial derivatives of f at x.
     */
    protected abstract void gradient(double x, double[] p, double[] gradient) throws MacroCompatibilityException;

    /**
     * Estimates starting values from the points to fit.
     */
    protected abstract double[] defaultGuess(double[] x, double[] y);

    /**
     * @return The fitted function, as HTML text
     */
    public abstract String getFitFunction();

    /**
     * @return The name of a guess of the given index, for a guess array of the given length
     */
    public String getGuessName(int index, int expectedLength) {
        String[] names = getParameterNames();
        return (index > -1) && (index < names.length) && (expectedLength == names.length) ? names[index] : null;
    }

    /**
     * @return The number of guesses (fitted parameters)
     */
    public int getGuessExpectedLenght() {
        return getParameterNames().length;
    }

    /**
     * Sets the number of components of the model (peaks of a sum); ignored by single models.
     */
    public void setDynamicNumber(int dynamicNumber) {
        // single model
    }

    /**
     * @return Whether the last run converged
     */
    public boolean fitDidConverge() {
        return converged;
    }

    protected Object valueOf(int index) {
        MacroInteractable<?> parameter = parameters[index];
        Object element = parameter == null ? null : parameter.getValue();
        return element instanceof DefaultMacroElement<?> ? ((DefaultMacroElement<?>) element).getValue() : null;
    }

    protected int indexOf(Object bound, double[] x, int defaultIndex) {
        int index = defaultIndex;
        if (bound instanceof Long || bound instanceof Integer) {
            index = ((Number) bound).intValue();
        } else if (bound instanceof Number) {
            double value = ((Number) bound).doubleValue();
            double best = Double.POSITIVE_INFINITY;
            for (int i = 0; i < x.length; i++) {
                if (Math.abs(x[i] - value) < best) {
                    best = Math.abs(x[i] - value);
                    index = i;
                }
            }
        }
        return Math.max(0, Math.min(x.length - 1, index));
    }

    @Override
    public synchronized void run() throws MacroCompatibilityException {
        converged = false;
        Object xValue = valueOf(0), yValue = valueOf(1);
        if (!(xValue instanceof double[]) || !(yValue instanceof double[])) {
            throw new MacroCompatibilityException(macro + ": X and Y spectra are needed");
        }
        final double[] x = (double[]) xValue, y = (double[]) yValue;
        int length = Math.min(x.length, y.length);
        if (length == 0) {
            throw new MacroCompatibilityException(macro + ": nothing to fit");
        }
        int min = indexOf(valueOf(2), x, 0), max = indexOf(valueOf(3), x, length - 1);
        if (max >= length) {
            max = length - 1;
        }
        if (min > max) {
            int tmp = min;
            min = max;
            max = tmp;
        }
        Object weightsValue = valueOf(4);
        double[] weights = weightsValue instanceof double[] ? (double[]) weightsValue : null;
        // the points used
        List<Integer> used = new ArrayList<Integer>();
        for (int i = min; i <= max; i++) {
            boolean usable = !Double.isNaN(x[i]) && !Double.isNaN(y[i]) && !Double.isInfinite(y[i]);
            if (usable && (weights != null)) {
                usable = (i < weights.length) && (weights[i] > 0) && !Double.isInfinite(weights[i]);
            }
            if (usable) {
                used.add(i);
            }
        }
        final double[] px = new double[used.size()], py = new double[used.size()], pw = new double[used.size()];
        for (int i = 0; i < px.length; i++) {
            px[i] = x[used.get(i)];
            py[i] = y[used.get(i)];
            pw[i] = weights == null ? 1 : weights[used.get(i)];
        }
        String[] names = getParameterNames();
        final double[] start = defaultGuess(px, py);
        Object guessValue = valueOf(5), lockedValue = valueOf(6);
        if ((guessValue instanceof double[]) && (((double[]) guessValue).length == names.length)) {
            double[] guess = (double[]) guessValue;
            for (int i = 0; i < guess.length; i++) {
                if (!Double.isNaN(guess[i])) {
                    start[i] = guess[i];
                }
            }
        }
        long[] locked = (lockedValue instanceof long[]) && (((long[]) lockedValue).length == names.length)
                ? (long[]) lockedValue : new long[names.length];
        // the starting values and locks used stay in the guess parameters
        DoubleSpectrumMacroElement usedGuess = new DoubleSpectrumMacroElement();
        usedGuess.setValue(start.clone());
        LongSpectrumMacroElement usedLocks = new LongSpectrumMacroElement();
        usedLocks.setValue(locked.clone());
        set(parameters, 5, usedGuess);
        set(parameters, 6, usedLocks);
        List<Integer> freeList = new ArrayList<Integer>();
        for (int i = 0; i < names.length; i++) {
            if (locked[i] != 1) {
                freeList.add(i);
            }
        }
        final int[] free = new int[freeList.size()];
        for (int i = 0; i < free.length; i++) {
            free[i] = freeList.get(i);
        }
        double[] fitted = start.clone();
        double[] errors = new double[names.length];
        if ((free.length > 0) && (px.length >= free.length)) {
            double[] freeStart = new double[free.length];
            for (int i = 0; i < free.length; i++) {
                freeStart[i] = start[free[i]];
            }
            final double[] all = start.clone();
            MultivariateJacobianFunction model = new MultivariateJacobianFunction() {
                @Override
                public Pair<RealVector, RealMatrix> value(RealVector point) {
                    double[] p = all.clone();
                    for (int i = 0; i < free.length; i++) {
                        p[free[i]] = point.getEntry(i);
                    }
                    double[] values = new double[px.length];
                    double[][] jacobian = new double[px.length][free.length];
                    double[] gradient = new double[p.length];
                    try {
                        for (int i = 0; i < px.length; i++) {
                            values[i] = AbstractRunnableFit.this.value(px[i], p);
                            gradient(px[i], p, gradient);
                            for (int j = 0; j < free.length; j++) {
                                jacobian[i][j] = gradient[free[j]];
                            }
                        }
                    } catch (MacroCompatibilityException e) {
                        throw new IllegalStateException(e.getMessage(), e);
                    }
                    return new Pair<RealVector, RealMatrix>(new ArrayRealVector(values, false),
                            new Array2DRowRealMatrix(jacobian, false));
                }
            };
            try {
                Optimum optimum = new LevenbergMarquardtOptimizer().optimize(new LeastSquaresBuilder()
                        .start(freeStart).model(model).target(py).weight(new DiagonalMatrix(pw))
                        .maxEvaluations(MAX_EVALUATIONS).maxIterations(MAX_ITERATIONS).lazyEvaluation(false).build());
                RealVector point = optimum.getPoint();
                double scale = 1;
                int dof = px.length - free.length;
                if ((weights == null) && (dof > 0)) {
                    scale = optimum.getCost() / Math.sqrt(dof);
                }
                RealVector sigma;
                try {
                    sigma = optimum.getSigma(1e-14);
                } catch (MathIllegalStateException | IllegalArgumentException e) {
                    sigma = new ArrayRealVector(free.length, Double.NaN);
                }
                for (int i = 0; i < free.length; i++) {
                    fitted[free[i]] = point.getEntry(i);
                    errors[free[i]] = sigma.getEntry(i) * scale;
                }
                converged = true;
            } catch (MathIllegalStateException e) {
                // not converged: the results show the starting values
                converged = false;
            } catch (IllegalStateException e) {
                if (e.getCause() instanceof MacroCompatibilityException) {
                    throw (MacroCompatibilityException) e.getCause();
                }
                throw new MacroCompatibilityException(macro + ": " + e.getMessage(), e);
            }
        } else {
            // nothing to fit: the fixed values are the result
            converged = px.length > 0;
        }
        setResults(x, y, min, max, fitted, errors);
    }

    /**
     * Puts the curves, range and values in the results.
     */
    protected void setResults(double[] x, double[] y, int min, int max, double[] fitted, double[] errors)
            throws MacroCompatibilityException {
        double[] curve = new double[max - min + 1];
        double[] residuals = new double[curve.length];
        for (int i = 0; i < curve.length; i++) {
            curve[i] = value(x[min + i], fitted);
            residuals[i] = y[min + i] - curve[i];
        }
        int index = 0;
        setSpectrum(index++, curve);
        setSpectrum(index++, residuals);
        for (int i = 0; i < 4; i++) {
            LongScalarMacroElement element = new LongScalarMacroElement();
            element.setName(results[index].getDisplayShortName());
            element.setValue(Long.valueOf(i == 1 ? max : min));
            setResult(index++, element);
        }
        for (double value : fitted) {
            setScalar(index++, value);
        }
        for (double value : errors) {
            setScalar(index++, value);
        }
        for (double value : computeAdditionalResults(fitted)) {
            setScalar(index++, value);
        }
    }

    protected void setSpectrum(int index, double[] value) throws MacroCompatibilityException {
        DoubleSpectrumMacroElement element = new DoubleSpectrumMacroElement();
        element.setName(index == 0 ? macro : FitUtils.ERROR);
        element.setValue(value);
        setResult(index, element);
    }

    protected void setScalar(int index, double value) throws MacroCompatibilityException {
        if (index < results.length) {
            DoubleScalarMacroElement element = new DoubleScalarMacroElement();
            element.setName(results[index].getDisplayShortName());
            element.setValue(Double.valueOf(value));
            setResult(index, element);
        }
    }

    protected void setResult(int index, DefaultMacroElement<?> element) throws MacroCompatibilityException {
        set(results, index, element);
    }

    @SuppressWarnings("unchecked")
    protected static void set(MacroInteractable<?>[] interactables, int index, DefaultMacroElement<?> element)
            throws MacroCompatibilityException {
        ((MacroInteractableSingle<DefaultMacroElement<?>>) interactables[index]).setValue(element);
    }

    @Override
    public AbstractRunnableFit clone() {
        return (AbstractRunnableFit) super.clone();
    }

}
