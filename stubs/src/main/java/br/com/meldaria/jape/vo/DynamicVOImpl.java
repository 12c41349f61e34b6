/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.vo;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.dwfdata.DynamicReferenceLink;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.ejb.FinderException;

/** The value object of a dictionary entity: its fields by name, and its links to other entities. */
public class DynamicVOImpl implements DynamicVO {
    private final EntityDAO dao;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, Object> references = new HashMap<>();

    public DynamicVOImpl(EntityDAO dao) {
        this.dao = dao;
    }

    /** The DAO of the VO's entity (null for a VO of no dictionary entity). */
    public EntityDAO getDao() {
        return dao;
    }

    public String getEntityName() {
        return dao == null ? null : dao.getEntityName();
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public BigDecimal asBigDecimal(String name) {
        Object v = getProperty(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String text = asString(name).trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    public BigDecimal asBigDecimalOrZero(String name) {
        BigDecimal v = asBigDecimal(name);
        return v == null ? BigDecimal.ZERO : v;
    }

    /** True for "S", "true" or Boolean.TRUE. */
    public boolean asBoolean(String name) {
        Object v = getProperty(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        String text = asString(name);
        return text != null && ("S".equalsIgnoreCase(text.trim()) || "true".equalsIgnoreCase(text.trim()));
    }

    public String asString(String name) {
        Object v = getProperty(name);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof char[]) {
            return new String((char[]) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public long asLong(String name) {
        BigDecimal v = asBigDecimal(name);
        return v == null ? 0 : v.longValue();
    }

    public double asDouble(String name) {
        BigDecimal v = asBigDecimal(name);
        return v == null ? 0 : v.doubleValue();
    }

    public Timestamp asTimestamp(String name) {
        Object v = getProperty(name);
        if (v == null || v instanceof Timestamp) {
            return (Timestamp) v;
        }
        if (v instanceof java.util.Date) {
            return new Timestamp(((java.util.Date) v).getTime());
        }
        return (Timestamp) EntityDAO.toValue(dao == null ? null : dao.getField(name), v);
    }

    /** The rows of the linked entity (a dictionary link named by the target entity). */
    @SuppressWarnings("unchecked")
    public Collection<DynamicVO> asCollection(String reference) {
        if (!references.containsKey(reference)) {
            references.put(reference, loadReference(reference));
        }
        return (Collection<DynamicVO>) references.get(reference);
    }

    /** The row of the linked entity, or null. */
    public DynamicVO asDymamicVO(String reference) {
        Collection<DynamicVO> rows = asCollection(reference);
        return rows.isEmpty() ? null : rows.iterator().next();
    }

    @SuppressWarnings("unchecked")
    private Collection<DynamicVO> loadReference(String reference) {
        EntityReference ref = dao == null ? null : dao.getEntity().getEntityReference(reference);
        if (ref == null) {
            throw new IllegalArgumentException("Entidade " + getEntityName() + " nao tem ligacao com " + reference);
        }
        StringBuilder where = new StringBuilder();
        List<Object> params = new ArrayList<>();
        for (DynamicReferenceLink link : ref.getMembers()) {
            Object value = getProperty(link.getLocalField());
            if (value == null) {
                return new ArrayList<>();
            }
            where.append(where.length() > 0 ? " AND " : "").append("this.").append(link.getTargetField()).append(" = ?");
            params.add(value);
        }
        try {
            return new ArrayList<>(EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper(ref.getTargetEntity(), where.toString(), params.toArray())));
        } catch (FinderException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public Object getProperty(String name) {
        return values.get(name);
    }

    public void setProperty(String name, Object value) {
        values.put(name, value);
    }

    /** Sets the key fields from an EntityPrimaryKey, an Object[] or one value; null clears them. */
    public void setPrimaryKey(Object key) {
        Object[] keyValues = key instanceof EntityPrimaryKey ? ((EntityPrimaryKey) key).getValues() : key instanceof Object[] ? (Object[]) key : new Object[] {key};
        List<String> keyFields = dao.getKeyFields();
        for (int i = 0; i < keyFields.size(); i++) {
            setProperty(keyFields.get(i), key == null || i >= keyValues.length ? null : keyValues[i]);
        }
    }

    public DynamicVO buildClone() {
        DynamicVOImpl clone = new DynamicVOImpl(dao);
        clone.values.putAll(values);
        return clone;
    }

    /** Drops the linked rows read so far, so the links are read again from the current values. */
    public void clearReferences() {
        references.clear();
    }

    public Iterator<VOProperty> iterator() {
        List<VOProperty> props = new ArrayList<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            props.add(new VOProperty(e.getKey(), e.getValue()));
        }
        return props.iterator();
    }
}
