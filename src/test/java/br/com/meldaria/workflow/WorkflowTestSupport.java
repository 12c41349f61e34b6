package br.com.meldaria.workflow;

import br.com.meldaria.modelcore.runner.Platform;
import br.com.meldaria.modelcore.runner.ServiceRunner;
import br.com.meldaria.ws.HttpSession;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * What the tests share: one in-memory platform for the whole run, service calls through the
 * runner's own path, and plain SQL to arrange and read rows.
 */
public abstract class WorkflowTestSupport {

	static {
		// A static initializer runs once per class load. DB_CLOSE_DELAY=-1 keeps H2's in-memory
		// database alive after connections close, so rows persist across test classes.
		try {
			Platform.start("jdbc:h2:mem:workflow;DB_CLOSE_DELAY=-1");
		} catch (Exception e) {
			// If this fails, the class is unusable, and later uses fail with NoClassDefFoundError.
			throw new ExceptionInInitializerError(e);
		}
	}

	/** Calls a service as the user, with no client event registered. */
	protected static ServiceRunner.Result call(int user, String service, String json) {
		return call(user, service, json, Collections.emptySet(), new HttpSession());
	}

	protected static ServiceRunner.Result call(int user, String service, String json, Collection<String> events, HttpSession session) {
		// JsonParser.parseString is lenient, which is what lets callers write unquoted keys and
		// single quotes. A body that is not a JSON object throws here.
		return ServiceRunner.call(BigDecimal.valueOf(user), service, JsonParser.parseString(json).getAsJsonObject(), events, session);
	}

	/** Calls a service that must succeed and returns its response. */
	protected static JsonObject ok(int user, String service, String json) {
		ServiceRunner.Result result = call(user, service, json);
		// Only error decides success; the response returned may still be null.
		if (result.error != null) {
			throw new AssertionError(service + ": " + result.error);
		}
		return result.response;
	}

	/** Runs an update outside any service, committed at once. */
	protected static int sql(String sql, Object... params) throws Exception {
		try (Connection con = Platform.getDataSource().getConnection(); PreparedStatement ps = prepare(con, sql, params)) {
			int count = ps.executeUpdate();
			// JDBC forbids commit in auto-commit mode, so commit is called only when it is off.
			if (!con.getAutoCommit()) {
				con.commit();
			}
			return count;
		}
	}

	/** The first column of the first row, or null. */
	protected static Object value(String sql, Object... params) throws Exception {
		try (Connection con = Platform.getDataSource().getConnection(); PreparedStatement ps = prepare(con, sql, params);
				ResultSet rs = ps.executeQuery()) {
			// Only the first column of the first row is read. A SQL NULL there also gives null,
			// the same as no row.
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	private static PreparedStatement prepare(Connection con, String sql, Object... params) throws Exception {
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			// JDBC parameter indexes start at 1.
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}

	/** A user of the given group; the group is created when missing. */
	protected static void user(int codUsu, int codGrupo) throws Exception {
		if (value("SELECT 1 FROM TSIGRU WHERE CODGRUPO = ?", codGrupo) == null) {
			sql("INSERT INTO TSIGRU (CODGRUPO, NOMEGRUPO) VALUES (?, ?)", codGrupo, "GRUPO " + codGrupo);
		}
		if (value("SELECT 1 FROM TSIUSU WHERE CODUSU = ?", codUsu) == null) {
			sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO) VALUES (?, ?, ?)", codUsu, "USUARIO " + codUsu, codGrupo);
		}
	}

	/**
	 * Saves the diagram as a new process of the group, saves its XML again (which records the task
	 * candidates) and publishes version 1; returns its CODPRN.
	 */
	protected static BigDecimal publishProcess(int user, String nome, int nuGrupo, String xml) {
		JsonObject values = new JsonObject();
		values.addProperty("NOME", nome);
		values.addProperty("NUGRUPO", String.valueOf(nuGrupo));
		values.addProperty("XMLBPMN", xml);
		JsonObject saved = ok(user, "DatasetSP.save", "{entityName: 'ProcessoNegocio', fields: ['CODPRN'], records: [{values: " + values + "}]}");
		BigDecimal codPrn = saved.getAsJsonArray("result").get(0).getAsJsonArray().get(0).getAsBigDecimal();
		values = new JsonObject();
		// The trailing newline makes this XML differ from the one just stored.
		values.addProperty("XMLBPMN", xml + "\n");
		ok(user, "DatasetSP.save", "{entityName: 'ProcessoNegocio', records: [{pk: {CODPRN: '" + codPrn + "', VERSAO: '1'}, values: " + values + "}]}");
		JsonObject published = ok(user, "ProcessoNegocioSP.publishProcess", "{param: {codPrn: " + codPrn + ", versao: 1}}");
		// Validation errors arrive in a response without an error, so ok alone would not catch
		// them.
		if (published != null && published.has("validationErrors")) {
			throw new AssertionError(nome + ": " + published);
		}
		return codPrn;
	}

	/** A test resource as text, e.g. "/bpmn/compra.bpmn". */
	protected static String resource(String path) throws Exception {
		try (InputStream in = WorkflowTestSupport.class.getResourceAsStream(path)) {
			// A missing resource gives a null stream and fails here with a NullPointerException.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	protected static Collection<String> events(String... names) {
		return Arrays.asList(names);
	}
}
