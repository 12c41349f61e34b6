package br.com.meldaria.workflow.programmabletask;

import static org.junit.Assert.assertNull;

import br.com.meldaria.extensions.flow.TarefaJava;
import br.com.meldaria.modelcore.runner.ServiceRunner;
import br.com.meldaria.workflow.WorkflowTestSupport;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * What the service-task tests share (codes: user 700, group 70, process group 70, module 70):
 * tables AD_LOG, AD_ITEM (formatted form) and AD_TIPO in the dictionary, the module jar with
 * modtarefa.TarefaRegistro (a TarefaJava) and modtarefa.NaoTarefa (not one), the routines REGISTRA and
 * RECUSA, and processes published and started through the services, as a client does.
 */
public abstract class TarefaServicoFixture extends WorkflowTestSupport {

	/**
	 * Static: one preparation per class loader, shared by every test class that extends this one.
	 */
	private static boolean preparado;

	/** Source of the module's classes, compiled into the jar of module 70. */
	private static final String TAREFA_REGISTRO = "package modtarefa;\n"
			+ "public class TarefaRegistro implements br.com.meldaria.extensions.flow.TarefaJava {\n"
			+ "  public void executar(br.com.meldaria.extensions.flow.ContextoTarefa contexto) throws Exception {\n"
			+ "    Object qtd = contexto.getCampo(\"qtd\");\n"
			+ "    contexto.setCampo(\"resultado\", \"JAVA:\" + qtd + \":\" + qtd.getClass().getSimpleName() + \":\" + contexto.getCampo(\"data\").getClass().getSimpleName());\n"
			+ "    br.com.meldaria.extensions.actionbutton.Registro r = contexto.novaLinha(\"AD_LOG\");\n"
			+ "    r.setCampo(\"ORIGEM\", \"java\");\n"
			+ "    r.setCampo(\"IDINST\", contexto.getIdInstanceProcesso());\n"
			+ "  }\n"
			+ "}\n";
	private static final String NAO_TAREFA = "package modtarefa;\npublic class NaoTarefa { }\n";

	/**
	 * Every step checks first or uses IF NOT EXISTS, so rows already present in the database are
	 * tolerated.
	 */
	protected static synchronized void prepara() throws Exception {
		if (preparado) {
			return;
		}
		user(700, 70);
		// TWFGRU may already hold group 70.
		if (value("SELECT 1 FROM TWFGRU WHERE NUGRUPO = 70") == null) {
			sql("INSERT INTO TWFGRU (NUGRUPO, DESCRICAO) VALUES (70, 'Processos')");
		}
		sql("CREATE TABLE IF NOT EXISTS AD_LOG (ID NUMERIC(10) PRIMARY KEY, ORIGEM VARCHAR(20), TEXTO VARCHAR(400), IDINST NUMERIC(20))");
		sql("CREATE TABLE IF NOT EXISTS AD_ITEM (IDINSTPRN NUMERIC(20) NOT NULL, IDINSTTAR NUMERIC(20) NOT NULL, SEQ NUMERIC(10) NOT NULL,"
				+ " DESCR VARCHAR(100), VALOR NUMERIC(10,2), PRIMARY KEY (IDINSTPRN, IDINSTTAR, SEQ))");
		sql("CREATE TABLE IF NOT EXISTS AD_TIPO (ID NUMERIC(10) PRIMARY KEY, N NUMERIC(20,4), D TIMESTAMP, T VARCHAR(200))");
		// Registers each table in the dictionary under its own name; only AD_ITEM gets TIPOFORM
		// 'FF'.
		instancia(70701, "AD_LOG", null);
		instancia(70702, "AD_ITEM", "FF");
		instancia(70703, "AD_TIPO", null);
		// The jar is compiled only when module 70 is not stored yet.
		if (value("SELECT 1 FROM TSIMOD WHERE CODMODULO = 70") == null) {
			sql("INSERT INTO TSIMOD (CODMODULO, DESCRICAO, JAR) VALUES (70, 'Modulo', ?)", moduloJar());
		}
		// H2 binds each alias to the static method by its full name, so renaming
		// ProcedimentosTeste or its methods breaks REGISTRA and RECUSA.
		sql("CREATE ALIAS IF NOT EXISTS REGISTRA FOR 'br.com.meldaria.workflow.programmabletask.ProcedimentosTeste.registra'");
		sql("CREATE ALIAS IF NOT EXISTS RECUSA FOR 'br.com.meldaria.workflow.programmabletask.ProcedimentosTeste.recusa'");
		// Set last, so a failed step makes the next call run everything again.
		preparado = true;
	}

	private static void instancia(int nu, String nome, String tipoForm) throws Exception {
		if (value("SELECT 1 FROM TDDINS WHERE NOMEINSTANCIA = ?", nome) == null) {
			sql("INSERT INTO TDDINS (NUINSTANCIA, NOMEINSTANCIA, NOMETAB, DESCRINSTANCIA, ADICIONAL, TIPOFORM) VALUES (?, ?, ?, ?, 'N', ?)",
					nu, nome, nome, nome, tipoForm);
		}
	}

	/** The module's classes compiled against the platform's interfaces, as a jar. */
	private static byte[] moduloJar() throws Exception {
		Path dir = Files.createTempDirectory("modtarefa");
		Path src = dir.resolve("src/modtarefa");
		Files.createDirectories(src);
		Files.writeString(src.resolve("TarefaRegistro.java"), TAREFA_REGISTRO);
		Files.writeString(src.resolve("NaoTarefa.java"), NAO_TAREFA);
		Path classes = dir.resolve("classes");
		Files.createDirectories(classes);
		// The classpath is the jar or folder that holds TarefaJava, so the module compiles against
		// the platform's own interfaces.
		String platform = new File(TarefaJava.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// Needs a JDK: without a compiler this returns null.
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		int rc = javac.run(null, null, null, "-d", classes.toString(), "-cp", platform,
				src.resolve("TarefaRegistro.java").toString(), src.resolve("NaoTarefa.java").toString());
		// javac.run returns 0 only on success.
		if (rc != 0) {
			throw new IllegalStateException("javac " + rc);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The jar is closed before toByteArray, so its central directory is already written.
		try (JarOutputStream jar = new JarOutputStream(out); Stream<Path> files = Files.walk(classes)) {
			for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				// Entry names use '/' whatever the OS separator, e.g.
				// modtarefa/TarefaRegistro.class.
				jar.putNextEntry(new JarEntry(classes.relativize(f).toString().replace(File.separatorChar, '/')));
				jar.write(Files.readAllBytes(f));
				jar.closeEntry();
			}
		}
		return out.toByteArray();
	}

	/** The test diagram with the service task's attributes and extension element filled in. */
	protected static String diagrama(String atributos, String extensao) throws Exception {
		// Both placeholders must be in the resource; replace silently does nothing otherwise.
		return resource("/bpmn/tarefa-servico.bpmn").replace("%ATRIBUTOS%", atributos).replace("%EXTENSAO%", extensao);
	}

	/** A script serviceTaskExtension (type "2"). */
	protected static String script(String formato, String codigo) {
		return "<snk:serviceTaskExtension type=\"2\" codUsuExec=\"0\" scriptFormat=\"" + formato + "\" script=\"" + atributo(codigo) + "\"/>";
	}

	/** Text as an XML attribute value. */
	protected static String atributo(String texto) {
		// '&' goes first, or the '&' of the entities added after it would be escaped again.
		// Newlines become &#10; because XML turns a raw newline in an attribute into a space.
		return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\n", "&#10;");
	}

	/** Publishes the diagram as a process of group 70; returns CODPRN. */
	protected static BigDecimal publica(String xml) {
		return publishProcess(0, "Servico", 70, xml);
	}

	/** Starts the process as user 0 with the start variables given as name, value, name, value... */
	protected static ServiceRunner.Result inicia(BigDecimal codPrn, String... nomesValores) {
		JsonArray record = new JsonArray();
		// Names and values alternate; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < nomesValores.length; i += 2) {
			JsonObject campo = new JsonObject();
			campo.addProperty("name", nomesValores[i]);
			campo.addProperty("value", nomesValores[i + 1]);
			record.add(campo);
		}
		JsonObject linha = new JsonObject();
		linha.add("record", record);
		JsonArray records = new JsonArray();
		records.add(linha);
		JsonObject form = new JsonObject();
		form.add("records", records);
		JsonArray embarcado = new JsonArray();
		embarcado.add(form);
		JsonObject formulario = new JsonObject();
		formulario.add("embarcado", embarcado);
		JsonObject param = new JsonObject();
		param.addProperty("codPrn", codPrn);
		param.add("formulario", formulario);
		JsonObject body = new JsonObject();
		body.add("param", param);
		// Body:
		// {"param":{"codPrn":…,"formulario":{"embarcado":[{"records":[{"record":[{"name","value"}…]}]}]}}}.
		return call(0, "ListaTarefaSP.startProcess", body.toString());
	}

	/** Starts the process, which must succeed, and returns the instance id. */
	protected static BigDecimal iniciaOk(BigDecimal codPrn, String... nomesValores) throws Exception {
		ServiceRunner.Result result = inicia(codPrn, nomesValores);
		assertNull(result.error);
		// The instance just started is taken as the highest IDINSTPRN of that process.
		return (BigDecimal) value("SELECT MAX(IDINSTPRN) FROM TWFIPRN WHERE CODPRN = ?", codPrn);
	}

	/** The stored value of the process variable as text, decimals without trailing zeros (null when none). */
	protected static String variavel(BigDecimal idInstancia, String nome) throws Exception {
		// IDINSTTAR = 0 selects the process-level variable.
		String where = " FROM TWFIVAR WHERE IDINSTPRN = ? AND IDINSTTAR = 0 AND NOME = ?";
		Object v = value("SELECT COALESCE(TEXTO, CAST(NUMINT AS VARCHAR), CAST(DTA AS VARCHAR))" + where, idInstancia, nome);
		// NUMDEC is read apart so that trailing zeros are stripped, e.g. 2.5000 gives "2.5".
		BigDecimal decimal = (BigDecimal) value("SELECT NUMDEC" + where, idInstancia, nome);
		return v != null ? v.toString() : decimal != null ? decimal.stripTrailingZeros().toPlainString() : null;
	}
}
