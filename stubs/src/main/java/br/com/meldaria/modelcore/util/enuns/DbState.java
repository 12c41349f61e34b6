/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.util.enuns;

public enum DbState {
    EXISTENTE, TRANSIENTE, DELETE;
    public String getValor() {
        throw new UnsupportedOperationException();
    }
    public static DbState fromString(String p0) {
        throw new UnsupportedOperationException();
    }
}
