/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.util;

import java.util.HashMap;
import java.util.Map;

/** Properties of the current thread's unit of work, outside any ORM session. */
public class JapeSessionContext {
    private static final ThreadLocal<Map<String, Object>> PROPERTIES = ThreadLocal.withInitial(HashMap::new);

    public static Object getProperty(String name) {
        return PROPERTIES.get().get(name);
    }

    public static void putProperty(String name, Object value) {
        PROPERTIES.get().put(name, value);
    }

    /** Drops every property of the current thread (the runner calls it after each service). */
    public static void clear() {
        PROPERTIES.remove();
    }
}
