/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.dao;

/** The key fields of an entity's table. */
public class PersistentObjectUID {
    private final EntityPropertyDescriptor[] fieldDescriptors;

    public PersistentObjectUID(EntityPropertyDescriptor[] fieldDescriptors) {
        this.fieldDescriptors = fieldDescriptors;
    }

    public EntityPropertyDescriptor[] getFieldDescriptors() {
        return fieldDescriptors.clone();
    }
}
