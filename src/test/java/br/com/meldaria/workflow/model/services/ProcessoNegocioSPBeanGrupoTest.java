/*
 * Exercises the process-group service through the runner: inserting, renaming and deleting a
 * TWFGRU row, and reading a user's groups back as a tree whose root is labelled "<SEM GRUPO>". The
 * insert helper returns the new group number from the response's data field, and child looks up a
 * tree node by that number. Groups are stored with the user who created them as owner, and the
 * tree holds only the caller's groups. A group whose parent belongs to another user is placed at
 * the top level.
 */
package br.com.meldaria.workflow.model.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import br.com.meldaria.workflow.WorkflowTestSupport;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;

import org.junit.Test;

/** Process groups (TWFGRU) through ProcessoNegocioSP.getGrupoProcesso / saveGrupoProcesso. */
public class ProcessoNegocioSPBeanGrupoTest extends WorkflowTestSupport {

	/**
	 * Builds the insert request, adding nuGrupoPai only when a parent is given, and returns the
	 * response's "data" field, which holds the new NUGRUPO.
	 */
	private static int insert(int user, String label, Integer pai) {
		String json = "{\"param\":{\"operation\":\"insert\",\"newLabel\":\"" + label + "\"" + (pai == null ? "" : ",\"nuGrupoPai\":" + pai) + "}}";
		return ok(user, "ProcessoNegocioSP.saveGrupoProcesso", json).get("data").getAsInt();
	}

	@Test
	public void saveGrupoProcessoInsertsEditsAndDeletes() throws Exception {
		// Each test creates its own users, so the groups read back belong only to that test.
		user(301, 30);

		JsonObject inserted = ok(301, "ProcessoNegocioSP.saveGrupoProcesso", "{\"param\":{\"operation\":\"insert\",\"newLabel\":\"Compras\"}}");
		int nuGrupo = inserted.get("data").getAsInt();
		assertEquals("Compras", inserted.get("label").getAsString());
		assertEquals("Compras", value("SELECT DESCRICAO FROM TWFGRU WHERE NUGRUPO = ?", nuGrupo));
		// The creating user is stored as the owner; compareTo ignores BigDecimal scale.
		assertEquals(0, new BigDecimal(301).compareTo((BigDecimal) value("SELECT CODUSU FROM TWFGRU WHERE NUGRUPO = ?", nuGrupo)));

		ok(301, "ProcessoNegocioSP.saveGrupoProcesso", "{\"param\":{\"operation\":\"edit\",\"nuGrupo\":" + nuGrupo + ",\"newLabel\":\"Compras nacionais\"}}");
		assertEquals("Compras nacionais", value("SELECT DESCRICAO FROM TWFGRU WHERE NUGRUPO = ?", nuGrupo));

		ok(301, "ProcessoNegocioSP.saveGrupoProcesso", "{\"param\":{\"operation\":\"delete\",\"nuGrupo\":" + nuGrupo + "}}");
		assertNull(value("SELECT 1 FROM TWFGRU WHERE NUGRUPO = ?", nuGrupo));
	}

	@Test
	public void getGrupoProcessoNestsTheUsersGroupsUnderTheirParentsOrSemGrupo() throws Exception {
		user(302, 30);
		user(303, 30);
		int raiz = insert(302, "Raiz", null);
		int filho = insert(302, "Filho", raiz);
		int alheio = insert(303, "Alheio", null);
		// The parent belongs to another user, so the group goes to the root.
		int orfao = insert(302, "Orfao", alheio);

		JsonObject tree = ok(302, "ProcessoNegocioSP.getGrupoProcesso", "{}");

		assertEquals("<SEM GRUPO>", tree.get("label").getAsString());
		JsonArray top = tree.getAsJsonArray("children");
		// Only Raiz and Orfao sit at the top: Filho nests under Raiz, and Alheio belongs to user
		// 303.
		assertEquals(2, top.size());
		JsonObject raizNode = child(top, raiz);
		assertEquals(filho, raizNode.getAsJsonArray("children").get(0).getAsJsonObject().get("data").getAsInt());
		assertEquals("Orfao", child(top, orfao).get("label").getAsString());
		// Nothing of the other user's group may appear anywhere in the tree.
		assertFalse(tree.toString().contains("Alheio"));
	}

	/**
	 * Searches one children array linearly by its "data" field and fails the test, printing the
	 * array, when the number is absent.
	 */
	private static JsonObject child(JsonArray children, int nuGrupo) {
		for (JsonElement c : children) {
			if (c.getAsJsonObject().get("data").getAsInt() == nuGrupo) {
				return c.getAsJsonObject();
			}
		}
		throw new AssertionError("grupo " + nuGrupo + " fora de " + children);
	}
}
