/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.util;

import br.com.meldaria.modelcore.runner.Platform;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.TransactionManager;

/** Access to the platform's JTA transaction manager. */
public class TXManagerUtil {
    public static TransactionManager lookup() {
        return Platform.getTransactionManager();
    }

    /** Runs the task once the current transaction has committed; without a transaction, at once. */
    public static void addOnSucessListener(Runnable task) {
        try {
            TransactionManager tm = lookup();
            if (tm == null || tm.getTransaction() == null) {
                task.run();
                return;
            }
            tm.getTransaction().registerSynchronization(new Synchronization() {
                @Override
                public void beforeCompletion() {
                }

                @Override
                public void afterCompletion(int status) {
                    if (status == Status.STATUS_COMMITTED) {
                        task.run();
                    }
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
