/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.metadata;

public class EntityObject {
    public String getTable() {
        throw new UnsupportedOperationException();
    }
}
