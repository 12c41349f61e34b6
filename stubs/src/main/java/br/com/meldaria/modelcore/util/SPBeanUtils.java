/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.ws.ServiceContext;

public class SPBeanUtils {
    public static void setupContext(ServiceContext p0) {
        throw new UnsupportedOperationException();
    }
}
