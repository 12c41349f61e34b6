/*
 * Reacts to lifecycle events of a process instance. It resolves the process code, version and key
 * from the deployed definition, and does nothing unless all three are found. Every event is
 * recorded through ListaTarefaHelper.setInstanciaProcesso. On "start" it also persists the process
 * variables, with attachment-type values converted first. It then copies the first codUsuExec
 * attribute found in the start element's extension elements into the
 * WORKFLOW_USUARIO_INICIADOR_PROCESSO variable, which UserTaskWorkflowListener later falls back on
 * to identify a user.
 */
package br.com.meldaria.workflow.model.engine.camunda.listener;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.workflow.model.engine.DefaultProcessEngineService;
import br.com.meldaria.workflow.model.engine.ProcessEngineServices;
import br.com.meldaria.workflow.model.helper.ListaTarefaHelper;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import org.camunda.bpm.engine.RepositoryService;
import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.camunda.bpm.engine.delegate.ExecutionListener;
import org.camunda.bpm.model.bpmn.instance.ExtensionElements;
import org.camunda.bpm.model.bpmn.instance.FlowElement;
import org.camunda.bpm.model.xml.instance.ModelElementInstance;

/**
 * Classe para capiturar eventos no ciclo de vida da instância de um processo.
 *
 */
public class ProcessWorkflowListener implements ExecutionListener {

  @Override
  public void notify(DelegateExecution delegateExecution) throws MGEModelException {

    JapeSession.SessionHandle hnd = null;

    try {
      hnd = JapeSession.open();

      RepositoryService repositoryService = delegateExecution.getProcessEngineServices().getRepositoryService();
      String processDefinitionId = delegateExecution.getProcessDefinitionId();

      ProcessEngineServices engineCamundaHelper = DefaultProcessEngineService.getInstance();
      // The engine's process instance id is expected to be numeric; otherwise the constructor
      // throws and the catch below rethrows it.
      BigDecimal processInstanceId = new BigDecimal(delegateExecution.getProcessInstanceId());
      BigDecimal codPrn = engineCamundaHelper.getProcessId(repositoryService, processDefinitionId);
      BigDecimal versao = engineCamundaHelper.getProcessVersion(repositoryService, processDefinitionId);
      String processKey = engineCamundaHelper.getProcessKey(repositoryService, processDefinitionId);

      // Definitions the engine helper cannot map to a code, version and key are skipped silently,
      // so events from them leave no record.
      if (codPrn != null && versao != null && processKey != null) {
        ListaTarefaHelper listaTarefaHelper = new ListaTarefaHelper();

        // The event name is passed through, so the helper receives start, end and any other
        // configured event alike.
        listaTarefaHelper.setInstanciaProcesso(delegateExecution.getEventName(), codPrn, versao, processInstanceId);

        if ("start".equals(delegateExecution.getEventName())) {
          // persiste variáveis associadas ao processo.
          listaTarefaHelper.persistirVariaveis(codPrn, versao, processInstanceId, null, processKey,
              preparaVariaveis(processInstanceId, listaTarefaHelper, delegateExecution.getVariables()));

          // Para setar o usuário iniciador do processo pega diretamente do modelo do mesmo
          FlowElement flowElement = delegateExecution.getBpmnModelElementInstance();

          if (flowElement != null) {
            ExtensionElements extensionElements = flowElement.getExtensionElements();

            if (extensionElements != null) {
              Collection<ModelElementInstance> elementInstances = extensionElements.getElements();

              if (elementInstances != null) {
                for (ModelElementInstance elem : elementInstances) {
                  // The loop stops at the first extension element that has a codUsuExec attribute,
                  // so a later one never overrides it; if none has it, the variable stays unset.
                  String codUsuExec = elem.getAttributeValue("codUsuExec");

                  if (codUsuExec != null) {
                    delegateExecution.setVariable("WORKFLOW_USUARIO_INICIADOR_PROCESSO", codUsuExec);
                    break;
                  }
                }
              }
            }
          }
        }
      }
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    } finally {
      JapeSession.close(hnd);
    }
  }

  /**
   * Replaces each attachment-type value in the engine's variable map with the result of
   * criarVariavelAnexo and returns the same map. Null values are left untouched, and other values
   * are cast to String before the check.
   */
  private Map<String, Object> preparaVariaveis(BigDecimal processInstanceId, ListaTarefaHelper listaTarefaHelper,
      Map<String, Object> variables) throws Exception {

    for (String varName : variables.keySet()) {
      Object value = variables.get(varName);

      if (value != null && listaTarefaHelper.ehCampoTipoAnexo((String) value)) {
        variables.put(varName, listaTarefaHelper.criarVariavelAnexo(processInstanceId, varName, (String) value));
      }
    }

    return variables;
  }
}
