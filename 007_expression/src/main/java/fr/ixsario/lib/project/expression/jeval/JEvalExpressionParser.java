/*
 * Evaluates arithmetic text on the JEval library, with variables named plainly as in a*X+b.
 * Variables are kept in insertion order and are fed to a new Evaluator on each parseExpression
 * call, their values first turned into plain decimal text. Each whole identifier that is a known
 * variable is rewritten as #{name}. Other identifiers, such as sqrt, are left for JEval. Any JEval
 * failure comes back as an ExpressionEvaluationException.
 */
package fr.ixsario.lib.project.expression.jeval;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fr.ixsario.lib.project.expression.IExpressionParser;
import fr.ixsario.lib.project.expression.exception.ExpressionEvaluationException;
import net.sourceforge.jeval.EvaluationException;
import net.sourceforge.jeval.Evaluator;

/**
 * An {@link IExpressionParser} on JEval. Expressions name their variables plainly (<code>a*X+b</code>):
 * each known variable name is turned into JEval's <code>#{name}</code> form before evaluation.
 */
public class JEvalExpressionParser implements IExpressionParser {

    /**
     * Finds whole identifiers, so in a*X+Xa the token Xa is one match and its leading X is never
     * rewritten on its own.
     */
    private static final Pattern WORD = Pattern.compile("[A-Za-z_][A-Za-z_0-9]*");

    /**
     * Adding a name that is already present replaces its value and keeps its first position.
     */
    private final Map<String, Object> variables = new LinkedHashMap<String, Object>();

    @Override
    public void addVariable(String variableName, Object value) {
        variables.put(variableName, value);
    }

    @Override
    public Object getVariableValue(String variableName) {
        return variables.get(variableName);
    }

    @Override
    public void removeVariable(String variableName) {
        variables.remove(variableName);
    }

    @Override
    public double parseExpression(String expression) throws ExpressionEvaluationException {
        // A new Evaluator on each call keeps variables removed since an earlier call from being
        // seen.
        Evaluator evaluator = new Evaluator();
        for (Map.Entry<String, Object> entry : variables.entrySet()) {
            evaluator.putVariable(entry.getKey(), toJEvalValue(entry.getValue()));
        }
        StringBuffer jevalExpression = new StringBuffer();
        Matcher matcher = WORD.matcher(expression == null ? "" : expression);
        while (matcher.find()) {
            String word = matcher.group();
            // Without quoteReplacement, any $ or \ in the replacement would be read as group
            // syntax.
            matcher.appendReplacement(jevalExpression,
                    Matcher.quoteReplacement(variables.containsKey(word) ? "#{" + word + "}" : word));
        }
        matcher.appendTail(jevalExpression);
        try {
            return evaluator.getNumberResult(jevalExpression.toString());
        } catch (EvaluationException | RuntimeException e) {
            throw new ExpressionEvaluationException("Can't evaluate expression: " + expression, e);
        }
    }

    /**
     * JEval reads no exponent notation: a number such as 1.0E-5 is given as plain decimal text.
     */
    protected static String toJEvalValue(Object value) {
        String text = String.valueOf(value);
        try {
            // For example, Double 1.0E-5 gives the text "1.0E-5", which becomes "0.000010". Text
            // that is not a number, such as a name, is returned unchanged.
            return new BigDecimal(text.trim()).toPlainString();
        } catch (NumberFormatException e) {
            return text;
        }
    }

    @Override
    public void clean() {
        variables.clear();
    }

}
