/*
 * Lazily created single instance owning one JEXL engine set to strict and non-safe, so undefined
 * names and null navigation raise errors instead of yielding null; its permissions are built from
 * MathEvaluatorArithmetics.
 */
package app.core.utilities;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.introspection.JexlPermissions;

public class JexlEvaluator {
    private static JexlEvaluator instance;
    private JexlEngine engine = null;

    private JexlEvaluator() {
        JexlPermissions.ClassPermissions classPermissions = new JexlPermissions.ClassPermissions(MathEvaluatorArithmetics.class);
        JexlBuilder builder = new JexlBuilder();
        builder.safe(false);
        builder.strict(true);
        builder.permissions(classPermissions);
        engine = builder.create();
    }

    public static JexlEvaluator getInstance() {
        if (instance == null) {
            synchronized (JexlEvaluator.class) {
                if (instance == null) {
                    instance = new JexlEvaluator();
                }
            }
        }
        return instance;
    }

    /**
     * Each call parses the script again and evaluates it against a fresh EvalContext; JEXL
     * exceptions reach the caller.
     */
    public Object evaluate(String script) {
        EvalContext context = new EvalContext();
        JexlExpression expression = engine.createExpression(script);
        return expression.evaluate(context);
    }
}
