/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.vo;

public class ValueObjectManager {
    public static ValueObjectManager getSingleton() {
        throw new UnsupportedOperationException();
    }
    public Object getValueObjectProxy(Class<?> p0) {
        throw new UnsupportedOperationException();
    }
}
