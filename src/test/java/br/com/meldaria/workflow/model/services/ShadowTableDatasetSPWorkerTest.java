/*
 * Checks that DatasetSP.save and DatasetSP.removeRecord write to the *_FLW shadow tables of a
 * native form's entities while a process instance is running. Each test starts an instance through
 * the fixture's inicia and takes ids[0] as IDINSTPRN. It then calls the service as USUARIO with
 * the instance's txProperties and reads the shadow rows back by SQL. The expected DBSTATE values
 * are 'T' for rows created in the flow, 'E' for edited stored records and 'D' for removed stored
 * records. The base tables TSTPED and TSTITE are only checked to stay as they were.
 */
package br.com.meldaria.workflow.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.workflow.FormularioNativoFixture;

import com.google.gson.JsonObject;

import java.math.BigDecimal;

import org.junit.BeforeClass;
import org.junit.Test;

/** DatasetSP.save and removeRecord of a native form's entity inside a task go to the task's shadow rows. */
public class ShadowTableDatasetSPWorkerTest extends FormularioNativoFixture {

	@BeforeClass
	public static void antes() throws Exception {
		// Runs the fixture's shared setup once, before any test of the class.
		prepara();
	}

	/** The client sends back the shadow ids of the row it loaded; the start form's row must be the one updated. */
	@Test
	public void saveInTheTaskUpdatesTheStartFormRowInPlace() throws Exception {
		// The start form creates one TSTPedido shadow row with CLIENTE Edicao and VALOR 10.
		BigDecimal[] ids = inicia("[{'entityName':'TSTPedido','records':[{'record':[{'name':'CLIENTE','value':'Edicao'},{'name':'VALOR','value':'10'}]}]}]");
		// The loaded record supplies the shadow key columns IDINSTTAR, IDTAREFA and SEQREGISTRO,
		// which the save's pk sends back as a client would.
		JsonObject carregado = ok(USUARIO, "DatasetSP.loadRecords", j("{'entityName':'TSTPedido','txProperties':" + tx(ids) + "}"));

		// fields lists the columns in order, and values maps each index to a new value: '0' is
		// VALOR, set to 20.
		ok(USUARIO, "DatasetSP.save", j("{'entityName':'TSTPedido','fields':['VALOR'],'records':[{'values':{'0':'20'},'pk':{'IDINSTPRN':'" + ids[0]
				+ "','IDINSTTAR':'" + coluna(carregado, "IDINSTTAR").get(0) + "','IDTAREFA':'" + coluna(carregado, "IDTAREFA").get(0)
				+ "','REFERENCIA':null,'SEQREGISTRO':'" + coluna(carregado, "SEQREGISTRO").get(0) + "'}}],"
				+ "'txProperties':" + tx(ids) + ",'standAloneFieldsMD':" + MD + "}"));

		// A count of 1 proves the save updated the existing row and did not add a second one.
		assertEquals(1L, value("SELECT COUNT(*) FROM TSTPED_FLW WHERE IDINSTPRN = ?", ids[0]));
		// CLIENTE keeps its start value while VALOR becomes 20, and the row stays 'T' because it
		// was created in the flow.
		assertEquals("Edicao", value("SELECT CLIENTE FROM TSTPED_FLW WHERE IDINSTPRN = ? AND VALOR = 20 AND DBSTATE = 'T'", ids[0]));
	}

	@Test
	public void saveAddsATransientRowOrAnExistentOneForAFullKey() throws Exception {
		// A stored order 6202 exists only in the base table, so saving it in the task must create
		// its shadow copy.
		sql("INSERT INTO TSTPED (CODPED, CLIENTE) VALUES (6202, 'Loja 6202')");
		// The start form has no records, so every shadow row here comes from the saves below.
		BigDecimal[] ids = inicia("[{'entityName':'TSTPedido','records':[]}]");

		// With no pk, the save adds a new transient row that has no CODPED.
		ok(USUARIO, "DatasetSP.save", j("{'entityName':'TSTPedido','fields':['CLIENTE'],'records':[{'values':{'0':'Novo'}}],"
				+ "'txProperties':" + tx(ids) + ",'standAloneFieldsMD':" + MD + "}"));
		// A pk that carries CODPED 6202 but a null SEQREGISTRO refers to the stored record. It
		// becomes an 'E' shadow row holding the changed OBS.
		ok(USUARIO, "DatasetSP.save", j("{'entityName':'TSTPedido','fields':['OBS'],'records':[{'values':{'0':'x'},'pk':{'CODPED':'6202','IDINSTPRN':'" + ids[0]
				+ "','IDINSTTAR':'0','IDTAREFA':'','REFERENCIA':null,'SEQREGISTRO':null}}],'txProperties':" + tx(ids) + ",'standAloneFieldsMD':" + MD + "}"));

		Object novo = value("SELECT SEQREGISTRO FROM TSTPED_FLW WHERE IDINSTPRN = ? AND IDINSTTAR = 0 AND CLIENTE = 'Novo' AND CODPED IS NULL AND DBSTATE = 'T'", ids[0]);
		Object existente = value("SELECT SEQREGISTRO FROM TSTPED_FLW WHERE IDINSTPRN = ? AND IDINSTTAR = 0 AND CODPED = 6202 AND OBS = 'x' AND DBSTATE = 'E'", ids[0]);
		assertNotNull(novo);
		assertNotNull(existente);
		// Different SEQREGISTRO values show the two saves produced two separate shadow rows.
		assertNotEquals(novo, existente);
	}

	@Test
	public void removeMarksAStoredRecordDeletedAndDropsATransientOne() throws Exception {
		sql("INSERT INTO TSTPED (CODPED, CLIENTE) VALUES (6203, 'Loja 6203')");
		sql("INSERT INTO TSTITE (CODPED, SEQITE, PRODUTO) VALUES (6203, 1, 'Prego')");
		// The start form adds one order row and one transient item, Parafuso, as its detail.
		BigDecimal[] ids = inicia("[{'entityName':'TSTPedido','records':[{'record':[{'name':'CLIENTE','value':'Remocao'}]}],"
				+ "'detalhes':[{'entityName':'TSTItem','records':[{'record':[{'name':'PRODUTO','value':'Parafuso'}]}]}]}]");
		// The parent's shadow SEQREGISTRO is turned into the REFERENCIA that ties the detail rows
		// to the order.
		String ref = referencia(ids[0], value("SELECT SEQREGISTRO FROM TSTPED_FLW WHERE IDINSTPRN = ?", ids[0]));
		Object seqItem = value("SELECT SEQREGISTRO FROM TSTITE_FLW WHERE IDINSTPRN = ?", ids[0]);

		// The first removal targets the transient item through its SEQREGISTRO.
		ok(USUARIO, "DatasetSP.removeRecord", j("{'entityName':'TSTItem','pks':[{'IDINSTPRN':'" + ids[0] + "','IDINSTTAR':'0','IDTAREFA':'','REFERENCIA':'" + ref
				+ "','SEQREGISTRO':'" + seqItem + "'}],'txProperties':" + txDetalhe(ids, ref) + ",'standAloneFieldsMD':" + MD + "}"));
		// The second removal targets the stored item through its base key CODPED 6203 and SEQITE
		// 1, with no SEQREGISTRO.
		ok(USUARIO, "DatasetSP.removeRecord", j("{'entityName':'TSTItem','pks':[{'CODPED':'6203','SEQITE':'1','IDINSTPRN':'" + ids[0] + "','IDINSTTAR':'0','IDTAREFA':'',"
				+ "'REFERENCIA':'" + ref + "','SEQREGISTRO':null}],'txProperties':" + txDetalhe(ids, ref) + ",'standAloneFieldsMD':" + MD + "}"));

		// The transient item's shadow row is deleted outright.
		assertNull(value("SELECT 1 FROM TSTITE_FLW WHERE IDINSTPRN = ? AND PRODUTO = 'Parafuso'", ids[0]));
		// The stored item gets a 'D' shadow row under the parent's REFERENCIA, while its TSTITE
		// row is still present.
		assertEquals("D", value("SELECT DBSTATE FROM TSTITE_FLW WHERE IDINSTPRN = ? AND CODPED = 6203 AND SEQITE = 1 AND REFERENCIA = ?", ids[0], ref));
		assertTrue(value("SELECT 1 FROM TSTITE WHERE CODPED = 6203 AND SEQITE = 1") != null);
	}

	/** Each removed record also marks its merge-on-root complement, from the second key on too. */
	@Test
	public void removeOfSeveralRecordsMarksEachWithItsMergeOnRootComplement() throws Exception {
		sql("INSERT INTO TSTPED (CODPED, CLIENTE) VALUES (6204, 'Loja 6204'), (6205, 'Loja 6205')");
		BigDecimal[] ids = inicia("[{'entityName':'TSTPedido','records':[]}]");

		// Two keys in one call. Neither has a SEQREGISTRO, so both refer to stored orders.
		ok(USUARIO, "DatasetSP.removeRecord", j("{'entityName':'TSTPedido','pks':[{'CODPED':'6204','IDINSTPRN':'" + ids[0] + "','IDINSTTAR':'0','IDTAREFA':'','REFERENCIA':null,'SEQREGISTRO':null},"
				+ "{'CODPED':'6205','IDINSTPRN':'" + ids[0] + "','IDINSTTAR':'0','IDTAREFA':'','REFERENCIA':null,'SEQREGISTRO':null}],'txProperties':" + tx(ids) + ",'standAloneFieldsMD':" + MD + "}"));

		assertEquals(2L, value("SELECT COUNT(*) FROM TSTPED_FLW WHERE IDINSTPRN = ? AND CODPED IN (6204, 6205) AND DBSTATE = 'D'", ids[0]));
		// A count of 2 in TSTCPL_FLW shows the complement is marked for the second key as well as
		// for the first.
		assertEquals(2L, value("SELECT COUNT(*) FROM TSTCPL_FLW WHERE IDINSTPRN = ? AND CODPED IN (6204, 6205) AND DBSTATE = 'D'", ids[0]));
	}
}
