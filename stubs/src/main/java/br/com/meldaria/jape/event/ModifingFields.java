/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.event;

public class ModifingFields {
    public boolean isModifing(String p0) {
        throw new UnsupportedOperationException();
    }
    public boolean isModifingAny(String p0) {
        throw new UnsupportedOperationException();
    }
    public void setReavaliate(boolean p0) {
        throw new UnsupportedOperationException();
    }
}
