/*
 * Drives ProgrammableTaskExecutor directly through executa. executa configures module 70, task id
 * Tarefa_Direta and the variable data, runs the task in a JTA transaction that is always
 * committed, and hands back any exception instead of throwing it. roda wraps executa for scripts
 * that must succeed, and coluna reads the AD_TIPO rows the scripts wrote. Most tests compare those
 * rows or the exception messages. The last test publishes a loop diagram and checks the process
 * variable it leaves.
 */
package br.com.meldaria.workflow.programmabletask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.modelcore.runner.Platform;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import javax.transaction.TransactionManager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The executor run directly, in a transaction that is committed whatever the task did: how the
 * values a script or a Java task hands over are converted, and how each kind of task fails.
 */
public class ProgrammableTaskExecutorTest extends TarefaServicoFixture {

	/**
	 * The fractional seconds are zero, so the value read back from column D can equal this
	 * constant.
	 */
	private static final Timestamp DATA = Timestamp.valueOf("2024-03-12 10:30:00");

	@BeforeClass
	public static void prepara() throws Exception {
		// The fixture's setup is guarded by a static flag, so the tables, module jar and routines
		// are created only once even when several test classes call it.
		TarefaServicoFixture.prepara();
	}

	/** Runs the task with the variable "data" and commits; returns the error, or null. */
	private static Exception executa(TipoAcaoProgramada tipo, String formato, String codigo, String procName, String className) throws Exception {
		ProgrammableTaskExecutor executor = new ProgrammableTaskExecutor();
		// Only the setters that matter for the chosen type get real values; the others receive
		// null.
		executor.setTipoAcao(tipo);
		executor.setScriptFormat(formato);
		executor.setScript(codigo);
		executor.setProcName(procName);
		executor.setCodModulo(new BigDecimal(70));
		executor.setClassName(className);
		executor.setTaskId("Tarefa_Direta");
		Map<String, Object> campos = new HashMap<>();
		campos.put("data", DATA);
		TransactionManager tm = Platform.getTransactionManager();
		tm.begin();
		try {
			executor.executaTarefa(EntityFacadeFactory.getDWFFacade(), new BigDecimal(70999), BigDecimal.ZERO, campos);
			return null;
		} catch (Exception e) {
			return e;
		} finally {
			// The commit runs even after a failure, so anything the executor left in the
			// transaction is persisted. This is how the tests see what a failed script kept or
			// dropped.
			tm.commit();
		}
	}

	private static void roda(String formato, String codigo) throws Exception {
		Exception e = executa(TipoAcaoProgramada.SCRIPT, formato, codigo, null, null);
		if (e != null) {
			// The cause is kept and the message is prefixed with the script format, so a failure
			// shows which language broke.
			throw new AssertionError(formato + ": " + e.getMessage(), e);
		}
	}

	/**
	 * A missing row reads as null, and the failure checks rely on this.
	 */
	private static Object coluna(String coluna, int id) throws Exception {
		return value("SELECT " + coluna + " FROM AD_TIPO WHERE ID = ?", id);
	}

	@Test
	public void recordFieldsTakeScriptValuesInTheFieldTypes() throws Exception {
		// Each row covers one conversion: 101 whole numbers, 102 a fraction and a negative out of
		// int range, 103 a numeric string, 104 the date variable and its class name.
		roda("javascript", ""
				+ "var r = novaLinha('AD_TIPO'); r.setCampo('ID', 101); r.setCampo('T', 71); r.setCampo('N', 3000000000);\n"
				+ "r = novaLinha('AD_TIPO'); r.setCampo('ID', 102); r.setCampo('T', 2.5); r.setCampo('N', -3000000000);\n"
				+ "r = novaLinha('AD_TIPO'); r.setCampo('ID', 103); r.setCampo('N', '12.75');\n"
				+ "r = novaLinha('AD_TIPO'); r.setCampo('ID', 104); r.setCampo('D', getCampo('data')); r.setCampo('T', getCampo('data').getClass().getName());");
		// In Groovy ("java" format), carregaLinha loads row 103 by its key list. N was stored as
		// 12.7500, so T becomes 13.75 and is written as the text "13.7500".
		roda("java", ""
				+ "def r = novaLinha('AD_TIPO'); r.setCampo('ID', 111); r.setCampo('T', 5.0d); r.setCampo('N', 3000000000L)\n"
				+ "r = carregaLinha('AD_TIPO', [103]); r.setCampo('T', r.getCampo('N') + 1)");

		// Whole script numbers become integers; beyond the int range they keep every digit.
		assertEquals("71", coluna("T", 101));
		// N is NUMERIC(20,4), so 3000000000 reads back with four decimal places.
		assertEquals(new BigDecimal("3000000000.0000"), coluna("N", 101));
		assertEquals("2.5", coluna("T", 102));
		assertEquals(new BigDecimal("-3000000000.0000"), coluna("N", 102));
		assertEquals("5", coluna("T", 111));
		assertEquals(new BigDecimal("3000000000.0000"), coluna("N", 111));
		// A loaded record gives its stored value back to the script.
		assertEquals("13.7500", coluna("T", 103));
		// A script sees a date variable as java.util.Date, and a record keeps it to the second.
		assertEquals("java.util.Date", coluna("T", 104));
		assertEquals(DATA, coluna("D", 104));
	}

	@Test
	public void scriptQueriesBindParametersGivenAsScriptArrayListJavaArrayOrOneValue() throws Exception {
		// Named parameters :U and :G bind in order from the array. IN (?, ?) with 0 and 700
		// matches two users, and user 79999 matches none, so isEmpty gives true.
		roda("javascript", ""
				+ "var r = novaLinha('AD_TIPO'); r.setCampo('ID', 121);\n"
				+ "r.setCampo('T', buscarDado('NOMEUSU', 'TSIUSU', 'CODUSU = :U AND CODGRUPO = :G', [700, 70]) + '|'\n"
				+ "    + buscarLinhas(['CODUSU'], 'TSIUSU', 'CODUSU IN (?, ?)', [0, 700]).size() + '|'\n"
				+ "    + buscarDados(['NOMEUSU'], 'TSIUSU', 'CODUSU = ?', [79999]).isEmpty() + '|'\n"
				+ "    + getLista(\"SELECT COLUNA, TIPO FROM (VALUES (1, 70, 'G'), (2, 5, 'E'), (3, 700, 'X'), (4, NULL, 'U')) AS V(O, COLUNA, TIPO) ORDER BY O\", null));");
		// The same lookup with the parameters given as one bare value, a Groovy list and a Java
		// array must give the same name each time.
		roda("java", ""
				+ "def r = novaLinha('AD_TIPO'); r.setCampo('ID', 122)\n"
				+ "r.setCampo('T', buscarDado('NOMEUSU', 'TSIUSU', 'CODUSU = ?', 700) + '|'\n"
				+ "    + buscarDado('NOMEUSU', 'TSIUSU', 'CODUSU = ? AND CODGRUPO = ?', [700, 70]) + '|'\n"
				+ "    + buscarDado('NOMEUSU', 'TSIUSU', 'CODUSU = ?', [700] as Object[]) + '|'\n"
				+ "    + getLista('SELECT CODUSU AS COLUNA, CAST(NULL AS VARCHAR) AS TIPO FROM TSIUSU WHERE CODUSU = ?', 700))");

		// Segments are joined by '|': the looked-up name, the row count 2, the empty check, then
		// the getLista text.
		assertEquals("USUARIO 700|2|true|G=70,E=5,U=700", coluna("T", 121));
		assertEquals("USUARIO 700|USUARIO 700|USUARIO 700|U=700", coluna("T", 122));
	}

	@Test
	public void failingScriptSavesNothingAndNamesTheCause() throws Exception {
		// Row 131 is saved explicitly and row 132 is left pending. Then null.x raises a TypeError.
		Exception e = executa(TipoAcaoProgramada.SCRIPT, "javascript",
				"var r = novaLinha('AD_TIPO'); r.setCampo('ID', 131); r.save();\nr = novaLinha('AD_TIPO'); r.setCampo('ID', 132);\nnull.x;", null, null);
		assertTrue(e.getMessage(), e.getMessage().contains("Erro ao executar o script: TypeError"));
		// Only what the script saved itself is kept: the pending record is dropped.
		assertEquals(new BigDecimal(131), coluna("ID", 131));
		assertNull(coluna("ID", 132));

		// An entity name unknown to the dictionary fails when the record is created.
		e = executa(TipoAcaoProgramada.SCRIPT, "java", "novaLinha('AD_NAOEXISTE')", null, null);
		assertTrue(e.getMessage(), e.getMessage().contains("Unidade de dados invalida: \"AD_NAOEXISTE\"."));

		// Loading a missing key gives null to the script, and String(null) stores the text "null".
		roda("javascript", "var r = novaLinha('AD_TIPO'); r.setCampo('ID', 133); r.setCampo('T', String(carregaLinha('AD_TIPO', [79999])));");
		assertEquals("null", coluna("T", 133));

		// The text 'doze' cannot go into the numeric column N. The message carries the
		// __PRETTY_MSG__ prefix, and row 134 is never saved.
		e = executa(TipoAcaoProgramada.SCRIPT, "javascript", "var r = novaLinha('AD_TIPO'); r.setCampo('ID', 134); r.setCampo('N', 'doze');", null, null);
		assertTrue(e.getMessage(), e.getMessage().startsWith("__PRETTY_MSG__Erro ao executar o script:"));
		assertNull(coluna("ID", 134));
	}

	@Test
	public void javaAndProcedureFailuresNameWhatFailed() throws Exception {
		// NaoTarefa is compiled into the module jar but does not implement TarefaJava, so the
		// cause is a ClassCastException.
		Exception e = executa(TipoAcaoProgramada.JAVA, null, null, null, "modtarefa.NaoTarefa");
		assertTrue(e.getMessage(), e.getMessage().contains("Erro ao executar a ação Java: ") && e.getCause() instanceof ClassCastException);

		e = executa(TipoAcaoProgramada.JAVA, null, null, null, "modtarefa.NaoExiste");
		assertTrue(e.getMessage(), e.getMessage().contains("Erro ao executar a ação Java: Classe modtarefa.NaoExiste não encontrada no módulo 70."));

		// No H2 alias named NAO_EXISTE exists.
		e = executa(TipoAcaoProgramada.BANCODADOS, null, null, "NAO_EXISTE", null);
		assertTrue(e.getMessage(), e.getMessage().contains("Erro ao executar a procedure NAO_EXISTE: "));

		e = executa(TipoAcaoProgramada.BANCODADOS, null, null, "RECUSA", null);
		// RECUSA logs and then returns its refusal text built from the task id. endsWith allows
		// for any prefix before it.
		assertTrue(e.getMessage(), e.getMessage().endsWith("Erro ao executar a procedure RECUSA: Saldo insuficiente para Tarefa_Direta"));
	}

	@Test
	public void javascriptTaskLeavesTheEngineConditionsTheirOwnScriptContext() throws Exception {
		// A Rhino context left on the thread would be reused by the condition's script engine,
		// which then no longer parses "let".
		BigDecimal codPrn = publica(resource("/bpmn/laco-servico.bpmn")
				.replace("getCampo('contador') &lt; %VOLTAS%", "let c = getCampo('contador'); c &lt; 2"));

		// Reaching 2 shows the condition was still parsed after the JavaScript task ran.
		assertEquals("2", variavel(iniciaOk(codPrn), "contador"));
	}
}
