/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Texts of a class from its bundle, the properties file named after the class beside it; a missing
 * key throws MissingResourceException.
 */
public class I18nServerSideBundle {
    private static final Locale LOCALE = new Locale("pt", "BR");

    public static String getString(String key, Class<?> owner) {
        return ResourceBundle.getBundle(owner.getName(), LOCALE, owner.getClassLoader()).getString(key);
    }

    public static String getString(String key, Class<?> owner, Object[] params) {
        return new MessageFormat(getString(key, owner), LOCALE).format(params == null ? new Object[0] : params);
    }
}
