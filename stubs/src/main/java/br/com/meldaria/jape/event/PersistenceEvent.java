/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.event;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.EntityVO;

public class PersistenceEvent {
    public EntityVO getVo() {
        throw new UnsupportedOperationException();
    }
    public EntityVO getOldVO() {
        throw new UnsupportedOperationException();
    }
    public JdbcWrapper getJdbcWrapper() {
        throw new UnsupportedOperationException();
    }
    public ModifingFields getModifingFields() {
        throw new UnsupportedOperationException();
    }
}
