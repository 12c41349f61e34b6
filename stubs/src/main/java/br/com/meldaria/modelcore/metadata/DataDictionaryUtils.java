/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.metadata;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityKey;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityObject;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.dwfdata.DynamicReferenceLink;
import br.com.meldaria.modelcore.util.I18nManager;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The platform's data dictionary: instances (entities) in TDDINS, their fields in TDDCAM (by table;
 * field properties in TDDPCO), property names that differ from the columns in TDDPRO, and links
 * between instances in TDDLIG (pairs of fields in TDDLGC). Columns and keys come from the table.
 * Entities that a registered metadata broker serves ("metadata.broker") are described by it.
 */
public class DataDictionaryUtils {
    private static final Map<String, EntityDAO> DAOS = new ConcurrentHashMap<>();
    private static List<MetadataBroker> brokers;

    public static EntityDAO getDao(String entityName, EntityFacade facade) {
        EntityDAO dao = DAOS.get(entityName);
        if (dao == null) {
            dao = query(con -> loadDao(con, entityName));
            DAOS.put(entityName, dao);
        }
        return dao;
    }

    public static FieldMetadata getFieldMetadata(String entityName, String fieldName) {
        for (FieldMetadata f : getFieldsMetadata(entityName)) {
            if (f.getName().equals(fieldName)) {
                return f;
            }
        }
        return null;
    }

    /** The fields of the entity in their order: from its metadata broker, or from the dictionary. */
    public static List<FieldMetadata> getFieldsMetadata(String entityName) {
        try {
            for (MetadataBroker broker : getMetadataBrokers()) {
                String table = broker.getTableName(entityName);
                if (table != null) {
                    List<FieldMetadata> fields = new ArrayList<>(broker.getFieldsInfo(table, entityName, I18nManager.getInstance().getLocaleAtual()).values());
                    fields.sort(Comparator.comparingInt(f -> f instanceof FieldMetadataImpl ? ((FieldMetadataImpl) f).getOrder() : 0));
                    return fields;
                }
            }
        } catch (Exception e) {
            throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e.getMessage(), e);
        }
        EntityDAO dao = getDao(entityName, null);
        return query(con -> {
            Map<String, Object[]> dictionary = new HashMap<>();
            Map<BigDecimal, Map<String, String>> properties = new HashMap<>();
            try (PreparedStatement ps = con.prepareStatement("SELECT CAM.NUCAMPO, CAM.NOMECAMPO, CAM.DESCRCAMPO, CAM.APRESENTACAO, PCO.NOME, PCO.VALOR FROM TDDCAM CAM LEFT JOIN TDDPCO PCO ON PCO.NUCAMPO = CAM.NUCAMPO WHERE CAM.NOMETAB = ?")) {
                ps.setString(1, dao.getTable());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        dictionary.put(rs.getString(2), new Object[] {rs.getBigDecimal(1), rs.getString(3), rs.getString(4)});
                        if (rs.getString(5) != null) {
                            properties.computeIfAbsent(rs.getBigDecimal(1), k -> new LinkedHashMap<>()).put(rs.getString(5), rs.getString(6));
                        }
                    }
                }
            }
            List<FieldMetadata> result = new ArrayList<>();
            int order = 0;
            for (EntityField f : dao.getFields()) {
                Object[] d = dictionary.get(f.getColumn() != null ? f.getColumn() : f.getName());
                BigDecimal id = d == null ? null : (BigDecimal) d[0];
                FieldMetadataImpl fm = new FieldMetadataImpl(id, f.getName(), dao.getTable());
                fm.setDescription(d == null || d[1] == null ? f.getName() : (String) d[1]);
                fm.setSize(f.getSize());
                fm.setRequired(!f.isNullable() && !dao.getKeyFields().contains(f.getName()));
                fm.setUserType(f.getUserType());
                fm.setCalculado(f.isCalculated());
                fm.setPresentation(d != null && "S".equals(d[2]));
                fm.setOrder(order++);
                fm.setDefaultValue(f.getDefaultValue());
                fm.setPermitePadrao(f.getDefaultValue() != null);
                fm.setCanSearch(true);
                if (id != null && properties.containsKey(id)) {
                    for (Map.Entry<String, String> p : properties.get(id).entrySet()) {
                        fm.putProperty(p.getKey(), p.getValue());
                    }
                }
                result.add(fm);
            }
            return result;
        });
    }

    /** The instance an additional instance was made from; any other name is returned as it is. */
    public static String getNomeEntidadePai(String entityName) {
        return query(con -> {
            try (PreparedStatement ps = con.prepareStatement("SELECT PAI.NOMEINSTANCIA FROM TDDINS INS JOIN TDDINS PAI ON PAI.NUINSTANCIA = INS.NUINSTANCIAPAI WHERE INS.NOMEINSTANCIA = ?")) {
                ps.setString(1, entityName);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getString(1) : entityName;
                }
            }
        });
    }

    /** The field that shows a row of the entity: the one marked APRESENTACAO, else its first text field outside the key. */
    public static String getPresentationField(EntityFacade facade, String entityName) {
        EntityDAO dao = getDao(entityName, facade);
        String marked = query(con -> {
            try (PreparedStatement ps = con.prepareStatement("SELECT NOMECAMPO FROM TDDCAM WHERE NOMETAB = ? AND APRESENTACAO = 'S' ORDER BY NUCAMPO")) {
                ps.setString(1, dao.getTable());
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getString(1) : null;
                }
            }
        });
        for (EntityField f : dao.getFields()) {
            if (marked != null ? marked.equals(f.getColumn()) || marked.equals(f.getName()) : f.getType() == EntityField.TYPE_STRING && !dao.getKeyFields().contains(f.getName())) {
                return f.getName();
            }
        }
        return null;
    }

    /**
     * Creates an additional instance of the given one (ADICIONAL = 'S', same table, parent the
     * given instance), named after it with the suffix and the first free number from seq on.
     */
    public static InstanciaVO createInstanciaAD(EntityFacade facade, InstanciaVO instancia, int seq, String suffix) {
        DynamicVO base = ValueObjectManager.unwrap(instancia);
        String name;
        int next = seq;
        while (true) {
            String candidate = instancia.getNome() + suffix + next;
            if (!query(con -> exists(con, "SELECT 1 FROM TDDINS WHERE NOMEINSTANCIA = ?", candidate))) {
                name = candidate;
                break;
            }
            next++;
        }
        InstanciaVO nova = (InstanciaVO) facade.getDefaultValueObjectInstance("dd.Instancia");
        DynamicVO vo = ValueObjectManager.unwrap(nova);
        nova.setNome(name);
        nova.setNomeTabela(base.asString("nomeTabela"));
        nova.setDescricao(base.asString("descricao") == null ? name : base.asString("descricao") + " (" + suffix.replace("_", "") + " " + next + ")");
        vo.setProperty("instanciaPai", base.getProperty("numero"));
        vo.setProperty("adicional", "S");
        PersistentLocalEntity entity = facade.createEntity("dd.Instancia", (EntityVO) nova);
        return (InstanciaVO) entity.getValueObject();
    }

    /** The registered metadata brokers ("metadata.broker"). */
    public static synchronized List<MetadataBroker> getMetadataBrokers() {
        if (brokers == null) {
            List<MetadataBroker> list = new ArrayList<>();
            for (String name : EntityFacade.registered("metadata.broker")) {
                try {
                    list.add((MetadataBroker) Class.forName(name).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }
            brokers = list;
        }
        return brokers;
    }

    private static boolean exists(Connection con, String sql, String param) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, param);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private static EntityDAO loadDao(Connection con, String entityName) throws SQLException {
        BigDecimal nuInstancia;
        BigDecimal nuPai;
        String table;
        try (PreparedStatement ps = con.prepareStatement("SELECT NUINSTANCIA, NOMETAB, NUINSTANCIAPAI FROM TDDINS WHERE NOMEINSTANCIA = ?")) {
            ps.setString(1, entityName);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new IllegalArgumentException("Entidade nao encontrada no dicionario: " + entityName);
                }
                nuInstancia = rs.getBigDecimal(1);
                table = rs.getString(2).toUpperCase();
                nuPai = rs.getBigDecimal(3);
            }
        }
        Map<String, String> propertyNames = new HashMap<>();
        try (PreparedStatement ps = con.prepareStatement("SELECT NOMECAMPO, PROPRIEDADE FROM TDDPRO WHERE NUINSTANCIA = ?")) {
            ps.setBigDecimal(1, nuInstancia);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    propertyNames.put(rs.getString(1), rs.getString(2));
                }
            }
        }
        Map<String, EntityReference> references = new LinkedHashMap<>();
        Set<String> foreignKeys = new HashSet<>();
        try (PreparedStatement ps = con.prepareStatement("SELECT LIG.NULIGACAO, DEST.NOMEINSTANCIA, LIG.TIPLIGACAO, LIG.MERGEONROOT, LGC.CAMPOORIG, LGC.CAMPODEST FROM TDDLIG LIG JOIN TDDINS DEST ON DEST.NUINSTANCIA = LIG.NUINSTDEST JOIN TDDLGC LGC ON LGC.NULIGACAO = LIG.NULIGACAO WHERE LIG.NUINSTORIG IN (?, ?) ORDER BY LIG.NULIGACAO, LGC.CAMPOORIG")) {
            ps.setBigDecimal(1, nuInstancia);
            ps.setBigDecimal(2, nuPai == null ? nuInstancia : nuPai);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String target = rs.getString(2);
                    String type = rs.getString(3);
                    String local = propertyNames.getOrDefault(rs.getString(5), rs.getString(5));
                    EntityReference ref = references.get(target);
                    if (ref == null) {
                        Map<String, Object> params = new HashMap<>();
                        params.put("merge-on-root", String.valueOf("S".equals(rs.getString(4))));
                        ref = new EntityReference(target, new ArrayList<>(), params);
                        references.put(target, ref);
                    }
                    ((List<DynamicReferenceLink>) ref.getMembers()).add(new DynamicReferenceLink(local, rs.getString(6)));
                    if ("1-1".equals(type)) {
                        foreignKeys.add(local);
                    }
                }
            }
        }
        Map<String, String[]> dictionary = new LinkedHashMap<>();
        try (PreparedStatement ps = con.prepareStatement("SELECT NOMECAMPO, TIPCAMPO, TAMANHO, CALCULADO, EXPRESSAO, VALORPADRAO FROM TDDCAM WHERE NOMETAB = ? ORDER BY NUCAMPO")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    dictionary.put(rs.getString(1), new String[] {rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6)});
                }
            }
        }
        DatabaseMetaData md = con.getMetaData();
        Map<Short, String> keyColumns = new TreeMap<>();
        try (ResultSet rs = md.getPrimaryKeys(null, null, table)) {
            while (rs.next()) {
                keyColumns.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
            }
        }
        List<EntityField> fields = new ArrayList<>();
        String escaped = table.replace("_", md.getSearchStringEscape() + "_");
        try (ResultSet rs = md.getColumns(null, null, escaped, null)) {
            while (rs.next()) {
                String column = rs.getString("COLUMN_NAME");
                String name = propertyNames.getOrDefault(column, column);
                String[] d = dictionary.remove(column);
                int type = typeOf(rs.getInt("DATA_TYPE"), rs.getInt("DECIMAL_DIGITS"));
                String userType = d != null && d[0] != null ? d[0] : userTypeOf(type, rs.getInt("DATA_TYPE"));
                Map<String, Object> userObject = new HashMap<>();
                userObject.put("keyOwner", keyColumns.containsValue(column) && !foreignKeys.contains(name));
                fields.add(new EntityField(name, column, type, userType, rs.getInt("COLUMN_SIZE"), "YES".equals(rs.getString("IS_NULLABLE")), null, d == null ? null : d[4], userObject));
            }
        }
        if (fields.isEmpty()) {
            throw new IllegalArgumentException("Tabela " + table + " da entidade " + entityName + " nao existe");
        }
        for (Map.Entry<String, String[]> calc : dictionary.entrySet()) {
            String[] d = calc.getValue();
            if ("S".equals(d[2]) && d[3] != null) {
                int type = "I".equals(d[0]) ? EntityField.TYPE_INTEGER : "F".equals(d[0]) ? EntityField.TYPE_DECIMAL : "H".equals(d[0]) || "D".equals(d[0]) ? EntityField.TYPE_TIMESTAMP : EntityField.TYPE_STRING;
                Map<String, Object> userObject = new HashMap<>();
                userObject.put("keyOwner", Boolean.FALSE);
                fields.add(new EntityField(propertyNames.getOrDefault(calc.getKey(), calc.getKey()), null, type, d[0] == null ? "S" : d[0], d[1] == null ? 0 : Integer.parseInt(d[1]), true, d[3], null, userObject));
            }
        }
        List<EntityKeyMember> key = new ArrayList<>();
        for (String column : keyColumns.values()) {
            key.add(new EntityKeyMember(propertyNames.getOrDefault(column, column)));
        }
        EntityMetaData meta = new EntityMetaData(entityName, new EntityObject(table), new EntityKey(key), references);
        return new EntityDAO(meta, fields, foreignKeys);
    }

    private static int typeOf(int sqlType, int scale) {
        switch (sqlType) {
            case Types.NUMERIC:
            case Types.DECIMAL:
                return scale > 0 ? EntityField.TYPE_DECIMAL : EntityField.TYPE_INTEGER;
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.SMALLINT:
            case Types.TINYINT:
                return EntityField.TYPE_INTEGER;
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return EntityField.TYPE_DECIMAL;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return EntityField.TYPE_TIMESTAMP;
            case Types.CLOB:
            case Types.NCLOB:
                return EntityField.TYPE_TEXT;
            case Types.BLOB:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return EntityField.TYPE_BINARY;
            default:
                return EntityField.TYPE_STRING;
        }
    }

    private static String userTypeOf(int type, int sqlType) {
        switch (type) {
            case EntityField.TYPE_INTEGER: return "I";
            case EntityField.TYPE_DECIMAL: return "F";
            case EntityField.TYPE_TIMESTAMP: return sqlType == Types.DATE ? "D" : sqlType == Types.TIME ? "T" : "H";
            case EntityField.TYPE_TEXT: return "C";
            case EntityField.TYPE_BINARY: return "B";
            default: return "S";
        }
    }

    private interface Work<T> {
        T run(Connection con) throws SQLException;
    }

    private static <T> T query(Work<T> work) {
        JdbcWrapper jdbc = new JdbcWrapper();
        try {
            return work.run(jdbc.getConnection());
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /** A relation of an instance for the platform's screens. */
    public static class FieldRelation {
        public String fromField;
        public String toField;

        public FieldRelation() {
        }
    }

    /** How the platform shows an instance: its name, table, and relations to other instances. */
    public static class InstanceInformationMetadata {
        public String name;
        public String tableName;
        public boolean additional;
        public List<DataDictionaryUtils.Relation> relations = new ArrayList<>();

        public InstanceInformationMetadata(String name, String tableName, boolean additional) {
            this.name = name;
            this.tableName = tableName;
            this.additional = additional;
        }
    }

    public static class Property {
        public String name;
        public String value;

        public Property(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public static class Relation {
        public String toEntity;
        public String description;
        public String type;
        public List<DataDictionaryUtils.FieldRelation> fields;
        public List<DataDictionaryUtils.Property> properties;

        public Relation() {
        }
    }
}
