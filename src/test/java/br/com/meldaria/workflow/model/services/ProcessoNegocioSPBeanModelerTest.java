/*
 * Covers the modeler jobs of ProcessoNegocioSP through the runner: importing an uploaded BPMN
 * file, keeping one process of a multi-process file, publishing with stored metadata, deployment
 * and start access, refusing an invalid diagram, and unpublishing. The class setup publishes one
 * diagram, "formulario", with launchers and shares. The publish test reads its stored state, so it
 * relies on that setup having completed. Other tests create their own processes, all owned by
 * OWNER.
 */
package br.com.meldaria.workflow.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.modelcore.runner.ServiceRunner;
import br.com.meldaria.workflow.ModelerTestSupport;
import br.com.meldaria.workflow.model.bpmn.BpmnModelCamunda;
import br.com.meldaria.workflow.model.bpmn.ProcessoNegocio;
import br.com.meldaria.ws.HttpSession;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** The modeler's jobs of ProcessoNegocioSP, each through the runner's path. */
public class ProcessoNegocioSPBeanModelerTest extends ModelerTestSupport {
	/**
	 * Owner of every process created here; it also publishes and unpublishes them.
	 */
	private static final int OWNER = 410;
	/**
	 * Code of the process published in the class setup, read by the publish test.
	 */
	private static BigDecimal formulario;

	/** The "formulario" diagram, published once, with start shares to a user, a group and a team and one share that may not start. */
	@BeforeClass
	public static void publishFormulario() throws Exception {
		user(OWNER, 41);
		user(411, 41);
		user(412, 42);
		user(413, 43);
		user(414, 41);
		// User 413 gains start access only through this team, which is shared below with type "E".
		team(41, 413);
		formattedForm(4101, "FormDadosCompra");
		formulario = newProcess(OWNER, "Formulário", "/bpmn/formulario.bpmn");
		// Two launchers, so each user or group allowed to start is expected to get two grants
		// after publishing.
		launcher("teste.modeler.a." + formulario, formulario);
		launcher("teste.modeler.b." + formulario, formulario);
		// The last flag is the one the publish test treats as start permission: user 414's share
		// sets only the first flag and is expected to get no grants.
		assertNull(share(OWNER, formulario, "U", 411, "N", "N", "S").error);
		assertNull(share(OWNER, formulario, "G", 42, "N", "N", "S").error);
		assertNull(share(OWNER, formulario, "E", 41, "N", "N", "S").error);
		assertNull(share(OWNER, formulario, "U", 414, "S", "N", "N").error);
		// Deletes access rows left for the test launchers, so the grants counted later come only
		// from publishing.
		sql("DELETE FROM TDDPER WHERE IDACESSO LIKE ?", "teste.modeler.%");
		ServiceRunner.Result published = publish(OWNER, formulario, 1);
		assertNull(published.error);
		// A successful publish returns no response body; validation errors would come back in it.
		assertNull(published.response);
	}

	/** A Latin-1 file with two processes and no collaboration is listed, names intact, and one of its processes can be selected. */
	@Test
	public void importXmlListsTheProcessesOfTheUploadedFile() throws Exception {
		File file = File.createTempFile("dois-processos", ".bpmn");
		file.deleteOnExit();
		// The declared encoding is switched and the collaboration removed, and the text is written
		// as ISO-8859-1 bytes. "Férias" therefore reads back intact only if the import honours the
		// declared encoding.
		String latin1 = resource("/bpmn/dois-processos.bpmn").replace("UTF-8", "ISO-8859-1").replaceAll("(?s)<bpmn:collaboration.*</bpmn:collaboration>", "");
		Files.write(file.toPath(), latin1.getBytes(StandardCharsets.ISO_8859_1));
		// The upload sits in the session under the key that importXml receives as "chave".
		HttpSession session = new HttpSession();
		session.setAttribute("arquivoBpmn", ServiceRunner.fileItem(file));

		ServiceRunner.Result result = call(OWNER, "ProcessoNegocioSP.importXml", "{\"param\": {\"chave\": \"arquivoBpmn\"}}", events(), session);

		assertNull(result.error);
		JsonArray processos = result.response.getAsJsonArray("processos");
		assertEquals(2, processos.size());
		assertEquals("Processo_Ferias", processos.get(0).getAsJsonObject().get("idElemento").getAsString());
		assertEquals("Férias", processos.get(0).getAsJsonObject().get("name").getAsString());
		assertEquals("Processo_Reembolso", processos.get(1).getAsJsonObject().get("idElemento").getAsString());
		String xml = processos.get(1).getAsJsonObject().get("xmlBpmn").getAsString();
		assertTrue(xml.contains("valorReembolso"));
		assertFalse("candidates are stripped on import", xml.contains("userCandidate"));
		// The extracted process XML is fed back to updateXmlBpmnProcess, which must accept it and
		// return the process with its name.
		JsonObject processo = ok(OWNER, "ProcessoNegocioSP.updateXmlBpmnProcess", obj("param", obj("xmlBpmn", xml, "idProcess", "Processo_Reembolso")).toString()).getAsJsonObject("processo");
		assertEquals("Reembolso", processo.get("name").getAsString());

		// Same session with an unknown key: the service reports a user message instead of failing.
		ServiceRunner.Result semArquivo = call(OWNER, "ProcessoNegocioSP.importXml", "{\"param\": {\"chave\": \"outraChave\"}}", events(), session);
		assertEquals("Arquivo não encontrado. Envie o arquivo novamente.", semArquivo.error);
	}

	/** Each process of a collaboration takes the documentation of its own pool. */
	@Test
	public void eachProcessTakesItsOwnPoolsDocumentation() throws Exception {
		// Turns each participant's self-closing tag into one holding its own documentation, so the
		// two pools carry different text.
		String xml = resource("/bpmn/dois-processos.bpmn")
				.replace("processRef=\"Processo_Ferias\"/>", "processRef=\"Processo_Ferias\"><bpmn:documentation>Pool de férias</bpmn:documentation></bpmn:participant>")
				.replace("processRef=\"Processo_Reembolso\"/>", "processRef=\"Processo_Reembolso\"><bpmn:documentation>Pool de reembolso</bpmn:documentation></bpmn:participant>");
		Map<String, String> documentacao = new HashMap<>();
		// Parses the metadata directly, without the runner; the two extra arguments are passed as
		// null.
		for (ProcessoNegocio processo : new BpmnModelCamunda().getProcessesMetadata(xml, null, null)) {
			documentacao.put(processo.getIdElemento(), processo.getDocumentacao());
		}
		assertEquals("Pool de férias", documentacao.get("Processo_Ferias"));
		assertEquals("Pool de reembolso", documentacao.get("Processo_Reembolso"));
	}

	/** The chosen process of a two-process file with diagram interchange is left alone, shapes included, and deploys. */
	@Test
	public void updateXmlBpmnProcessKeepsOnlyTheChosenProcess() throws Exception {
		JsonObject processo = ok(OWNER, "ProcessoNegocioSP.updateXmlBpmnProcess",
				obj("param", obj("xmlBpmn", resource("/bpmn/dois-processos-di.bpmn"), "idProcess", "Processo_Reembolso")).toString()).getAsJsonObject("processo");

		assertEquals("Processo_Reembolso", processo.get("idElemento").getAsString());
		assertEquals("Reembolso", processo.get("name").getAsString());
		String xml = processo.get("xmlBpmn").getAsString();
		assertFalse(xml.contains("id=\"Processo_Ferias\""));
		assertFalse("the other process's elements, shapes and edges go too", xml.contains("\"Ferias_"));
		assertTrue(xml.contains("Reembolso_Fluxo2_di"));

		// Saving and publishing the trimmed XML shows that it is still a valid, deployable
		// diagram.
		BigDecimal codPrn = newProcessFromXml(xml);
		assertNull(publish(OWNER, codPrn, 1).response);
		assertTrue(deployed(codPrn, 1));
	}

	@Test
	public void publishProcessStoresTheMetadataDeploysAndGrantsStartAccess() throws Exception {
		assertEquals("S", value("SELECT ATIVO FROM TWFPRN WHERE CODPRN = ? AND VERSAO = 1", formulario));
		assertNotNull(value("SELECT DHPUBLICACAO FROM TWFPRN WHERE CODPRN = ? AND VERSAO = 1", formulario));
		// Elements, properties, variables and forms are tied to this process by joining on
		// TWFELE.NUELE.
		assertEquals(2, count("SELECT COUNT(*) FROM TWFELE WHERE CODPRN = ? AND VERSAO = 1", formulario));
		assertEquals("S", value("SELECT PRE.VALOR FROM TWFPRE PRE JOIN TWFELE ELE ON ELE.NUELE = PRE.NUELE WHERE ELE.CODPRN = ? AND ELE.IDELEMENTO = 'Tarefa_Preencher' AND PRE.NOME = 'appointment'", formulario));
		assertEquals(6, count("SELECT COUNT(*) FROM TWFVAR VAR JOIN TWFELE ELE ON ELE.NUELE = VAR.NUELE WHERE ELE.CODPRN = ?", formulario));
		assertEquals("Usuario", value("SELECT CAST(PRV.VALOR AS VARCHAR) FROM TWFPRV PRV JOIN TWFVAR VAR ON VAR.NUVAR = PRV.NUVAR JOIN TWFELE ELE ON ELE.NUELE = VAR.NUELE WHERE ELE.CODPRN = ? AND VAR.NOME = 'responsavel' AND PRV.NOME = 'nomeInstancia'", formulario));
		assertEquals("FormDadosCompra", value("SELECT FRM.NOMEINSTANCIA FROM TWFFORM FRM JOIN TWFELE ELE ON ELE.NUELE = FRM.NUELE WHERE ELE.CODPRN = ? AND FRM.TIPO = 'F'", formulario));

		assertTrue(deployed(formulario, 1));
		// The deployed resource is named processo_<codPrn>.bpmn; its text must hold both workflow
		// listeners added on publish.
		String deployedXml = (String) value("SELECT UTF8TOSTRING(BYTES_) FROM CMD_ACT_GE_BYTEARRAY WHERE NAME_ = ?", "processo_" + formulario + ".bpmn");
		assertTrue(deployedXml.contains("listener.ProcessWorkflowListener"));
		assertTrue(deployedXml.contains("listener.UserTaskWorkflowListener"));

		// Two grants mean one per launcher. The user code is passed second and the group code
		// third, with 0 for the one not used.
		assertEquals(2, grants("teste.modeler.", 411, 0));
		assertEquals(2, grants("teste.modeler.", 0, 42));
		assertEquals("team member", 2, grants("teste.modeler.", 413, 0));
		assertEquals("share without PERMITEINICIAR", 0, grants("teste.modeler.", 414, 0));
	}

	@Test
	public void publishProcessReturnsTheValidationErrorsAndStoresNothing() throws Exception {
		BigDecimal codPrn = newProcess(OWNER, "Inválido", "/bpmn/invalido.bpmn");

		ServiceRunner.Result result = publish(OWNER, codPrn, 1);

		// A validation failure is not a service error; it comes back in the response.
		assertNull(result.error);
		JsonArray errors = result.response.getAsJsonArray("validationErrors");
		assertEquals(1, errors.size());
		assertEquals("A tarefa Tarefa_SemCandidato não tem usuário candidato.", errors.get(0).getAsJsonObject().get("message").getAsString());
		// Nothing is stored or deployed, and the process stays inactive.
		assertEquals(0, count("SELECT COUNT(*) FROM TWFELE WHERE CODPRN = ?", codPrn));
		assertFalse(deployed(codPrn, 1));
		assertEquals("N", value("SELECT ATIVO FROM TWFPRN WHERE CODPRN = ?", codPrn));
	}

	/** Unpublishing removes a never-started version's metadata and deployment, keeps a started one's; both end inactive and without menu access. */
	@Test
	public void unpublishProcessRemovesWhatNoInstanceNeeds() throws Exception {
		// Two processes from the same diagram, published the same way; only the second will be
		// started.
		BigDecimal nunca = newProcess(OWNER, "Nunca iniciado", "/bpmn/compra.bpmn");
		BigDecimal iniciado = newProcess(OWNER, "Iniciado", "/bpmn/compra.bpmn");
		for (BigDecimal codPrn : new BigDecimal[] {nunca, iniciado}) {
			launcher("teste.unpublish." + codPrn, codPrn);
			assertNull(share(OWNER, codPrn, "U", 411, "N", "N", "S").error);
			assertNull(publish(OWNER, codPrn, 1).response);
		}
		// An instance exists only for the started process, and that is what unpublishing checks.
		start(OWNER, iniciado);

		for (BigDecimal codPrn : new BigDecimal[] {nunca, iniciado}) {
			assertEquals(1, grants("teste.unpublish." + codPrn, 411, 0));
			// Each unpublish must report success, leave the process inactive and take the menu
			// grants away.
			assertTrue(ok(OWNER, "ProcessoNegocioSP.unpublishProcess", obj("param", obj("codPrn", codPrn, "versao", 1)).toString()).get("status").getAsBoolean());
			assertEquals("N", value("SELECT ATIVO FROM TWFPRN WHERE CODPRN = ?", codPrn));
			assertEquals(0, grants("teste.unpublish." + codPrn, 411, 0));
		}
		assertFalse(deployed(nunca, 1));
		assertEquals(0, count("SELECT COUNT(*) FROM TWFELE WHERE CODPRN = ?", nunca));
		assertTrue(deployed(iniciado, 1));
		// The started version keeps its five stored elements and its deployment, which its
		// instance still needs.
		assertEquals(5, count("SELECT COUNT(*) FROM TWFELE WHERE CODPRN = ?", iniciado));
	}

	/**
	 * Creates a ProcessoNegocio row through the generic dataset save, then finds the index of
	 * CODPRN among the returned fields to read it from the first result row. If CODPRN were
	 * missing, the loop would run past the array and fail.
	 */
	private static BigDecimal newProcessFromXml(String xml) throws Exception {
		JsonObject saved = ok(OWNER, "DatasetSP.save", obj("entityName", "ProcessoNegocio",
				"records", arr(obj("values", obj("NOME", "Reembolso", "XMLBPMN", xml)))).toString());
		int index = 0;
		JsonArray fields = saved.getAsJsonArray("fields");
		while (!"CODPRN".equals(fields.get(index).getAsString())) {
			index++;
		}
		return saved.getAsJsonArray("result").get(0).getAsJsonArray().get(index).getAsBigDecimal();
	}
}
