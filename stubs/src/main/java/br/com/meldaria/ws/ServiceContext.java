/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.ws;

import com.google.gson.JsonObject;
import org.jdom.Element;

public class ServiceContext {
    public static ServiceContext getCurrent() {
        throw new UnsupportedOperationException();
    }
    public JsonObject getJsonRequestBody() {
        throw new UnsupportedOperationException();
    }
    public void setJsonResponse(JsonObject p0) {
        throw new UnsupportedOperationException();
    }
    public String getServiceName() {
        throw new UnsupportedOperationException();
    }
    public boolean clientEventIsRegistered(String p0) {
        throw new UnsupportedOperationException();
    }
    public void addClientEvent(String p0, Element p1) {
        throw new UnsupportedOperationException();
    }
    public HttpServletRequest getHttpRequest() {
        throw new UnsupportedOperationException();
    }
    public Object getRequestSessionAttribute(String p0) {
        throw new UnsupportedOperationException();
    }
    public void removeRequestSessionAttribute(String p0) {
        throw new UnsupportedOperationException();
    }
}
