/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.comercial.processors;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a TextPlainProcessor text can use: the variables and the functions, which are the public
 * methods of the registered objects (called on that object) and the public static methods of the
 * registered classes, found by name and number of arguments.
 */
public class EnvironmentProcessor {
    private final Map<String, Object> variables = new HashMap<>();
    private final List<Function> functions = new ArrayList<>();
    private boolean useOnlyKnowedFunctions;

    public EnvironmentProcessor() {}

    /**
     * true: a call may only name a registered function. false: a name that no registered function
     * has is also tried as a public method of the first argument (not one of Object's, such as
     * getClass), called with the other arguments.
     */
    public void setUseOnlyKnowedFunctions(boolean onlyKnown) {
        this.useOnlyKnowedFunctions = onlyKnown;
    }

    public void addStaticFunctions(Class<?> type) {
        for (Method m : type.getMethods()) {
            if (Modifier.isStatic(m.getModifiers())) {
                functions.add(new Function(null, m));
            }
        }
    }

    public void addInstanceFunctions(Object target) {
        for (Method m : target.getClass().getMethods()) {
            if (!Modifier.isStatic(m.getModifiers()) && m.getDeclaringClass() != Object.class) {
                functions.add(new Function(target, m));
            }
        }
    }

    public void putVariables(Map<String, Object> values) {
        variables.putAll(values);
    }

    boolean isUseOnlyKnowedFunctions() {
        return useOnlyKnowedFunctions;
    }

    boolean hasVariable(String name) {
        return variables.containsKey(name);
    }

    Object getVariable(String name) {
        return variables.get(name);
    }

    /** The registered functions with that name and number of parameters, in the order they were added. */
    List<Function> findFunctions(String name, int argCount) {
        List<Function> found = new ArrayList<>();
        for (Function f : functions) {
            if (f.method.getName().equals(name) && f.method.getParameterCount() == argCount) {
                found.add(f);
            }
        }
        return found;
    }

    /** A method and the object it is called on (null for a static method). */
    static final class Function {
        final Object target;
        final Method method;

        Function(Object target, Method method) {
            this.target = target;
            this.method = method;
        }
    }
}
