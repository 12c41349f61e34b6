/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.metadata;

import br.com.meldaria.jape.dao.JdbcWrapper;

public class DBObjectImporter {
    public static boolean procedureExists(String p0, JdbcWrapper p1) {
        throw new UnsupportedOperationException();
    }
}
