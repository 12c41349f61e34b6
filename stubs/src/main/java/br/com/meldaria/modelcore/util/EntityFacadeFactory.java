/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;

/** The entity layer, for the module's entities (DWF) and the platform's core ones; both see the whole dictionary. */
public class EntityFacadeFactory {
    private static final EntityFacade DWF = new EntityFacade();
    private static final EntityFacade CORE = new EntityFacade();

    public static EntityFacade getDWFFacade() {
        return DWF;
    }

    public static EntityFacade getCoreFacade() {
        return CORE;
    }
}
