/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.runner;

import com.atomikos.icatch.jta.UserTransactionManager;
import com.atomikos.jdbc.AtomikosNonXADataSourceBean;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import javax.sql.DataSource;
import javax.transaction.TransactionManager;

/**
 * The platform's runtime: one H2 database behind a JTA-aware pool, the JTA transaction manager and
 * the module's registration file. The schema is created on first start.
 */
public final class Platform {
    /** Scripts run, in this order, on a new database. */
    private static final String[] SCHEMA = {
        "/platform/platform-tables.sql",
        "/platform/dictionary-tables.sql",
        "/br/com/meldaria/workflow/schema/workflow-tables.sql",
        "/br/com/meldaria/workflow/schema/workflow-dictionary.sql",
    };
    private static final String[] CAMUNDA = {"engine", "history", "identity", "case.engine", "case.history", "decision.engine", "decision.history"};
    private static final String REGISTRY = "/br/com/meldaria/workflow/workflow-registry.properties";

    private static AtomikosNonXADataSourceBean dataSource;
    private static UserTransactionManager transactionManager;
    private static Properties registry;

    private Platform() {
    }

    /** Opens the database at the JDBC URL (creating its schema when it has none) and the transaction manager. */
    public static synchronized void start(String url) throws Exception {
        if (dataSource != null) {
            return;
        }
        System.setProperty("com.atomikos.icatch.log_base_dir", System.getProperty("java.io.tmpdir") + "/atomikos-" + ProcessHandle.current().pid());
        System.setProperty("com.atomikos.icatch.registered", "true");
        // A service call may boot the engine (and deploy) inside its transaction: Atomikos' 10 s default is too short.
        System.setProperty("com.atomikos.icatch.default_jta_timeout", "300000");
        System.setProperty("com.atomikos.icatch.max_timeout", "600000");
        transactionManager = new UserTransactionManager();
        transactionManager.setForceShutdown(true);
        transactionManager.init();
        AtomikosNonXADataSourceBean ds = new AtomikosNonXADataSourceBean();
        ds.setUniqueResourceName("platform-" + System.nanoTime());
        ds.setDriverClassName("org.h2.Driver");
        ds.setUrl(url);
        ds.setUser("sa");
        ds.setPassword("");
        ds.setLocalTransactionMode(true);
        ds.setPoolSize(4);
        ds.setMaxPoolSize(20);
        ds.setBorrowConnectionTimeout(60);
        dataSource = ds;
        try (Connection con = ds.getConnection()) {
            boolean created;
            try (ResultSet rs = con.getMetaData().getTables(null, null, "TSIUSU", null)) {
                created = rs.next();
            }
            if (!created) {
                con.setAutoCommit(false);
                for (String script : SCHEMA) {
                    runScript(con, resource(script));
                }
                for (String part : CAMUNDA) {
                    runScript(con, camundaScript(part));
                }
                con.commit();
            }
        }
    }

    public static DataSource getDataSource() {
        return dataSource;
    }

    public static TransactionManager getTransactionManager() {
        return transactionManager;
    }

    /** The module's registration: which listener, worker or broker serves what. */
    public static synchronized Properties getRegistry() {
        if (registry == null) {
            Properties p = new Properties();
            try (InputStream in = Platform.class.getResourceAsStream(REGISTRY)) {
                if (in != null) {
                    p.load(in);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            registry = p;
        }
        return registry;
    }

    /** Camunda's own H2 script, its tables renamed with the CMD_ prefix the engine is configured with. */
    private static String camundaScript(String part) throws IOException {
        String sql = resource("/org/camunda/bpm/engine/db/create/activiti.h2.create." + part + ".sql");
        sql = sql.replaceAll("(?m)^\\s*--.*$", "");
        sql = sql.replaceAll("\\bACT_(GE|RE|RU|HI)_", "CMD_ACT_$1_");
        return sql.replaceAll("\\bACT_ID_(?=[A-Z])", "CMD_ACT_ID_");
    }

    private static String resource(String path) throws IOException {
        try (InputStream in = Platform.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new IOException("Recurso nao encontrado: " + path);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void runScript(Connection con, String sql) throws Exception {
        try (Statement st = con.createStatement()) {
            for (String statement : sql.split(";\\s*(\\r?\\n|$)")) {
                if (!statement.replaceAll("(?m)^\\s*--.*$", "").isBlank()) {
                    st.execute(statement);
                }
            }
        }
    }
}
