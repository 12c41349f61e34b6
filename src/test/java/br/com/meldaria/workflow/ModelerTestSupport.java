package br.com.meldaria.workflow;

import br.com.meldaria.modelcore.runner.ServiceRunner;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;

/** What the modeler's tests share: process records, shares, launchers and publishing, all through the runner's path. */
public abstract class ModelerTestSupport extends WorkflowTestSupport {

	/** A JSON object from name/value pairs (JsonElement, Number, String or null values). */
	protected static JsonObject obj(Object... nameValues) {
		JsonObject o = new JsonObject();
		// Arguments come in pairs, and an odd count fails on nameValues[i + 1]. Numbers stay JSON
		// numbers, other non-JSON values go in as their toString, and a null value is stored by
		// Gson as JsonNull.
		for (int i = 0; i < nameValues.length; i += 2) {
			Object v = nameValues[i + 1];
			o.add((String) nameValues[i], v instanceof JsonElement ? (JsonElement) v : v instanceof Number ? new JsonPrimitive((Number) v) : v == null ? null : new JsonPrimitive(v.toString()));
		}
		return o;
	}

	protected static JsonArray arr(JsonElement... elements) {
		JsonArray a = new JsonArray();
		for (JsonElement e : elements) {
			a.add(e);
		}
		return a;
	}

	/** A new process record (version 1) owned by the user, with the diagram of the resource; gives its CODPRN. */
	protected static BigDecimal newProcess(int owner, String name, String bpmnResource) throws Exception {
		// No CODPRN is sent, so the service assigns it. Asking only for CODPRN in fields puts it
		// in column 0 of the result row.
		JsonObject saved = ok(owner, "DatasetSP.save", obj("entityName", "ProcessoNegocio", "fields", arr(new JsonPrimitive("CODPRN")),
				"records", arr(obj("values", obj("NOME", name, "XMLBPMN", resource(bpmnResource))))).toString());
		return saved.getAsJsonArray("result").get(0).getAsJsonArray().get(0).getAsBigDecimal();
	}

	/** Saves the values over the process version (DatasetSP.save), with the client events and txProperties given. */
	protected static ServiceRunner.Result editProcess(int user, BigDecimal codPrn, int versao, JsonObject values, JsonObject txProperties, String... events) {
		// The pk names both CODPRN and VERSAO, so only that one version is addressed.
		JsonObject body = obj("entityName", "ProcessoNegocio", "fields", arr(new JsonPrimitive("CODPRN"), new JsonPrimitive("VERSAO")),
				"records", arr(obj("pk", obj("CODPRN", codPrn, "VERSAO", versao), "values", values)));
		if (txProperties != null) {
			body.add("txProperties", txProperties);
		}
		// Each call gets a fresh HttpSession, so no session state carries over between calls.
		return call(user, "DatasetSP.save", body.toString(), events(events), new br.com.meldaria.ws.HttpSession());
	}

	protected static ServiceRunner.Result publish(int user, BigDecimal codPrn, int versao) {
		return call(user, "ProcessoNegocioSP.publishProcess", obj("param", obj("codPrn", codPrn, "versao", versao)).toString());
	}

	protected static ServiceRunner.Result unpublish(int user, BigDecimal codPrn, int versao) {
		return call(user, "ProcessoNegocioSP.unpublishProcess", obj("param", obj("codPrn", codPrn, "versao", versao)).toString());
	}

	/** Shares the process (DatasetSP.save of CompartilhamentoProcesso) as the user. */
	protected static ServiceRunner.Result share(int user, BigDecimal codPrn, String tipo, int codigo, String edicao, String compartilhar, String iniciar) {
		// codigo goes into CODUSU whatever tipo is; the tests pass a user ('U'), group ('G') or
		// team ('E') code there.
		return call(user, "DatasetSP.save", obj("entityName", "CompartilhamentoProcesso", "records", arr(obj("values",
				obj("CODPRN", codPrn, "TIPUSUGRU", tipo, "CODUSU", codigo, "PERMITEEDICAO", edicao, "PERMITECOMPARTILHAR", compartilhar, "PERMITEINICIAR", iniciar)))).toString());
	}

	/** Starts an instance of the published process as the user (ListaTarefaSP.startProcess). */
	protected static void start(int user, BigDecimal codPrn) {
		ok(user, "ListaTarefaSP.startProcess", obj("param", obj("codPrn", codPrn)).toString());
	}

	/** A platform menu launcher of the process (TSILAN, TIPO 'IP'). */
	protected static void launcher(String resourceID, BigDecimal codPrn) throws Exception {
		// toPlainString keeps CODIGO free of exponent notation, so it reads the same as codPrn's
		// digits.
		sql("INSERT INTO TSILAN (RESOURCEID, DESCRICAO, TIPO, CODIGO) VALUES (?, ?, 'IP', ?)", resourceID, resourceID, codPrn.toPlainString());
	}

	/** A team with one current member. */
	protected static void team(int nuEquipe, int member) throws Exception {
		if (value("SELECT 1 FROM TCSEQP WHERE NUEQUIPE = ?", nuEquipe) == null) {
			sql("INSERT INTO TCSEQP (NUEQUIPE, NOMEEQUIPE) VALUES (?, ?)", nuEquipe, "EQUIPE " + nuEquipe);
		}
		// Membership starts a day back and has no end, so it is current now. Each call adds
		// another membership row, even for a member already listed.
		sql("INSERT INTO TCSMEQ (NUEQUIPE, CODMEMBRO, INICIOPARTICIPA) VALUES (?, ?, DATEADD(DAY, -1, CURRENT_TIMESTAMP))", nuEquipe, member);
	}

	/** A formatted-form instance (TDDINS, TIPOFORM 'FF') of the dictionary, when missing. */
	protected static void formattedForm(int nuInstancia, String name) throws Exception {
		// The check is by name, so an existing form under another number is kept.
		if (value("SELECT 1 FROM TDDINS WHERE NOMEINSTANCIA = ?", name) == null) {
			sql("INSERT INTO TDDINS (NUINSTANCIA, NOMEINSTANCIA, NOMETAB, DESCRINSTANCIA, ADICIONAL, TIPOFORM) VALUES (?, ?, 'TSIGRU', ?, 'N', 'FF')", nuInstancia, name, name);
		}
	}

	/** Launchers of the resource prefix granted to the user (TDDPER). */
	protected static long grants(String resourcePrefix, int codUsu, int codGrupo) throws Exception {
		// Both codes must match exactly; callers pass 0 for the side they don't grant by. The
		// prefix is used as a LIKE pattern, so "teste.share.5." matches "teste.share.5.a" and
		// "teste.share.5.b".
		return ((Number) value("SELECT COUNT(*) FROM TDDPER WHERE IDACESSO LIKE ? AND CODUSU = ? AND CODGRUPO = ?", resourcePrefix + "%", codUsu, codGrupo)).longValue();
	}

	protected static long count(String sql, Object... params) throws Exception {
		return ((Number) value(sql, params)).longValue();
	}

	/** Whether the engine holds a deployed definition processo_<codPrn> of that version. */
	protected static boolean deployed(BigDecimal codPrn, int versao) throws Exception {
		// The engine key is built from the plain CODPRN, e.g. codPrn 12 gives "processo_12".
		return value("SELECT 1 FROM CMD_ACT_RE_PROCDEF WHERE KEY_ = ? AND VERSION_ = ?", "processo_" + codPrn.toPlainString(), versao) != null;
	}
}
