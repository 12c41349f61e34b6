/*
 * Calls the AcaoProgramadaSP service as user 0 for a procedure skeleton, for a dbCall that lacks
 * procName, and for the script language list.
 */
package br.com.meldaria.workflow.programmabletask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.workflow.WorkflowTestSupport;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

public class TarefaProgramadaContextoTest extends WorkflowTestSupport {

	@Test
	public void theProgrammableActionServiceGivesTheSkeletonOfTheNamedProcedureAndTheLanguages() throws Exception {
		// H2 is not Oracle, so it gets the SQL Server skeleton, with the user and the upper-cased name filled in.
		JsonObject stub = ok(0, "AcaoProgramadaSP.getProcedureStub", "{dbCall: \"<dbCall procName='fecha_Pedido'/>\"}");
		// The name fecha_Pedido comes back upper-cased.
		assertEquals("FECHA_PEDIDO", stub.get("procName").getAsString());
		String body = stub.get("stub").getAsString();
		// No "${" placeholder may remain unfilled.
		assertTrue(body, body.startsWith("CREATE PROCEDURE SA.FECHA_PEDIDO (\n") && body.contains("@P_ERRORMESSAGE  VARCHAR(4000) OUTPUT") && !body.contains("${"));

		String error = call(0, "AcaoProgramadaSP.getProcedureStub", "{dbCall: '<dbCall/>'}").error;
		// A dbCall without a procName fails with an error that names the missing attribute.
		assertTrue(error, error.contains("'procName'"));

		// The comparison is on parsed JSON, so key order and quoting style don't matter.
		assertEquals(JsonParser.parseString("{javascript: 'JavaScript', java: 'Groovy'}"), ok(0, "AcaoProgramadaSP.getLinguagensToScript", "{}"));
	}
}
