/*
 * Serves the dataset "save" and "removeRecord" services against a workflow shadow table, whose
 * name is the entity's main table name plus "_FLW". The last dot-separated segment of the service
 * name selects a processor class, and a new instance handles each request. Saving fills the shadow
 * identity columns IDINSTTAR, REFERENCIA, IDTAREFA, SEQREGISTRO and IDINSTPRN, adjusted by a
 * record visibility derived from the transaction properties. It then writes the row through a
 * Registro and answers with the rows reloaded from the shadow table. Removal reads the matching
 * shadow row's state and then inserts a delete marker, flags the row as deleted, or deletes it,
 * and repeats this for child entities referenced with merge-on-root.
 */
package br.com.meldaria.workflow.model.services;

import br.com.meldaria.extensions.actionbutton.Registro;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityObject;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dataset.DatasetSPWorker;
import br.com.meldaria.modelcore.dwfdata.DynamicReferenceLink;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.DatasetUtils;
import br.com.meldaria.modelcore.util.DatasetUtils.DatasetInfo;
import br.com.meldaria.modelcore.util.DatasetUtils.Record;
import br.com.meldaria.modelcore.util.DatasetUtils.RemoveRecordRequest;
import br.com.meldaria.modelcore.util.DatasetUtils.SaveRequest;
import br.com.meldaria.modelcore.util.DatasetUtils.StandAloneFieldMD;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ShadowTableUtil;
import br.com.meldaria.modelcore.util.ShadowTableUtil.Condition;
import br.com.meldaria.modelcore.util.ShadowTableUtil.RecordVisibility;
import br.com.meldaria.modelcore.util.enuns.DbState;
import br.com.meldaria.workflow.model.services.TarefasDatasetSPWorker.ServiceProcessor;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;

public class ShadowTableDatasetSPWorker implements DatasetSPWorker {
    
	/**
	 * Maps the short service name to the ServiceProcessor class that handles it; acceptService
	 * returns false for any name other than these two.
	 */
	private static Map<String, Class> processors = new HashMap();
    static {
    	processors.put("save", SaveProcessor.class);
    	processors.put("removeRecord", RemoveProcessor.class);
    }
    
    @Override
    public boolean acceptService(ServiceContext ctx) throws Exception {
        return processors.containsKey(getServiceName(ctx));
    }

    @Override
    public void processRequest(ServiceContext ctx) throws Exception {
    	String serviceName = getServiceName(ctx);
    	Class spClass = processors.get(serviceName);
    	// A new processor is created for every request, so processors keep no state between calls;
    	// each mapped class must implement ServiceProcessor and have a public no-argument
    	// constructor.
    	ServiceProcessor sp = (ServiceProcessor)spClass.newInstance();
        sp.processRequest(serviceName, ctx);
    }

    /**
     * retorna somente a ultima informação depois do '.'
     * 
     * @param ctx
     *
     * @return String 
     */
    private String getServiceName(ServiceContext ctx) {
        String completePath = ctx.getServiceName();
        // lastIndexOf gives -1 when there is no dot, so the +1 keeps the whole name; for example
        // "a.b.save" yields "save" and "save" stays "save".
        return completePath.substring(completePath.lastIndexOf(".") + 1);
    }
	
	/**
     * Serviço executado ao alterar e salvar o formulário
     */
    public static class SaveProcessor implements ServiceProcessor{
    	@Override
    	public void processRequest(String serviceName, ServiceContext ctx) throws Exception{
        	JsonObject requestBody = ctx.getJsonRequestBody();
            SaveRequest request = new Gson().fromJson(requestBody, SaveRequest.class);
            
            JdbcWrapper jdbc = null;
    		try {    			
    			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
    			jdbc = dwfFacade.getJdbcWrapper();
    			
    			String entityName = request.entityName;
    			EntityDAO dao = DataDictionaryUtils.getDao(entityName, dwfFacade);
    			EntityObject entityObject = dao.getEntity().getEntityObject(dao.getEntity().getMainObject());
    			
    			// Collects the entity's primary-key column names, later used to decide whether a
    			// record carries a complete key.
    			EntityPropertyDescriptor[] entityProperty = dao.getSQLProvider().getPkObjectUID().getFieldDescriptors();
    			Map<String,EntityField> pkfields = new HashMap<>();
    			for (int i = 0; i < entityProperty.length; i++) {
    				pkfields.put(entityProperty[i].getField().getName(), entityProperty[i].getField());
    			}
    			
    			String tableName = entityObject.getTable() + "_FLW";
    			DatasetInfo datasetInfo = request.buildDsInfo(dwfFacade);
    			
    			// A politicaReetrancia of "C" and the ehEscopeProcesso flag select the visibility
    			// mode, which decides which identity columns are blanked below.
    			RecordVisibility visibility = RecordVisibility.eval(
					"C".equals(request.txProperties.get("politicaReetrancia")),
					StringUtils.toBoolean(request.txProperties.get("ehEscopeProcesso")));
    			
    			// The identity columns that form the shadow row filter, in processing order;
    			// IDINSTTAR, REFERENCIA and IDTAREFA are already in the map when SEQREGISTRO is
    			// computed, but IDINSTPRN is not yet.
    			String[] idShadow = "IDINSTTAR,REFERENCIA,IDTAREFA,SEQREGISTRO,IDINSTPRN".split(",");
			    for (Record record : request.records) {
			        Map<String, Object> modifieldValues = record.buildModifiedValues(datasetInfo);
			        
			        // Visibility is applied before the identity columns are filled, so the blanked
			        // values stay: the containsKey test below does not replace them with values
			        // from the pk or txProperties.
			        switch (visibility) {
						case PROCESS:
							// se controla por processo, limpa os campos de tarefa
							modifieldValues.put("IDINSTTAR", BigDecimal.ZERO);
							modifieldValues.put("IDTAREFA", "");
							break;
							
						case INSTANCE_TASK:
							// se controla por instancia (sem reentrancia), limpa somente a tarefa
							modifieldValues.put("IDTAREFA", "");
							break;

						default:
							// do nada, o foco dessa entrada é visibilidade de instancia e tarefa
							break;
    				}
			        
			        Condition filter = new Condition();
			        for (int i = 0; i < idShadow.length; i++) {
			        	String fieldName = idShadow[i];
			        	
			        	// A column the record did not change takes its value from the record pk
			        	// when there is one, and otherwise from txProperties, with an empty string
			        	// turned into null; the stand-alone field metadata then converts it.
			        	if(!modifieldValues.containsKey(fieldName)) {
				        	StandAloneFieldMD aloneFieldMD = request.standAloneFieldsMD.get(fieldName);
				        	Object value = null;			        	
				        	if(record.pk != null) {
				        		value = record.pk.get(fieldName);
				        	}else {
				        		value = StringUtils.getEmptyAsNull(request.txProperties.get(fieldName));
				        	}
				        	modifieldValues.put(fieldName, DatasetUtils.buildValueStandAlone(aloneFieldMD, value));
			        	}
			        	
			        	// A null SEQREGISTRO means a new shadow row, so the next sequence is
			        	// computed from the table and the values gathered so far.
			        	if(fieldName.equals("SEQREGISTRO")
			        			&& modifieldValues.get(fieldName) == null) {
			        		modifieldValues.put(fieldName, ShadowTableUtil.getSequenciaRegistro(jdbc, tableName, modifieldValues, visibility));
			        	}
			        	
			        	if(!filter.isEmpty()) {
			        		filter.append(" AND ");
			        	}
			        	
			        	// An empty or null REFERENCIA is matched with IS NULL, because an equality
			        	// test against null matches no row, and it is stored as null rather than
			        	// as an empty string.
			        	if("REFERENCIA".equals(fieldName)
			        			&& StringUtils.getEmptyAsNull(modifieldValues.get(fieldName)) == null) {
			        		filter.append(" REFERENCIA IS NULL ");
			        		modifieldValues.put("REFERENCIA", null);
			        	}else {
			        		filter.append(fieldName).append(" = :").append(fieldName);
			        		filter.addParam(fieldName, modifieldValues.get(fieldName));
			        	}
					}
			        
			        // The key is complete only if every entity pk column has a non-empty value; an
			        // entity without pk columns always counts as complete.
			        boolean ehPkCompleta = true;
			        for (String nameField : pkfields.keySet()) {
			        	Object value = modifieldValues.get(nameField);			        	
			        	if(value == null || 
			        		StringUtils.getEmptyAsNull(value.toString()) == null) {
			        		ehPkCompleta = false;
			        		break;
			        	}
					}
			        
			        // Uma pk parcial tem o DBSTATE transiente, onde no merge de entidade vai suprimir tudo no shadow (usando o caminho do merge)
			        // o registro no lado do servidor será removido
					String dbState = ehPkCompleta? DbState.EXISTENTE.getValor() : DbState.TRANSIENTE.getValor();
					// The DBSTATE written is EXISTENTE for a complete key and TRANSIENTE
					// otherwise; the same value is also passed to the filter as an extra field.
					modifieldValues.put("DBSTATE", dbState);
					
					// Não pode incluir o dbstate no filtro via parâmetro, pois se alterar para removido, não consegue atualizar o shado
					filter.addExtraField("DBSTATE", dbState);
					
					// Builds the shadow record for the filter, then sets every gathered value on
					// it, identity columns included, before saving.
					Registro shadowRecord = ShadowTableUtil.buildShadowRecord(jdbc, entityName, filter, null);
					for (String fieldName : modifieldValues.keySet()) {
	        			shadowRecord.setCampo(fieldName, modifieldValues.get(fieldName));
	        		}
					shadowRecord.save();
					
					// Recuperar após setar todos os possiveis campos e pk
					Map<String, Object> params = new HashMap<>();
					// The saved row is read back by the SEQREGISTRO it ended with, with the
					// identity column values passed as extra fields.
					params.put("SEQREGISTRO", shadowRecord.getCampo("SEQREGISTRO"));
					Map<String, Object> extraFields = new HashMap<>();
					for (String campo : idShadow) {
						extraFields.put(campo, modifieldValues.get(campo));
					}
					
					// Saida da chamada AfterMerge com o novo registro(as)
					Collection<DynamicVO> vos = ShadowTableUtil.loadShadowVOs(dwfFacade, jdbc, dao, extraFields,
							null, visibility," SEQREGISTRO = :SEQREGISTRO ", params);
					
					// The response is set inside the loop, so with several records only the reload
					// of the last record is returned.
					ctx.setJsonResponse(DatasetUtils.criaRetornoLoadRecords(jdbc,vos,datasetInfo,null,false));
    			}
    		}finally {
    			// Runs even when a save throws, so the session is always closed.
    			JdbcWrapper.closeSession(jdbc);
    		}
    	}
    }
    
    
    /**
     * Serviço executado ao remover o registro do formulário
     */
    public static class RemoveProcessor implements ServiceProcessor{
    	/**
    	 * Accepted column names are a letter or underscore followed by letters, digits, _, $ or #;
    	 * the pk keys are concatenated into SQL text, so any other key raises
    	 * IllegalArgumentException.
    	 */
    	private static final Pattern COLUMN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_$#]*");
    	
    	@Override
    	public void processRequest(String serviceName, ServiceContext ctx) throws Exception{
        	JsonObject requestBody = ctx.getJsonRequestBody();
        	RemoveRecordRequest request = new Gson().fromJson(requestBody, RemoveRecordRequest.class);
        	
        	EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        	EntityDAO dao = DataDictionaryUtils.getDao(request.entityName, dwfFacade);
        	EntityPropertyDescriptor[] entityProperty = dao.getSQLProvider().getPkObjectUID().getFieldDescriptors();
			Map<String,EntityField> pkfields = new HashMap<>();
			for (int i = 0; i < entityProperty.length; i++) {
				pkfields.put(entityProperty[i].getField().getName(), entityProperty[i].getField());
			}
        	
        	EntityObject entityObject = dao.getEntity().getEntityObject(dao.getEntity().getMainObject());
			String tableName = entityObject.getTable() + "_FLW";
			
			RecordVisibility visibility = RecordVisibility.eval(
				"C".equals(request.txProperties.get("politicaReetrancia")),
				StringUtils.toBoolean(request.txProperties.get("ehEscopeProcesso")));
			
    		JdbcWrapper jdbc = null;
    		try {
    			jdbc = dwfFacade.getJdbcWrapper();
        		// Each pk map is one record to remove, with its own parameters, table pk values
        		// and where clause.
        		for (HashMap<String, String> primareKey : request.pks) {		
    				Map<String, Object> parameters = new HashMap<>();
    				Map<String, Object> pkFieldTabela = new HashMap<>();
    				StringBuffer queryBuf = new StringBuffer();
    				
    				Iterator<Entry<String, String>> ite = primareKey.entrySet().iterator();
    				while (ite.hasNext()) {
    					Entry<String, String> entry = ite.next();
    					String value = StringUtils.getEmptyAsNull(entry.getValue());
    					
    					String fieldName = entry.getKey();
    					if(fieldName == null || !COLUMN_NAME.matcher(fieldName).matches()) {
    						throw new IllegalArgumentException("Nome de campo inválido: " + fieldName);
    					}
    					StandAloneFieldMD md = request.standAloneFieldsMD.get(fieldName);
    					// A key without stand-alone metadata is a column of the entity's own
    					// table: the DAO converts it to its type, and it is used only in the
    					// insert, never in the shadow filter.
    					if(md == null) {
    						// campo da tabela original, não entra no filtro da shadow
    						pkFieldTabela.put(fieldName, dao.getFieldTypedValue(value, fieldName));
    						continue;
    					}
    					
    					if(queryBuf.length() > 0) {
    						queryBuf.append(" AND ");
    					}
    					// A null REFERENCIA becomes IS NULL with no parameter bound, matching the
    					// save path.
    					if("REFERENCIA".equals(fieldName)
    		        			&& value == null){
    		        		queryBuf.append(" REFERENCIA IS NULL ");
    		        	}else {
    		        		parameters.put(fieldName, DatasetUtils.buildValueStandAlone(md, value));
    		        		queryBuf.append(fieldName).append(" = :").append(fieldName);
    		        	}
    				}
    								
    				// The visibility values are added after the where clause is built; they are
    				// bound as named parameters and become columns when a new marker row is
    				// inserted.
    				switch (visibility) {
    					case PROCESS:
    						// se controla por processo, limpa os campos de tarefa
    						parameters.put("IDINSTTAR", BigDecimal.ZERO);
    						parameters.put("IDTAREFA", "");
    						break;
    						
    					case INSTANCE_TASK:
    						// se controla por instancia (sem reentrancia), limpa somente a tarefa
    						parameters.put("IDTAREFA", "");
    						break;

    					default:
    						// do nada, o foco dessa entrada é visibilidade de instancia e tarefa
    						break;
					}
    								
					// The entity's own shadow table is handled first. The parameters map is
					// shared, so a SEQREGISTRO added there stays in it for the child tables.
					execute(dwfFacade, pkfields, tableName, visibility, jdbc, parameters, pkFieldTabela, queryBuf);
    				    				
    				// Verifica se tem merge-on-root e, se tiver, processa também a tabela do filho
    				for (EntityReference ref : dao.getEntity().getEntityReferences().values()) {
						 // Only references whose merge-on-root parameter reads "true", ignoring
						 // case, are processed; a missing parameter gives false.
						 if( Boolean.valueOf( ((String)ref.getParameter("merge-on-root")) )) {
							 EntityDAO targetDao = DataDictionaryUtils.getDao(ref.getTargetEntity(), dwfFacade);
							 String tableNameFilho = targetDao.getEntity().getEntityObject(targetDao.getEntity().getMainObject()).getTable();
							 Map<String, Object> pkFieldMergeOnRoot = new HashMap<>();
							 for (DynamicReferenceLink dynamicReference : ref.getMembers()) {
								 // The child row takes the parent's table pk values through each
								 // link's local field and reuses the parent's parameters and where
								 // clause.
								 pkFieldMergeOnRoot.put(dynamicReference.getLocalField(), pkFieldTabela.get(dynamicReference.getLocalField()));
							 }
							 execute(dwfFacade, pkfields, tableNameFilho + "_FLW", visibility, jdbc, parameters, pkFieldMergeOnRoot, queryBuf);							 
						 }
					}
				}       		
    		}finally {
    			JdbcWrapper.closeSession(jdbc);
    		}
        }
    	
    	/**
    	 * With no shadow row, this inserts a delete marker with a new SEQREGISTRO. A row with a
    	 * full key is flagged with DBSTATE delete. A row in any other state is deleted.
    	 */
    	private void execute(EntityFacade dwfFacade, Map<String, EntityField> pkfields, String tableName,
				RecordVisibility visibility, JdbcWrapper jdbc, Map<String, Object> parameters,
				Map<String, Object> pkFieldTabela, StringBuffer queryBuf) throws Exception {
    		DbState state =  getTypeDbStateRowShadow(jdbc, tableName, parameters, queryBuf.toString(), pkfields);
			if(state == null) {
				parameters.put("SEQREGISTRO", ShadowTableUtil.getSequenciaRegistro(jdbc, tableName, parameters, visibility));
				insertRow(jdbc, tableName, parameters, pkFieldTabela);
			}else if(DbState.EXISTENTE.equals(state)){
				updateRow(jdbc, tableName, parameters, queryBuf.toString());
			}else {
				removeRow(jdbc, tableName, parameters, queryBuf.toString());			       					
			}
		}
		/**
		 * Reads the first row matching the where clause and returns null when there is none. It
		 * returns EXISTENTE when every entity pk column is non-null in that row, and otherwise the
		 * state parsed from its DBSTATE column.
		 */
		private DbState getTypeDbStateRowShadow(JdbcWrapper jdbc, String tableName, Map<String, Object> parameters, String where, Map<String, EntityField> pkfields) throws Exception{
    		DbState dbState = null;
    		NativeSql query = null;
    		try {
    			query = new NativeSql(jdbc);
    			query.appendSql(" SELECT * FROM ");
    			query.appendSql(tableName);
    			query.appendSql(" WHERE ");
    			query.appendSql(where);
    			
    			for (Entry<String, Object> entry : parameters.entrySet()) {
    				query.setNamedParameter(entry.getKey(), entry.getValue());
    			}
    			
    			ResultSet rs = query.executeQuery();
    			if(rs.next()) {
    				boolean isFullpk = true;
    				for (String nameField : pkfields.keySet()) {
    					if(rs.getObject(nameField) == null){
    						isFullpk = false;
    						break;
    					}
					}
    				if(isFullpk) {
    					dbState = DbState.EXISTENTE;
    				}else {
    					dbState = DbState.fromString(rs.getString("DBSTATE"));
    				}
    			}    			
    		}finally {
    			NativeSql.releaseResources(query);
    		}
			return dbState;
    		
    	}
    	
		/**
		 * Deletes the rows matching the where clause, with every entry in parameters bound by
		 * name.
		 */
		private void removeRow(JdbcWrapper jdbc, String tableName, Map<String, Object> parameters, String where) throws Exception{
    		NativeSql query = null;
    		try {
    			query = new NativeSql(jdbc);
    			query.appendSql(" DELETE ");
    			query.appendSql(tableName);
    			query.appendSql(" WHERE ");
    			query.appendSql(where);
    			
    			for (Entry<String, Object> entry : parameters.entrySet()) {
    				query.setNamedParameter(entry.getKey(), entry.getValue());
    			}

    			query.executeUpdate();
    		}finally {
    			NativeSql.releaseResources(query);
    		}
    	}
		
    	/**
    	 * Keeps the matching rows and sets their DBSTATE to the delete value, so the removal is
    	 * carried as a row state.
    	 */
    	private void updateRow(JdbcWrapper jdbc, String tableName, Map<String, Object> parameters, String where) throws Exception{
    		NativeSql query = null;
    		try {
    			query = new NativeSql(jdbc);
    			
    			query.appendSql(" UPDATE ");
    			query.appendSql(tableName);
    			query.appendSql(" SET DBSTATE = :DBSTATE ");
    			
    			query.appendSql(" WHERE ");
    			query.appendSql(where);
    			
    			query.setNamedParameter("DBSTATE", DbState.DELETE.getValor());
    			
    			for (Entry<String, Object> entry : parameters.entrySet()) {
    				query.setNamedParameter(entry.getKey(), entry.getValue());
    			}
    			
    			query.executeUpdate();
    		}finally {
    			NativeSql.releaseResources(query);
    		}
    	}
    	
    	/**
    	 * Builds the column list and the VALUES list in the same order: first the parameters, then
    	 * the table pk values, then MODIFIED "DELETE" and DBSTATE delete. Each :name therefore
    	 * lines up with its column, and the loops' trailing ", " is always followed by MODIFIED.
    	 */
    	private void insertRow(JdbcWrapper jdbc, String tableName, Map<String, Object> parameters, Map<String, Object> pkFieldTabela) throws Exception {
    		NativeSql query = null;
			try {
				query = new NativeSql(jdbc);
				query.appendSql(" INSERT INTO  ");
    			query.appendSql(tableName);
    			query.appendSql("(");
    			
    			StringBuffer values = new StringBuffer();
    			
				for (String fieldName : parameters.keySet()) {
					query.appendSql(fieldName).appendSql(", ");
					query.setNamedParameter(fieldName, parameters.get(fieldName));
					values.append(":").append(fieldName).append(", ");
				}
				
				for (String fieldName : pkFieldTabela.keySet()) {
					query.appendSql(fieldName).appendSql(", ");
					query.setNamedParameter(fieldName, pkFieldTabela.get(fieldName));
					values.append(":").append(fieldName).append(", ");
				}
				
				query.appendSql(" MODIFIED, ");
	   			values.append(":MODIFIED, ");
				query.setNamedParameter("MODIFIED", "DELETE");
				
    			query.appendSql(" DBSTATE ");
    			values.append(":DBSTATE");
    			query.setNamedParameter("DBSTATE", DbState.DELETE.getValor());
    			
    			query.appendSql(" ) VALUES ( ");
    			query.appendSql(values.toString());
    			query.appendSql(" ) ");
    			
    			query.executeUpdate();
			}finally {
				NativeSql.releaseResources(query);
			}
    	}
    }
}
