/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.dataset;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.facades.MenuAccessManager;
import br.com.meldaria.modelcore.runner.Platform;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The platform's generic record service (loadRecords, loadRecord, save, removeRecord) for any
 * entity: a registered worker that accepts the request handles it, otherwise the entity layer.
 * The request's txProperties are JapeSession properties while the call runs. Requests:
 * <pre>
 * loadRecords  {entityName, fields?, criteria?: {expression, parameters: [...]}, orderBy?, txProperties?}
 * loadRecord   {entityName, fields?, pks: [{FIELD: value}], txProperties?}
 * save         {entityName, fields?, records: [{pk?: {FIELD: value}, copyOf?: {FIELD: value},
 *                                               values: {"index in fields" or FIELD: value}}], txProperties?}
 * removeRecord {entityName, pks: [{FIELD: value}], txProperties?}
 * </pre>
 * Responses: {entityName, fields, result: [[value in the order of fields]], total}; removeRecord
 * gives {total}. Values go as text (numbers plain, dates dd/MM/yyyy HH:mm:ss) or null.
 */
public class DatasetSP {
    public static void execute(String method, ServiceContext ctx) throws Exception {
        JsonObject body = ctx.getJsonRequestBody();
        String entityName = text(body.get("entityName"));
        JsonObject txProperties = body.has("txProperties") && body.get("txProperties").isJsonObject() ? body.getAsJsonObject("txProperties") : new JsonObject();
        JapeSession.SessionHandle hnd = JapeSession.open();
        try {
            for (Map.Entry<String, JsonElement> p : txProperties.entrySet()) {
                JapeSession.putProperty(p.getKey(), text(p.getValue()));
            }
            DatasetSPWorker worker = findWorker(entityName, txProperties, ctx);
            if (worker != null) {
                worker.processRequest(ctx);
                return;
            }
            if (entityName == null) {
                throw new IllegalArgumentException("entityName nao informado");
            }
            EntityFacade facade = EntityFacadeFactory.getDWFFacade();
            EntityDAO dao = facade.getDAOInstance(entityName);
            List<String> fields = fields(body, dao);
            switch (method) {
                case "loadRecords":
                    ctx.setJsonResponse(response(entityName, fields, loadRecords(facade, entityName, body, txProperties, fields)));
                    break;
                case "loadRecord": {
                    List<EntityVO> rows = new ArrayList<>();
                    for (JsonElement pk : array(body, "pks")) {
                        rows.add(facade.findEntityByPrimaryKey(entityName, key(dao, pk.getAsJsonObject())).getValueObject());
                    }
                    ctx.setJsonResponse(response(entityName, fields, rows));
                    break;
                }
                case "save": {
                    List<EntityVO> rows = new ArrayList<>();
                    for (JsonElement record : array(body, "records")) {
                        rows.add(save(facade, dao, entityName, fields, record.getAsJsonObject()));
                    }
                    ctx.setJsonResponse(response(entityName, fields, rows));
                    break;
                }
                case "removeRecord": {
                    int total = 0;
                    for (JsonElement pk : array(body, "pks")) {
                        facade.findEntityByPrimaryKey(entityName, key(dao, pk.getAsJsonObject())).remove();
                        total++;
                    }
                    JsonObject response = new JsonObject();
                    response.addProperty("total", total);
                    ctx.setJsonResponse(response);
                    break;
                }
                default:
                    throw new IllegalArgumentException("Metodo desconhecido: DatasetSP." + method);
            }
        } finally {
            JapeSession.close(hnd);
        }
    }

    /** The first registered worker ("dataset.worker.N") that serves the entity and accepts the request. */
    private static DatasetSPWorker findWorker(String entityName, JsonObject txProperties, ServiceContext ctx) throws Exception {
        for (int n = 1; Platform.getRegistry().getProperty("dataset.worker." + n) != null; n++) {
            String entities = Platform.getRegistry().getProperty("dataset.worker." + n + ".entities");
            String when = Platform.getRegistry().getProperty("dataset.worker." + n + ".when");
            if ((entities == null || (entityName != null && entityName.matches(entities.trim()))) && (when == null || present(txProperties, when))) {
                DatasetSPWorker worker = (DatasetSPWorker) Class.forName(Platform.getRegistry().getProperty("dataset.worker." + n).trim()).getDeclaredConstructor().newInstance();
                if (worker.acceptService(ctx)) {
                    return worker;
                }
            }
        }
        return null;
    }

    /**
     * The rows of the criteria, or the registered CRUD listener's custom data when it applies (then,
     * with no fields asked for, its stand-alone columns join the fields of the response).
     */
    private static Collection<EntityVO> loadRecords(EntityFacade facade, String entityName, JsonObject body, JsonObject txProperties, List<String> fields) throws Exception {
        String expression = null;
        List<Object> params = new ArrayList<>();
        if (body.has("criteria") && body.get("criteria").isJsonObject()) {
            JsonObject criteria = body.getAsJsonObject("criteria");
            expression = text(criteria.get("expression"));
            for (JsonElement p : array(criteria, "parameters")) {
                params.add(p.isJsonPrimitive() && p.getAsJsonPrimitive().isNumber() ? p.getAsBigDecimal() : text(p));
            }
        }
        FinderWrapper finder = new FinderWrapper(entityName, expression, params.toArray());
        finder.setOrderBy(text(body.get("orderBy")));
        String crud = Platform.getRegistry().getProperty("crud.listener");
        String when = Platform.getRegistry().getProperty("crud.listener.when");
        if (crud != null && (when == null || present(txProperties, when))) {
            CRUDServiceListenerAdapter listener = (CRUDServiceListenerAdapter) Class.forName(crud.trim()).getDeclaredConstructor().newInstance();
            @SuppressWarnings("unchecked")
            Collection<EntityVO> custom = listener.loadCustomData(finder);
            if (custom != null) {
                if (array(body, "fields").size() == 0 && listener.getStandAloneColumns() != null) {
                    fields.addAll(listener.getStandAloneColumns());
                }
                return custom;
            }
        }
        @SuppressWarnings("unchecked")
        Collection<EntityVO> rows = facade.findByDynamicFinderAsVO(finder);
        return rows;
    }

    /** Creates (copying copyOf when given) or updates one record; returns its stored values. */
    private static EntityVO save(EntityFacade facade, EntityDAO dao, String entityName, List<String> fields, JsonObject record) throws Exception {
        JsonObject pk = record.has("pk") && record.get("pk").isJsonObject() ? record.getAsJsonObject("pk") : null;
        JsonObject values = record.has("values") && record.get("values").isJsonObject() ? record.getAsJsonObject("values") : new JsonObject();
        if (pk != null && !pk.entrySet().isEmpty()) {
            PersistentLocalEntity entity = facade.findEntityByPrimaryKey(entityName, key(dao, pk));
            EntityVO vo = entity.getValueObject();
            apply(dao, fields, values, ValueObjectManager.unwrap(vo));
            entity.setValueObject(vo);
            return entity.getValueObject();
        }
        JsonObject copyOf = record.has("copyOf") && record.get("copyOf").isJsonObject() ? record.getAsJsonObject("copyOf") : null;
        EntityVO vo;
        if (copyOf != null) {
            DynamicVO source = ValueObjectManager.unwrap(facade.findEntityByPrimaryKey(entityName, key(dao, copyOf)).getValueObject());
            DynamicVO copy = source.buildClone();
            copy.setPrimaryKey(null);
            JapeSession.putProperty("is.copying.record", Boolean.TRUE);
            for (Map.Entry<String, JsonElement> k : copyOf.entrySet()) {
                JapeSession.putProperty("copied.record.pk.field:" + k.getKey(), source.getProperty(k.getKey()));
            }
            vo = copy;
        } else {
            vo = facade.getDefaultValueObjectInstance(entityName);
        }
        apply(dao, fields, values, ValueObjectManager.unwrap(vo));
        try {
            EntityVO created = facade.createEntity(entityName, vo).getValueObject();
            if ("dd.Permissao".equals(entityName)) {
                menuAccessGranted(facade, ValueObjectManager.unwrap(created));
            }
            return created;
        } finally {
            if (copyOf != null) {
                JapeSession.putProperty("is.copying.record", Boolean.FALSE);
                for (Map.Entry<String, JsonElement> k : copyOf.entrySet()) {
                    JapeSession.putProperty("copied.record.pk.field:" + k.getKey(), null);
                }
            }
        }
    }

    /**
     * A user granted a process launcher (TSILAN, TIPO 'IP'): the registered menu access managers
     * ("menu.access.manager") are told, with the launcher's code.
     */
    private static void menuAccessGranted(EntityFacade facade, DynamicVO permissao) throws Exception {
        BigDecimal codUsu = permissao.asBigDecimal("codUsu");
        String resourceID = permissao.asString("idAcesso");
        if (codUsu == null || codUsu.signum() == 0 || resourceID == null) {
            return;
        }
        JdbcWrapper jdbc = facade.getJdbcWrapper();
        try (PreparedStatement ps = jdbc.getConnection().prepareStatement("SELECT CODIGO FROM TSILAN WHERE RESOURCEID = ? AND TIPO = ?")) {
            ps.setString(1, resourceID);
            ps.setString(2, "IP");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    for (String name : EntityFacade.registered("menu.access.manager")) {
                        ((MenuAccessManager) Class.forName(name).getDeclaredConstructor().newInstance()).grant(jdbc, codUsu, resourceID, rs.getString("CODIGO"));
                    }
                }
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    private static void apply(EntityDAO dao, List<String> fields, JsonObject values, DynamicVO vo) {
        for (Map.Entry<String, JsonElement> v : values.entrySet()) {
            String field = v.getKey().matches("\\d+") ? fields.get(Integer.parseInt(v.getKey())) : v.getKey();
            vo.setProperty(field, dao.getFieldTypedValue(text(v.getValue()), field));
        }
    }

    /** The key values, in key order, from {FIELD: value}. */
    private static Object[] key(EntityDAO dao, JsonObject pk) {
        List<String> keyFields = dao.getKeyFields();
        Object[] key = new Object[keyFields.size()];
        for (int i = 0; i < key.length; i++) {
            if (!pk.has(keyFields.get(i))) {
                throw new IllegalArgumentException("Chave de " + dao.getEntityName() + " sem o campo " + keyFields.get(i));
            }
            key[i] = dao.getFieldTypedValue(text(pk.get(keyFields.get(i))), keyFields.get(i));
        }
        return key;
    }

    private static List<String> fields(JsonObject body, EntityDAO dao) {
        List<String> fields = new ArrayList<>();
        for (JsonElement f : array(body, "fields")) {
            fields.add(f.getAsString());
        }
        if (fields.isEmpty()) {
            for (EntityField f : dao.getFields()) {
                fields.add(f.getName());
            }
        }
        return fields;
    }

    private static JsonObject response(String entityName, List<String> fields, Collection<? extends EntityVO> rows) {
        JsonArray names = new JsonArray();
        fields.forEach(names::add);
        JsonArray result = new JsonArray();
        for (EntityVO row : rows) {
            DynamicVO vo = ValueObjectManager.unwrap(row);
            JsonArray values = new JsonArray();
            for (String field : fields) {
                values.add(json(vo.getProperty(field)));
            }
            result.add(values);
        }
        JsonObject response = new JsonObject();
        response.addProperty("entityName", entityName);
        response.add("fields", names);
        response.add("result", result);
        response.addProperty("total", result.size());
        return response;
    }

    private static JsonElement json(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof BigDecimal) {
            return new JsonPrimitive(((BigDecimal) value).toPlainString());
        }
        if (value instanceof Timestamp) {
            return new JsonPrimitive(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(value));
        }
        if (value instanceof char[]) {
            return new JsonPrimitive(new String((char[]) value));
        }
        if (value instanceof byte[]) {
            return new JsonPrimitive(java.util.Base64.getEncoder().encodeToString((byte[]) value));
        }
        return new JsonPrimitive(value.toString());
    }

    private static boolean present(JsonObject txProperties, String name) {
        String value = text(txProperties.get(name.trim()));
        return value != null && !value.isEmpty();
    }

    private static JsonArray array(JsonObject body, String name) {
        return body.has(name) && body.get(name).isJsonArray() ? body.getAsJsonArray(name) : new JsonArray();
    }

    private static String text(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonPrimitive()) {
            return e.getAsJsonPrimitive().isNumber() ? e.getAsBigDecimal().toPlainString() : e.getAsString();
        }
        return e.toString();
    }
}
