/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOImpl;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.MetadataBroker;
import br.com.meldaria.modelcore.runner.Platform;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;

/**
 * The platform's ORM over the data dictionary: creates, finds, saves and removes the rows of any
 * dictionary entity, firing the persistence listeners registered for the entity
 * ("entity.listener.&lt;Entity&gt;") and, before each finder, its finder listeners
 * ("finder.listener.&lt;Entity&gt;"). Every call uses a session that joins the thread's transaction.
 */
public class EntityFacade {
    private enum Step { BEFORE_INSERT, AFTER_INSERT, BEFORE_UPDATE, AFTER_UPDATE, BEFORE_DELETE, AFTER_DELETE }

    public JdbcWrapper getJdbcWrapper() {
        return new JdbcWrapper();
    }

    /** A new VO of the entity with the dictionary's default values filled in. */
    public EntityVO getDefaultValueObjectInstance(String entityName) {
        DynamicVOImpl vo = getDAOInstance(entityName).newVO();
        for (EntityField f : vo.getDao().getFields()) {
            String def = f.getDefaultValue();
            if (def == null) {
                continue;
            }
            String text = def.trim();
            if (text.startsWith("ctx[") && text.endsWith("]")) {
                vo.setProperty(f.getName(), EntityDAO.contextValue(text.substring(4, text.length() - 1).trim()));
            } else if ("dbdate()".equalsIgnoreCase(text)) {
                vo.setProperty(f.getName(), new Timestamp(System.currentTimeMillis()));
            } else {
                vo.setProperty(f.getName(), EntityDAO.toValue(f, text));
            }
        }
        return ValueObjectManager.wrap(vo);
    }

    /** Inserts the VO (missing numeric key members generated first), with the insert events. */
    public PersistentLocalEntity createEntity(String entityName, EntityVO vo) {
        EntityDAO dao = getDAOInstance(entityName);
        DynamicVO data = ValueObjectManager.unwrap(vo);
        JdbcWrapper jdbc = getJdbcWrapper();
        try {
            Connection con = jdbc.getConnection();
            dao.generateKey(con, data);
            List<String> fields = new ArrayList<>();
            for (EntityField f : dao.getFields()) {
                if (!f.isCalculated() && data.getProperty(f.getName()) != null) {
                    fields.add(f.getName());
                }
            }
            PersistenceEvent event = new PersistenceEvent(vo, null, new ModifingFields(fields));
            fire(entityName, Step.BEFORE_INSERT, event);
            dao.insert(con, data);
            EntityPrimaryKey key = dao.getPrimaryKeyFromValueObject(data);
            fire(entityName, Step.AFTER_INSERT, event);
            return new PersistentLocalEntity(this, entityName, key, dao.findByKey(con, key.getValues()));
        } catch (Exception e) {
            throw wrap(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /** Updates the row with the VO's key when it exists, else creates it. */
    public void saveEntity(String entityName, EntityVO vo) {
        EntityDAO dao = getDAOInstance(entityName);
        EntityPrimaryKey key = dao.getPrimaryKeyFromValueObject(ValueObjectManager.unwrap(vo));
        DynamicVOImpl stored = Arrays.asList(key.getValues()).contains(null) ? null : load(dao, key.getValues());
        if (stored == null) {
            createEntity(entityName, vo);
        } else {
            update(entityName, key, stored, vo);
        }
    }

    public PersistentLocalEntity findEntityByPrimaryKey(String entityName, Object[] key) throws FinderException {
        DynamicVOImpl vo = load(getDAOInstance(entityName), key);
        if (vo == null) {
            throw new ObjectNotFoundException(entityName + " nao encontrado com a chave " + Arrays.toString(key));
        }
        return new PersistentLocalEntity(this, entityName, vo.getDao().getPrimaryKeyFromValueObject(vo), vo);
    }

    public PersistentLocalEntity findEntityByPrimaryKey(String entityName, EntityPrimaryKey key) throws FinderException {
        return findEntityByPrimaryKey(entityName, key.getValues());
    }

    /** The VO of the row with the key; when there is none, an IllegalStateException caused by a FinderException. */
    public EntityVO findEntityByPrimaryKeyAsVO(String entityName, Object[] key) {
        try {
            return findEntityByPrimaryKey(entityName, key).getValueObject();
        } catch (FinderException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public EntityVO findEntityByPrimaryKeyAsVO(String entityName, EntityPrimaryKey key) {
        return findEntityByPrimaryKeyAsVO(entityName, key.getValues());
    }

    /** The VOs of the rows the finder selects (after the entity's finder listeners); empty when none. */
    public Collection findByDynamicFinderAsVO(FinderWrapper finder) throws FinderException {
        List<EntityVO> result = new ArrayList<>();
        for (DynamicVOImpl vo : find(finder)) {
            result.add(ValueObjectManager.wrap(vo));
        }
        return result;
    }

    public Collection<PersistentLocalEntity> findByDynamicFinder(FinderWrapper finder) {
        List<PersistentLocalEntity> result = new ArrayList<>();
        for (DynamicVOImpl vo : find(finder)) {
            result.add(new PersistentLocalEntity(this, finder.getEntity(), vo.getDao().getPrimaryKeyFromValueObject(vo), vo));
        }
        return result;
    }

    /** Removes, one by one with the remove events, the rows the finder selects. */
    public void removeByCriteria(FinderWrapper finder) {
        for (DynamicVOImpl vo : find(finder)) {
            remove(finder.getEntity(), vo.getDao().getPrimaryKeyFromValueObject(vo), vo);
        }
    }

    public EntityDAO getDAOInstance(String entityName) {
        return DataDictionaryUtils.getDao(entityName, this);
    }

    /** Writes the VO over the stored row, with the update events; the listeners' changes are written too. */
    public void update(String entityName, EntityPrimaryKey key, DynamicVOImpl stored, EntityVO vo) {
        EntityDAO dao = getDAOInstance(entityName);
        DynamicVO data = ValueObjectManager.unwrap(vo);
        JdbcWrapper jdbc = getJdbcWrapper();
        try {
            PersistenceEvent event = new PersistenceEvent(vo, ValueObjectManager.wrap((DynamicVOImpl) stored.buildClone()), new ModifingFields(changes(dao, stored, data)));
            fire(entityName, Step.BEFORE_UPDATE, event);
            event.getModifingFields().getFields().clear();
            event.getModifingFields().getFields().addAll(changes(dao, stored, data));
            dao.update(jdbc.getConnection(), key, data, event.getModifingFields().getFields());
            fire(entityName, Step.AFTER_UPDATE, event);
        } catch (Exception e) {
            throw wrap(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /** Removes the stored row, with the remove events. */
    public void remove(String entityName, EntityPrimaryKey key, DynamicVOImpl stored) {
        EntityDAO dao = getDAOInstance(entityName);
        JdbcWrapper jdbc = getJdbcWrapper();
        try {
            EntityVO vo = ValueObjectManager.wrap(stored);
            PersistenceEvent event = new PersistenceEvent(vo, vo, new ModifingFields(new ArrayList<>()));
            fire(entityName, Step.BEFORE_DELETE, event);
            if ("TDDINS".equals(dao.getTable())) {
                for (MetadataBroker broker : DataDictionaryUtils.getMetadataBrokers()) {
                    broker.validateRemove(stored.asString(dao.getField("nome") != null ? "nome" : "NOMEINSTANCIA"), stored.asBigDecimal(dao.getKeyFields().get(0)));
                }
            }
            dao.delete(jdbc.getConnection(), key);
            fire(entityName, Step.AFTER_DELETE, event);
        } catch (Exception e) {
            throw wrap(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /** The stored row with the key, or null. */
    public DynamicVOImpl load(EntityDAO dao, Object[] key) {
        JdbcWrapper jdbc = getJdbcWrapper();
        try {
            return dao.findByKey(jdbc.getConnection(), key);
        } catch (Exception e) {
            throw wrap(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    private List<DynamicVOImpl> find(FinderWrapper finder) {
        EntityDAO dao = getDAOInstance(finder.getEntity());
        JdbcWrapper jdbc = getJdbcWrapper();
        try {
            for (String name : registered("finder.listener." + finder.getEntity())) {
                ((FinderListener) Class.forName(name).getDeclaredConstructor().newInstance()).beforeExecute(dao.getEntity(), finder);
            }
            return dao.select(jdbc.getConnection(), finder.getWhere(), finder.getParams(), finder.getOrderBy());
        } catch (Exception e) {
            throw wrap(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /** The stored fields whose value the VO changes (fields the VO does not hold are left as they are). */
    private static List<String> changes(EntityDAO dao, DynamicVO stored, DynamicVO vo) {
        List<String> changed = new ArrayList<>();
        for (EntityField f : dao.getFields()) {
            if (f.isCalculated() || (vo instanceof DynamicVOImpl && !((DynamicVOImpl) vo).containsProperty(f.getName()))) {
                continue;
            }
            Object before = EntityDAO.toValue(f, stored.getProperty(f.getName()));
            Object after = EntityDAO.toValue(f, vo.getProperty(f.getName()));
            boolean same = before instanceof BigDecimal && after instanceof BigDecimal ? ((BigDecimal) before).compareTo((BigDecimal) after) == 0
                    : before instanceof byte[] && after instanceof byte[] ? Arrays.equals((byte[]) before, (byte[]) after) : Objects.equals(before, after);
            if (!same) {
                changed.add(f.getName());
            }
        }
        return changed;
    }

    private static void fire(String entityName, Step step, PersistenceEvent event) throws Exception {
        for (String name : registered("entity.listener." + entityName)) {
            PersistenceEventAdapter listener = (PersistenceEventAdapter) Class.forName(name).getDeclaredConstructor().newInstance();
            switch (step) {
                case BEFORE_INSERT: listener.beforeInsert(event); break;
                case AFTER_INSERT: listener.afterInsert(event); break;
                case BEFORE_UPDATE: listener.beforeUpdate(event); break;
                case AFTER_UPDATE: listener.afterUpdate(event); break;
                case BEFORE_DELETE: listener.beforeDelete(event); break;
                default: listener.afterDelete(event); break;
            }
        }
    }

    /** The class names registered under the key (comma-separated). */
    public static List<String> registered(String key) {
        List<String> names = new ArrayList<>();
        String value = Platform.getRegistry().getProperty(key);
        if (value != null) {
            for (String name : value.split(",")) {
                if (!name.isBlank()) {
                    names.add(name.trim());
                }
            }
        }
        return names;
    }

    private static RuntimeException wrap(Exception e) {
        return e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e.getMessage(), e);
    }
}
