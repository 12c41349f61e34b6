/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.extensions.actionbutton.Registro;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.actionbutton.ProgrammableUtils;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.enuns.DbState;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.ejb.FinderException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * The shadow tables of native forms: "&lt;table&gt;_FLW" keeps a process's edits of a dictionary
 * entity until its task finishes. Besides the table's own columns (all nullable there), a shadow
 * row has IDINSTPRN (process instance), IDINSTTAR (task instance; 0 in process scope), IDTAREFA
 * (task element; "" when the scope does not use it), REFERENCIA (the parent shadow row of a detail
 * row; null for a root row), SEQREGISTRO (unique in the table per process instance), DBSTATE
 * (a {@link DbState} value) and MODIFIED (the entity fields the process changed, comma-separated).
 */
public class ShadowTableUtil {
    private static final String SUFFIX = "_FLW";
    private static final List<String> SHADOW_COLUMNS = Arrays.asList("IDINSTPRN", "IDINSTTAR", "IDTAREFA", "REFERENCIA", "SEQREGISTRO", "DBSTATE", "MODIFIED");
    private static final String[] SHADOW_TYPES = {"NUMERIC(20)", "NUMERIC(20)", "VARCHAR(255)", "VARCHAR(4000)", "NUMERIC(10)", "VARCHAR(10)", "CLOB"};
    private static final Set<String> NUMERIC_COLUMNS = new HashSet<>(Arrays.asList("IDINSTPRN", "IDINSTTAR", "SEQREGISTRO"));
    private static final Pattern PARAM = Pattern.compile("(?<!:):([A-Za-z_][A-Za-z0-9_]*)");
    private static final Pattern EQUALS_PARAM = Pattern.compile("([A-Za-z_][A-Za-z0-9_$#.]*)\\s*=\\s*:([A-Za-z_][A-Za-z0-9_]*)");

    /**
     * Creates the shadow table of the table (its columns plus the shadow columns) or adds to it the
     * columns it lacks. The DDL runs outside the caller's transaction, which it would commit.
     */
    public static void buildShadowTable(JdbcWrapper jdbc, String table) {
        String base = table.toUpperCase(Locale.ROOT);
        TransactionManager tm = TXManagerUtil.lookup();
        Transaction suspended = null;
        JdbcWrapper ddl = jdbc;
        try {
            if (tm != null && tm.getTransaction() != null) {
                suspended = tm.suspend();
                ddl = new JdbcWrapper();
            }
            Connection con = ddl.getConnection();
            Map<String, String> wanted = columns(con, base);
            if (wanted.isEmpty()) {
                throw new IllegalArgumentException("Tabela nao existe: " + base);
            }
            for (int i = 0; i < SHADOW_COLUMNS.size(); i++) {
                wanted.putIfAbsent(SHADOW_COLUMNS.get(i), SHADOW_TYPES[i]);
            }
            Map<String, String> existing = columns(con, base + SUFFIX);
            try (Statement st = con.createStatement()) {
                if (existing.isEmpty()) {
                    StringBuilder sql = new StringBuilder("CREATE TABLE " + base + SUFFIX + " (");
                    for (Map.Entry<String, String> c : wanted.entrySet()) {
                        sql.append(c.getKey()).append(' ').append(c.getValue());
                        sql.append(NUMERIC_COLUMNS.contains(c.getKey()) ? " NOT NULL, " : ", ");
                    }
                    st.execute(sql.substring(0, sql.length() - 2) + ")");
                } else {
                    for (Map.Entry<String, String> c : wanted.entrySet()) {
                        if (!existing.containsKey(c.getKey())) {
                            st.execute("ALTER TABLE " + base + SUFFIX + " ADD COLUMN " + c.getKey() + " " + c.getValue());
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e.getMessage(), e);
        } finally {
            if (ddl != jdbc) {
                JdbcWrapper.closeSession(ddl);
            }
            if (suspended != null) {
                try {
                    tm.resume(suspended);
                } catch (Exception e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * A record over the shadow row of the entity (an instance name, or the table of a root
     * instance) that the condition selects. Named parameters of the condition take the values given
     * to addParam, else the record's own values; one whose value is null matches a null column.
     * With a VO, the record starts from its values. save() updates the row (the fields set since the
     * last save, MODIFIED gaining the entity fields set) or inserts it (a null or 0 SEQREGISTRO
     * takes the next sequence, a missing DBSTATE is EXISTENTE with the entity's full key, else
     * TRANSIENTE).
     */
    public static Registro buildShadowRecord(JdbcWrapper jdbc, String entityName, Condition condition, DynamicVO vo) {
        ShadowRecord r = new ShadowRecord(jdbc, dao(jdbc, entityName), condition == null ? new Condition() : condition);
        if (vo != null) {
            for (Iterator<VOProperty> it = vo.iterator(); it.hasNext();) {
                VOProperty p = it.next();
                r.values.put(p.getName(), p.getValue());
            }
        } else if (!r.condition.isEmpty() && r.condition.params.keySet().containsAll(paramNames(r.condition.text.toString()))) {
            r.load();
        }
        for (Map.Entry<String, Object> e : r.condition.extraFields.entrySet()) {
            r.setCampo(e.getKey(), e.getValue());
        }
        return r;
    }

    /** The entity's VO from a shadow row: its fields, plus IDINSTPRN, IDINSTTAR, IDTAREFA, REFERENCIA, SEQREGISTRO and DBSTATE. */
    public static DynamicVO buildVO(EntityDAO dao, ResultSet rs) {
        try {
            DynamicVO vo = dao.newVO();
            for (EntityField f : dao.getFields()) {
                if (!f.isCalculated()) {
                    vo.setProperty(f.getName(), EntityDAO.fromColumn(f, rs.getObject(f.getColumn())));
                }
            }
            for (String c : SHADOW_COLUMNS) {
                if (!"MODIFIED".equals(c)) {
                    vo.setProperty(c, shadowValue(c, rs.getObject(c)));
                }
            }
            return vo;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The next SEQREGISTRO of the shadow table: MAX + 1 among the rows of the process instance (of all rows without IDINSTPRN). */
    public static BigDecimal getSequenciaRegistro(JdbcWrapper jdbc, String shadowTable, Map<String, Object> values, RecordVisibility visibility) {
        NativeSql sql = new NativeSql(jdbc);
        try {
            sql.appendSql("SELECT COALESCE(MAX(SEQREGISTRO), 0) + 1 FROM " + shadowTable);
            Object instance = values == null ? null : StringUtils.getEmptyAsNull(values.get("IDINSTPRN"));
            if (instance != null) {
                sql.appendSql(" WHERE IDINSTPRN = :IDINSTPRN");
                sql.setNamedParameter("IDINSTPRN", instance);
            }
            ResultSet rs = sql.executeQuery();
            rs.next();
            return rs.getBigDecimal(1);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            NativeSql.releaseResources(sql);
        }
    }

    public static Collection<DynamicVO> loadShadowVOs(EntityFacade facade, JdbcWrapper jdbc, EntityDAO dao, Map<String, Object> extraFields, FinderWrapper finder, RecordVisibility visibility) {
        return loadShadowVOs(facade, jdbc, dao, extraFields, finder, visibility, null, null);
    }

    /**
     * The entity as the process has edited it: the shadow rows the visibility shows (ordered by
     * SEQREGISTRO), each the stored record with its MODIFIED fields taken from the shadow row (the
     * shadow row alone when not stored), and DELETE rows left out. extraFields holds the shadow ids:
     * IDINSTPRN always filters, IDINSTTAR under INSTANCE_TASK (PROCESS takes IDINSTTAR 0), IDTAREFA
     * under EVERY, SEQREGISTRO when given; REFERENCIA when present (null: root rows). With a finder,
     * the stored records it selects come too (edited ones as edited, deleted ones not), and when no
     * REFERENCIA ties the rows to a parent its criteria also filter the shadow rows. where/params:
     * one more condition on the shadow rows. Every VO carries the shadow ids (a stored record without
     * a shadow row those of extraFields, SEQREGISTRO and DBSTATE null).
     */
    public static Collection<DynamicVO> loadShadowVOs(EntityFacade facade, JdbcWrapper jdbc, EntityDAO dao, Map<String, Object> extraFields,
                                                      FinderWrapper finder, RecordVisibility visibility, String where, Map<String, Object> params) {
        Map<String, Object> ids = extraFields == null ? new HashMap<>() : extraFields;
        RecordVisibility scope = visibility == null ? RecordVisibility.EVERY : visibility;
        Object referencia = StringUtils.getEmptyAsNull(ids.get("REFERENCIA"));
        List<DynamicVO> shadowRows = new ArrayList<>();
        Map<String, DynamicVO> byKey = new HashMap<>();
        Set<String> deleted = new HashSet<>();
        NativeSql sql = new NativeSql(jdbc);
        try {
            sql.appendSql("SELECT S.* FROM " + dao.getTable() + SUFFIX + " S WHERE 1 = 1");
            filter(sql, ids, "IDINSTPRN");
            if (scope == RecordVisibility.PROCESS) {
                sql.appendSql(" AND S.IDINSTTAR = 0");
            } else {
                filter(sql, ids, scope == RecordVisibility.INSTANCE_TASK ? "IDINSTTAR" : "IDTAREFA");
            }
            filter(sql, ids, "SEQREGISTRO");
            if (ids.containsKey("REFERENCIA")) {
                sql.appendSql(referencia == null ? " AND S.REFERENCIA IS NULL" : " AND S.REFERENCIA = :SHW_REFERENCIA");
                sql.setNamedParameter("SHW_REFERENCIA", referencia);
            }
            if (finder != null && referencia == null && finder.getWhere() != null && !finder.getWhere().isBlank()) {
                List<Object> bind = new ArrayList<>();
                sql.appendSql(" AND (" + dao.translate(finder.getWhere(), "S", finder.getParams(), bind) + ")");
                for (Object b : bind) {
                    sql.addParameter(b);
                }
            }
            if (where != null && !where.isBlank()) {
                sql.appendSql(" AND (" + where + ")");
                if (params != null) {
                    for (Map.Entry<String, Object> p : params.entrySet()) {
                        sql.setNamedParameter(p.getKey(), p.getValue());
                    }
                }
            }
            sql.appendSql(" ORDER BY S.SEQREGISTRO");
            ResultSet rs = sql.executeQuery();
            while (rs.next()) {
                DynamicVO vo = buildVO(dao, rs);
                String key = keyText(dao, vo);
                if (DbState.DELETE == DbState.fromString(rs.getString("DBSTATE"))) {
                    if (key != null) {
                        deleted.add(key);
                    }
                    continue;
                }
                DynamicVO stored = key == null ? null : stored(facade, dao, vo);
                if (stored != null) {
                    for (String name : StringUtils.commaSeparetedToCollection(StringUtils.clobAsString(rs.getClob("MODIFIED")))) {
                        if (dao.getField(name) != null) {
                            stored.setProperty(name, vo.getProperty(name));
                        }
                    }
                    for (String c : SHADOW_COLUMNS) {
                        if (!"MODIFIED".equals(c)) {
                            stored.setProperty(c, vo.getProperty(c));
                        }
                    }
                    vo = stored;
                }
                if (key != null) {
                    byKey.put(key, vo);
                }
                shadowRows.add(vo);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            NativeSql.releaseResources(sql);
        }
        List<DynamicVO> result = new ArrayList<>();
        if (finder != null) {
            try {
                for (Object row : facade.findByDynamicFinderAsVO(finder)) {
                    DynamicVO vo = ValueObjectManager.unwrap(row);
                    String key = keyText(dao, vo);
                    if (deleted.contains(key)) {
                        continue;
                    }
                    DynamicVO edited = byKey.get(key);
                    if (edited == null) {
                        vo.setProperty("IDINSTPRN", ids.get("IDINSTPRN"));
                        vo.setProperty("IDINSTTAR", scope == RecordVisibility.PROCESS ? BigDecimal.ZERO : ids.get("IDINSTTAR"));
                        vo.setProperty("IDTAREFA", scope == RecordVisibility.EVERY ? ids.get("IDTAREFA") : "");
                        vo.setProperty("REFERENCIA", referencia);
                        vo.setProperty("SEQREGISTRO", null);
                        vo.setProperty("DBSTATE", null);
                        result.add(vo);
                    } else {
                        result.add(edited);
                        shadowRows.remove(edited);
                    }
                }
            } catch (FinderException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        result.addAll(shadowRows);
        return result;
    }

    private static void filter(NativeSql sql, Map<String, Object> ids, String column) {
        Object value = StringUtils.getEmptyAsNull(ids.get(column));
        if (value != null) {
            sql.appendSql(" AND S." + column + " = :SHW_" + column);
            sql.setNamedParameter("SHW_" + column, value);
        }
    }

    /** The stored record with the VO's key (a copy), or null. */
    private static DynamicVO stored(EntityFacade facade, EntityDAO dao, DynamicVO vo) {
        try {
            return ValueObjectManager.unwrap(facade.findEntityByPrimaryKey(dao.getEntityName(), dao.getPrimaryKeyFromValueObject(vo)).getValueObject());
        } catch (FinderException e) {
            return null;
        }
    }

    /** The entity key of the VO as text, or null when a member is missing. */
    private static String keyText(EntityDAO dao, DynamicVO vo) {
        StringBuilder key = new StringBuilder();
        for (Object value : dao.getPrimaryKeyFromValueObject(vo).getValues()) {
            if (value == null) {
                return null;
            }
            key.append(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value.toString()).append('|');
        }
        return key.toString();
    }

    /** The DAO of an instance name, or of the root instance of a table name. */
    private static EntityDAO dao(JdbcWrapper jdbc, String name) {
        try {
            return DataDictionaryUtils.getDao(name, EntityFacadeFactory.getDWFFacade());
        } catch (IllegalArgumentException e) {
            NativeSql sql = new NativeSql(jdbc);
            try {
                sql.appendSql("SELECT NOMEINSTANCIA FROM TDDINS WHERE UPPER(NOMETAB) = UPPER(:NOMETAB) AND NUINSTANCIAPAI IS NULL ORDER BY NUINSTANCIA");
                sql.setNamedParameter("NOMETAB", name);
                ResultSet rs = sql.executeQuery();
                if (!rs.next()) {
                    throw e;
                }
                return DataDictionaryUtils.getDao(rs.getString(1), EntityFacadeFactory.getDWFFacade());
            } catch (SQLException s) {
                throw new IllegalStateException(s.getMessage(), s);
            } finally {
                NativeSql.releaseResources(sql);
            }
        }
    }

    /** Column name to SQL type text, in column order (empty when the table does not exist). */
    private static Map<String, String> columns(Connection con, String table) throws SQLException {
        Map<String, String> columns = new LinkedHashMap<>();
        DatabaseMetaData md = con.getMetaData();
        try (ResultSet rs = md.getColumns(null, null, table.replace("_", md.getSearchStringEscape() + "_"), null)) {
            while (rs.next()) {
                String type = rs.getString("TYPE_NAME");
                switch (rs.getInt("DATA_TYPE")) {
                    case Types.CHAR:
                    case Types.VARCHAR:
                    case Types.NCHAR:
                    case Types.NVARCHAR:
                    case Types.BINARY:
                    case Types.VARBINARY:
                        type += "(" + rs.getInt("COLUMN_SIZE") + ")";
                        break;
                    case Types.NUMERIC:
                    case Types.DECIMAL:
                        type += "(" + rs.getInt("COLUMN_SIZE") + ", " + rs.getInt("DECIMAL_DIGITS") + ")";
                        break;
                    default:
                        break;
                }
                columns.put(rs.getString("COLUMN_NAME"), type);
            }
        }
        return columns;
    }

    /** A shadow column's value: numbers as BigDecimal, the others as text. */
    private static Object shadowValue(String column, Object value) {
        value = ProgrammableUtils.unwrapValue(value);
        if (value instanceof Clob) {
            return StringUtils.clobAsString((Clob) value);
        }
        if (value == null || !NUMERIC_COLUMNS.contains(column)) {
            return value == null ? null : value.toString();
        }
        if (value instanceof BigDecimal) {
            return value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    private static Set<String> paramNames(String text) {
        Set<String> names = new LinkedHashSet<>();
        Matcher m = PARAM.matcher(text);
        while (m.find()) {
            names.add(m.group(1).toUpperCase(Locale.ROOT));
        }
        return names;
    }

    /** The shadow row a Registro stands for. */
    private static class ShadowRecord implements Registro {
        private final JdbcWrapper jdbc;
        private final EntityDAO dao;
        private final Condition condition;
        private final Map<String, Object> values = new LinkedHashMap<>();
        private final Set<String> dirty = new LinkedHashSet<>();
        private final Set<String> modified = new LinkedHashSet<>();

        ShadowRecord(JdbcWrapper jdbc, EntityDAO dao, Condition condition) {
            this.jdbc = jdbc;
            this.dao = dao;
            this.condition = condition;
        }

        public Object getCampo(String name) {
            return values.get(name);
        }

        public void setCampo(String name, Object value) {
            EntityField f = dao.getField(name);
            Object v = ProgrammableUtils.unwrapValue(value);
            values.put(name, SHADOW_COLUMNS.contains(name) ? shadowValue(name, v) : f != null ? EntityDAO.toValue(f, v) : v);
            dirty.add(name);
            if (f != null && !f.isCalculated()) {
                modified.add(name);
            }
        }

        public void save() {
            Collection<String> before = load();
            if (before == null) {
                insert();
            } else {
                Set<String> all = new LinkedHashSet<>(before);
                all.addAll(modified);
                values.put("MODIFIED", String.join(",", all));
                dirty.add("MODIFIED");
                NativeSql sql = statement(new StringBuilder("UPDATE " + table() + " SET "), dirty);
                if (sql != null) {
                    run(sql);
                }
            }
            dirty.clear();
        }

        public void remove() {
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("DELETE FROM " + table());
            run(sql);
        }

        private String table() {
            return dao.getTable() + SUFFIX;
        }

        /**
         * Reads the selected row, taking the values the record does not hold; returns its MODIFIED
         * fields, or null when no row is selected.
         */
        private Collection<String> load() {
            if (condition.isEmpty()) {
                return null;
            }
            NativeSql sql = new NativeSql(jdbc);
            try {
                sql.appendSql("SELECT * FROM " + table());
                ResultSet rs = query(sql);
                if (!rs.next()) {
                    return null;
                }
                for (EntityField f : dao.getFields()) {
                    if (!f.isCalculated() && !values.containsKey(f.getName())) {
                        values.put(f.getName(), EntityDAO.fromColumn(f, rs.getObject(f.getColumn())));
                    }
                }
                for (String c : SHADOW_COLUMNS) {
                    values.putIfAbsent(c, shadowValue(c, rs.getObject(c)));
                }
                return StringUtils.commaSeparetedToCollection(StringUtils.clobAsString(rs.getClob("MODIFIED")));
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            } finally {
                NativeSql.releaseResources(sql);
            }
        }

        private void insert() {
            BigDecimal seq = (BigDecimal) shadowValue("SEQREGISTRO", values.get("SEQREGISTRO"));
            if (seq == null || BigDecimal.ZERO.compareTo(seq) == 0) {
                values.put("SEQREGISTRO", getSequenciaRegistro(jdbc, table(), values, RecordVisibility.EVERY));
            }
            if (values.get("DBSTATE") == null) {
                boolean fullKey = true;
                for (Object k : dao.getPrimaryKeyFromValueObject(keyVO()).getValues()) {
                    fullKey &= k != null;
                }
                values.put("DBSTATE", (fullKey ? DbState.EXISTENTE : DbState.TRANSIENTE).getValor());
            }
            values.put("MODIFIED", String.join(",", modified));
            StringBuilder cols = new StringBuilder();
            StringBuilder marks = new StringBuilder();
            NativeSql sql = new NativeSql(jdbc);
            int i = 0;
            for (Map.Entry<String, Object> e : values.entrySet()) {
                String column = column(e.getKey());
                if (column != null && e.getValue() != null) {
                    cols.append(i > 0 ? ", " : "").append(column);
                    marks.append(i > 0 ? ", " : "").append(":NV_").append(i);
                    sql.setNamedParameter("NV_" + i++, e.getValue());
                }
            }
            try {
                sql.appendSql("INSERT INTO " + table() + " (" + cols + ") VALUES (" + marks + ")");
                sql.executeUpdate();
            } finally {
                NativeSql.releaseResources(sql);
            }
        }

        /** "SET COL = :NV_n, ..." over the columns of the names given, or null when none is a column. */
        private NativeSql statement(StringBuilder text, Collection<String> names) {
            NativeSql sql = new NativeSql(jdbc);
            int i = 0;
            for (String name : names) {
                String column = column(name);
                if (column != null) {
                    text.append(i > 0 ? ", " : "").append(column).append(" = :NV_").append(i);
                    sql.setNamedParameter("NV_" + i++, values.get(name));
                }
            }
            if (i == 0) {
                return null;
            }
            sql.appendSql(text.toString());
            return sql;
        }

        /** The shadow table column of a record value, or null when it has none. */
        private String column(String name) {
            if (SHADOW_COLUMNS.contains(name)) {
                return name;
            }
            EntityField f = dao.getField(name);
            return f == null || f.isCalculated() ? null : f.getColumn();
        }

        private DynamicVO keyVO() {
            DynamicVO vo = dao.newVO();
            for (String k : dao.getKeyFields()) {
                vo.setProperty(k, values.get(k));
            }
            return vo;
        }

        /** Appends " WHERE condition" (null-valued parameters compared with IS NULL) and binds it. */
        private String where(NativeSql sql) {
            Map<String, Object> bind = new HashMap<>();
            for (String name : paramNames(condition.text.toString())) {
                Object value = condition.params.containsKey(name) ? condition.params.get(name) : valueIgnoreCase(name);
                bind.put(name, value);
                sql.setNamedParameter(name, value);
            }
            Matcher m = EQUALS_PARAM.matcher(condition.text);
            StringBuffer out = new StringBuffer();
            while (m.find()) {
                String name = m.group(2).toUpperCase(Locale.ROOT);
                boolean isNull = bind.get(name) == null;
                m.appendReplacement(out, Matcher.quoteReplacement(isNull ? m.group(1) + " IS NULL" : m.group(0)));
            }
            m.appendTail(out);
            return " WHERE " + out;
        }

        private ResultSet query(NativeSql sql) {
            sql.appendSql(where(sql));
            return sql.executeQuery();
        }

        /** Runs the statement over the selected row. */
        private void run(NativeSql sql) {
            try {
                sql.appendSql(where(sql));
                sql.executeUpdate();
            } finally {
                NativeSql.releaseResources(sql);
            }
        }

        private Object valueIgnoreCase(String name) {
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
            return null;
        }
    }

    /** The selection of a shadow row: SQL text with :NAME parameters, their values, and fields written with the row. */
    public static class Condition {
        private final StringBuilder text = new StringBuilder();
        private final Map<String, Object> params = new HashMap<>();
        private final Map<String, Object> extraFields = new LinkedHashMap<>();

        public Condition() {
        }

        public Condition append(String sql) {
            text.append(sql);
            return this;
        }

        public boolean isEmpty() {
            return text.toString().trim().isEmpty();
        }

        /** The value of :name (a later call replaces it). */
        public void addParam(String name, Object value) {
            params.put(name.toUpperCase(Locale.ROOT), value);
        }

        /** A value the record writes to the column without selecting by it (e.g. DBSTATE). */
        public void addExtraField(String name, String value) {
            extraFields.put(name, value);
        }
    }

    /**
     * Which shadow rows a task sees: PROCESS the process's rows (IDINSTTAR 0, any task), INSTANCE_TASK
     * the rows of its task instance, EVERY the rows of its task element (of every instance of it,
     * when the ids give one; else all the process's rows).
     */
    public enum RecordVisibility {
        EVERY, PROCESS, INSTANCE_TASK;

        /** Process scope: PROCESS; else reentrancy policy "C" (new rows per task instance): INSTANCE_TASK; else EVERY. */
        public static RecordVisibility eval(boolean porInstancia, boolean escopoProcesso) {
            return escopoProcesso ? PROCESS : porInstancia ? INSTANCE_TASK : EVERY;
        }
    }
}
