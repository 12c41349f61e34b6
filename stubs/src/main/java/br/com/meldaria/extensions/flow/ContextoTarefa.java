/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.extensions.flow;

import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

public interface ContextoTarefa {
    QueryExecutor getQuery();
    Object getParametroSistema(String p0);
    void eMail(String p0, String p1, String p2) throws Exception;
    BigDecimal getUsuarioLogado();
    Object getIdInstanceProcesso();
    Object getIdInstanceTarefa();
    Object getCampo(String p0);
    void setCampo(String p0, String p1);
    String[] getCampos();
    Object buscarDado(String p0, String p1, String p2, Object p3) throws Exception;
    Map<String,Object> buscarDados(String[] p0, String p1, String p2, Object p3) throws Exception;
    Collection<Map<String,Object>> buscarLinhas(String[] p0, String p1, String p2, Object p3) throws Exception;
    Registro novaLinhaFormularioNativo(String p0) throws Exception;
    Registro novaLinhaFormulario(String p0) throws Exception;
    Registro novaLinha(String p0) throws Exception;
    Registro[] getLinhasFormulario(String p0) throws Exception;
    Registro[] getLinhasFormularioNativo(String p0) throws Exception;
    Registro carregaLinha(String p0, Object[] p1) throws Exception;
    String getLista(String p0, Object p1) throws Exception;
}
