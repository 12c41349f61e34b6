/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.actionbutton;

import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.jape.sql.EasySQL;

public class ServerSideAction {

    public static class QueryExecutorImpl implements QueryExecutor {
        public QueryExecutorImpl(EasySQL p0) {}
    }
}
