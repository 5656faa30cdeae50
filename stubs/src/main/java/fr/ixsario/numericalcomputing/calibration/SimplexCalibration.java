// Stand-in for the outside library fr.ixsario.numericalcomputing (numerics): Nelder-Mead
// minimization of the calibration cost, on commons-math3.
package fr.ixsario.numericalcomputing.calibration;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.exception.TooManyEvaluationsException;
import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.MaxIter;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.NelderMeadSimplex;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.SimplexOptimizer;

/**
 * Minimizes a function with the Nelder-Mead simplex of commons-math3.
 */
public class SimplexCalibration {

    protected final MultivariateFunction function;
    protected final double[] steps;

    /**
     * @param function The function to minimize
     * @param startPoint The start point, used to size the default steps
     * @param steps The initial simplex steps, or null for 5 % of each start value (0.5 for a 0
     *            value)
     */
    public SimplexCalibration(MultivariateFunction function, double[] startPoint, double[] steps) {
        this.function = function;
        if (steps == null) {
            steps = new double[startPoint.length];
            for (int i = 0; i < steps.length; i++) {
                double size = Math.abs(startPoint[i]) * 0.05;
                steps[i] = (size > 0) && !Double.isInfinite(size) ? size : 0.5;
            }
        }
        this.steps = steps;
    }

    /**
     * Runs the minimization.
     * 
     * @return The point of the minimum
     * @throws TooManyEvaluationsException If maxEval evaluations are not enough
     */
    public double[] computeOptimum(int maxEval, int maxIter, double[] startPoint) throws TooManyEvaluationsException {
        double[] result;
        if (startPoint.length == 0) {
            result = new double[0];
        } else {
            SimplexOptimizer optimizer = new SimplexOptimizer(1e-12, 1e-14);
            PointValuePair optimum = optimizer.optimize(new MaxEval(maxEval), new MaxIter(maxIter),
                    new ObjectiveFunction(function), GoalType.MINIMIZE, new InitialGuess(startPoint),
                    new NelderMeadSimplex(steps));
            result = optimum.getPoint();
        }
        return result;
    }

}
