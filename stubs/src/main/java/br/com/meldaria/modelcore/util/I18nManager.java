/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.util;

public class I18nManager {
    private static final I18nManager INSTANCE = new I18nManager();

    public static I18nManager getInstance() {
        return INSTANCE;
    }

    /** The platform runs in Brazilian Portuguese only. */
    public String getLocaleAtual() {
        return "pt_BR";
    }
}
