/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.helper.acaoprogramada;

public interface ContextoAcaoProgramada {
    Class<?> getInterfaceToSearch() throws Exception;
}
