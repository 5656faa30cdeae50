package fr.ixsario.lib.project.expression.exception;

/**
 * Thrown when an expression can not be parsed or evaluated
 */
public class ExpressionEvaluationException extends Exception {

    private static final long serialVersionUID = -2591338620873049582L;

    public ExpressionEvaluationException(String message, Throwable cause) {
        super(message, cause);
    }

}
