/*
 * Checks rewriting through the parser, with numeric, string and exponent-valued variables and a
 * function name. Also checks that a removed variable makes evaluation fail.
 */
package fr.ixsario.lib.project.expression.jeval;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import fr.ixsario.lib.project.expression.exception.ExpressionEvaluationException;

public class JEvalExpressionParserTest {

    @Test
    public void evaluatesPlainVariableNamesAndFunctions() throws Exception {
        JEvalExpressionParser parser = new JEvalExpressionParser();
        parser.addVariable("X", 3.0);
        parser.addVariable("a", "2.5");
        // Xa shares the prefix of X, so it tests whole-word matching. Its value 1.0E-5 also tests
        // the plain-decimal conversion.
        parser.addVariable("Xa", 1.0E-5);
        assertEquals(2.5 * 3 + Math.sqrt(9) + 1e-5, parser.parseExpression("a*X+sqrt(X*X)+Xa"), 1e-12);
    }

    @Test(expected = ExpressionEvaluationException.class)
    public void unknownVariableFails() throws Exception {
        JEvalExpressionParser parser = new JEvalExpressionParser();
        parser.addVariable("X", 1);
        parser.removeVariable("X");
        parser.parseExpression("X+1");
    }
}
