/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.dataset;

import br.com.meldaria.ws.ServiceContext;

public interface DatasetSPWorker {
    boolean acceptService(ServiceContext p0) throws Exception;
    void processRequest(ServiceContext p0) throws Exception;
}
