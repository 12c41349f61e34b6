/*
 * Handles the task-list service requests: listing startable processes, starting a process,
 * building filter trees and task lists, loading task forms, finishing, claiming and releasing
 * tasks, and recording time spent on a task. Every service method opens a JapeSession, and the
 * methods that touch the database also take a JdbcWrapper from the DWF facade. Each reads its
 * input from the "param" object of the JSON request body, passes the work to ListaTarefaHelper or
 * the DefaultProcessEngineService singleton, and most set a JSON response. Failures go through
 * throwsMGEExceptionRollingBack, which uses the context stored by setSessionContext, so that
 * method must run before any service call.
 */
package br.com.meldaria.workflow.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.workflow.model.Filter;
import br.com.meldaria.workflow.model.engine.DefaultProcessEngineService;
import br.com.meldaria.workflow.model.helper.ListaTarefaHelper;
import br.com.meldaria.workflow.utils.WorkflowUtils;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.ws.transformer.json.Json2XMLParser;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ListaTarefaSPBean extends BaseSPBean implements SessionBean {
	private static final long serialVersionUID = 1L;

	/**
	 * Obtém os processos ativos disponíveis para inicialização
	 * 
	 * @param ctx
	 *            ServiceContext
	 * @throws MGEModelException
	 */
	public void getProcess(ServiceContext ctx) throws MGEModelException {
		// Declared outside the try so the finally block can reach it whatever point the try
		// reached.
		JapeSession.SessionHandle hnd = null;

		try {

			hnd = JapeSession.open();
			ListaTarefaHelper listaTarefaHelper = new ListaTarefaHelper();

			// The engine returns every active process, and the helper narrows them to those
			// offered for start; the result is sent under the key "process".
			LinkedHashMap<String, Object> processActived = DefaultProcessEngineService.getInstance().getProcessActived();

			LinkedHashMap<String, Object> process = listaTarefaHelper.getProcessoInicializacao(processActived);

			ctx.setJsonResponse(WorkflowUtils.getJson(process, "process"));

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Inicializa um processo
	 * 
	 * @param ctx
	 *            ServiceContext
	 * @throws MGEModelException
	 */
	@SuppressWarnings("unchecked")
	public void startProcess(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			ListaTarefaHelper listaTarefaHelper = new ListaTarefaHelper();

			JsonObject param = ctx.getJsonRequestBody().getAsJsonObject("param");
			// A missing codPrn becomes zero rather than null, so the key lookup and permission
			// check always receive a number.
			BigDecimal codPrn = JsonUtils.getBigDecimalOrZero(param, "codPrn");
			String processKey = WorkflowUtils.getProcessKeyByProcessId(codPrn);

			// The permission check runs before any form lookup, so a user without access never
			// learns which start forms exist. The registered WKF_E00001 error is caught below and
			// rolls the transaction back.
			if (!listaTarefaHelper.temPermissaoUsuarioProcesso(codPrn)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "WKF_E00001", new Exception(getI18n("errorProcessUserNotPermission")));
			}

			JsonArray embarcado = null;
			JsonArray formatado = null;
			JsonArray nativo = null;

			// The formulario object is optional; when it is absent all three arrays stay null and
			// are treated as not sent.
			JsonObject formulario = (JsonObject) JsonUtils.getJsonElement(param, "formulario");

			if (formulario != null) {
				embarcado = JsonUtils.getJsonArray(formulario, "embarcado");
				formatado = JsonUtils.getJsonArray(formulario, "formatado");
				nativo = JsonUtils.getJsonArray(formulario, "nativo");
			}

			Map<String, Object> formularios = new HashMap<String, Object>();

			// Verifica se é necessário formFormatados
			boolean temIniciarFormFormatado = (formatado == null || formatado.size() == 0);
			// The flag starts as "the client sent no formatted forms" and stays true only if the
			// process defines "F" start forms. For example, formatado=[] plus two defined forms
			// leaves it true and queues both forms for the client.
			if (temIniciarFormFormatado) {
				Map<String, Object> formulariosFormatado = listaTarefaHelper.getFormulariosInicializao(jdbc, codPrn, processKey, "F");
				temIniciarFormFormatado = (!formulariosFormatado.isEmpty());

				// Native forms are merged after formatted ones, so on a duplicate key the native
				// entry replaces the formatted one.
				formularios.putAll(formulariosFormatado);
			}

			// Verifica se é necessário formNativos
			boolean temIniciarFormNativo = (nativo == null || nativo.size() == 0);
			if (temIniciarFormNativo) {
				Map<String, Object> formulariosNativos = listaTarefaHelper.getFormulariosInicializao(jdbc, codPrn, processKey, "N");
				temIniciarFormNativo = (!formulariosNativos.isEmpty());

				formularios.putAll(formulariosNativos);
			}

			// Verifica se é necessário formEmbarcado
			boolean temIniciarFormEmbarcado = (embarcado == null || embarcado.size() == 0);
			// Embedded input adds no forms; it only asks the helper whether the process declares
			// start variables.
			if (temIniciarFormEmbarcado) {
				temIniciarFormEmbarcado = listaTarefaHelper.temVariavelInicializacao(codPrn);
			}

			// A restart is needed when any of the three kinds of start input is still missing on
			// the client side.
			boolean ehNecessarioReniciar = (temIniciarFormEmbarcado || temIniciarFormNativo || temIniciarFormFormatado);

			if (ehNecessarioReniciar) {
				ServiceContext serviceCTX = ServiceContext.getCurrent();
				// The client is only asked for more input when it registered this event. With no
				// current context or no registration, the method returns without starting the
				// process.
				if (serviceCTX != null && serviceCTX.clientEventIsRegistered("br.com.meldaria.workflow.listatarefa.necessita.variavel.inicializacao")) {
					Element dados = new org.jdom.Element("start");
					// "S" or "N" tells the client whether it must also collect the embedded start
					// variables.
					dados.setAttribute("temVariavelInicializacao", temIniciarFormEmbarcado ? "S" : "N");

					if (!formularios.isEmpty()) {
						// The form map is converted to a Gson tree and then to XML, because client
						// events carry JDOM elements.
						dados.addContent(Json2XMLParser.jsonToElement("forms",
								(JsonObject) new Gson().toJsonTree(formularios, java.util.Map.class)));
					}

					serviceCTX.addClientEvent("br.com.meldaria.workflow.listatarefa.necessita.variavel.inicializacao", dados);
					// Throwing the registered cancel exception ends the request after the event is
					// queued. The catch below turns it into a rollback, so nothing from this
					// attempt is kept.
					throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "WKF_E00002", new ServiceCanceledException());
				}
			} else {

				// All needed input is present, so the process starts with the arrays exactly as
				// the client sent them, including nulls for kinds that need no input.
				listaTarefaHelper.startProcess(jdbc, codPrn, processKey, embarcado, formatado, nativo);
			}

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			// The JDBC session is closed before the Jape session that was opened before it.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Obtém a estrutura de cada filtro informado
	 * 
	 * @param ctx
	 *            ServiceContext
	 * @throws MGEModelException
	 */
	public void getFilterTree(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			JsonObject param = ctx.getJsonRequestBody().getAsJsonObject("param");
			JsonArray filters = JsonUtils.getJsonArray(param, "filters");
			JsonObject list = new JsonObject();

			JsonArray listFilterTree = new JsonArray();

			Filter filterTree = null;

			ListaTarefaHelper listaTarefaHelper = new ListaTarefaHelper();

			// Filters are handled in request order, and each contributes at most one entry to the
			// response list.
			for (JsonObject filter : JsonUtils.getJsonObjectList(filters)) {

				String type = JsonUtils.getString(filter, "type");
				String name = JsonUtils.getString(filter, "name");

				JsonObject configurationsJson = JsonUtils.getJsonObject(filter, "configurations");
				JsonObject criteriaJson = JsonUtils.getJsonObject(filter, "criteria");

				// The expression stays null when no criteria object was sent, and the helper
				// receives that null as is.
				String expression = null;
				if (criteriaJson != null) {
					expression = JsonUtils.getString(criteriaJson, "expression");
				}

				// Only "group" and "order" are copied from the configurations, in that order, into
				// a LinkedHashMap for the helper.
				LinkedHashMap<String, Object> configurations = new LinkedHashMap<String, Object>();
				configurations.put("group", JsonUtils.getString(configurationsJson.getAsJsonObject(), "group"));
				configurations.put("order", JsonUtils.getString(configurationsJson.getAsJsonObject(), "order"));

				// Filters with an empty type are skipped without any response entry.
				if (!StringUtils.isEmpty(type)) {
					filterTree = listaTarefaHelper.getEstruturaFiltro(jdbc, type, name, configurations, expression);

					// A null structure is also left out, so the response list can be shorter than
					// the filters sent.
					if (filterTree != null) {
						JsonObject listFilter = new JsonObject();
						listFilter.addProperty("idFilter", filterTree.getIdFilter());
						listFilter.addProperty("type", filterTree.getType());
						listFilter.addProperty("name", filterTree.getName());
						listFilter.addProperty("qtdTask", filterTree.getQtdTask());

						// The subFilter key is added only when the structure has one, so the
						// client must treat it as optional.
						if (filterTree.getSubFilter() != null) {
							listFilter.add("subFilter", WorkflowUtils.getTaskJson(filterTree.getSubFilter()));
						}

						listFilterTree.add(listFilter);
					}
				}
			}

			list.add("list", listFilterTree);

			ctx.setJsonResponse(list);

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Obtém todas as tarefas a partir de uma lista de filtros
	 * 
	 * @param ctx
	 *            ServiceContext
	 * @throws MGEModelException
	 */
	public void getTasks(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			JsonObject param = ctx.getJsonRequestBody().getAsJsonObject("param");
			JsonArray filters = JsonUtils.getJsonArray(param, "filters");
			JsonObject list = new JsonObject();
			JsonArray listTaskArray = new JsonArray();

			ListaTarefaHelper listaTarefaHelper = new ListaTarefaHelper();

			// Uses the same filter format as getFilterTree, and also reads idFilter and
			// qtdDaysTaskFinished and passes them to the task query.
			for (JsonObject filter : JsonUtils.getJsonObjectList(filters)) {

				String type = JsonUtils.getString(filter, "type");
				BigDecimal idFilter = JsonUtils.getBigDecimal(filter, "idFilter");
				BigDecimal qtdDaysTaskFinished = JsonUtils.getBigDecimal(filter, "qtdDaysTaskFinished");
				
				JsonObject configurationsJson = JsonUtils.getJsonObject(filter, "configurations");
				JsonObject criteriaJson = JsonUtils.getJsonObject(filter, "criteria");

				String expression = null;
				if (criteriaJson != null) {
					expression = JsonUtils.getString(criteriaJson, "expression");
				}

				LinkedHashMap<String, Object> configurations = new LinkedHashMap<String, Object>();
				configurations.put("group", JsonUtils.getString(configurationsJson.getAsJsonObject(), "group"));
				configurations.put("order", JsonUtils.getString(configurationsJson.getAsJsonObject(), "order"));

				if (!StringUtils.isEmpty(type)) {
					LinkedHashMap<String, Object> tasksMap = listaTarefaHelper.getInstanciaTarefas(jdbc, type, configurations, idFilter, qtdDaysTaskFinished, expression);

					// Filters that yield no tasks are left out. Each entry repeats type and
					// idFilter so the client can match it to the filter it sent.
					if (!tasksMap.isEmpty()) {
						JsonObject listTask = new JsonObject();
						listTask.addProperty("type", type);
						listTask.addProperty("idFilter", idFilter);
						listTask.add("tasks", WorkflowUtils.getTaskJson(tasksMap));
						listTaskArray.add(listTask);
					}
				}
			}

			list.add("list", listTaskArray);

			ctx.setJsonResponse(list);

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	@SuppressWarnings("unchecked")
	public void getEntitiesForm(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			JsonObject param = ctx.getJsonRequestBody().getAsJsonObject("param");
			BigDecimal processId = JsonUtils.getBigDecimal(param, "processId");
			BigDecimal processVersion = JsonUtils.getBigDecimal(param, "processVersion");
			String taskIdElemento = JsonUtils.getString(param, "taskIdElemento");

			ListaTarefaHelper listaTarefaHelper = new ListaTarefaHelper();
			// Forms are looked up for one task element of a given process version and serialized
			// whole under "forms".
			Map<String, Object> formularios = listaTarefaHelper.getFormularios(jdbc, processId, processVersion, taskIdElemento);

			JsonObject retForm = new JsonObject();
			retForm.add("forms", new Gson().toJsonTree(formularios, java.util.Map.class));

			ctx.setJsonResponse(retForm);

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void finishTask(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			JsonObject param = ctx.getJsonRequestBody().getAsJsonObject("param");
			BigDecimal taskInstanceId = JsonUtils.getBigDecimal(param, "taskInstanceId");
			BigDecimal processInstanceId = JsonUtils.getBigDecimal(param, "processInstanceId");
			String taskIdElemento = JsonUtils.getString(param, "taskIdElemento");

			ListaTarefaHelper listaTarefaHelper = new ListaTarefaHelper();

			// Order matters here. The forms are validated first, then the time appointment is
			// closed (flag false), then native forms are saved, and only then does the engine
			// finish the task.
			listaTarefaHelper.validaFormularios(jdbc, taskInstanceId, processInstanceId, taskIdElemento);
			listaTarefaHelper.setApontamentoExecTarefa(processInstanceId, taskInstanceId, false);

			listaTarefaHelper.formNativeSalveFinally(jdbc, taskInstanceId, processInstanceId, taskIdElemento);

			try {
				// The engine takes the task id as a string; a null id is passed as an empty
				// string.
				DefaultProcessEngineService.getInstance().finishTask(StringUtils.getNullAsEmpty(taskInstanceId));
			} catch (Exception e) {

				String msg = StringUtils.getNullAsEmpty(ExceptionNavigator.getLastNotEmptyMessage(e));
				// A message that already carries the pretty-message marker is rethrown unchanged
				// so it is not wrapped a second time.
				if (msg.indexOf("__PRETTY_MSG__") > -1) {
					throw e;
				}

				BigDecimal processId = JsonUtils.getBigDecimal(param, "processId");
				String errorFinishTask = getI18n("erroFinalizaTarefa") + " ";

				// Three known script-error texts are mapped to localized messages that take
				// processId as a parameter. Any other text is appended raw after the common
				// "erroFinalizaTarefa" prefix.
				if (msg.indexOf("condition script returns non-Boolean") > -1) {
					throw MGEModelException.prettyMsg(errorFinishTask + getI18n("returnNonBoolean", processId), e);
				} else if (msg.indexOf("invalid return") > -1) {
					throw MGEModelException.prettyMsg(errorFinishTask + getI18n("returnInvalid", processId), e);
				} else if (msg.indexOf("Expected an operand but found const") > -1) {
					throw MGEModelException.prettyMsg(errorFinishTask + getI18n("expectedConst", processId), e);
				} else {
					throw MGEModelException.prettyMsg(errorFinishTask + msg, e);
				}
			}
		} catch (Exception e) {
			// Every failure, including the pretty messages built above, ends here and marks the
			// transaction for rollback, undoing the form saves and the appointment change.
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void setAssigneeTask(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			JsonObject param = ctx.getJsonRequestBody().getAsJsonObject("param");
			String taskInstanceId = JsonUtils.getString(param, "taskInstanceId");
			String type = JsonUtils.getString(param, "type");

			// "add" assigns the task to the current user and "remove" claims it with a null user.
			// Any other type value does nothing and still succeeds.
			if ("add".equals(type)) {
				String userId = AuthenticationInfo.getCurrent().getUserID().toString();
				DefaultProcessEngineService.getInstance().claimTask(taskInstanceId, userId);
			} else if ("remove".equals(type)) {
				DefaultProcessEngineService.getInstance().claimTask(taskInstanceId, null);
			}

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void claimTask(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			JsonObject param = ctx.getJsonRequestBody().getAsJsonObject("param");
			String taskInstanceId = JsonUtils.getString(param, "taskInstanceId");
			// The claim always goes to the authenticated user; no user id is read from the
			// request.
			String userId = AuthenticationInfo.getCurrent().getUserID().toString();

			DefaultProcessEngineService.getInstance().claimTask(taskInstanceId, userId);

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void setTaskAppointmentTime(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			JsonObject param = ctx.getJsonRequestBody().getAsJsonObject("param");
			BigDecimal processInstanceId = JsonUtils.getBigDecimal(param, "processInstanceId");
			BigDecimal taskInstanceId = JsonUtils.getBigDecimal(param, "taskInstanceId");

			ListaTarefaHelper listaTarefaHelper = new ListaTarefaHelper();
			// The appointment is changed with flag true, which returns the new type. The total is
			// read afterwards, so the response reflects the state after the change.
			String appointmentType = listaTarefaHelper.setApontamentoExecTarefa(processInstanceId, taskInstanceId, true);
			Long appointmentTotalTime = listaTarefaHelper.getApontamentoExecTarefa(jdbc, processInstanceId, taskInstanceId, null);

			JsonObject taskAppointment = new JsonObject();
			taskAppointment.addProperty("appointmentType", appointmentType);
			taskAppointment.addProperty("appointmentTotalTime", appointmentTotalTime);

			ctx.setJsonResponse(taskAppointment);

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void getTaskAppointmentTime(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			JsonObject param = ctx.getJsonRequestBody().getAsJsonObject("param");
			BigDecimal processInstanceId = JsonUtils.getBigDecimal(param, "processInstanceId");
			BigDecimal taskInstanceId = JsonUtils.getBigDecimal(param, "taskInstanceId");

			ListaTarefaHelper listaTarefaHelper = new ListaTarefaHelper();
			Long appointmentTotalTime = listaTarefaHelper.getApontamentoExecTarefa(jdbc, processInstanceId, taskInstanceId, null);
			// "A" is returned while an appointment is still running for the task, and "F"
			// otherwise.
			String appointmentType = (listaTarefaHelper.temApontamentoExeTarefaAndamento(jdbc, processInstanceId, taskInstanceId)) ? "A" : "F";

			JsonObject taskAppointment = new JsonObject();
			taskAppointment.addProperty("appointmentType", appointmentType);
			taskAppointment.addProperty("appointmentTotalTime", appointmentTotalTime);

			ctx.setJsonResponse(taskAppointment);

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Obtém a String internalizada de texto
	 * 
	 * @param texto
	 *            Texto a ser internalizado
	 * @return String internalizada
	 */
	private String getI18n(String texto) {
		// The cast passes null as the varargs array itself rather than as an array holding one
		// null element.
		return getI18n(texto, (Object[]) null);
	}

	/**
	 * Obtém a String internalizada de texto
	 * 
	 * @param texto
	 *            Texto a ser internalizado
	 * @param parns
	 *            Parâmetros aplicados ao texto
	 * @return String internalizada com os parâmetros aplicados
	 */
	private String getI18n(String texto, Object... parns) {
		// The key is resolved in the server-side bundle tied to this class, with parns applied as
		// message parameters.
		return I18nServerSideBundle.getString(texto, ListaTarefaSPBean.class, parns);
	}

	/**
	 * Configura o contexto da sessão
	 */
	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		// This stored context is the one throwsMGEExceptionRollingBack uses to mark rollback.
		context = ctx;
	}

	/**
	 * Marca a transação para rollback e lança o erro como MGEModelException
	 * 
	 * @param t
	 *            Throwable com o erro ocorrido
	 * @throws MGEModelException
	 */
	private void throwsMGEExceptionRollingBack(Throwable t) throws MGEModelException {
		// Rollback is marked before rethrowing, so the container will not commit the work even if
		// a caller handles the exception.
		context.setRollbackOnly();
		MGEModelException.throwMe(t);
	}
}
