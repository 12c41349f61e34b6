/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.dao;

public class PersistentObjectUID {
    public EntityPropertyDescriptor[] getFieldDescriptors() {
        throw new UnsupportedOperationException();
    }
}
