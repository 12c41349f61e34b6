/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.metadata;

import java.util.Map;

/** An entity of the data dictionary: its name, its table (the main object), key and links. */
public class EntityMetaData {
    private final String name;
    private final EntityObject entityObject;
    private final EntityKey entityKey;
    private final Map<String, EntityReference> references;

    public EntityMetaData(String name, EntityObject entityObject, EntityKey entityKey, Map<String, EntityReference> references) {
        this.name = name;
        this.entityObject = entityObject;
        this.entityKey = entityKey;
        this.references = references;
    }

    public String getName() {
        return name;
    }

    /** The name of the main object: the entity's own name. */
    public String getMainObject() {
        return name;
    }

    public EntityObject getEntityObject(String objectName) {
        return name.equals(objectName) ? entityObject : null;
    }

    public Map<String, EntityReference> getEntityReferences() {
        return references;
    }

    public EntityReference getEntityReference(String targetEntity) {
        return references.get(targetEntity);
    }

    public EntityKey getEntityKey() {
        return entityKey;
    }
}
