/*
 * Publishes one process that uses a formatted form and reads its metadata through
 * DataDictionaryUtils, the way the platform reads it, under the entity PROCESS_<code>_VERSION_1.
 * The class setup registers the owner, form instance 4101 and the published process once. The
 * second test then checks that the instance in use cannot be removed while an unused one can.
 */
package br.com.meldaria.workflow.model.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.workflow.ModelerTestSupport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** The form metadata of a published process, as the platform reads it (DataDictionaryUtils over the broker). */
public class ProcessoMetadataBrokerTest extends ModelerTestSupport {
	private static final int OWNER = 440;
	/**
	 * Set by the class setup and read by both tests.
	 */
	private static BigDecimal codPrn;

	@BeforeClass
	public static void publishFormulario() throws Exception {
		user(OWNER, 49);
		formattedForm(4101, "FormDadosCompra");
		codPrn = newProcess(OWNER, "Metadados", "/bpmn/formulario.bpmn");
		assertNull(publish(OWNER, codPrn, 1).response);
	}

	@Test
	public void theProcessEntityDescribesThePublishedVariables() {
		// LinkedHashMap keeps the metadata order, so the key list compared next checks the order
		// as well as the names.
		Map<String, FieldMetadata> fields = new LinkedHashMap<>();
		for (FieldMetadata f : DataDictionaryUtils.getFieldsMetadata("PROCESS_" + codPrn + "_VERSION_1")) {
			fields.put(f.getName(), f);
		}

		assertEquals(new ArrayList<>(List.of("prioridade", "responsavel", "total", "urgente", "titulo")), new ArrayList<>(fields.keySet()));
		// prioridade is list-typed, responsavel searches Usuario, total has precision 2, and
		// titulo is required with its description.
		assertEquals("L", fields.get("prioridade").getProperty("typeField"));
		FieldMetadata responsavel = fields.get("responsavel");
		assertTrue(responsavel.isSearch());
		assertEquals("Usuario", responsavel.getSearchMetadata().getTargetEntity());
		assertEquals("2", fields.get("total").getProperty("precision"));
		assertTrue(fields.get("titulo").isRequired());
		assertEquals("Título", fields.get("titulo").getDescription());
	}

	/** A formatted-form instance that a process uses cannot be dropped from the dictionary; an unused one can. */
	@Test
	public void aFormInstanceInUseCannotBeRemoved() throws Exception {
		formattedForm(4102, "FormLivre");

		// User 0 tries to remove instance 4101, which the published process uses. The call fails,
		// and the row stays in TDDINS.
		String error = call(0, "DatasetSP.removeRecord", obj("entityName", "Instancia", "pks", arr(obj("NUINSTANCIA", 4101))).toString()).error;
		assertTrue(error, error.contains("vinculado a um processo publicado"));
		assertEquals(1, count("SELECT COUNT(*) FROM TDDINS WHERE NOMEINSTANCIA = 'FormDadosCompra'"));

		// Instance 4102 is used by no process, so its removal succeeds.
		ok(0, "DatasetSP.removeRecord", obj("entityName", "Instancia", "pks", arr(obj("NUINSTANCIA", 4102))).toString());
		assertEquals(0, count("SELECT COUNT(*) FROM TDDINS WHERE NOMEINSTANCIA = 'FormLivre'"));
	}
}
