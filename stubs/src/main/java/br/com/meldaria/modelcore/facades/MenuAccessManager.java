/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.dao.JdbcWrapper;
import java.math.BigDecimal;

/** Told by the platform when a user is granted access to a menu resource. */
public interface MenuAccessManager {
    void grant(JdbcWrapper jdbc, BigDecimal codUsu, String resourceID, String atributo) throws Exception;
}
