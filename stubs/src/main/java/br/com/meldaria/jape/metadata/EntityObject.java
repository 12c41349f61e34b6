/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.metadata;

/** The table behind an entity. */
public class EntityObject {
    private final String table;

    public EntityObject(String table) {
        this.table = table;
    }

    public String getTable() {
        return table;
    }
}
