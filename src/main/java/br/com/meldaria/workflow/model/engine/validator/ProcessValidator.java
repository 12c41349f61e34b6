/*
 * Checks a BPMN process model and records each problem it finds as a typed, translated message in
 * the given ValidationResultCollector, so one run can report many problems at once. validate opens
 * one database session and builds a map of incoming and outgoing sequence flows per element id. It
 * then runs the element checks in a fixed order, handing that map, the session and a shared
 * ProcessoNegocioHelper to the checks that need them. Variables, forms and candidate users are
 * read through the helper by business-process code and element id, while formatted forms and
 * stored procedures are looked up in the database. Messages are resolved through getI18n, which
 * falls back to the bare key.
 */
package br.com.meldaria.workflow.model.engine.validator;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.custommodule.CustomModuleLoader;
import br.com.meldaria.modelcore.helper.acaoprogramada.ContextoAcaoProgramada;
import br.com.meldaria.modelcore.metadata.DBObjectImporter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.workflow.model.bpmn.FormularioProcessoNegocio;
import br.com.meldaria.workflow.model.bpmn.Variavel;
import br.com.meldaria.workflow.model.helper.ProcessoNegocioHelper;
import br.com.meldaria.workflow.programmabletask.ProgrammableTaskExecutor;
import br.com.meldaria.workflow.programmabletask.TipoAcaoProgramada;
import br.com.meldaria.workflow.programmabletask.WorkflowTextPlainUtils;
import br.com.meldaria.workflow.utils.TipoCampo;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.camunda.bpm.engine.ProcessEngineException;
import org.camunda.bpm.model.bpmn.instance.BoundaryEvent;
import org.camunda.bpm.model.bpmn.instance.CompletionCondition;
import org.camunda.bpm.model.bpmn.instance.EndEvent;
import org.camunda.bpm.model.bpmn.instance.EventDefinition;
import org.camunda.bpm.model.bpmn.instance.ExtensionElements;
import org.camunda.bpm.model.bpmn.instance.Gateway;
import org.camunda.bpm.model.bpmn.instance.IntermediateCatchEvent;
import org.camunda.bpm.model.bpmn.instance.LoopCardinality;
import org.camunda.bpm.model.bpmn.instance.MultiInstanceLoopCharacteristics;
import org.camunda.bpm.model.bpmn.instance.ParallelGateway;
import org.camunda.bpm.model.bpmn.instance.SequenceFlow;
import org.camunda.bpm.model.bpmn.instance.ServiceTask;
import org.camunda.bpm.model.bpmn.instance.StartEvent;
import org.camunda.bpm.model.bpmn.instance.Task;
import org.camunda.bpm.model.bpmn.instance.TimerEventDefinition;
import org.camunda.bpm.model.bpmn.instance.UserTask;
import org.camunda.bpm.model.xml.impl.ModelInstanceImpl;
import org.camunda.bpm.model.xml.instance.ModelElementInstance;
import org.camunda.bpm.model.xml.type.ModelElementType;
import org.camunda.bpm.model.xml.validation.ValidationResultCollector;

/**
 * Keeps no fields; each call to validate works only on its parameters and local variables.
 */
public class ProcessValidator {

	/**
	 * codPrn selects the stored business process whose variables and forms are checked alongside
	 * the model. Checks add entries and keep going instead of throwing, so a single call can
	 * report problems from every element type.
	 */
	public void validate(org.camunda.bpm.model.bpmn.instance.Process process, ValidationResultCollector validationList, BigDecimal codPrn) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		// The session opened here is passed to the service-task and user-task checks for procedure
		// and form lookups. The finally block closes it whether the checks finish or throw.
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			ProcessoNegocioHelper processoNegocioHelper = new ProcessoNegocioHelper();
			// Built once and only read afterwards by the start, end, boundary, gateway and task
			// checks.
			Map<String, Collection<SequenceFlow>> sequenceFlowInOut = getSequenceFlowInOut(process);
			// Each check below appends to validationList and returns nothing, so their order only
			// decides the order of the messages, unless one throws and the rest are not run.
			validaVariaveisProcesso(process.getId(), validationList, codPrn, processoNegocioHelper);
			validaEventoIntermediario(process, validationList);
			validaEventoBorda(process, validationList, sequenceFlowInOut);
			validadorTarefaServico(dwfEntityFacade, jdbc, process, validationList);
			validaEventoInicio(process, validationList, sequenceFlowInOut);
			validaEventoFinal(process, validationList, sequenceFlowInOut);
			validaGateway(process, validationList, sequenceFlowInOut);
			validaTarefas(process, validationList, sequenceFlowInOut);
			validaTarefasEmail(process, validationList);
			validaTarefasUsuario(process, validationList, codPrn, jdbc, processoNegocioHelper, dwfEntityFacade);
		} catch (ProcessEngineException e) {
			// Only ProcessEngineException becomes a GENERAL entry; any other exception leaves
			// validate after the session is closed. A blank engine message is replaced by a
			// translated placeholder, so the entry always has text.
			String errorMessage = e.getMessage();
			if (StringUtils.isEmpty(errorMessage)) {
				errorMessage = getI18n("emptyErrorMessage");
			}
			validationList.addError(ValidationErrorType.GENERAL, errorMessage);
			e.printStackTrace();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Indexes flows by endpoint: each flow is added under "out_" plus its source id and under
	 * "in_" plus its target id. For example, a flow from Task_1 to Gateway_2 lands in the lists
	 * for out_Task_1 and in_Gateway_2. A key is only created together with a flow, so containsKey
	 * means "has at least one flow", and callers treat a missing key as zero flows.
	 */
	private Map<String, Collection<SequenceFlow>> getSequenceFlowInOut(org.camunda.bpm.model.bpmn.instance.Process process) {
		Collection<SequenceFlow> sequenceFlows;
		Map<String, Collection<SequenceFlow>> sequenceFlowInOut = new HashMap<>();
		sequenceFlows = process.getChildElementsByType(SequenceFlow.class);
		if (sequenceFlows != null) {
			for (SequenceFlow sequenceFlow : sequenceFlows) {
				String keyOut = buildKeyOut(sequenceFlow.getSource().getId());
				// Get-or-create: the list is put back on every pass, which changes nothing when it
				// already existed.
				Collection<SequenceFlow> flowOut = sequenceFlowInOut.get(keyOut);
				if (flowOut == null) {
					flowOut = new ArrayList<>();
				}
				flowOut.add(sequenceFlow);
				sequenceFlowInOut.put(keyOut, flowOut);
				
				String keyIn = buildKeyIn(sequenceFlow.getTarget().getId());
				Collection<SequenceFlow> flowIn = sequenceFlowInOut.get(keyIn);
				if (flowIn == null) {
					flowIn = new ArrayList<>();
				}
				flowIn.add(sequenceFlow);
				sequenceFlowInOut.put(keyIn, flowIn);
			}
		}
		return sequenceFlowInOut;
	}

	/**
	 * Checks the process-level variables stored for codPrn. A problem with one variable does not
	 * stop the checks on the next one, and one variable can produce several messages.
	 */
	private void validaVariaveisProcesso(String processId, ValidationResultCollector validationList, BigDecimal codPrn, ProcessoNegocioHelper processoNegocioHelper) throws Exception {
		List<Variavel> variaveis = processoNegocioHelper.getVariables(codPrn, null, processId);
		for (Variavel variavel : variaveis) {
			// Variables whose scope is "T" are skipped entirely.
			if ("T".equals(variavel.getEscopo())) {
				continue;
			}
			String varNome = variavel.getNome();
			if (StringUtils.isEmpty(varNome)) {
				validationList.addError(ValidationErrorType.PROCESS, getI18n("errorUserTaskVarEmptyName"));
			}
			if (StringUtils.isEmpty(variavel.getDescricao())) {
				validationList.addError(ValidationErrorType.PROCESS, getI18n("errorUserTaskVarEmptyDesription", varNome));
			}
			// A required variable must also carry the "initialization" property with a true value,
			// otherwise it is reported.
			if (StringUtils.toBoolean(variavel.getObrigatorio()) && !StringUtils.toBoolean(variavel.getPropriedade("initialization"))) {
				validationList.addError(ValidationErrorType.PROCESS, getI18n("errorVarRequirednotInitialize", variavel.getNome()));
			}
			
			String tipo = variavel.getTipo();
			// Without a type, the type-specific checks below have nothing to compare, so the loop
			// moves to the next variable after reporting.
			if (StringUtils.isEmpty(variavel.getTipo())) {
				validationList.addError(ValidationErrorType.PROCESS, getI18n("errorUserTaskVarEmptyType", varNome));
				continue;
			}
			
			TipoCampo tipoCampo = TipoCampo.fromString(tipo);
			// List and decimal variables need properties; variables of other types without
			// properties pass this step.
			if (!variavel.temPropriedades()) {
				if (TipoCampo.LISTA.equals(tipoCampo)) {
					validationList.addError(ValidationErrorType.PROCESS, getI18n("errorVarRequireTipoLista", varNome));
				} else if (TipoCampo.DECIMAL.equals(tipoCampo)) {
					validationList.addError(ValidationErrorType.PROCESS, getI18n("errorVarRequireTipoDecimal", varNome));
				}
			}
			
			// A search-type variable must name its target in "searchIdentity"; getEmptyAsNull
			// makes a blank value count as missing.
			if (TipoCampo.PESQUISA.equals(tipoCampo) && StringUtils.getEmptyAsNull(variavel.getPropriedade("searchIdentity")) == null) {
				validationList.addError(ValidationErrorType.PROCESS, getI18n("errorUserTaskVarEmptySearchIdentity", varNome));
			}
		}
	}

	/**
	 * Each end event needs an id and at least one incoming flow, found as an "in_" key in the
	 * shared map.
	 */
	private void validaEventoFinal(org.camunda.bpm.model.bpmn.instance.Process process, ValidationResultCollector validationList,
			Map<String, Collection<SequenceFlow>> sequenceFlowInOut) {
		Collection<EndEvent> endEvents = process.getChildElementsByType(EndEvent.class);
		for (EndEvent endEvent : endEvents) {
			String endEventId = endEvent.getId();
			String endEventName = endEvent.getName();
			// When the element has a name, the message includes it, so the user can locate an
			// element that has no id.
			if (StringUtils.isEmpty(endEventId)) {
				if (StringUtils.isEmpty(endEventName)) {
					validationList.addError(ValidationErrorType.END, getI18n("errorEndEventEmptyIdName"));
				} else {
					validationList.addError(ValidationErrorType.END, getI18n("errorEndEventEmptyId", endEventName));
				}
			}
			if (!sequenceFlowInOut.containsKey(buildKeyIn(endEventId))) {
				validationList.addError(ValidationErrorType.END, getI18n("errorEndEventEmptyIncoming", endEventId));
			}
		}
	}

	/**
	 * Every event definition of an intermediate catch event must have text content; the message
	 * key refers to a duration.
	 */
	private void validaEventoIntermediario(org.camunda.bpm.model.bpmn.instance.Process process, ValidationResultCollector validationList) {
		Collection<IntermediateCatchEvent> intermediateCatchEvents = process.getChildElementsByType(IntermediateCatchEvent.class);
		for (IntermediateCatchEvent intermediateCatchEvent : intermediateCatchEvents) {
			Collection<EventDefinition> eventDefinitions = intermediateCatchEvent.getEventDefinitions();
			String eventId = intermediateCatchEvent.getId();
			for (EventDefinition eventDefinition : eventDefinitions) {
				if (StringUtils.isEmpty(eventDefinition.getTextContent())) {
					validationList.addError(ValidationErrorType.INTERMEDIARY, getI18n("errorInterCatchEventDuration", eventId));
				}
			}
		}
	}

	/**
	 * A boundary event must lead somewhere, so it needs an "out_" entry in the map. Each timer
	 * definition under it must also have text.
	 */
	private void validaEventoBorda(org.camunda.bpm.model.bpmn.instance.Process process, ValidationResultCollector validationList,
			Map<String, Collection<SequenceFlow>> sequenceFlowInOut) {
		Collection<BoundaryEvent> events = process.getChildElementsByType(BoundaryEvent.class);
		for (BoundaryEvent event : events) {
			String eventId = event.getId();
			if (!sequenceFlowInOut.containsKey(buildKeyOut(eventId))) {
				validationList.addError(ValidationErrorType.TEMPORAL_BORDER, getI18n("errorBoundaryEmptyOutgoing", eventId));
			}
			Collection<TimerEventDefinition> timerDefs = event.getChildElementsByType(TimerEventDefinition.class);
			for (TimerEventDefinition timer : timerDefs) {
				if (StringUtils.isEmpty(timer.getTextContent())) {
					validationList.addError(ValidationErrorType.TEMPORAL_BORDER, getI18n("errorBoundaryTimerEmpty", eventId));
				}
			}
		}
	}

	/**
	 * Checks service tasks that are not email tasks; email tasks are handled by
	 * validaTarefasEmail. Each of these tasks must carry at least one serviceTaskExtension element
	 * in the modeler namespace. Each such element is then checked for an executing user, an action
	 * type and the fields that type requires.
	 */
	private void validadorTarefaServico(EntityFacade dwfEntityFacade, JdbcWrapper jdbc,
			org.camunda.bpm.model.bpmn.instance.Process process, ValidationResultCollector validationList) throws Exception {
		Collection<ServiceTask> serviceTasks = process.getChildElementsByType(ServiceTask.class);
		for (ServiceTask serviceTask : serviceTasks) {
			// ignorar serviceTask do tipo email
			if (!ehSeviceTaskEmail(serviceTask)) {
				String taskName = serviceTask.getName();
				ExtensionElements extensionElements = serviceTask.getExtensionElements();
				if (extensionElements == null) {
					validationList.addError(ValidationErrorType.TASKSERVICE, getI18n("errorServiceEmptyFields", taskName));
					continue;
				}
				// registerGenericType makes the custom-namespace element known to the model, so it
				// can serve as a type filter when searching the extension children.
				ModelInstanceImpl modelTask = (ModelInstanceImpl) serviceTask.getModelInstance();
	    
	            ModelElementType modelServiceTaskExtension = modelTask.registerGenericType("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "serviceTaskExtension");
	            
	            // Extension elements without a serviceTaskExtension child are reported the same
	            // way as having none at all.
	            if (extensionElements.getChildElementsByType(modelServiceTaskExtension).size() <= 0) {
					validationList.addError(ValidationErrorType.TASKSERVICE, getI18n("errorServiceEmptyFields", taskName));
	            	continue;
	            }
				for (ModelElementInstance serviceTaskExtension : extensionElements.getChildElementsByType(modelServiceTaskExtension)) {
					String codUsuExec = serviceTaskExtension.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "codUsuExec");
					// An unparsable codUsuExec falls back to -1 and is therefore reported like a
					// negative one. For example, "abc" becomes -1 and gives an error, while "0"
					// passes.
					if (StringUtils.isEmpty(codUsuExec) || BigDecimalUtil.strToBigDecimalDef(codUsuExec, BigDecimal.ONE.negate()).signum() < 0) {
						validationList.addError(ValidationErrorType.TASKSERVICE, getI18n("errorServiceEmptyCodUsuExec", taskName));
					}
					String type = serviceTaskExtension.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "type");
					// A missing or negative type skips the switch, because the type-specific
					// fields cannot be chosen without it.
					if (StringUtils.isEmpty(type) || Double.valueOf(type) < 0) {
						validationList.addError(ValidationErrorType.TASKSERVICE, getI18n("errorServiceEmptyType", taskName));
						continue;
					}
					// JAVA needs a module and a class that resolve to a loaded implementor,
					// BANCODADOS needs a stored procedure that exists, and SCRIPT needs a script
					// and its format. Any other type gets no further checks.
					switch (TipoAcaoProgramada.fromString(type)) {
						case JAVA:
							String module = serviceTaskExtension.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "module");
							// The module must be a number above zero; 0 and negative values are
							// reported.
							if (StringUtils.isEmpty(module) || Double.valueOf(module) <= 0) {
								validationList.addError(ValidationErrorType.TASKSERVICE, getI18n("errorServiceEmptyJavaModule", taskName));
							}
							String classJava = serviceTaskExtension.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "class");
							if (StringUtils.isEmpty(classJava)) {
								validationList.addError(ValidationErrorType.TASKSERVICE, getI18n("errorServiceEmptyJavaClass", taskName));
							}
							try {
								boolean existsJavaClass = false;
								// The context is created from its class name by reflection and
								// supplies the interface whose implementors are searched for in
								// the module.
								ContextoAcaoProgramada contextoAcao = (ContextoAcaoProgramada) Class.forName("br.com.meldaria.workflow.programmabletask.TarefaProgramadaContexto").newInstance();
								Collection<Class<?>> actions = CustomModuleLoader.getAllImplementorsForModule(dwfEntityFacade, new BigDecimal(module), contextoAcao.getInterfaceToSearch());
								for (Class<?> act : actions) {
									// Class names are compared ignoring case, so "com.x.MyAction"
									// matches an implementor named "com.x.myaction".
									if (classJava.equalsIgnoreCase(act.getName())) {
										existsJavaClass = true;
									}
								}
								if (!existsJavaClass) {
									validationList.addError(ValidationErrorType.TASKSERVICE, getI18n("errorServiceJavaClassNotExists", classJava, taskName));
								}
							} catch (Exception e) {
								// Any failure while resolving the module or its implementors is
								// reported as a missing class or module, and checking moves on to
								// the next extension element.
								validationList.addError(ValidationErrorType.TASKSERVICE, getI18n("errorServiceJavaClassOrModuleNotExists", classJava, taskName));
								e.printStackTrace();
							}
							break;
						case BANCODADOS:
							String prcName = serviceTaskExtension.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "prcName");
							if (StringUtils.isEmpty(prcName)) {
								validationList.addError(ValidationErrorType.TASKSERVICE, getI18n("errorServiceEmptyPrcName", taskName));
							} else if (!DBObjectImporter.procedureExists(prcName.toUpperCase(), jdbc)) {
								validationList.addError(ValidationErrorType.TASKSERVICE, getI18n("errorServicePrcNotExists", prcName.toUpperCase(), taskName));
							}
							break;
						case SCRIPT:
							if (StringUtils.isEmpty(serviceTaskExtension.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "script"))) {
								validationList.addError(ValidationErrorType.TASKSERVICE, getI18n("errorServiceEmptyScript", taskName));
							}
							if (StringUtils.isEmpty(serviceTaskExtension.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "scriptFormat"))) {
								validationList.addError(ValidationErrorType.TASKSERVICE, getI18n("errorServiceEmptyScriptFormat", taskName));
							}
							break;
						default:
							break;
					}
				}
			}

		}
	}

	/**
	 * Requires exactly one start event. Each start event found also needs an outgoing flow and
	 * complete event definitions.
	 */
	private void validaEventoInicio(org.camunda.bpm.model.bpmn.instance.Process process, ValidationResultCollector validationList,
			Map<String, Collection<SequenceFlow>> sequenceFlowInOut) {
		Collection<StartEvent> startEvents = process.getChildElementsByType(StartEvent.class);
		int startEventCount = startEvents.size();
		if (startEventCount != 1) {
			// The count is passed as a message parameter: 0 picks "errorStartEventEmpty", while 2
			// or more picks "errorStartEventMoreOne".
			validationList.addError(ValidationErrorType.START, getI18n(startEventCount > 1 ? "errorStartEventMoreOne" : "errorStartEventEmpty", startEventCount));
		}
		for (StartEvent startEvent : startEvents) {
			String startEventId = startEvent.getId();
			String startEventName = startEvent.getName();
			if (StringUtils.isEmpty(startEventId)) {
				if (StringUtils.isEmpty(startEventName)) {
					validationList.addError(ValidationErrorType.START, getI18n("errorStartEventEmptyIdName"));
				} else {
					validationList.addError(ValidationErrorType.START, getI18n("errorStartEventEmptyId", startEventName));
				}
			}
			if (!sequenceFlowInOut.containsKey(buildKeyOut(startEvent.getId()))) {
				validationList.addError(ValidationErrorType.START, getI18n("errorStartEventEmptyOutgoing", startEventId));
			}
			Collection<EventDefinition> eventDefinitions = startEvent.getEventDefinitions();
			// The extension check sits inside this loop. A start event with no event definitions
			// is therefore never asked for codUsuExec, and one with two definitions is checked
			// twice.
			for (EventDefinition eventDefinition : eventDefinitions) {
				if (StringUtils.isEmpty(eventDefinition.getTextContent())) {
					validationList.addError(ValidationErrorType.START, getI18n("errorStartEventEmptyDuration", startEventId));
				}
				ExtensionElements extensionElements = startEvent.getExtensionElements();
				if (extensionElements == null) {
					validationList.addError(ValidationErrorType.START, getI18n("errorStartEventEmptyCodUsuExec", startEventId));
					// continue moves on to the next event definition of the same start event.
					continue;
				}
				ModelInstanceImpl modelTask = (ModelInstanceImpl) startEvent.getModelInstance();
	            ModelElementType modelEventDefinitionExtension = modelTask.registerGenericType("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "eventDefinitionExtension");
	            for (ModelElementInstance eventDefinitionExtension : extensionElements.getChildElementsByType(modelEventDefinitionExtension)) {
					String codUsuExec = eventDefinitionExtension.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "codUsuExec");
					// Here codUsuExec is parsed with Double.valueOf, so "-1" is reported while "0"
					// and "5" pass.
					if (StringUtils.isEmpty(codUsuExec) || Double.valueOf(codUsuExec) < 0) {
						validationList.addError(ValidationErrorType.START, getI18n("errorStartEventEmptyCodUsuExec", startEventId));
					}
	            }
			}
		}
	}

	/**
	 * Runs once per user task, checking multi-instance settings, candidate users, and attached
	 * variables and forms. Native forms are collected across all tasks in formularioNativo and
	 * checked together after the loop. Formatted forms are checked per task against the database.
	 */
	private void validaTarefasUsuario(org.camunda.bpm.model.bpmn.instance.Process process, ValidationResultCollector validationList, BigDecimal codPrn, JdbcWrapper jdbc,
			ProcessoNegocioHelper processoNegocioHelper, EntityFacade dwfEntityFacade) throws Exception {
		Collection<UserTask> userTasks = process.getChildElementsByType(UserTask.class);
		Map<String, Collection<FormularioProcessoNegocio>> formularioNativo = new HashMap<>();
		for (UserTask userTask : userTasks) {
			String taskId = userTask.getId();
			Collection<MultiInstanceLoopCharacteristics> multi = userTask.getChildElementsByType(MultiInstanceLoopCharacteristics.class);
			// For a multi-instance task, each completion condition needs text and a language
			// attribute, and each loop cardinality needs text.
			for (ModelElementInstance multiInstance : multi) {
				Collection<CompletionCondition> conditions = multiInstance.getChildElementsByType(CompletionCondition.class);
				for (ModelElementInstance completionCondition : conditions) {
					if (StringUtils.isEmpty(completionCondition.getTextContent())) {
						validationList.addError(ValidationErrorType.TASKUSER, getI18n("errorUserTaskEmptyMultiLanguage", taskId));
					}
					if (StringUtils.isEmpty(completionCondition.getAttributeValue("language"))) {
						validationList.addError(ValidationErrorType.TASKUSER, getI18n("errorUserTaskEmptyMultiLanguage", taskId));
					}
				}
				Collection<LoopCardinality> multiLoops = multiInstance.getChildElementsByType(LoopCardinality.class);
				for (ModelElementInstance loopCardinality : multiLoops) {
					if (StringUtils.isEmpty(loopCardinality.getTextContent())) {
						validationList.addError(ValidationErrorType.TASKUSER, getI18n("errorUserTaskEmptyMultiCompletionCondition", taskId));
					}
				}
			}
			ExtensionElements extensionElements = userTask.getExtensionElements();
			if (extensionElements == null) {
				// Without extension elements no candidate can be defined, so the task is reported;
				// its variables and forms are still checked below.
				validationList.addError(ValidationErrorType.TASKUSER, getI18n("errorUserTaskEmptyUserCandidate", taskId));
			} else {
				ModelInstanceImpl modelTask = (ModelInstanceImpl) userTask.getModelInstance();
	            
	            ModelElementType modelUserCandidate = modelTask.registerGenericType("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "userCandidate");
	            ModelElementType modelUserCandidateAttributes = modelTask.registerGenericType("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "userCandidateAttribute");
	            
				
				// Only the first userCandidate element is examined.
				Iterator<ModelElementInstance> userCandidaIte = extensionElements.getChildElementsByType(modelUserCandidate).iterator();
				// Validar se há um candidato de usuário ou expressão candidato de usuário
				if (userCandidaIte != null && userCandidaIte.hasNext()) {
					ModelElementInstance userCandidate = userCandidaIte.next();
					String expressaoCanditado = null;
					String expressLanguage = null;
					// Only the first dynamicUserCandidate child is read; blank text or language
					// become null through getEmptyAsNull.
					Iterator<ModelElementInstance> it = userCandidate.getChildElementsByType(modelTask.registerGenericType("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "dynamicUserCandidate")).iterator();
					if (it.hasNext()) {
						ModelElementInstance dynamicUserCandidate = it.next();
						expressaoCanditado = StringUtils.getEmptyAsNull(dynamicUserCandidate.getTextContent());
						expressLanguage = StringUtils.getEmptyAsNull(dynamicUserCandidate.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "language"));
						if (expressaoCanditado != null && expressLanguage != null) {
							try {
								// The candidate script is run once, with a context built on zero
								// codes and an empty variable map. Any exception it throws is
								// reported together with the exception message.
								ProgrammableTaskExecutor.executeScriptUserCanditado(expressaoCanditado, expressLanguage,
										new WorkflowTextPlainUtils(new ProgrammableTaskExecutor.ProgrammableTaskCtx(dwfEntityFacade, BigDecimal.ZERO,
												BigDecimal.ZERO, new HashMap<>())));
							} catch (Exception e) {
								validationList.addError(ValidationErrorType.TASKUSER, getI18n("errorUserTaskExpressaoCanditado", taskId, e.getMessage()));
							}
						}
					}
					// A candidate counts as missing only when there is no expression, no language
					// and no userCandidateAttribute child. If just one of expression or language
					// is set, no error is raised here.
					if (expressaoCanditado == null && expressLanguage == null && userCandidate.getChildElementsByType(modelUserCandidateAttributes).size() == 0) {
						validationList.addError(ValidationErrorType.TASKUSER, getI18n("errorUserTaskEmptyUserCandidate", taskId));
					}
				} else {
					// No userCandidate element under the extensions gives the same message as
					// having no extensions.
					validationList.addError(ValidationErrorType.TASKUSER, getI18n("errorUserTaskEmptyUserCandidate", taskId));
				}
			}
			// Variables and forms are looked up by task id. A task with neither is reported, and
			// its form checks are skipped.
			List<Variavel> variaveis = processoNegocioHelper.getVariables(codPrn, null, taskId);
			List<FormularioProcessoNegocio> formularios = processoNegocioHelper.getFormularios(codPrn, null, taskId);
			if (variaveis.isEmpty() && formularios.isEmpty()) {
				validationList.addError(ValidationErrorType.TASKUSER, getI18n("errorUserTaskEmptyVarAndForm", taskId));
				continue;
			}
			// agrupa os formulários nativos pelo nome da instância e valida os formatados
			if (!formularios.isEmpty()) {
				// Native ("N") forms are grouped by instance name across all user tasks, so the
				// same instance used in two tasks ends up in one collection.
				for (FormularioProcessoNegocio form : filterFormType(formularios, "N")) {
					Collection<FormularioProcessoNegocio> formulariosProcesso = formularioNativo.get(form.getNomeInstancia());
					if (formulariosProcesso == null) {
						formulariosProcesso = new ArrayList<>();
					}
					formulariosProcesso.add(form);
					formularioNativo.put(form.getNomeInstancia(), formulariosProcesso);
				}

				// This task's formatted ("F") forms are checked against the database right away;
				// forms of any other type are neither grouped nor checked.
				validaFormularioFormatado(filterFormType(formularios, "F"), validationList, jdbc);
			}
		}
		// Must run after the loop, once native forms from every task have been collected.
		validaFormulariosNativoTarefas(formularioNativo, validationList);
	}

	/**
	 * Caso formulário nativo e não esteja marcado para salvar em sistema de origem; erro deve ser lançado
	 */
	private void validaFormulariosNativoTarefas(Map<String, Collection<FormularioProcessoNegocio>> formularioNativo, ValidationResultCollector validationList) {
		// An instance name passes as soon as any one of its forms, from any task, has
		// salvarDestino set to true; otherwise it gets one error.
		for (String nome : formularioNativo.keySet()) {
			boolean isError = true;
			for (FormularioProcessoNegocio form : formularioNativo.get(nome)) {
				if (StringUtils.toBoolean(form.getSalvarDestino())) {
					isError = false;
					break;
				}
			}
			if (isError) {
				validationList.addError(ValidationErrorType.PROCESS, getI18n("errorFormNativoSave", nome));
			}
		}
	}

	/**
	 * Keeps the forms whose tipo equals the given code exactly; a form with a null tipo is never
	 * kept. Returns a new list, which may be empty.
	 */
	private List<FormularioProcessoNegocio> filterFormType(List<FormularioProcessoNegocio> formularios, String tipo) {
		List<FormularioProcessoNegocio> formulario = new ArrayList<>();
		for (FormularioProcessoNegocio formularioFormatado : formularios) {
			if (tipo.equals(formularioFormatado.getTipo())) {
				formulario.add(formularioFormatado);
			}
		}
		return formulario;
	}

	/**
	 * Validar se o formulário existe.
	 *
	 */
	private void validaFormularioFormatado(List<FormularioProcessoNegocio> formularios, ValidationResultCollector validationList, JdbcWrapper jdbc)
			throws Exception {
		// Every name starts out as "not found". Each one returned by the query is removed, and
		// whatever remains is reported.
		Collection<String> nomeInstancias = new ArrayList<>();
		for (FormularioProcessoNegocio form : formularios) {
			nomeInstancias.add(form.getNomeInstancia());
		}
		// An empty list skips the query, so no IN clause is built from nothing.
		if (nomeInstancias.size() > 0) {
			NativeSql query = null;
			try {
				query = new NativeSql(jdbc);
				query.appendSql(" SELECT ");
				query.appendSql("  NOMEINSTANCIA ");
				query.appendSql("  FROM TDDINS ");
				query.appendSql("  WHERE ");
				// The IN clause is built from the quoted instance names. Only rows with TIPOFORM
				// 'FF' count, so a name stored with another TIPOFORM is still reported.
				query.appendSql(SQLUtils.buildINClauseByValuesWithQuotes("NOMEINSTANCIA", nomeInstancias));
				query.appendSql(" AND TIPOFORM = 'FF' ");
				ResultSet rs = query.executeQuery();
				while (rs.next()) {
					// ArrayList.remove drops one occurrence of the name for each returned row.
					nomeInstancias.remove(rs.getString("NOMEINSTANCIA"));
				}
				for (String nome : nomeInstancias) {
					validationList.addError(ValidationErrorType.PROCESS, getI18n("errorForm", nome));
				}
			} finally {
				// Releases the query's resources even when the query throws.
				NativeSql.releaseResources(query);
			}
		}
	}

	/**
	 * Every gateway needs incoming and outgoing flows. Non-parallel gateways also need a default
	 * flow, plus a condition on each outgoing flow other than the default. Parallel gateways stop
	 * after the flow checks.
	 */
	private void validaGateway(org.camunda.bpm.model.bpmn.instance.Process process, ValidationResultCollector validationList,
			Map<String, Collection<SequenceFlow>> sequenceFlowInOut) {
		Collection<Gateway> gateways = process.getChildElementsByType(Gateway.class);
		for (Gateway gateway : gateways) {
			String gatewayId = gateway.getId();
			String gatewayName = gateway.getName();
			// The id of the default flow, read from the raw "default" attribute and compared with
			// each outgoing flow id below.
			String sequenceDefault = gateway.getAttributeValue("default");
			boolean ehParallelGateway = gateway instanceof ParallelGateway;
			if (StringUtils.isEmpty(gatewayId)) {
				if (StringUtils.isEmpty(gatewayName)) {
					validationList.addError(ValidationErrorType.GATEWAY, getI18n("errorGatewayEmptyIdName"));
				} else {
					validationList.addError(ValidationErrorType.GATEWAY, getI18n("errorGatewayEmptyId", gatewayName));
				}
			}

			if (!sequenceFlowInOut.containsKey(buildKeyIn(gatewayId))) {
				validationList.addError(ValidationErrorType.GATEWAY, getI18n("errorGatewayIncoming", gatewayId));
			}

			Collection<SequenceFlow> sequencesFlowOutgoing = sequenceFlowInOut.get(buildKeyOut(gatewayId));
			if (sequencesFlowOutgoing == null || sequencesFlowOutgoing.size() < 1) {
				validationList.addError(ValidationErrorType.GATEWAY, getI18n("errorGatewayOutgoing", gatewayId));
				// With no outgoing flows there are no conditions to check, so the gateway is left
				// here.
				continue;
			}

			if (!ehParallelGateway) {
				// A single outgoing flow with no default gets one error and skips the remaining
				// checks.
				if (sequencesFlowOutgoing.size() == 1 && StringUtils.isEmpty(sequenceDefault)) {
					validationList.addError(ValidationErrorType.GATEWAY, getI18n("errorGatewayCondition", gatewayId));
					continue;
				}
				if (StringUtils.isEmpty(sequenceDefault)) {
					validationList.addError(ValidationErrorType.GATEWAY, getI18n("errorGatewayConditionPadrao", gatewayId));
				}
				// Example: with flows f1 (the default), f2 with a condition and f3 without one,
				// only f3 is reported. getNullAsEmpty keeps equals from being called on null for a
				// flow with no id.
				for (SequenceFlow sequenceFlow : sequencesFlowOutgoing) {
					String sequenceId = StringUtils.getNullAsEmpty(sequenceFlow.getId());
					if (!sequenceId.equals(sequenceDefault) && (sequenceFlow.getConditionExpression() == null || StringUtils.isEmpty(sequenceFlow.getConditionExpression().getTextContent()))) {
						validationList.addError(ValidationErrorType.SEQUENCE_FLOW, getI18n("errorGatewayCondition", gatewayId, sequenceId));
					}
				}
			}
		}
	}

	/**
	 * Checks each Task child for a name, an id, a name no other task shares, and exactly one
	 * incoming and one outgoing flow.
	 */
	private void validaTarefas(org.camunda.bpm.model.bpmn.instance.Process process, ValidationResultCollector validationList,
			Map<String, Collection<SequenceFlow>> sequenceFlowInOut) {
		Collection<Task> tasks = process.getChildElementsByType(Task.class);
		for (Task task : tasks) {
			String taskId = task.getId();
			String taskName = task.getName();
			if (StringUtils.isEmpty(taskName)) {
				validationList.addError(ValidationErrorType.TASK, getI18n("errorTaskEmptyName", taskId));
			}
			if (StringUtils.isEmpty(taskId)) {
				validationList.addError(ValidationErrorType.TASK, getI18n("errorTaskEmptyId"));
				// Without an id there is no key for the flow lookups, so the task is left after
				// the error.
				continue;
			}
			// Validar se o nome da tarefa é repetido por outras tarefas
			if (!StringUtils.isEmpty(taskName)) {
				// A name shared by two tasks yields one error on each of the two visits.
				Collection<Task> tasksAux = process.getChildElementsByType(Task.class);
				for (Task tsk : tasksAux) {
					if (!StringUtils.isEmpty(tsk.getName()) && !StringUtils.isEmpty(tsk.getId()) && taskName.equals(tsk.getName()) && !taskId.equals(tsk.getId())) {
						validationList.addError(ValidationErrorType.TASK, getI18n("errorTaskEqualsName", taskName));
					}
				}
			}
			Collection<SequenceFlow> sequenceFlowsIn = sequenceFlowInOut.get(buildKeyIn(taskId));
			int qtdSqEntrada = sequenceFlowsIn == null ? 0 : sequenceFlowsIn.size(); // Quantidade de entradas
			// 0 flows picks the "empty" message and 2 or more the "more than one" message; exactly
			// 1 passes. The outgoing check below follows the same rule.
			if (qtdSqEntrada != 1) {
				validationList.addError(ValidationErrorType.TASK, getI18n(qtdSqEntrada > 1 ? "errorTaskIncomingMoreOne" : "errorTaskEmptyIncoming", taskId));
			}

			Collection<SequenceFlow> sequenceFlowsOut = sequenceFlowInOut.get(buildKeyOut(taskId));
			int qtdSqSaida = sequenceFlowsOut == null ? 0 : sequenceFlowsOut.size(); // Quantidade de saídas
			if (qtdSqSaida != 1) {
				validationList.addError(ValidationErrorType.TASK, getI18n(qtdSqSaida > 1 ? "errorTaskOutgoingMoreOne" : "errorTaskEmptyOutgoing", taskId));
			}
		}
	}

	/**
	 * Email service tasks, as chosen by ehSeviceTaskEmail, need an emailExtension with a message,
	 * an SMTP code, a recipient and a subject. Each error carries both the task name and its id.
	 */
	private void validaTarefasEmail(org.camunda.bpm.model.bpmn.instance.Process process, ValidationResultCollector validationList) {
		Collection<ServiceTask> serviceTasks = process.getChildElementsByType(ServiceTask.class);
		for (ServiceTask serviceTask : serviceTasks) {
			if (ehSeviceTaskEmail(serviceTask)) {
				String taskName = serviceTask.getName();
				String taskId = serviceTask.getId();
				ExtensionElements extensionElements = serviceTask.getExtensionElements();
				if (extensionElements == null) {
					validationList.addError(ValidationErrorType.TASKEMAIL, getI18n("errorEmailEmptyFields", taskName, taskId));
					continue;
				}

				ModelInstanceImpl modelTask = (ModelInstanceImpl) serviceTask.getModelInstance();
	            
	            ModelElementType modelEmailTaskExtension = modelTask.registerGenericType("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "emailExtension");
	            if (extensionElements.getChildElementsByType(modelEmailTaskExtension).size() <= 0) {
					validationList.addError(ValidationErrorType.TASKEMAIL, getI18n("errorEmailEmptyFields", taskName, taskId));
	            	continue;
	            }
				for (ModelElementInstance emailExtension : extensionElements.getChildElementsByType(modelEmailTaskExtension)) {
					Iterator<ModelElementInstance> it = emailExtension.getChildElementsByType(modelTask.registerGenericType("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "messageEmail")).iterator();
					// Only the first messageEmail child is read; a missing child and a blank one
					// are reported alike.
					if (!it.hasNext() || StringUtils.isEmpty(it.next().getTextContent())) {
						validationList.addError(ValidationErrorType.TASKEMAIL, getI18n("errorEmailEmptyMessage", taskName, taskId));
					}
					// A missing or unparsable codSmtp falls back to zero, so it is reported just
					// like an explicit 0.
					if (BigDecimalUtil.strToBigDecimalDef(emailExtension.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "codSmtp"), BigDecimal.ZERO).compareTo(BigDecimal.ZERO) == 0) {
						validationList.addError(ValidationErrorType.TASKEMAIL, getI18n("errorEmailEmptyCodSmtp", taskName, taskId));
					}
					if (StringUtils.isEmpty(emailExtension.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "emailTo"))) {
						validationList.addError(ValidationErrorType.TASKEMAIL, getI18n("errorEmailEmptyEmailTo", taskName, taskId));
					}
					if (StringUtils.isEmpty(emailExtension.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "subject"))) {
						validationList.addError(ValidationErrorType.TASKEMAIL, getI18n("errorEmailEmptySubject", taskName, taskId));
					}
				}
			}
		}
	}

	/**
	 * The typeImplementation attribute must equal "Email", ignoring case. A missing or blank
	 * attribute becomes null and never matches.
	 */
	private boolean ehSeviceTaskEmail(ServiceTask serviceTask) {
		return "Email".equalsIgnoreCase(StringUtils.getEmptyAsNull(serviceTask.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "typeImplementation")));
	}

	/**
	 * The prefixes keep the incoming and outgoing lists for the same id apart within one map.
	 */
	private String buildKeyOut(String id) {
		return "out_" + id;
	}

	private String buildKeyIn(String id) {
		return "in_" + id;
	}

    /**
     * The cast passes a null parameter array rather than an array holding one null element.
     */
    private String getI18n(String error) {
    	return getI18n(error, (Object[]) null);
    }
    
    /**
     * Looks up the message key in the bundle for this class with the given parameters and strips
     * the "__PRETTY_MSG__" marker. If the lookup throws, the key itself is returned, so a missing
     * translation shows the raw key.
     */
    private String getI18n(String error, Object... params) {
        String texto = error;
        try {
            texto = I18nServerSideBundle.getString(error, ProcessValidator.class, params)
                    .replace("__PRETTY_MSG__", "");
        } catch(Exception ignore) {
        	texto = error;
        }
        return texto;
    }
}
