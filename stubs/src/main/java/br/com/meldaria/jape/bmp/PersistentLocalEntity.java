/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.bmp;

import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.EntityVO;

public class PersistentLocalEntity {
    public EntityVO getValueObject() {
        throw new UnsupportedOperationException();
    }
    public void setValueObject(EntityVO p0) {
        throw new UnsupportedOperationException();
    }
    public EntityPrimaryKey getPrimaryKey() {
        throw new UnsupportedOperationException();
    }
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
