/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.util.email;

import br.com.meldaria.jape.EntityFacade;
import java.math.BigDecimal;

public class FilaMsgUtil {
    public static void enviaEmail(EntityFacade p0, Email p1) {
        throw new UnsupportedOperationException();
    }

    public static class Email {
        public Email(String p0, String p1, String p2) {}
        public void setContaSMTP(BigDecimal p0) {
            throw new UnsupportedOperationException();
        }
    }
}
