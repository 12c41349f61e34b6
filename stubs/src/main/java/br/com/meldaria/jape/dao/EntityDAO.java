/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOImpl;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the rows of one dictionary entity. SQL criteria name the entity's table as
 * "this." (followed by a field name, translated to its column or, for a calculated field, its
 * expression), take "?" parameters and "ctx[usuario_logado]" (the logged user).
 */
public class EntityDAO {
    /** Alias of the entity's table in the SQL the DAO runs. */
    public static final String ALIAS = "THIS_";
    private static final String[] DATE_FORMATS = {"dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "dd/MM/yyyy", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    private final EntityMetaData entity;
    private final Map<String, EntityField> fields = new LinkedHashMap<>();
    private final List<String> keyFields = new ArrayList<>();
    private final EntitySQLProvider sqlProvider;

    public EntityDAO(EntityMetaData entity, List<EntityField> fieldList, Collection<String> foreignKeys) {
        this.entity = entity;
        Map<String, EntityPropertyDescriptor> descriptors = new LinkedHashMap<>();
        for (EntityField f : fieldList) {
            fields.put(f.getName(), f);
            descriptors.put(f.getName(), new EntityPropertyDescriptor(f, foreignKeys.contains(f.getName())));
        }
        List<EntityPropertyDescriptor> pk = new ArrayList<>();
        for (EntityKeyMember m : entity.getEntityKey().getMembers()) {
            keyFields.add(m.getFieldName());
            pk.add(descriptors.get(m.getFieldName()));
        }
        sqlProvider = new EntitySQLProvider(new PersistentObjectUID(pk.toArray(new EntityPropertyDescriptor[0])), descriptors);
    }

    public EntityMetaData getEntity() {
        return entity;
    }

    public String getEntityName() {
        return entity.getName();
    }

    public EntitySQLProvider getSQLProvider() {
        return sqlProvider;
    }

    public String getTable() {
        return entity.getEntityObject(entity.getMainObject()).getTable();
    }

    public EntityField getField(String name) {
        return fields.get(name);
    }

    public Collection<EntityField> getFields() {
        return fields.values();
    }

    public List<String> getKeyFields() {
        return keyFields;
    }

    /** The criteria for a query of the caller's: "this." becomes the table name, ctx[...] its value. */
    public CompiledCriteria buildCompiledCriteria(String criteria) {
        return new CompiledCriteria("", translate(criteria, getTable(), null, null));
    }

    /** The field's value from its text: a number, a timestamp or the text itself; empty text is null. */
    public Object getFieldTypedValue(String value, String fieldName) {
        EntityField field = fields.get(fieldName);
        if (value == null || field == null) {
            return value;
        }
        return toValue(field, value);
    }

    public EntityPrimaryKey getPrimaryKeyFromValueObject(DynamicVO vo) {
        Object[] values = new Object[keyFields.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = toValue(fields.get(keyFields.get(i)), vo.getProperty(keyFields.get(i)));
        }
        return new EntityPrimaryKey(values);
    }

    /** The field's value from a result set column of the same name, as the VO holds it. */
    public Object getColumnFromResultSet(ResultSet rs, EntityPropertyDescriptor descriptor, String fieldName) {
        try {
            EntityField field = descriptor.getField();
            return fromColumn(field, rs.getObject(field.getColumn() != null ? field.getColumn() : fieldName));
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** A new VO of this entity with every field null. */
    public DynamicVOImpl newVO() {
        DynamicVOImpl vo = new DynamicVOImpl(this);
        for (String name : fields.keySet()) {
            vo.setProperty(name, null);
        }
        return vo;
    }

    /** The rows matching the criteria (null for all), in the order given (null for the key order). */
    public List<DynamicVOImpl> select(Connection con, String where, Object[] params, String orderBy) throws SQLException {
        List<Object> bind = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ");
        for (EntityField f : fields.values()) {
            if (sql.length() > 7) {
                sql.append(", ");
            }
            sql.append(f.isCalculated() ? "(" + translate(f.getExpression(), ALIAS, null, null) + ")" : ALIAS + "." + f.getColumn());
        }
        sql.append(" FROM ").append(getTable()).append(' ').append(ALIAS);
        if (where != null && !where.isBlank()) {
            sql.append(" WHERE ").append(translate(where, ALIAS, params, bind));
        }
        if (orderBy != null && !orderBy.isBlank()) {
            sql.append(" ORDER BY ").append(translate(orderBy, ALIAS, null, null));
        } else if (!keyFields.isEmpty()) {
            sql.append(" ORDER BY ");
            for (int i = 0; i < keyFields.size(); i++) {
                sql.append(i > 0 ? ", " : "").append(ALIAS).append('.').append(fields.get(keyFields.get(i)).getColumn());
            }
        }
        List<DynamicVOImpl> result = new ArrayList<>();
        try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
            bindAll(ps, bind);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicVOImpl vo = new DynamicVOImpl(this);
                    int i = 1;
                    for (EntityField f : fields.values()) {
                        vo.setProperty(f.getName(), fromColumn(f, rs.getObject(i++)));
                    }
                    result.add(vo);
                }
            }
        }
        return result;
    }

    /** The row with the key, or null. */
    public DynamicVOImpl findByKey(Connection con, Object[] key) throws SQLException {
        if (key == null || key.length != keyFields.size()) {
            throw new IllegalArgumentException("Chave de " + getEntityName() + " tem " + keyFields.size() + " campos: " + keyFields);
        }
        Object[] typed = new Object[key.length];
        for (int i = 0; i < key.length; i++) {
            typed[i] = toValue(fields.get(keyFields.get(i)), key[i]);
        }
        List<DynamicVOImpl> rows = select(con, keyCriteria(), typed, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Fills a missing numeric last key member (the key itself when single) with MAX + 1 among the
     * rows sharing the members before it; a leading member only when the entity owns it (a member
     * of a 1-1 link to another entity must be given).
     */
    public void generateKey(Connection con, DynamicVO vo) throws SQLException {
        for (int i = 0; i < keyFields.size(); i++) {
            EntityField f = fields.get(keyFields.get(i));
            if (vo.getProperty(f.getName()) != null || (i < keyFields.size() - 1 && !(Boolean) ((Map<?, ?>) f.getUserObject()).get("keyOwner"))
                    || (f.getType() != EntityField.TYPE_INTEGER && f.getType() != EntityField.TYPE_DECIMAL)) {
                continue;
            }
            StringBuilder sql = new StringBuilder("SELECT COALESCE(MAX(" + f.getColumn() + "), 0) + 1 FROM " + getTable());
            List<Object> bind = new ArrayList<>();
            for (int j = 0; j < i; j++) {
                EntityField prior = fields.get(keyFields.get(j));
                sql.append(j == 0 ? " WHERE " : " AND ").append(prior.getColumn()).append(" = ?");
                bind.add(toValue(prior, vo.getProperty(prior.getName())));
            }
            try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
                bindAll(ps, bind);
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    vo.setProperty(f.getName(), rs.getBigDecimal(1));
                }
            }
        }
    }

    /** Inserts the VO's non-null stored fields; the table's defaults fill the others. */
    public void insert(Connection con, DynamicVO vo) throws SQLException {
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> bind = new ArrayList<>();
        for (EntityField f : fields.values()) {
            Object value = f.isCalculated() ? null : toValue(f, vo.getProperty(f.getName()));
            if (value != null) {
                cols.append(cols.length() > 0 ? ", " : "").append(f.getColumn());
                marks.append(marks.length() > 0 ? ", " : "").append('?');
                bind.add(value);
            }
        }
        execute(con, "INSERT INTO " + getTable() + " (" + cols + ") VALUES (" + marks + ")", bind);
    }

    /** Writes the given stored fields of the VO to the row with the key. */
    public void update(Connection con, EntityPrimaryKey key, DynamicVO vo, Collection<String> fieldNames) throws SQLException {
        StringBuilder sets = new StringBuilder();
        List<Object> bind = new ArrayList<>();
        for (String name : fieldNames) {
            EntityField f = fields.get(name);
            if (f != null && !f.isCalculated()) {
                sets.append(sets.length() > 0 ? ", " : "").append(f.getColumn()).append(" = ?");
                bind.add(toValue(f, vo.getProperty(name)));
            }
        }
        if (sets.length() > 0) {
            execute(con, "UPDATE " + getTable() + " SET " + sets + keyWhere(key, bind), bind);
        }
    }

    public void delete(Connection con, EntityPrimaryKey key) throws SQLException {
        List<Object> bind = new ArrayList<>();
        execute(con, "DELETE FROM " + getTable() + keyWhere(key, bind), bind);
    }

    /** "this.K1 = ? AND this.K2 = ?" over the key. */
    public String keyCriteria() {
        StringBuilder where = new StringBuilder();
        for (String k : keyFields) {
            where.append(where.length() > 0 ? " AND " : "").append("this.").append(k).append(" = ?");
        }
        return where.toString();
    }

    private String keyWhere(EntityPrimaryKey key, List<Object> bind) {
        StringBuilder where = new StringBuilder(" WHERE ");
        Object[] values = key.getValues();
        for (int i = 0; i < keyFields.size(); i++) {
            EntityField f = fields.get(keyFields.get(i));
            where.append(i > 0 ? " AND " : "").append(f.getColumn()).append(" = ?");
            bind.add(toValue(f, values[i]));
        }
        return where.toString();
    }

    private static void execute(Connection con, String sql, List<Object> bind) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            bindAll(ps, bind);
            ps.executeUpdate();
        }
    }

    private static void bindAll(PreparedStatement ps, List<Object> bind) throws SQLException {
        for (int i = 0; i < bind.size(); i++) {
            Object value = bind.get(i);
            ps.setObject(i + 1, value instanceof char[] ? new String((char[]) value) : value);
        }
    }

    /**
     * Rewrites criteria text: this.FIELD to alias.COLUMN (or the calculated expression), "?" to
     * the next parameter and ctx[name] to a parameter holding its value (inline when bind is null).
     */
    public String translate(String text, String alias, Object[] params, List<Object> bind) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\'') {
                int end = text.indexOf('\'', i + 1);
                while (end > 0 && end + 1 < text.length() && text.charAt(end + 1) == '\'') {
                    end = text.indexOf('\'', end + 2);
                }
                end = end < 0 ? text.length() - 1 : end;
                out.append(text, i, end + 1);
                i = end + 1;
            } else if (c == '?' && bind != null) {
                if (params == null || next >= params.length) {
                    throw new IllegalArgumentException("Parametro " + (next + 1) + " nao informado: " + text);
                }
                bind.add(params[next++]);
                out.append('?');
                i++;
            } else if (text.startsWith("ctx[", i) && (i == 0 || !Character.isJavaIdentifierPart(text.charAt(i - 1)))) {
                int end = text.indexOf(']', i);
                Object value = contextValue(text.substring(i + 4, end).trim());
                if (bind != null) {
                    bind.add(value);
                    out.append('?');
                } else {
                    out.append(value);
                }
                i = end + 1;
            } else if (text.regionMatches(true, i, "this.", 0, 5) && (i == 0 || !Character.isJavaIdentifierPart(text.charAt(i - 1)))) {
                int end = i + 5;
                while (end < text.length() && Character.isJavaIdentifierPart(text.charAt(end))) {
                    end++;
                }
                String name = text.substring(i + 5, end);
                EntityField f = fieldIgnoreCase(name);
                if (f != null && f.isCalculated()) {
                    out.append('(').append(translate(f.getExpression(), alias, null, null)).append(')');
                } else {
                    out.append(alias).append('.').append(f != null ? f.getColumn() : name);
                }
                i = end;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private EntityField fieldIgnoreCase(String name) {
        EntityField f = fields.get(name);
        if (f == null) {
            for (EntityField other : fields.values()) {
                if (other.getName().equalsIgnoreCase(name) || name.equalsIgnoreCase(other.getColumn())) {
                    return other;
                }
            }
        }
        return f;
    }

    /** The value of ctx[name] in criteria and defaults: usuario_logado, grupo_usuario_logado. */
    public static Object contextValue(String name) {
        AuthenticationInfo auth = AuthenticationInfo.getCurrent();
        switch (name) {
            case "usuario_logado": return auth.getUserID();
            case "grupo_usuario_logado": return auth.getGroupID();
            default: throw new IllegalArgumentException("Variavel de contexto desconhecida: ctx[" + name + "]");
        }
    }

    /** The value as the field stores it (text is parsed by the field's type). */
    public static Object toValue(EntityField field, Object value) {
        if (value instanceof char[]) {
            value = new String((char[]) value);
        }
        if (value == null || field == null) {
            return value;
        }
        switch (field.getType()) {
            case EntityField.TYPE_INTEGER:
            case EntityField.TYPE_DECIMAL:
                if (value instanceof BigDecimal) {
                    return value;
                }
                if (value instanceof Number) {
                    return new BigDecimal(value.toString());
                }
                if (value instanceof Boolean) {
                    return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
                }
                String number = value.toString().trim();
                return number.isEmpty() ? null : new BigDecimal(number);
            case EntityField.TYPE_TIMESTAMP:
                if (value instanceof Timestamp) {
                    return value;
                }
                if (value instanceof java.util.Date) {
                    return new Timestamp(((java.util.Date) value).getTime());
                }
                if (value instanceof Number) {
                    return new Timestamp(((Number) value).longValue());
                }
                return parseTimestamp(value.toString().trim());
            case EntityField.TYPE_STRING:
            case EntityField.TYPE_TEXT:
                if (value instanceof Boolean) {
                    return (Boolean) value ? "S" : "N";
                }
                if (value instanceof Clob) {
                    return fromColumn(field, value);
                }
                return value instanceof String ? value : value.toString();
            default:
                return value;
        }
    }

    /** A column value as the VO holds it: BigDecimal, Timestamp, String or byte[]. */
    public static Object fromColumn(EntityField field, Object raw) {
        try {
            if (raw instanceof Clob) {
                try (Reader r = ((Clob) raw).getCharacterStream()) {
                    StringBuilder sb = new StringBuilder();
                    char[] buf = new char[8192];
                    for (int n; (n = r.read(buf)) > 0;) {
                        sb.append(buf, 0, n);
                    }
                    return sb.toString();
                }
            }
            if (raw instanceof Blob) {
                return ((Blob) raw).getBytes(1, (int) ((Blob) raw).length());
            }
            if (raw instanceof java.util.Date && !(raw instanceof Timestamp)) {
                return new Timestamp(((java.util.Date) raw).getTime());
            }
            if (raw instanceof java.time.LocalDateTime) {
                return Timestamp.valueOf((java.time.LocalDateTime) raw);
            }
            if (raw instanceof Number && !(raw instanceof BigDecimal)) {
                return new BigDecimal(raw.toString());
            }
            return raw;
        } catch (SQLException | IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static Timestamp parseTimestamp(String text) {
        if (text.isEmpty()) {
            return null;
        }
        if (text.matches("\\d{9,}")) {
            return new Timestamp(Long.parseLong(text));
        }
        for (String format : DATE_FORMATS) {
            SimpleDateFormat f = new SimpleDateFormat(format);
            f.setLenient(false);
            try {
                java.util.Date d = f.parse(text);
                return new Timestamp(d.getTime());
            } catch (ParseException e) {
                // try the next format
            }
        }
        throw new IllegalArgumentException("Data invalida: " + text);
    }

    public static class CompiledCriteria {
        private final String from;
        private final String where;

        public CompiledCriteria(String from, String where) {
            this.from = from;
            this.where = where;
        }

        public String getFrom() {
            return from;
        }

        public String getWhere() {
            return where;
        }
    }
}
