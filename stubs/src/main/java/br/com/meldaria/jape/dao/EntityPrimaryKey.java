/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.dao;

public class EntityPrimaryKey {
    public EntityPrimaryKey(Object[] p0) {}
    public Object[] getValues() {
        throw new UnsupportedOperationException();
    }
}
