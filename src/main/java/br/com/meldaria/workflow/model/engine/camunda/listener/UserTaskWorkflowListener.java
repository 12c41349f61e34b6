/*
 * Records the lifecycle of BPMN user tasks in the task list tables and keeps their candidate users
 * up to date. It works only when the process code and version can be resolved from the definition.
 * Every event is first recorded through setInstanciaTarefa, using a user id taken from the
 * assignee or, failing that, from the process initiator variable set by ProcessWorkflowListener.
 * Create, assignment and delete then each get extra handling. Any exception becomes an
 * IllegalStateException, and the JapeSession is always closed.
 */
package br.com.meldaria.workflow.model.engine.camunda.listener;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.workflow.model.engine.DefaultProcessEngineService;
import br.com.meldaria.workflow.model.engine.ProcessEngineServices;
import br.com.meldaria.workflow.model.helper.ListaTarefaHelper;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;

import org.apache.log4j.Logger;
import org.camunda.bpm.engine.RepositoryService;
import org.camunda.bpm.engine.delegate.DelegateTask;
import org.camunda.bpm.engine.delegate.TaskListener;

/**
 * Classe TaskListener para capiturar eventos das tarefas do fluxo.
 *
 */
public class UserTaskWorkflowListener implements TaskListener {

  /**
   * Unused; errors are rethrown to the engine instead.
   */
  private static final Logger log = Logger.getLogger(UserTaskWorkflowListener.class.getName());

  @Override
  public void notify(DelegateTask delegateTask) {

    JapeSession.SessionHandle hnd = null;

    try {
      hnd = JapeSession.open();

      RepositoryService repositoryService = delegateTask.getProcessEngineServices().getRepositoryService();
      String processDefinitionId = delegateTask.getProcessDefinitionId();

      ProcessEngineServices engineCamundaHelper = DefaultProcessEngineService.getInstance();
      BigDecimal codPrn = engineCamundaHelper.getProcessId(repositoryService, processDefinitionId);
      BigDecimal versao = engineCamundaHelper.getProcessVersion(repositoryService, processDefinitionId);

      if (codPrn != null && versao != null) {
        String eventName = delegateTask.getEventName();
        BigDecimal userId = buildUsuarioId(delegateTask);
        BigDecimal processInstanceId = new BigDecimal(delegateTask.getProcessInstanceId());
        // The engine's task id is converted to a number and used as the task instance key,
        // together with the process instance id.
        BigDecimal taskInstanceId = new BigDecimal(delegateTask.getId());
        String taskKey = delegateTask.getTaskDefinitionKey();

        ListaTarefaHelper listaTarefaHelper = new ListaTarefaHelper();
        listaTarefaHelper.setInstanciaTarefa(eventName, userId, processInstanceId, taskInstanceId, taskKey);

        // On create, the candidate users are set from the model only when no dynamic candidate
        // expression applies to this task instance; a null user asks the helper to use its
        // defaults.
        if ("create".equals(delegateTask.getEventName())) {
          if (listaTarefaHelper.getExpressaoCandidatoDinamico(codPrn, versao, processInstanceId,
              taskInstanceId) == null) {
            listaTarefaHelper.setUsuarioCandidatoTarefa(codPrn, processInstanceId, taskInstanceId, taskKey, null);
          }
        } else if ("assignment".equals(delegateTask.getEventName())) {
          // On assignment, the candidate is set to the new assignee.
          listaTarefaHelper.setUsuarioCandidatoTarefa(codPrn, processInstanceId, taskInstanceId, taskKey,
              delegateTask.getAssignee());
        } else if ("delete".equals(delegateTask.getEventName())) {
          // On delete, the existing InstanciaTarefa row is marked as concluded rather than
          // removed; if the row is missing, the resulting error fails the engine step below.
          PersistentLocalEntity persistent = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey(
              "InstanciaTarefa", new Object[] { processInstanceId, taskInstanceId });
          DynamicVO instanciaTarefaVO = (DynamicVO) persistent.getValueObject();
          instanciaTarefaVO.setProperty("DHCONCLUSAO", TimeUtils.getNow());
          // Writing the value object back persists the conclusion time.
          persistent.setValueObject(instanciaTarefaVO);
        }
      }
    } catch (Exception e) {
      throw new IllegalStateException(e.getMessage(), e);
    } finally {
      JapeSession.close(hnd);
    }
  }

  /**
   * Returns the assignee as a number when there is one, otherwise the initiator stored in
   * WORKFLOW_USUARIO_INICIADOR_PROCESSO, with an empty string treated as absent, otherwise null.
   * For example, assignee "15" gives 15, and no assignee with an initiator of "" gives null. A
   * non-numeric value makes the constructor throw, which notify wraps.
   */
  private BigDecimal buildUsuarioId(DelegateTask delegateTask) {
    if (delegateTask.getAssignee() != null) {
      return new BigDecimal(delegateTask.getAssignee());
    }

    String usuarioIniciadorProcesso = StringUtils.getEmptyAsNull((String) delegateTask
        .getVariable("WORKFLOW_USUARIO_INICIADOR_PROCESSO"));
    if (usuarioIniciadorProcesso != null) {
      return new BigDecimal(usuarioIniciadorProcesso);
    }

    return null;
  }

}
