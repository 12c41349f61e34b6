/*
 * Static accessor that returns the BpmnModelCamunda singleton as the BpmnModel to use.
 */
package br.com.meldaria.workflow.model.bpmn;

public abstract class DefaultBpmnModel implements BpmnModel {

	public static BpmnModel getInstance() {
		return BpmnModelCamunda.getSingleton();
	}

}
