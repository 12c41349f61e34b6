/*
 * Sends an email when a BPMN service task runs, by queuing it with FilaMsgUtil instead of
 * delivering it inline. The task's element id and instance id come from the activity instance id.
 * The first emailExtension child of the task's extension elements supplies the SMTP account,
 * recipient, subject and a messageEmail body. Recipient, subject and body each pass through
 * WorkflowUtils.textPlainProcessor, with a context built from the process and task variables. If
 * the task has no emailExtension, nothing is sent. Every failure is wrapped in an
 * MGEModelException, and the JapeSession opened at the start is closed in finally.
 */
package br.com.meldaria.workflow.model.engine.camunda.listener;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.email.FilaMsgUtil;
import br.com.meldaria.workflow.model.helper.ListaTarefaHelper;
import br.com.meldaria.workflow.programmabletask.ProgrammableTaskExecutor;
import br.com.meldaria.workflow.programmabletask.WorkflowTextPlainUtils;
import br.com.meldaria.workflow.utils.WorkflowUtils;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.camunda.bpm.engine.delegate.JavaDelegate;
import org.camunda.bpm.model.bpmn.instance.ExtensionElements;
import org.camunda.bpm.model.bpmn.instance.ServiceTask;
import org.camunda.bpm.model.xml.impl.ModelInstanceImpl;
import org.camunda.bpm.model.xml.instance.ModelElementInstance;
import org.camunda.bpm.model.xml.type.ModelElementType;

public class EmailTaskListener implements JavaDelegate {

	@Override
	public void execute(DelegateExecution delegateExecution) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			ModelElementInstance modelElementInstance = delegateExecution.getBpmnModelElementInstance();

			// The activity instance id holds the element id and the instance number, split on ':'.
			// For "Task_1:42", taskIdElemento is "Task_1" and taskInstanceId is 42; if the second
			// part is not numeric, the default of zero is used.
			String[] parts = delegateExecution.getActivityInstanceId().split(":");
			String taskIdElemento = parts[0];
			BigDecimal taskInstanceId = BigDecimalUtil.strToBigDecimalDef(parts[1], BigDecimal.ZERO); // Essa é a
																																										// IDINSTELE
			BigDecimal processInstanceId = BigDecimalUtil.valueOf(delegateExecution.getProcessInstanceId());

			ServiceTask task = (ServiceTask) modelElementInstance.getModelInstance().getModelElementById(taskIdElemento);
			ExtensionElements extensionElements = task.getExtensionElements();

			ModelInstanceImpl modelTask = (ModelInstanceImpl) modelElementInstance.getModelInstance();

			// The custom namespace elements are not part of the standard BPMN model, so they are
			// registered as generic types before child elements can be looked up by type.
			ModelElementType modelEmailTaskExtension = modelTask
					.registerGenericType("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "emailExtension");
			// A task with no extension elements at all has no emailExtension either.
			Collection<ModelElementInstance> modelEleInstances = extensionElements == null ? Collections.emptyList()
					: extensionElements.getChildElementsByType(modelEmailTaskExtension);

			// Only the first emailExtension is used; any further ones are ignored.
			if (!modelEleInstances.isEmpty()) {
				ModelElementInstance emailExtension = modelEleInstances.iterator().next();

				// Variables are loaded for this process and task instance so the text processor
				// can resolve references to them in the recipient, subject and body.
				Map<String, Object> campos = new ListaTarefaHelper().getVariaveis(processInstanceId, taskInstanceId);
				
				WorkflowTextPlainUtils textPlainUtils = new WorkflowTextPlainUtils( 
						new ProgrammableTaskExecutor.ProgrammableTaskCtx(EntityFacadeFactory.getDWFFacade(),
								processInstanceId, taskInstanceId, campos));

				// A missing or non-numeric codSmtp attribute gives a null account here.
				BigDecimal codSmtp = BigDecimalUtil.strToBigDecimalDef(
					emailExtension.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "codSmtp"), null);

				String emailTo =			
					WorkflowUtils.textPlainProcessor(emailExtension.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "emailTo"), null, textPlainUtils);
				String subject =																																																											
					WorkflowUtils.textPlainProcessor(emailExtension.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "subject"), null, textPlainUtils);

				ModelElementType modelMessageEmail = modelTask
						.registerGenericType("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "messageEmail");
				Collection<ModelElementInstance> messageEmailInstances = emailExtension
						.getChildElementsByType(modelMessageEmail);
				
				// The body comes from the first messageEmail child's text content; next() throws
				// NoSuchElementException when there is none, and the catch below wraps it.
				ModelElementInstance messageEmailInstance = messageEmailInstances.iterator().next();
				String messageEmail = WorkflowUtils.textPlainProcessor(messageEmailInstance.getTextContent(), null, textPlainUtils);

				FilaMsgUtil.Email email = new FilaMsgUtil.Email(emailTo, subject, messageEmail);
				email.setContaSMTP(codSmtp);
				FilaMsgUtil.enviaEmail(EntityFacadeFactory.getDWFFacade(), email);
			}
		} catch (Exception e) {
			// Any exception, including ones from parsing or from the queue, reaches the engine as
			// this single model exception.
			throw MGEModelException.prettyMsg( "Erro ao enviar o E-mail para fila de Emails", e);
		} finally {
			// Closing in finally releases the session on both success and failure.
			JapeSession.close(hnd);
		}
	}
}
