/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.dao;

import java.util.Map;

public class EntitySQLProvider {
    public PersistentObjectUID getPkObjectUID() {
        throw new UnsupportedOperationException();
    }
    public Map<String,EntityPropertyDescriptor> getAllFieldsByName() {
        throw new UnsupportedOperationException();
    }
    public Map<String,EntityPropertyDescriptor> getPersistentFieldsByName() {
        throw new UnsupportedOperationException();
    }
}
