/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.metadata;

import java.util.Map;

public class EntityMetaData {
    public String getName() {
        throw new UnsupportedOperationException();
    }
    public String getMainObject() {
        throw new UnsupportedOperationException();
    }
    public EntityObject getEntityObject(String p0) {
        throw new UnsupportedOperationException();
    }
    public Map<String,EntityReference> getEntityReferences() {
        throw new UnsupportedOperationException();
    }
    public EntityReference getEntityReference(String p0) {
        throw new UnsupportedOperationException();
    }
    public EntityKey getEntityKey() {
        throw new UnsupportedOperationException();
    }
}
