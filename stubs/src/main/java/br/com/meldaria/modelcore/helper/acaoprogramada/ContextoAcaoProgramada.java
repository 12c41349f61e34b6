/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.helper.acaoprogramada;

import br.com.meldaria.jape.EntityFacade;
import java.util.Map;
import org.jdom.Element;

public interface ContextoAcaoProgramada {
    Class<?> getInterfaceToSearch() throws Exception;

    String getProcedureStub(EntityFacade dwfFacade, String procName, Element actElem) throws Exception;

    Map<String, String> getLinguagensToScript() throws Exception;

    String getProcName(Element dbCall, EntityFacade dwfFacade) throws Exception;
}
