/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.metadata;

public class EntityField {
    public String getName() {
        throw new UnsupportedOperationException();
    }
    public String getUserType() {
        throw new UnsupportedOperationException();
    }
    public Object getUserObject() {
        throw new UnsupportedOperationException();
    }
    public boolean isLazyLoad() {
        throw new UnsupportedOperationException();
    }
    public int getType() {
        throw new UnsupportedOperationException();
    }
}
