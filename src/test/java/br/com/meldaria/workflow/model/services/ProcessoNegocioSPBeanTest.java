package br.com.meldaria.workflow.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.workflow.WorkflowTestSupport;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

public class ProcessoNegocioSPBeanTest extends WorkflowTestSupport {

	@Test
	public void getTutorialListsTheModelerAndUserTaskHelp() {
		JsonArray help = ok(0, "ProcessoNegocioSP.getTutorial", "{}").getAsJsonArray("helpInformation");

		JsonObject modeler = help.get(0).getAsJsonObject();
		assertEquals("modeler", modeler.get("type").getAsString());
		assertTrue(modeler.get("name").getAsString().length() > 0);
		assertTrue(modeler.get("description").getAsString().contains("<b><u>"));
		JsonObject userTask = help.get(1).getAsJsonObject();
		assertEquals("userTask", userTask.get("type").getAsString());
		assertEquals("userTask.variable", userTask.getAsJsonArray("children").get(0).getAsJsonObject().get("type").getAsString());
	}
}
