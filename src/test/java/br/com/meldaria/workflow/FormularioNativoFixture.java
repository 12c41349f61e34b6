package br.com.meldaria.workflow;

import br.com.meldaria.modelcore.runner.ServiceRunner;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * What the native-form tests share (codes: user 600, group 60, process group 60, dictionary
 * 6001-6010): the entity TSTPedido (TSTPED) with the detail TSTItem (TSTITE, link 1-N) and the
 * complement TSTComplemento (TSTCPL, link 1-1 merged on root), and the process "Pedido"
 * (bpmn/pedido-nativo.bpmn: native start form, task Revisar with the same form in process
 * scope saving to the destination), saved and published through the services as a client does.
 */
public abstract class FormularioNativoFixture extends WorkflowTestSupport {

	/**
	 * User 600 of group 60, created by prepara.
	 */
	protected static final int USUARIO = 600;

	/** The shadow ids as the client describes them in standAloneFieldsMD. */
	protected static final String MD = "{'IDINSTPRN':{'name':'IDINSTPRN','dataType':'I'},'IDINSTTAR':{'name':'IDINSTTAR','dataType':'I'},"
			+ "'IDTAREFA':{'name':'IDTAREFA','dataType':'S'},'REFERENCIA':{'name':'REFERENCIA','dataType':'S'},"
			+ "'SEQREGISTRO':{'name':'SEQREGISTRO','dataType':'I'}}";

	/**
	 * Stays null until prepara has run.
	 */
	protected static BigDecimal codPrn;

	/**
	 * One in-memory database serves the whole run, so rows and the published process outlive each
	 * test class. This flag makes every subclass prepare only once, and prepara is synchronized so
	 * that two callers cannot race past it.
	 */
	private static boolean preparado;

	protected static synchronized void prepara() throws Exception {
		if (preparado) {
			return;
		}
		user(USUARIO, 60);
		// The group may already exist from an earlier class, and inserting it again would break
		// the key.
		if (value("SELECT 1 FROM TWFGRU WHERE NUGRUPO = 60") == null) {
			sql("INSERT INTO TWFGRU (NUGRUPO, DESCRICAO) VALUES (60, 'Processos')");
		}
		sql("CREATE TABLE IF NOT EXISTS TSTPED (CODPED NUMERIC(10) NOT NULL PRIMARY KEY, CLIENTE VARCHAR(60) NOT NULL, VALOR NUMERIC(15,2), OBS VARCHAR(200))");
		sql("CREATE TABLE IF NOT EXISTS TSTITE (CODPED NUMERIC(10) NOT NULL, SEQITE NUMERIC(10) NOT NULL, PRODUTO VARCHAR(60) NOT NULL, QTD NUMERIC(10),"
				+ " PRIMARY KEY (CODPED, SEQITE))");
		sql("CREATE TABLE IF NOT EXISTS TSTCPL (CODPED NUMERIC(10) NOT NULL PRIMARY KEY, NOTA VARCHAR(100))");
		// The check on instance 6001 alone gates every dictionary row below, so all of them are
		// inserted together or none is.
		if (value("SELECT 1 FROM TDDINS WHERE NUINSTANCIA = 6001") == null) {
			sql("INSERT INTO TDDINS (NUINSTANCIA, NOMEINSTANCIA, NOMETAB, DESCRINSTANCIA) VALUES (6001, 'TSTPedido', 'TSTPED', 'Pedido')");
			sql("INSERT INTO TDDINS (NUINSTANCIA, NOMEINSTANCIA, NOMETAB, DESCRINSTANCIA) VALUES (6002, 'TSTItem', 'TSTITE', 'Item do pedido')");
			sql("INSERT INTO TDDINS (NUINSTANCIA, NOMEINSTANCIA, NOMETAB, DESCRINSTANCIA) VALUES (6003, 'TSTComplemento', 'TSTCPL', 'Complemento')");
			String[][] campos = {{"TSTPED", "CODPED", "Pedido"}, {"TSTPED", "CLIENTE", "Cliente"}, {"TSTPED", "VALOR", "Valor"},
					{"TSTPED", "OBS", "Observação"}, {"TSTITE", "CODPED", "Pedido"}, {"TSTITE", "SEQITE", "Sequência"},
					{"TSTITE", "PRODUTO", "Produto"}, {"TSTITE", "QTD", "Quantidade"}, {"TSTCPL", "CODPED", "Pedido"}, {"TSTCPL", "NOTA", "Nota"}};
			for (int i = 0; i < campos.length; i++) {
				// Field numbers follow the array order: 6001 + i gives 6001 to 6010 for the ten
				// fields.
				sql("INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO, DESCRCAMPO) VALUES (?, ?, ?, ?)", 6001 + i, campos[i][0], campos[i][1], campos[i][2]);
			}
			// The items hang under the order 1-N and are not merged on root.
			sql("INSERT INTO TDDLIG (NULIGACAO, NUINSTORIG, NUINSTDEST, TIPLIGACAO, MERGEONROOT) VALUES (6001, 6001, 6002, '1-N', 'N')");
			sql("INSERT INTO TDDLGC (NULIGACAO, CAMPOORIG, CAMPODEST) VALUES (6001, 'CODPED', 'CODPED')");
			// The complement is 1-1 and merged on root ('S').
			sql("INSERT INTO TDDLIG (NULIGACAO, NUINSTORIG, NUINSTDEST, TIPLIGACAO, MERGEONROOT) VALUES (6002, 6001, 6003, '1-1', 'S')");
			sql("INSERT INTO TDDLGC (NULIGACAO, CAMPOORIG, CAMPODEST) VALUES (6002, 'CODPED', 'CODPED')");
		}
		// Each publishProcess call creates a new process record, which is why the preparado guard
		// is needed.
		codPrn = publishProcess(0, "Pedido", 60, resource("/bpmn/pedido-nativo.bpmn"));
		preparado = true;
	}

	/** JSON written with ' for ". */
	protected static JsonObject j(String text) {
		// Every ' becomes ", so a value written this way cannot contain an apostrophe.
		return com.google.gson.JsonParser.parseString(text.replace('\'', '"')).getAsJsonObject();
	}

	protected static JsonObject ok(int user, String service, JsonObject request) {
		return ok(user, service, request.toString());
	}

	/** Starts "Pedido" as user 0 with the native start forms given; returns its instance and the instance of its task Revisar. */
	protected static BigDecimal[] inicia(String nativo) throws Exception {
		ok(0, "ListaTarefaSP.startProcess", j("{'param':{'codPrn':" + codPrn + ",'formulario':{'nativo':" + nativo + "}}}"));
		// The highest instance id of the process is taken as the one just started.
		BigDecimal prn = (BigDecimal) value("SELECT MAX(IDINSTPRN) FROM TWFIPRN WHERE CODPRN = ?", codPrn);
		// value reads the first row only, so just one task instance is expected for the new
		// process instance.
		return new BigDecimal[] {prn, (BigDecimal) value("SELECT IDINSTTAR FROM TWFITAR WHERE IDINSTPRN = ?", prn)};
	}

	/** The txProperties of the task Revisar: its form is in process scope. */
	protected static String tx(BigDecimal[] ids) {
		return "{'IDINSTPRN':'" + ids[0] + "','IDINSTTAR':'" + ids[1] + "','IDTAREFA':'Tarefa_Revisar','politicaReetrancia':'C','ehEscopeProcesso':'S'}";
	}

	/** The txProperties of the task's detail grid under the parent shadow row of the reference. */
	protected static String txDetalhe(BigDecimal[] ids, String referencia) {
		// tx has exactly one "}", at its end, so the extra keys land just before it. For example,
		// ...'ehEscopeProcesso':'S'} becomes ...'S','REFERENCIA':'<ref>','isDetail':'S'}.
		return tx(ids).replace("}", ",'REFERENCIA':'" + referencia + "','isDetail':'S'}");
	}

	/** The REFERENCIA of the detail rows of a root shadow row in process scope. */
	protected static String referencia(Object idInstPrn, Object seqRegistro) {
		// This is not JSON: the keys are unquoted and REFERENCIA is empty. For example,
		// referencia(7, 1) gives {IDINSTTAR:0,REFERENCIA:,SEQREGISTRO:1,IDINSTPRN:7}.
		return "{IDINSTTAR:0,REFERENCIA:,SEQREGISTRO:" + seqRegistro + ",IDINSTPRN:" + idInstPrn + "}";
	}

	protected static ServiceRunner.Result finaliza(BigDecimal[] ids) {
		// Uses call rather than ok, so the test can assert on an error.
		return call(USUARIO, "ListaTarefaSP.finishTask", "{\"param\":{\"taskInstanceId\":" + ids[1] + ",\"processInstanceId\":" + ids[0]
				+ ",\"taskIdElemento\":\"Tarefa_Revisar\",\"processId\":" + codPrn + "}}");
	}

	/** The values of one field in the rows of a loadRecords or save response (null as "null"). */
	protected static List<String> coluna(JsonObject response, String field) {
		int index = -1;
		JsonArray fields = response.getAsJsonArray("fields");
		// If the field name repeats, the last match wins.
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).getAsString().equals(field)) {
				index = i;
			}
		}
		if (index < 0) {
			throw new AssertionError("sem o campo " + field + ": " + fields);
		}
		List<String> values = new ArrayList<>();
		for (int i = 0; i < response.getAsJsonArray("result").size(); i++) {
			com.google.gson.JsonElement e = response.getAsJsonArray("result").get(i).getAsJsonArray().get(index);
			// A JSON null is listed as the text "null", so it stays distinct from a missing row.
			values.add(e.isJsonNull() ? "null" : e.getAsString());
		}
		return values;
	}
}
