/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.util;

import javax.transaction.TransactionManager;

public class TXManagerUtil {
    public static TransactionManager lookup() {
        throw new UnsupportedOperationException();
    }
    public static void addOnSucessListener(Runnable p0) {
        throw new UnsupportedOperationException();
    }
}
