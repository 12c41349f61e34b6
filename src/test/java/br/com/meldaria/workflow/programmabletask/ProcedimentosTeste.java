package br.com.meldaria.workflow.programmabletask;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * Procedures of the service-task tests, as H2 routines: CREATE ALIAS NAME FOR
 * 'br.com.meldaria.workflow.programmabletask.ProcedimentosTeste.method'. Each is called with the
 * execution id, the task id and ID_INSTANCIA_PROCESSO and returns ERRORMESSAGE.
 */
public class ProcedimentosTeste {

	/** Writes what it was called with in AD_LOG and succeeds. */
	public static String registra(Connection c, String execId, String taskId, BigDecimal idInstancia) throws Exception {
		// Each call takes MAX(ID)+1, so the log IDs run 1, 2, 3… in call order.
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO AD_LOG (ID, ORIGEM, TEXTO, IDINST) SELECT COALESCE(MAX(ID), 0) + 1, ?, ?, ? FROM AD_LOG")) {
			ps.setString(1, "proc");
			ps.setString(2, taskId + "|" + execId);
			ps.setBigDecimal(3, idInstancia);
			ps.executeUpdate();
		}
		// A null ERRORMESSAGE means the procedure succeeded.
		return null;
	}

	/** Writes in AD_LOG, then reports an error. */
	public static String recusa(Connection c, String execId, String taskId, BigDecimal idInstancia) throws Exception {
		// Logs before failing, so a test can see that the routine ran even when the task fails.
		registra(c, execId, taskId, idInstancia);
		return "Saldo insuficiente para " + taskId;
	}
}
