/*
 * Read-only JEXL context in which scripts see only tp, bound to the MathEvaluatorArithmetics
 * class, from one static map shared by all instances; unknown names give null and has false, and
 * set drops every assignment.
 */
package app.core.utilities;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.jexl3.JexlContext;

public class EvalContext implements JexlContext {
    private static final Map<String, Object> variables = new HashMap<>();
    static {
        variables.put("tp", MathEvaluatorArithmetics.class);
    }

    @Override
    public Object get(String name) {
        Object object = variables.get(name);
        if (object != null) {
            return object;
        }
        return null;
    }

    @Override
    public boolean has(String name) {
        Object object = variables.get(name);
        if (object != null) {
            return true;
        }
        return false;
    }
    @Override
    public void set(String name, Object value) {}
}
