/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.custommodule;

import br.com.meldaria.jape.EntityFacade;
import java.math.BigDecimal;
import java.util.Collection;

public class CustomModuleLoader {
    public static Collection<Class<?>> getAllImplementorsForModule(EntityFacade p0, BigDecimal p1, Class<?> p2) {
        throw new UnsupportedOperationException();
    }
    public static Class<?> getClass(EntityFacade p0, BigDecimal p1, String p2) {
        throw new UnsupportedOperationException();
    }
}
