/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.extensions.actionbutton;

public interface Registro {
    void save();
    void remove();
    void setCampo(String p0, Object p1) throws Exception;
    Object getCampo(String p0);
}
