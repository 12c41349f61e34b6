/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.util.troubleshooting;

public class SKError {
    public static Throwable registry(TSLevel p0, String p1, Throwable p2) {
        throw new UnsupportedOperationException();
    }
}
