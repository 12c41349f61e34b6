/*
 * Exposes the workflow's business-process services over ServiceContext: listing, creating,
 * renaming and deleting the current user's process groups as a tree, importing an uploaded BPMN
 * XML into process metadata, rebuilding one process from edited XML, publishing and unpublishing a
 * process version, and returning the modeler tutorial. Each service method that touches data opens
 * a JapeSession, plus a JDBC session where it queries or calls WorkflowUtils, and closes them in
 * finally. Input comes from the JSON body's "param" object and results go out through
 * setJsonResponse. Several methods route failures through throwExceptionRollingBack, which depends
 * on the SessionContext stored by setSessionContext.
 */
package br.com.meldaria.workflow.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.workflow.model.bpmn.BpmnModel;
import br.com.meldaria.workflow.model.bpmn.BpmnModelCamunda;
import br.com.meldaria.workflow.model.bpmn.ProcessoNegocio;
import br.com.meldaria.workflow.model.helper.ModelerTutorialHelper;
import br.com.meldaria.workflow.model.helper.ProcessoNegocioHelper;
import br.com.meldaria.workflow.utils.WorkflowUtils;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.XMLUtils;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.fileupload.FileItem;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Classe de servi√ßos de processo de negocio
 *
 */
public class ProcessoNegocioSPBean extends BaseSPBean implements SessionBean {
	private static final long serialVersionUID = 1L;

	/**
	 * Returns the current user's process groups as one JSON tree under a synthetic root, linking
	 * each group to its parent by GRUPOPAI.
	 */
	public void getGrupoProcesso(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			NativeSql query = new NativeSql(jdbc);

			query.appendSql(" SELECT * ");
			query.appendSql(" FROM TWFGRU ");
			query.appendSql(" WHERE ");
			query.appendSql("     CODUSU = :CODUSU ");

			// Only the logged-in user's groups are loaded, so a parent owned by someone else is
			// never found in the map below.
			query.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

			// The root is never stored; its data 0 stands for "no group" and it only serves as the
			// top of the JSON.
			GrupoProcesso gruposRaiz = new GrupoProcesso();
			gruposRaiz.data = BigDecimal.ZERO;
			gruposRaiz.codGrupoPai = BigDecimal.ZERO;
			gruposRaiz.label = "<SEM GRUPO>";

			// Keyed by NUGRUPO so each group finds its parent with one lookup; sibling order
			// follows HashMap iteration, not the query's row order.
			Map<BigDecimal, GrupoProcesso> grupos = new HashMap<>();

			ResultSet rs = query.executeQuery();
			while (rs.next()) {
				GrupoProcesso grupo = new GrupoProcesso();
				grupo.data = rs.getBigDecimal("NUGRUPO");
				grupo.label = rs.getString("DESCRICAO");
				grupo.codGrupoPai = rs.getBigDecimal("GRUPOPAI");
				grupos.put(grupo.data, grupo);
			}
			rs.close();
			NativeSql.releaseResources(query);

			// Atualiza os filhos de cada grupo
			for (GrupoProcesso g : grupos.values()) {
				// A null GRUPOPAI counts as zero, so it lands under the root.
				BigDecimal codGrupoPai = BigDecimalUtil.getValueOrZero(g.codGrupoPai);

				if (codGrupoPai.compareTo(BigDecimal.ZERO) == 0) {
					gruposRaiz.addChild(g);
					continue;
				}

				// Example: rows (1, parent null), (2, parent 1) and (3, parent 9, not loaded) give
				// root children 1 and 3, with 2 under 1; an unknown parent never drops a group.
				GrupoProcesso grupoPai = grupos.get(codGrupoPai);

				if (grupoPai == null) {
					gruposRaiz.addChild(g);
					continue;
				}

				grupoPai.addChild(g);
			}

			// Gson writes the fields data, codGrupoPai, label and children, omitting null fields
			// by default, so leaf groups carry no children key.
			ctx.setJsonResponse(new Gson().toJsonTree(gruposRaiz).getAsJsonObject());
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Dispatches on "operation": "delete" and "edit" act on nuGrupo, and any other value,
	 * including a missing one, creates a new group.
	 */
	public void saveGrupoProcesso(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject param = ctx.getJsonRequestBody().getAsJsonObject("param");
			String operation = JsonUtils.getString(param, "operation");
			String newLabel = JsonUtils.getString(param, "newLabel");
			BigDecimal nuGrupo = JsonUtils.getBigDecimal(param, "nuGrupo");
			BigDecimal nuGrupoPai = JsonUtils.getBigDecimal(param, "nuGrupoPai");
			
			if ("delete".equals(operation)) {
				// Removes every GrupoProcesso row matching this NUGRUPO.
				dwfEntityFacade.removeByCriteria(new FinderWrapper("GrupoProcesso", "this.NUGRUPO = ?", new Object[] { nuGrupo }));
			} else if ("edit".equals(operation)) {
				// Edit changes only DESCRICAO; nuGrupoPai is ignored, so a group cannot be moved
				// here.
				PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("GrupoProcesso", new Object[] { nuGrupo });
				
				DynamicVO grupoProcessoVO = (DynamicVO) persistent.getValueObject();
				
				grupoProcessoVO.setProperty("DESCRICAO", newLabel);
				
				// Writing the modified value object back to the entity is what saves the new
				// label.
				persistent.setValueObject(grupoProcessoVO);
			} else {
				// Starts from the entity's default values, then sets the parent and description.
				DynamicVO grupoProcessoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("GrupoProcesso");

				grupoProcessoVO.setProperty("GRUPOPAI", nuGrupoPai);
				grupoProcessoVO.setProperty("DESCRICAO", newLabel);

				PersistentLocalEntity persistent = dwfEntityFacade.createEntity("GrupoProcesso", grupoProcessoVO);
				// NUGRUPO is read back from the created entity rather than from the request.
				grupoProcessoVO = (DynamicVO) persistent.getValueObject();

				GrupoProcesso grupo = new GrupoProcesso();
				grupo.data = grupoProcessoVO.asBigDecimal("NUGRUPO");
				grupo.label = grupoProcessoVO.asString("DESCRICAO");

				// Only creation sends a body; delete and edit return with no JSON response set.
				ctx.setJsonResponse(new Gson().toJsonTree(grupo).getAsJsonObject());
			}

		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Parses a BPMN file that was uploaded earlier and returns its processes as JSON for the
	 * modeler.
	 */
	public void importXml(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			JsonObject param = ctx.getJsonRequestBody().getAsJsonObject("param");
			String chaveSessao = JsonUtils.getString(param, "chave");

			// The upload is looked up in the parent MGE session under the key the client sends as
			// "chave".
			FileItem file = (FileItem) MGESession.getSessaoPai(ctx.getHttpRequest().getSession()).getAttribute(chaveSessao);

			if (file == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "WKF_E00012", new Exception(getI18n("errorFileNotFound")));
			}
			if (!(file instanceof FileItem)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "WKF_E00013", new Exception(getI18n("errorFileNotFileItem")));
			}

			// Leitor usado apenas para descobrir o encoding declarado no XML
			XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
			// External entities are disabled so this first pass only reads the XML declaration.
			xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			InputStream in = file.getInputStream();
			String encoding;
			try {
				XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(in);
				// StAX returns null when the declaration names no encoding, which the UTF-8
				// fallback below covers.
				encoding = xmlStreamReader.getCharacterEncodingScheme();
				xmlStreamReader.close();
			} finally {
				in.close();
			}
			if (encoding == null) {
				encoding = "UTF-8";
			}

			BpmnModel bpmnModel = new BpmnModelCamunda();

			JsonArray processos = new JsonArray();
			try {
				// The bytes are decoded with the declared encoding so non-ASCII names survive the
				// second parse.
				String xmlBpmn = file.getString(encoding);
				Reader bin = null;

				try {
					bin = new StringReader(xmlBpmn);
					SAXBuilder saxBuilder = new SAXBuilder();
					// JDOM parsing also refuses external general and parameter entities.
					saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
					saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					Document doc = saxBuilder.build(bin);
					// Detaching the root lets it be serialized back to a standalone XML string.
					Element element = (Element) doc.getRootElement().detach();

					// userCandidate and formExtension tags are stripped before the metadata is
					// extracted.
					WorkflowUtils.removeTagForType(element, "userCandidate");
					WorkflowUtils.removeTagForType(element, "formExtension");

					xmlBpmn = XMLUtils.elementToString(element);
				} finally {
					if (bin != null) {
						bin.close();
					}	
				}
				Collection<ProcessoNegocio> processoNegocioCollection = bpmnModel.getProcessesMetadata(xmlBpmn, null, null);

				

				for (ProcessoNegocio processoNegocio : processoNegocioCollection) {
					JsonObject processo = new JsonObject();
					processo.addProperty("codPrn", processoNegocio.getCodPrn());
					processo.addProperty("idElemento", processoNegocio.getIdElemento());
					processo.addProperty("name", processoNegocio.getNome());
					processo.addProperty("xmlBpmn", processoNegocio.getXmlBpmn());

					processos.add(processo);
				}
			} catch (Exception e) {
				// Any failure in parsing or extraction yields a single entry holding only the raw
				// XML, with no codPrn, idElemento or name.
				JsonObject processo = new JsonObject();
				processo.addProperty("xmlBpmn", file.getString(encoding));

				processos.add(processo);
			}

			JsonObject result = new JsonObject();
			result.add("processos", processos);

			ctx.setJsonResponse(result);
		} catch (Exception e) {
			// Errors from the session lookup or the encoding pass end here and roll the
			// transaction back.
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Atualiza XMLBPMN de um processo especifico
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void updateXmlBpmnProcess(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			JsonObject param = ctx.getJsonRequestBody().getAsJsonObject("param");
			String xmlBpmn = JsonUtils.getString(param, "xmlBpmn");
			String idProcess = JsonUtils.getString(param, "idProcess");
			BpmnModel bpmnModel = new BpmnModelCamunda();

			JsonObject processo = new JsonObject();

			// Builds only the process whose id is idProcess from the edited XML.
			ProcessoNegocio processoNegocio = bpmnModel.buildUnicoProcessoNegocio(xmlBpmn, idProcess);

			// When no such process is found, "processo" is sent as an empty object rather than
			// null.
			if (processoNegocio != null) {
				processo.addProperty("codPrn", processoNegocio.getCodPrn());
				processo.addProperty("idElemento", processoNegocio.getIdElemento());
				processo.addProperty("name", processoNegocio.getNome());
				processo.addProperty("xmlBpmn", processoNegocio.getXmlBpmn());
			}

			JsonObject result = new JsonObject();
			result.add("processo", processo);

			ctx.setJsonResponse(result);
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void publishProcess(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			JsonObject param = ctx.getJsonRequestBody().getAsJsonObject("param");

			// Missing codPrn or versao become zero.
			BigDecimal codPrn = JsonUtils.getBigDecimalOrZero(param, "codPrn");
			BigDecimal versao = JsonUtils.getBigDecimalOrZero(param, "versao");

			// A non-null result holds the publication errors.
			JsonObject errosJs = new ProcessoNegocioHelper().publishProcess(codPrn, versao);

			// Access setup runs before the error check, whether or not errors came back.
			WorkflowUtils.aplicaAcessoInicializacao(jdbc, codPrn);

			if (errosJs != null) {
				ctx.setJsonResponse(errosJs);
				// Marks rollback instead of throwing, so the client still receives the error JSON
				// as a normal response.
				context.setRollbackOnly();
			}
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Despublica processos de negocio
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void unpublishProcess(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			JsonObject body = ctx.getJsonRequestBody();
			JsonObject param = body.getAsJsonObject("param");
			BigDecimal codPrn = JsonUtils.getBigDecimalOrZero(param, "codPrn");
			BigDecimal versao = JsonUtils.getBigDecimalOrZero(param, "versao");

			// When txProperties is absent, both session flags are set to false.
			JsonObject txProperties = body.getAsJsonObject("txProperties");
			JapeSession.putProperty("NOVA_VERSAO_PROCESSO_NEGOCIO", txProperties != null && JsonUtils.getBoolean(txProperties, "NOVA_VERSAO_PROCESSO_NEGOCIO"));
			JapeSession.putProperty("DESPUBLICAR_VERSAO_PROCESSO_NEGOCIO", txProperties != null && JsonUtils.getBoolean(txProperties, "DESPUBLICAR_VERSAO_PROCESSO_NEGOCIO"));

			ProcessoNegocioHelper processoNegocioHelper = new ProcessoNegocioHelper();
			processoNegocioHelper.unpublishProcess(codPrn, versao);
			// Menu access for this codPrn is removed with the other two filters left null.
			WorkflowUtils.removeAcessoMenu(codPrn, null, null, jdbc);

			JsonObject processReturn = new JsonObject();
			processReturn.addProperty("status", true);
			ctx.setJsonResponse(processReturn);
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Retorna o Help (tutorial) dos Processos de Negocios
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public void getTutorial(ServiceContext ctx) throws Exception {

		// Needs no session because it only returns the helper's static tutorial content.
		JsonObject ret = new JsonObject();

		ret.add("helpInformation", ModelerTutorialHelper.modelerTutorial);

		ctx.setJsonResponse(ret);
	}

	/**
	 * Looks up a server-side message key in the bundle bound to this class.
	 */
	private String getI18n(String error) {
		return I18nServerSideBundle.getString(error, ProcessoNegocioSPBean.class);
	}

	/**
	 * Node of the group tree: data holds NUGRUPO, and children is created only on first addChild.
	 */
	private static class GrupoProcesso {
		BigDecimal data;
		BigDecimal codGrupoPai;
		String label;
		Collection<GrupoProcesso> children;

		public void addChild(GrupoProcesso g) {
			if (children == null) {
				children = new ArrayList<>();
			}
			children.add(g);
		}
	}

	/**
	 * Rollback is marked before the rethrow, since throwMe does not return.
	 */
	public void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

	/**
	 * Keeps the container's context, which throwExceptionRollingBack and publishProcess use to
	 * mark rollback.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
}
