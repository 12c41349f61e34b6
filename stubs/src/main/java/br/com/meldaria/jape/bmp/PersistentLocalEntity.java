/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.bmp;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVOImpl;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;

/** One stored row of an entity: read it, write a changed VO over it, or remove it. */
public class PersistentLocalEntity {
    private final EntityFacade facade;
    private final String entityName;
    private EntityPrimaryKey primaryKey;
    private DynamicVOImpl stored;

    public PersistentLocalEntity(EntityFacade facade, String entityName, EntityPrimaryKey primaryKey, DynamicVOImpl stored) {
        this.facade = facade;
        this.entityName = entityName;
        this.primaryKey = primaryKey;
        this.stored = stored;
    }

    /** A copy of the stored values: changing it changes nothing until setValueObject. */
    public EntityVO getValueObject() {
        return ValueObjectManager.wrap((DynamicVOImpl) stored.buildClone());
    }

    /** Writes the VO over the row (update events fired) and reads the row back. */
    public void setValueObject(EntityVO vo) {
        facade.update(entityName, primaryKey, stored, vo);
        primaryKey = stored.getDao().getPrimaryKeyFromValueObject(ValueObjectManager.unwrap(vo));
        DynamicVOImpl reloaded = facade.load(stored.getDao(), primaryKey.getValues());
        if (reloaded != null) {
            stored = reloaded;
        }
    }

    public EntityPrimaryKey getPrimaryKey() {
        return primaryKey;
    }

    public void remove() {
        facade.remove(entityName, primaryKey, stored);
    }
}
