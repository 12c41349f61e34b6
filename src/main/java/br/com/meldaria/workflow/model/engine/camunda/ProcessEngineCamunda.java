/*
 * Adapts a JTA-configured Camunda engine to ProcessEngineServices and keeps one lazily built
 * instance. The constructor builds the engine behind a dynamic proxy and caches its services once.
 * TaskService and RuntimeService are fetched through that proxy, so every call on those two cached
 * fields runs inside a CurrentCamundaCall registered on the current thread, and post actions added
 * during the call run after it returns normally. Repository, history, identity and management
 * calls go straight to the engine.
 */
package br.com.meldaria.workflow.model.engine.camunda;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.workflow.model.ProcessWorkflow;
import br.com.meldaria.workflow.model.engine.DefaultProcessEngineService;
import br.com.meldaria.workflow.model.engine.ProcessEngineServices;
import br.com.meldaria.workflow.utils.WorkflowUtils;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.TransactionManager;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.camunda.bpm.engine.AuthorizationService;
import org.camunda.bpm.engine.CaseService;
import org.camunda.bpm.engine.DecisionService;
import org.camunda.bpm.engine.ExternalTaskService;
import org.camunda.bpm.engine.FilterService;
import org.camunda.bpm.engine.HistoryService;
import org.camunda.bpm.engine.IdentityService;
import org.camunda.bpm.engine.ManagementService;
import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.RepositoryService;
import org.camunda.bpm.engine.RuntimeService;
import org.camunda.bpm.engine.TaskService;
import org.camunda.bpm.engine.identity.User;
import org.camunda.bpm.engine.impl.cfg.JtaProcessEngineConfiguration;
import org.camunda.bpm.engine.repository.Deployment;
import org.camunda.bpm.engine.repository.ProcessDefinition;
import org.camunda.bpm.engine.runtime.ProcessInstance;
import org.camunda.bpm.engine.runtime.VariableInstance;
import org.camunda.bpm.engine.task.Task;
import org.camunda.bpm.engine.variable.value.TypedValue;

public class ProcessEngineCamunda extends DefaultProcessEngineService
{
	/**
	 * Stays null until a getSingleton call succeeds; a failed build throws out of the constructor
	 * before assignment, so the next call tries again.
	 */
	private static ProcessEngineCamunda instance = null;
	private ProcessEngine processEngine = null;
	private AuthorizationService authorizationService = null;
	private CaseService caseService = null;
	private DecisionService decisionService = null;
	private ExternalTaskService externalTaskService = null;
	private FilterService filterService = null;
	private IdentityService identityService = null;
	private HistoryService historyService = null;
	private ManagementService managementService = null;
	private RepositoryService repositoryService = null;
	private RuntimeService runtimeService = null;
	private TaskService taskService = null;

	private Logger logger = LogManager.getLogger(ProcessEngineCamunda.class.getName());

	private ProcessEngineCamunda()
	{
		// Must come first: every service below is fetched from the proxied engine, which is what
		// wraps the task and runtime services.
		processEngine = buildProcessEngine();
		authorizationService = processEngine.getAuthorizationService();
		caseService = processEngine.getCaseService();
		decisionService = processEngine.getDecisionService();
		externalTaskService = processEngine.getExternalTaskService();
		filterService = processEngine.getFilterService();
		identityService = processEngine.getIdentityService();
		historyService = processEngine.getHistoryService();
		managementService = processEngine.getManagementService();
		repositoryService = processEngine.getRepositoryService();
		runtimeService = processEngine.getRuntimeService();
		taskService = processEngine.getTaskService();
	}

	/**
	 * Synchronized, so two threads arriving first build one engine.
	 */
	public static synchronized ProcessEngineServices getSingleton()
	{
		if(instance == null)
		{
			instance = new ProcessEngineCamunda();
		}

		return instance;
	}

	private ProcessEngine buildProcessEngine()
	{

		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		TransactionManager txMgr = null;

		try
		{
			// On failure the error is logged and the engine is not built.
			txMgr = TXManagerUtil.lookup();
		} 
		catch(Exception e)
		{
			logger.error("Falha ao instanciar a engine de processos.");
			// The lookup failure escapes as an unchecked exception through the constructor and
			// getSingleton.
			throw new IllegalStateException("Falha ao instanciar a engine de processos.", e);
		}

		// The engine joins the container's JTA transactions: with transactions externally managed
		// it does not commit or roll back on its own, and it uses the shared data source and
		// transaction manager.
		JtaProcessEngineConfiguration pec = new JtaProcessEngineConfiguration();
		pec.setDatabaseTablePrefix("CMD_");//prefixo utilizado em todas as tabelas do camunda.
		pec.setDataSource(jdbc.getDataSource());
		pec.setJdbcBatchProcessing(false);
		pec.setTransactionManager(txMgr);
		pec.setDatabaseSchemaUpdate("true");
		pec.setJobExecutorActivate(true);// habilita o job executor
		pec.setTransactionsExternallyManaged(true);
		// Full history makes the history queries used below cover ended instances as well as
		// running ones.
		pec.setHistory("full");
		pec.setDatabaseSchemaUpdate("false");

		// Only the proxy is returned, so the services cached in the constructor are the wrapped
		// ones; the raw engine lives only inside the handler.
		ProcessEngine peDelegate = pec.buildProcessEngine();
		return (ProcessEngine) Proxy.newProxyInstance(
				Thread.currentThread()
						.getContextClassLoader(),
				new Class<?>[] { ProcessEngine.class },
				new ProcessEngineProxyIH(peDelegate));
	}

	@Override
	public Boolean processHasBeenDeployed(String processKey)
	{
		// True when any version of the key is deployed; an unknown key gives an empty list and
		// false.
		return !repositoryService.createProcessDefinitionQuery()
				.processDefinitionKey(processKey)
				.list()
				.isEmpty();
	}

	@Override
	public Boolean processHasBeenDeployed(String processKey, Integer processVersion)
	{
		return repositoryService.createProcessDefinitionQuery()
				.processDefinitionKey(processKey)
				.processDefinitionVersion(processVersion)
				.singleResult() != null;
	}

	@Override
	public Boolean processHasBeenInstantiated(String processKey, Integer processVersion)
	{
		// Looks the definition up by key and version, then counts its historic instances; an
		// undeployed version gives false without touching history.
		ProcessDefinition process = repositoryService.createProcessDefinitionQuery()
				.processDefinitionKey(processKey)
				.processDefinitionVersion(processVersion)
				.singleResult();

		if(process != null)
		{
			return historyService.createHistoricProcessInstanceQuery()
					.processDefinitionId(process.getId())
					.list()
					.size() >= 1;
		}
		return false;

	}

	@Override
	public String deployProcess(String fullProcessFileName, String processKey)
	{
		// The file is read from the classpath, and processKey is used only as the deployment name,
		// not checked against the key inside the file.
		Deployment deployment =
				repositoryService.createDeployment()
						.addClasspathResource(fullProcessFileName)
						.name(processKey)
						.deploy();

		return deployment.getId();
	}

	@Override
	public String deployProcess(InputStream processFileInputStream,
								String resourceName, String processKey)
	{
		Deployment deployment =
				repositoryService.createDeployment()
						.addInputStream(resourceName, processFileInputStream)
						.name(processKey)
						.deploy();

		return deployment.getId();
	}

	@Override
	public void deleteDeployment(String deploymentId, Boolean cascade)
	{
		// A null id, such as getDeploymentId's result for an undeployed version, is ignored.
		if(deploymentId != null)
		{
			// In Camunda a cascading delete also removes the deployment's process instances and
			// history.
			repositoryService.deleteDeployment(deploymentId, cascade);
			// suspende a definição de job com o mesmo id do deployment
			managementService.suspendJobDefinitionById(deploymentId);
		}
	}

	@Override
	public String getDeploymentId(String processKey, Integer processVersion)
	{
		ProcessDefinition processDefinition =
				repositoryService.createProcessDefinitionQuery()
						.processDefinitionKey(processKey)
						.processDefinitionVersion(processVersion)
						.singleResult();

		// Returns null when no definition has that key and version.
		if(processDefinition != null)
		{
			return processDefinition.getDeploymentId();
		}
		return null;
	}

	@Override
	public LinkedHashMap<String, Object> getProcess()
	{
		LinkedHashMap<String, Object> processes = new LinkedHashMap<String, Object>();
		// Lists every deployed version of every key; the LinkedHashMap keeps the query order.
		List<ProcessDefinition> processList = repositoryService.createProcessDefinitionQuery().list();

		for(ProcessDefinition process : processList)
		{
			ProcessWorkflow processWorkflow = new ProcessWorkflow();
			String processKey = process.getKey();
			Integer processVersion = process.getVersion();
			processWorkflow.setProcessId(process.getId());
			processWorkflow.setProcessKey(processKey);
			processWorkflow.setProcessVersion(processVersion);
			processWorkflow.setNome(process.getName());
			// The numeric process code is derived from the key by WorkflowUtils, and the version
			// is copied as a BigDecimal, staying null if the definition has none.
			processWorkflow.setCodPrn(WorkflowUtils.getProcesIdByProcessKey(processKey));
			processWorkflow.setVersao(processVersion != null ?
					new BigDecimal(processVersion) : null);
			processes.put(processWorkflow.getProcessId(), processWorkflow);
		}

		return processes;
	}

	@Override
	public LinkedHashMap<String, Object> getProcessActived()
	{
		LinkedHashMap<String, Object> processes = new LinkedHashMap<String, Object>();
		// latestVersion keeps one definition per key, its highest version, sorted by key: with key
		// a at versions 1 and 2 and key b at version 1, the map holds a's version 2 and b's
		// version 1.
		List<ProcessDefinition> processList =
				repositoryService
						.createProcessDefinitionQuery()
						.orderByProcessDefinitionKey()
						.asc()
						.latestVersion()
						.list();

		for(ProcessDefinition process : processList)
		{
			ProcessWorkflow processWorkflow = new ProcessWorkflow();
			String processKey = process.getKey();
			Integer processVersion = process.getVersion();
			processWorkflow.setProcessId(process.getId());
			processWorkflow.setProcessKey(processKey);
			processWorkflow.setProcessVersion(processVersion);
			processWorkflow.setNome(process.getName());
			processWorkflow.setCodPrn(WorkflowUtils.getProcesIdByProcessKey(processKey));
			processWorkflow.setVersao(processVersion != null ?
					new BigDecimal(processVersion) : null);
			processes.put(processWorkflow.getProcessId(), processWorkflow);
		}

		return processes;
	}

	@Override
	public String startProcessById(String processDefinitionId)
	{
		// runtimeService is the proxied one, so post actions registered while the instance starts
		// run before the id is returned.
		ProcessInstance processInstance = runtimeService.startProcessInstanceById(processDefinitionId);
		return processInstance.getId();
	}

	@Override
	public String startProcessByKey(String processKey)
	{
		// Passes null variables, which startProcessByProcessInstance maps to the overload without
		// variables.
		return startProcessByKey(processKey, null);
	}

	@Override
	public String startProcessByKey(String processKey, Map<String, Object> variables)
	{
		return startProcessByProcessInstance(processKey, variables).getId();
	}

	@Override
	public ProcessInstance startProcessByProcessInstance(String processKey, Map<String, Object> variables)
	{
		ProcessInstance processInstance = null;
		// A null map selects the key-only overload; an empty map still goes to the variables
		// overload.
		if(variables == null)
		{
			processInstance = runtimeService.startProcessInstanceByKey(processKey);
		}
		else
		{
			processInstance = runtimeService.startProcessInstanceByKey(processKey, variables);
		}
		return processInstance;
	}

	@Override
	public void deleteProceessInstance(String processInstanceId, String deleteReason)
	{
		runtimeService.deleteProcessInstance(processInstanceId, deleteReason);
	}

	@Override
	public void deleteProceessInstance(String processInstanceId, String deleteReason, Boolean skipCustomListeners)
	{
		runtimeService.deleteProcessInstance(processInstanceId, deleteReason, skipCustomListeners);
	}

	@Override
	public void cancelProcessInstance(String processInstanceId)
	{
		// The instance is suspended by id, not deleted, so it stays in the engine.
		runtimeService.suspendProcessInstanceById(processInstanceId);
	}

	@Override
	public void claimTask(String taskId, String userId)
	{
		// Defaults to the checked path that claims only still-unassigned tasks.
		claimTask(taskId, userId, false);
	}

	@Override
	public void claimTask(String taskId, String userId, Boolean isUniqueUserCandidate)
	{
		if(userId != null)
		{
			// An unknown user is first registered in the engine's identity store with only its id,
			// since createUser(userId, null) leaves email and names null.
			if(!userIsCreated(userId))
			{
				createUser(userId, null);
			}

			if(isUniqueUserCandidate)
			{
				// With isUniqueUserCandidate true, the claim goes straight to the engine without
				// checking the current assignee here.
				taskService.claim(taskId, userId);
			}
			else
			{
				// Otherwise all unassigned tasks are loaded and the claim is made only if taskId
				// is among them; a task that already has an assignee is left as it is, with no
				// error.
				List<Task> unassignedTaskList = getUnassignedTaskList();
				for(Task unassignedTask : unassignedTaskList)
				{
					if(taskId.equals(unassignedTask.getId()))
					{
						taskService.claim(taskId, userId);
					}
				}
			}
		}
		else
		{
			// A null userId skips user registration and is passed to claim unchanged.
			taskService.claim(taskId, userId);
		}
	}

	@Override
	public void setAssigneeTask(String taskId, String userId)
	{
		if(userId != null && !userIsCreated(userId))
		{
			createUser(userId, null);
		}
		// Unlike the checked claim path, setAssignee replaces any current assignee.
		taskService.setAssignee(taskId, userId);
	}

	@Override
	public void createUser(String userId, String userName)
	{
		// userName is stored as the first name; email and last name stay null.
		createUser(userId, null, userName, null);
	}

	@Override
	public void createUser(String userId, String email, String firstName, String lastName)
	{
		// newUser only builds the object; nothing is stored until saveUser.
		User newUser = identityService.newUser(userId);
		newUser.setEmail(email);
		newUser.setFirstName(firstName);
		newUser.setLastName(lastName);
		identityService.saveUser(newUser);

	}

	@Override
	public Boolean userIsCreated(String userId)
	{
		// Counts matching users rather than loading them; one or more means the user exists.
		return identityService.createUserQuery().userId(userId).count() > 0;
	}

	@Override
	public void deleteUser(String userId)
	{
		identityService.deleteUser(userId);
	}

	@Override
	public void setVariable(String processInstanceId, String variableName, Object value)
	{
		runtimeService.setVariable(processInstanceId, variableName, value);
	}

	@Override
	public void removeVariable(String processInstanceId, String variableName)
	{
		runtimeService.removeVariable(processInstanceId, variableName);
	}

	@Override
	public void removeVariableLocal(String taskId, String variableName)
	{
		taskService.removeVariableLocal(taskId, variableName);
	}

	@Override
	public void setVariableLocal(String taskId, String variableName, Object value)
	{
		// The variable is set through TaskService, so the id is used as a task id and the
		// variable stays local to that task.
		taskService.setVariableLocal(taskId, variableName, value);
	}

	@Override
	public Object getVariable(String processInstanceId, String variableName)
	{
		// Searches the instance's variable instances by name, whatever scope set them, and returns
		// the plain value, or null when none matches.
		VariableInstance variableInstance = runtimeService.createVariableInstanceQuery()
				.processInstanceIdIn(processInstanceId).variableName(variableName).singleResult();

		if(variableInstance != null)
		{
			return variableInstance.getValue();
		}

		return null;
	}

	@Override
	public Object getVariableLocal(String taskId, String variableName)
	{
		return taskService.getVariableLocal(taskId, variableName);
	}

	@Override
	public TypedValue getVariableLocalTyped(String taskId, String variableName)
	{
		// Narrows the interface's Object return type to TypedValue, so callers of this class get
		// the value along with its type information.
		return taskService.getVariableLocalTyped(taskId, variableName);
	}

	@Override
	public void finishTask(String taskInstanceId)
	{
		// Completion goes through the proxied TaskService, so post actions registered while the
		// process moves on run after it.
		taskService.complete(taskInstanceId);
	}

	public List<Task> getUnassignedTaskList()
	{
		// Returns every unassigned task in the engine, not only those of one user or instance;
		// claimTask scans this list.
		return taskService.createTaskQuery().taskUnassigned().list();
	}

	@Override
	public BigDecimal getProcessId(RepositoryService repositoryService,
								   String processDefinitionId)
	{
		BigDecimal codPrn = null;
		// The definition is queried twice, once to check it exists and once to read its key; an
		// unknown id returns null.
		if(repositoryService.createProcessDefinitionQuery()
				.processDefinitionId(processDefinitionId)
				.singleResult() != null)
		{
			String processKey =
					repositoryService.createProcessDefinitionQuery()
							.processDefinitionId(processDefinitionId)
							.singleResult()
							.getKey();
			codPrn = WorkflowUtils.getProcesIdByProcessKey(processKey);
		}
		return codPrn;
	}

	@Override
	public BigDecimal getProcessVersion(RepositoryService repositoryService,
										String processDefinitionId)
	{
		BigDecimal versao = null;
		// Same two-query pattern as getProcessId, giving the version as a BigDecimal or null.
		if(repositoryService.createProcessDefinitionQuery()
				.processDefinitionId(processDefinitionId)
				.singleResult() != null)
		{
			Integer processVersion =
					repositoryService.createProcessDefinitionQuery()
							.processDefinitionId(processDefinitionId)
							.singleResult()
							.getVersion();
			versao = new BigDecimal(processVersion);
		}
		return versao;
	}

	@Override
	public String getProcessKey(
			RepositoryService repositoryService,
			String processDefinitionId)
	{
		String processKey = null;
		// Same two-query pattern, giving the key or null.
		if(repositoryService.createProcessDefinitionQuery()
				.processDefinitionId(processDefinitionId)
				.singleResult() != null)
		{
			processKey =
					repositoryService.createProcessDefinitionQuery()
							.processDefinitionId(processDefinitionId)
							.singleResult().getKey();

		}
		return processKey;
	}

	/**
	 * Forwards each ProcessEngine call to the real engine and replaces a TaskService or
	 * RuntimeService result with a new tracking proxy, so each getter call yields a fresh wrapper.
	 */
	private static class ProcessEngineProxyIH implements InvocationHandler
	{
		private ProcessEngine delegate;

		ProcessEngineProxyIH(ProcessEngine delegate)
		{
			this.delegate = delegate;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			Object result = method.invoke(delegate, args);

			if(result instanceof TaskService)
			{
				result = Proxy.
						newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class<?>[] { TaskService.class },
								new GenericCamundaServiceProxyIH<ProcessEngine, TaskService>(delegate, (TaskService) result));
			}
			else if(result instanceof RuntimeService)
			{
				result = Proxy.
						newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class<?>[] { RuntimeService.class },
								new GenericCamundaServiceProxyIH<ProcessEngine, RuntimeService>(delegate, (RuntimeService) result));
			}

			return result;
		}
	}

	/**
	 * Runs each service call inside a new CurrentCamundaCall: it becomes current for the thread,
	 * the call is forwarded, and the post actions it collected run only if the call returned
	 * normally.
	 */
	private static class GenericCamundaServiceProxyIH<P extends ProcessEngine, D> implements InvocationHandler
	{
		D delegate;
		P processEngine;

		GenericCamundaServiceProxyIH(P processEngine, D delegate)
		{
			this.delegate = delegate;
			this.processEngine = processEngine;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			try
			{
				// Gets the raw engine held by ProcessEngineProxyIH, so post actions receive the
				// unproxied ProcessEngine.
				CurrentCamundaCall call = new CurrentCamundaCall(processEngine);
				// makeCurrent remembers any outer call, so a service call made inside another
				// keeps its own post actions apart.
				call.makeCurrent();
				Object o = method.invoke(delegate, args);
				// Runs after the delegate returns; if the delegate threw, this is skipped and the
				// collected actions are dropped.
				call.callPostActions();
				return o;
			}
			catch(InvocationTargetException e)
			{
				// The engine's own exception reaches the caller, not the reflection wrapper.
				throw e.getTargetException();
			} finally
			{
				// Runs on every exit, restoring the outer call if there was one, so a failed call
				// does not leave its CurrentCamundaCall on the thread.
				CurrentCamundaCall.unregistry();
			}
		}
	}
}
