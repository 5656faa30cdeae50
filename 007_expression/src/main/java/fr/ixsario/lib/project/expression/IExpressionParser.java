package fr.ixsario.lib.project.expression;

import fr.ixsario.lib.project.expression.exception.ExpressionEvaluationException;

/**
 * A service for the parsing of mathematical expressions
 */
public interface IExpressionParser {

    /**
     * Adds a variable
     * 
     * @param variableName The variable name
     * @param value The variable value
     */
    void addVariable(String variableName, Object value);

    /**
     * Returns a variable value
     * 
     * @param variableName The variable name
     * @return An {@link Object}
     */
    Object getVariableValue(String variableName);

    /**
     * Removes a variable
     * 
     * @param variableName The variable name
     */
    void removeVariable(String variableName);

    /**
     * Parses an expression
     * 
     * @param expression The expression to be parsed
     * @return A <code>double</code> value
     * @throws ExpressionEvaluationException If a problem occurred while parsing
     *             the expression
     */
    double parseExpression(String expression) throws ExpressionEvaluationException;

    /**
     * Cleans variables and previous expression.
     */
    void clean();

}
