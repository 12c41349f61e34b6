/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.ws.ServiceContext;

/** Set-up the platform does for a service handler before it runs. */
public class SPBeanUtils {
    /** Makes the call's context the current one of the thread, as ServiceContext.getCurrent() reads it. */
    public static void setupContext(ServiceContext ctx) {
        ServiceContext.setCurrent(ctx);
    }
}
