/*
 * Gives callers one shared ProcessEngineServices instance, always backed by the Camunda
 * implementation.
 */
package br.com.meldaria.workflow.model.engine;

import br.com.meldaria.workflow.model.engine.camunda.ProcessEngineCamunda;

public abstract class DefaultProcessEngineService implements ProcessEngineServices
{
	public static ProcessEngineServices getInstance()
	{
		return ProcessEngineCamunda.getSingleton();
	}
}
