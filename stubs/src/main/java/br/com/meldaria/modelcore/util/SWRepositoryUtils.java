/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.util;

import java.io.File;

public class SWRepositoryUtils {
    public static File getBaseFolder() {
        throw new UnsupportedOperationException();
    }
    public static File getFile(String p0) {
        throw new UnsupportedOperationException();
    }
}
