package br.com.meldaria.workflow.crudlistener;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.workflow.FormularioNativoFixture;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DatasetSP.loadRecords inside a task: the CRUD listener shows the entity as the process has
 * edited it, with the rows the form's scope and reentrancy policy let the task see. Shadow rows
 * are arranged by hand under process instances of their own (6000101...).
 */
public class ShadowTableCrudListenerTest extends FormularioNativoFixture {

	@BeforeClass
	public static void antes() throws Exception {
		prepara();
	}

	private static void pedidoSombra(long prn, long tar, String tarefa, int seq, Integer codPed, String cliente, String valor, String estado, String modified)
			throws Exception {
		sql("INSERT INTO TST6PED_FLW (IDINSTPRN, IDINSTTAR, IDTAREFA, REFERENCIA, SEQREGISTRO, CODPED, CLIENTE, VALOR, DBSTATE, MODIFIED)"
				+ " VALUES (?, ?, ?, NULL, ?, ?, ?, ?, ?, ?)", prn, tar, tarefa, seq, codPed, cliente, valor, estado, modified);
	}

	private static void itemSombra(long prn, String ref, int seq, Integer codPed, Integer seqIte, String produto, Integer qtd, String estado, String modified)
			throws Exception {
		sql("INSERT INTO TST6ITE_FLW (IDINSTPRN, IDINSTTAR, IDTAREFA, REFERENCIA, SEQREGISTRO, CODPED, SEQITE, PRODUTO, QTD, DBSTATE, MODIFIED)"
				+ " VALUES (?, 0, '', ?, ?, ?, ?, ?, ?, ?, ?)", prn, ref, seq, codPed, seqIte, produto, qtd, estado, modified);
	}

	/** The task's txProperties: instance 6000111 of Tarefa_X in process instance prn. */
	private static String tx(long prn, String politica, String escopoProcesso) {
		return "{'IDINSTPRN':'" + prn + "','IDINSTTAR':'6000111','IDTAREFA':'Tarefa_X','politicaReetrancia':'" + politica + "','ehEscopeProcesso':'" + escopoProcesso + "'}";
	}

	private static TreeSet<String> clientes(String tx) {
		return new TreeSet<>(coluna(ok(USUARIO, "DatasetSP.loadRecords", j("{'entityName':'TST6Pedido','fields':['CLIENTE'],'txProperties':" + tx + "}")), "CLIENTE"));
	}

	@Test
	public void loadRecordsShowsTheStoredRecordWithTheModifiedFieldsOfItsShadowRow() throws Exception {
		sql("INSERT INTO TST6PED (CODPED, CLIENTE, VALOR, OBS) VALUES (6301, 'Loja 6301', 10, 'fragil'), (6302, 'Loja 6302', 1, NULL)");
		pedidoSombra(6000101, 0, "", 1, 6301, null, "20", "E", "VALOR");
		pedidoSombra(6000101, 0, "", 2, null, "Novo 6301", null, "T", "CLIENTE");
		pedidoSombra(6000101, 0, "", 3, 6302, null, null, "D", "DELETE");

		JsonObject carregado = ok(USUARIO, "DatasetSP.loadRecords", j("{'entityName':'TST6Pedido','txProperties':" + tx(6000101, "C", "S") + "}"));

		assertEquals(Arrays.asList("Loja 6301", "Novo 6301"), coluna(carregado, "CLIENTE"));
		assertEquals(Arrays.asList("20.00", "null"), coluna(carregado, "VALOR"));
		assertEquals(Arrays.asList("fragil", "null"), coluna(carregado, "OBS"));
		assertEquals(Arrays.asList("1", "2"), coluna(carregado, "SEQREGISTRO"));
		assertEquals(Arrays.asList("E", "T"), coluna(carregado, "DBSTATE"));
	}

	@Test
	public void detailLoadMergesTheStoredItemsWithTheShadowAndLeavesDeletedOnesOut() throws Exception {
		sql("INSERT INTO TST6PED (CODPED, CLIENTE) VALUES (6303, 'Loja 6303')");
		sql("INSERT INTO TST6ITE (CODPED, SEQITE, PRODUTO, QTD) VALUES (6303, 1, 'Prego', 1), (6303, 2, 'Cola', 2), (6303, 3, 'Fita', 3)");
		String ref = referencia(6000201, 1);
		itemSombra(6000201, ref, 2, 6303, 1, null, null, "D", "DELETE");
		itemSombra(6000201, ref, 3, 6303, 2, null, 5, "E", "QTD");
		itemSombra(6000201, ref, 4, null, null, "Lixa", 4, "T", "PRODUTO,QTD");
		String tx = tx(6000201, "C", "S").replace("}", ",'REFERENCIA':'" + ref + "','isDetail':'S'}");

		JsonObject carregado = ok(USUARIO, "DatasetSP.loadRecords", j("{'entityName':'TST6Item','fields':['PRODUTO','QTD','SEQREGISTRO'],"
				+ "'criteria':{'expression':'this.CODPED = ?','parameters':[6303]},'txProperties':" + tx + "}"));

		List<String> produtos = coluna(carregado, "PRODUTO");
		assertEquals(new TreeSet<>(Arrays.asList("Cola", "Fita", "Lixa")), new TreeSet<>(produtos));
		assertEquals("5", coluna(carregado, "QTD").get(produtos.indexOf("Cola")));
		assertEquals("null", coluna(carregado, "SEQREGISTRO").get(produtos.indexOf("Fita")));
	}

	@Test
	public void processScopeAndReentrancyPolicyDecideWhichRowsTheTaskSees() throws Exception {
		pedidoSombra(6000301, 0, "", 1, null, "Processo", null, "T", "CLIENTE");
		pedidoSombra(6000301, 6000111, "Tarefa_X", 2, null, "Instancia 1", null, "T", "CLIENTE");
		pedidoSombra(6000301, 6000112, "Tarefa_X", 3, null, "Instancia 2", null, "T", "CLIENTE");
		pedidoSombra(6000301, 6000113, "Tarefa_Y", 4, null, "Outra tarefa", null, "T", "CLIENTE");
		pedidoSombra(6000302, 0, "", 1, null, "Outro processo", null, "T", "CLIENTE");

		assertEquals(new TreeSet<>(Arrays.asList("Processo")), clientes(tx(6000301, "C", "S")));
		assertEquals(new TreeSet<>(Arrays.asList("Instancia 1")), clientes(tx(6000301, "C", "N")));
		assertEquals(new TreeSet<>(Arrays.asList("Instancia 1", "Instancia 2")), clientes(tx(6000301, "R", "N")));
	}
}
