/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.helper.acaoprogramada;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.modelcore.runner.Platform;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.io.StringReader;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * The platform's programmable-action screen, served by the registered context
 * ("acao.programada.contexto"). Requests and responses:
 * <pre>
 * getProcedureStub      {dbCall: "&lt;dbCall procName='...'/&gt;"}  gives {procName, stub}
 * getLinguagensToScript {}                                         gives {language key: engine name}
 * </pre>
 */
public class AcaoProgramadaSP {
    public static void execute(String method, ServiceContext ctx) throws Exception {
        ContextoAcaoProgramada contexto = (ContextoAcaoProgramada) Class.forName(Platform.getRegistry().getProperty("acao.programada.contexto").trim()).getDeclaredConstructor().newInstance();
        switch (method) {
            case "getProcedureStub": {
                Element dbCall = new SAXBuilder().build(new StringReader(ctx.getJsonRequestBody().get("dbCall").getAsString())).getRootElement();
                EntityFacade facade = EntityFacadeFactory.getDWFFacade();
                String procName = contexto.getProcName(dbCall, facade);
                JsonObject response = new JsonObject();
                response.addProperty("procName", procName);
                response.addProperty("stub", contexto.getProcedureStub(facade, procName, dbCall));
                ctx.setJsonResponse(response);
                break;
            }
            case "getLinguagensToScript":
                ctx.setJsonResponse(new Gson().toJsonTree(contexto.getLinguagensToScript()).getAsJsonObject());
                break;
            default:
                throw new IllegalArgumentException("Metodo desconhecido: AcaoProgramadaSP." + method);
        }
    }
}
