/*
 * Arranges the data that the task-list tests share and gives them small helpers. The helpers start
 * a compra, find its open task and build the JSON requests the services take. arrange is
 * synchronized and returns at once once compra is set, so several test classes may call it and
 * only the first does the work. The process codes live in static fields read through compra() and
 * inicio(). Requests are built as strings with unquoted keys and single-quoted values.
 */
package br.com.meldaria.workflow.model.services;

import br.com.meldaria.workflow.WorkflowTestSupport;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;

/**
 * What the task list tests share, arranged once: users 550 (group 55, owner), 551 (group 56), 552
 * (group 57), 553 (group 57, team 55) and 554 (group 58, no access); process group 55; the
 * formatted form entities FormCompra/FormItem; processes compra-formatado.bpmn (shared to start with
 * group 56 and team 55) and inicio.bpmn published.
 */
public class ListaTarefaFixture extends WorkflowTestSupport {
	/**
	 * User codes. Their groups and team are listed in the class comment.
	 */
	static final int DONO = 550, GRUPO56 = 551, GRUPO57 = 552, EQUIPE55 = 553, SEM_ACESSO = 554;

	/**
	 * Stays null until arrange publishes the process, which makes it the already-arranged flag
	 * too.
	 */
	private static BigDecimal compra;
	private static BigDecimal inicio;

	static synchronized void arrange() throws Exception {
		if (compra != null) {
			return;
		}
		// A temporary repository directory is set only when the property is unset, so a value
		// given from outside is kept.
		if (System.getProperty("workflow.repository") == null) {
			System.setProperty("workflow.repository", Files.createTempDirectory("repositorio").toString());
		}
		user(DONO, 55);
		user(GRUPO56, 56);
		user(GRUPO57, 57);
		user(EQUIPE55, 57);
		user(SEM_ACESSO, 58);
		// Team 55 with EQUIPE55 as its member. This is how that group-57 user gains the team share
		// granted below.
		sql("INSERT INTO TCSEQP (NUEQUIPE, NOMEEQUIPE) VALUES (55, 'EQUIPE 55')");
		sql("INSERT INTO TCSMEQ (NUEQUIPE, CODMEMBRO, TIPOMEMBRO, INICIOPARTICIPA) VALUES (55, ?, 'U', LOCALTIMESTAMP)", EQUIPE55);
		sql("INSERT INTO TWFGRU (NUGRUPO, DESCRICAO) VALUES (55, 'COMPRAS')");
		// The form tables are keyed by process instance, task instance, task id and SEQ, the
		// columns that form rows are stored under.
		sql("CREATE TABLE TFFORM (IDINSTPRN NUMERIC(20) NOT NULL, IDINSTTAR NUMERIC(20) NOT NULL, IDTAREFA VARCHAR(255) NOT NULL, SEQ NUMERIC(10) NOT NULL, OBS VARCHAR(100), PRIMARY KEY (IDINSTPRN, IDINSTTAR, IDTAREFA, SEQ))");
		sql("CREATE TABLE TFITEM (IDINSTPRN NUMERIC(20) NOT NULL, IDINSTTAR NUMERIC(20) NOT NULL, IDTAREFA VARCHAR(255) NOT NULL, SEQ NUMERIC(10) NOT NULL, PRODUTO VARCHAR(100), PRIMARY KEY (IDINSTPRN, IDINSTTAR, IDTAREFA, SEQ))");
		// Registers both tables as formatted form instances, TIPOFORM FF.
		sql("INSERT INTO TDDINS (NUINSTANCIA, NOMEINSTANCIA, NOMETAB, DESCRINSTANCIA, TIPOFORM) VALUES (5501, 'FormCompra', 'TFFORM', 'Dados da compra', 'FF')");
		sql("INSERT INTO TDDINS (NUINSTANCIA, NOMEINSTANCIA, NOMETAB, DESCRINSTANCIA, TIPOFORM) VALUES (5502, 'FormItem', 'TFITEM', 'Itens da compra', 'FF')");
		// The descriptions are the labels finishTask lists when a required field is empty, such as
		// Observação for OBS.
		sql("INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO, DESCRCAMPO) VALUES (5501, 'TFFORM', 'OBS', 'Observação')");
		sql("INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO, DESCRCAMPO) VALUES (5502, 'TFITEM', 'PRODUTO', 'Produto')");
		compra = publishProcess(DONO, "Compra", 55, resource("/bpmn/compra-formatado.bpmn"));
		inicio = publishProcess(DONO, "Inicio", 55, resource("/bpmn/inicio.bpmn"));
		// Shares only compra. CODUSU holds a group code for TIPUSUGRU G and a team code for E, so
		// group 56 and team 55 may start it.
		ok(DONO, "DatasetSP.save", "{entityName: 'CompartilhamentoProcesso', records: ["
				+ "{values: {CODPRN: '" + compra + "', TIPUSUGRU: 'G', CODUSU: '56', PERMITEINICIAR: 'S'}},"
				+ "{values: {CODPRN: '" + compra + "', TIPUSUGRU: 'E', CODUSU: '55', PERMITEINICIAR: 'S'}}]}");
	}

	static BigDecimal compra() {
		return compra;
	}

	static BigDecimal inicio() {
		return inicio;
	}

	static String entidadeCompra() {
		return "PROCESS_" + compra + "_VERSION_1";
	}

	/** Starts a compra as the user; returns {process instance, its open task}. */
	static BigDecimal[] iniciaCompra(int user) throws Exception {
		// Starts a compra, then takes the highest IDINSTPRN of compra as the new instance. This
		// relies on each new instance getting a higher id.
		ok(user, "ListaTarefaSP.startProcess", "{param: {codPrn: " + compra + "}}");
		BigDecimal instancia = (BigDecimal) value("SELECT MAX(IDINSTPRN) FROM TWFIPRN WHERE CODPRN = ?", compra);
		return new BigDecimal[] {instancia, tarefaAberta(instancia)};
	}

	static BigDecimal tarefaAberta(BigDecimal instancia) throws Exception {
		// The open task is the highest IDINSTTAR of the instance that has no DHCONCLUSAO.
		return (BigDecimal) value("SELECT MAX(IDINSTTAR) FROM TWFITAR WHERE IDINSTPRN = ? AND DHCONCLUSAO IS NULL", instancia);
	}

	static String txProperties(BigDecimal[] compra, String idElemento) {
		// The parameter named compra hides the static field, so the process code is read as
		// ListaTarefaFixture.compra. The array holds the instance at 0 and the task at 1.
		return "txProperties: {processId: '" + ListaTarefaFixture.compra + "', processVersion: '1', processInstanceId: '" + compra[0]
				+ "', taskInstanceId: '" + compra[1] + "', taskIdElemento: '" + idElemento + "'}";
	}

	/** Saves process variables of Solicitar through the record service ({name: value, ...}). */
	static JsonObject salvaVariaveis(int user, BigDecimal[] compra, JsonObject valores) {
		// IDINSTPRN and IDINSTTAR take field positions 0 and 1. Each variable value is keyed by
		// the position its name gets next: for {valor: '1500'}, fields becomes [IDINSTPRN,
		// IDINSTTAR, valor] and values becomes {"2": "1500"}.
		JsonArray fields = new JsonArray();
		fields.add("IDINSTPRN");
		fields.add("IDINSTTAR");
		JsonObject values = new JsonObject();
		for (String name : valores.keySet()) {
			// The key is taken before the name is added, so it equals that name's index in fields.
			values.add(String.valueOf(fields.size()), valores.get(name));
			fields.add(name);
		}
		// The values are saved in the context of Tarefa_Solicitar whatever task is open.
		return ok(user, "DatasetSP.save", "{entityName: '" + entidadeCompra() + "', fields: " + fields + ", records: [{values: " + values + "}], "
				+ txProperties(compra, "Tarefa_Solicitar") + "}");
	}

	/** The request of finishTask for the task. */
	static String finish(BigDecimal[] compra, String idElemento) {
		return "{param: {taskInstanceId: '" + compra[1] + "', processInstanceId: '" + compra[0] + "', taskIdElemento: '" + idElemento + "', processId: "
				+ ListaTarefaFixture.compra + "}}";
	}

	/** The task ids listed for the user by getTasks of the filter type. */
	static java.util.List<String> tarefas(int user, String type) {
		// Asks for a single filter grouped by default in ascending creation order, then collects
		// the task ids of every filter group in the answer.
		JsonObject list = ok(user, "ListaTarefaSP.getTasks", "{param: {filters: [{type: '" + type + "', configurations: {group: 'default', order: 'DhCriacaoAsc'}}]}}");
		java.util.List<String> ids = new java.util.ArrayList<>();
		for (com.google.gson.JsonElement filter : list.getAsJsonArray("list")) {
			for (com.google.gson.JsonElement task : filter.getAsJsonObject().getAsJsonArray("tasks")) {
				ids.add(task.getAsJsonObject().get("taskInstanceId").getAsString());
			}
		}
		return ids;
	}

	static File arquivo(String conteudo) throws Exception {
		// The file is deleted when the JVM exits.
		File f = File.createTempFile("anexo", ".txt");
		f.deleteOnExit();
		Files.writeString(f.toPath(), conteudo);
		return f;
	}
}
