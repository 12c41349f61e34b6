/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * Work done apart from the caller's transaction: a task waits for the transaction of the calling
 * thread to end, committed or rolled back (or runs at once when there is none), and then runs on a
 * thread of its own, as the same logged user, the caller waiting for it. A transactional task runs
 * in a new JTA transaction, committed when the body returns and rolled back when it throws. A
 * failing task is only printed.
 */
public class AsyncAction {
    /** Names of the named tasks queued and not yet run: the same name is queued once. */
    private static final Set<String> PENDING = ConcurrentHashMap.newKeySet();

    public static void addTask(AsyncTask task) {
        schedule(task, null);
    }

    /** Queues the task unless a task of that name is already waiting. */
    public static void addTask(String name, AsyncTask task) {
        if (name != null && !PENDING.add(name)) {
            return;
        }
        schedule(task, name);
    }

    private static void schedule(AsyncTask task, String name) {
        AuthenticationInfo user = AuthenticationInfo.getCurrentOrNull();
        Runnable run = () -> {
            if (name != null) {
                PENDING.remove(name);
            }
            runInOwnThread(task, user);
        };
        try {
            TransactionManager tm = TXManagerUtil.lookup();
            Transaction tx = tm == null ? null : tm.getTransaction();
            if (!task.afterTransaction || tx == null) {
                run.run();
                return;
            }
            tx.registerSynchronization(new Synchronization() {
                @Override
                public void beforeCompletion() {
                }

                @Override
                public void afterCompletion(int status) {
                    run.run();
                }
            });
        } catch (Exception e) {
            if (name != null) {
                PENDING.remove(name);
            }
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static void runInOwnThread(AsyncTask task, AuthenticationInfo user) {
        if (task.body == null) {
            return;
        }
        Thread thread = new Thread(() -> {
            AuthenticationInfo.setCurrent(user);
            TransactionManager tm = task.transactional ? TXManagerUtil.lookup() : null;
            try {
                if (tm != null) {
                    tm.begin();
                }
                task.body.run();
                if (tm != null) {
                    tm.commit();
                }
            } catch (Throwable e) {
                System.err.println("Falha na tarefa assíncrona \"" + task.name + "\": " + e);
                e.printStackTrace();
                try {
                    if (tm != null && tm.getTransaction() != null) {
                        tm.rollback();
                    }
                } catch (Exception ignore) {
                    // the transaction is already over
                }
            }
        }, "AsyncAction " + task.name);
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static class AsyncTask {
        private final String name;
        private final boolean afterTransaction;
        private final boolean transactional;
        private Runnable body;

        /**
         * @param name shown when the task fails
         * @param afterTransaction wait for the caller's transaction to end
         * @param transactional run the body in a new transaction of its own
         */
        public AsyncTask(String name, boolean afterTransaction, boolean transactional) {
            this.name = name;
            this.afterTransaction = afterTransaction;
            this.transactional = transactional;
        }

        public void setTaskBody(Runnable body) {
            this.body = body;
        }
    }
}
