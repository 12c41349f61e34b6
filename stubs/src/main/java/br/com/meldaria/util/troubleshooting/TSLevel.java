/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.util.troubleshooting;

import org.apache.log4j.Level;

public enum TSLevel {
    ERROR(Level.ERROR);

    private final Level log4jLevel;

    TSLevel(Level log4jLevel) {
        this.log4jLevel = log4jLevel;
    }

    /** The log4j level that SKError logs at. */
    Level getLog4jLevel() {
        return log4jLevel;
    }
}
