/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.metadata.EntityField;

public class EntityPropertyDescriptor {
    private final EntityField field;
    private final boolean foreignKey;

    public EntityPropertyDescriptor(EntityField field, boolean foreignKey) {
        this.field = field;
        this.foreignKey = foreignKey;
    }

    public EntityField getField() {
        return field;
    }

    /** True when the field is a local field of a 1-1 link of the entity. */
    public boolean isForeingKey() {
        return foreignKey;
    }
}
