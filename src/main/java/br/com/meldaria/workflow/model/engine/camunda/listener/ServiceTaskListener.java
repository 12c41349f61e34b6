/*
 * Runs the programmable actions configured on a BPMN service task. A count kept in the
 * JapeSessionContext under a per-element key limits how many times the same element may run, up to
 * the br.com.meldaria.workflow.max.instanceoftask parameter. Each serviceTaskExtension child
 * builds a ProgrammableTaskExecutor from its type, module, class, script format, script and
 * procedure attributes. The executor runs with the current task variables, and the variables are
 * then reloaded and copied back into the execution. On failure, a failed-execution history row is
 * queued on an asynchronous task and the exception is rethrown to the engine.
 */
package br.com.meldaria.workflow.model.engine.camunda.listener;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.workflow.model.helper.ListaTarefaHelper;
import br.com.meldaria.workflow.model.services.ListaTarefaSPBean;
import br.com.meldaria.workflow.programmabletask.ProgrammableTaskExecutor;
import br.com.meldaria.workflow.programmabletask.TipoAcaoProgramada;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.camunda.bpm.engine.delegate.JavaDelegate;
import org.camunda.bpm.model.bpmn.instance.ExtensionElements;
import org.camunda.bpm.model.bpmn.instance.ServiceTask;
import org.camunda.bpm.model.xml.impl.ModelInstanceImpl;
import org.camunda.bpm.model.xml.instance.ModelElementInstance;
import org.camunda.bpm.model.xml.type.ModelElementType;

public class ServiceTaskListener implements JavaDelegate
{

  @Override
  public void execute(DelegateExecution delegateExecution) throws Exception
  {
    final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

    // For an activity instance id such as "Task_1:42", the element id is "Task_1" and the instance
    // id is 42, which falls back to zero if that part is not numeric.
    String[] parts = delegateExecution.getActivityInstanceId().split(":");
    final String taskIdElemento = parts[0];
    final BigDecimal taskInstanceId = BigDecimalUtil.strToBigDecimalDef(parts[1], BigDecimal.ZERO); // Essa é a
                                                                                                    // IDINSTELE
    final BigDecimal processInstanceId = BigDecimalUtil.valueOf(delegateExecution.getProcessInstanceId());

    final ModelElementInstance modelElementInstance = delegateExecution.getBpmnModelElementInstance();

    final ModelInstanceImpl modelTask = (ModelInstanceImpl) modelElementInstance.getModelInstance();
    final ServiceTask task = (ServiceTask) modelTask.getModelElementById(taskIdElemento);

    ExtensionElements extensionElements = task.getExtensionElements();

    // The check and increment share the key "flow_qtd_instancias_" plus the element id. With a
    // maximum of 3, the stored count goes 0, 1, 2 across three runs, which pass, and the fourth
    // run sees 3 and throws WKF_E00042.
    Integer qtdMaxInstanceOfTasks = MGECoreParameter.getParameterAsInt("br.com.meldaria.workflow.max.instanceoftask");
    Integer qtdInstancesOftask = (Integer) JapeSessionContext.getProperty("flow_qtd_instancias_" + taskIdElemento);

    if (qtdInstancesOftask == null)
      qtdInstancesOftask = 0;

    if (qtdInstancesOftask >= qtdMaxInstanceOfTasks.intValue()) {
      // Não permite que a mesma instância execute uma serviceTask mais do que um número máximo parametrizado no MGECoreParameter.
      throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "WKF_E00042",
          new IllegalStateException(getI18n("qtdMaxInstanceOfTasksExceeded", taskIdElemento)));
    }

    // The count is incremented before any extension is read, so a run whose action later fails
    // still counts toward the limit.
    JapeSessionContext.putProperty("flow_qtd_instancias_" + taskIdElemento, qtdInstancesOftask + 1);

    ModelElementType modelServiceTaskExtension = modelTask
        .registerGenericType("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "serviceTaskExtension");

    Collection<ModelElementInstance> serviceTaskExtensions = extensionElements.getChildElementsByType(modelServiceTaskExtension);

    if (!serviceTaskExtensions.isEmpty()) {
      // Extensions run in document order, and an exception in one stops the rest, because it is
      // rethrown out of the loop.
      for (final ModelElementInstance serviceTaskExtension : serviceTaskExtensions) {

        final long tempoInicial = System.currentTimeMillis();

        // The type attribute decides which kind of action the executor performs; the other
        // attributes supply what that action needs.
        final TipoAcaoProgramada acao = TipoAcaoProgramada.fromString(serviceTaskExtension
            .getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "type"));

        ProgrammableTaskExecutor taskExecutor = new ProgrammableTaskExecutor();
        taskExecutor.setTipoAcao(acao);

        taskExecutor.setCodModulo(BigDecimalUtil.strToBigDecimalDef(
            serviceTaskExtension.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "module"),
            BigDecimal.ZERO));

        taskExecutor.setClassName(
            serviceTaskExtension.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "class"));

        taskExecutor.setScriptFormat(
            serviceTaskExtension.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "scriptFormat"));

        taskExecutor.setScript(
            serviceTaskExtension.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "script"));

        taskExecutor.setProcName(
            serviceTaskExtension.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "prcName"));

        taskExecutor.setTaskId(task.getId());

        try {
          Map<String, Object> campos = new ListaTarefaHelper().getVariaveis(processInstanceId, taskInstanceId);

          // Variables are read just before execution so that values written by an earlier
          // extension in the same loop are seen by the next one.
          taskExecutor.executaTarefa(dwfFacade, processInstanceId, taskInstanceId, campos);

          // Recarrega os dados que foram salvos no ctx
          campos = new ListaTarefaHelper().getVariaveis(processInstanceId, taskInstanceId);
          // Each value reloaded after execution is set on the engine execution, so later BPMN
          // elements see what the action saved.
          for (String nomeCampo : campos.keySet()) {
            delegateExecution.setVariable(nomeCampo, campos.get(nomeCampo));
          }

        } catch (Exception e) { // Em caso de erro
          // The duration is taken at the failure, not when the asynchronous task runs later.
          final long tempoExecucao = System.currentTimeMillis() - tempoInicial;
          // The history row is written later through AsyncAction, so an error while saving it is
          // only printed and never hides the original exception.
          AsyncAction.AsyncTask aTask = new AsyncAction.AsyncTask("Log de falha execuÃ§Ã£o de tarefas", true, true);

          aTask.setTaskBody(new Runnable() {
            @Override
            public void run() {
              try {
                /** Salvar histórico de erro caso a tarefa não tenha sido executada... */
                DynamicVO historyVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("HistoricoInstanciaProcesso");
                // The row records the process instance, task instance and element id, with TIPO S,
                // STATUS F, the elapsed milliseconds and a summary naming the action and the error
                // message.
                historyVO.setProperty("IDINSTPRN", processInstanceId);
                historyVO.setProperty("IDINSTELE", taskInstanceId);
                historyVO.setProperty("IDELEMENTO", taskIdElemento);
                historyVO.setProperty("TIPO", "S"); // S de ServiceTask

                historyVO.setProperty("DHEXECUCAO", TimeUtils.getNow());
                historyVO.setProperty("TEMPOEXECUCAO", new BigDecimal(tempoExecucao));
                historyVO.setProperty("STATUS", "F");
                historyVO.setProperty("RESUMO", "Erro ao executar servico: " + acao + ", " + e.getMessage());

                dwfFacade.createEntity("HistoricoInstanciaProcesso", historyVO);

              } catch (Exception e1) {
                e1.printStackTrace();
              }
            }
          });

          AsyncAction.addTask(aTask);

          // Rethrowing lets the engine handle the failed step as usual.
          throw e;
        }
      }
    }
  }

  /**
   * Looks up a localized message by key in the bundle associated with ListaTarefaSPBean, filling
   * in the given parameters.
   */
  private String getI18n(String error, Object... params)
  {
    return I18nServerSideBundle.getString(error, ListaTarefaSPBean.class, params);
  }
}
