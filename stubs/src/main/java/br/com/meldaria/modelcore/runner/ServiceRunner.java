/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.runner;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dataset.DatasetSP;
import br.com.meldaria.modelcore.helper.acaoprogramada.AcaoProgramadaSP;
import br.com.meldaria.ws.HttpSession;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import javax.ejb.SessionContext;
import javax.transaction.Status;
import javax.transaction.TransactionManager;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * The platform's service gateway, from the command line:
 * <pre>ServiceRunner [--data DIR] [--user N] [--event NAME]... [--file KEY=PATH]... Service.method [REQUEST]</pre>
 * REQUEST is a JSON file or inline JSON (default {}). The call runs in one JTA transaction as the
 * given user; the JSON response, the client events and any error are printed.
 */
public class ServiceRunner {

    /** What a call gave back. */
    public static class Result {
        public JsonObject response;
        public Map<String, Element> events;
        public String error;
        /** The service stopped to ask the client (ServiceCanceledException): rolled back, not an error. */
        public boolean canceled;
    }

    public static void main(String[] args) throws Exception {
        String data = System.getProperty("workflow.data", "data");
        BigDecimal user = BigDecimal.ZERO;
        List<String> events = new ArrayList<>();
        HttpSession session = new HttpSession();
        List<String> rest = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--data": data = args[++i]; break;
                case "--user": user = new BigDecimal(args[++i]); break;
                case "--event": events.add(args[++i]); break;
                case "--file": {
                    String[] kv = args[++i].split("=", 2);
                    session.setAttribute(kv[0], fileItem(new File(kv[1])));
                    break;
                }
                default: rest.add(args[i]);
            }
        }
        if (rest.isEmpty()) {
            System.err.println("usage: ServiceRunner [--data DIR] [--user N] [--event NAME]... [--file KEY=PATH]... Service.method [REQUEST]");
            System.exit(2);
        }
        String request = rest.size() > 1 ? rest.get(1) : "{}";
        if (new File(request).isFile()) {
            request = Files.readString(new File(request).toPath());
        }
        if (System.getProperty("workflow.repository") == null) {
            System.setProperty("workflow.repository", new File(data, "repositorio").getAbsolutePath());
        }
        Platform.start("jdbc:h2:file:" + new File(data, "erp").getAbsolutePath());
        Result result = call(user, rest.get(0), JsonParser.parseString(request).getAsJsonObject(), events, session);
        if (result.response != null) {
            System.out.println(new GsonBuilder().setPrettyPrinting().serializeNulls().disableHtmlEscaping().create().toJson(result.response));
        }
        for (Map.Entry<String, Element> event : result.events.entrySet()) {
            System.out.println("event " + event.getKey() + ": " + (event.getValue() == null ? "" : new XMLOutputter().outputString(event.getValue())));
        }
        if (result.error != null) {
            System.err.println("error: " + result.error);
        } else if (result.canceled) {
            System.out.println("canceled: the service waits for the answer to the client events above");
        }
        System.exit(result.error == null ? 0 : 1);
    }

    /** Calls the service in a transaction of its own, as the given user. */
    public static Result call(BigDecimal user, String service, JsonObject body, Collection<String> events, HttpSession session) {
        Result result = new Result();
        ServiceContext ctx = new ServiceContext(service, body, events, session);
        TransactionManager tm = Platform.getTransactionManager();
        boolean[] rollbackOnly = {false};
        try {
            tm.begin();
            ServiceContext.setCurrent(ctx);
            AuthenticationInfo.setCurrent(login(user));
            JapeSession.SessionHandle handle = JapeSession.open();
            try {
                dispatch(service, ctx, rollbackOnly);
            } finally {
                JapeSession.close(handle);
            }
            if (rollbackOnly[0] || tm.getStatus() == Status.STATUS_MARKED_ROLLBACK) {
                tm.rollback();
            } else {
                tm.commit();
            }
        } catch (Throwable e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            for (Throwable t = cause; t != null; t = t.getCause()) {
                result.canceled |= t instanceof ServiceCanceledException;
            }
            result.error = result.canceled ? null : message(cause);
            try {
                if (tm.getTransaction() != null) {
                    tm.rollback();
                }
            } catch (Exception ignored) {
                // the transaction is gone already
            }
        } finally {
            ServiceContext.setCurrent(null);
            AuthenticationInfo.setCurrent(null);
            JapeSessionContext.clear();
        }
        result.response = ctx.getJsonResponse();
        result.events = ctx.getClientEvents();
        return result;
    }

    private static void dispatch(String service, ServiceContext ctx, boolean[] rollbackOnly) throws Exception {
        String[] parts = service.split("\\.");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Servico invalido: " + service);
        }
        if ("DatasetSP".equals(parts[0])) {
            DatasetSP.execute(parts[1], ctx);
            return;
        }
        if ("AcaoProgramadaSP".equals(parts[0])) {
            AcaoProgramadaSP.execute(parts[1], ctx);
            return;
        }
        String home = Platform.getRegistry().getProperty("service." + parts[0]);
        if (home == null) {
            throw new IllegalArgumentException("Servico desconhecido: " + service);
        }
        String jndi = (String) Class.forName(home).getField("JNDI_NAME").get(null);
        Class<?> beanClass = Class.forName(jndi.replace('/', '.') + "Bean");
        Object bean = beanClass.getDeclaredConstructor().newInstance();
        // Unlike an EJB container's SessionContext, which implements the whole interface, this
        // proxy answers only setRollbackOnly, getRollbackOnly and toString, and throws
        // UnsupportedOperationException for every other method. Its setRollbackOnly does not touch
        // the JTA transaction: it only raises the shared flag, which call() reads after dispatch
        // returns to choose rollback over commit.
        SessionContext sessionContext = (SessionContext) Proxy.newProxyInstance(ServiceRunner.class.getClassLoader(), new Class<?>[] {SessionContext.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "setRollbackOnly": rollbackOnly[0] = true; return null;
                case "getRollbackOnly": return rollbackOnly[0];
                case "toString": return "SessionContext";
                default: throw new UnsupportedOperationException(method.getName());
            }
        });
        beanClass.getMethod("setSessionContext", SessionContext.class).invoke(bean, sessionContext);
        Method method = beanClass.getMethod(parts[1], ServiceContext.class);
        method.invoke(bean, ctx);
    }

    private static AuthenticationInfo login(BigDecimal user) throws Exception {
        try (Connection con = Platform.getDataSource().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT CODGRUPO FROM TSIUSU WHERE CODUSU = ?")) {
            ps.setBigDecimal(1, user);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new IllegalArgumentException("Usuario inexistente: " + user);
                }
                return new AuthenticationInfo(user, rs.getBigDecimal(1));
            }
        }
    }

    private static String message(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t.getMessage() != null && !t.getMessage().isBlank()) {
                return t.getMessage().replace("__PRETTY_MSG__", "");
            }
        }
        return e.getClass().getName();
    }

    /** An uploaded file, as the HTTP layer hands it in the session. */
    public static FileItem fileItem(File file) throws Exception {
        FileItem item = new DiskFileItemFactory().createItem("file", "application/octet-stream", false, file.getName());
        try (OutputStream out = item.getOutputStream()) {
            out.write(Files.readAllBytes(file.toPath()));
        }
        return item;
    }
}
