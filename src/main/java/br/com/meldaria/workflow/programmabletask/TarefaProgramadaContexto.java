/*
 * Supplies the database and scripting details a scheduled action needs. It renders a procedure
 * stub from an SQL template chosen by database dialect and names TarefaJava as the interface to
 * search. It also maps script language keys to engine names and reads the procedure name from the
 * call element.
 */
package br.com.meldaria.workflow.programmabletask;

import br.com.meldaria.extensions.flow.TarefaJava;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.helper.acaoprogramada.ContextoAcaoProgramada;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * Contexto para tratar função e procedure de banco
 */
public class TarefaProgramadaContexto implements ContextoAcaoProgramada {

    public String getProcedureStub(EntityFacade dwfFacade, String procName, Element actElem) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            // The session comes from the facade and is closed in the finally block, even when
            // loading the template or filling its placeholders fails.
            jdbc = dwfFacade.getJdbcWrapper();

            // Dialect 0 selects the Oracle template; any other dialect loads the MSSQL one.
            boolean isOracle = jdbc.getDialect() == 0;
            StringBuffer buf = NativeSql.getStringBufferSQLFromResource(TarefaProgramadaContexto.class, isOracle ? "PROCEDURE_BODY_ORCL.sql" : "PROCEDURE_BODY_MSSQL.sql");
            // The template's placeholders are filled in place, first with the data source's
            // database user name and then with procName.
            StringUtils.replaceString("${DB.USERNAME}", jdbc.getDsDescriptor().getDatabaseUserName(), buf);
            StringUtils.replaceString("${NOMEPROC}", procName, buf);

            return buf.toString();
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    @Override
	public Class<?> getInterfaceToSearch() throws Exception {
        return TarefaJava.class;
    }

	public Map<String, String> getLinguagensToScript() throws Exception {
        Map<String, String> linguagens = new HashMap<>();
        // Scripts keyed "java" are run as Groovy; a new map is built on each call.
        linguagens.put("javascript", "JavaScript");
        linguagens.put("java", "Groovy");
        return linguagens;
    }

	public String getProcName(Element dbCall, EntityFacade dwfFacade) throws Exception {
        // The name is upper-cased, so a procName of "calcTotal" yields "CALCTOTAL".
        return XMLUtils.getRequiredAttributeAsString(dbCall, "procName").toUpperCase();
    }

}
