/*
 * Tests creating ProcessoNegocio records through DatasetSP.save, with requests built from a fixed
 * field list so each result row follows FIELDS order. One test checks that the save ignores
 * client-sent ATIVO and DHPUBLICACAO, sets version 1 and the owner, and writes the code and name
 * into the XML. The other checks that a batch failing on one record leaves no row.
 */
package br.com.meldaria.workflow.dwfdata.listeners.twf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.modelcore.runner.ServiceRunner;
import br.com.meldaria.workflow.WorkflowTestSupport;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

/** Creating ProcessoNegocio records through the record service (DatasetSP.save). */
public class ProcessoNegocioListenerTest extends WorkflowTestSupport {

	/**
	 * Result rows are read by position in this list: 0 is CODPRN, 1 is VERSAO and 5 is CODUSUDONO.
	 */
	private static final String FIELDS = "[\"CODPRN\",\"VERSAO\",\"NOME\",\"ATIVO\",\"DHPUBLICACAO\",\"CODUSUDONO\",\"XMLBPMN\"]";

	/** A save request for records given as {FIELD: value} objects. */
	private static String save(JsonObject... values) {
		JsonArray records = new JsonArray();
		for (JsonObject v : values) {
			JsonObject record = new JsonObject();
			record.add("values", v);
			records.add(record);
		}
		return "{\"entityName\":\"ProcessoNegocio\",\"fields\":" + FIELDS + ",\"records\":" + records + "}";
	}

	private static JsonObject values(String nome, String xml) {
		JsonObject v = new JsonObject();
		v.addProperty("NOME", nome);
		v.addProperty("XMLBPMN", xml);
		return v;
	}

	@Test
	public void saveStoresTheProcessInactiveUnpublishedWithItsKeyAndNameInTheXml() throws Exception {
		user(310, 31);
		JsonObject v = values("Compra de material", resource("/bpmn/compra.bpmn"));
		// These client values are sent on purpose; the assertions show the stored ATIVO is N and
		// DHPUBLICACAO stays null.
		v.addProperty("ATIVO", "S");
		v.addProperty("DHPUBLICACAO", "01/01/2024 10:00:00");

		JsonArray row = ok(310, "DatasetSP.save", save(v)).getAsJsonArray("result").get(0).getAsJsonArray();

		String codPrn = row.get(0).getAsString();
		assertEquals("1", row.get(1).getAsString());
		assertEquals("N", value("SELECT ATIVO FROM TWFPRN WHERE CODPRN = ?", codPrn));
		assertNull(value("SELECT DHPUBLICACAO FROM TWFPRN WHERE CODPRN = ?", codPrn));
		assertEquals("310", row.get(5).getAsString());
		// The CAST reads XMLBPMN as text, so toString gives the XML itself.
		String xml = value("SELECT CAST(XMLBPMN AS VARCHAR) FROM TWFPRN WHERE CODPRN = ?", codPrn).toString();
		assertTrue(xml, xml.matches("(?s).*<bpmn:process id=\"processo_" + codPrn + "\"[^>]*name=\"Compra de material\".*"));
		assertTrue(xml, xml.contains("<bpmn:participant id=\"participant_" + codPrn + "\" name=\"Compra de material\""));
	}

	@Test
	public void aFailingSaveLeavesNothingBehind() throws Exception {
		user(312, 31);
		Object before = value("SELECT COUNT(*) FROM TWFPRN");

		// The second record carries a two-process diagram and the call errors. The unchanged count
		// shows the first record was not kept either.
		ServiceRunner.Result result = call(312, "DatasetSP.save",
				save(values("Vai e volta", resource("/bpmn/compra.bpmn")), values("Dois processos", resource("/bpmn/dois-processos.bpmn"))));

		assertNotNull(result.error);
		assertEquals(before, value("SELECT COUNT(*) FROM TWFPRN"));
		assertNull(value("SELECT 1 FROM TWFPRN WHERE NOME = 'Vai e volta'"));
	}
}
