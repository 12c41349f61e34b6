/*
 * Drives the process record service from start to finish and checks the version rules it enforces.
 * A started version is cloned into the next version instead of being changed in place. A deployed
 * but unstarted version is unpublished before it changes. Only the owner or an editing share may
 * edit, and a copy carries the shares and the candidate users. Each test makes its own process
 * with newProcess, changes it through editProcess, publish, share or the generic DatasetSP calls,
 * then reads TWFPRN, TWFELE, TWFCPN and TWFUCP with plain SQL. The users are registered once for
 * the whole class and shared by every test.
 */
package br.com.meldaria.workflow.dwfdata.listeners.twf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.modelcore.runner.ServiceRunner;
import br.com.meldaria.workflow.ModelerTestSupport;

import com.google.gson.JsonObject;

import java.math.BigDecimal;

import org.junit.BeforeClass;
import org.junit.Test;

/** The version rules of a process record, edited, deleted and copied through the record service. */
public class ProcessoNegocioListenerVersaoTest extends ModelerTestSupport {
	/**
	 * User codes registered once in users(). Each test uses them either as the acting user or as
	 * the target of a share.
	 */
	private static final int OWNER = 420;
	private static final int EDITOR = 421;
	private static final int STRANGER = 422;
	private static final int GROUP_EDITOR = 423;
	private static final int TEAM_EDITOR = 424;
	/**
	 * Event keys the service raises to ask the client a question before it creates a new version
	 * or unpublishes one. Passing a key to editProcess declares that the client can answer.
	 * Without the key, the call fails instead of asking.
	 */
	private static final String NOVA_VERSAO = "br.com.meldaria.workflow.necessita.nova.versao";
	private static final String DESPUBLICAR = "br.com.meldaria.workflow.necessita.despublicar.versao";
	/**
	 * The error given when a version that is no longer the last is edited.
	 */
	private static final String SOMENTE_ULTIMA = "Só a última versão do processo pode ser alterada ou publicada.";

	@BeforeClass
	public static void users() throws Exception {
		// The second arguments line up with the shares granted in
		// onlyTheOwnerOrAnEditingShareMayEdit. GROUP_EDITOR is in 46, which is shared as G 46.
		// TEAM_EDITOR is in 45 like STRANGER, so its right to edit can only come from team 49.
		user(OWNER, 44);
		user(EDITOR, 44);
		user(STRANGER, 45);
		user(GROUP_EDITOR, 46);
		user(TEAM_EDITOR, 45);
		team(49, TEAM_EDITOR);
	}

	/** A started version is never changed in place: the client is asked, then version N+1 takes the edit. */
	@Test
	public void aStartedVersionIsClonedIntoTheNextVersion() throws Exception {
		BigDecimal codPrn = newProcess(OWNER, "Iniciado", "/bpmn/compra.bpmn");
		// Sets a group while version 1 is still unstarted. The later check on VERSAO 1 can then
		// show that NUGRUPO follows the edit while NOME does not.
		sql("UPDATE TWFPRN SET NUGRUPO = 40 WHERE CODPRN = ?", codPrn);
		// publish answers with a null response when it succeeds. A non-null response carries the
		// validation errors, as ProcessValidatorTest reads them.
		assertNull(publish(OWNER, codPrn, 1).response);
		// Creating an instance is what makes version 1 count as started for the edits below.
		start(OWNER, codPrn);
		JsonObject edit = obj("NOME", "Iniciado v2", "NUGRUPO", 41);

		// With no new-version event declared, the service cannot ask the client, so the call fails
		// with an error naming ServiceContext.
		ServiceRunner.Result semEvento = editProcess(OWNER, codPrn, 1, edit, null);
		assertTrue(semEvento.error, semEvento.error.contains("ServiceContext"));
		// Declaring the event turns the failure into the question. The count of 1 on the next
		// lines proves that asking alone creates no version 2.
		ServiceRunner.Result perguntado = editProcess(OWNER, codPrn, 1, edit, null, NOVA_VERSAO);
		assertTrue(perguntado.events.containsKey(NOVA_VERSAO));
		assertEquals(1, count("SELECT COUNT(*) FROM TWFPRN WHERE CODPRN = ?", codPrn));

		// Answering true clones the record. Version 1 keeps its name and stays active. Version 2
		// takes the new name, is inactive and has a null DHPUBLICACAO.
		assertNull(editProcess(OWNER, codPrn, 1, edit, obj("NOVA_VERSAO_PROCESSO_NEGOCIO", "true"), NOVA_VERSAO).error);
		assertEquals("Iniciado", value("SELECT NOME FROM TWFPRN WHERE CODPRN = ? AND VERSAO = 1", codPrn));
		assertEquals("S", value("SELECT ATIVO FROM TWFPRN WHERE CODPRN = ? AND VERSAO = 1", codPrn));
		// compareTo is used so that a stored scale such as 41.00 still equals 41.
		assertEquals("NUGRUPO is not historic (TDDPCO HISTORICO N): the edit stays", 0, new BigDecimal("41").compareTo((BigDecimal) value("SELECT NUGRUPO FROM TWFPRN WHERE CODPRN = ? AND VERSAO = 1", codPrn)));
		assertEquals("Iniciado v2", value("SELECT NOME FROM TWFPRN WHERE CODPRN = ? AND VERSAO = 2", codPrn));
		assertEquals("N", value("SELECT ATIVO FROM TWFPRN WHERE CODPRN = ? AND VERSAO = 2", codPrn));
		assertNull(value("SELECT DHPUBLICACAO FROM TWFPRN WHERE CODPRN = ? AND VERSAO = 2", codPrn));

		// Once version 2 exists, version 1 is no longer the last, so even a plain edit with no
		// event is refused.
		assertEquals(SOMENTE_ULTIMA, editProcess(OWNER, codPrn, 1, obj("NOME", "Outro"), null).error);
		// Deleting a started version is refused, and its deployment is left in place.
		ServiceRunner.Result removido = call(OWNER, "DatasetSP.removeRecord", obj("entityName", "ProcessoNegocio", "pks", arr(obj("CODPRN", codPrn, "VERSAO", 1))).toString());
		assertEquals("Esta versão do processo já foi iniciada e não pode ser excluída.", removido.error);
		assertTrue(deployed(codPrn, 1));
	}

	/** A deployed version with no instance is unpublished (after asking) before its diagram or name change; deleting one removes it all. */
	@Test
	public void aDeployedUnstartedVersionIsUnpublishedBeforeItChanges() throws Exception {
		BigDecimal codPrn = newProcess(OWNER, "Publicado", "/bpmn/compra.bpmn");
		assertNull(publish(OWNER, codPrn, 1).response);
		JsonObject edit = obj("NOME", "Renomeado");

		// The same edit with the unpublish event declared only asks the question: version 1 stays
		// deployed.
		ServiceRunner.Result perguntado = editProcess(OWNER, codPrn, 1, edit, null, DESPUBLICAR);
		assertTrue(perguntado.events.containsKey(DESPUBLICAR));
		assertTrue(deployed(codPrn, 1));

		// Answering true applies the rename, sets ATIVO to N, undeploys the version and removes
		// its TWFELE rows.
		assertNull(editProcess(OWNER, codPrn, 1, edit, obj("DESPUBLICAR_VERSAO_PROCESSO_NEGOCIO", "true"), DESPUBLICAR).error);
		assertEquals("Renomeado", value("SELECT NOME FROM TWFPRN WHERE CODPRN = ? AND VERSAO = 1", codPrn));
		assertEquals("N", value("SELECT ATIVO FROM TWFPRN WHERE CODPRN = ? AND VERSAO = 1", codPrn));
		assertFalse(deployed(codPrn, 1));
		assertEquals(0, count("SELECT COUNT(*) FROM TWFELE WHERE CODPRN = ?", codPrn));

		// Republishes, then deletes the never-started version. The record, its TWFELE rows and the
		// deployment all go.
		assertNull(publish(OWNER, codPrn, 1).response);
		assertTrue(deployed(codPrn, 1));
		ok(OWNER, "DatasetSP.removeRecord", obj("entityName", "ProcessoNegocio", "pks", arr(obj("CODPRN", codPrn, "VERSAO", 1))).toString());
		assertEquals(0, count("SELECT COUNT(*) FROM TWFPRN WHERE CODPRN = ?", codPrn));
		assertEquals(0, count("SELECT COUNT(*) FROM TWFELE WHERE CODPRN = ?", codPrn));
		assertFalse(deployed(codPrn, 1));
	}

	/**
	 * The share arguments are the type (U, G or E), the target code, then three S/N flags.
	 * STRANGER's share has N, S, S and is refused, while every S, N, N share may edit. So it is
	 * the first flag that grants editing.
	 */
	@Test
	public void onlyTheOwnerOrAnEditingShareMayEdit() throws Exception {
		BigDecimal codPrn = newProcess(OWNER, "Editável", "/bpmn/compra.bpmn");
		assertNull(share(OWNER, codPrn, "U", EDITOR, "S", "N", "N").error);
		assertNull(share(OWNER, codPrn, "U", STRANGER, "N", "S", "S").error);
		assertNull(share(OWNER, codPrn, "G", 46, "S", "N", "N").error);
		assertNull(share(OWNER, codPrn, "E", 49, "S", "N", "N").error);

		assertEquals("Você não é o dono deste processo nem tem compartilhamento que permita editá-lo.", editProcess(STRANGER, codPrn, 1, obj("NOME", "Por estranho"), null).error);
		assertNull(editProcess(EDITOR, codPrn, 1, obj("NOME", "Por editor"), null).error);
		assertNull(editProcess(GROUP_EDITOR, codPrn, 1, obj("NOME", "Por grupo"), null).error);
		assertNull(editProcess(TEAM_EDITOR, codPrn, 1, obj("NOME", "Por equipe"), null).error);
		// The edits apply in order, so the team editor's name is the one left. This also proves
		// that the team share's edit was stored.
		assertEquals("Por equipe", value("SELECT NOME FROM TWFPRN WHERE CODPRN = ?", codPrn));
	}

	@Test
	public void aCopyCarriesTheSharesAndCandidateUsers() throws Exception {
		BigDecimal codPrn = newProcess(OWNER, "Original", "/bpmn/compra.bpmn");
		// This share has S in its first and third flags. The copy must carry it with PERMITEEDICAO
		// S.
		assertNull(share(OWNER, codPrn, "U", EDITOR, "S", "N", "S").error);
		// Saving a changed diagram fills TWFUCP. The count of 2 matches the two candidate rows
		// checked on the copy, for Tarefa_Solicitar and Tarefa_Aprovar.
		assertNull(editProcess(OWNER, codPrn, 1, obj("XMLBPMN", resource("/bpmn/compra.bpmn").replace("Solicitação e aprovação", "Pedido e aprovação")), null).error);
		assertEquals(2, count("SELECT COUNT(*) FROM TWFUCP WHERE CODPRN = ?", codPrn));

		// A record with copyOf takes the source keys plus the values that override them. Listing
		// CODPRN and VERSAO in fields makes each result row return the new keys in that order.
		JsonObject copia = ok(OWNER, "DatasetSP.save", obj("entityName", "ProcessoNegocio", "fields", arr(new com.google.gson.JsonPrimitive("CODPRN"), new com.google.gson.JsonPrimitive("VERSAO")),
				"records", arr(obj("copyOf", obj("CODPRN", codPrn, "VERSAO", 1), "values", obj("NOME", "Cópia")))).toString());
		// Element 0 of the first result row is the new CODPRN, and element 1 is its version.
		BigDecimal copiado = copia.getAsJsonArray("result").get(0).getAsJsonArray().get(0).getAsBigDecimal();

		assertNotEquals(codPrn, copiado);
		assertEquals("1", copia.getAsJsonArray("result").get(0).getAsJsonArray().get(1).getAsString());
		assertEquals(1, count("SELECT COUNT(*) FROM TWFCPN WHERE CODPRN = ? AND CODUSU = ? AND PERMITEEDICAO = 'S'", copiado, EDITOR));
		assertEquals(1, count("SELECT COUNT(*) FROM TWFUCP WHERE CODPRN = ? AND IDELEMENTO = 'Tarefa_Solicitar' AND CODUSU = 0", copiado));
		assertEquals(1, count("SELECT COUNT(*) FROM TWFUCP WHERE CODPRN = ? AND IDELEMENTO = 'Tarefa_Aprovar' AND CODGRUPOUSU = 0", copiado));
		// The diagram inside the copy is rewritten so that its process id becomes processo_
		// followed by the new CODPRN.
		assertTrue(((String) value("SELECT CAST(XMLBPMN AS VARCHAR) FROM TWFPRN WHERE CODPRN = ?", copiado)).contains("id=\"processo_" + copiado + "\""));
	}
}
