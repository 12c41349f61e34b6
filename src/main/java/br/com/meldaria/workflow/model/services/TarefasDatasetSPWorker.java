/*
 * Serves the task dataset services by storing and reading workflow process variables through
 * ListaTarefaHelper instead of an entity table. The last segment of the service name selects a
 * processor class, and a new instance handles each request. cancelPagination and removeRecord do
 * nothing; save persists the first record's values as variables; both load services return
 * variables as rows. Each row is a JSON array aligned with the request's field list and built by
 * criaRegistro, and each response carries "result" and a "total" equal to the row count.
 */
package br.com.meldaria.workflow.model.services;

import br.com.meldaria.modelcore.dataset.DatasetSPWorker;
import br.com.meldaria.modelcore.util.DatasetUtils.LoadRecordRequest;
import br.com.meldaria.modelcore.util.DatasetUtils.LoadRecordsRequest;
import br.com.meldaria.modelcore.util.DatasetUtils.Record;
import br.com.meldaria.modelcore.util.DatasetUtils.SaveRequest;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.workflow.model.helper.ListaTarefaHelper;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class TarefasDatasetSPWorker implements DatasetSPWorker {
	/**
	 * Both load services map to LoadProcessor, which tells them apart by the service name it
	 * receives.
	 */
	private static Map<String, Class> processors = new HashMap();
	static {
		processors.put("cancelPagination", VoidProcessor.class);
		processors.put("save", SaveProcessor.class);
		processors.put("removeRecord", RemoveProcessor.class);
		processors.put("loadRecord", LoadProcessor.class);
		processors.put("loadRecords", LoadProcessor.class);
	}

	public boolean acceptService(ServiceContext ctx) throws Exception {
		return processors.containsKey(getServiceName(ctx));
	}

	public void processRequest(ServiceContext ctx) throws Exception {
		String serviceName = getServiceName(ctx);
		Class spClass = processors.get(serviceName);
		ServiceProcessor sp = (ServiceProcessor) spClass.newInstance();
		sp.processRequest(serviceName, ctx);
	}

	/**
	 * retorna somente a ultima informação depois do '.'
	 * 
	 * @param ctx
	 * 
	 * @return String
	 */
	private String getServiceName(ServiceContext ctx) {
		String completePath = ctx.getServiceName();
		return completePath.substring(completePath.lastIndexOf(".") + 1);
	}

	/**
	 * Produces one row with one entry per requested field, in order: the value's toString, or JSON
	 * null when the field is absent; fields [A, B] with {A=1} give ["1", null].
	 */
	private static JsonArray criaRegistro(Collection<String> campos, Map<String, Object> valores) {
		JsonArray registro = new JsonArray();
		for (String field : campos) {
			Object value = valores.get(field);
			registro.add((value == null) ? JsonNull.INSTANCE : new JsonPrimitive(value.toString()));
		}
		return registro;
	}

	public static class VoidProcessor implements ServiceProcessor {
		@Override
		public void processRequest(String serviceName, ServiceContext ctx) throws Exception {
		}
	}

	public static class SaveProcessor implements ServiceProcessor {
		@Override
		public void processRequest(String serviceName, ServiceContext ctx) throws Exception {
			JsonObject requestBody = ctx.getJsonRequestBody();
			SaveRequest request = new Gson().fromJson(requestBody, SaveRequest.class);

			ListaTarefaHelper listaTarefaHelper = new ListaTarefaHelper();

			// These transaction properties must be numeric strings; new BigDecimal throws on a
			// missing or non-numeric value, so nothing is persisted.
			BigDecimal codPrn = new BigDecimal(request.txProperties.get("processId"));
			BigDecimal versao = new BigDecimal(request.txProperties.get("processVersion"));
			BigDecimal processInstanceId = new BigDecimal(request.txProperties.get("processInstanceId"));
			BigDecimal taskInstanceId = new BigDecimal(request.txProperties.get("taskInstanceId"));
			String taskIdElemento = request.txProperties.get("taskIdElemento");

			Map<String, Object> variaveis = new HashMap<String, Object>();

			// Only the first record is saved; its values are keyed by position in request.fields.
			Record record = request.records.get(0);
			Object[] campos = request.fields.toArray();
			for (Integer index : record.values.keySet()) {
				String field = (String) campos[index.intValue()];
				// A substring test, so IDINSTPRN, IDINSTTAR and any field name that occurs inside
				// that text are skipped.
				if ("IDINSTPRN-IDINSTTAR".indexOf(field) >= 0) {
					continue;
				}
				String strValue = (String) record.values.get(index);

				// An attachment-type value is replaced by what criarVariavelAnexo returns before
				// being persisted.
				if ((strValue != null) && (listaTarefaHelper.ehCampoTipoAnexo(strValue))) {
					strValue = listaTarefaHelper.criarVariavelAnexo(processInstanceId, field, strValue);
				}

				variaveis.put(field, strValue);
			}

			listaTarefaHelper.persistirVariaveis(codPrn, versao, processInstanceId, taskInstanceId, taskIdElemento,
					variaveis);

			JsonObject response = new JsonObject();

			JsonArray result = new JsonArray();
			// The variables are read again after persisting and returned as a single row.
			result.add(TarefasDatasetSPWorker.criaRegistro(request.fields,
					new ListaTarefaHelper().getVariaveis(processInstanceId, taskInstanceId, request.entityName, true)));

			response.add("result", result);
			response.addProperty("total", Integer.valueOf(result.size()));

			ctx.setJsonResponse(response);
		}
	}

	public static class RemoveProcessor implements ServiceProcessor {
		@Override
		public void processRequest(String serviceName, ServiceContext ctx) throws Exception {
		}
	}

	public static class LoadProcessor implements ServiceProcessor {
		@Override
		public void processRequest(String serviceName, ServiceContext ctx) throws Exception {
			JsonObject requestBody = ctx.getJsonRequestBody();
			SPBeanUtils.setupContext(ctx);

			LoadRecordsRequest request = new Gson().fromJson(requestBody, LoadRecordsRequest.class);
			JsonObject response = new JsonObject();

			JsonArray result = new JsonArray();

			if ((request != null) && (request.txProperties != null)) {
				String entityName = request.entityName;
				// A missing or non-numeric id becomes zero instead of failing.
				BigDecimal processInstanceId = BigDecimalUtil.strToBigDecimalDef(request.txProperties.get("processInstanceId"), BigDecimal.ZERO);
				BigDecimal taskInstanceId = BigDecimalUtil.strToBigDecimalDef(request.txProperties.get("taskInstanceId"), BigDecimal.ZERO);
				
				// loadRecord gives the record of each pk's process instance, seen from the same task.
				if ("loadRecord".equals(serviceName)) {
					// The body is parsed a second time as LoadRecordRequest to get its pks; a pk
					// without IDINSTPRN reads instance zero.
					for (HashMap<String, String> jsPk : new Gson().fromJson(requestBody, LoadRecordRequest.class).pks) {
						result.add(TarefasDatasetSPWorker.criaRegistro(request.fields, new ListaTarefaHelper().getVariaveis(
								BigDecimalUtil.strToBigDecimalDef(jsPk.get("IDINSTPRN"), BigDecimal.ZERO), taskInstanceId, entityName, true)));
					}
				} else {
					result.add(TarefasDatasetSPWorker.criaRegistro(request.fields,
							new ListaTarefaHelper().getVariaveis(processInstanceId, taskInstanceId, entityName, true)));
				}
			}

			// The total is the number of rows: for loadRecords 1 when txProperties was sent and 0
			// otherwise.
			response.add("result", result);
			response.addProperty("total", Integer.valueOf(result.size()));

			ctx.setJsonResponse(response);
		}
	}

	/**
	 * A processor receives the short service name and writes its result to ctx; the shadow table
	 * worker uses the same contract.
	 */
	public interface ServiceProcessor {
		void processRequest(String serviceName, ServiceContext ctx) throws Exception;
	}
}
