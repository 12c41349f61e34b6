/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.metadata.EntityField;

public class EntityPropertyDescriptor {
    public EntityField getField() {
        throw new UnsupportedOperationException();
    }
    public boolean isForeingKey() {
        throw new UnsupportedOperationException();
    }
}
