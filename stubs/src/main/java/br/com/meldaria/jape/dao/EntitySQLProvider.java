/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.dao;

import java.util.LinkedHashMap;
import java.util.Map;

/** The fields of an entity as the SQL layer sees them. */
public class EntitySQLProvider {
    private final PersistentObjectUID pkObjectUID;
    private final Map<String, EntityPropertyDescriptor> allFields;

    public EntitySQLProvider(PersistentObjectUID pkObjectUID, Map<String, EntityPropertyDescriptor> allFields) {
        this.pkObjectUID = pkObjectUID;
        this.allFields = allFields;
    }

    public PersistentObjectUID getPkObjectUID() {
        return pkObjectUID;
    }

    /** Every field, calculated ones included, by name. */
    public Map<String, EntityPropertyDescriptor> getAllFieldsByName() {
        return allFields;
    }

    /** The fields stored in the table, by name. */
    public Map<String, EntityPropertyDescriptor> getPersistentFieldsByName() {
        Map<String, EntityPropertyDescriptor> persistent = new LinkedHashMap<>();
        for (Map.Entry<String, EntityPropertyDescriptor> e : allFields.entrySet()) {
            if (!e.getValue().getField().isCalculated()) {
                persistent.put(e.getKey(), e.getValue());
            }
        }
        return persistent;
    }
}
