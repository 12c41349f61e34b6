/*
 * Defines the operations the workflow module runs against a BPM engine: deploying and querying
 * process definitions, starting, deleting and cancelling instances, claiming and completing tasks,
 * keeping engine users, and reading or writing variables. Deployment, process instance and task
 * ids are plain strings, so callers pass back ids that earlier calls returned.
 */
package br.com.meldaria.workflow.model.engine;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.camunda.bpm.engine.RepositoryService;
import org.camunda.bpm.engine.runtime.ProcessInstance;

public interface ProcessEngineServices
{
	// Controle Deployment
	public Boolean processHasBeenDeployed(String processKey);

	/**
	 * The one-argument form is true for any version of the key; this form checks one exact
	 * version.
	 */
	public Boolean processHasBeenDeployed(String processKey,
										  Integer processVersion);

	/**
	 * ProcessEngineCamunda answers this from the history, so finished instances count as well as
	 * running ones.
	 */
	public Boolean processHasBeenInstantiated(String processKey,
											  Integer processVersion);

	/**
	 * Both deployProcess forms return the new deployment id, and processKey becomes the deployment
	 * name.
	 */
	public String deployProcess(String fullProcessFileName,
								String processKey);

	public String deployProcess(InputStream processFileInputStream,
								String resourceName,
								String processKey);

	public void deleteDeployment(String deploymentId,
								 Boolean cascade);

	public String getDeploymentId(String processKey,
								  Integer processVersion);

	// Controle de Engine
	public LinkedHashMap<String, Object> getProcess();

	public LinkedHashMap<String, Object> getProcessActived();

	// Controle de Instância
	public String startProcessById(String processDefinitionId);

	public String startProcessByKey(String processKey);

	public String startProcessByKey(String processKey,
									Map<String, Object> variables);

	public ProcessInstance startProcessByProcessInstance(String processKey,
														 Map<String, Object> variables);

	public void deleteProceessInstance(String processInstanceId,
									   String deleteReason);

	public void deleteProceessInstance(String processInstanceId,
									   String deleteReason,
									   Boolean skipCustomListeners);

	/**
	 * ProcessEngineCamunda suspends the instance here rather than deleting it.
	 */
	public void cancelProcessInstance(String processInstanceId);

	// Controle de Tarefas
	public void claimTask(String taskId,
						  String userId);

	/**
	 * When isUniqueUserCandidate is false, ProcessEngineCamunda claims the task only if it is
	 * still unassigned.
	 */
	public void claimTask(String taskId,
						  String userId,
						  Boolean isUniqueUserCandidate);

	public void setAssigneeTask(String taskId,
								String userId);

	// Controle de Usuários
	public void createUser(String userId,
						   String userName);

	public void createUser(String userId,
						   String email,
						   String firstName,
						   String lastName);

	public Boolean userIsCreated(String userId);

	public void deleteUser(String userId);

	// Controle de Variáveis
	public void setVariable(String processInstanceId,
							String variableName,
							Object value);

	public void setVariableLocal(String taskId,
								 String variableName,
								 Object value);

	public Object getVariable(String processInstanceId,
							  String variableName);

	public Object getVariableLocal(String taskId,
								   String variableName);

	public Object getVariableLocalTyped(String taskId, String variableName);

	// Controle de Tarefas
	public void finishTask(String taskInstanceId);

	/**
	 * These three query through the RepositoryService they are given, not the implementation's
	 * own.
	 */
	public BigDecimal getProcessId(RepositoryService repositoryService,
								   String processDefinitionId);
	
	public BigDecimal getProcessVersion(RepositoryService repositoryService,
										String processDefinitionId);
	
	public String getProcessKey(RepositoryService repositoryService,
								String processDefinitionId);
	
	public void removeVariable(String processInstanceId, String variableName);
	
	public void removeVariableLocal(String taskId, String variableName);
}
