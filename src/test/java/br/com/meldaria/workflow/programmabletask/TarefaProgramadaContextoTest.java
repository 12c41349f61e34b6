package br.com.meldaria.workflow.programmabletask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.workflow.WorkflowTestSupport;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;
import org.junit.Test;

public class TarefaProgramadaContextoTest extends WorkflowTestSupport {

	@Test
	public void procedureStubIsTheSkeletonOfTheDialectWithUserAndNameFilledIn() throws Exception {
		// H2 is not Oracle, so it gets the SQL Server skeleton.
		String stub = new TarefaProgramadaContexto().getProcedureStub(EntityFacadeFactory.getDWFFacade(), "J7_APROVA", null);

		assertTrue(stub, stub.startsWith("CREATE PROCEDURE SA.J7_APROVA (\n"));
		assertTrue(stub, stub.contains("@P_IDSESSAO") && stub.contains("@P_IDTAREFA") && stub.contains("@P_ERRORMESSAGE  VARCHAR(4000) OUTPUT")
				&& stub.contains("ID_INSTANCIA_PROCESSO"));
		assertFalse(stub, stub.contains("${"));
	}

	@Test
	public void procNameIsUpperCasedAndRequiredAndTheLanguagesAreJavascriptAndGroovy() throws Exception {
		TarefaProgramadaContexto contexto = new TarefaProgramadaContexto();
		assertEquals("J7_APROVA", contexto.getProcName(new Element("dbCall").setAttribute("procName", "j7_Aprova"), null));
		try {
			contexto.getProcName(new Element("dbCall"), null);
			fail("procName is required");
		} catch (Exception expected) {
			// no procedure without a name
		}
		Map<String, String> linguagens = new HashMap<>();
		linguagens.put("javascript", "JavaScript");
		linguagens.put("java", "Groovy");
		assertEquals(linguagens, contexto.getLinguagensToScript());
	}
}
