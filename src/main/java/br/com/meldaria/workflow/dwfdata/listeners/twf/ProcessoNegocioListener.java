package br.com.meldaria.workflow.dwfdata.listeners.twf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.DateTimeUtil;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.workflow.model.bpmn.BpmnModel;
import br.com.meldaria.workflow.model.bpmn.BpmnModelCamunda;
import br.com.meldaria.workflow.model.engine.DefaultProcessEngineService;
import br.com.meldaria.workflow.model.engine.ProcessEngineServices;
import br.com.meldaria.workflow.model.engine.camunda.ProcessEngineCamunda;
import br.com.meldaria.workflow.model.helper.ProcessoNegocioHelper;
import br.com.meldaria.workflow.model.metadata.ProcessoMetadataBroker;
import br.com.meldaria.workflow.utils.WorkflowUtils;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ProcessoNegocioListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO newVo = (DynamicVO) event.getVo();
		// A new row always starts unpublished and inactive, including copies of a published
		// process.
		newVo.setProperty("DHPUBLICACAO", null);
		newVo.setProperty("ATIVO", "N");

		// Reiniciando a versão no caso de Copia de processo de negocio
		if (JapeSession.getPropertyAsBoolean("is.copying.record", false)) {
			newVo.setProperty("VERSAO", BigDecimal.ONE);
		}
		
		String xmlBpmn = StringUtils.getEmptyAsNull(newVo.asString("XMLBPMN"));
		if (xmlBpmn != null) {
			// The XML is rewritten with the key and name of this row, so a copy does not carry the
			// source's key or name.
			newVo.setProperty("XMLBPMN", new BpmnModelCamunda().updateXMLsetName(xmlBpmn, newVo.asBigDecimalOrZero("CODPRN"), newVo.asString("NOME")).toCharArray());    		
		}
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = event.getJdbcWrapper();

			DynamicVO newVo = (DynamicVO) event.getVo();
			DynamicVO oldVo = (DynamicVO) event.getOldVO();
			

			BigDecimal codPrn = newVo.asBigDecimalOrZero("CODPRN");
			BigDecimal versao = newVo.asBigDecimalOrZero("VERSAO");

			ModifingFields modifingFields = event.getModifingFields();
			boolean isModifingAtivo = modifingFields.isModifing("ATIVO");
			boolean publicando = isModifingAtivo && newVo.asBoolean("ATIVO");
			boolean desPublicando = isModifingAtivo && !newVo.asBoolean("ATIVO");
			boolean isUltimaVersao = newVo.asBoolean("ULTIMAVERSAO");
			boolean isModifingXML = modifingFields.isModifing("XMLBPMN");
			boolean isModifingNome = modifingFields.isModifing("NOME");

			// Verifica permissão de alteração de acordo com as regras de Usuario Dono do
			// processo e compartilhamento
			validaPermissaoAlteracao(jdbc, codPrn, oldVo.asBigDecimal("CODUSUDONO"));

			if (isUltimaVersao) {
				if (desPublicando || isModifingXML || isModifingNome) {
					BpmnModel bpmnModel = new BpmnModelCamunda();
					if (isModifingNome) {
						// A name change is written into the BPMN XML too, so the model and the
						// NOME column agree; this runs before the candidate-user update so that
						// update reads the renamed XML.
						newVo.setProperty("XMLBPMN", bpmnModel.updateXMLsetName(newVo.asString("XMLBPMN"), codPrn, newVo.asString("NOME")).toCharArray());
					}

					ProcessoNegocioHelper processoNegocioHelper = new ProcessoNegocioHelper();
					if (isModifingXML) {
						processoNegocioHelper.atualizaUsuarioCanditado(newVo.asString("XMLBPMN"), codPrn, versao);
					}

					// Verifica se o processo já foi instanciado no Camunda
					ProcessEngineServices engine = ProcessEngineCamunda.getInstance();
					String processKey = WorkflowUtils.getProcessKeyByProcessId(codPrn);
					Integer processVersion = versao.intValue();
					// When the version is being unpublished the instance check is skipped; a
					// version that already has instances cannot be edited in place, so a new
					// version is cloned instead.
					if (!desPublicando && engine.processHasBeenInstantiated(processKey, processVersion)) {
						/*
						 * Verifica se deve prosseguir com a versão nova de processo de negocio ou caso
						 * desprezar alterações
						 */
						boolean ehCriarNovaVersao = JapeSession.getPropertyAsBoolean("NOVA_VERSAO_PROCESSO_NEGOCIO", false);
						// Without the session flag the client is asked first: if it listens for
						// the event, it is notified and the save is cancelled so it can confirm
						// and retry with the flag set; otherwise the save fails.
						if (!ehCriarNovaVersao) {
							ServiceContext ctx = ServiceContext.getCurrent();
							if (ctx != null && ctx.clientEventIsRegistered("br.com.meldaria.workflow.necessita.nova.versao")) {
								ctx.addClientEvent("br.com.meldaria.workflow.necessita.nova.versao", null);
								throw new ServiceCanceledException();
							} else {
								throw (Exception) SKError.registry(TSLevel.ERROR, "WKF_E00020", new Exception("Erro interno " + " ServiceContext nÃ£o pode ser nulo"));
							}
						}

						Map<String, String> camposHistoricos = getCamposHistoricos(jdbc);
						clonarProcessoNegocio(camposHistoricos, event);
					} else if ((isModifingXML || isModifingNome) && engine.processHasBeenDeployed(processKey, processVersion)) {
						boolean ehDespublicarVersao = JapeSession.getPropertyAsBoolean("DESPUBLICAR_VERSAO_PROCESSO_NEGOCIO", false);
						// The confirmation flow is the same as for a new version, but it uses the
						// unpublish flag and event.
						if (!ehDespublicarVersao) {
							ServiceContext ctx = ServiceContext.getCurrent();
							if (ctx != null && ctx.clientEventIsRegistered("br.com.meldaria.workflow.necessita.despublicar.versao")) {
								ctx.addClientEvent("br.com.meldaria.workflow.necessita.despublicar.versao", null);
								throw new ServiceCanceledException();
							} else {
								throw (Exception) SKError.registry(TSLevel.ERROR, "WKF_E00020", new Exception("Erro interno ServiceContext nÃ£o pode ser nulo"));
							}
						}

						// Como o processo foi publicado anteriormente e deve ser despublicado para atualizar o XMLBPMN 
						// e o NOME é criado mudanças na entidade    		
						processoNegocioHelper.unpublishProcess(codPrn, versao);
					}
				}
			} else {
				// Caso não seja a última versão do processo de negocio e tenha sido feita
				// tentativas de alteração
				// dispara a exceção
				if (publicando || isModifingXML || isModifingNome) {
					// Exception com a mensagem de regra de negócio para não permitir alterar uma
					// versão que não é a mais recente.
					throw (Exception) SKError.registry(TSLevel.ERROR, "WKF_E00021", new Exception(getI18n(I18N_KEY_ERROR_NOT_LASTEST_VERSION)));
				}

			}

			// Publishing changes the metadata of the process entity, so its cached copy is
			// dropped.
			if (publicando) {
				String nomeEntidade = WorkflowUtils.buildNomeEntityProcess(codPrn, versao);
				ProcessoMetadataBroker.clearCache(nomeEntidade);
			}
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = event.getJdbcWrapper();

			DynamicVO oldVo = (DynamicVO) event.getVo();

			BigDecimal codPrn = oldVo.asBigDecimalOrZero("CODPRN");
			BigDecimal versao = oldVo.asBigDecimalOrZero("VERSAO");

			// Verifica permissão de alteração de acordo com as regras de Usuario Dono do
			// processo e compartilhamento
			validaPermissaoAlteracao(jdbc, codPrn, oldVo.asBigDecimal("CODUSUDONO"));

			// Verifica se já foi instanciado um processo
			String processKey = WorkflowUtils.getProcessKeyByProcessId(codPrn);
			Integer processVersion = versao.intValue();
			ProcessEngineServices engineServices = DefaultProcessEngineService.getInstance();
			// Deletion is refused while any instance exists, because removing the version would
			// orphan them.
			if (engineServices.processHasBeenInstantiated(processKey, processVersion)) {
				/**
				 * Cancela a exclusão por ter processo instanciados
				 */
				throw (Exception) SKError.registry(TSLevel.ERROR, "WKF_E00022", new Exception(getI18n(I18N_KEY_ERROR_PROCESS_HAS_BEEN_INITIALIZED)));
			}

			// Verifica se foi deployado no Camunda
			if (engineServices.processHasBeenDeployed(processKey, processVersion)) {
				String processDeployId = engineServices.getDeploymentId(processKey, processVersion);
				// The deployment is removed only if an id was found; the true flag is passed on to
				// the engine delete call.
				if (processDeployId != null) {
					// Como não foi instanciado, remove o deployment do processo
					engineServices.deleteDeployment(processDeployId, true);
				}
			}

			// Remove todos os dados relacionados ao Processo de negócio
			ProcessoNegocioHelper processoNegocioHelper = new ProcessoNegocioHelper();
			// Related TWF data is removed last, only after the engine checks have passed.
			processoNegocioHelper.removeElementosTWF(codPrn, versao);
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		// Caso esteja copiando um registro
		if (JapeSession.getPropertyAsBoolean("is.copying.record", false)) {
			BigDecimal codPrn = ((DynamicVO) event.getVo()).asBigDecimal("CODPRN");
			BigDecimal codPrnCopiado = JapeSession.getPropertyAsBigDecimal("copied.record.pk.field:CODPRN");

			if (codPrn != null && codPrnCopiado != null) {
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				String[] entityNames = { "CompartilhamentoProcesso", "UsuarioCandidatoProcesso" };
				for (String entity : entityNames) {
					// Replica ao entidades de UsuarioCandidatoProcesso e CompartilhamentoProcesso
					copiaLigacoesProcessoNegocio(dwfFacade, codPrn, codPrnCopiado, entity);
				}
			}
		}
	}

	/**
	 * Realiza a cópia de registros fazendo os devidos relacionamentos com o
	 * processo
	 */
	private void copiaLigacoesProcessoNegocio(EntityFacade dwfFacade, BigDecimal codPrn, BigDecimal codPrnCopiado, String entityName) throws Exception {
		// Retorna todos os registros que possuem valores relacionado com o processo
		// copiado
		Collection<EntityVO> destino = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper(entityName, "this.CODPRN = ?", new Object[] { codPrnCopiado }));
		for (EntityVO destinoVO : destino) {
			// Limpando a referencia que poderia ser do registro do Pai
			((DynamicVO) destinoVO).clearReferences();
			((DynamicVO) destinoVO).setProperty("CODPRN", codPrn);

			dwfFacade.createEntity(entityName, destinoVO);
		}
	}

	/**
	 * Verifica se o usuário é dono do processo, permitido com compartilhamento ou
	 * se não for permitido estoura a exception personalizada
	 */
	private void validaPermissaoAlteracao(JdbcWrapper jdbc, BigDecimal codPrn, BigDecimal codUsudono) throws Exception {

		AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
		BigDecimal codUsu = authInfo.getUserID();
		/**
		 * Verifica se ele é o usuário dono do processo
		 */
		if (codUsudono.compareTo(codUsu) != 0 && BigDecimal.ZERO.compareTo(codUsu) != 0) {

			NativeSql query = null;
			try {
				query = new NativeSql(jdbc);
				query.appendSql(" SELECT ");
				query.appendSql("   1 ");
				query.appendSql(" FROM ");
				query.appendSql("   TWFCPN CPN ");
				query.appendSql(" WHERE ");
				// Verifica é permitido editar
				query.appendSql("   CPN.PERMITEEDICAO = 'S' ");
				query.appendSql("   AND CPN.CODPRN = :CODPRN ");
				// A share can target the user directly (TIPUSUGRU 'U'), the user's group ('G') or a
				// team the user currently takes part in ('E', as getMinhasEquipes counts them), all
				// in the CODUSU column.
				query.appendSql("   AND ((CPN.CODUSU = :CODUSU AND CPN.TIPUSUGRU = 'U') OR (CPN.CODUSU = :CODGRUPO AND CPN.TIPUSUGRU = 'G')");
				query.appendSql("     OR (CPN.TIPUSUGRU = 'E' AND CPN.CODUSU IN (SELECT MEQ.NUEQUIPE FROM TCSMEQ MEQ INNER JOIN TCSEQP EQP ON EQP.NUEQUIPE = MEQ.NUEQUIPE ");
				query.appendSql("       WHERE EQP.ATIVA = 'S' AND EQP.TIPOCOORD = 'U' AND MEQ.ATIVO = 'S' AND MEQ.CODMEMBRO = :CODUSU AND MEQ.TIPOMEMBRO = 'U' ");
				query.appendSql("       AND onlydate(MEQ.INICIOPARTICIPA) <= dbdate() AND (MEQ.FINALPARTICIPA IS NULL OR onlydate(MEQ.FINALPARTICIPA) >= dbdate()))))");

				query.setNamedParameter("CODPRN", codPrn);
				query.setNamedParameter("CODUSU", codUsu);
				query.setNamedParameter("CODGRUPO", authInfo.getGroupID());

				ResultSet rs = query.executeQuery();
				if (!rs.next()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "WKF_E00023", new Exception(getI18n(I18N_KEY_ERROR_USER_NOT_CREATE_OR_NOT_PERMISSION_SHARE)));
				}

				rs.close();
			} finally {
				NativeSql.releaseResources(query);
			}
		}
	}

	/**
	 * Faz a clonagem de um processo de negocio
	 */
	private void clonarProcessoNegocio(Map<String, String> camposHistoricos, PersistenceEvent event) throws Exception {
		try {
			DynamicVO newVO = (DynamicVO) event.getVo();
			DynamicVO oldVO = (DynamicVO) event.getOldVO();
			ModifingFields modifingFields = event.getModifingFields();

			DynamicVO cloneVO = newVO.buildClone();
			Timestamp horaAtualDB = DateTimeUtil.getCurrentDateTimeFromDB(event.getJdbcWrapper());

			// If the database time cannot be read, the server clock is used instead.
			if (horaAtualDB == null) {
				horaAtualDB = new Timestamp(System.currentTimeMillis());
			}

			cloneVO.setPrimaryKey(null);
			cloneVO.setProperty("CODPRN", oldVO.asBigDecimal("CODPRN"));
			// The clone keeps the old key and takes the next version number, so the edited row
			// becomes version n+1 while the stored row keeps version n for the instances already
			// running; e.g. version 3 with instances produces version 4.
			cloneVO.setProperty("VERSAO", oldVO.asBigDecimal("VERSAO").add(BigDecimal.ONE));
			cloneVO.setProperty("ATIVO", "N");
			// Obs.: Ao gerar uma nova versão é apagado (null) a DHPUBLICACAO
			// para já na criação indicar como processo de negocio não
			// publicado.
			cloneVO.setProperty("DHPUBLICACAO", null);

			PersistentLocalEntity procNeg = EntityFacadeFactory.getDWFFacade().createEntity("ProcessoNegocio", cloneVO);

			// The key of the new version is kept in the session so later code in the same request
			// can find the created row.
			JapeSession.putProperty("ProcessoNegocio.NEW_KEY", procNeg.getPrimaryKey());

			// Mantendo os dados do antigo para que seja revalidado e atualizado o retorno
			// do servidor
			Iterator iterator = oldVO.iterator();
			while (iterator.hasNext()) {
				VOProperty voProperty = (VOProperty) iterator.next();

				// Restaura apenas os campos listados em camposHistoricos
				if (camposHistoricos.containsKey(voProperty.getName())) {
					// Only fields listed in camposHistoricos are reset to their old values, so the
					// row being updated keeps the state the running instances saw; fields marked
					// HISTORICO = 'N' keep the edited value.
					newVO.setProperty(voProperty.getName(), voProperty.getValue());
				}
			}

			// The VO was changed after the event was built, so the fields are flagged to be
			// re-evaluated and the restored values are what gets written and returned to the
			// client.
			modifingFields.setReavaliate(true);
		} catch (Exception e) {
			// Any failure while cloning is reported as a single new-version error, with the cause
			// kept.
			throw (MGEModelException) SKError
					.registry(TSLevel.ERROR, "WKF_E00024",
							new MGEModelException(getI18n(I18N_KEY_ERROR_NEW_VERSION), e));
		}
	}

	/**
	 * Retorna os campos da tabela TWFPRN que não estão marcados com o
	 * parâmetro HISTORICO igual a 'N'
	 */
	private Map<String, String> getCamposHistoricos(JdbcWrapper jdbc) throws Exception {
		Map<String, String> camposHistoricos = new HashMap<>();
		NativeSql query = new NativeSql(jdbc);

		query.appendSql(" SELECT ");
		query.appendSql("     CAM.NOMECAMPO ");
		query.appendSql(" FROM ");
		query.appendSql("     TDDCAM CAM ");
		query.appendSql(" WHERE ");
		query.appendSql("     CAM.NOMETAB = 'TWFPRN' AND ");
		// Fields are included unless a HISTORICO property with value 'N' marks them; the property
		// name is matched without regard to case.
		query.appendSql("     NOT EXISTS(SELECT 1 FROM TDDPCO PCO WHERE PCO.NUCAMPO = CAM.NUCAMPO AND UPPER(PCO.NOME) = UPPER('historico') AND PCO.VALOR LIKE 'N') ");

		try {
			ResultSet rs = query.executeQuery();
			while (rs.next()) {
				// Only the keys matter; the map is used as a set of field names.
				camposHistoricos.put(rs.getString("NOMECAMPO"), null);
			}
		} finally {
			NativeSql.releaseResources(query);
		}

		return camposHistoricos;
	}
	
	private static final String I18N_KEY_ERROR_PROCESS_HAS_BEEN_INITIALIZED = "errorProcessHasBeenInitializated";
	private static final String I18N_KEY_ERROR_USER_NOT_CREATE_OR_NOT_PERMISSION_SHARE = "errorUserNotCreateOrNotPermissionShare";
	private static final String I18N_KEY_ERROR_NEW_VERSION = "errorNewVersion";
	private static final String I18N_KEY_ERROR_NOT_LASTEST_VERSION = "errorOnlyLastVersion";
	
	private String getI18n(String error) {
		return I18nServerSideBundle.getString(error, ProcessoNegocioListener.class);
	}

}
