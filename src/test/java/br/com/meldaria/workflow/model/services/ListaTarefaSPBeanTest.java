/*
 * Calls each ListaTarefaSP job the way the service runner does, as a given user, over the data
 * that ListaTarefaFixture arranges once. The jobs cover listing processes, starting them with or
 * without start forms, listing and grouping tasks, claiming and assigning, time tracking, and
 * finishing with form and gateway checks. Saving and loading variables goes through DatasetSP on
 * the process entity. The tests share the published compra and inicio processes, so each starts
 * its own compra instance and asserts on its own ids. Results are read from the service responses
 * and from TWFIPRN, TWFITAR, TWFIVAR, TWFIEXE and the engine's CMD_ tables.
 */
package br.com.meldaria.workflow.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.modelcore.runner.Platform;
import br.com.meldaria.modelcore.runner.ServiceRunner;
import br.com.meldaria.workflow.model.engine.DefaultProcessEngineService;
import br.com.meldaria.ws.HttpSession;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import javax.transaction.TransactionManager;

import org.camunda.bpm.engine.ProcessEngineException;
import org.jdom.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/** The task list's jobs, each called as the runner calls them. */
public class ListaTarefaSPBeanTest extends ListaTarefaFixture {
	/**
	 * The event startProcess raises to ask the client for the start variables and forms.
	 */
	private static final String EVENTO = "br.com.meldaria.workflow.listatarefa.necessita.variavel.inicializacao";

	@BeforeClass
	public static void publica() throws Exception {
		arrange();
	}

	/**
	 * Looks for compra's code among the processes that getProcess lists for the user.
	 */
	private static boolean listaCompra(int user) {
		for (JsonElement p : ok(user, "ListaTarefaSP.getProcess", "{}").getAsJsonArray("process")) {
			if (p.getAsJsonObject().get("codPrn").getAsBigDecimal().equals(compra())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void getProcessListsTheProcessToItsOwnerAndToTheSharedGroupAndTeamOnly() {
		// GRUPO57 has no share. EQUIPE55 is also in group 57, so its listing can only come from
		// the team share.
		assertTrue(listaCompra(DONO));
		assertTrue(listaCompra(GRUPO56));
		assertTrue(listaCompra(EQUIPE55));
		assertFalse(listaCompra(GRUPO57));
	}

	@Test
	public void startProcessIsRefusedWithoutPermission() throws Exception {
		// The total count is taken before the refused call, and an equal count afterwards proves
		// that no instance was created.
		Object antes = value("SELECT COUNT(*) FROM TWFIPRN");
		ServiceRunner.Result r = call(SEM_ACESSO, "ListaTarefaSP.startProcess", "{param: {codPrn: " + compra() + "}}");
		assertTrue(r.error, r.error.contains("permissão para iniciar"));
		assertEquals(antes, value("SELECT COUNT(*) FROM TWFIPRN"));
	}

	@Test
	public void startProcessSendsTheStartFormsBackWhenTheRequestLacksThem() throws Exception {
		// Declaring the event lets startProcess answer with the question when the request carries
		// no start form.
		ServiceRunner.Result r = call(DONO, "ListaTarefaSP.startProcess", "{param: {codPrn: " + inicio() + "}}", events(EVENTO), new HttpSession());
		Element start = r.events.get(EVENTO);
		assertNotNull(r.events.toString(), start);
		assertEquals("S", start.getAttributeValue("temVariavelInicializacao"));
		assertNotNull(start.getChild("forms").getChild("FormCompra"));
		// Asking creates no instance.
		assertEquals(0L, ((Number) value("SELECT COUNT(*) FROM TWFIPRN WHERE CODPRN = ?", inicio())).longValue());
	}

	@Test
	public void startProcessStartsWithTheEmbeddedValuesAndSavesTheStartForm() throws Exception {
		// embarcado carries the process variable values, and formatado carries the rows for the
		// formatted form entity.
		ok(DONO, "ListaTarefaSP.startProcess", "{param: {codPrn: " + inicio() + ", formulario: {"
				+ "embarcado: [{records: [{record: [{name: 'motivo', value: 'reposição'}]}]}],"
				+ "formatado: [{entityName: 'FormCompra', records: [{record: [{name: 'OBS', value: 'urgente'}]}]}]}}}");
		// Queries a single row: this is the one successful start of inicio in the class.
		BigDecimal instancia = (BigDecimal) value("SELECT IDINSTPRN FROM TWFIPRN WHERE CODPRN = ?", inicio());
		assertEquals(BigDecimal.valueOf(DONO), value("SELECT CODUSUINC FROM TWFIPRN WHERE IDINSTPRN = ?", instancia));
		// Start variables are stored with IDINSTTAR 0, and the first task Tarefa_Conferir is owned
		// by the user who started it.
		assertEquals("reposição", value("SELECT TEXTO FROM TWFIVAR WHERE IDINSTPRN = ? AND IDINSTTAR = 0 AND NOME = 'motivo'", instancia));
		assertEquals(BigDecimal.valueOf(DONO), value("SELECT CODUSUDONO FROM TWFITAR WHERE IDINSTPRN = ? AND IDELEMENTO = 'Tarefa_Conferir'", instancia));
		// The start form row has IDINSTTAR 0 and takes processo_<code> as its task id.
		assertEquals("urgente", value("SELECT OBS FROM TFFORM WHERE IDINSTPRN = ? AND IDINSTTAR = 0 AND IDTAREFA = ?", instancia,
				"processo_" + inicio()));
	}

	@Test
	public void getFilterTreeAndGetTasksListTheNewTaskInMyTasksGroupedAndFiltered() throws Exception {
		BigDecimal[] c = iniciaCompra(DONO);
		// The criteria keep only this task, so qtdTask is 1 whatever tasks other tests left.
		// Grouping by ProcessoNegocio gives one subfilter per process, carrying its code and name.
		JsonObject tree = ok(DONO, "ListaTarefaSP.getFilterTree", "{param: {filters: [{type: 'myTasks', name: 'Minhas', configurations: {group: 'ProcessoNegocio'},"
				+ " criteria: {expression: \"this.IDINSTTAR = " + c[1] + "\"}}]}}");
		JsonObject mine = tree.getAsJsonArray("list").get(0).getAsJsonObject();
		assertEquals(1, mine.get("qtdTask").getAsInt());
		JsonObject porProcesso = mine.getAsJsonArray("subFilter").get(0).getAsJsonObject();
		assertEquals(compra(), porProcesso.get("idFilter").getAsBigDecimal());
		assertEquals("Compra", porProcesso.get("name").getAsString());
		assertTrue(tarefas(DONO, "myTasks").contains(c[1].toString()));
	}

	@Test
	public void finishedListsTasksAcceptedWithinThirtyDaysPlusTheExtraDaysAndOrderFollowsTheSetting() throws Exception {
		BigDecimal[] antiga = iniciaCompra(DONO);
		BigDecimal[] recente = iniciaCompra(DONO);
		// Both tasks are concluded now but accepted in the past, antiga 40 days ago and recente 2
		// days ago. antiga is also created earlier, 41 days ago against 3.
		sql("UPDATE TWFITAR SET DHCONCLUSAO = LOCALTIMESTAMP, DHACEITE = DATEADD(DAY, -40, LOCALTIMESTAMP), DHCRIACAO = DATEADD(DAY, -41, LOCALTIMESTAMP) WHERE IDINSTTAR = ?", antiga[1]);
		sql("UPDATE TWFITAR SET DHCONCLUSAO = LOCALTIMESTAMP, DHACEITE = DATEADD(DAY, -2, LOCALTIMESTAMP), DHCRIACAO = DATEADD(DAY, -3, LOCALTIMESTAMP) WHERE IDINSTTAR = ?", recente[1]);
		// The default window keeps recente and leaves out antiga. A concluded task also leaves
		// myTasks.
		List<String> padrao = tarefas(DONO, "finished");
		assertTrue(padrao.contains(recente[1].toString()));
		assertFalse(padrao.contains(antiga[1].toString()));
		assertFalse(tarefas(DONO, "myTasks").contains(recente[1].toString()));

		// qtdDaysTaskFinished 15 widens the window to 30 + 15 = 45 days, so antiga, accepted 40
		// days ago, is listed too. Grouping by GrupoProcesso with idFilter 55 picks compra's
		// process group.
		String req = "{param: {filters: [{type: 'finished', qtdDaysTaskFinished: 15, configurations: {group: 'GrupoProcesso', order: '%s'},"
				+ " criteria: {expression: \"this.IDINSTTAR IN (" + antiga[1] + ", " + recente[1] + ")\"}, idFilter: 55}]}}";
		// Ascending by creation puts antiga, created 41 days ago, before recente.
		JsonArray asc = ok(DONO, "ListaTarefaSP.getTasks", String.format(req, "DhCriacaoAsc")).getAsJsonArray("list").get(0).getAsJsonObject().getAsJsonArray("tasks");
		assertEquals(antiga[1].toString(), asc.get(0).getAsJsonObject().get("taskInstanceId").getAsString());
		assertEquals(recente[1].toString(), asc.get(1).getAsJsonObject().get("taskInstanceId").getAsString());
		JsonArray desc = ok(DONO, "ListaTarefaSP.getTasks", String.format(req, "DhCriacaoDesc")).getAsJsonArray("list").get(0).getAsJsonObject().getAsJsonArray("tasks");
		assertEquals(recente[1].toString(), desc.get(0).getAsJsonObject().get("taskInstanceId").getAsString());
		// Under group 54, which compra is not in, the list is empty.
		assertTrue(ok(DONO, "ListaTarefaSP.getTasks", String.format(req, "DhCriacaoAsc").replace("idFilter: 55", "idFilter: 54")).getAsJsonArray("list").isEmpty());
	}

	@Test
	public void getEntitiesFormGivesTheTaskFormsWithTheirDetailTree() {
		// Only FormCompra belongs to Tarefa_Solicitar. Its JSON carries its description, the
		// detail form FormItem and the OBS field.
		JsonObject forms = ok(DONO, "ListaTarefaSP.getEntitiesForm", "{param: {processId: " + compra() + ", processVersion: 1, taskIdElemento: 'Tarefa_Solicitar'}}")
				.getAsJsonObject("forms");
		assertEquals(Collections.singleton("FormCompra"), forms.keySet());
		String form = forms.get("FormCompra").toString();
		assertTrue(form, form.contains("Dados da compra") && form.contains("FormItem") && form.contains("OBS"));
	}

	@Test
	public void claimAndAssigneeMoveTheTaskBetweenUnassignedAndMyTasks() throws Exception {
		BigDecimal[] c = iniciaCompra(DONO);
		// valor must be saved before Solicitar can finish, as
		// finishTaskReportsTheEngineErrorAndKeepsTheTaskOpen shows.
		salvaVariaveis(DONO, c, json("{valor: '1500'}"));
		ok(DONO, "ListaTarefaSP.finishTask", finish(c, "Tarefa_Solicitar"));
		// With valor 1500 the gateway leads to the approval task, which group 56 sees as
		// unassigned.
		String aprovar = tarefaAberta(c[0]).toString();
		assertTrue(tarefas(GRUPO56, "unAssigned").contains(aprovar));
		// type add assigns the task to the caller and moves it into myTasks. type remove puts it
		// back among the unassigned tasks.
		ok(GRUPO56, "ListaTarefaSP.setAssigneeTask", "{param: {taskInstanceId: '" + aprovar + "', type: 'add'}}");
		assertTrue(tarefas(GRUPO56, "myTasks").contains(aprovar));
		assertFalse(tarefas(GRUPO56, "unAssigned").contains(aprovar));
		ok(GRUPO56, "ListaTarefaSP.setAssigneeTask", "{param: {taskInstanceId: '" + aprovar + "', type: 'remove'}}");
		assertTrue(tarefas(GRUPO56, "unAssigned").contains(aprovar));
		ok(GRUPO56, "ListaTarefaSP.claimTask", "{param: {taskInstanceId: '" + aprovar + "'}}");
		assertTrue(tarefas(GRUPO56, "myTasks").contains(aprovar));
		// A claim also takes the task and records the caller in CODUSUDONO.
		assertEquals(BigDecimal.valueOf(GRUPO56), value("SELECT CODUSUDONO FROM TWFITAR WHERE IDINSTTAR = ?", new BigDecimal(aprovar)));
	}

	@Test
	public void setTaskAppointmentTimeTogglesTracking() throws Exception {
		BigDecimal[] c = iniciaCompra(DONO);
		String req = "{param: {processInstanceId: " + c[0] + ", taskInstanceId: " + c[1] + "}}";
		// Each set call toggles tracking: the first opens an entry (A), the second closes it (F).
		// get only reads the state, and after the toggles one closed TWFIEXE row exists.
		assertEquals("A", ok(DONO, "ListaTarefaSP.setTaskAppointmentTime", req).get("appointmentType").getAsString());
		assertEquals("A", ok(DONO, "ListaTarefaSP.getTaskAppointmentTime", req).get("appointmentType").getAsString());
		assertEquals("F", ok(DONO, "ListaTarefaSP.setTaskAppointmentTime", req).get("appointmentType").getAsString());
		assertEquals("F", ok(DONO, "ListaTarefaSP.getTaskAppointmentTime", req).get("appointmentType").getAsString());
		assertEquals(1L, ((Number) value("SELECT COUNT(*) FROM TWFIEXE WHERE IDINSTTAR = ? AND DHFINAL IS NOT NULL", c[1])).longValue());
		// Without the task the call fails and records nothing.
		String error = call(DONO, "ListaTarefaSP.setTaskAppointmentTime", "{param: {processInstanceId: " + c[0] + "}}").error;
		// String.valueOf keeps the assertion message printable when error is null.
		assertTrue(String.valueOf(error), error != null && error.contains("IDINSTTAR"));
		assertEquals(1L, ((Number) value("SELECT COUNT(*) FROM TWFIEXE WHERE IDINSTPRN = ?", c[0])).longValue());
	}

	@Test
	public void getTaskAppointmentTimeTotalsClosedAndOpenEntriesAndSkipsEntriesWithoutStart() throws Exception {
		BigDecimal[] c = iniciaCompra(DONO);
		// The first entry spans 90 minutes, which is 5400 s, and the second spans 59 s. The third
		// has no start and must be skipped.
		sql("INSERT INTO TWFIEXE (IDINSTPRN, IDINSTTAR, SEQUENCIA, DHINICIAL, DHFINAL) VALUES (?, ?, 1, TIMESTAMP '2026-01-05 09:00:00', TIMESTAMP '2026-01-05 10:30:00')", c[0], c[1]);
		sql("INSERT INTO TWFIEXE (IDINSTPRN, IDINSTTAR, SEQUENCIA, DHINICIAL, DHFINAL) VALUES (?, ?, 2, TIMESTAMP '2026-01-06 14:00:00', TIMESTAMP '2026-01-06 14:00:59')", c[0], c[1]);
		sql("INSERT INTO TWFIEXE (IDINSTPRN, IDINSTTAR, SEQUENCIA, DHINICIAL, DHFINAL) VALUES (?, ?, 3, NULL, TIMESTAMP '2026-01-07 08:00:00')", c[0], c[1]);
		String req = "{param: {processInstanceId: " + c[0] + ", taskInstanceId: " + c[1] + "}}";
		JsonObject fechado = ok(DONO, "ListaTarefaSP.getTaskAppointmentTime", req);
		// 5400 + 59 = 5459, and the type is F because no entry is open.
		assertEquals(5400 + 59, fechado.get("appointmentTotalTime").getAsLong());
		assertEquals("F", fechado.get("appointmentType").getAsString());

		// An open entry started 120 seconds ago counts up to the present moment.
		sql("INSERT INTO TWFIEXE (IDINSTPRN, IDINSTTAR, SEQUENCIA, DHINICIAL) VALUES (?, ?, 4, DATEADD(SECOND, -120, LOCALTIMESTAMP))", c[0], c[1]);
		JsonObject aberto = ok(DONO, "ListaTarefaSP.getTaskAppointmentTime", req);
		assertEquals("A", aberto.get("appointmentType").getAsString());
		long total = aberto.get("appointmentTotalTime").getAsLong();
		// The total is at least 5459 + 120 and stays below 5459 + 180, which leaves a minute for a
		// slow run.
		assertTrue(String.valueOf(total), total >= 5459 + 120 && total < 5459 + 180);
		// finishing closes the open entry: the total stops growing
		ok(DONO, "ListaTarefaSP.setTaskAppointmentTime", req);
		assertEquals(0L, ((Number) value("SELECT COUNT(*) FROM TWFIEXE WHERE IDINSTTAR = ? AND DHFINAL IS NULL AND DHINICIAL IS NOT NULL", c[1])).longValue());
	}

	@Test
	public void finishTaskChecksRequiredFormFieldsThenCompletesAndTheGatewayPicksThePath() throws Exception {
		BigDecimal[] caro = iniciaCompra(DONO);
		// A FormCompra row for Solicitar with OBS left empty.
		sql("INSERT INTO TFFORM (IDINSTPRN, IDINSTTAR, IDTAREFA, SEQ, OBS) VALUES (?, 0, 'Tarefa_Solicitar', 1, NULL)", caro[0]);
		salvaVariaveis(DONO, caro, json("{valor: '1500.75'}"));
		// Opens a tracking entry so the test can show that finishing closes it.
		ok(DONO, "ListaTarefaSP.setTaskAppointmentTime", "{param: {processInstanceId: " + caro[0] + ", taskInstanceId: " + caro[1] + "}}");

		ServiceRunner.Result falta = call(DONO, "ListaTarefaSP.finishTask", finish(caro, "Tarefa_Solicitar"));
		assertNotNull(falta.error);
		// The refusal lists the missing field labels as <li> items, and the task stays open.
		assertTrue(falta.error, falta.error.contains("<li>Observação</li>"));
		assertEquals(caro[1], tarefaAberta(caro[0]));

		sql("UPDATE TFFORM SET OBS = 'ok' WHERE IDINSTPRN = ?", caro[0]);
		ok(DONO, "ListaTarefaSP.finishTask", finish(caro, "Tarefa_Solicitar"));
		// Once finished, the task is concluded, its tracking entry is closed, the engine task is
		// gone, and the gateway has opened Tarefa_Aprovar for valor 1500.75.
		assertNotNull(value("SELECT DHCONCLUSAO FROM TWFITAR WHERE IDINSTTAR = ?", caro[1]));
		assertEquals(0L, ((Number) value("SELECT COUNT(*) FROM TWFIEXE WHERE IDINSTTAR = ? AND DHFINAL IS NULL", caro[1])).longValue());
		assertEquals(0L, ((Number) value("SELECT COUNT(*) FROM CMD_ACT_RU_TASK WHERE ID_ = ?", caro[1].toString())).longValue());
		assertEquals("Tarefa_Aprovar", value("SELECT IDELEMENTO FROM TWFITAR WHERE IDINSTPRN = ? AND DHCONCLUSAO IS NULL", caro[0]));

		BigDecimal[] barato = iniciaCompra(DONO);
		salvaVariaveis(DONO, barato, json("{valor: '999.99'}"));
		ok(DONO, "ListaTarefaSP.finishTask", finish(barato, "Tarefa_Solicitar"));
		// valor 999.99 takes the other path, to Tarefa_Registrar.
		assertEquals("Tarefa_Registrar", value("SELECT IDELEMENTO FROM TWFITAR WHERE IDINSTPRN = ? AND DHCONCLUSAO IS NULL", barato[0]));
	}

	@Test
	public void finishTaskReportsTheEngineErrorAndKeepsTheTaskOpen() throws Exception {
		BigDecimal[] c = iniciaCompra(DONO);
		// No valor was saved, so the engine refuses. The message starts with the service's prefix
		// and names valor.
		ServiceRunner.Result r = call(DONO, "ListaTarefaSP.finishTask", finish(c, "Tarefa_Solicitar"));
		assertNotNull(r.error);
		assertTrue(r.error, r.error.startsWith("Não foi possível finalizar a tarefa.") && r.error.contains("valor"));
		assertEquals(c[1], tarefaAberta(c[0]));
		assertNull(value("SELECT DHCONCLUSAO FROM TWFITAR WHERE IDINSTTAR = ?", c[1]));
	}

	@Test
	public void theEngineServicesThrowTheEnginesOwnException() throws Exception {
		// Calls the engine service directly inside a transaction begun by hand. It is rolled back
		// in finally, so nothing persists. An unknown task id must raise ProcessEngineException
		// naming that id.
		TransactionManager tm = Platform.getTransactionManager();
		tm.begin();
		try {
			DefaultProcessEngineService.getInstance().finishTask("999999");
			fail();
		} catch (ProcessEngineException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("999999"));
		} finally {
			tm.rollback();
		}
	}

	@Test
	public void savedVariablesAreStoredByTypeAndTheAttachmentLeavesTheSessionAfterCommit() throws Exception {
		BigDecimal[] c = iniciaCompra(DONO);
		// The session holds the uploaded file under nf1, and the value $file.session.key{nf1}
		// refers to it.
		HttpSession session = new HttpSession();
		session.setAttribute("nf1", ServiceRunner.fileItem(arquivo("nota fiscal 1")));
		String fields = "['IDINSTPRN', 'IDINSTTAR', 'item', 'valor', 'quantidade', 'dataNecessidade', 'anexo', 'nota']";
		// Values are keyed by their position in fields, from 2 to 7.
		ServiceRunner.Result r = call(DONO, "DatasetSP.save", "{entityName: '" + entidadeCompra() + "', fields: " + fields + ", records: [{values: "
				+ "{'2': 'Caneta', '3': '12.5', '4': '7', '5': '20/12/2026', '6': '$file.session.key{nf1}', '7': 'só desta tarefa'}}], "
				+ txProperties(c, "Tarefa_Solicitar") + "}", Collections.emptySet(), session);
		assertNull(r.error, r.error);
		// After the commit, the file is taken out of the session.
		assertNull(session.getAttribute("nf1"));
		assertEquals("só desta tarefa", r.response.getAsJsonArray("result").get(0).getAsJsonArray().get(7).getAsString());

		// Process variables are stored with IDINSTTAR 0, and each type goes to its own column:
		// TEXTO, NUMDEC, NUMINT, DTA or TEXTOLONGO.
		String where = " FROM TWFIVAR WHERE IDINSTPRN = ? AND IDINSTTAR = 0 AND NOME = ?";
		assertEquals("Caneta", value("SELECT TEXTO" + where, c[0], "item"));
		// compareTo ignores the scale of the stored decimal.
		assertEquals(0, new BigDecimal("12.5").compareTo((BigDecimal) value("SELECT NUMDEC" + where, c[0], "valor")));
		assertEquals(0, BigDecimal.valueOf(7).compareTo((BigDecimal) value("SELECT NUMINT" + where, c[0], "quantidade")));
		// A date given as day/month/year is stored at midnight.
		assertEquals(java.sql.Timestamp.valueOf("2026-12-20 00:00:00"), value("SELECT DTA" + where, c[0], "dataNecessidade"));
		String anexo = (String) value("SELECT CAST(TEXTOLONGO AS VARCHAR(4000))" + where, c[0], "anexo");
		assertTrue(anexo, anexo.contains("anexo") && anexo.contains("Repo://"));
		String caminho = JsonParserHolder.path(anexo).replace("Repo://", "");
		assertEquals("nota fiscal 1", java.nio.file.Files.readString(br.com.meldaria.modelcore.util.SWRepositoryUtils.getFile(caminho).toPath()));
		// a task-scoped variable stays with the task, in the engine as a task variable
		assertEquals("só desta tarefa", value("SELECT TEXTO FROM TWFIVAR WHERE IDINSTPRN = ? AND IDINSTTAR = ? AND NOME = 'nota'", c[0], c[1]));
		assertEquals("só desta tarefa", value("SELECT TEXT_ FROM CMD_ACT_RU_VARIABLE WHERE NAME_ = 'nota' AND TASK_ID_ = ?", c[1].toString()));
		// A process variable lives in the engine with no TASK_ID_, and its decimal is kept as
		// text.
		assertEquals("12.5", value("SELECT TEXT_ FROM CMD_ACT_RU_VARIABLE WHERE NAME_ = 'valor' AND PROC_INST_ID_ = ? AND TASK_ID_ IS NULL", c[0].toString()));

		// the task's own variable is read back over a process variable of the same name, and
		// loadRecord answers with the record loadRecords gives
		sql("INSERT INTO TWFIVAR (IDINSTPRN, IDINSTTAR, NOME, TIPO, TEXTO) VALUES (?, 0, 'nota', 'S', 'do processo')", c[0]);
		// The row keeps the order of fields, and the date is formatted back as day/month/year.
		JsonArray linha = ok(DONO, "DatasetSP.loadRecords", "{entityName: '" + entidadeCompra() + "', fields: " + fields + ", " + txProperties(c, "Tarefa_Solicitar") + "}")
				.getAsJsonArray("result").get(0).getAsJsonArray();
		assertEquals("Caneta", linha.get(2).getAsString());
		assertEquals("12.5", linha.get(3).getAsString());
		assertEquals("7", linha.get(4).getAsString());
		assertEquals("20/12/2026", linha.get(5).getAsString());
		assertEquals("só desta tarefa", linha.get(7).getAsString());
		// loadRecord for the instance's keys, with IDINSTTAR 0, must give the same row that
		// loadRecords gave.
		assertEquals(linha, ok(DONO, "DatasetSP.loadRecord", "{entityName: '" + entidadeCompra() + "', fields: " + fields + ", pks: [{IDINSTPRN: '" + c[0]
				+ "', IDINSTTAR: '0'}], " + txProperties(c, "Tarefa_Solicitar") + "}").getAsJsonArray("result").get(0));

		// an empty value clears a stored variable, here and in the engine; a task variable on its task
		salvaVariaveis(DONO, c, json("{item: null, nota: null}"));
		// Clearing item removes it from TWFIVAR and from the engine. Clearing nota removes it on
		// the task and drops the engine's task variable.
		assertNull(value("SELECT TEXTO" + where, c[0], "item"));
		assertNull(value("SELECT TEXT_ FROM CMD_ACT_RU_VARIABLE WHERE NAME_ = 'item' AND PROC_INST_ID_ = ?", c[0].toString()));
		assertNull(value("SELECT TEXTO FROM TWFIVAR WHERE IDINSTPRN = ? AND IDINSTTAR = ? AND NOME = 'nota'", c[0], c[1]));
		assertEquals(0L, ((Number) value("SELECT COUNT(*) FROM CMD_ACT_RU_VARIABLE WHERE NAME_ = 'nota' AND TASK_ID_ = ?", c[1].toString())).longValue());
	}

	@Test
	public void aDynamicCandidateExpressionListsTheTaskForExactlyTheUserGroupOrTeamItNames() throws Exception {
		// Each call leaves a compra waiting at Registrar whose candidate text names a user (U=), a
		// group (G=) or a team (E=).
		String usuario = registrar("U=" + GRUPO57);
		String grupo = registrar("G=56");
		String equipe = registrar("E=55");
		List<String> livres551 = tarefas(GRUPO56, "unAssigned");
		List<String> livres552 = tarefas(GRUPO57, "unAssigned");
		List<String> livres553 = tarefas(EQUIPE55, "unAssigned");
		// Each task is listed as unassigned only for the user, group or team its text names.
		assertTrue(livres552.contains(usuario) && !livres551.contains(usuario) && !livres553.contains(usuario));
		assertTrue(livres551.contains(grupo) && !livres552.contains(grupo) && !livres553.contains(grupo));
		assertTrue(livres553.contains(equipe) && !livres551.contains(equipe) && !livres552.contains(equipe));
	}

	@Test
	public void aFailingCandidateExpressionLeavesAHistoryRow() throws Exception {
		// The text falha lists the task for no one. It leaves a TWFHIPRN row of type U with status
		// F for Tarefa_Registrar.
		String falha = registrar("falha");
		assertFalse(tarefas(GRUPO57, "unAssigned").contains(falha));
		assertEquals("F", value("SELECT STATUS FROM TWFHIPRN WHERE IDINSTELE = ? AND IDELEMENTO = 'Tarefa_Registrar' AND TIPO = 'U'", new BigDecimal(falha)));
	}

	/** A compra at Registrar whose candidate variable holds the text; returns the Registrar task id. */
	private static String registrar(String candidato) throws Exception {
		BigDecimal[] c = iniciaCompra(DONO);
		// valor 10 sends the instance to Registrar. addProperty sets the candidate text as a plain
		// string instead of splicing it into JSON text.
		JsonObject valores = json("{valor: '10'}");
		valores.addProperty("candidato", candidato);
		salvaVariaveis(DONO, c, valores);
		ok(DONO, "ListaTarefaSP.finishTask", finish(c, "Tarefa_Solicitar"));
		return tarefaAberta(c[0]).toString();
	}

	private static JsonObject json(String text) {
		// Parses the relaxed request syntax the tests use into a JsonObject.
		return com.google.gson.JsonParser.parseString(text).getAsJsonObject();
	}

	private static class JsonParserHolder {
		static String path(String anexo) {
			// Strips a json: prefix before parsing, then reads the path from either path or
			// caminhoRepositorio, whichever key the stored JSON has.
			JsonObject o = json(anexo.replace("json:", ""));
			return (o.has("path") ? o.get("path") : o.get("caminhoRepositorio")).getAsString();
		}
	}
}
