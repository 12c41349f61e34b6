/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.menu;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import java.util.List;
import java.util.Map;

public class ConfiguracaoMenuUtil {
    public static String ACESSO_TOTAL_SEM_REPASSE;
    public static List<Map<String,Object>> getLancadores(String p0, String p1, EntityFacade p2, JdbcWrapper p3) {
        throw new UnsupportedOperationException();
    }
}
