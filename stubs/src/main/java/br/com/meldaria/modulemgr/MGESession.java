/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modulemgr;

import br.com.meldaria.ws.HttpSession;

public class MGESession {
    public static HttpSession getSessaoPai(HttpSession p0) {
        throw new UnsupportedOperationException();
    }
}
