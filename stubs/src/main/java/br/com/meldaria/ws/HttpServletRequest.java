/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.ws;

/** The HTTP request of a service call, as far as the project reaches it: its session. */
public class HttpServletRequest {
    private final HttpSession session;

    public HttpServletRequest(HttpSession session) {
        this.session = session;
    }

    public HttpSession getSession() {
        return session;
    }
}
