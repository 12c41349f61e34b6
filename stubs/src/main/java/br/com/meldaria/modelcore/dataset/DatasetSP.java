/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.dataset;

import br.com.meldaria.ws.ServiceContext;

/**
 * The platform's generic record service (loadRecords, loadRecord, save, removeRecord) for any
 * entity: a registered worker that accepts the request handles it, otherwise the entity layer.
 */
public class DatasetSP {
    public static void execute(String method, ServiceContext ctx) throws Exception {
        throw new UnsupportedOperationException("DatasetSP." + method);
    }
}
