/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.EntityVO;
import java.math.BigDecimal;

public interface PermissaoVO extends EntityVO {
    void setCodGrupo(BigDecimal p0);
    void setCodUsu(BigDecimal p0);
    void setIdAcesso(String p0);
    void setAcesso(String p0);
}
