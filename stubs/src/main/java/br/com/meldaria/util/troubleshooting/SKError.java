/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.util.troubleshooting;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SKError {
    private static final Logger LOG = Logger.getLogger(SKError.class);

    /** Logs the error under its code at the given level and returns it, so callers can throw it. */
    public static Throwable registry(TSLevel level, String code, Throwable error) {
        Level logLevel = level == null ? Level.ERROR : level.getLog4jLevel();
        LOG.log(logLevel, "[" + code + "] " + (error == null ? "" : String.valueOf(error.getMessage())), error);
        return error;
    }
}
