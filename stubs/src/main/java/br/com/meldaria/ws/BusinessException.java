/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.ws;

public class BusinessException extends Exception {
    public BusinessException(String p0) { super(p0); }
}
