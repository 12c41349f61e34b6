/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.ws;

import com.google.gson.JsonObject;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import org.jdom.Element;

/**
 * One service call: the JSON request and response, the client events the caller is able to
 * answer and those the service raised, and the caller's HTTP session.
 */
public class ServiceContext {
    private static final ThreadLocal<ServiceContext> CURRENT = new ThreadLocal<>();

    private final String serviceName;
    private final JsonObject jsonRequestBody;
    private final Collection<String> registeredEvents;
    private final HttpServletRequest httpRequest;
    private final Map<String, Element> clientEvents = new LinkedHashMap<>();
    private JsonObject jsonResponse;

    public ServiceContext(String serviceName, JsonObject jsonRequestBody, Collection<String> registeredEvents, HttpSession session) {
        this.serviceName = serviceName;
        this.jsonRequestBody = jsonRequestBody;
        this.registeredEvents = registeredEvents;
        this.httpRequest = new HttpServletRequest(session);
    }

    public static ServiceContext getCurrent() {
        return CURRENT.get();
    }

    /** Makes this the context of the current thread's call (null ends it). */
    public static void setCurrent(ServiceContext ctx) {
        CURRENT.set(ctx);
    }

    public JsonObject getJsonRequestBody() {
        return jsonRequestBody;
    }

    public void setJsonResponse(JsonObject jsonResponse) {
        this.jsonResponse = jsonResponse;
    }

    public JsonObject getJsonResponse() {
        return jsonResponse;
    }

    public String getServiceName() {
        return serviceName;
    }

    public boolean clientEventIsRegistered(String event) {
        return registeredEvents.contains(event);
    }

    public void addClientEvent(String event, Element payload) {
        clientEvents.put(event, payload);
    }

    public Map<String, Element> getClientEvents() {
        return clientEvents;
    }

    public HttpServletRequest getHttpRequest() {
        return httpRequest;
    }

    public Object getRequestSessionAttribute(String name) {
        return httpRequest.getSession().getAttribute(name);
    }

    public void removeRequestSessionAttribute(String name) {
        httpRequest.getSession().removeAttribute(name);
    }
}
