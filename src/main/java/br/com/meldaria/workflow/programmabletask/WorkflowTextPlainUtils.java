/*
 * Exposes lookups from a ProgrammableTaskCtx to plain-text templates:
 * WorkflowUtils.textPlainProcessor registers an instance as the template environment's instance
 * functions. Each method forwards straight to the held context, which is the only state, so
 * parameters, fields, the logged user, process and task ids and database lookups all resolve
 * through that one context.
 */
package br.com.meldaria.workflow.programmabletask;

import br.com.meldaria.extensions.actionbutton.QueryExecutor;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * Classe contendo as funções de utilidade de relatórios para textos planos
 */
public class WorkflowTextPlainUtils {
    /**
     * Set once by the constructor and dereferenced by every method, so a null context makes each
     * call fail.
     */
    private ProgrammableTaskExecutor.ProgrammableTaskCtx ctx;

    /**
     * @param ctx Contexto de utilidade de relatórios
     */
    public WorkflowTextPlainUtils(ProgrammableTaskExecutor.ProgrammableTaskCtx ctx) {
        this.ctx = ctx;
    }

    public Object getParametroSistema(String nome) {
        return ctx.getParametroSistema(nome);
    }

    public BigDecimal getUsuarioLogado() {
        return ctx.getUsuarioLogado();
    }

    public Object getCampo(String nome) {
        return ctx.getCampo(nome);
    }

    public Collection<String> getCampos() {
        // Arrays.asList gives a fixed-size list backed by the array the context returns, so adding
        // or removing entries throws UnsupportedOperationException.
        return Arrays.asList(ctx.getCampos());
    }

    public Object buscarDado(String nomeTabela, String nomeCampo, String clusulaSQL, Object parametros) throws Exception {
        return ctx.buscarDado(nomeTabela, nomeCampo, clusulaSQL, parametros);
    }

    public Map<String, Object> buscarDados(String[] nomeCampo, String nomeTabela, String clausula, Object parametros) throws Exception {
        return ctx.buscarDados(nomeCampo, nomeTabela, clausula, parametros);
    }

    public Collection<Map<String, Object>> buscarLinhas(String[] nomeCampo, String nomeTabela, String clausula, Object parametros) throws Exception {
        return ctx.buscarLinhas(nomeCampo, nomeTabela, clausula, parametros);
    }

    public QueryExecutor getQuery() {
        return ctx.getQuery();
    }

    public String getLista(String query) throws Exception {
        // Same as the two-argument form with null parameters, for queries that bind nothing.
        return ctx.getLista(query, null);
    }

    public String getLista(String query, Object parametros) throws Exception {
        return ctx.getLista(query, parametros);
    }

    public Object getIdInstanceProcesso() {
        return ctx.getIdInstanceProcesso();
    }

    public Object getIdInstanceTarefa() {
        return ctx.getIdInstanceTarefa();
    }

}
