/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.util;

public class I18nManager {
    public static I18nManager getInstance() {
        throw new UnsupportedOperationException();
    }
    public String getLocaleAtual() {
        throw new UnsupportedOperationException();
    }
}
