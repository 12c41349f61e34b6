/*
 * Turns a business process's BPMN XML into relational workflow metadata and manages its
 * publication on the process engine. publishProcess loads the stored XML, rewrites and normalizes
 * it, and saves elements, properties, variables and forms through persistirMetadadosTWF. It then
 * validates the XML. On errors it deletes that metadata again with removeElementosTWF and returns
 * the errors as JSON; otherwise it deploys the XML and marks the process row active. getVariables
 * and getFormularios read the saved metadata back, and the entityFacade field is the shared entry
 * point for almost every read, insert and delete.
 */
package br.com.meldaria.workflow.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.ShadowTableUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.workflow.model.bpmn.BpmnModel;
import br.com.meldaria.workflow.model.bpmn.BpmnModelCamunda;
import br.com.meldaria.workflow.model.bpmn.DefaultBpmnModel;
import br.com.meldaria.workflow.model.bpmn.Elemento;
import br.com.meldaria.workflow.model.bpmn.FormularioProcessoNegocio;
import br.com.meldaria.workflow.model.bpmn.ProcessoNegocio;
import br.com.meldaria.workflow.model.bpmn.UsuarioCandidato;
import br.com.meldaria.workflow.model.bpmn.Variavel;
import br.com.meldaria.workflow.model.engine.DefaultProcessEngineService;
import br.com.meldaria.workflow.model.engine.ProcessEngineServices;
import br.com.meldaria.workflow.model.engine.validator.ValidationError;
import br.com.meldaria.workflow.utils.TipoCampo;
import br.com.meldaria.workflow.utils.WorkflowUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProcessoNegocioHelper {

	/**
	 * Facade used for all entity lookups, inserts and criteria deletes in this class; only
	 * preparaVariaveis switches to the core facade, and only to create additional instances.
	 */
	private EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

	/**
	 * Parses the XML into a process tree and saves the process itself, then each of its elements,
	 * all on one JDBC wrapper that is closed in the finally block even on failure. When
	 * getProcessMetadata returns null nothing is written. Any exception is rethrown as a localized
	 * MGEModelException that carries the cause's message.
	 */
	public void persistirMetadadosTWF(BigDecimal codPrn, BigDecimal versao, String xmlBpmn) throws MGEModelException {
		JdbcWrapper jdbc = null;
		try {
			jdbc = entityFacade.getJdbcWrapper();
			ProcessoNegocio processo = DefaultBpmnModel.getInstance().getProcessMetadata(xmlBpmn, codPrn, versao);
			if (processo != null) {
				// The process node is stored as an ElementoProcesso row of its own, ahead of its
				// child elements.
				salvarElemento(processo, jdbc);
				for (Elemento element : processo.getElementos())
					salvarElemento(element, jdbc);
			}
		} catch (Exception e) {
			throw MGEModelException.prettyMsg(i18n("erroAoPersistirMetaProcesso", e.getMessage()), e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Inserts one ElementoProcesso row and then its children. The order is required because
	 * properties, variables and forms all need the NUELE key, which exists only after createEntity
	 * returns.
	 */
	private void salvarElemento(Elemento element, JdbcWrapper jdbc) throws Exception {
		DynamicVO eleProcessVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ElementoProcesso");
		String tipo = element.getTipo();
		eleProcessVO.setProperty("CODPRN", element.getCodPrn());
		eleProcessVO.setProperty("VERSAO", element.getVersao());
		eleProcessVO.setProperty("IDELEMENTO", element.getIdElemento());
		eleProcessVO.setProperty("TIPO", tipo);
		eleProcessVO.setProperty("NOME", element.getNome());
		// A null documentation is stored as an empty character array rather than causing
		// toCharArray to fail.
		eleProcessVO.setProperty("DOCUMENTACAO", StringUtils.getNullAsEmpty(element.getDocumentacao()).toCharArray());
		// Candidate expression and expression language are stored only for elements of type "T".
		if ("T".equals(tipo)) {
			eleProcessVO.setProperty("EXPRESSCANDITADE", element.getExpressaoCanditado());
			eleProcessVO.setProperty("EXPRESSLANGUAGE", element.getLanguageExpressao());
		}
		PersistentLocalEntity persistent = entityFacade.createEntity("ElementoProcesso", eleProcessVO);
		// The generated NUELE is read from the value object of the created entity, not from the
		// one that was built.
		eleProcessVO = (DynamicVO) persistent.getValueObject();
		BigDecimal nuEle = eleProcessVO.asBigDecimal("NUELE");
		Map<String, String> propriedades = element.getPropriedades();
		if (propriedades != null)
			for (String name : propriedades.keySet())
				salvarPropriedades(nuEle, name, propriedades.get(name));
		Collection<Variavel> variaveis = element.getVariaveis();
		if (variaveis != null) {
			// For "T" elements, search variables get their instance names resolved or reassigned
			// before they are saved, so the stored properties already hold the final
			// nomeInstancia.
			if ("T".equals(tipo))
				preparaVariaveis(variaveis, jdbc);
			for (Variavel variavel : variaveis) {
				variavel.setNuEle(nuEle);
				salvarVariavel(variavel);
			}
		}
		Collection<FormularioProcessoNegocio> formularios = element.getFormularios();
		if (formularios != null) {
			// DESCRICAO metadata is read once per element and passed down the form recursion so
			// each description can be cut to the column size.
			FieldMetadata fieldMtddDescricao = DataDictionaryUtils.getFieldMetadata("FormularioProcessoNegocio", "DESCRICAO");
			for (FormularioProcessoNegocio formularioFormatado : formularios) {
				formularioFormatado.setNuEle(nuEle);
				salvarFormularioFormatado(formularioFormatado, jdbc, fieldMtddDescricao);
			}
		}
	}

	/**
	 * Groups search-type variables by nomeInstancia. In a group of two or more, the first variable
	 * keeps the group's instance, and each later one gets an additional instance that no group
	 * uses as its key. If none is left, a new one is created with the "_FLOW" suffix. Example:
	 * three variables share instance X, and X has one free additional instance. The second
	 * variable takes it, and the third triggers createInstanciaAD with qtd 1, after which qtd
	 * becomes 2.
	 */
	private void preparaVariaveis(Collection<Variavel> variaveis, JdbcWrapper jdbc) throws Exception {
		Map<String, List<Variavel>> variaveisPesquisaMap = new HashMap<>();
		for (Variavel variavel : variaveis) {
			if (TipoCampo.PESQUISA.getType().equals(variavel.getTipo())) {
				String nomeInstancia = variavel.getPropriedade("nomeInstancia");
				String searchIdentity = StringUtils.getEmptyAsNull(variavel.getPropriedade("searchIdentity"));
				// The name is looked up only when it is absent and a searchIdentity exists. If
				// both are empty, the variable is grouped under a null key, which HashMap accepts.
				if (nomeInstancia == null && searchIdentity != null) {
					nomeInstancia = getNomeInstancia(searchIdentity, jdbc);
					variavel.addPropriedades("nomeInstancia", nomeInstancia);
				}
				List<Variavel> variaveisPesquisa = variaveisPesquisaMap.get(nomeInstancia);
				if (variaveisPesquisa == null)
					variaveisPesquisa = new ArrayList<>();
				variaveisPesquisa.add(variavel);
				// The put matters only for a newly created list; for an existing one it stores the
				// same reference again.
				variaveisPesquisaMap.put(nomeInstancia, variaveisPesquisa);
			}
		}
		if (!variaveisPesquisaMap.isEmpty()) {
			EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
			for (String nomeInstanciaGrupo : variaveisPesquisaMap.keySet()) {
				List<Variavel> variaveisList = variaveisPesquisaMap.get(nomeInstanciaGrupo);
				// Groups with a single variable keep their instance unchanged.
				if (variaveisList != null && variaveisList.size() > 1) {
					Collection<String> instanciasAdicionais = getInstaciaAdicionais(nomeInstanciaGrupo, jdbc);
					int qtd = instanciasAdicionais.size();
					Iterator<String> iterator = instanciasAdicionais.iterator();
					// Counting starts at 1 so the first variable of the group keeps the original
					// instance.
					for (int i = 1; i < variaveisList.size(); i++) {
						Variavel variavel = variaveisList.get(i);
						String nomeInstancia = null;
						// The iterator spans the whole group loop, so each existing additional
						// instance is handed out at most once. Names that are keys of other groups
						// are skipped because those instances are already taken.
						while (iterator.hasNext()) {
							String name = iterator.next();
							if (!variaveisPesquisaMap.containsKey(name)) {
								nomeInstancia = name;
								iterator.remove();
								break;
							}
						}
						// No unused additional instance remains for this variable, so a new one is
						// created.
						if (nomeInstancia == null)
							try {
								InstanciaVO newInstanciaVO = DataDictionaryUtils.createInstanciaAD(
										coreFacade, getInstacia(nomeInstanciaGrupo, jdbc), qtd, "_FLOW");
								nomeInstancia = newInstanciaVO.getNome();
								qtd++;
							} catch (Exception e) {
								throw MGEModelException.prettyMsg("Erro ao criar entidade adicional", e);
							}
						variavel.addPropriedades("nomeInstancia", nomeInstancia);
					}
				}
			}
		}
	}

	/**
	 * Returns the names of TDDINS rows flagged ADICIONAL = 'S', matching the _FLOW pattern and
	 * whose parent is the instance with the given name. Returns an empty collection when there are
	 * none.
	 */
	private Collection<String> getInstaciaAdicionais(String nomeInstacia, JdbcWrapper jdbc) throws Exception {
		Collection<String> instanciasAdicionais = new ArrayList<>();
		NativeSql query = null;
		try {
			query = new NativeSql(jdbc);
			query.appendSql(" SELECT ");
			query.appendSql(" \tNOMEINSTANCIA ");
			query.appendSql(" FROM ");
			query.appendSql(" \tTDDINS ");
			query.appendSql(" WHERE ");
			query.appendSql(" \tADICIONAL = 'S' ");
			query.appendSql(" \tAND NOMEINSTANCIA LIKE '%_FLOW%' ");
			query.appendSql(" \tAND NUINSTANCIAPAI =  ");
			query.appendSql(" \t\t\t\t( SELECT ");
			query.appendSql(" \t\t\t\t\tNUINSTANCIA ");
			query.appendSql(" \t\t\t\tFROM ");
			query.appendSql(" \t\t\t\t\tTDDINS ");
			query.appendSql(" \t\t\t\tWHERE ");
			// The = comparison needs this subquery to give at most one row. When no instance has
			// that name, it yields null and the outer query returns nothing.
			query.appendSql(" \t\t\t\t\tNOMEINSTANCIA = :NOMEINSTANCIA) ");
			query.setNamedParameter("NOMEINSTANCIA", nomeInstacia);
			ResultSet rs = query.executeQuery();
			while (rs.next())
				instanciasAdicionais.add(rs.getString("NOMEINSTANCIA"));
		} finally {
			// Releasing in finally frees the query's resources whether the read succeeds or
			// throws.
			NativeSql.releaseResources(query);
		}
		return instanciasAdicionais;
	}

	/**
	 * Accepts either an instance number or a name, as getInstacia does. When nothing matches it
	 * throws the registered error WKF_E00054 instead of returning null.
	 */
	public String getNomeInstancia(String value, JdbcWrapper jdbc) throws Exception {
		InstanciaVO instanciaVO = getInstacia(value, jdbc);
		if (instanciaVO == null)
			throw (Exception) SKError.registry(TSLevel.ERROR, "WKF_E00054", new Exception(
					"Entidade com NUINSTANCIA [" + value + "] n\u00c3\u00a3o foi encontrada"));
		return instanciaVO.getNome();
	}

	/**
	 * Returns the first TDDINS row matching the value as an InstanciaVO proxy filled with table,
	 * number, description and name, or null when no row matches.
	 */
	private InstanciaVO getInstacia(String value, JdbcWrapper jdbc) throws Exception {
		InstanciaVO instanciaVO = null;
		NativeSql query = null;
		try {
			query = new NativeSql(jdbc);
			query.appendSql(" SELECT ");
			query.appendSql(" \t\tNOMETAB, ");
			query.appendSql(" \t\tNUINSTANCIA, ");
			query.appendSql(" \t\tDESCRINSTANCIA, ");
			query.appendSql(" \t\tNOMEINSTANCIA ");
			query.appendSql(" FROM ");
			query.appendSql(" \tTDDINS ");
			query.appendSql(" WHERE ");
			// A numeric value is looked up by NUINSTANCIA, anything else by NOMEINSTANCIA
			try {
				// new BigDecimal runs before anything is appended. For a non-numeric value (or
				// null, which raises NullPointerException) the catch branch appends the name
				// clause instead. Example: "42" filters NUINSTANCIA = 42, while any other text
				// filters by NOMEINSTANCIA.
				query.setNamedParameter("NUINSTANCIA", new BigDecimal(value));
				query.appendSql(" NUINSTANCIA =\t:NUINSTANCIA ");
			} catch (Exception e) {
				query.appendSql(" NOMEINSTANCIA = :NOMEINSTANCIA ");
				query.setNamedParameter("NOMEINSTANCIA", value);
			}
			ResultSet rs = query.executeQuery();
			// Only the first matching row is read.
			if (rs.next()) {
				instanciaVO = (InstanciaVO) ValueObjectManager.getSingleton().getValueObjectProxy(InstanciaVO.class);
				instanciaVO.setNomeTabela(rs.getString("NOMETAB"));
				instanciaVO.setNumero(rs.getBigDecimal("NUINSTANCIA"));
				instanciaVO.setDescricao(rs.getString("DESCRINSTANCIA"));
				instanciaVO.setNome(rs.getString("NOMEINSTANCIA"));
			}
		} finally {
			NativeSql.releaseResources(query);
		}
		return instanciaVO;
	}

	/**
	 * Saves one name/value pair as a PropriedadeElementoProcesso row under the given element key.
	 */
	private void salvarPropriedades(BigDecimal nuEle, String name, String valor) throws Exception {
		DynamicVO propElementoProcessoVO = (DynamicVO) entityFacade
				.getDefaultValueObjectInstance("PropriedadeElementoProcesso");
		propElementoProcessoVO.setProperty("NUELE", nuEle);
		propElementoProcessoVO.setProperty("NOME", name);
		propElementoProcessoVO.setProperty("VALOR", valor);
		entityFacade.createEntity("PropriedadeElementoProcesso", propElementoProcessoVO);
	}

	/**
	 * Inserts a VariavelProcesso row, reads its generated NUVAR from the created entity, and saves
	 * each property as a child row under that key. The variable's NUELE must already be set by the
	 * caller.
	 */
	private void salvarVariavel(Variavel variavel) throws Exception {
		DynamicVO variavelVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("VariavelProcesso");
		variavelVO.setProperty("NUELE", variavel.getNuEle());
		variavelVO.setProperty("NOME", variavel.getNome());
		variavelVO.setProperty("ESCOPO", variavel.getEscopo());
		variavelVO.setProperty("TIPO", variavel.getTipo());
		variavelVO.setProperty("DESCRICAO", variavel.getDescricao());
		variavelVO.setProperty("VALORPADRAO", variavel.getValorPadrao());
		variavelVO.setProperty("OBRIGATORIO", variavel.getObrigatorio());
		variavelVO.setProperty("LEITURA", variavel.getLeitura());
		variavelVO.setProperty("ORDEM", variavel.getOrdem());
		PersistentLocalEntity persistentVariable = entityFacade.createEntity("VariavelProcesso",
				variavelVO);
		variavelVO = (DynamicVO) persistentVariable.getValueObject();
		BigDecimal nuVar = variavelVO.asBigDecimal("NUVAR");
		Map<String, String> propriedades = variavel.getPropriedades();
		if (propriedades != null)
			for (String chave : propriedades.keySet())
				salvarPropriedadeVariavel(nuVar, chave, propriedades.get(chave));
	}

	/**
	 * Saves one name/value pair as a PropriedadeVariavelProcesso row under the given variable key.
	 */
	private void salvarPropriedadeVariavel(BigDecimal nuVar, String nome, String valor) throws Exception {
		DynamicVO propriedadeVarVO = (DynamicVO) entityFacade
				.getDefaultValueObjectInstance("PropriedadeVariavelProcesso");
		propriedadeVarVO.setProperty("NUVAR", nuVar);
		propriedadeVarVO.setProperty("NOME", nome);
		propriedadeVarVO.setProperty("VALOR", valor);
		entityFacade.createEntity("PropriedadeVariavelProcesso", propriedadeVarVO);
	}

	/**
	 * Saves a form and, recursively, its detail forms. An empty type defaults to "F", and the
	 * description is cut to the DESCRICAO column size. Detail forms are saved after their parent,
	 * taking the parent's NUELE and its generated NUFORM as NUFORMPAI. Every failure is wrapped
	 * with the form's instance name.
	 */
	private void salvarFormularioFormatado(FormularioProcessoNegocio formularioFormatado, JdbcWrapper jdbc,
			FieldMetadata fieldMtddDescricao) throws MGEModelException {
		try {
			String tipo = StringUtils.getEmptyAsNull(formularioFormatado.getTipo());
			if (tipo == null)
				tipo = "F";
			DynamicVO formularioProcessoVO = (DynamicVO) entityFacade
					.getDefaultValueObjectInstance("FormularioProcessoNegocio");
			formularioProcessoVO.setProperty("NUELE", formularioFormatado.getNuEle());
			formularioProcessoVO.setProperty("NOMEINSTANCIA", formularioFormatado.getNomeInstancia());
			formularioProcessoVO.setProperty("CARDINALIDADE", formularioFormatado.getCardinalidade());
			formularioProcessoVO.setProperty("ESCOPO", formularioFormatado.getEscopo());
			formularioProcessoVO.setProperty("ORDEM", formularioFormatado.getOrdem());
			formularioProcessoVO.setProperty("DESCRICAO",
					StringUtils.limitSize(formularioFormatado.getDescricao(), fieldMtddDescricao.getSize()));
			formularioProcessoVO.setProperty("POLITICAREETRANCIA", formularioFormatado.getPoliticaReetrancia());
			formularioProcessoVO.setProperty("SALVARDESTINO", formularioFormatado.getSalvarDestino());
			formularioProcessoVO.setProperty("ORDEMABAS", formularioFormatado.getOrdemAbas());
			formularioProcessoVO.setProperty("TIPO", tipo);
			BigDecimal nuFormPai = formularioFormatado.getNuFormPai();
			// NUFORMPAI and UTILIZATAREFA are set only on detail forms. For them, getUtilizaTarefa
			// must be non-null, or unboxing throws and the error is wrapped below.
			if (nuFormPai != null) {
				formularioProcessoVO.setProperty("NUFORMPAI", nuFormPai);
				formularioProcessoVO.setProperty("UTILIZATAREFA",
						formularioFormatado.getUtilizaTarefa().booleanValue() ? "S" : "N");
			}
			String sourceConfig = formularioFormatado.getConfiguracaoCampos();
			formularioProcessoVO.setProperty("CONFIGCAMPOS",
					(sourceConfig != null) ? sourceConfig.toCharArray() : null);
			formularioProcessoVO = (DynamicVO) entityFacade
					.createEntity("FormularioProcessoNegocio", formularioProcessoVO)
					.getValueObject();
			Collection<FormularioProcessoNegocio> formulariosDetalhe = formularioFormatado.getFormulariosDetalhe();
			if (formulariosDetalhe != null)
				for (FormularioProcessoNegocio form : formulariosDetalhe) {
					form.setNuEle(formularioFormatado.getNuEle());
					// NUFORM comes from the parent's persisted value object, which is why the
					// parent is inserted before its details.
					form.setNuFormPai(formularioProcessoVO.asBigDecimal("NUFORM"));
					salvarFormularioFormatado(form, jdbc, fieldMtddDescricao);
				}
			if ("N".equals(tipo)) {
				// Builds shadow tables for the main table and every reference merged on the root
				String entityName = formularioFormatado.getNomeInstancia();
				EntityDAO dao = DataDictionaryUtils.getDao(entityName, entityFacade);
				EntityMetaData emd = dao.getEntity();
				ShadowTableUtil.buildShadowTable(jdbc,
						emd.getEntityObject(emd.getMainObject()).getTable());
				for (EntityReference ref : emd.getEntityReferences().values()) {
					// Boolean.valueOf treats a missing parameter, or any text other than "true" in
					// any case, as false, so only references explicitly marked true get a shadow
					// table.
					if (Boolean.valueOf((String) ref.getParameter("merge-on-root")).booleanValue())
						ShadowTableUtil.buildShadowTable(jdbc,
								WorkflowUtils.getNomeTabela(this.entityFacade, ref.getTargetEntity()));
				}
			}
		} catch (Exception e) {
			throw MGEModelException.prettyMsg("Erro ao persistir Formulario " + formularioFormatado.getNomeInstancia(),
					e);
		}
	}

	/**
	 * Deletes all metadata of one process version, children first: variable properties, variables,
	 * forms, element properties, then the elements. Elements must go last because every other
	 * filter finds its rows through TWFELE; deleting elements first would leave the children
	 * unmatched.
	 */
	public void removeElementosTWF(BigDecimal codPrn, BigDecimal versao) throws Exception {
		Object[] key = { codPrn, versao };
		entityFacade.removeByCriteria(
				new FinderWrapper("PropriedadeVariavelProcesso",
						"EXISTS (SELECT 1 FROM TWFELE, TWFVAR WHERE TWFELE.CODPRN = ? AND TWFELE.VERSAO = ? AND TWFELE.NUELE = TWFVAR.NUELE AND TWFVAR.NUVAR = this.NUVAR)",
						key));

		entityFacade.removeByCriteria(new FinderWrapper("VariavelProcesso",
				"EXISTS ( SELECT 1 FROM TWFELE WHERE TWFELE.CODPRN = ? AND TWFELE.VERSAO = ? AND TWFELE.NUELE = this.NUELE)",
				key));

		entityFacade.removeByCriteria(new FinderWrapper("FormularioProcessoNegocio",
				"EXISTS ( SELECT 1 FROM TWFELE WHERE TWFELE.CODPRN = ? AND TWFELE.VERSAO = ? AND TWFELE.NUELE = this.NUELE)",
				key));

		entityFacade.removeByCriteria(new FinderWrapper("PropriedadeElementoProcesso",
				"EXISTS ( SELECT 1 FROM TWFELE WHERE TWFELE.CODPRN = ? AND TWFELE.VERSAO = ? AND TWFELE.NUELE = this.NUELE)",
				key));

		entityFacade.removeByCriteria(
				new FinderWrapper("ElementoProcesso", "this.CODPRN = ? AND this.VERSAO = ?", key));
	}

	/**
	 * Copies the ProcessoNegocio row of a version into version + 1, for example 3 into 4. The copy
	 * is marked inactive and has no publication date. Only that row is copied here. The new key is
	 * published as a session property, and any failure is registered as WKF_E00016.
	 */
	public void criaNovaVersaoProcesso(BigDecimal codPrn, BigDecimal versao) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			PersistentLocalEntity persistentProcess = entityFacade.findEntityByPrimaryKey("ProcessoNegocio", new Object[] { codPrn, versao });
			DynamicVO processoNegocioVO = (DynamicVO) persistentProcess.getValueObject();
			DynamicVO cloneVO = processoNegocioVO.buildClone();
			// The copied primary key is cleared and CODPRN/VERSAO are set explicitly, so the
			// insert uses the new version as its key.
			cloneVO.setPrimaryKey(null);
			cloneVO.setProperty("CODPRN", codPrn);
			cloneVO.setProperty("VERSAO", versao.add(BigDecimal.ONE));
			cloneVO.setProperty("ATIVO", "N");
			cloneVO.setProperty("DHPUBLICACAO", null);
			PersistentLocalEntity procNeg = EntityFacadeFactory.getDWFFacade().createEntity("ProcessoNegocio", cloneVO);
			// Puts the created key under this property name for code that reads it from the Jape
			// session.
			JapeSession.putProperty("ProcessoNegocio.NEW_KEY", procNeg.getPrimaryKey());
		} catch (Exception e) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "WKF_E00016", new MGEModelException(
					"Erro copiar o Processo: " + codPrn + ", Versao: " + versao, e));
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds a VariavelProcesso filter through TWFELE. Placeholders are appended in the order
	 * codPrn, idElemento, versao, and values are added in that same order so they line up. A null
	 * idElemento covers all elements, and a null versao means the highest version in TWFPRN. Each
	 * variable's properties are loaded from its PropriedadeVariavelProcesso collection.
	 */
	public List<Variavel> getVariables(BigDecimal codPrn, BigDecimal versao, String idElemento) throws Exception {
		List<Variavel> variables = new ArrayList<>();
		StringBuffer whereBuffer = new StringBuffer();
		whereBuffer.append(" EXISTS ( SELECT 1 FROM TWFELE WHERE TWFELE.NUELE = this.NUELE AND TWFELE.CODPRN = ? ");
		Collection<Object> values = new ArrayList<>();
		values.add(codPrn);
		if (idElemento != null) {
			whereBuffer.append(" AND TWFELE.IDELEMENTO = ?");
			values.add(idElemento);
		}
		if (versao != null) {
			whereBuffer.append(" AND TWFELE.VERSAO = ? ");
			values.add(versao);
		} else {
			// Example: versions 1, 2 and 3 exist in TWFPRN, so only elements of version 3 are
			// considered. If version 3 has no saved elements, the list is empty.
			whereBuffer.append(" AND TWFELE.VERSAO = ");
			whereBuffer.append("       (SELECT MAX(TWFPRN.VERSAO) ");
			whereBuffer.append("       FROM TWFPRN ");
			whereBuffer.append("       WHERE TWFPRN.CODPRN = TWFELE.CODPRN ) ");
		}
		whereBuffer.append(" ) ");
		FinderWrapper finderVariable =
				new FinderWrapper("VariavelProcesso", whereBuffer.toString(), values.toArray());
		Collection<DynamicVO> variaveisVO = entityFacade.findByDynamicFinderAsVO(finderVariable);
		for (DynamicVO variavelVO : variaveisVO) {
			Variavel variable = new Variavel();
			variable.setNuEle(variavelVO.asBigDecimal("NUELE"));
			variable.setNome(variavelVO.asString("NOME"));
			variable.setTipo(variavelVO.asString("TIPO"));
			variable.setEscopo(variavelVO.asString("ESCOPO"));
			variable.setDescricao(variavelVO.asString("DESCRICAO"));
			variable.setObrigatorio(variavelVO.asString("OBRIGATORIO"));
			variable.setLeitura(variavelVO.asString("LEITURA"));
			variable.setOrdem(variavelVO.asBigDecimal("ORDEM"));
			Collection<DynamicVO> propertyVars = variavelVO.asCollection("PropriedadeVariavelProcesso");
			if (propertyVars != null)
				for (DynamicVO varVO : propertyVars)
					variable.addPropriedades(varVO.asString("NOME"), varVO.asString("VALOR"));
			variables.add(variable);
		}
		return variables;
	}

	/**
	 * Returns only top-level forms (NUFORMPAI IS NULL) for the process, optionally filtered by
	 * element and version, with an empty type read back as "F". The values array is rebuilt on
	 * each branch so its order matches the placeholders. Example: idElemento "Task_1" and versao 2
	 * give {codPrn, "Task_1", 2}. Errors are registered as WKF_E00017.
	 */
	public List<FormularioProcessoNegocio> getFormularios(BigDecimal codPrn, BigDecimal versao, String idElemento)
			throws MGEModelException {
		List<FormularioProcessoNegocio> formularios = new ArrayList<>();
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Object[] values = { codPrn };
			StringBuffer whereBuffer = new StringBuffer();
			whereBuffer.append(
					" this.NUFORMPAI IS NULL AND EXISTS ( SELECT 1 FROM TWFELE WHERE TWFELE.NUELE = this.NUELE AND TWFELE.CODPRN = ? ");
			if (idElemento != null) {
				whereBuffer.append(" AND TWFELE.IDELEMENTO = ?");
				values = new Object[] { codPrn, idElemento };
			}
			if (versao != null) {
				whereBuffer.append(" AND TWFELE.VERSAO = ? ");
				values = new Object[] { codPrn, versao };
				if (idElemento != null)
					values = new Object[] { codPrn, idElemento, versao };
			} else {
				// Unlike getVariables, the latest version here is the highest one that has saved
				// elements in TWFELE, not in the process table.
				whereBuffer.append(" AND TWFELE.VERSAO = ");
				whereBuffer.append("       (SELECT MAX(TWFELE2.VERSAO) ");
				whereBuffer.append("       FROM TWFELE TWFELE2 ");
				whereBuffer.append("       WHERE TWFELE2.CODPRN = TWFELE.CODPRN )");
				if (idElemento != null)
					values = new Object[] { codPrn, idElemento };
			}
			whereBuffer.append(" ) ");
			FinderWrapper finder =
					new FinderWrapper("FormularioProcessoNegocio", whereBuffer.toString(), values);
			Collection<DynamicVO> formularioVOCollection = entityFacade.findByDynamicFinderAsVO(finder);
			if (!formularioVOCollection.isEmpty())
				for (DynamicVO formularioVO : formularioVOCollection) {
					String tipo = StringUtils.getEmptyAsNull(formularioVO.asString("TIPO"));
					if (tipo == null)
						tipo = "F";
					FormularioProcessoNegocio formulario = new FormularioProcessoNegocio(tipo);
					formulario.setNuForm(formularioVO.asBigDecimal("NUFORM"));
					formulario.setNuEle(formularioVO.asBigDecimal("NUELE"));
					formulario.setNomeInstancia(formularioVO.asString("NOMEINSTANCIA"));
					formulario.setSalvarDestino(formularioVO.asString("SALVARDESTINO"));
					formulario.setCardinalidade(formularioVO.asString("CARDINALIDADE"));
					formulario.setEscopo(formularioVO.asString("ESCOPO"));
					formulario.setOrdem(formularioVO.asBigDecimal("ORDEM"));
					formulario.setOrdemAbas(formularioVO.asString("ORDEMABAS"));
					formularios.add(formulario);
				}
		} catch (Exception e) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "WKF_E00017", new MGEModelException(
					"Erro ao buscar os metadados dos Formularios Formatados:", e));
		} finally {
			JapeSession.close(hnd);
		}
		return formularios;
	}

	/**
	 * When the engine has no instances of this version, the version's metadata is removed and its
	 * deployment is deleted. In every case the process row is marked ATIVO = N. The version goes
	 * to the engine as an int, so any fraction is dropped.
	 */
	public void unpublishProcess(BigDecimal codPrn, BigDecimal versao) throws Exception {
		String processKey = WorkflowUtils.getProcessKeyByProcessId(codPrn);
		Integer processVersion = versao.intValue();
		ProcessEngineServices processEngine = DefaultProcessEngineService.getInstance();
		if (!processEngine.processHasBeenInstantiated(processKey, processVersion)) {
			removeElementosTWF(codPrn, versao);
			processEngine.deleteDeployment(processEngine.getDeploymentId(processKey, processVersion), true);
		}
		EntityPrimaryKey entityPrimaryKey = new EntityPrimaryKey(new Object[] { codPrn, versao });
		PersistentLocalEntity persistentProcess = entityFacade.findEntityByPrimaryKey("ProcessoNegocio",
																					entityPrimaryKey.getValues());
		DynamicVO processoNegocioVO = (DynamicVO) persistentProcess.getValueObject();
		processoNegocioVO.setProperty("ATIVO", "N");
		persistentProcess.setValueObject(processoNegocioVO);
	}

	/**
	 * Publishes one version. It returns null on success, or a JSON object with "validationErrors"
	 * when validation fails, in which case the row is not changed. A missing diagram throws
	 * WKF_E00018. A version above 1 first unpublishes the one before it, so publishing 3
	 * unpublishes 2. When the engine already has this version deployed, metadata and deployment
	 * are skipped and the row is only marked active again.
	 */
	public JsonObject publishProcess(BigDecimal codPrn, BigDecimal versao) throws Exception {
		PersistentLocalEntity persistentProcess = entityFacade.findEntityByPrimaryKey("ProcessoNegocio",
																					new Object[] { codPrn, versao });
		DynamicVO processoNegocioVO = (DynamicVO) persistentProcess.getValueObject();
		String xml = StringUtils.getEmptyAsNull(processoNegocioVO.asString("XMLBPMN"));
		if (xml == null)
			throw (Exception) SKError.registry(TSLevel.ERROR, "WKF_E00018",
					new Exception(i18n("errorDiagramNotFound")));
		Integer processVersion = versao.intValue();
		if (processVersion.intValue() > 1)
			unpublishProcess(codPrn, BigDecimalUtil.valueOf(processVersion.intValue() - 1));
		JsonObject jsonErros = null;
		String processKey = WorkflowUtils.getProcessKeyByProcessId(codPrn);
		ProcessEngineServices processEngine = DefaultProcessEngineService.getInstance();
		boolean isDeployEngine = processEngine.processHasBeenDeployed(processKey, processVersion);
		if (!isDeployEngine) {
			BpmnModel bpmnModel = new BpmnModelCamunda();
			// The name update and normalization both happen before persistence, so the saved
			// metadata, validation and deployment all use the same xmlBpmn.
			xml = bpmnModel.updateXMLsetName(xml, codPrn, processoNegocioVO.asString("NOME"));
			String xmlBpmn = DefaultBpmnModel.getInstance().prepareXMLReading(xml);
			// Metadata is written before validation and deleted again on errors, so a failed
			// publish leaves no element rows for this version.
			persistirMetadadosTWF(codPrn, versao, xmlBpmn);
			List<ValidationError> errors = DefaultBpmnModel.getInstance().validateXMLProcess(xmlBpmn, codPrn);
			if (!errors.isEmpty()) {
				removeElementosTWF(codPrn, versao);
				jsonErros = new JsonObject();
				jsonErros.add("validationErrors", (new Gson()).toJsonTree(errors));
			} else {
				// The XML is deployed as the resource processKey + ".bpmn" under the process key.
				processEngine.deployProcess(
						DefaultBpmnModel.getInstance().buildInputStreamXML(xmlBpmn, true), processKey + ".bpmn",
						processKey);
			}
		}
		// A null jsonErros means either a successful deployment or an existing one, and both mark
		// the version active with the current time.
		if (jsonErros == null) {
			processoNegocioVO.setProperty("ATIVO", "S");
			processoNegocioVO.setProperty("DHPUBLICACAO", TimeUtils.getNow());
			persistentProcess.setValueObject(processoNegocioVO);
		}
		return jsonErros;
	}

	/**
	 * For each parsed element, replaces its candidate users. The delete is keyed by CODPRN and
	 * IDELEMENTO only, so it clears the element's candidates across all versions. Only candidates
	 * with ativo "S" are inserted again, so an inactive candidate simply loses its row.
	 */
	public void atualizaUsuarioCanditado(String xml, BigDecimal codPrn, BigDecimal versao) throws Exception {
		ProcessoNegocio processo = DefaultBpmnModel.getInstance().getProcessMetadata(xml, codPrn, versao);
		if (processo != null)
			for (Elemento task : processo.getElementos()) {
				String taskId = task.getIdElemento();
				FinderWrapper finder = new FinderWrapper("UsuarioCandidatoProcesso",
						"this.CODPRN = ? AND this.IDELEMENTO = ?", new Object[] { codPrn, taskId });
				this.entityFacade.removeByCriteria(finder);
				Collection<UsuarioCandidato> usuariosCandidatos = task.getUsuariosCandidatos();
				if (usuariosCandidatos != null)
					for (UsuarioCandidato userCandidate : usuariosCandidatos) {
						if ("S".equals(userCandidate.getAtivo())) {
							DynamicVO usuCPVO = (DynamicVO) entityFacade
									.getDefaultValueObjectInstance("UsuarioCandidatoProcesso");
							usuCPVO.setProperty("CODPRN", codPrn);
							usuCPVO.setProperty("IDELEMENTO", taskId);
							usuCPVO.setProperty("ATIVO", userCandidate.getAtivo());
							usuCPVO.setProperty("CODUSU", userCandidate.getCodUsu());
							usuCPVO.setProperty("CODGRUPOUSU", userCandidate.getCodGrupoUusu());
							usuCPVO.setProperty("CODEQUIPE", userCandidate.getCodEquipe());
							this.entityFacade.createEntity("UsuarioCandidatoProcesso", usuCPVO);
						}
					}
			}
	}

	/**
	 * Looks up the key with no format arguments.
	 */
	public String i18n(String key) {
		return i18n(key, (Object[]) null);
	}

	/**
	 * Resolves the key from the server-side bundle associated with this class and formats it with
	 * the given parameters.
	 */
	public String i18n(String key, Object... params) {
		return I18nServerSideBundle.getString(key, ProcessoNegocioHelper.class, params);
	}
}
