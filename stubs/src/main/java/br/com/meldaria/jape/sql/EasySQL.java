/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.dao.JdbcWrapper;

public class EasySQL {
    public EasySQL(JdbcWrapper p0) {}
    public void setMaxRows(int p0) {
        throw new UnsupportedOperationException();
    }
}
