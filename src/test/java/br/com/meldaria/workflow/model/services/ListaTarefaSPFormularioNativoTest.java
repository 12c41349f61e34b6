/*
 * Drives the task-list service through the runner to check how native form data moves. Starting a
 * process stores the start form in the _FLW shadow tables as rows in state 'T'. Finishing the task
 * writes those rows to the entity tables and clears the shadows. The class setup runs once for all
 * tests, and each test starts its own process instance, so most shadow queries filter by that
 * instance id. The tests also cover partial updates and deletions of stored records, keeping
 * processes apart, and a refused finish that leaves both the task and its shadow rows in place.
 */
package br.com.meldaria.workflow.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.modelcore.runner.ServiceRunner;
import br.com.meldaria.workflow.FormularioNativoFixture;

import java.math.BigDecimal;

import org.junit.BeforeClass;
import org.junit.Test;

/** Native forms in ListaTarefaSP: the start form goes to the shadow table, finishTask takes it to the entity. */
public class ListaTarefaSPFormularioNativoTest extends FormularioNativoFixture {

	@BeforeClass
	public static void antes() throws Exception {
		// Runs once for the whole class, so every test shares what it sets up; tests keep their
		// rows apart through distinct CLIENTE values and their own instance ids.
		prepara();
	}

	@Test
	public void startProcessKeepsTheNativeStartFormAsTransientShadowRows() throws Exception {
		// The form holds one root TSTPedido record and two TSTItem detail records under
		// 'detalhes'. Below, ids[0] is used as the process instance (IDINSTPRN) and ids[1] as the
		// task instance (IDINSTTAR).
		BigDecimal[] ids = inicia("[{'entityName':'TSTPedido','records':[{'record':[{'name':'CLIENTE','value':'Inicio'},{'name':'VALOR','value':'150.5'}]}],"
				+ "'detalhes':[{'entityName':'TSTItem','records':[{'record':[{'name':'PRODUTO','value':'Parafuso'}]},{'record':[{'name':'PRODUTO','value':'Porca'}]}]}]}]");

		// The root shadow row of the start form has task instance 0, no REFERENCIA because it is
		// the root, state 'T', and typed values: the text '150.5' is matched as the number 150.5.
		Object seq = value("SELECT SEQREGISTRO FROM TSTPED_FLW WHERE IDINSTPRN = ? AND IDINSTTAR = 0 AND REFERENCIA IS NULL AND DBSTATE = 'T'"
				+ " AND CLIENTE = 'Inicio' AND VALOR = 150.5", ids[0]);
		assertNotNull(seq);
		// Details point to their parent through a REFERENCIA text built from the instance id and
		// the root's SEQREGISTRO, so both items must be found under exactly that text.
		assertEquals(2L, value("SELECT COUNT(*) FROM TSTITE_FLW WHERE IDINSTPRN = ? AND DBSTATE = 'T' AND REFERENCIA = ?", ids[0], referencia(ids[0], seq)));
		// Nothing reaches the entity table while the task is still open.
		assertEquals(0L, value("SELECT COUNT(*) FROM TSTPED WHERE CLIENTE = 'Inicio'"));
	}

	/** Also catches details looked up under another REFERENCIA text than the one they were stored with. */
	@Test
	public void finishTaskCreatesTheRecordWithItsDetailsAndMergeOnRootComplementAndClearsTheShadow() throws Exception {
		BigDecimal[] ids = inicia("[{'entityName':'TSTPedido','records':[{'record':[{'name':'CLIENTE','value':'Fim'}]}],"
				+ "'detalhes':[{'entityName':'TSTItem','records':[{'record':[{'name':'PRODUTO','value':'Prego'}]},{'record':[{'name':'PRODUTO','value':'Cola'}]}]}]}]");
		// A stand-alone TSTComplemento record saved in the same task context. On finish it must be
		// merged onto the root, so its NOTA appears under the new order's CODPED.
		ok(USUARIO, "DatasetSP.save", j("{'entityName':'TSTComplemento','fields':['NOTA'],'records':[{'values':{'0':'entregar cedo'}}],"
				+ "'txProperties':" + tx(ids) + ",'standAloneFieldsMD':" + MD + "}"));

		ServiceRunner.Result result = finaliza(ids);

		assertNull(result.error);
		// CODPED exists only once the finish has created the order; it is the key that links the
		// items and the complement to the order.
		Object codPed = value("SELECT CODPED FROM TSTPED WHERE CLIENTE = 'Fim'");
		assertNotNull(codPed);
		assertEquals(2L, value("SELECT COUNT(*) FROM TSTITE WHERE CODPED = ? AND PRODUTO IN ('Prego', 'Cola')", codPed));
		assertEquals("entregar cedo", value("SELECT NOTA FROM TSTCPL WHERE CODPED = ?", codPed));
		// The three counts are summed and must give zero, so every shadow row of this instance is
		// cleared: root, detail and complement.
		assertEquals(0L, value("SELECT (SELECT COUNT(*) FROM TSTPED_FLW WHERE IDINSTPRN = ?) + (SELECT COUNT(*) FROM TSTITE_FLW WHERE IDINSTPRN = ?)"
				+ " + (SELECT COUNT(*) FROM TSTCPL_FLW WHERE IDINSTPRN = ?)", ids[0], ids[0], ids[0]));
		// A conclusion timestamp shows that the task was closed.
		assertNotNull(value("SELECT DHCONCLUSAO FROM TWFITAR WHERE IDINSTTAR = ?", ids[1]));
	}

	/**
	 * The stored record's shadow row has no CLIENTE (a required field): validation merges it over the
	 * stored record, and the save writes only OBS, so VALOR changed meanwhile survives.
	 */
	@Test
	public void finishTaskUpdatesOnlyTheModifiedFieldsAndDeletesTheRemovedRecords() throws Exception {
		// A stored order 6201 with two items, which the process then edits through shadow rows
		// instead of creating a new record.
		sql("INSERT INTO TSTPED (CODPED, CLIENTE, VALOR) VALUES (6201, 'Loja 6201', 10)");
		sql("INSERT INTO TSTITE (CODPED, SEQITE, PRODUTO, QTD) VALUES (6201, 1, 'Prego', 1), (6201, 2, 'Cola', 2)");
		// No start records are given, so the edit below supplies the root shadow row.
		BigDecimal[] ids = inicia("[{'entityName':'TSTPedido','records':[]}]");
		// Saves only OBS for the stored CODPED 6201 and reads back the SEQREGISTRO it gets, which
		// is needed to build the REFERENCIA of its details.
		String seq = coluna(ok(USUARIO, "DatasetSP.save", j("{'entityName':'TSTPedido','fields':['OBS','SEQREGISTRO'],'records':[{'values':{'0':'revisado'},"
				+ "'pk':{'CODPED':'6201','IDINSTPRN':'" + ids[0] + "','IDINSTTAR':'0','IDTAREFA':'','REFERENCIA':null,'SEQREGISTRO':null}}],"
				+ "'txProperties':" + tx(ids) + ",'standAloneFieldsMD':" + MD + "}")), "SEQREGISTRO").get(0);
		String ref = referencia(ids[0], seq);
		// Removing item 1 under the root's REFERENCIA records a deletion in the shadow; txDetalhe
		// gives the detail context for that REFERENCIA.
		ok(USUARIO, "DatasetSP.removeRecord", j("{'entityName':'TSTItem','pks':[{'CODPED':'6201','SEQITE':'1','IDINSTPRN':'" + ids[0] + "','IDINSTTAR':'0',"
				+ "'IDTAREFA':'','REFERENCIA':'" + ref + "','SEQREGISTRO':null}],'txProperties':" + txDetalhe(ids, ref) + ",'standAloneFieldsMD':" + MD + "}"));
		// A change made outside the task. It must survive the finish, because only OBS is written.
		sql("UPDATE TSTPED SET VALOR = 55 WHERE CODPED = 6201");

		ServiceRunner.Result result = finaliza(ids);

		assertNull(result.error);
		assertEquals("Loja 6201", value("SELECT CLIENTE FROM TSTPED WHERE CODPED = 6201"));
		assertEquals("revisado", value("SELECT OBS FROM TSTPED WHERE CODPED = 6201"));
		// compareTo is used instead of equals because BigDecimal equals also compares scale.
		assertEquals(0, new BigDecimal(55).compareTo((BigDecimal) value("SELECT VALOR FROM TSTPED WHERE CODPED = 6201")));
		assertNull(value("SELECT 1 FROM TSTITE WHERE CODPED = 6201 AND SEQITE = 1"));
		assertEquals("Cola", value("SELECT PRODUTO FROM TSTITE WHERE CODPED = 6201 AND SEQITE = 2"));
	}

	/** Another process with the same task id and version saves to the destination only at its later task. */
	@Test
	public void finishTaskUsesOnlyTheFormsOfItsOwnProcess() throws Exception {
		BigDecimal aprovar = publishProcess(0, "Pedido aprovar", 60, resource("/bpmn/pedido-aprovar.bpmn"));
		// Starts the second diagram with CLIENTE 'Aprovar' as its native start form.
		ok(0, "ListaTarefaSP.startProcess", j("{'param':{'codPrn':" + aprovar + ",'formulario':{'nativo':[{'entityName':'TSTPedido','records':[{'record':[{'name':'CLIENTE','value':'Aprovar'}]}]}]}}}"));
		// The highest instance id of that process is the instance just started.
		BigDecimal prn = (BigDecimal) value("SELECT MAX(IDINSTPRN) FROM TWFIPRN WHERE CODPRN = ?", aprovar);

		// Finishes Tarefa_Revisar with this process's own ids; the record is expected to stay in
		// the shadow table only.
		ServiceRunner.Result result = call(USUARIO, "ListaTarefaSP.finishTask", "{\"param\":{\"taskInstanceId\":" + value("SELECT IDINSTTAR FROM TWFITAR WHERE IDINSTPRN = ?", prn)
				+ ",\"processInstanceId\":" + prn + ",\"taskIdElemento\":\"Tarefa_Revisar\",\"processId\":" + aprovar + "}}");

		assertNull(result.error);
		assertEquals(0L, value("SELECT COUNT(*) FROM TSTPED WHERE CLIENTE = 'Aprovar'"));
		assertEquals(1L, value("SELECT COUNT(*) FROM TSTPED_FLW WHERE IDINSTPRN = ? AND CLIENTE = 'Aprovar'", prn));
	}

	@Test
	public void finishTaskRefusesANativeRecordMissingARequiredFieldAndKeepsTheTaskOpen() throws Exception {
		// The form sets OBS but not CLIENTE, so validation must reject it.
		BigDecimal[] ids = inicia("[{'entityName':'TSTPedido','records':[{'record':[{'name':'OBS','value':'Sem cliente'}]}]}]");

		ServiceRunner.Result result = finaliza(ids);

		// The error text is also the failure message, so an unexpected error shows up in the test
		// output.
		assertTrue(String.valueOf(result.error), result.error != null && result.error.contains("Cliente"));
		// No conclusion timestamp: the task stays open, its shadow row is kept and nothing is
		// written.
		assertNull(value("SELECT DHCONCLUSAO FROM TWFITAR WHERE IDINSTTAR = ?", ids[1]));
		assertEquals(1L, value("SELECT COUNT(*) FROM TSTPED_FLW WHERE IDINSTPRN = ?", ids[0]));
		assertEquals(0L, value("SELECT COUNT(*) FROM TSTPED WHERE OBS = 'Sem cliente'"));
	}
}
