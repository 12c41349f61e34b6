/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The record service's requests as its workers read them (JSON mapped by Gson: records carry
 * their values by index into fields), and the response of a load.
 */
public class DatasetUtils {
    /** A value that names an upload kept in the request session: "$file.session.key{name}". */
    public static Pattern FILE_SESSION_KEY = Pattern.compile("^\\$file\\.session\\.key\\{(\\w*)\\}$");

    /** A value of a field that is not the entity's, typed by its metadata (no metadata: as sent). */
    public static Object buildValueStandAlone(StandAloneFieldMD md, Object value) {
        if (md == null || md.dataType == null) {
            return value;
        }
        int type;
        switch (md.dataType) {
            case "I": type = EntityField.TYPE_INTEGER; break;
            case "F": type = EntityField.TYPE_DECIMAL; break;
            case "D": case "H": type = EntityField.TYPE_TIMESTAMP; break;
            default: type = EntityField.TYPE_STRING;
        }
        return EntityDAO.toValue(new EntityField(md.name, md.name, type, null, 0, true, null, null, null), value);
    }

    /** The rows as the record service answers a load: {entityName, fields, result: [[values]], total}. */
    public static JsonObject criaRetornoLoadRecords(JdbcWrapper jdbc, Collection<DynamicVO> vos, DatasetInfo info, Object pager, boolean onlyPks) {
        JsonArray result = new JsonArray();
        for (DynamicVO vo : vos) {
            JsonArray row = new JsonArray();
            for (String field : info.fields) {
                Object value = vo.getProperty(field);
                if (value == null) {
                    row.add(JsonNull.INSTANCE);
                } else if (value instanceof BigDecimal) {
                    row.add(new JsonPrimitive(((BigDecimal) value).toPlainString()));
                } else if (value instanceof Timestamp) {
                    row.add(new JsonPrimitive(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(value)));
                } else {
                    row.add(new JsonPrimitive(value instanceof char[] ? new String((char[]) value) : value.toString()));
                }
            }
            result.add(row);
        }
        JsonArray fields = new JsonArray();
        info.fields.forEach(fields::add);
        JsonObject response = new JsonObject();
        response.addProperty("entityName", info.entityName);
        response.add("fields", fields);
        response.add("result", result);
        response.addProperty("total", result.size());
        return response;
    }

    /** The entity and the fields of a request. */
    public static class DatasetInfo {
        final String entityName;
        final EntityDAO dao;
        final List<String> fields;

        DatasetInfo(String entityName, EntityDAO dao, List<String> fields) {
            this.entityName = entityName;
            this.dao = dao;
            this.fields = fields;
        }
    }

    public static class InformacoesAnexo {
        public InformacoesAnexo() {}
        public String path;
        public Timestamp lastModifiedDate;
        public BigDecimal codUsu;
        public String name;
        public String type;
        public int size;
    }

    public static class LoadRecordRequest {
        public List<HashMap<String,String>> pks;
    }

    public static class LoadRecordsRequest {
        public String entityName;
        public List<String> fields;
        public Map<String,String> txProperties;
    }

    public static class Record {
        public Map<Integer,Object> values;
        public Map<String,Object> pk;

        /** The record's values by field name, typed as the entity's fields store them, with the entity's key fields of pk. */
        public Map<String,Object> buildModifiedValues(DatasetInfo info) {
            Map<String, Object> modified = new LinkedHashMap<>();
            if (values != null) {
                for (Map.Entry<Integer, Object> v : values.entrySet()) {
                    String field = info.fields.get(v.getKey());
                    Object value = v.getValue();
                    modified.put(field, value == null ? null : info.dao.getFieldTypedValue(value.toString(), field));
                }
            }
            if (pk != null) {
                for (Map.Entry<String, Object> k : pk.entrySet()) {
                    if (info.dao.getField(k.getKey()) != null && !modified.containsKey(k.getKey())) {
                        modified.put(k.getKey(), k.getValue() == null ? null : info.dao.getFieldTypedValue(k.getValue().toString(), k.getKey()));
                    }
                }
            }
            return modified;
        }
    }

    public static class RemoveRecordRequest {
        public String entityName;
        public List<HashMap<String,String>> pks;
        public Map<String,String> txProperties;
        public Map<String,DatasetUtils.StandAloneFieldMD> standAloneFieldsMD;
    }

    public static class SaveRequest {
        public String entityName;
        public List<String> fields;
        public List<DatasetUtils.Record> records;
        public Map<String,String> txProperties;
        public Map<String,DatasetUtils.StandAloneFieldMD> standAloneFieldsMD;

        public DatasetInfo buildDsInfo(EntityFacade facade) {
            return new DatasetInfo(entityName, DataDictionaryUtils.getDao(entityName, facade), fields);
        }
    }

    /** Metadata the client sends for a field that is not the entity's: its name and data type (I, F, D/H, S). */
    public static class StandAloneFieldMD {
        public String name;
        public String dataType;
    }
}
