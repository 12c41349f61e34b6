/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.EntityVO;
import java.util.Collection;
import javax.ejb.FinderException;

public class EntityFacade {
    public JdbcWrapper getJdbcWrapper() {
        throw new UnsupportedOperationException();
    }
    public EntityVO getDefaultValueObjectInstance(String p0) {
        throw new UnsupportedOperationException();
    }
    public PersistentLocalEntity createEntity(String p0, EntityVO p1) {
        throw new UnsupportedOperationException();
    }
    public void saveEntity(String p0, EntityVO p1) {
        throw new UnsupportedOperationException();
    }
    public PersistentLocalEntity findEntityByPrimaryKey(String p0, Object[] p1) throws FinderException {
        throw new UnsupportedOperationException();
    }
    public PersistentLocalEntity findEntityByPrimaryKey(String p0, EntityPrimaryKey p1) throws FinderException {
        throw new UnsupportedOperationException();
    }
    public EntityVO findEntityByPrimaryKeyAsVO(String p0, Object[] p1) {
        throw new UnsupportedOperationException();
    }
    public EntityVO findEntityByPrimaryKeyAsVO(String p0, EntityPrimaryKey p1) {
        throw new UnsupportedOperationException();
    }
    public Collection findByDynamicFinderAsVO(FinderWrapper p0) throws FinderException {
        throw new UnsupportedOperationException();
    }
    public Collection<PersistentLocalEntity> findByDynamicFinder(FinderWrapper p0) {
        throw new UnsupportedOperationException();
    }
    public void removeByCriteria(FinderWrapper p0) {
        throw new UnsupportedOperationException();
    }
    public EntityDAO getDAOInstance(String p0) {
        throw new UnsupportedOperationException();
    }
}
