/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.event;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.EntityVO;

/** A create, update or remove of an entity, as its listeners see it. */
public class PersistenceEvent {
    private final EntityVO vo;
    private final EntityVO oldVO;
    private final ModifingFields modifingFields;

    public PersistenceEvent(EntityVO vo, EntityVO oldVO, ModifingFields modifingFields) {
        this.vo = vo;
        this.oldVO = oldVO;
        this.modifingFields = modifingFields;
    }

    /** The new values (on remove, the removed row). */
    public EntityVO getVo() {
        return vo;
    }

    /** The stored values before an update (null on create). */
    public EntityVO getOldVO() {
        return oldVO;
    }

    /** A session on the database for the listener, in the same transaction; the listener closes it. */
    public JdbcWrapper getJdbcWrapper() {
        return new JdbcWrapper();
    }

    public ModifingFields getModifingFields() {
        return modifingFields;
    }
}
