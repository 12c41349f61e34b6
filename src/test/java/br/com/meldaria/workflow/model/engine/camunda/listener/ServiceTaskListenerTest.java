/*
 * Runs each kind of service task a published process can reach. These are JavaScript and Groovy
 * scripts that read and set variables and touch records, a Java class from a module, and a stored
 * procedure. Each test builds a diagram with the fixture's diagrama and script helpers, publishes
 * it, starts it with iniciaOk or inicia, and then reads variables through variavel and rows
 * through SQL. Failures are checked both for their error text and for what the rollback leaves
 * behind. No TWFIPRN instance and none of the rows the script touched may survive, but a history
 * row in TWFHIPRN must.
 */
package br.com.meldaria.workflow.model.engine.camunda.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.modelcore.runner.ServiceRunner;
import br.com.meldaria.workflow.programmabletask.TarefaServicoFixture;

import java.math.BigDecimal;

import org.junit.BeforeClass;
import org.junit.Test;

/** Service tasks (script, Java, procedure) of a published process, started through the task list. */
public class ServiceTaskListenerTest extends TarefaServicoFixture {

	@BeforeClass
	public static void prepara() throws Exception {
		// Hides the fixture's prepara, so the shared preparation runs only through this call.
		TarefaServicoFixture.prepara();
	}

	@Test
	public void javascriptTaskReadsAndSetsVariablesAndSavesTheRecordsItTouched() throws Exception {
		// The script never calls save. The assertions below show that the group, user and form
		// rows it created or changed are saved anyway.
		BigDecimal codPrn = publica(diagrama("", script("javascript", ""
				+ "var nome = getCampo('nome');\n"
				+ "setCampo('total', getCampo('qtd') * getCampo('preco'));\n"
				+ "setCampo('situacao', 'JS:' + nome);\n"
				+ "var g = novaLinha('GrupoUsuario'); g.setCampo('CODGRUPO', 71); g.setCampo('NOMEGRUPO', 'Grupo ' + nome);\n"
				+ "var u = carregaLinha('Usuario', [700]); u.setCampo('EMAIL', 'ana@exemplo.test');\n"
				+ "var item = novaLinhaFormulario('AD_ITEM'); item.setCampo('DESCR', 'item ' + nome); item.setCampo('VALOR', 2.5);\n"
				+ "var d = buscarDados(['NOMEUSU', 'CODGRUPO'], 'TSIUSU', 'CODUSU = :U', [700]);\n"
				+ "eMail('Pedido', 'Item ' + nome, 'script@exemplo.test');\n"
				+ "var q = getQuery(); q.setParam('U', 700);\n"
				+ "q.nativeSelect('SELECT NOMEUSU, CODGRUPO FROM TSIUSU WHERE CODUSU = :U');\n"
				+ "var lido = q.next() ? q.getString('NOMEUSU') + '/' + q.getInt('CODGRUPO') : 'nada'; q.close();\n"
				+ "setCampo('resultado', d.get('NOMEUSU') + '|' + lido + '|'\n"
				+ "    + getLista(\"SELECT CODUSU AS COLUNA, 'U' AS TIPO FROM TSIUSU WHERE CODUSU = ?\", [700]));")));

		BigDecimal id = iniciaOk(codPrn, "nome", "Caneta", "qtd", "4", "preco", "2.5");

		// total is qtd 4 times preco 2.5, which gives 10.
		assertEquals("10", variavel(id, "total"));
		assertEquals("JS:Caneta", variavel(id, "situacao"));
		// resultado joins three reads of user 700. USUARIO 700 comes from buscarDados. USUARIO
		// 700/70 comes from the native query reading NOMEUSU and CODGRUPO. U=700 comes from
		// getLista printing TIPO=COLUNA.
		assertEquals("USUARIO 700|USUARIO 700/70|U=700", variavel(id, "resultado"));
		assertEquals("Grupo Caneta", value("SELECT NOMEGRUPO FROM TSIGRU WHERE CODGRUPO = 71"));
		assertEquals("ana@exemplo.test", value("SELECT EMAIL FROM TSIUSU WHERE CODUSU = 700"));
		assertEquals("Pedido|Item Caneta", value("SELECT ASSUNTO || '|' || MENSAGEM FROM TMDFMG WHERE EMAIL = 'script@exemplo.test'"));
		// The form row is tied to the instance with IDINSTTAR 0, and VALOR comes back with two
		// decimals as 2.50.
		assertEquals("item Caneta 0 2.50", value("SELECT DESCR || ' ' || IDINSTTAR || ' ' || VALOR FROM AD_ITEM WHERE IDINSTPRN = ?", id));
	}

	@Test
	public void groovyTaskLoadsFormRowsAndSavesWhatItChanged() throws Exception {
		// Language "java" runs Groovy here. The script saves its new row explicitly, reads the
		// form rows back and doubles the first VALOR.
		BigDecimal codPrn = publica(diagrama("", script("java", ""
				+ "def nova = novaLinhaFormulario('AD_ITEM')\n"
				+ "nova.setCampo('DESCR', 'groovy')\n"
				+ "nova.setCampo('VALOR', 4)\n"
				+ "nova.save()\n"
				+ "def linhas = getLinhasFormulario('AD_ITEM')\n"
				+ "linhas[0].setCampo('VALOR', linhas[0].getCampo('VALOR') * 2)\n"
				+ "def nome = buscarDado('NOMEUSU', 'TSIUSU', 'CODUSU = ?', 700)\n"
				+ "setCampo('situacao', 'GROOVY:' + linhas.length + ':' + getCampo('nome') + ':' + nome)\n"
				+ "setCampo('total', getCampo('preco') * getCampo('qtd'))")));

		BigDecimal id = iniciaOk(codPrn, "nome", "Lápis", "qtd", "3", "preco", "1.5");

		// linhas.length is 1, so the row saved a moment earlier is the only row read back.
		assertEquals("GROOVY:1:Lápis:USUARIO 700", variavel(id, "situacao"));
		assertEquals("4.5", variavel(id, "total"));
		// The saved 4 doubled gives 8, stored as 8.00.
		assertEquals(new BigDecimal("8.00"), value("SELECT VALOR FROM AD_ITEM WHERE IDINSTPRN = ?", id));
	}

	@Test
	public void javaTaskRunsTheClassOfTheModule() throws Exception {
		// Type 0 runs the named class from module 70 as user 0.
		BigDecimal codPrn = publica(diagrama("", "<snk:serviceTaskExtension type=\"0\" codUsuExec=\"0\" module=\"70\" class=\"modtarefa.TarefaRegistro\"/>"));

		BigDecimal id = iniciaOk(codPrn, "qtd", "4", "data", "12/03/2024");

		// A Java task gets the variables as stored: integers as Long, dates as Timestamp.
		assertEquals("JAVA:4:Long:Timestamp", variavel(id, "resultado"));
		// The class also writes an AD_LOG row whose ORIGEM is java.
		assertEquals("java", value("SELECT ORIGEM FROM AD_LOG WHERE IDINST = ?", id));
	}

	@Test
	public void procedureTaskCallsTheProcedureAndFailsOnItsErrorMessage() throws Exception {
		// Type 1 calls the REGISTRA procedure.
		BigDecimal codPrn = publica(diagrama("", "<snk:serviceTaskExtension type=\"1\" codUsuExec=\"0\" prcName=\"REGISTRA\"/>"));
		BigDecimal id = iniciaOk(codPrn);
		String chamada = (String) value("SELECT TEXTO FROM AD_LOG WHERE ORIGEM = 'proc' AND IDINST = ?", id);
		// REGISTRA logs the element id and a 36-character value of hex digits and hyphens.
		assertTrue(chamada, chamada.matches("Tarefa_Servico\\|[-0-9a-f]{36}"));

		// RECUSA makes the procedure report an error, which must fail the start.
		BigDecimal recusa = publica(diagrama("", "<snk:serviceTaskExtension type=\"1\" codUsuExec=\"0\" prcName=\"RECUSA\"/>"));
		ServiceRunner.Result result = inicia(recusa);
		// Everything before the first ": Erro" is cut away, so only the procedure part of the
		// message is compared.
		assertEquals("Erro ao executar a procedure RECUSA: Saldo insuficiente para Tarefa_Servico", result.error.replaceFirst("^.*?: Erro", "Erro"));
		// The failed start leaves no instance for the process.
		assertNull(value("SELECT 1 FROM TWFIPRN WHERE CODPRN = ?", recusa));
	}

	@Test
	public void scriptErrorFailsTheStepAndLeavesAFailureInTheHistory() throws Exception {
		// Sets a variable and creates group 72 before calling a function that does not exist.
		BigDecimal js = publica(diagrama("", script("javascript",
				"setCampo('situacao', 'antes');\nvar g = novaLinha('GrupoUsuario'); g.setCampo('CODGRUPO', 72); g.setCampo('NOMEGRUPO', 'Teste');\nnaoExiste();")));
		BigDecimal groovy = publica(diagrama("", script("java", "throw new IllegalStateException('recusado pelo groovy')")));

		ServiceRunner.Result erroJs = inicia(js);
		ServiceRunner.Result erroGroovy = inicia(groovy);

		assertTrue(erroJs.error, erroJs.error.contains("Erro ao executar o script: ReferenceError: \"naoExiste\" is not defined"));
		assertTrue(erroGroovy.error, erroGroovy.error.contains("Erro ao executar o script") && erroGroovy.error.contains("recusado pelo groovy"));
		// Neither failed start leaves an instance, and group 72 was rolled back with it.
		assertNull(value("SELECT 1 FROM TWFIPRN WHERE CODPRN IN (?, ?)", js, groovy));
		assertNull(value("SELECT 1 FROM TSIGRU WHERE CODGRUPO = 72"));
		// Written after the rollback, in a transaction of its own, for the instance that was undone.
		assertEquals("S F Tarefa_Servico", value("SELECT TIPO || ' ' || STATUS || ' ' || IDELEMENTO FROM TWFHIPRN"
				+ " WHERE RESUMO LIKE 'Erro ao executar servico: SCRIPT, %naoExiste%'"));
		// The Groovy failure also leaves exactly one history row.
		assertEquals(1L, value("SELECT COUNT(*) FROM TWFHIPRN WHERE RESUMO LIKE 'Erro ao executar servico: SCRIPT, %recusado pelo groovy%'"));
	}

	@Test
	public void taskRunMoreOftenThanTheParameterAllowsIsStopped() throws Exception {
		// The diagram holds a %VOLTAS% placeholder, replaced here by the number of times the loop
		// runs the service task.
		String laco = resource("/bpmn/laco-servico.bpmn");
		BigDecimal tres = publica(laco.replace("%VOLTAS%", "3"));
		BigDecimal quatro = publica(laco.replace("%VOLTAS%", "4"));

		// Three runs are allowed and leave contador at 3. Four runs are refused with the loop
		// message, and no instance is kept.
		assertEquals("3", variavel(iniciaOk(tres), "contador"));
		ServiceRunner.Result result = inicia(quatro);
		assertEquals("A tarefa de serviço Tarefa_Conta foi executada mais vezes que o máximo permitido. Verifique se o fluxo não está em laço.", result.error);
		assertNull(value("SELECT 1 FROM TWFIPRN WHERE CODPRN = ?", quatro));
	}
}
