/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;

public class EntityFacadeFactory {
    public static EntityFacade getDWFFacade() {
        throw new UnsupportedOperationException();
    }
    public static EntityFacade getCoreFacade() {
        throw new UnsupportedOperationException();
    }
}
