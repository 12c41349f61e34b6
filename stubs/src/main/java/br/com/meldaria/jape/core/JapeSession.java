/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.core;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * The ORM session of the current thread: sessions nest, and the properties put in one are seen
 * by the sessions opened inside it and dropped when it closes.
 */
public class JapeSession {
    private static final ThreadLocal<Deque<SessionHandle>> SESSIONS = ThreadLocal.withInitial(ArrayDeque::new);

    public static SessionHandle open() {
        Deque<SessionHandle> stack = SESSIONS.get();
        SessionHandle handle = new SessionHandle(stack.isEmpty() ? new HashMap<>() : new HashMap<>(stack.peek().properties));
        stack.push(handle);
        return handle;
    }

    public static void close(SessionHandle handle) {
        if (handle != null) {
            SESSIONS.get().remove(handle);
        }
    }

    public static Object getProperty(String name) {
        SessionHandle top = SESSIONS.get().peek();
        return top == null ? null : top.properties.get(name);
    }

    public static BigDecimal getPropertyAsBigDecimal(String name) {
        Object value = getProperty(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    public static String getPropertyAsString(String name) {
        Object value = getProperty(name);
        return value == null ? null : value.toString();
    }

    public static boolean getPropertyAsBoolean(String name, boolean defaultValue) {
        Object value = getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value.toString();
        return "S".equalsIgnoreCase(text) || "true".equalsIgnoreCase(text);
    }

    /** Sets the property in the current session, opening one for the thread when none is open. */
    public static void putProperty(String name, Object value) {
        Deque<SessionHandle> stack = SESSIONS.get();
        if (stack.isEmpty()) {
            open();
        }
        stack.peek().properties.put(name, value);
    }

    public static class SessionHandle {
        private final Map<String, Object> properties;

        SessionHandle(Map<String, Object> properties) {
            this.properties = properties;
        }
    }
}
