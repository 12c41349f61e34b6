/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.extensions.actionbutton;

public interface QueryExecutor {
}
