/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.vo;

public class VOProperty {
    public String getName() {
        throw new UnsupportedOperationException();
    }
    public Object getValue() {
        throw new UnsupportedOperationException();
    }
}
