/*
 * Checks which ProcessoNegocio rows DatasetSP.loadRecords returns to each user. A single
 * @BeforeClass setup creates four processes as user 320 and shares three of them through TWFCPN
 * rows. Each test reads the rows into sorted sets of CODPRN/VERSAO strings, so response order does
 * not matter. The tests only load records, so they share the setup without depending on each
 * other.
 */
package br.com.meldaria.workflow.dwfdata.listeners.twf;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.workflow.WorkflowTestSupport;

import com.google.gson.JsonElement;

import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/** Which ProcessoNegocio rows DatasetSP.loadRecords gives each user. */
public class ProcessoNegocioFinderListenerTest extends WorkflowTestSupport {

	/** Processes of user 320: A (versions 1 and 2, not shared), U (shared with user 321), G (group 34), E (teams 30 and 31). */
	private static String a, u, g, e;

	@BeforeClass
	public static void processes() throws Exception {
		// User 320 owns every process. 321, 323, 324 and 325 share group 33, which has no share,
		// so only a user share or a team membership reaches them. 322 is alone in group 34.
		user(320, 32);
		user(321, 33);
		user(322, 34);
		user(323, 33);
		user(324, 33);
		user(325, 33);
		a = create("{\"NOME\":\"A\"}");
		// Saving with the existing CODPRN of A adds version 2, which the first test expects as
		// a/2.
		create("{\"NOME\":\"A\",\"CODPRN\":" + a + "}");
		u = create("{\"NOME\":\"U\"}");
		g = create("{\"NOME\":\"G\"}");
		e = create("{\"NOME\":\"E\"}");
		// Team shares use TIPUSUGRU 'E' with the team number stored in CODUSU.
		sql("INSERT INTO TWFCPN (CODPRN, SEQUENCIA, TIPUSUGRU, CODUSU) VALUES (?, 1, 'U', 321)", u);
		sql("INSERT INTO TWFCPN (CODPRN, SEQUENCIA, TIPUSUGRU, CODUSU) VALUES (?, 1, 'G', 34)", g);
		sql("INSERT INTO TWFCPN (CODPRN, SEQUENCIA, TIPUSUGRU, CODUSU) VALUES (?, 1, 'E', 30), (?, 2, 'E', 31)", e, e);
		sql("INSERT INTO TCSEQP (NUEQUIPE, NOMEEQUIPE, ATIVA, TIPOCOORD, CODCOORD) VALUES (30, 'EQUIPE 30', 'S', 'U', 320), (31, 'EQUIPE 31', 'S', 'U', 320)");
		// 323 is a current member of team 30; 324's membership of team 31 has ended.
		sql("INSERT INTO TCSMEQ (NUEQUIPE, CODMEMBRO, TIPOMEMBRO, ATIVO, INICIOPARTICIPA, FINALPARTICIPA) VALUES "
				+ "(30, 323, 'U', 'S', DATEADD(DAY, -1, CURRENT_DATE), NULL), (31, 324, 'U', 'S', DATEADD(DAY, -9, CURRENT_DATE), DATEADD(DAY, -1, CURRENT_DATE))");
	}

	private static String create(String values) {
		// The first column of the first result row is CODPRN, since fields asks only for it.
		return ok(320, "DatasetSP.save", "{\"entityName\":\"ProcessoNegocio\",\"fields\":[\"CODPRN\"],\"records\":[{\"values\":" + values + "}]}")
				.getAsJsonArray("result").get(0).getAsJsonArray().get(0).getAsString();
	}

	/** The rows the user gets, as "CODPRN/VERSAO". */
	private static Set<String> load(int user, String extra) {
		Set<String> rows = new TreeSet<>();
		// Column 0 is CODPRN and column 1 is VERSAO, following the order of fields.
		for (JsonElement r : ok(user, "DatasetSP.loadRecords", "{\"entityName\":\"ProcessoNegocio\",\"fields\":[\"CODPRN\",\"VERSAO\"]" + extra + "}").getAsJsonArray("result")) {
			rows.add(r.getAsJsonArray().get(0).getAsString() + "/" + r.getAsJsonArray().get(1).getAsString());
		}
		return rows;
	}

	private static Set<String> rows(String... rows) {
		return new TreeSet<>(java.util.Arrays.asList(rows));
	}

	@Test
	public void loadRecordsGivesTheOwnerTheLatestVersionOfEachProcess() {
		// Without the txProperties flag only A's newest version appears. With
		// mostrar_versoes_antigas_processo_negocio = S both versions appear.
		assertEquals(rows(a + "/2", u + "/1", g + "/1", e + "/1"), load(320, ""));
		assertEquals(rows(a + "/1", a + "/2", u + "/1", g + "/1", e + "/1"), load(320, ",\"txProperties\":{\"mostrar_versoes_antigas_processo_negocio\":\"S\"}"));
	}

	@Test
	public void sharesReachTheUserTheUsersGroupAndCurrentTeamMembers() {
		assertEquals(rows(u + "/1"), load(321, ""));
		assertEquals(rows(g + "/1"), load(322, ""));
		assertEquals(rows(e + "/1"), load(323, ""));
		// 324's membership of team 31 ended yesterday, so the E share no longer reaches them; 325
		// has no share at all.
		assertEquals(rows(), load(324, ""));
		assertEquals(rows(), load(325, ""));
	}

	@Test
	public void theCallersCriteriaOnlyNarrowsTheSelection() {
		// The criteria asks for A and U, yet 325 still gets nothing and 321 gets only U.
		String criteria = ",\"criteria\":{\"expression\":\"this.CODPRN = ? OR this.CODPRN = ?\",\"parameters\":[" + a + "," + u + "]}";
		assertEquals(rows(), load(325, criteria));
		assertEquals(rows(u + "/1"), load(321, criteria));
	}
}
