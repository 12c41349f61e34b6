/*
 * Checks the tutorial help tree returned by the ProcessoNegocioSP.getTutorial service when it is
 * called as user 0. The first two entries must be the modeler entry and the userTask entry. For
 * the serviceTask and script entries, the names of their children must match the functions
 * declared in the JavaScript prelude that ProgrammableTaskExecutor builds for that element type,
 * plus QueryExecutor. The children of the QueryExecutor entry must match the methods that the
 * interface declares.
 */
package br.com.meldaria.workflow.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.workflow.WorkflowTestSupport;
import br.com.meldaria.workflow.programmabletask.ProgrammableTaskExecutor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class ProcessoNegocioSPBeanTest extends WorkflowTestSupport {

	@Test
	public void getTutorialListsTheModelerUserTaskAndEveryScriptFunctionAndQueryExecutorMethodWithItsHelp() {
		JsonArray help = ok(0, "ProcessoNegocioSP.getTutorial", "{}").getAsJsonArray("helpInformation");

		JsonObject modeler = help.get(0).getAsJsonObject();
		assertEquals("modeler", modeler.get("type").getAsString());
		// Every description is checked for a "<b><u>" heading, which shows that the text is
		// formatted HTML and not plain text.
		assertTrue(modeler.get("description").getAsString().contains("<b><u>"));
		JsonObject userTask = help.get(1).getAsJsonObject();
		assertEquals("userTask", userTask.get("type").getAsString());
		assertEquals("userTask.variable", userTask.getAsJsonArray("children").get(0).getAsJsonObject().get("type").getAsString());

		// Each pair gives the help type to look for and the element type passed to
		// prepareScriptType, whose generated prelude is scanned for declared functions.
		for (String[] item : new String[][] {{"serviceTask", "ServiceTask"}, {"script", "SequenceFlow"}}) {
			JsonObject tutorial = null;
			// If several entries share the type, the last one wins. If none matches, tutorial
			// stays null and the loop over its children throws.
			for (JsonElement e : help) {
				if (item[0].equals(e.getAsJsonObject().get("type").getAsString())) {
					tutorial = e.getAsJsonObject();
				}
			}
			Set<String> funcoes = new TreeSet<>();
			// The group captures the identifier after "function" and whitespace, so a prelude line
			// "function foo (" adds "foo".
			Matcher m = Pattern.compile("function\\s+(\\w+)").matcher(ProgrammableTaskExecutor.prepareScriptType("//", item[1], "javascript"));
			while (m.find()) {
				funcoes.add(m.group(1));
			}
			// QueryExecutor is not a prelude function, but the help lists it as a child, so it is
			// expected too.
			funcoes.add("QueryExecutor");
			Set<String> listadas = new TreeSet<>();
			JsonArray metodos = null;
			for (JsonElement e : tutorial.getAsJsonArray("children")) {
				JsonObject funcao = e.getAsJsonObject();
				listadas.add(funcao.get("name").getAsString());
				assertTrue(funcao.toString(), funcao.get("description").getAsString().contains("<b><u>"));
				if ("QueryExecutor".equals(funcao.get("name").getAsString())) {
					metodos = funcao.getAsJsonArray("children");
				}
			}
			// Both sides are TreeSets, so order and duplicates don't matter, and the help type
			// names the failing case. This equality also guarantees that a QueryExecutor child
			// exists, so metodos is not null below.
			assertEquals(item[0], funcoes, listadas);

			Set<String> interfaceMethods = new TreeSet<>();
			// getDeclaredMethods on the interface returns only its own methods, without Object's.
			// Overloads share one name in the set.
			for (Method method : QueryExecutor.class.getDeclaredMethods()) {
				interfaceMethods.add(method.getName());
			}
			Set<String> ajuda = new TreeSet<>();
			for (JsonElement e : metodos) {
				ajuda.add(e.getAsJsonObject().get("name").getAsString());
				// For example, the help entry named next must show the call "query.next(".
				assertTrue(e.toString(), e.getAsJsonObject().get("description").getAsString().contains("query." + e.getAsJsonObject().get("name").getAsString() + "("));
			}
			assertEquals(item[0], interfaceMethods, ajuda);
		}
	}
}
