/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.util;

/**
 * A query on an entity: SQL criteria where "this." names the entity's table, "?" takes the next
 * parameter and ctx[usuario_logado] the logged user; an optional order by in the same terms.
 */
public class FinderWrapper {
    private final String entity;
    private String where;
    private final Object[] params;
    private String orderBy;

    public FinderWrapper(String entity, String where, Object[] params) {
        this.entity = entity;
        this.where = where;
        this.params = params == null ? new Object[0] : params;
    }

    public String getEntity() {
        return entity;
    }

    public String getWhere() {
        return where;
    }

    public void setWhere(String where) {
        this.where = where;
    }

    public Object[] getParams() {
        return params;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
