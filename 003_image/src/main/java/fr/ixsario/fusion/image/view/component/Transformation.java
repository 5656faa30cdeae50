/*
 * Applies a pair of expressions to curve points. For each point the X and Y values are bound as
 * variables in two IExpressionParser instances, one evaluating the x expression and one the y
 * expression, giving the transformed coordinates. Named parameter values kept in a map are pushed
 * into both parsers at the start of each transform, so they must be set before calling
 * tranformData. Two input layouts are supported: rows of x, y and optional errors, or one flat
 * array of interleaved pairs. Evaluation failures are logged under applicationId instead of being
 * thrown.
 */
package fr.ixsario.fusion.image.view.component;

import fr.ixsario.lib.project.expression.IExpressionParser;
import fr.ixsario.lib.project.expression.exception.ExpressionEvaluationException;
import fr.ixsario.lib.project.resource.MessageManager;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Transformation {

    protected static final String X = "X";
    protected static final String Y = "Y";
    
    protected final String applicationId;
    protected final MessageManager messageManager;
    private final String xExpression;
    private final String yExpression;
    private final String originalXExpression;
    private final String originalYExpression;
    protected final IExpressionParser xExpressionParser;
    protected final IExpressionParser yExpressionParser;
    protected final String xExpressionLabel;
    protected final String yExpressionLabel;
    private final String[] variableNames;
    protected final String name;
    /**
     * Values persist across transforms and are only added or replaced, never removed.
     */
    protected final Map<String, Object> parameters;

    public Transformation(String applicationId, MessageManager messageManager, String name, String xExpression, String yExpression,
            String xExpressionLabel, String yExpressionLabel, IExpressionParser xExpressionParser,
            IExpressionParser yExpressionParser, String... variableNames) {
        this.applicationId = applicationId;
        this.messageManager = messageManager;
        this.name = name;
        this.xExpression = xExpression;
        this.yExpression = yExpression;
        originalXExpression = xExpression;
        originalYExpression = yExpression;
        // Null labels become empty strings, so the label getters never return null.
        this.xExpressionLabel = xExpressionLabel == null ? "" : xExpressionLabel;
        this.yExpressionLabel = yExpressionLabel == null ? "" : yExpressionLabel;
        this.variableNames = variableNames;
        this.xExpressionParser = xExpressionParser;
        this.yExpressionParser = yExpressionParser;
        parameters = new HashMap<String, Object>();
    }

    public double[][] tranformData(double[][] arrayToTransform) {
        double[][] transformedArray = null;
        initParameters();
        try {
            // row 0: x values, row 1: y values, row 2 (optional): y errors
            if ((arrayToTransform != null) && (arrayToTransform.length > 1) && (arrayToTransform[0] != null)
                    && (arrayToTransform[1] != null)) {
                int length = arrayToTransform.length;
                transformedArray = new double[length][];
                // Only indices present in both the x and y rows are transformed, so 5 x values and
                // 3 y values give 3 points. Rows past index 1 are copied whole.
                int minLength = Math.min(arrayToTransform[0].length, arrayToTransform[1].length);
                transformedArray[0] = new double[minLength];
                transformedArray[1] = new double[minLength];
                if (length > 2) {
                    for (int i = 2; i < length; i++) {
                        double[] array = arrayToTransform[i];
                        transformedArray[i] = (array == null ? null : array.clone());
                    }
                }
                // For the error row, the y expression is evaluated with X bound to the point's x
                // and Y rebound to its error value, replacing the cloned entry. Row 2 must
                // therefore be at least minLength long.
                boolean computeErrors = (transformedArray.length > 2) && (transformedArray[2] != null);
                for (int i = 0; i < minLength; i++) {
                    xExpressionParser.addVariable(X, arrayToTransform[0][i]);
                    xExpressionParser.addVariable(Y, arrayToTransform[1][i]);
                    transformedArray[0][i] = xExpressionParser.parseExpression(xExpression);
                    yExpressionParser.addVariable(X, arrayToTransform[0][i]);
                    yExpressionParser.addVariable(Y, arrayToTransform[1][i]);
                    transformedArray[1][i] = yExpressionParser.parseExpression(yExpression);
                    if (computeErrors) {
                        yExpressionParser.addVariable(Y, arrayToTransform[2][i]);
                        transformedArray[2][i] = yExpressionParser.parseExpression(yExpression);
                    }
                }
            }
        } catch (ExpressionEvaluationException e) {
            Logger.getLogger(applicationId).log(Level.SEVERE,
                    String.format(getMessage("ImPro.Data.Transformation.Problem"), name));
        }
        return transformedArray;
    }

    public double[] tranformData(double[] arrayToTransform) {
        double[] transformedArray = null;
        initParameters();
        try {
            // Reads the array as x0, y0, x1, y1 and so on. With an odd length such as 5, pairs at
            // indices 0-1 and 2-3 are transformed and the last entry stays 0.0.
            if ((arrayToTransform != null) && (arrayToTransform.length > 0)) {
                transformedArray = new double[arrayToTransform.length];
                for (int i = 0; i + 1 < arrayToTransform.length; i += 2) {
                    xExpressionParser.addVariable(X, arrayToTransform[i]);
                    xExpressionParser.addVariable(Y, arrayToTransform[i + 1]);
                    yExpressionParser.addVariable(X, arrayToTransform[i]);
                    yExpressionParser.addVariable(Y, arrayToTransform[i + 1]);
                    transformedArray[i] = xExpressionParser.parseExpression(xExpression);
                    transformedArray[i + 1] = yExpressionParser.parseExpression(yExpression);
                }
            }
        } catch (ExpressionEvaluationException e) {
            Logger.getLogger(applicationId).log(Level.SEVERE,
                    String.format(getMessage("ImPro.Data.Transformation.Problem"), name));
        }
        return transformedArray;
    }

    /**
     * Values are passed as text through toString, so a stored 2.5 becomes "2.5". Because X and Y
     * are bound after this for each point, a parameter named X or Y is overridden by the point
     * values.
     */
    private void initParameters() {
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            String parameter = entry.getKey();
            Object value = entry.getValue();
            if ((parameter != null) && (value != null)) {
                xExpressionParser.addVariable(parameter, value.toString());
                yExpressionParser.addVariable(parameter, value.toString());
            }
        }
    }

    /**
     * Falls back to the key itself when no message manager was supplied.
     */
    protected String getMessage(String key) {
        String result = key;
        if (messageManager != null) {
            result = messageManager.getMessage(key);
        }
        return result;
    }

    public String getName() {
        return name;
    }

    public String getXExpression() {
        return originalXExpression;
    }

    public String getYExpression() {
        return originalYExpression;
    }

    /**
     * Depends only on the variable names given at construction, not on whether any values are
     * stored in parameters.
     */
    public boolean hasParameters() {
        return (variableNames != null) && (variableNames.length > 0);
    }

    public String getXExpressionLabel() {
        return xExpressionLabel;
    }

    public String getYExpressionLabel() {
        return yExpressionLabel;
    }

    /**
     * A null name is ignored, and the value is stored boxed as a Double.
     */
    public void setParameterValue(String parameter, double value) {
        if (parameter != null) {
            parameters.put(parameter, value);
        }
    }

    /**
     * Merges into the existing values. Entries with null keys or values are kept here but skipped
     * by initParameters.
     */
    public void setParametersValue(Map<String, Object> parametersValue) {
        if (parametersValue != null) {
            parameters.putAll(parametersValue);
        }
    }

}
