package br.com.meldaria.workflow.crudlistener;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.workflow.FormularioNativoFixture;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DatasetSP.loadRecords inside a task: the CRUD listener shows the entity with the rows the form's
 * scope and reentrancy policy let the task see. Shadow rows are arranged by hand under process
 * instances of their own (6000301...).
 */
public class ShadowTableCrudListenerTest extends FormularioNativoFixture {

	@BeforeClass
	public static void antes() throws Exception {
		prepara();
	}

	/**
	 * REFERENCIA is NULL, so every row written here is a root shadow row. IDINSTTAR 0 with an
	 * empty IDTAREFA is the process-scope row.
	 */
	private static void pedidoSombra(long prn, long tar, String tarefa, int seq, Integer codPed, String cliente, String valor, String estado, String modified)
			throws Exception {
		sql("INSERT INTO TSTPED_FLW (IDINSTPRN, IDINSTTAR, IDTAREFA, REFERENCIA, SEQREGISTRO, CODPED, CLIENTE, VALOR, DBSTATE, MODIFIED)"
				+ " VALUES (?, ?, ?, NULL, ?, ?, ?, ?, ?, ?)", prn, tar, tarefa, seq, codPed, cliente, valor, estado, modified);
	}

	/** The task's txProperties: instance 6000111 of Tarefa_X in process instance prn. */
	private static String tx(long prn, String politica, String escopoProcesso) {
		// The task instance is fixed at 6000111.
		return "{'IDINSTPRN':'" + prn + "','IDINSTTAR':'6000111','IDTAREFA':'Tarefa_X','politicaReetrancia':'" + politica + "','ehEscopeProcesso':'" + escopoProcesso + "'}";
	}

	/**
	 * A TreeSet ignores row order and collapses duplicate names.
	 */
	private static TreeSet<String> clientes(String tx) {
		return new TreeSet<>(coluna(ok(USUARIO, "DatasetSP.loadRecords", j("{'entityName':'TSTPedido','fields':['CLIENTE'],'txProperties':" + tx + "}")), "CLIENTE"));
	}

	@Test
	public void processScopeAndReentrancyPolicyDecideWhichRowsTheTaskSees() throws Exception {
		pedidoSombra(6000301, 0, "", 1, null, "Processo", null, "T", "CLIENTE");
		pedidoSombra(6000301, 6000111, "Tarefa_X", 2, null, "Instancia 1", null, "T", "CLIENTE");
		pedidoSombra(6000301, 6000112, "Tarefa_X", 3, null, "Instancia 2", null, "T", "CLIENTE");
		pedidoSombra(6000301, 6000113, "Tarefa_Y", 4, null, "Outra tarefa", null, "T", "CLIENTE");
		pedidoSombra(6000302, 0, "", 1, null, "Outro processo", null, "T", "CLIENTE");

		// In process scope only the row of task instance 0 is seen.
		assertEquals(new TreeSet<>(Arrays.asList("Processo")), clientes(tx(6000301, "C", "S")));
		// With 'C' only the task's own instance 6000111 is seen.
		assertEquals(new TreeSet<>(Arrays.asList("Instancia 1")), clientes(tx(6000301, "C", "N")));
		// With 'R' every instance of Tarefa_X in this process is seen, but not Tarefa_Y nor
		// process 6000302.
		assertEquals(new TreeSet<>(Arrays.asList("Instancia 1", "Instancia 2")), clientes(tx(6000301, "R", "N")));
	}
}
