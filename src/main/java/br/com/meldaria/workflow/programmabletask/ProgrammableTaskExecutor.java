/*
 * Runs one workflow service task in one of three ways, chosen by tipoAcao: a stored procedure, a
 * TarefaJava class loaded from a custom module, or a JavaScript or Groovy script wrapped in a
 * resource template. Java and script tasks receive a ProgrammableTaskCtx, which exposes process
 * variables (campos), system parameters, SQL helpers and ExecutionRecord rows, and tracks those
 * rows in a map by key. When the task returns, executaTarefa saves every tracked record first and
 * then writes back the variables the task changed. Static helpers also evaluate dynamic-user
 * scripts and build a context for a process instance outside a task run.
 */
package br.com.meldaria.workflow.programmabletask;

import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;
import br.com.meldaria.extensions.flow.ContextoTarefa;
import br.com.meldaria.extensions.flow.TarefaJava;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.sql.EasySQL;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.actionbutton.ProgrammableUtils;
import br.com.meldaria.modelcore.actionbutton.ServerSideAction;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.custommodule.CustomModuleLoader;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ProcedureCaller;
import br.com.meldaria.modelcore.util.ShadowTableUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.workflow.model.helper.ListaTarefaHelper;
import br.com.meldaria.workflow.utils.TipoUsuario;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.ejb.FinderException;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Runs one workflow service task as a database procedure, a Java class from a custom module, or a
 * script. All configuration comes in through setters and must be in place before executaTarefa.
 */
public class ProgrammableTaskExecutor {

	/**
	 * Selects the branch in executaTarefa; left null, the switch on it throws a
	 * NullPointerException before any work is done.
	 */
	private TipoAcaoProgramada tipoAcao;
	/**
	 * codModulo and className are read only by executeJava, to find the task class in a custom
	 * module.
	 */
	private BigDecimal codModulo;
	private String className;
	/**
	 * Read only by executeScript; scriptFormat equal to "javascript" in any case selects Rhino,
	 * and any other value, null included, selects Groovy.
	 */
	private String script;
	private String scriptFormat;
	/**
	 * procName and taskId are read only by executeProc.
	 */
	private String procName;
	private String taskId;
	
	
	public void setTipoAcao(final TipoAcaoProgramada tipoAcao) {
		this.tipoAcao = tipoAcao;
	}

	public void setCodModulo(BigDecimal codModulo) {
		this.codModulo = codModulo;
	}

	public void setClassName(String className) {
		this.className = className;
	}
	
	public void setScriptFormat(String scriptFormat) {
		this.scriptFormat = scriptFormat;
	}

	public void setScript(final String script) {
		this.script = script;
	}

	public void setProcName(String procName) {
		this.procName = procName;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
	
	/**
	 * jdbc is assigned only in the procedure branch, so the finally closes the session executeProc
	 * opened; Java and script runs pass null to closeSession. For those runs, saving and variable
	 * write-back run only after the task returned without throwing.
	 */
	public void executaTarefa(EntityFacade dwfFacade, BigDecimal idInstanceProcess, BigDecimal idInstanceTarefa, Map<String, Object> campos) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			ProgrammableTaskCtx ctxTask = null;
			switch(tipoAcao) {
			case BANCODADOS:
				jdbc = dwfFacade.getJdbcWrapper();
				executeProc(jdbc, idInstanceProcess, campos);
				break;
			case JAVA:
				ctxTask = new ProgrammableTaskCtx(dwfFacade, idInstanceProcess, idInstanceTarefa, campos);
				executeJava(dwfFacade, ctxTask);
				break;
			case SCRIPT:
				ctxTask = new ProgrammableTaskCtx(dwfFacade, idInstanceProcess, idInstanceTarefa, campos);
				// Only script tasks see campos Timestamps as java.util.Date; Java tasks get the
				// raw values.
				ctxTask.dateInsteadTimestamp = true;
				executeScript(ctxTask);
				break;
			default:
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "WKF_E00051", new IllegalStateException(i18n("erroacaonaoimplementada", tipoAcao)+"."));
			}
			//Coloca todos os registros pendentes também
			if(ctxTask != null) {
				// Records are saved before variables, so a failing save throws out of here and
				// leaves the changed variables unwritten.
				ctxTask.saveAll();
				ctxTask.salvarCamposAlterados();
			}
		} catch(Exception e) {
			// Rethrows unchanged; the catch adds nothing, and the finally still closes the
			// session.
			throw e;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * The procedure is called with the execution id, taskId and an ERRORMESSAGE VARCHAR output,
	 * plus ID_INSTANCIA_PROCESSO holding the process instance id. Every failure, a reported error
	 * included, is rethrown through prettyMsg with procName in the text.
	 */
	private void executeProc(JdbcWrapper jdbc, BigDecimal idInstanceProcess, Map<String, Object> campos) throws Exception {
		try {
			jdbc.openSession();
			
			ProcedureCaller caller = new ProcedureCaller(procName);
			caller.addInputParameter(caller.getExecucutionId());
			caller.addInputParameter(taskId);
			caller.addOutputParameter(Types.VARCHAR, "ERRORMESSAGE");
			
			caller.addDBInputParameter(jdbc.getConnection(), "I", 0, "ID_INSTANCIA_PROCESSO", idInstanceProcess);
			caller.execute(jdbc.getConnection());
			
			String errorMessage = caller.resultAsString("ERRORMESSAGE");
			// The procedure signals failure only through this output; any non-empty text becomes
			// an exception registered as WKF_E00043.
			if(StringUtils.isNotEmpty(errorMessage)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "WKF_E00043", new Exception(errorMessage));
			}
		} catch(Exception e) {
			throw MGEModelException.prettyMsg(i18n("erroExecProc", procName, e.getMessage()), e);
		}
	}
	
	/**
	 * The class is built through its no-argument constructor; a class that does not implement
	 * TarefaJava fails the cast, and that failure is wrapped with the other errors in the
	 * erroExecAcaoJava message.
	 */
	private void executeJava(EntityFacade dwfFacade, ProgrammableTaskCtx ctxTask) throws Exception {
		try {
			TarefaJava tarefa = (TarefaJava)CustomModuleLoader.getClass(dwfFacade, codModulo, className).newInstance();
			tarefa.executar(ctxTask);
		} catch (Exception e) {
			throw MGEModelException.prettyMsg(i18n("erroExecAcaoJava", e.getMessage()), e);
		}
	}
	
	private void executeScript(ContextoTarefa ctxTask) throws Exception {
		try { 
			if ("javascript".equalsIgnoreCase(scriptFormat)) {
				// Context.enter binds a Rhino context to the current thread; Context.exit releases
				// it, or later scripts on the thread (e.g. the engine's conditions) would reuse it.
				Context scriptCtx = Context.enter();
				try {
					Scriptable scope = scriptCtx.initStandardObjects();
					ScriptableObject.putProperty(scope, "contexto", ctxTask);
					// The user script is first embedded in the ServiceTaskScript.js template, and
					// the context is visible to it as the global "contexto".
					scriptCtx.evaluateString(scope, prepareScriptType(script, "ServiceTask", "javascript").toString(),"ScriptAction", 1, null);
				} finally {
					Context.exit();
				}
			}
			else {
				// getEngineByName returns null when no engine with that name is registered; the
				// put that follows then fails and is wrapped in the erroExecScript message like
				// any script error.
				ScriptEngineManager factory = new ScriptEngineManager();
				ScriptEngine engine = factory.getEngineByName("Groovy");
				engine.put("contexto", ctxTask);
				engine.eval(prepareScriptType(script, "ServiceTask", "java").toString());
			}
		}catch(Exception e) {
			throw MGEModelException.prettyMsg(i18n("erroExecScript", e.getMessage()), e);
		}
	}
	
	/**
	 * Runs a DynamicUser script that is expected to assign userCandidatos, and returns that value
	 * as a string. Unlike executeScript, errors are not wrapped here and reach the caller as
	 * thrown.
	 */
	public static String executeScriptUserCanditado(final String script, String tipo, final WorkflowTextPlainUtils ctxTask) throws Exception {
		String userCandidatos = null;
		
		if ("javascript".equalsIgnoreCase(tipo)) {
			Context scriptCtx = Context.enter();
			try {
				Scriptable scope = scriptCtx.initStandardObjects();
				ScriptableObject.putProperty(scope, "contexto", ctxTask);
				scriptCtx.evaluateString(scope, prepareScriptType(script, "DynamicUser", "javascript"),
						"ScriptAction", 1, null);
				// unwrapValue turns the Rhino value into a Java object before it is made a string;
				// an unset variable goes through getNullAsEmpty.
				userCandidatos = StringUtils.getNullAsEmpty(ProgrammableUtils.unwrapValue(ScriptableObject.getProperty(scope, "userCandidatos")));
			} finally {
				Context.exit();
			}
		} else {
			ScriptEngineManager factory = new ScriptEngineManager();
			ScriptEngine engine = factory.getEngineByName("groovy");
			engine.put("contexto", ctxTask);
			// Seeding the binding with "" gives the script a variable to assign and gives
			// engine.get a value even when the script leaves it alone.
			engine.put("userCandidatos", "");
			engine.eval(prepareScriptType(script, "DynamicUser", "java"));
			userCandidatos = StringUtils.getNullAsEmpty(engine.get("userCandidatos"));
		}
		
		return userCandidatos;
	}
	
	/**
	 * A non-empty script is placed into a classpath template beside this class, named elementName
	 * plus "Script.js" for JavaScript or "Script.groovy" otherwise. For example ("x=1",
	 * "DynamicUser", "java") loads DynamicUserScript.groovy. Every "$USER SCRIPT$" in it becomes
	 * the script. A null or empty script is returned as passed in.
	 */
	public static String prepareScriptType(String script, String elementName, String linguagem) {
		if (StringUtils.getEmptyAsNull(script) != null) {
			//Preenche o template padrão do elemento com o script do usuário
			String resourcePath = elementName + ("javascript".equalsIgnoreCase(linguagem) ? "Script.js" : "Script.groovy");
			try {
				String template = StringUtils.loadStringFromResource(ProgrammableTaskExecutor.class, resourcePath);
				script = template.replace("$USER SCRIPT$", script);
			} catch (Exception e) {
				// If the template cannot be loaded, the stack trace is printed and the bare script
				// is returned, so the task still runs without the template.
				e.printStackTrace();
			}
		}
		return script;
	}

	
	private static String i18n(String error) {
		return i18n(error, (Object[])null);
	}
	
	/**
	 * The key is looked up in the bundle tied to TarefaProgramadaContexto; on any exception the
	 * key itself is returned, so building an error message does not throw.
	 */
	private static String i18n(String error, Object...params) {
		String texto = error;
		try {
			texto = I18nServerSideBundle.getString(error, TarefaProgramadaContexto.class, params);
		} catch(Exception e) {
			texto = error;
		}
		return texto;
	}
	
	public static ContextoTarefa getContexto(String processIntanciaID) throws Exception {
		return getContexto(processIntanciaID, null);
	}
	
	/**
	 * activityInstanceId is split on ":" and its second part is parsed as the task instance id,
	 * e.g. "12:345" gives 345. Text there that does not parse gives zero, as does a null or empty
	 * id. An id with no colon makes [1] throw ArrayIndexOutOfBoundsException. Variables are loaded
	 * through ListaTarefaHelper for the process and task ids.
	 */
	public static ContextoTarefa getContexto(String processIntanciaID, String activityInstanceId) throws Exception {
		BigDecimal taskInstanceId = BigDecimal.ZERO;
		if(StringUtils.getEmptyAsNull(activityInstanceId) != null) {
			taskInstanceId = BigDecimalUtil.strToBigDecimalDef(activityInstanceId.split(":")[1], BigDecimal.ZERO);
		}
		BigDecimal idInstanceProcess = BigDecimalUtil.getBigDecimal(processIntanciaID);
		return new ProgrammableTaskCtx(
				EntityFacadeFactory.getDWFFacade(), 
				idInstanceProcess, 
				taskInstanceId,
				new ListaTarefaHelper().getVariaveis(idInstanceProcess, taskInstanceId)
				);
	}
	
	/**
	 * Context handed to Java and script tasks. Variable reads and writes go to the campos map
	 * supplied by the caller, so changes are visible there too. Records created or loaded are kept
	 * in records until executaTarefa calls saveAll and then salvarCamposAlterados.
	 */
	public static class ProgrammableTaskCtx implements ContextoTarefa {
		
		private EntityFacade entityFacade;
		/**
		 * Taken from the facade once in the constructor and shared by getQuery, getInstanceName,
		 * getLista and the shadow-table calls.
		 */
		private JdbcWrapper jdbc;
		private BigDecimal idInstanceProcess;
		private BigDecimal idInstanceTarefa;
		private Map<String, Object> campos;
		/**
		 * Created on the first setCampo, so it stays null when a task changes no variables.
		 */
		private Set<String> dirtyFields;
		/**
		 * Keyed by ExecutionRecord.getKey, so two records for the same persistent row share one
		 * entry and the later one replaces the earlier.
		 */
		private HashMap<String, Registro> records;
		/**
		 * Set only by executaTarefa for script tasks; it changes what getCampo returns.
		 */
		private boolean dateInsteadTimestamp;
		
		public ProgrammableTaskCtx(EntityFacade entityFacade, BigDecimal idInstanceProcess, BigDecimal idInstanceTarefa, Map<String, Object>campos) {
			this.entityFacade = entityFacade;
			jdbc = entityFacade.getJdbcWrapper();
			this.idInstanceProcess = idInstanceProcess;
			this.idInstanceTarefa = idInstanceTarefa;
			this.campos = campos;
			records = new HashMap<String, Registro>();
		}
		
		private void saveAll() {
			if(!records.isEmpty()) {
				// Copying the values first is needed because each save calls updateRecord, which
				// can remove and re-put entries under new keys; iterating the live view while that
				// happens would throw ConcurrentModificationException.
				Object[] list = records.values().toArray();
				for(Object r : list) {
					((Registro)r).save();
				}
			}
		}
		
		@Override
		public QueryExecutor getQuery() {
			// Each call builds a new EasySQL on the shared connection wrapper, with 0 passed as
			// its row limit.
			EasySQL query = new EasySQL(jdbc);
			query.setMaxRows(0);
			return new ServerSideAction.QueryExecutorImpl(query);
		}

		@Override
		public Object getParametroSistema(String nome) {
			Object value = null;
			try {
				value = MGECoreParameter.getParameter(nome);
			} catch (Exception e) {
				// Any failure reading the parameter surfaces as an IllegalStateException
				// registered as WKF_E00037.
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "WKF_E00037", new IllegalStateException(e));
			}
			return value;
		}

		@Override
		public void eMail(String titulo, String mensagem, String destinatarios) throws Exception {
			ProgrammableUtils.eMail(entityFacade, titulo, mensagem, destinatarios);
		}

		@Override
		public BigDecimal getUsuarioLogado() {
			AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
			// Returns zero when the current thread has no authentication, e.g. for a task run from
			// a background job.
			return (authInfo != null) ? authInfo.getUserID() : BigDecimal.ZERO;
		}

		@Override
		public Object getIdInstanceProcesso() {
			return idInstanceProcess;
		}
		
		@Override
		public Object getIdInstanceTarefa() {
			return idInstanceTarefa;
		}

		@Override
		public Object getCampo(String nome) {
			Object value = campos.get(nome);
			// Timestamp extends java.util.Date, so the copy keeps the milliseconds and drops the
			// nanosecond part, giving scripts a plain Date.
			if(this.dateInsteadTimestamp && value != null) {
				if(value instanceof Timestamp) {
					value = new Date(((Timestamp)value).getTime());
				}
			}
			return value;
		}
		
		@Override
		public void setCampo(String nome, String value) {
			// The name is marked dirty even if the value equals the old one, so it is written back
			// by salvarCamposAlterados anyway.
			if(dirtyFields == null) {
				dirtyFields = new HashSet<String>();
			}
			dirtyFields.add(nome);
			campos.put(nome, value);
		}

		@Override
		public String[] getCampos() {
			// Returns a snapshot array of names; changing it does not touch campos.
			return campos.keySet().toArray(new String[0]);
		}

		@Override
		public Object buscarDado(String columnName, String tableName, String whereOrderGroup, Object paremeters) throws Exception {
			// Returns the single column from the first row, or null when there is no row, since
			// buscarDados then gives an empty map.
			return buscarDados(new String[] {columnName}, tableName, whereOrderGroup, paremeters).get(columnName);
		}

		@Override
		public Map<String, Object> buscarDados(String[] columnsName, String tableName, String whereOrderGroup, Object paremeters) throws Exception {
			Iterator<Map<String, Object>> dados = getLinhas(columnsName, tableName, whereOrderGroup, paremeters, true).iterator();
			return dados.hasNext() ? dados.next() : new HashMap<String, Object>();
		}

		@Override
		public Collection<Map<String, Object>> buscarLinhas(String[] columnsName, String tableName,
				String whereOrderGroup, Object paremeters) throws Exception {
			return getLinhas(columnsName, tableName, whereOrderGroup, paremeters, false);
		}

		/**
		 * Builds " SELECT A, B FROM T WHERE ..." with every ":name" replaced by "?". For example
		 * columns {"A","B"}, table "T" and "X = :x AND Y = :y" give " SELECT A, B FROM T WHERE X =
		 * ? AND Y = ?". Parameters are bound by position, so they must follow the order of
		 * appearance, and a name used twice needs its value twice. The query runs on a connection
		 * from a fresh DWF facade, not on this context's jdbc.
		 */
		private Collection<Map<String, Object>> getLinhas(String[] columnsName, String tableName, String whereOrderGroup, Object params, boolean unicaLinha) throws Exception {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			Collection<Map<String, Object>> linhas = new ArrayList<Map<String,Object>>();
			ResultSet rs = null;
			NativeSql nativeSql = new NativeSql(dwfFacade.getJdbcWrapper());
			StringBuffer queryBuff = new StringBuffer();
			queryBuff.append(" SELECT ");
			int cont = columnsName.length;
			for(String columnName : columnsName) {
				queryBuff.append(columnName);
				// cont counts down from the column count, so a comma follows every column but the
				// last.
				if(--cont > 0) queryBuff.append(", ");
			}
			queryBuff.append(" FROM ");
			queryBuff.append(tableName);
			if(whereOrderGroup != null) {
				queryBuff.append(" WHERE ");
				queryBuff.append(whereOrderGroup.replaceAll(":\\w+", "?"));
			}
			try {
				
				Collection paramsList = null;
				if(params != null) {
					Object[] parameters = null;
					// A Rhino array or a Java Object[] is bound element by element; a Collection
					// is passed whole, and any other single object becomes a one-element list.
					if(params instanceof NativeArray) {
						parameters = ((NativeArray)params).toArray();
					} else if(params instanceof Object[]) {
						parameters = (Object[]) params;
					}
					if(parameters != null) {
						for(int i = 0; i < parameters.length; i++) {
							nativeSql.addParameter(parameters[i]);
						}
					} else {
						if(params instanceof Collection) {
							paramsList = (Collection) params;
						} else {
							paramsList = Arrays.asList(params);
						}
					}
					
				}
				if(paramsList != null) {
					rs = nativeSql.executeQuery(queryBuff, paramsList);
				} else {
					rs = nativeSql.executeQuery(queryBuff);
				}
				while(rs.next()) {
					Map<String, Object> valores =new HashMap<String, Object>();
					for(String c : columnsName) {
						// Each row map is keyed by the requested column text, read back from the
						// result set under that same label.
						valores.put(c, rs.getObject(c));
					}
					linhas.add(valores);
					// Used by buscarDados, which needs only the first row.
					if(unicaLinha) {
						break;
					}
				}
			} finally {
				NativeSql.releaseResources(nativeSql);
				JdbcUtils.closeResultSet(rs);
			}

			
			return linhas;
		}
		
		/**
		 * Writes only the names marked dirty, then clears the set, so a second call with no new
		 * setCampo does nothing. A failure becomes an IllegalStateException registered as
		 * WKF_E00038, and the set is left as it was.
		 */
		public void salvarCamposAlterados() {
			try {
				if(dirtyFields != null && !dirtyFields.isEmpty()) {
					new ListaTarefaHelper().updateVariaveis(idInstanceProcess, dirtyFields, campos);
					dirtyFields.clear();
				}
			} catch(Exception e) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "WKF_E00038", new IllegalStateException(e.getMessage(), e));
			}
		}

		
		/**
		 * Called by ExecutionRecord.remove, so the removed record is not saved again by saveAll.
		 */
		private void removeRecord(ExecutionRecord record) {
			records.remove(record.getKey()); 
		}
		
		/**
		 * The record is made and registered by novaLinha, then all three of its operations are
		 * routed to a shadow record matched on these five columns. The setCampo calls below
		 * therefore go to the shadow record: process id, task zero, null reference, empty task id
		 * and sequence zero.
		 */
		@Override
		public Registro novaLinhaFormularioNativo(String formulario) throws Exception {
			Registro r = novaLinha(formulario);
			ShadowTableUtil.Condition filter = new ShadowTableUtil.Condition();
			filter.append("IDINSTTAR = :IDINSTTAR AND REFERENCIA = :REFERENCIA AND IDTAREFA = :IDTAREFA AND SEQREGISTRO = :SEQREGISTRO AND IDINSTPRN = :IDINSTPRN");
			Registro delegation = ShadowTableUtil.buildShadowRecord(jdbc, formulario, filter, null);
			((ExecutionRecord)r).getCampoDelegation = delegation;
			((ExecutionRecord)r).setCampoDelegation = delegation;
			((ExecutionRecord)r).saveDelegation = delegation;
			r.setCampo("IDINSTPRN", idInstanceProcess);
			r.setCampo("IDINSTTAR", BigDecimal.ZERO);
			r.setCampo("REFERENCIA", null);
			r.setCampo("IDTAREFA", "");
			r.setCampo("SEQREGISTRO", BigDecimal.ZERO);
			return r;
		}

		@Override
		public Registro novaLinhaFormulario(String formulario) throws Exception {
			// An ordinary entity row tied to this process, with task instance zero; the values
			// pass through ExecutionRecord.setCampo conversion.
			Registro r = novaLinha(formulario);
			r.setCampo("IDINSTPRN", idInstanceProcess);
			r.setCampo("IDINSTTAR", BigDecimal.ZERO);
			return r;
		}
		
		/**
		 * Accepts either a data-unit instance name or the table name of a root instance (no
		 * parent) and returns the instance name from the first matching row. An unknown name
		 * throws IllegalArgumentException registered as WKF_E00039.
		 */
		private String getInstanceName(String name) throws Exception {
			NativeSql q = new NativeSql(jdbc);
			ResultSet rs;
			try {
				q.appendSql("SELECT NOMEINSTANCIA FROM TDDINS WHERE NOMEINSTANCIA = :ENTIDADE OR (NOMETAB = :ENTIDADE AND NUINSTANCIAPAI IS NULL)");
				q.setNamedParameter("ENTIDADE", name);
				rs = q.executeQuery();
				if(!rs.next()) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "WKF_E00039", new IllegalArgumentException("Unidade de dados invalida: \"" + name + "\"."));
				}
				return rs.getString("NOMEINSTANCIA");
			} finally {
				NativeSql.releaseResources(q);
			}
		}
		
		@Override
		public Registro novaLinha(String entity) throws Exception {
			// A new record has no persistent entity yet, so it is registered under a
			// TRANSIENTRECORD_n key until save re-keys it.
			ExecutionRecord r = new ExecutionRecord(getInstanceName(entity), this);
			records.put(r.getKey(), r);
			return r; 
		}

		@Override
		public Registro[] getLinhasFormulario(String nomeFormulario) throws Exception {
			// Loads every row of the entity whose IDINSTPRN is this process and registers each
			// one, so saveAll writes them back even if the task only read them.
			String entityName = getInstanceName(nomeFormulario);
			Collection<PersistentLocalEntity> linhas = entityFacade.findByDynamicFinder(
					new FinderWrapper(entityName, "this.IDINSTPRN = ?", new Object[]{idInstanceProcess}));
			Collection<Registro> list = new ArrayList<>();
			for(PersistentLocalEntity ple : linhas) {
				ExecutionRecord r = new ExecutionRecord(entityName, ple, this);
				records.put(r.getKey(), r);
				list.add(r);
			}
			return list.toArray(new Registro[list.size()]);
		}
		
		@Override
		public Registro[] getLinhasFormularioNativo(String nomeFormulario) throws Exception {
			EntityDAO dao = DataDictionaryUtils.getDao(nomeFormulario, entityFacade);
			Map<String, Object> params = new HashMap<>();
			params.put("IDINSTPRN", idInstanceProcess);
			// Loads all shadow rows of this process, with visibility EVERY, and wraps each in a
			// new record from novaLinha. That record gets its own TDDINS lookup and transient key,
			// and all its operations are delegated to a shadow record built from the loaded row.
			Collection<DynamicVO> vos = ShadowTableUtil.loadShadowVOs(entityFacade, jdbc, dao, params, null, ShadowTableUtil.RecordVisibility.EVERY);
			Collection<Registro> registros = new ArrayList<>();
			ShadowTableUtil.Condition filter = new ShadowTableUtil.Condition();
			filter.append("IDINSTTAR = :IDINSTTAR AND REFERENCIA = :REFERENCIA AND IDTAREFA = :IDTAREFA AND SEQREGISTRO = :SEQREGISTRO AND IDINSTPRN = :IDINSTPRN");
			for(DynamicVO vo : vos) {
				Registro r = novaLinha(nomeFormulario);
				Registro delegation = ShadowTableUtil.buildShadowRecord(jdbc, nomeFormulario, filter, vo);
				((ExecutionRecord)r).getCampoDelegation = delegation;
				((ExecutionRecord)r).setCampoDelegation = delegation;
				((ExecutionRecord)r).saveDelegation = delegation;
				registros.add(r);
			}
			return registros.toArray(new Registro[registros.size()]);
		}

		@Override
		public Registro carregaLinha(String entity, Object[] camposPK) throws Exception {
			ExecutionRecord r = null;
			try {
				String instanceName = getInstanceName(entity);
				PersistentLocalEntity ple = entityFacade.findEntityByPrimaryKey(instanceName, camposPK);
				r = new ExecutionRecord(instanceName, ple, this);
				records.put(r.getKey(), r);
			} catch (FinderException e) {}
			return r;
		}

		/**
		 * Called after each save to recompute the key; e.g. a record created from novaLinha moves
		 * from TRANSIENTRECORD_7 to the entity name plus its primary key. A delegated record keeps
		 * ple null, so each save gives it a new transient number and it is re-put under that.
		 */
		public void updateRecord(ExecutionRecord r) {
			String oldKey = r.getKey();
			r.defineKey();
			if(!oldKey.equals(r.getKey())) {
				records.remove(oldKey);
				records.put(r.getKey(), r);
			}
			
		}

		@Override
		public String getLista(String query, Object params) throws Exception {
			StringBuffer dados = new StringBuffer();
			NativeSql nativeSql = null;
			ResultSet rs = null;
			try {
				nativeSql = new NativeSql(jdbc);
				query = query.replaceAll(":\\w+", "?");
				Collection paramsList = null;
				if(params != null) {
					Object[] parameters = null;
					if(params instanceof NativeArray) {
						parameters = ((NativeArray)params).toArray();
					} else if(params instanceof Object[]) {
						parameters = (Object[]) params;
					}
					if(parameters != null) {
						for(int i = 0; i < parameters.length; i++) {
							nativeSql.addParameter(parameters[i]);
						}
					} else {
						if(params instanceof Collection) {
							paramsList = (Collection) params;
						} else {
							paramsList = Arrays.asList(params);
						}
					}
					
				}
				if(paramsList != null) {
					rs = nativeSql.executeQuery(query, paramsList);
				} else {
					rs = nativeSql.executeQuery(query);
				}

		 		while (rs.next()) {
		 			String coluna = StringUtils.getEmptyAsNull(rs.getString("COLUNA"));
		 			if(coluna != null) {
		 				if(dados.length()>0) {
		 					dados.append(",");
		 				}
						TipoUsuario tipo = null;
						try {
							tipo = TipoUsuario.fromString(rs.getString("TIPO"));
						} catch(Exception e) {
							// A TIPO that fromString cannot read counts as a user, so it is
							// emitted with "U".
							tipo = TipoUsuario.USUARIO;
						}
						switch (tipo) {
						case EQUIPE:
							dados.append("E");
							break;
						case GRUPO:
							dados.append("G");
							break;
						default:
							dados.append("U");
							break;
						}
						dados.append("=").append(coluna);
		 			}
		 		}
			} finally {
				NativeSql.releaseResources(nativeSql);
				JdbcUtils.closeResultSet(rs);
			}
			return dados.toString();
		}
	}
	
	/**
	 * One row handed to task code. It holds a DynamicVO with the current values and, once stored
	 * or loaded, the persistent entity (ple). When the delegation fields are set, save, setCampo
	 * and getCampo go to that other Registro instead of this one's vo.
	 */
	private static class ExecutionRecord implements Registro {
		/**
		 * This counter is shared by all contexts and atomic, so no thread gets a key twice. It only
		 * has to make transient keys differ inside one records map.
		 */
		private static final AtomicLong counter = new AtomicLong();
		private String entity;
		private EntityFacade entityFacade;
		private DynamicVO vo;
		private PersistentLocalEntity ple;
		private ProgrammableTaskCtx ctx;
		private EntityDAO dao;
		private String key;
		private Collection<String> dirtyFields;
		private Registro saveDelegation;
		private Registro setCampoDelegation;
		private Registro getCampoDelegation;
		
		/**
		 * Starts from the default value object set up by the other constructor, then replaces it
		 * with the loaded entity's values.
		 */
		public ExecutionRecord(String entityName, PersistentLocalEntity ple, ProgrammableTaskCtx ctx) throws Exception {
			this(entityName, ctx);
			this.vo = (DynamicVO)ple.getValueObject();
			this.ple = ple;
		}
		
		/**
		 * The key is computed lazily on first use and again by updateRecord after every save.
		 */
		private String getKey() {
			if(key == null) {
				defineKey();
			}
			return key;
		}
		
		private void defineKey() {
			if(ple == null) {
				key = "TRANSIENTRECORD_"+counter.getAndIncrement();
			} else {
				// A stored row is keyed by the DAO's entity name plus its primary key text, so
				// loading the same row twice yields the same key.
				key = dao.getEntityName() + ple.getPrimaryKey().toString();
			}
		}

		public ExecutionRecord(String entityName, ProgrammableTaskCtx ctx) throws Exception {
			dirtyFields = new ArrayList<String>();
			this.entity = entityName;
			this.ctx = ctx;
			entityFacade = ctx.entityFacade;
			// New rows start from the entity's default value object, so fields the task never sets
			// keep those defaults.
			vo = (DynamicVO)entityFacade.getDefaultValueObjectInstance(entity);
			dao = entityFacade.getDAOInstance(entity);
		}
		
		/**
		 * Collects the key fields in declaration order and returns null as soon as one is unset.
		 * For example a key (A, B) with B still null gives null, and save then creates the row
		 * without a lookup.
		 */
		private Object[] getPk() {
			Collection<Object> pk = new ArrayList<Object>();
			boolean complete = true;
			for(EntityKeyMember field : dao.getEntity().getEntityKey().getMembers()) {
				Object value = vo.getProperty(field.getFieldName());
				if(value == null) {
					complete = false;
					break;
				}
				pk.add(value);
			}
			return complete ? pk.toArray() : null;
		}
		
		@Override
		public void save() {
			try {
				if(saveDelegation != null) {
					saveDelegation.save();
				} else {
					// A transient record with a complete key is first looked up, so saving a row
					// that already exists updates it instead of creating a duplicate.
					if(ple == null) {
						Object[] pk = getPk();
						try {
							if(pk != null) {
								ple = entityFacade.findEntityByPrimaryKey(entity, pk);
							}
						} catch(FinderException e) {
							//Can't find, an exception was throwed so do nothing
						}
					}
					if(ple == null) {
						ple = entityFacade.createEntity(entity, vo);
					} else {
						ple.setValueObject(vo);
					}
					// Reloads vo from the entity after the write, so later getCampo calls and
					// getPk see what the entity now holds.
					vo = (DynamicVO)ple.getValueObject();
				}
				// Re-keys the record in the context map; for delegated records this also runs,
				// though ple stays null.
				ctx.updateRecord(this);
			} catch (Exception e) {
				StringBuffer msg = new StringBuffer();
				msg.append("Falha ao salvar \"").append(entity).append("\".");
				if(e.getMessage() != null) {
					msg.append("\n\n").append(e.getMessage());
				}
				// The message names the entity and appends the cause's text; initCause can be used
				// because the IllegalStateException(String) constructor leaves the cause unset.
				IllegalStateException illegalException = (IllegalStateException) SKError.registry(TSLevel.ERROR, "WKF_E00040", new IllegalStateException(msg.toString()));
				illegalException.initCause(e);
				throw illegalException;
			}
		}
		
		@Override
		public void remove() {
			try {
				// A transient or delegated record has no ple, so only its map entry is dropped and
				// nothing is deleted in the database.
				if(ple != null) {
					ple.remove();
				}
				ctx.removeRecord(this);
			} catch (Exception e) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "WKF_E00041", new IllegalStateException(e));
			}
		}
		
		/*
		 * Converte os valores vindos do script (números do rhino, datas) para os tipos da entidade
		 * */
		@Override
		public void setCampo(String nome, Object valor) throws Exception {
			// Numbers become BigDecimal: a Rhino 5.0 gives BigDecimal("5.0"), whose intValue 5
			// equals its double 5.0, so it is stored as BigDecimal(5); 2.5 stays
			// BigDecimal("2.5"). A Long 3000000000 overflows intValue to -1294967296, so the full
			// value is kept. Dates that are not Timestamps become Timestamps, other objects become
			// text, and text is typed by the DAO for that field. BigDecimal, Timestamp and null
			// pass through unchanged.
			if(setCampoDelegation != null) {
				setCampoDelegation.setCampo(nome, valor);
			} else {
				if(valor != null) {
					if(Number.class.isAssignableFrom(valor.getClass())) {
						if(!(valor instanceof BigDecimal)) {
							BigDecimal bd = new BigDecimal(valor.toString());
							if(bd.intValue() == bd.doubleValue()) {
								valor = new BigDecimal(bd.intValue());
							} else {
								valor = bd;
							}
						}
					} else if(Date.class.isAssignableFrom(valor.getClass())) {
						if(!(valor instanceof Timestamp)) {
							valor = new Timestamp(((Date) valor).getTime());
						}
					} else {
						valor = valor.toString();
					}
				}
				
				if(valor instanceof String) {
					valor = dao.getFieldTypedValue((String) valor, nome);
				}
				this.dirtyFields.add(nome);
				vo.setProperty(nome, valor);
			}
		}
		
		@Override
		public Object getCampo(String nome) {
			// Reads go to the delegate for shadow records, so a value set through the delegate is
			// read back from the same place.
			if(getCampoDelegation != null) {
				return getCampoDelegation.getCampo(nome);
			} else {
				return vo.getProperty(nome);
			}
		}
	}
}
