/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.ws;

import java.util.HashMap;
import java.util.Map;

/** The HTTP session of the caller: attributes by name, such as uploaded files. */
public class HttpSession {
    private final Map<String, Object> attributes = new HashMap<>();

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }
}
