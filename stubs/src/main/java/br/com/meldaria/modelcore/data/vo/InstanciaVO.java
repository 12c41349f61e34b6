/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.data.vo;

import java.math.BigDecimal;

public interface InstanciaVO {
    String getNome();
    void setNome(String p0);
    void setNomeTabela(String p0);
    void setNumero(BigDecimal p0);
    void setDescricao(String p0);
    String getResourceID();
}
