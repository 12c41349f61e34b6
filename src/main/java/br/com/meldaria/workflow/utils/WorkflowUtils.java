/*
 * Static helpers for workflow processes: converting between a process code and its engine key,
 * building entity names and JSON from ordered maps, rendering plain-text templates, and listing a
 * user's teams. They also grant and revoke menu access: aplicaAcessoInicializacao finds the
 * process's launcher resource IDs, reads who may start the process, and creates a permission per
 * user or group and resource through liberaAcesso. removeAcessoMenu deletes permissions by the
 * same resource IDs. The access methods use a JdbcWrapper from the caller and leave it open, while
 * getMinhasEquipes opens and closes its own session.
 */
package br.com.meldaria.workflow.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.processors.EnvironmentProcessor;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor;
import br.com.meldaria.modelcore.data.vo.PermissaoVO;
import br.com.meldaria.modelcore.menu.ConfiguracaoMenuUtil;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.workflow.programmabletask.WorkflowTextPlainUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Element;
import org.xml.sax.InputSource;

public class WorkflowUtils {

	public static String getProcessKeyByProcessId(BigDecimal codPrn) {
		// A code of 42 becomes "processo_42"; getProcesIdByProcessKey reverses this.
		return WorkflowConstants.WORKFLOW_PROCESS_PREFIX + codPrn.toString();
	}
	
	public static BigDecimal getProcesIdByProcessKey(String processKey) {
		StringBuffer processKeyBuffer = new StringBuffer();
		processKeyBuffer.append(processKey);
		// The prefix is stripped from a copy of the key and the rest parsed, so "processo_42"
		// gives 42; a non-numeric remainder makes the BigDecimal constructor throw
		// NumberFormatException.
		StringUtils.replaceString(WorkflowConstants.WORKFLOW_PROCESS_PREFIX, "", processKeyBuffer);
		
		return processKeyBuffer.toString() != null ? new BigDecimal(processKeyBuffer.toString()) : null;
	}

	public static String buildNomeEntityProcess(BigDecimal codPrn, BigDecimal versao) {
		// Code 42 and version 3 give "PROCESS_42_VERSION_3"; a null argument appears as the text
		// null.
		return "PROCESS_" + codPrn + "_VERSION_" + versao;
	}

	/**
	 * Retorna um JsonObject com os elementos do mapa num array sob a chave informada.
	 */
	public static JsonObject getJson(LinkedHashMap<String, Object> process, String type) {
		JsonObject retorno = new JsonObject();
		JsonArray retornoJsonArray = new JsonArray();
		// Each value is serialized with Gson and parsed back into a JsonObject in the map's
		// insertion order, and the keys are dropped; values a and b with type "tasks" give
		// {"tasks":[a,b]}.
		for (String key : process.keySet()) {
			retornoJsonArray.add(JsonUtils.convertStringToJsonObject(new Gson().toJson(process.get(key))));
		}
		retorno.add(type, retornoJsonArray);
		return JsonUtils.convertStringToJsonObject(new Gson().toJson(retorno));
	}

	/**
	 * Retorna um JsonArray com todos os elementos do mapa.
	 */
	public static JsonArray getTaskJson(LinkedHashMap<String, Object> tasks) {
		JsonArray retornoJsonArray = new JsonArray();
		// Like getJson without the wrapping object; an empty map gives an empty array.
		for (String key : tasks.keySet()) {
			retornoJsonArray.add(JsonUtils.convertStringToJsonObject(new Gson().toJson(tasks.get(key))));
		}
		return retornoJsonArray;
	}

	
	public static String textPlainProcessor(String texto, Map<String, Object> fieldsToReplace, WorkflowTextPlainUtils  textPlainUtils) throws Exception {
		EnvironmentProcessor environment = new EnvironmentProcessor();
		// The environment is limited to known functions and receives StringUtils's static methods
		// and textPlainUtils's methods as the callable set.
		environment.setUseOnlyKnowedFunctions(true);
		environment.addStaticFunctions(StringUtils.class);
		environment.addInstanceFunctions(textPlainUtils);

		// Variables are added only when a map is given, so a null map renders with functions
		// alone.
		if (fieldsToReplace != null)
			environment.putVariables(fieldsToReplace);

		// A fixed header line is put before the text before it is parsed and run; the rendered
		// document is returned.
		return TextPlainProcessor.newInstance(new InputSource(new StringReader(" *** SIADE *** \n" + StringUtils.getNullAsEmpty(texto)))).run(environment).getDocument();
	}
	
	/**
	 * Retorna os códigos das equipes as quais o usuário pertence
	 */
	public static Collection<BigDecimal> getMinhasEquipes(BigDecimal codUsuario, EntityFacade entityFacade) throws Exception {
		Collection<BigDecimal> equipes = new ArrayList<BigDecimal>();

		NativeSql query = null;
		JdbcWrapper jdbc = null;

		try {
			jdbc = entityFacade.getJdbcWrapper();
			query = new NativeSql(jdbc);
			// A team is returned only when the team and the membership are both active, the member
			// type and TIPOCOORD are U, and today falls between the start date and the optional
			// end date, compared by date only.
			query.appendSql("\tSELECT MEQ.NUEQUIPE ");
			query.appendSql("\tFROM ");
			query.appendSql("\t\tTCSMEQ MEQ ");
			query.appendSql("\tINNER JOIN TCSEQP EQP ON EQP.NUEQUIPE = MEQ.NUEQUIPE ");
			query.appendSql("\tWHERE ");
			query.appendSql("\t\tEQP.ATIVA = 'S'");
			query.appendSql("\t\tAND EQP.TIPOCOORD = 'U' ");
			query.appendSql("\t\tAND MEQ.ATIVO = 'S' ");
			query.appendSql("\t\tAND MEQ.CODMEMBRO = :CODUSU ");
			query.appendSql("\t\tAND MEQ.TIPOMEMBRO = 'U' ");
			query.appendSql(" \t\tAND onlydate(MEQ.INICIOPARTICIPA) <= dbdate() ");
			query.appendSql(" \t\tAND (MEQ.FINALPARTICIPA IS NULL OR onlydate(MEQ.FINALPARTICIPA) >= dbdate()) ");

			query.setNamedParameter("CODUSU", codUsuario);

			// There is no DISTINCT, so a team appears once per matching membership row.
			ResultSet rs = query.executeQuery();
			while (rs.next()) {
				equipes.add(rs.getBigDecimal("NUEQUIPE"));
			}
		} finally {
			// Runs even if the query fails, releasing the statement before the session opened
			// above.
			NativeSql.releaseResources(query);
			JdbcWrapper.closeSession(jdbc);
		}

		return equipes;
	}


	private static String[] getResourceIdsByCodPrn(JdbcWrapper jdbc, BigDecimal codPrn) throws Exception {		
		// Launchers of kind "IP" for this process code; each RESOURCEID fills the array in list
		// order, and no launchers give an empty array.
		List<Map<String, Object>> menus = ConfiguracaoMenuUtil.getLancadores(codPrn.toString(), "IP", EntityFacadeFactory.getCoreFacade(), jdbc);
        
		String[] resourceIds = new String[menus.size()];
		
        for (int i = 0; i < menus.size(); i++) {
        	resourceIds[i] = (String) menus.get(i).get("RESOURCEID");
		}
        
        return resourceIds;
	}
	
	public static void aplicaAcessoInicializacao(JdbcWrapper jdbc, BigDecimal codPrn) throws Exception {
		aplicaAcessoInicializacao(jdbc, getResourceIdsByCodPrn(jdbc, codPrn), codPrn);
	}
	
	public static void aplicaAcessoInicializacao(JdbcWrapper jdbc, String resourceID, BigDecimal codPrn) throws Exception {
		aplicaAcessoInicializacao(jdbc, new String[]{resourceID}, codPrn);
	}
	
	public static void aplicaAcessoInicializacao(JdbcWrapper jdbc, String[] resourceIds, BigDecimal codPrn) throws Exception {
		EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
		NativeSql query = null;
		 
		
		try {
			// The caller's session is used and stays open; only the statement is released in the
			// finally block.
			query = new NativeSql(jdbc);
			query.appendSql(" SELECT ");
			query.appendSql("    TIPUSUGRU, ");
			query.appendSql("    CODUSU ");
			query.appendSql(" FROM ");
			query.appendSql("    TWFCPN ");
			query.appendSql(" WHERE ");
			// First branch: users and groups allowed to start the process. Second branch: teams
			// allowed to start it are expanded into their member users.
			query.appendSql("    PERMITEINICIAR = 'S' ");
			query.appendSql("    AND TIPUSUGRU <> 'E' ");
			query.appendSql("    AND CODPRN = :CODPRN ");
			// UNION drops duplicate rows, so a user listed both directly and through a team gets a
			// single row.
			query.appendSql(" UNION ");
			query.appendSql(" SELECT ");
			query.appendSql(" \t 'U' AS TIPUSUGRU, ");
			query.appendSql(" \t MEQ.CODMEMBRO AS CODUSU ");
			query.appendSql(" FROM ");
			query.appendSql("    TWFCPN CPN ");
			// An INNER JOIN, so a team with no members yields no row and no null user code.
			query.appendSql("    INNER JOIN TCSMEQ MEQ ON MEQ.NUEQUIPE = CPN.CODUSU ");
			query.appendSql(" WHERE ");
			query.appendSql("    CPN.TIPUSUGRU = 'E' ");
			query.appendSql("    AND CPN.PERMITEINICIAR = 'S' ");
			query.appendSql("    AND CODPRN = :CODPRN ");

			query.setNamedParameter("CODPRN", codPrn);

			ResultSet rs = query.executeQuery();

			while (rs.next()) {
				String tipo = rs.getString("TIPUSUGRU");
				BigDecimal codigo = rs.getBigDecimal("CODUSU");
				
				// Each row is applied to every resource: G rows grant the group with user zero,
				// and every other row, including team members returned as U, grants the user with
				// group zero.
				for (String resourceID : resourceIds) {
					if ("G".equals(tipo)) {
						liberaAcesso(coreFacade, BigDecimal.ZERO, codigo, resourceID);
					} else {
						liberaAcesso(coreFacade, codigo, BigDecimal.ZERO, resourceID);
					}
				}
			}

			rs.close();
		} finally {
			NativeSql.releaseResources(query);
		}
	}
	
	public static void removeAcessoMenu(BigDecimal codPrn, BigDecimal codigo, String tipoCompartilhamento, JdbcWrapper jdbc) throws Exception {
		EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();

		// Permissions are deleted per launcher resource, with criteria chosen by codigo and
		// tipoCompartilhamento.
		for (String resourceID : getResourceIdsByCodPrn(jdbc, codPrn)) {
			FinderWrapper finder = null;

			// A null codigo removes every permission on the resource, whoever holds it.
			if (codigo == null) {
				finder = new FinderWrapper("dd.Permissao", "this.idAcesso = ?", new Object[]{resourceID});
			} else if ("G".equals(tipoCompartilhamento)) {
				finder = new FinderWrapper("dd.Permissao", "this.codGrupo = ? AND this.idAcesso = ?", new Object[]{codigo, resourceID});
			} else if ("E".equals(tipoCompartilhamento)) {
				finder = new FinderWrapper("dd.Permissao", "this.codUsu in (SELECT CODMEMBRO FROM TCSMEQ WHERE NUEQUIPE = ?) AND this.idAcesso = ?", new Object[]{codigo, resourceID});
			} else {
				finder = new FinderWrapper("dd.Permissao", "this.codUsu = ? AND this.idAcesso = ?", new Object[]{codigo, resourceID});
			}

			coreFacade.removeByCriteria(finder);
		}
	}
	

	private static void liberaAcesso(EntityFacade coreFacade, BigDecimal codUsu, BigDecimal codGrupo, String resourceID) throws Exception {

		try {
			// The key is resource, user and group, so an existing row is left unchanged and
			// repeated grants create nothing; only FinderException leads to creation, and other
			// failures propagate.
			coreFacade.findEntityByPrimaryKey("dd.Permissao", new Object[]{resourceID, codUsu, codGrupo});
		} catch (FinderException excep) {

			PermissaoVO permissaoVO = (PermissaoVO) coreFacade.getDefaultValueObjectInstance("dd.Permissao");
			permissaoVO.setCodGrupo(codGrupo);
			permissaoVO.setCodUsu(codUsu);
			permissaoVO.setIdAcesso(resourceID);
			permissaoVO.setAcesso(ConfiguracaoMenuUtil.ACESSO_TOTAL_SEM_REPASSE);

			coreFacade.createEntity("dd.Permissao", permissaoVO);
		}
	}
	
	public static BigDecimal getCodUsuarioLogado() {
		AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
		// When no authentication info is current, zero is returned rather than null.
		if (authInfo != null) return authInfo.getUserID();

		return BigDecimal.ZERO;
	}
	
	/**
	 * Retorna o Nome fisico da Tabela da Entidade informada
	 */
	public static String getNomeTabela(EntityFacade entityFacade, String nomeInstancia) throws Exception {
		EntityDAO dao = DataDictionaryUtils.getDao(nomeInstancia, entityFacade);
		// Looks up the entity's DAO, takes its main object and returns that object's physical
		// table name.
		return dao.getEntity().getEntityObject(dao.getEntity().getMainObject()).getTable(); 

	}
	
	/**
	 * Método recursivo responsável por navegar em todos os elementos do XML e remover os que forem do tipo declarado
	 * 
	 * @param ele Elemento a ser seguido
	 * @param type Tipo de tag a ser removida
	 */
	public static void removeTagForType(Element ele, String type) {
		// Children are removed through the iterator so the list can change while it is walked; a
		// removed child's subtree is not visited, other children are searched recursively, and ele
		// itself is never removed.
		Iterator ite = ele.getChildren().iterator();
		
		while (ite.hasNext()) {
			Element child = (Element) ite.next();
			
			if (StringUtils.getNullAsEmpty(type).equals(child.getName())) {
				ite.remove();
				continue;
			}
			
			removeTagForType(child, type);
		}
	}
	
}
