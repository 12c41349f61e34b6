/*
 * Collects shared string constants for the workflow module: configuration keys, BPMN file and id
 * prefixes, and XML namespace URIs. It also holds the qualified names of the engine listener
 * classes, engine event names, and single-letter codes for element and form types. Only the
 * listener names are computed, when the interface is initialized.
 */
package br.com.meldaria.workflow.utils;

import br.com.meldaria.workflow.model.engine.camunda.listener.EmailTaskListener;
import br.com.meldaria.workflow.model.engine.camunda.listener.ProcessWorkflowListener;
import br.com.meldaria.workflow.model.engine.camunda.listener.ServiceTaskListener;
import br.com.meldaria.workflow.model.engine.camunda.listener.UserTaskWorkflowListener;

public interface WorkflowConstants {
	public static final String NECESSITA_NOVA_VERSAO = "br.com.meldaria.workflow.necessita.nova.versao";
	public static final String NECESSITA_DESPUBLICAR_VERSAO = "br.com.meldaria.workflow.necessita.despublicar.versao";
	public static final String NECESSITA_VARIAVEL_INICIALIZACAO = "br.com.meldaria.workflow.listatarefa.necessita.variavel.inicializacao";
	public static final String MOSTRAR_VERSOES_ANTIGAS = "mostrar_versoes_antigas_processo_negocio";

	public static final String BPMN_FILE_EXTENSION = ".bpmn";
	public static final String PARTICIPANT_PREFIX = "participant_";
	public static final String PROCESS_PREFIX = "process_";
	public static final String PROCESSID_PREFIX = "PROCID_";
	/**
	 * WorkflowUtils.getProcessKeyByProcessId prepends this to a process code and
	 * getProcesIdByProcessKey strips it, so both must use the same value for the round trip to
	 * work.
	 */
	public static final String WORKFLOW_PROCESS_PREFIX = "processo_";
	
	public static final String NAMESPACE_BPMN = "http://www.omg.org/spec/BPMN/20100524/MODEL";
	public static final String NAMESPACE_BPMNSNK = "http://meldaria.com.br/schema/bpmn/bpmnSnkModeler";
	public static final String NAMESPACE_CAMUNDA = "http://camunda.org/schema/1.0/bpmn";
	public static final String NAMESPACE_XMLNS = "http://www.w3.org/2000/xmlns/";
	
	// Caminhos dos Listeners para ser usado como atributo do camunda elementos
	public static final String PROCESS_LISTENER 	= ProcessWorkflowListener.class.toString().substring(6);
	/**
	 * For a class, Class.toString returns "class " followed by the qualified name; substring(6)
	 * drops those six characters, leaving the fully qualified listener class name, as for
	 * PROCESS_LISTENER above.
	 */
	public static final String EMAILTASK_LISTENER 	= EmailTaskListener.class.toString().substring(6);
	public static final String USERTASK_LISTENER 	= UserTaskWorkflowListener.class.toString().substring(6);
	public static final String SERVICETASK_LISTENER = ServiceTaskListener.class.toString().substring(6);
	
	/**
	 * Camunda listener event names: start, end and take for execution listeners; create,
	 * assignment, complete and delete for task listeners.
	 */
	public static final String ENGINE_EVENTNAME_START  = "start";
	public static final String ENGINE_EVENTNAME_END    = "end";
	public static final String ENGINE_EVENTNAME_TAKE   = "take";
	public static final String ENGINE_EVENTNAME_CREATE = "create";
	public static final String ENGINE_EVENTNAME_ASSIGNMENT = "assignment";
	public static final String ENGINE_EVENTNAME_COMPLETE = "complete";
	public static final String ENGINE_EVENTNAME_DELETE = "delete";
	
	/**
	 * Element type codes: T for a task, P for a process.
	 */
	public static final String ELEMENT_TYPE_TAREFA = "T";
	public static final String ELEMENT_TYPE_PROCESSO = "P";
	
	public static final String FORM_TYPE_NATIVO = "N";
	public static final String FORM_TYPE_FORMATADO = "F";
	
	public static final String FORM_EXTENSION = "formExtension";
	public static final String FORM_NATIVO_EXTENSION = "formNativoExtension";
	
}
