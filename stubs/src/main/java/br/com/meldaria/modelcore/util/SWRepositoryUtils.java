/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.util;

import java.io.File;

/**
 * The platform's file repository: a folder named by the setting workflow.repository (the runner
 * sets it to "repositorio" in its data folder).
 */
public class SWRepositoryUtils {
    public static File getBaseFolder() {
        return new File(System.getProperty("workflow.repository", "repositorio"));
    }

    /** A file of the repository by its path relative to the base folder. */
    public static File getFile(String path) {
        return new File(getBaseFolder(), path);
    }
}
