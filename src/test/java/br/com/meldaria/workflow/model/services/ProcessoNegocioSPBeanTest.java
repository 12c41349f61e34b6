package br.com.meldaria.workflow.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.modelcore.runner.Platform;
import br.com.meldaria.modelcore.runner.ServiceRunner;
import br.com.meldaria.ws.HttpSession;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProcessoNegocioSPBeanTest {

	@BeforeClass
	public static void startPlatform() throws Exception {
		Platform.start("jdbc:h2:mem:workflow;DB_CLOSE_DELAY=-1");
	}

	static ServiceRunner.Result call(String service, JsonObject body) {
		return ServiceRunner.call(BigDecimal.ZERO, service, body, Collections.emptySet(), new HttpSession());
	}

	@Test
	public void getTutorialListsTheModelerAndUserTaskHelp() {
		ServiceRunner.Result result = call("ProcessoNegocioSP.getTutorial", new JsonObject());

		assertNull(result.error);
		JsonArray help = result.response.getAsJsonArray("helpInformation");
		JsonObject modeler = help.get(0).getAsJsonObject();
		assertEquals("modeler", modeler.get("type").getAsString());
		assertTrue(modeler.get("name").getAsString().length() > 0);
		assertTrue(modeler.get("description").getAsString().contains("<b><u>"));
		JsonObject userTask = help.get(1).getAsJsonObject();
		assertEquals("userTask", userTask.get("type").getAsString());
		assertEquals("userTask.variable", userTask.getAsJsonArray("children").get(0).getAsJsonObject().get("type").getAsString());
	}
}
