// Stand-in for the outside library fr.ixsario.numericalcomputing (numerics): fit of a user
// expression, evaluated through the project's expression parser.
package fr.ixsario.numericalcomputing.fit.runnable;

import java.math.BigDecimal;
import java.math.MathContext;

import fr.ixsario.ij.macro.exception.MacroCompatibilityException;
import fr.ixsario.lib.project.expression.IExpressionParser;
import fr.ixsario.lib.project.expression.exception.ExpressionEvaluationException;

/**
 * Fits a user expression of the variable <code>X</code> and named parameters. The expression, its
 * gradients and additional result expressions (of the parameters only) are evaluated by an
 * {@link IExpressionParser} created from the given class; values are given to it as plain decimal
 * texts. The gradient expressions are used when, at the first point of a run, they agree with
 * numerical derivatives taken in parameter order; otherwise central differences are used. Starting
 * values default to 1.
 */
public class CustomRunnableFit extends AbstractRunnableFit {

    public static final String VARIABLE = "X";

    protected final String fitExpression, mainExpression;
    protected final String[] gradientExpressions, parameterNames, resultNames, resultExpressions;
    protected final IExpressionParser parser;
    protected Boolean useGradientExpressions;

    /**
     * @param title The fit name
     * @param fitExpression The expression to fit, sub-functions included
     * @param mainExpression The expression as written, shown to users
     * @param gradientExpressions The derivatives of the expression, one per parameter (may be null)
     * @param parameterNames The fitted parameter names
     * @param resultNames The names of the additional results (may be null)
     * @param resultExpressions The expressions of the additional results (may be null)
     * @param expressionParserClass The parser class, which needs a public constructor without argument
     * @throws ReflectiveOperationException If the parser can not be created
     */
    public CustomRunnableFit(String title, String fitExpression, String mainExpression, String[] gradientExpressions,
            String[] parameterNames, String[] resultNames, String[] resultExpressions,
            Class<? extends IExpressionParser> expressionParserClass) throws ReflectiveOperationException {
        super(title == null ? "Custom fit" : title, mainExpression);
        if (fitExpression == null) {
            throw new IllegalArgumentException("No fit expression");
        }
        this.fitExpression = fitExpression;
        this.mainExpression = mainExpression == null ? fitExpression : mainExpression;
        this.gradientExpressions = gradientExpressions;
        this.parameterNames = parameterNames == null ? new String[0] : parameterNames.clone();
        if ((resultNames != null) && (resultExpressions != null) && (resultNames.length == resultExpressions.length)) {
            this.resultNames = resultNames.clone();
            this.resultExpressions = resultExpressions.clone();
        } else {
            this.resultNames = new String[0];
            this.resultExpressions = new String[0];
        }
        parser = expressionParserClass.getConstructor().newInstance();
        buildResults();
    }

    @Override
    protected String[] getParameterNames() {
        return parameterNames == null ? new String[0] : parameterNames;
    }

    @Override
    protected String[] getAdditionalResultNames() {
        return resultNames == null ? new String[0] : resultNames;
    }

    @Override
    public String getFitFunction() {
        return "f(" + VARIABLE + ") = " + mainExpression;
    }

    protected static String text(double value) {
        return new BigDecimal(value).round(MathContext.DECIMAL64).toPlainString();
    }

    /**
     * Evaluates an expression for x (NaN: no X) and the parameters.
     */
    protected double evaluate(String expression, double x, double[] p) throws MacroCompatibilityException {
        double result = Double.NaN;
        boolean usable = true;
        for (double value : p) {
            usable &= !Double.isNaN(value) && !Double.isInfinite(value);
        }
        if (usable && !Double.isInfinite(x)) {
            synchronized (parser) {
                parser.clean();
                if (!Double.isNaN(x)) {
                    parser.addVariable(VARIABLE, text(x));
                }
                for (int i = 0; i < parameterNames.length; i++) {
                    parser.addVariable(parameterNames[i], text(p[i]));
                }
                try {
                    result = parser.parseExpression(expression);
                } catch (ExpressionEvaluationException e) {
                    throw new MacroCompatibilityException(macro + ": " + e.getMessage(), e);
                }
            }
        }
        return result;
    }

    @Override
    public synchronized void run() throws MacroCompatibilityException {
        useGradientExpressions = null;
        super.run();
    }

    @Override
    protected double value(double x, double[] p) throws MacroCompatibilityException {
        return evaluate(fitExpression, x, p);
    }

    protected void numericalGradient(double x, double[] p, double[] gradient) throws MacroCompatibilityException {
        double[] q = p.clone();
        for (int i = 0; i < p.length; i++) {
            double step = 1e-6 * Math.max(Math.abs(p[i]), 1e-3);
            q[i] = p[i] + step;
            double plus = value(x, q);
            q[i] = p[i] - step;
            double minus = value(x, q);
            q[i] = p[i];
            gradient[i] = (plus - minus) / (2 * step);
        }
    }

    @Override
    protected void gradient(double x, double[] p, double[] gradient) throws MacroCompatibilityException {
        if (useGradientExpressions == null) {
            boolean agree = (gradientExpressions != null) && (gradientExpressions.length == p.length);
            if (agree) {
                double[] numerical = new double[p.length];
                numericalGradient(x, p, numerical);
                for (int i = 0; (i < p.length) && agree; i++) {
                    double value = evaluate(gradientExpressions[i], x, p);
                    agree = Math.abs(value - numerical[i]) <= 1e-4 * (Math.abs(numerical[i]) + Math.abs(value)) + 1e-9;
                }
            }
            useGradientExpressions = Boolean.valueOf(agree);
        }
        if (useGradientExpressions.booleanValue()) {
            for (int i = 0; i < p.length; i++) {
                gradient[i] = evaluate(gradientExpressions[i], x, p);
            }
        } else {
            numericalGradient(x, p, gradient);
        }
    }

    @Override
    protected double[] defaultGuess(double[] x, double[] y) {
        double[] guess = new double[getParameterNames().length];
        java.util.Arrays.fill(guess, 1);
        return guess;
    }

    @Override
    protected double[] computeAdditionalResults(double[] parameters) throws MacroCompatibilityException {
        double[] values = new double[resultExpressions.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = evaluate(resultExpressions[i], Double.NaN, parameters);
        }
        return values;
    }

}
