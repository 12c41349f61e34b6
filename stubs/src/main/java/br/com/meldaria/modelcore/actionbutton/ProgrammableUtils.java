/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.actionbutton;

import br.com.meldaria.jape.EntityFacade;

public class ProgrammableUtils {
    public static void eMail(EntityFacade p0, String p1, String p2, String p3) {
        throw new UnsupportedOperationException();
    }
    public static Object unwrapValue(Object p0) {
        throw new UnsupportedOperationException();
    }
}
