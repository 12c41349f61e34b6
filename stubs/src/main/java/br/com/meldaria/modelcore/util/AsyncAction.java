/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.util;

public class AsyncAction {
    public static void addTask(AsyncTask p0) {
        throw new UnsupportedOperationException();
    }
    public static void addTask(String p0, AsyncTask p1) {
        throw new UnsupportedOperationException();
    }

    public static class AsyncTask {
        public AsyncTask(String p0, boolean p1, boolean p2) {}
        public void setTaskBody(Runnable p0) {
            throw new UnsupportedOperationException();
        }
    }
}
