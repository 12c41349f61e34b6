/*
 * Supplies entity metadata for workflow process and task entities whose name encodes a process id,
 * a version and an optional task element. accept and parserEntityName decode that name.
 * getLastLoad reads the publication time of the latest published version, getInstanceMetadata
 * builds relations to form instances, and getFieldsInfo builds field metadata from process
 * variables and their properties, calling buildSearchMetadata for search fields. Results are
 * filled lazily into three static maps and dropped per entity by clearCache, or all at once,
 * asynchronously, when an "invalidarCache" message reaches the receiver registered in the static
 * initializer.
 */
package br.com.meldaria.workflow.model.metadata;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.metadata.FieldMetadataImpl;
import br.com.meldaria.modelcore.metadata.MetadataBroker;
import br.com.meldaria.modelcore.metadata.SearchMetadata;
import br.com.meldaria.modelcore.metadata.interceptor.FieldMetadataInterceptor;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.workflow.model.InstanceForm;
import br.com.meldaria.workflow.model.InstanceTask;
import br.com.meldaria.workflow.model.helper.ListaTarefaHelper;
import br.com.meldaria.workflow.utils.TipoCampo;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.message.Message;
import com.meldaria.util.message.MessageBroadcaster;
import com.meldaria.util.message.MessageReceiver;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;

/**
 * Metadata broker for process entities whose names match
 * PROCESS_<codPrn>_VERSION_<versao>[_TASK_<idElemento>]. Results are kept in static maps shared by
 * all instances and threads, so they are ConcurrentHashMaps.
 */
public class ProcessoMetadataBroker implements MetadataBroker {
    /**
     * Captured once at class load; getLastLoad never returns a time earlier than this, so any
     * value it reports is at least the moment this broker class was initialised in the running
     * process.
     */
    private static long START_TIME = System.currentTimeMillis();
    /**
     * Process id and version cannot contain "_", but the task part may.
     * For example "PROCESS_12_VERSION_3_TASK_a_b" yields codPrn "12", versao "3" and idElemento
     * "a_b".
     */
    private static final Pattern PROCESS_INFO = Pattern.compile("PROCESS_([^_]+)_VERSION_([^_]+)(?:_TASK_(.+))?", Pattern.DOTALL);
    /**
     * Marker passed as the type argument of queryMetadataVariableProp to restrict the property
     * rows to the three search-related names.
     */
    private static final String TYPE_SEARCH_PROPERTY = "SEARCH_PROPERTY";
    /**
     * Keyed by the bare entity name, unlike the other two caches, which use buildKey; holds the
     * publication timestamps produced by getLastLoad.
     */
    private static Map<String, Long> lastLoadCache = new ConcurrentHashMap<>();
    /**
     * Keyed by buildKey(table, entity, locale); an entry is stored even when the process has no
     * forms, so an empty relation list is also served from cache.
     */
    private static Map<String, DataDictionaryUtils.InstanceInformationMetadata> instanceMDCache = new ConcurrentHashMap<>();
    /**
     * Keyed like instanceMDCache, but an empty field map is never stored, so entities with no
     * variables are re-queried on every call.
     */
    private static Map<String, Map<BigDecimal, FieldMetadata>> fieldsInfoCache = new ConcurrentHashMap<>();
    // Clears all metadata caches asynchronously when an "invalidarCache" message is broadcast
    private static MessageReceiver mr = new MessageReceiver() {
        // Called by the broadcaster registered in the static block; the clearing runs as a queued
        // task, so callers may briefly still see old cache entries after the message arrives.
        public void receive(Message msg) {
            AsyncAction.AsyncTask task = new AsyncAction.AsyncTask("", true, false);
            task.setTaskBody(new Runnable() {
                public void run() {
                    // Clears all three maps, which discards every cached entity at once rather
                    // than one key.
                    ProcessoMetadataBroker.lastLoadCache.clear();
                    ProcessoMetadataBroker.fieldsInfoCache.clear();
                    ProcessoMetadataBroker.instanceMDCache.clear();
                }
            });

            try {
                // If queuing the task fails, the exception is only printed, and the caches keep
                // their current contents.
                AsyncAction.addTask("br.com.meldaria.invalidarCache", task);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Removes one entity from every cache, for the current locale only; entries built for other
     * locales under buildKey stay cached. The table name passed to buildKey is the entity name
     * itself, matching what getTableName returns.
     */
    public static void clearCache(String entityName) {
        lastLoadCache.remove(entityName);
        String key = buildKey(entityName, entityName, I18nManager.getInstance().getLocaleAtual());
        fieldsInfoCache.remove(key);
        instanceMDCache.remove(key);
    }

    /**
     * Process entities have no separate physical table name: the entity name is returned as is
     * when it matches the pattern, and null tells callers the name is not handled here.
     */
    public String getTableName(String entityName) throws Exception {
        return this.accept(entityName) ? entityName : null;
    }

    /**
     * Returns the cached value when present; otherwise, for matching names, queries the database.
     * When no row is found nothing is cached and null is returned, so the query repeats on later
     * calls.
     */
    public Long getLastLoad(String entityName) throws Exception {
        Long lastLoad = lastLoadCache.get(entityName);
        if (lastLoad == null && this.accept(entityName)) {
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            Map<String, String> processInfo = this.parserEntityName(entityName);
            // Unlike the other methods, a non-numeric process id maps to null here, which skips
            // the query entirely and yields null.
            BigDecimal processId = BigDecimalUtil.strToBigDecimalDef(processInfo.get("codPrn"), null);
            if (processId != null) {
                JdbcWrapper jdbc = null;
                NativeSql query = null;

                try {
                    jdbc = entityFacade.getJdbcWrapper();
                    jdbc.openSession();
                    query = new NativeSql(jdbc);
                    query.appendSql(" SELECT ");
                    query.appendSql("   DHPUBLICACAO ");
                    query.appendSql(" FROM ");
                    query.appendSql("   TWFPRN PRN ");
                    query.appendSql(" WHERE ");
                    query.appendSql("     PRN.CODPRN = :PROCESSID ");
                    query.appendSql("     AND PRN.DHPUBLICACAO IS NOT NULL ");
                    query.appendSql("     AND PRN.ATIVO = 'S' ");
                    // The subquery selects the highest active, published version of the same
                    // process, so only that version's publication date is read, whichever version
                    // the entity name carries.
                    query.appendSql("     AND PRN.VERSAO =  (SELECT MAX(PRN2.VERSAO) ");
                    query.appendSql("       \t\t\t\t\t    FROM TWFPRN PRN2 ");
                    query.appendSql("                        WHERE ");
                    query.appendSql("                               PRN2.CODPRN = PRN.CODPRN ");
                    query.appendSql("                               AND PRN2.ATIVO = PRN.ATIVO ");
                    query.appendSql("                               AND PRN2.DHPUBLICACAO IS NOT NULL) ");
                    query.setNamedParameter("PROCESSID", processId);
                    ResultSet rs = query.executeQuery();
                    if (rs.next()) {
                        // Example: a publication time older than START_TIME is replaced by
                        // START_TIME, while a newer one is kept; the stored value is the larger of
                        // the two millisecond counts.
                        lastLoad = Math.max(rs.getTimestamp("DHPUBLICACAO").getTime(), START_TIME);
                        lastLoadCache.put(entityName, lastLoad);
                    }

                    rs.close();
                } finally {
                    // Released in finally so the statement and session are closed even when the
                    // query or the date read throws.
                    NativeSql.releaseResources(query);
                    JdbcWrapper.closeSession(jdbc);
                }
            }
        }

        return lastLoad;
    }

    /**
     * Builds one relation per form returned by ListaTarefaHelper for the process, version and task
     * element parsed from the name; returns null for names that do not match, without touching the
     * cache.
     */
    public DataDictionaryUtils.InstanceInformationMetadata getInstanceMetadata(String entityName, String locale) throws Exception {
        JdbcWrapper jdbc = null;
        DataDictionaryUtils.InstanceInformationMetadata instanceMD = null;
        String tableName = this.getTableName(entityName);
        if (tableName != null) {
            // The cache key combines table, entity and locale, so the same entity is cached
            // separately per locale.
            String instanceMDkey = buildKey(tableName, entityName, locale);
            instanceMD = instanceMDCache.get(instanceMDkey);
            if (instanceMD == null) {
                try {
                    jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                    instanceMD = new DataDictionaryUtils.InstanceInformationMetadata(entityName, entityName, false);
                    Map<String, String> processInfo = this.parserEntityName(entityName);
                    // Missing or non-numeric id and version fall back to zero here, so the helper
                    // is still called with numeric arguments.
                    BigDecimal processId = BigDecimalUtil.strToBigDecimalDef(processInfo.get("codPrn"), BigDecimal.ZERO);
                    BigDecimal processVersion = BigDecimalUtil.strToBigDecimalDef(processInfo.get("versao"), BigDecimal.ZERO);
                    String idElemento = processInfo.get("idElemento");
                    ListaTarefaHelper listaTarefaHelper = new ListaTarefaHelper();
                    Map<String, Object> formularios = listaTarefaHelper.getFormularios(jdbc, processId, processVersion, idElemento);
                    InstanceForm form;
                    DataDictionaryUtils.Relation rel;
                    DataDictionaryUtils.FieldRelation fRelation;
                    if (!formularios.isEmpty()) {
                        // Each map key is an instance name and each value is expected to be an
                        // InstanceForm, as the cast below requires.
                        for (String nomeInstancia : formularios.keySet()) {
                            form = (InstanceForm) formularios.get(nomeInstancia);
                            rel = new DataDictionaryUtils.Relation();
                            // Empty strings become null for the target entity and description.
                            rel.toEntity = StringUtils.getEmptyAsNull(nomeInstancia);
                            rel.description = StringUtils.getEmptyAsNull(form.getDescription());
                            // Only the exact cardinality "1" yields a one-to-one relation; any
                            // other value, including null, yields one-to-many.
                            if ("1".equals(form.getCardinality())) {
                                rel.type = "1-1";
                            } else {
                                rel.type = "1-N";
                            }

                            rel.fields = new ArrayList<>();
                            InstanceTask instanceTask = new InstanceTask();

                            // The relation joins on each key field of InstanceTask to the field of
                            // the same name on the target side.
                            for (String fieldPk : instanceTask.getFieldsPk()) {
                                fRelation = new DataDictionaryUtils.FieldRelation();
                                fRelation.fromField = fieldPk;
                                fRelation.toField = fieldPk;
                                rel.fields.add(fRelation);
                            }

                            rel.properties = new ArrayList<>();
                            rel.properties.add(new DataDictionaryUtils.Property("scope", form.getScope()));
                            // The relation carries the form scope and is marked not to be shown on
                            // the user interface.
                            rel.properties.add(new DataDictionaryUtils.Property("show-on-ui", "false"));
                            instanceMD.relations.add(rel);
                        }
                    }

                    instanceMDCache.put(instanceMDkey, instanceMD);
                } catch (Exception e) {
                    // Any failure while building, including the cache put, is registered under
                    // code WKF_E00032 and rethrown wrapped with the entity name.
                    throw (Exception) SKError.registry(TSLevel.ERROR, "WKF_E00032", new Exception("Erro ao criar Metadados da entidade: " + entityName, e));
                } finally {
                    JdbcWrapper.closeSession(jdbc);
                }
            }
        }

        return instanceMD;
    }

    /**
     * Builds a map from field id to FieldMetadata for the entity, caching it under
     * buildKey(tableName, entityName, locale); returns null when the name does not match the
     * pattern.
     */
    public Map<BigDecimal, FieldMetadata> getFieldsInfo(String tableName, String entityName, String locale) throws Exception {
        Map<BigDecimal, FieldMetadata> fieldsById = null;
        if (this.accept(entityName)) {
            String fieldsInfokey = buildKey(tableName, entityName, locale);
            fieldsById = fieldsInfoCache.get(fieldsInfokey);
            if (fieldsById == null) {
                fieldsById = new HashMap<>();
                EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
                Map<String, String> processInfo = this.parserEntityName(entityName);
                BigDecimal processId = BigDecimalUtil.strToBigDecimalDef(processInfo.get("codPrn"), BigDecimal.ZERO);
                BigDecimal processVersion = BigDecimalUtil.strToBigDecimalDef(processInfo.get("versao"), BigDecimal.ZERO);
                String idElemento = processInfo.get("idElemento");
                JdbcWrapper jdbc = null;

                try {
                    jdbc = entityFacade.getJdbcWrapper();
                    jdbc.openSession();
                    int fieldOrder = 0;
                    FieldMetadata fieldMetadata = null;
                    // Only task entities (those with a task element part) get the hidden key
                    // fields; process-level entities start with an empty map and fieldOrder zero.
                    if (idElemento != null) {
                        // Synthetic ids for the task key fields, derived from process id and version
                        BigDecimal fieldIdPk = new BigDecimal(processId.toString() + processVersion.toString());
                        InstanceTask instanceTask = new InstanceTask();

                        for (String fieldPk : instanceTask.getFieldsPk()) {
                            fieldIdPk = fieldIdPk.add(BigDecimal.ONE);
                            fieldMetadata = new FieldMetadataImpl(fieldIdPk, fieldPk, tableName);
                            // Key fields take orders 0, 1, ... and are searchable but hidden in
                            // both the form and the search grid.
                            fieldMetadata.setOrder(fieldOrder);
                            fieldMetadata.setCanSearch(true);
                            fieldMetadata.setVisibleSearchGrid(false);
                            fieldMetadata.setVisible(false);
                            fieldMetadata.setPresentationType("P");
                            fieldMetadata.setSize(100);
                            fieldsById.put(fieldIdPk, fieldMetadata);
                            fieldOrder++;
                        }
                    }

                    NativeSql queryMDVariable = null;

                    try {
                        queryMDVariable = new NativeSql(jdbc);
                        // Loads the variables of the element with the parsed task id, or of the
                        // process-type element when there is no task part.
                        queryMDVariable = this.queryMetadataVariable(queryMDVariable, processId, processVersion, idElemento);
                        ResultSet rs = queryMDVariable.executeQuery();

                        while (rs.next()) {
                            BigDecimal fieldId = rs.getBigDecimal("NUVAR");
                            // When a variable id is already in the map, the existing metadata is
                            // reused and only the interceptor step below runs for it.
                            if (fieldsById.containsKey(fieldId)) {
                                fieldMetadata = fieldsById.get(fieldId);
                            } else {
                                String nomeCampo = rs.getString("NOME");
                                fieldMetadata = new FieldMetadataImpl(fieldId, nomeCampo, tableName);
                                fieldMetadata.setDescription(rs.getString("DESCRICAO"));
                                fieldMetadata.setUserField(false);
                                // Orders are shifted by a running counter. Example: after two key
                                // fields fieldOrder is 2; a variable with ORDEM 5 gets order 7 and
                                // the counter becomes 3, so the next with ORDEM 6 gets 9.
                                fieldMetadata.setOrder(rs.getInt("ORDEM") + fieldOrder++);
                                fieldMetadata.setCalculado(false);
                                // A default value is allowed exactly when the VALORPADRAO column
                                // is non-null, and that same value is stored as the default.
                                fieldMetadata.setPermitePadrao(rs.getObject("VALORPADRAO") != null);
                                fieldMetadata.setPresentation(false);
                                fieldMetadata.setCanSearch(true);
                                fieldMetadata.setVisibleSearchGrid(false);
                                fieldMetadata.setVisible(true);
                                fieldMetadata.setDefaultValue(rs.getObject("VALORPADRAO"));
                                fieldMetadata.setPresentationType("P");
                                fieldMetadata.setSize(100);
                                String type = rs.getString("TIPO");
                                // The raw type code is kept as a property before the switch below
                                // may replace it with a storage type.
                                fieldMetadata.putProperty("typeField", type);
                                fieldMetadata.putProperty("UITabName", "__main");
                                // The switch maps the workflow field type to a user type,
                                // presentation and size; types with no case keep their raw code
                                // and the size 100 set above.
                                switch (TipoCampo.fromString(type)) {
                                    case RICH_TEXT:
                                        type = "C";
                                        fieldMetadata.setPresentationType("H");
                                        // Rich text has no practical size limit.
                                        fieldMetadata.setSize(Integer.MAX_VALUE);
                                        break;
                                    case ARQUIVO:
                                        type = "S";
                                        fieldMetadata.putProperty("archive", "S");
                                        fieldMetadata.setPresentationType("F");
                                        break;
                                    case LIGADO_DESLIGADO:
                                        // On/off fields are stored as a one-character string with
                                        // the two options S and N.
                                        fieldMetadata.addOption("S", "SIM");
                                        fieldMetadata.addOption("N", "NAO");
                                        type = "S";
                                        fieldMetadata.setSize(1);
                                        break;
                                    case LISTA:
                                        type = "S";
                                        fieldMetadata.setSize(1);
                                        break;
                                    case SENHA:
                                        fieldMetadata.putProperty("password", "S");
                                        type = "S";
                                        fieldMetadata.setSize(50);
                                        break;
                                    case DECIMAL:
                                        fieldMetadata.setSize(53);
                                        break;
                                    case INTEIRO:
                                        fieldMetadata.setSize(10);
                                        break;
                                    case DATA_HORA:
                                    case DATA:
                                    case TEMPO:
                                        fieldMetadata.setSize(23);
                                        break;
                                    case PESQUISA:
                                        type = "S";
                                        break;
                                    case TEXTO_LONGO:
                                        // Last case, so no break is needed.
                                        fieldMetadata.setSize(4000);
                                }

                                fieldMetadata.setUserType(type);
                                // Required and read-only are only set when the column converts to
                                // true; otherwise the metadata keeps its default.
                                Boolean isRequired = StringUtils.toBoolean(rs.getString("OBRIGATORIO"));
                                if (isRequired) {
                                    fieldMetadata.setRequired(isRequired);
                                    fieldMetadata.putProperty("requerido", "S");
                                }

                                Boolean isReadOnly = StringUtils.toBoolean(rs.getString("LEITURA"));
                                if (isReadOnly) {
                                    fieldMetadata.setReadOnly(isReadOnly);
                                    fieldMetadata.putProperty("readOnly", "S");
                                }

                                NativeSql queryProp = null;

                                try {
                                    queryProp = new NativeSql(jdbc);
                                    // A null type reads every property row of the variable, not
                                    // only the search-related ones.
                                    queryProp = this.queryMetadataVariableProp(queryProp, fieldId, null);
                                    ResultSet rsVarProp = queryProp.executeQuery();

                                    while (rsVarProp.next()) {
                                        String propertyName = rsVarProp.getString("NOME");
                                        String propertyValue = rsVarProp.getString("VALOR");
                                        // The tab name property overrides the default tab "__main"
                                        // set above.
                                        if ("nomeAba".equals(propertyName)) {
                                            fieldMetadata.putProperty("UITabName", propertyValue);
                                        } else if ("uiGroupName".equals(propertyName)) {
                                            fieldMetadata.putProperty("UIGroupName", propertyValue);
                                        } else if ("listOptions".equals(propertyName)) {
                                            // Options are one per line, as value=label; a line
                                            // without "=" uses its position as the value. Example:
                                            // "A=Alpha\nBeta" adds ("A","Alpha") and ("1","Beta").
                                            // Only the text before the second "=" is used as the
                                            // label.
                                            String[] option = propertyValue.split("\n");

                                            for (int i = 0; i < option.length; ++i) {
                                                String[] values = option[i].split("=");
                                                if (values.length > 1) {
                                                    fieldMetadata.addOption(values[0], values[1]);
                                                } else {
                                                    fieldMetadata.addOption(String.valueOf(i), values[0]);
                                                }
                                            }

                                            fieldMetadata.putProperty("combobox", "S");
                                        } else if ("searchIdentity".equals(propertyName)) {
                                            // A search field needs a target instance name: it
                                            // comes from a nomeInstancia row if one exists,
                                            // otherwise from the Instancia entity whose key is
                                            // this property's value.
                                            String nameInstance = null;
                                            NativeSql querySearchProp = null;
                                            StringBuffer criteria = new StringBuffer();

                                            try {
                                                querySearchProp = new NativeSql(jdbc);
                                                querySearchProp = this.queryMetadataVariableProp(querySearchProp, fieldId, TYPE_SEARCH_PROPERTY);
                                                ResultSet rsVariaveis = querySearchProp.executeQuery();

                                                while (true) {
                                                    if (!rsVariaveis.next()) {
                                                        rsVariaveis.close();
                                                        break;
                                                    }

                                                    String nome = rsVariaveis.getString("NOME");
                                                    String valor = StringUtils.clobAsString(rsVariaveis.getClob("VALOR"));
                                                    if ("nomeInstancia".equals(nome)) {
                                                        nameInstance = valor;
                                                    } else if ("searchFieldPk".equals(nome) || "searchExpression".equals(nome)) {
                                                        if (criteria.length() > 0) {
                                                            criteria.append(" AND ");
                                                        }

                                                        criteria.append(valor);
                                                    }
                                                }
                                            } finally {
                                                // Only the statement is released here; the session
                                                // stays open for the remaining queries of this
                                                // method.
                                                NativeSql.releaseResources(querySearchProp);
                                            }

                                            if (nameInstance == null) {
                                                DynamicVO instanciaVO = (DynamicVO) entityFacade.findEntityByPrimaryKey("Instancia", new Object[]{propertyValue}).getValueObject();
                                                nameInstance = instanciaVO.asString("NOMEINSTANCIA");
                                            }

                                            if (nameInstance != null) {
                                                SearchMetadata sm = this.buildSearchMetadata(fieldMetadata, nameInstance, entityFacade);
                                                // Form criteria are set only when at least one
                                                // search row contributed text.
                                                if (criteria.length() > 0) {
                                                    sm.setFormCriteria(criteria.toString());
                                                }

                                                fieldMetadata.setSearch(true);
                                                fieldMetadata.setSearchMetadata(sm);
                                            }
                                        } else {
                                            // Any other property is copied onto the metadata under
                                            // its own name, which is how the metadataInterceptor
                                            // property read below can arrive.
                                            fieldMetadata.putProperty(propertyName, propertyValue);
                                        }
                                    }

                                    rsVarProp.close();
                                    // The variable is added to the map only after all its property
                                    // rows were applied.
                                    fieldsById.put(fieldId, fieldMetadata);
                                } finally {
                                    NativeSql.releaseResources(queryProp);
                                }
                            }

                            // When the property names a class, it is loaded from the context class
                            // loader, instantiated with its no-argument constructor and allowed to
                            // modify the metadata in place.
                            String attMetadataInterceptor = fieldMetadata.getProperty("metadataInterceptor");
                            if (!StringUtils.isEmpty(attMetadataInterceptor)) {
                                FieldMetadataInterceptor metadataInterceptor = (FieldMetadataInterceptor) ClasspathUtils.getClassFromContextClassLoader(attMetadataInterceptor).newInstance();
                                metadataInterceptor.interceptMetadata(fieldMetadata);
                            }
                        }

                        rs.close();
                    } finally {
                        NativeSql.releaseResources(queryMDVariable);
                    }

                    // Only non-empty results are cached, so empty lookups are not remembered.
                    if (fieldsById.size() > 0) {
                        fieldsInfoCache.put(fieldsInfokey, fieldsById);
                    }
                } catch (Exception e) {
                    // Any failure is registered under code WKF_E00033 and rethrown wrapped with
                    // the entity name; nothing is cached in that case.
                    throw (Exception) SKError.registry(TSLevel.ERROR, "WKF_E00033", new Exception("Erro ao criar Metadados da entidade: " + entityName, e));
                } finally {
                    JdbcWrapper.closeSession(jdbc);
                }
            }
        }

        return fieldsById;
    }

    private boolean accept(String entityName) {
        // Uses matches, so the whole name must fit the pattern, not just a prefix.
        return PROCESS_INFO.matcher(entityName).matches();
    }

    /**
     * Returns the three parts under the keys codPrn, versao and idElemento; idElemento is null
     * when there is no task part, and the map is empty when the name does not match.
     */
    private Map<String, String> parserEntityName(String entityName) {
        Map<String, String> processInfo = new HashMap<>();
        Matcher m = PROCESS_INFO.matcher(entityName);
        if (m.matches()) {
            processInfo.put("codPrn", m.group(1));
            processInfo.put("versao", m.group(2));
            processInfo.put("idElemento", m.group(3));
        }

        return processInfo;
    }

    /**
     * Describes a search from the field to targetEntity, whose DAO is found through the parent
     * entity name of the target.
     */
    private SearchMetadata buildSearchMetadata(FieldMetadata fieldMetadata, String targetEntity, EntityFacade entityFacade) throws Exception {
        EntityDAO targetEntityDAO = entityFacade.getDAOInstance(DataDictionaryUtils.getNomeEntidadePai(targetEntity));
        SearchMetadata searchMetadata = new SearchMetadata();
        searchMetadata.setTargetEntity(targetEntity);

        try {
            // The resource id comes from the first instance named targetEntity; a FinderException
            // leaves it unset.
            Collection<InstanciaVO> instancias = EntityFacadeFactory.getCoreFacade().findByDynamicFinderAsVO(new FinderWrapper("dd.Instancia", "this.nome = ?", new Object[]{targetEntity}));
            searchMetadata.setResourceIDCadastro(instancias.iterator().next().getResourceID());
        } catch (FinderException ignored) {
            // no registered instance: leave the resource id unset
        }

        searchMetadata.setRelationshipName(targetEntity);
        Map<String, EntityPropertyDescriptor> fieldsByName = targetEntityDAO.getSQLProvider().getAllFieldsByName();
        String referenceField = null;

        // Picks the first key member of the target that either has the field's own name, or is not
        // of user type D, T or H and is marked keyOwner or is not a foreign key.
        for (EntityKeyMember pkMember : targetEntityDAO.getEntity().getEntityKey().getMembers()) {
            if (fieldMetadata.getName().equals(pkMember.getFieldName())) {
                referenceField = pkMember.getFieldName();
                break;
            }

            EntityPropertyDescriptor targetField = fieldsByName.get(pkMember.getFieldName());
            if (targetField != null && "D-T-H".indexOf(targetField.getField().getUserType()) < 0) {
                if ((Boolean) ((Map) targetField.getField().getUserObject()).get("keyOwner")) {
                    referenceField = pkMember.getFieldName();
                    break;
                }

                if (!targetField.isForeingKey()) {
                    referenceField = pkMember.getFieldName();
                    break;
                }
            }
        }

        // When no member qualifies, the target field is left unset.
        if (referenceField != null) {
            searchMetadata.setTargetField(referenceField);
        }

        return searchMetadata;
    }

    /**
     * Builds a query for the variables of one process element; the same NativeSql is filled in and
     * returned.
     */
    private NativeSql queryMetadataVariable(NativeSql query, BigDecimal processId, BigDecimal processVersion, String idElemento) {
        query.appendSql(" SELECT ");
        query.appendSql("     VAR.* ");
        query.appendSql(" FROM TWFVAR VAR ");
        query.appendSql("     INNER JOIN TWFELE ON (TWFELE.NUELE = VAR.NUELE) ");
        query.appendSql(" WHERE ");
        query.appendSql("     TWFELE.CODPRN = :PROCESSID ");
        // With a null version, the highest active, published version of the process is used
        // instead of a fixed one.
        if (processVersion != null) {
            query.appendSql(" AND TWFELE.VERSAO = :PROCESSVERSION ");
            query.setNamedParameter("PROCESSVERSION", processVersion);
        } else {
            query.appendSql(" AND TWFELE.VERSAO =  ");
            query.appendSql("       (SELECT MAX(PRN.VERSAO) ");
            query.appendSql("       FROM TWFPRN PRN ");
            query.appendSql("       WHERE ");
            query.appendSql("           PRN.CODPRN = TWFELE.CODPRN ");
            query.appendSql("       AND PRN.ATIVO = 'S' ");
            query.appendSql("       AND PRN.DHPUBLICACAO IS NOT NULL) ");
        }

        // A task element selects that element; without one, the element of type 'P' is used.
        if (idElemento != null) {
            query.appendSql(" AND TWFELE.IDELEMENTO = :IDELEMENTO ");
            query.setNamedParameter("IDELEMENTO", idElemento);
        } else {
            query.appendSql(" AND TWFELE.TIPO = 'P' ");
        }

        query.setNamedParameter("PROCESSID", processId);
        return query;
    }

    /**
     * Builds the property query for one variable; with TYPE_SEARCH_PROPERTY only the rows named
     * searchFieldPk, searchExpression and nomeInstancia are returned.
     */
    private NativeSql queryMetadataVariableProp(NativeSql query, BigDecimal nuVar, String type) {
        query.appendSql(" SELECT ");
        query.appendSql("     TWFPRV.* ");
        query.appendSql(" FROM TWFPRV ");
        query.appendSql(" WHERE ");
        query.appendSql("     TWFPRV.NUVAR = :NUVAR ");
        if (TYPE_SEARCH_PROPERTY.equals(type)) {
            query.appendSql(" AND TWFPRV.NOME IN ('searchFieldPk', 'searchExpression', 'nomeInstancia') ");
        }

        query.setNamedParameter("NUVAR", nuVar);
        return query;
    }

    /**
     * Raises error WKF_E00034 when at least one form row with this instance name is joined to a
     * process element; nuInstance is not used in the query.
     */
    public void validateRemove(String instanceName, BigDecimal nuInstance) throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql query = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            query = new NativeSql(jdbc);
            query.appendSql(" SELECT ");
            query.appendSql("     1 ");
            query.appendSql(" FROM TWFFORM ORM ");
            query.appendSql(" \t  INNER JOIN TWFELE ELE ON ELE.NUELE = ORM.NUELE ");
            query.appendSql(" WHERE  ");
            query.appendSql("     ORM.NOMEINSTANCIA = :NOMEINSTANCIA ");
            query.setNamedParameter("NOMEINSTANCIA", instanceName);
            ResultSet rs = query.executeQuery();
            if (rs.next()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "WKF_E00034", new Exception("O formul\u00c3\u00a1rio n\u00c3\u00a3o pode ser exclu\u00c3\u00addo pois est\u00c3\u00a1 vinculado a um processo publicado."));
            }
        } finally {
            NativeSql.releaseResources(query);
            JdbcWrapper.closeSession(jdbc);
        }

    }

    /**
     * Example: table and entity "PROCESS_1_VERSION_2" with locale "pt_BR" give
     * "PROCESS_1_VERSION_2_PROCESS_1_VERSION_2PT_BR"; the locale is upper-cased so case variants
     * share one entry.
     */
    private static String buildKey(String tableName, String entityName, String locale) {
        return tableName + "_" + entityName + locale.toUpperCase();
    }

    static {
        // Runs after the static field initialisers above it, so the receiver instance already
        // exists when it is registered.
        MessageBroadcaster.getSingleton().addReceiver("invalidarCache", "br.com.meldaria.invalidarCache", mr);
    }
}
