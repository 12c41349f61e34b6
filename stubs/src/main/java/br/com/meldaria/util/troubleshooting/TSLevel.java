/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.util.troubleshooting;

public enum TSLevel {
    ERROR;
}
