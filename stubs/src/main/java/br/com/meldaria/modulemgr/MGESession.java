/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modulemgr;

import br.com.meldaria.ws.HttpSession;

/** The module manager's sessions; here every module shares the caller's own session. */
public class MGESession {
    public static HttpSession getSessaoPai(HttpSession session) {
        return session;
    }
}
