/*
 * Parses BPMN XML with the Camunda model API and turns it into business-process metadata:
 * processes, their user and service tasks, variables, forms and candidate users, read from custom
 * extension elements of the modeler namespace. It also rewrites that XML for engine deployment,
 * for extracting a single process, or for renaming it. Every entry point goes through
 * getBpmnModelInstance, which builds a UTF-8 stream with buildInputStreamXML and turns parse
 * errors into localized messages. Metadata flows from getProcessesMetadata or getProcessMetadata
 * into getProcess, which delegates to getElements, getVariables and getForms. Each of these
 * registers generic types for the extension namespace on the model instance before querying
 * children by those types. The class declares no state beyond the lazily created instance returned
 * by getSingleton.
 */
package br.com.meldaria.workflow.model.bpmn;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.workflow.model.engine.validator.ProcessValidator;
import br.com.meldaria.workflow.model.engine.validator.ValidationError;
import br.com.meldaria.workflow.model.helper.ProcessoNegocioHelper;
import br.com.meldaria.workflow.programmabletask.ProgrammableTaskExecutor;
import br.com.meldaria.workflow.utils.WorkflowConstants;
import br.com.meldaria.workflow.utils.WorkflowUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.camunda.bpm.model.bpmn.Bpmn;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.BaseElement;
import org.camunda.bpm.model.bpmn.instance.Collaboration;
import org.camunda.bpm.model.bpmn.instance.ConditionExpression;
import org.camunda.bpm.model.bpmn.instance.Documentation;
import org.camunda.bpm.model.bpmn.instance.ExtensionElements;
import org.camunda.bpm.model.bpmn.instance.Participant;
import org.camunda.bpm.model.bpmn.instance.SequenceFlow;
import org.camunda.bpm.model.bpmn.instance.ServiceTask;
import org.camunda.bpm.model.bpmn.instance.Task;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnDiagram;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnEdge;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnPlane;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnShape;
import org.camunda.bpm.model.bpmn.instance.camunda.CamundaExecutionListener;
import org.camunda.bpm.model.bpmn.instance.camunda.CamundaTaskListener;
import org.camunda.bpm.model.xml.ModelParseException;
import org.camunda.bpm.model.xml.impl.ModelInstanceImpl;
import org.camunda.bpm.model.xml.impl.validation.ValidationResultsCollectorImpl;
import org.camunda.bpm.model.xml.instance.ModelElementInstance;
import org.camunda.bpm.model.xml.type.ModelElementType;
import org.camunda.bpm.model.xml.validation.ValidationResult;
import org.camunda.bpm.model.xml.validation.ValidationResults;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class BpmnModelCamunda extends DefaultBpmnModel {

	/**
	 * Shared instance handed out by getSingleton; it is created on the first call and reused
	 * afterwards, while every public method parses its own model instance from the XML it
	 * receives.
	 */
	private static BpmnModelCamunda instance = null;

	public static BpmnModelCamunda getSingleton() {
		if (instance == null) {
			instance = new BpmnModelCamunda();
		}

		return instance;
	}

	/**
	 * Returns one ProcessoNegocio per process element in the XML, each carrying codPrn and versao.
	 * Any failure, including a parse error from getBpmnModelInstance, is rethrown wrapped by
	 * MGEModelException.prettyMsg with a generic metadata message.
	 */
	@Override
	public Collection<ProcessoNegocio> getProcessesMetadata(final String xmlBpmn, final BigDecimal codPrn, final BigDecimal versao)
			throws MGEModelException {
		final Collection<ProcessoNegocio> processoNegocioList = new ArrayList<>();

		try {
			BpmnModelInstance bpmnModelInstance = this.getBpmnModelInstance(xmlBpmn);

			Collection<org.camunda.bpm.model.bpmn.instance.Process> processCollection = bpmnModelInstance.getModelElementsByType(org.camunda.bpm.model.bpmn.instance.Process.class);
			Collection<Participant> participantCollection = bpmnModelInstance.getModelElementsByType(Participant.class);

			// More participants than processes means some pools reference no process. Example: 3
			// participants and 2 processes, so the pool without a process is dropped from the
			// first collaboration and both processes are then read from the pruned model.
			if (participantCollection.size() > processCollection.size()) {
				Collection<Collaboration> collaborationCollection = bpmnModelInstance.getModelElementsByType(Collaboration.class);
				Collaboration collaboration = collaborationCollection.iterator().next();

				for (Participant participant : participantCollection) {
					if (participant.getProcess() == null) {
						collaboration.getParticipants().remove(participant);
					}
				}

				if (collaboration != null) {
					this.updateCollaboratioForParticipant(bpmnModelInstance, collaboration);
				}

				// The pruned model is serialized and parsed again, and both collections are
				// queried afresh from the new instance. The old collections refer to elements of
				// the previous instance, and getProcess stores the serialized XML of whichever
				// instance it receives.
				bpmnModelInstance = this.getBpmnModelInstance(Bpmn.convertToString(bpmnModelInstance));
				processCollection = bpmnModelInstance.getModelElementsByType(org.camunda.bpm.model.bpmn.instance.Process.class);
				participantCollection = bpmnModelInstance.getModelElementsByType(Participant.class);
			}

			for (org.camunda.bpm.model.bpmn.instance.Process process : processCollection) {
				processoNegocioList.add(this.getProcess(codPrn, versao, process, bpmnModelInstance, participantCollection));
			}
		} catch (Exception e) {
			throw MGEModelException.prettyMsg("Erro ao processar metadata do processo", e);
		}

		return processoNegocioList;
	}

	/**
	 * Builds the process-level record with tipo "P". The stored XML is the serialization of the
	 * whole model, not only this process. Documentation is taken from the participant that
	 * references this process rather than from the process element. Variables are read with scope
	 * "P" and codPrn as nuEle.
	 */
	private ProcessoNegocio getProcess(final BigDecimal codPrn, final BigDecimal versao, final org.camunda.bpm.model.bpmn.instance.Process process,
			final BpmnModelInstance bpmnModelInstance, final Collection<Participant> participantCollection) throws Exception {
		ProcessoNegocio processoNegocio = new ProcessoNegocio();

		processoNegocio.setCodPrn(codPrn);
		processoNegocio.setVersao(versao);
		processoNegocio.setTipo("P");
		processoNegocio.setIdElemento(process.getId());
		processoNegocio.setNome(process.getName());
		processoNegocio.setXmlBpmn(Bpmn.convertToString(bpmnModelInstance));

		String elementDocumentation = null;
		// Only the participant of this process counts; when it has several documentation
		// elements, the last documentation text read wins.
		for (Participant participant : participantCollection) {
			if (!process.equals(participant.getProcess())) {
				continue;
			}
			final Collection<Documentation> documentationCollection = participant.getChildElementsByType(Documentation.class);

			for (Documentation documentation : documentationCollection) {
				elementDocumentation = documentation.getTextContent();
			}
		}

		// The cast to ModelInstanceImpl gives access to registerGenericType, which getVariables,
		// getForms and getUserCandidateWorkflow need in order to query the custom extension
		// elements.
		ModelInstanceImpl modelElement = (ModelInstanceImpl) process.getModelInstance();
		ExtensionElements extensionElements = process.getExtensionElements();

		processoNegocio.setDocumentacao(elementDocumentation);
		processoNegocio.setElementos(this.getElements(process, codPrn, versao));
		processoNegocio.setVariaveis(this.getVariables("P", codPrn, modelElement, extensionElements));
		processoNegocio.setFormularios(this.getForms(modelElement, extensionElements));

		return processoNegocio;
	}

	/**
	 * Builds one Elemento with tipo "T" for each direct child task of the process that is a
	 * serviceTask or userTask and has both an id and a name. Its variables are read with scope "T"
	 * and no nuEle. Its forms and candidate users come from the task's own extension elements.
	 */
	private List<Elemento> getElements(final org.camunda.bpm.model.bpmn.instance.Process process, final BigDecimal codPrn, final BigDecimal versao)
			throws Exception {
		final List<Elemento> elements = new ArrayList<>();

		final Collection<Task> taskCollection = process.getChildElementsByType(Task.class);
		for (final Task task : taskCollection) {
			// Filtering uses the XML type name, so only the two literal names "serviceTask" and
			// "userTask" pass; every other task element is skipped.
			final String typeTask = task.getElementType().getTypeName();

			if (!"serviceTask".equals(typeTask) && !"userTask".equals(typeTask)) {
				continue;
			}

			final ModelInstanceImpl modelElement = (ModelInstanceImpl) task.getModelInstance();
			final ExtensionElements extensionElements = task.getExtensionElements();

			String elementId = task.getAttributeValue("id");
			String elementName = task.getAttributeValue("name");
			String elementDocumentation = null;

			// As with participants, when a task has several documentation children, the text of
			// the last one is kept; with none, the documentation stays null.
			final Collection<Documentation> documentationCollection = task.getChildElementsByType(Documentation.class);
			for (final Documentation documentation : documentationCollection) {
				elementDocumentation = documentation.getTextContent();
			}

			// A task lacking either the id or the name attribute yields no element at all, not an
			// element with empty fields.
			if (elementId != null && elementName != null) {
				final Elemento elemento = new Elemento();

				elemento.setCodPrn(codPrn);
				elemento.setVersao(versao);
				elemento.setTipo("T");
				elemento.setIdElemento(elementId);
				elemento.setNome(elementName);
				elemento.setDocumentacao(elementDocumentation);
				elemento.setVariaveis(this.getVariables("T", null, modelElement, extensionElements));
				elemento.setFormularios(this.getForms(modelElement, extensionElements));
				elemento.setUsuariosCandidatos(this.getUserCandidateWorkflow(modelElement, extensionElements, elemento));

				// A userTaskExtension flag only adds a property when its attribute is exactly
				// "true"; any other value, or no attribute, leaves the property absent instead of
				// writing "N". Several extension blocks may each add the same flags.
				if (extensionElements != null) {
					ModelElementType modelUserTaskExtension = modelElement.registerGenericType("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler",
							"userTaskExtension");
					Collection<ModelElementInstance> userTaskExtensionList = extensionElements.getChildElementsByType(modelUserTaskExtension);

					for (ModelElementInstance userTaskExtension : userTaskExtensionList) {
						final String appointment = userTaskExtension.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "appointment");
						final String appointmentCrud = userTaskExtension.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "appointmentCrud");

						if ("true".equals(appointment)) {
							elemento.addPropriedades("appointment", "S");
						}

						if ("true".equals(appointmentCrud)) {
							elemento.addPropriedades("appointmentCrud", "S");
						}
					}
				}

				elements.add(elemento);
			}
		}

		return elements;
	}

	/**
	 * Reads candidate users from the first userCandidate extension only. From it, the first
	 * dynamicUserCandidate, if any, sets the expression language and text on elemento as a side
	 * effect. Every userCandidateAttribute becomes a UsuarioCandidato numbered from 1. Example:
	 * attributes (user, 10) then (team, 3) give sequence 1 with codUsu 10 and sequence 2 with
	 * codEquipe 3. Any exception, such as a non-numeric codUsu, is replaced by the registered
	 * error WKF_E00004 with a localized message.
	 */
	private List<UsuarioCandidato> getUserCandidateWorkflow(final ModelInstanceImpl modelElement, final ExtensionElements extensionElements,
			final Elemento elemento) throws Exception {
		List<UsuarioCandidato> usuariosCandidatos = new ArrayList<>();
		try {
			if (extensionElements != null) {
				ModelElementType modelUserCandidate = modelElement.registerGenericType("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler",
						"userCandidate");
				ModelElementType modelUserCandidateAttributes = modelElement.registerGenericType("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler",
						"userCandidateAttribute");
				ModelElementType modelDynamicUserCandidate = modelElement.registerGenericType("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler",
						"dynamicUserCandidate");

				Collection<ModelElementInstance> userCandidateList = extensionElements.getChildElementsByType(modelUserCandidate);

				final Iterator<ModelElementInstance> usersCandidate = userCandidateList.iterator();
				if (usersCandidate.hasNext()) {
					ModelElementInstance userCandidate = usersCandidate.next();

					final Iterator<ModelElementInstance> dynamicUserCandidateIt = userCandidate.getChildElementsByType(modelDynamicUserCandidate).iterator();
					if (dynamicUserCandidateIt.hasNext()) {
						ModelElementInstance dynamicUserCandidate = dynamicUserCandidateIt.next();
						elemento.setLanguageExpressao(dynamicUserCandidate.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "language"));
						elemento.setExpressaoCanditado(dynamicUserCandidate.getTextContent());
					}

					Collection<ModelElementInstance> userCandidateAttributesList = userCandidate.getChildElementsByType(modelUserCandidateAttributes);

					// Starts at zero and is incremented before each use, so the first candidate
					// gets sequence 1.
					BigDecimal sequential = new BigDecimal(0);
					for (ModelElementInstance userCandidateAttributes : userCandidateAttributesList) {
						sequential = sequential.add(BigDecimal.ONE);
						String typeExtension = userCandidateAttributes.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "typeExtension");
						String codUsuBpmn = userCandidateAttributes.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "codUsu");
						String status = userCandidateAttributes.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "status");

						BigDecimal codUsu = null;
						BigDecimal codGrupoUsu = null;
						BigDecimal codEquipe = null;
						// typeExtension decides which one of the three codes is filled from the
						// same codUsu attribute. An unrecognized or missing type leaves all three
						// null, but the candidate is still added with its sequence.
						if ("user".equals(typeExtension)) {
							codUsu = new BigDecimal(codUsuBpmn);
						} else if ("users".equals(typeExtension)) {
							codGrupoUsu = new BigDecimal(codUsuBpmn);
						} else if ("team".equals(typeExtension)) {
							codEquipe = new BigDecimal(codUsuBpmn);
						}

						UsuarioCandidato usuarioCandidato = new UsuarioCandidato();

						usuarioCandidato.setSequencia(sequential);
						usuarioCandidato.setCodUsu(codUsu);
						usuarioCandidato.setCodGrupoUsu(codGrupoUsu);
						usuarioCandidato.setCodEquipe(codEquipe);
						// The candidate is active ("S") only when status is exactly "true"; a
						// missing or different status gives "N".
						usuarioCandidato.setAtivo("true".equals(status) ? "S" : "N");

						usuariosCandidatos.add(usuarioCandidato);
					}
				}
			}

			return usuariosCandidatos;
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "WKF_E00004",
					new Exception(i18n("erroprocessaUsuarioXml")));
		}
	}

	/**
	 * Turns each variableExtensionAttribute under each variableExtension into a Variavel. A
	 * missing scope attribute falls back to elementScope, and required and reading map to "S" only
	 * for the exact value "true". A JDBC session from the core facade is opened up front for the
	 * searchIdentity lookups and closed in the finally block, even when there are no extension
	 * elements. Errors are rethrown wrapped by MGEModelException.prettyMsg.
	 */
	private List<Variavel> getVariables(final String elementScope, final BigDecimal nuEle, ModelInstanceImpl modelElement,
			ExtensionElements extensionElements) throws Exception {
		List<Variavel> variaveis = new ArrayList<>();

		JdbcWrapper jdbc = null;

		try {
			EntityFacade entityFacade = EntityFacadeFactory.getCoreFacade();
			jdbc = entityFacade.getJdbcWrapper();

			if (extensionElements != null) {
				ProcessoNegocioHelper processoNegocioHelper = new ProcessoNegocioHelper();
				ModelElementType modelVariableExtension = modelElement.registerGenericType("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler",
						"variableExtension");
				ModelElementType modelVariableExtensionAttributes = modelElement.registerGenericType("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler",
						"variableExtensionAttribute");
				ModelElementType modelVariableProperties = modelElement.registerGenericType("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler",
						"property");

				Collection<ModelElementInstance> variableExtensionList = extensionElements.getChildElementsByType(modelVariableExtension);
				for (ModelElementInstance variableExtension : variableExtensionList) {
					Collection<ModelElementInstance> variableExtensionAttributesList = variableExtension
							.getChildElementsByType(modelVariableExtensionAttributes);

					// Order numbering restarts at 1 for every variableExtension block, so two
					// blocks of two variables each produce orders 1, 2, 1, 2.
					BigDecimal orderVariable = new BigDecimal(0);
					for (ModelElementInstance variableExtAtt : variableExtensionAttributesList) {
						orderVariable = orderVariable.add(BigDecimal.ONE);
						final String name = variableExtAtt.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "name");
						final String type = variableExtAtt.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "type");
						final String description = variableExtAtt.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "description");
						String scope = variableExtAtt.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "scope");
						final String defaultValue = variableExtAtt.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "defaultValue");
						final String required = variableExtAtt.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "required");
						final String reading = variableExtAtt.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "reading");

						if (scope == null) {
							scope = elementScope;
						}

						Variavel variavel = new Variavel();

						variavel.setNome(name);
						variavel.setNuEle(nuEle);
						variavel.setTipo(type);
						variavel.setDescricao(description);
						variavel.setEscopo(scope);
						variavel.setValorPadrao(defaultValue);
						variavel.setObrigatorio("true".equals(required) ? "S" : "N");
						variavel.setLeitura("true".equals(reading) ? "S" : "N");
						variavel.setOrdem(orderVariable);

						Collection<ModelElementInstance> propertiesList = variableExtAtt.getChildElementsByType(modelVariableProperties);

						// Resolution of nomeInstancia depends on property order. An explicit
						// nomeInstancia value is taken as is. A searchIdentity value is resolved
						// through ProcessoNegocioHelper only while no nomeInstancia has been seen,
						// and the result is added under the nomeInstancia key. If an explicit
						// nomeInstancia comes later, it is added under the same key as well.
						String nomeInstancia = null;
						for (ModelElementInstance properties : propertiesList) {
							final String nome = properties.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "name");
							// The value passes through getEmptyAsNull; only non-null values take
							// part in the nomeInstancia resolution below.
							final String value = StringUtils.getEmptyAsNull(properties.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "value"));

							if (value != null) {
								if ("nomeInstancia".equals(nome)) {
									nomeInstancia = value;
								} else if ((nomeInstancia == null) && "searchIdentity".equals(nome)) {
									nomeInstancia = processoNegocioHelper.getNomeInstancia(value, jdbc);
									variavel.addPropriedades("nomeInstancia", nomeInstancia);
								}
							}

							// Every property is copied to the variable under its own name,
							// including searchIdentity and entries whose value is null.
							variavel.addPropriedades(nome, value);
						}

						variaveis.add(variavel);
					}
				}
			}
		} catch (Exception e) {
			throw MGEModelException.prettyMsg("Erro ao processar as Variaveis do XML", e);
		} finally {
			// The session is closed on every path, including early failure, because jdbc is
			// assigned before any extension processing.
			JdbcWrapper.closeSession(jdbc);
		}

		return variaveis;
	}

	/**
	 * Collects forms of type "F" from formExtension blocks first, then type "N" from
	 * formNativoExtension blocks, so the list keeps that order. No extension elements give an
	 * empty list. Any failure is replaced by the registered error WKF_E00006.
	 */
	public List<FormularioProcessoNegocio> getForms(ModelInstanceImpl modelElement, ExtensionElements extensionElements) throws Exception {
		List<FormularioProcessoNegocio> formularios = new ArrayList<>();

		try {
			if (extensionElements != null) {
				this.addFormExtensionAttributes(formularios, modelElement, extensionElements, "formExtension", "F");

				this.addFormExtensionAttributes(formularios, modelElement, extensionElements, "formNativoExtension", "N");
			}

			return formularios;
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "WKF_E00006", new Exception("Erro ao processar os Formularios do XML"));
		}
	}

	/**
	 * Each formExtensionAttribute under each block named extensionName becomes a top-level form of
	 * the given tipo. Its field configuration is stored as a JSON string, and nested instanciaForm
	 * children become detail forms through buildFormularioDetalhe. All element types are
	 * registered in the extension namespace on the shared model instance.
	 */
	private void addFormExtensionAttributes(List<FormularioProcessoNegocio> formularios, ModelInstanceImpl modelElement, ExtensionElements extensionElements,
			String extensionName, String tipo) {

		ModelElementType modelFormExtensionAttributes = modelElement.registerGenericType("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler",
				"formExtensionAttribute");
		ModelElementType modelfieldProperty = modelElement.registerGenericType("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "fieldProperty");
		ModelElementType modelInstanciaForm = modelElement.registerGenericType("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "instanciaForm");

		ModelElementType modelFormExtension = modelElement.registerGenericType("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", extensionName);

		Collection<ModelElementInstance> formExtensionList = extensionElements.getChildElementsByType(modelFormExtension);

		for (ModelElementInstance formExtension : formExtensionList) {
			Collection<ModelElementInstance> formExtensionAttributesList = formExtension.getChildElementsByType(modelFormExtensionAttributes);

			// The order counter restarts at 1 for each extension block and is stored as a
			// BigDecimal.
			int order = 0;
			for (ModelElementInstance formExtensionAttributes : formExtensionAttributesList) {
				order++;
				FormularioProcessoNegocio formularioProcesso = new FormularioProcessoNegocio(tipo);

				formularioProcesso.setCardinalidade(formExtensionAttributes.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "cardinality"));

				// Missing or empty values default to scope "P" and, below, to reentrancy policy
				// "C"; cardinality, salvarDestino and ordemAbas are copied as they are, possibly
				// null.
				formularioProcesso.setEscopo(this.getValueOrDefault(
						formExtensionAttributes.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "scope"), "P"));

				formularioProcesso.setNomeInstancia(formExtensionAttributes.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "name"));
				formularioProcesso.setOrdem(BigDecimalUtil.valueOf(order));
				formularioProcesso.setDescricao(formExtensionAttributes.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "description"));

				formularioProcesso.setPoliticaReetrancia(this.getValueOrDefault(
						formExtensionAttributes.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "politicaReetrancia"), "C"));

				formularioProcesso
						.setSalvarDestino(formExtensionAttributes.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "salvarDestino"));

				formularioProcesso.setOrdemAbas(formExtensionAttributes.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "ordemAbas"));

				formularioProcesso.setConfiguracaoCampos(this.getConfiguracaoCampos(formExtensionAttributes, modelfieldProperty));

				final Collection<ModelElementInstance> modelInstanciaFormList = formExtensionAttributes.getChildElementsByType(modelInstanciaForm);

				formularioProcesso.setFormulariosDetalhe(this.buildFormularioDetalhe(modelInstanciaFormList, formularioProcesso, modelfieldProperty,
						modelFormExtensionAttributes, modelInstanciaForm));

				formularios.add(formularioProcesso);
			}
		}
	}

	/**
	 * Recursively builds detail forms. Each formExtensionAttribute inside each instanciaForm
	 * becomes a child of the parent's tipo, and that child's own instanciaForm children are
	 * processed the same way. The recursion ends where no nested instanciaForm exists. Detail
	 * forms get no order value, and their cardinality is always "N".
	 */
	private Collection<FormularioProcessoNegocio> buildFormularioDetalhe(final Collection<ModelElementInstance> modelInstanciaFormList,
			final FormularioProcessoNegocio formularioPai, final ModelElementType modelfieldProperty, final ModelElementType modelFormExtensionAttributes,
			final ModelElementType modelInstanciaForm) {
		Collection<FormularioProcessoNegocio> formulariosDetalhe = new ArrayList<>();

		for (ModelElementInstance instanciaForm : modelInstanciaFormList) {
			Collection<ModelElementInstance> formExtensionAttributesList = instanciaForm.getChildElementsByType(modelFormExtensionAttributes);
			for (ModelElementInstance formExtensionAttributes : formExtensionAttributesList) {
				FormularioProcessoNegocio formularioProcesso = new FormularioProcessoNegocio(formularioPai.getTipo());

				formularioProcesso.setNomeInstancia(formExtensionAttributes.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "name"));
				formularioProcesso.setDescricao(formExtensionAttributes.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "description"));
				formularioProcesso.setOrdemAbas(formExtensionAttributes.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "ordemAbas"));
				// utilizaTarefa is false only for the exact value "N"; a missing attribute or any
				// other value means true.
				formularioProcesso.setUtilizaTarefa(!"N".equals(formExtensionAttributes.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", "utilizaTarefa")));

				formularioProcesso.setConfiguracaoCampos(this.getConfiguracaoCampos(formExtensionAttributes, modelfieldProperty));

				formularioProcesso.setFormulariosDetalhe(this.buildFormularioDetalhe(formExtensionAttributes.getChildElementsByType(modelInstanciaForm),
						formularioProcesso, modelfieldProperty, modelFormExtensionAttributes, modelInstanciaForm));

				// Scope, reentrancy policy and save target are read from formularioPai at this
				// point, after the recursive call for this form's own children has already
				// returned.
				formularioProcesso.setEscopo(formularioPai.getEscopo());
				formularioProcesso.setPoliticaReetrancia(formularioPai.getPoliticaReetrancia());
				formularioProcesso.setSalvarDestino(formularioPai.getSalvarDestino());
				formularioProcesso.setCardinalidade("N");

				formulariosDetalhe.add(formularioProcesso);
			}
		}

		return formulariosDetalhe;
	}

	/**
	 * Serializes the fieldProperty children into a JSON string of the form {"properties":[...]},
	 * with one object per fieldProperty holding its seven attributes under the same names.
	 * Example: one fieldProperty with nome "A" and visivel "S" yields one object with those
	 * values. A form without any fieldProperty still yields {"properties":[]}.
	 */
	private String getConfiguracaoCampos(ModelElementInstance formExtensionAttributes, ModelElementType modelfieldProperty) {
		JsonObject fieldJson = new JsonObject();
		JsonArray fieldPropertyArray = new JsonArray();
		Collection<ModelElementInstance> fieldPropertyExtension = formExtensionAttributes.getChildElementsByType(modelfieldProperty);

		for (ModelElementInstance fieldProperty : fieldPropertyExtension) {
			JsonObject property = new JsonObject();
			for (String campo : new String[] { "nome", "nomeAba", "grupo", "visivel", "somenteLeitura", "obrigatorio", "ordem" }) {
				property.addProperty(campo, fieldProperty.getAttributeValueNs("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler", campo));
			}
			fieldPropertyArray.add(property);
		}

		fieldJson.add("properties", fieldPropertyArray);

		return new Gson().toJson(fieldJson);
	}

	/**
	 * Prepares modeler XML for the engine. It declares the camunda namespace if missing and marks
	 * every process executable. It attaches the start and end process execution listeners and the
	 * create, assignment, complete and delete user task listeners, or repoints existing ones to
	 * the engine classes. It sets each service task's class and rewrites sequence-flow condition
	 * scripts. Any failure is replaced by the registered error WKF_E00007.
	 */
	@Override
	public String prepareXMLReading(String xml) throws Exception {
		String newXml = null;

		try {
			BpmnModelInstance bpmnModelInstance = this.getBpmnModelInstance(xml);

			// The camunda prefix must be declared on the definitions element before listener and
			// class attributes in that namespace are written.
			if (bpmnModelInstance.getDefinitions().getAttributeValueNs("http://www.w3.org/2000/xmlns/", "xmlns:camunda") == null) {
				bpmnModelInstance.getDefinitions().setAttributeValueNs("http://www.w3.org/2000/xmlns/", "xmlns:camunda", "http://camunda.org/schema/1.0/bpmn");
			}

			Collection<org.camunda.bpm.model.bpmn.instance.Process> processCollection = bpmnModelInstance
					.getModelElementsByType(org.camunda.bpm.model.bpmn.instance.Process.class);
			Collection<Task> taskCollection = bpmnModelInstance.getModelElementsByType(Task.class);
			Collection<SequenceFlow> sequenceFlowCollection = bpmnModelInstance.getModelElementsByType(SequenceFlow.class);

			for (org.camunda.bpm.model.bpmn.instance.Process process : processCollection) {
				process.setExecutable(true);

				ModelInstanceImpl modelProcess = (ModelInstanceImpl) process.getModelInstance();
				ExtensionElements extensionElements = process.getExtensionElements();

				// Processes and tasks without extension elements get an empty container, because
				// every listener below is added inside it.
				if (extensionElements == null) {
					extensionElements = modelProcess.newInstance(ExtensionElements.class);
					process.setExtensionElements(extensionElements);
				}

				// Start and end listeners are added only when the process has no execution
				// listener. Otherwise the existing listeners keep their events and only their
				// class is replaced with PROCESS_LISTENER.
				if (extensionElements.getChildElementsByType(CamundaExecutionListener.class).isEmpty()) {
					CamundaExecutionListener camundaExecutionListenerStart = extensionElements.addExtensionElement(CamundaExecutionListener.class);
					camundaExecutionListenerStart.setCamundaEvent("start");
					camundaExecutionListenerStart.setCamundaClass(WorkflowConstants.PROCESS_LISTENER);
					process.builder().addExtensionElement(camundaExecutionListenerStart);

					CamundaExecutionListener camundaExecutionListenerEnd = extensionElements.addExtensionElement(CamundaExecutionListener.class);
					camundaExecutionListenerEnd.setCamundaEvent("end");
					camundaExecutionListenerEnd.setCamundaClass(WorkflowConstants.PROCESS_LISTENER);
					process.builder().addExtensionElement(camundaExecutionListenerEnd);
				} else {
					for (CamundaExecutionListener camundaExecutionListener : extensionElements.getChildElementsByType(CamundaExecutionListener.class)) {
						camundaExecutionListener.setCamundaClass(WorkflowConstants.PROCESS_LISTENER);
					}
				}
			}

			for (Task task : taskCollection) {
				ModelInstanceImpl modelTask = (ModelInstanceImpl) task.getModelInstance();

				// Registered on each task's model instance so that the emailExtension element can
				// be found among the task's extension elements.
				ModelElementType modelEmailTaskExtension = modelTask.registerGenericType("http://meldaria.com.br/schema/bpmn/bpmnSnkModeler",
						"emailExtension");

				final String typeTask = task.getElementType().getTypeName();
				ExtensionElements extensionElements = task.getExtensionElements();

				if (extensionElements == null) {
					extensionElements = modelTask.newInstance(ExtensionElements.class);
					task.setExtensionElements(extensionElements);
				}

				if ("userTask".equals(typeTask)) {
					// The four listeners are added only when the user task has none. Existing task
					// listeners keep their events and are only repointed to USERTASK_LISTENER.
					if (extensionElements.getChildElementsByType(CamundaTaskListener.class).isEmpty()) {
						CamundaTaskListener camundaTaskListenerCreate = extensionElements.addExtensionElement(CamundaTaskListener.class);
						camundaTaskListenerCreate.setCamundaEvent("create");
						camundaTaskListenerCreate.setCamundaClass(WorkflowConstants.USERTASK_LISTENER);
						task.builder().addExtensionElement(camundaTaskListenerCreate);

						CamundaTaskListener camundaTaskListenerAssign = extensionElements.addExtensionElement(CamundaTaskListener.class);
						camundaTaskListenerAssign.setCamundaEvent("assignment");
						camundaTaskListenerAssign.setCamundaClass(WorkflowConstants.USERTASK_LISTENER);
						task.builder().addExtensionElement(camundaTaskListenerAssign);

						CamundaTaskListener camundaTaskListenerComplete = extensionElements.addExtensionElement(CamundaTaskListener.class);
						camundaTaskListenerComplete.setCamundaEvent("complete");
						camundaTaskListenerComplete.setCamundaClass(WorkflowConstants.USERTASK_LISTENER);
						task.builder().addExtensionElement(camundaTaskListenerComplete);

						CamundaTaskListener camundaTaskListenerDelete = extensionElements.addExtensionElement(CamundaTaskListener.class);
						camundaTaskListenerDelete.setCamundaEvent("delete");
						camundaTaskListenerDelete.setCamundaClass(WorkflowConstants.USERTASK_LISTENER);
						task.builder().addExtensionElement(camundaTaskListenerDelete);
					} else {
						for (CamundaTaskListener camundaTaskListener : extensionElements.getChildElementsByType(CamundaTaskListener.class)) {
							camundaTaskListener.setCamundaClass(WorkflowConstants.USERTASK_LISTENER);
						}
					}
				} else if ("serviceTask".equals(typeTask)) {
					ServiceTask serviceTask = (ServiceTask) task;

					// A service task that carries an emailExtension is bound to
					// EMAILTASK_LISTENER; every other service task is bound to
					// SERVICETASK_LISTENER.
					if (!extensionElements.getChildElementsByType(modelEmailTaskExtension).isEmpty()) {
						serviceTask.setCamundaClass(WorkflowConstants.EMAILTASK_LISTENER);
					} else {
						serviceTask.setCamundaClass(WorkflowConstants.SERVICETASK_LISTENER);
					}
				}
			}

			// Each condition's language attribute and script text are passed to prepareScriptType
			// with the "SequenceFlow" context, and the returned text replaces the original
			// condition body.
			for (SequenceFlow sequence : sequenceFlowCollection) {
				final ConditionExpression expression = sequence.getConditionExpression();
				if (expression != null) {
					final String linguagem = expression.getAttributeValue("language");
					final String script = expression.getTextContent();

					sequence.getConditionExpression().setTextContent(ProgrammableTaskExecutor.prepareScriptType(script, "SequenceFlow", linguagem));
				}
			}

			newXml = Bpmn.convertToString(bpmnModelInstance);
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "WKF_E00007",
					new Exception("Erro ao setar os Listeners da Engine no XML:"));
		}

		return newXml;
	}

	/**
	 * Extracts a single process by id. It removes every other process root element, drops
	 * participants that resolve no process, and gives the remaining participants a fresh, empty
	 * extension container. It then rebinds the collaboration and diagram, serializes, and reads
	 * the result through getProcessMetadata with null codPrn and versao. Example: processes A, B,
	 * C with idProcess "B" leave only B. idProcess must not be null, since its equals call runs
	 * first.
	 */
	@Override
	public ProcessoNegocio buildUnicoProcessoNegocio(String xmlBpmn, final String idProcess) throws Exception {
		ProcessoNegocio processoNegocio = null;

		try {
			BpmnModelInstance bpmnModelInstance = this.getBpmnModelInstance(xmlBpmn);

			Collection<Collaboration> collaborationCollection = bpmnModelInstance.getModelElementsByType(Collaboration.class);
			Collection<Participant> participantCollection = bpmnModelInstance.getModelElementsByType(Participant.class);
			Collection<org.camunda.bpm.model.bpmn.instance.Process> processCollection = bpmnModelInstance
					.getModelElementsByType(org.camunda.bpm.model.bpmn.instance.Process.class);

			Collaboration collaboration = collaborationCollection.isEmpty() ? null : collaborationCollection.iterator().next();

			for (org.camunda.bpm.model.bpmn.instance.Process process : processCollection) {
				if (!idProcess.equals(process.getId())) {
					bpmnModelInstance.getDefinitions().getRootElements().remove(process);
				}
			}

			for (Participant participant : participantCollection) {
				if (participant.getProcess() == null) {
					collaboration.getParticipants().remove(participant);
				} else {
					final ModelInstanceImpl modelParticipant = (ModelInstanceImpl) participant.getModelInstance();
					// Any extension elements the kept participant had are replaced by a new empty
					// container, so the extracted XML carries none of the participant's
					// extensions.
					final ExtensionElements extensionElements = modelParticipant.newInstance(ExtensionElements.class);
					participant.setExtensionElements(extensionElements);
				}
			}

			// With no collaboration, as in a plain single-process file, the diagram is left as it
			// is.
			if (collaboration != null) {
				updateCollaboratioForParticipant(bpmnModelInstance, collaboration);
			}

			xmlBpmn = Bpmn.convertToString(bpmnModelInstance);
			processoNegocio = this.getProcessMetadata(xmlBpmn, null, null);
		} catch (final Exception e) {
			throw MGEModelException.prettyMsg("Erro ao selecionar o Processo " + idProcess + " no XML", e);
		}

		return processoNegocio;
	}

	/**
	 * Gives the collaboration the fixed id "collaboration_1" and adds it to the root elements.
	 * When a diagram exists, it points the first diagram's plane at the collaboration and removes
	 * shapes and edges that no longer reference any element.
	 */
	private void updateCollaboratioForParticipant(final BpmnModelInstance bpmnModelInstance, final Collaboration collaboration) {
		collaboration.setId("collaboration_1");

		bpmnModelInstance.getDefinitions().getRootElements().add(collaboration);

		final Collection<BpmnDiagram> bpmnDiagramCollection = bpmnModelInstance.getDefinitions().getBpmDiagrams();

		if (!bpmnDiagramCollection.isEmpty()) {
			final BpmnDiagram bpmnDiagram = bpmnDiagramCollection.iterator().next();

			final BpmnPlane bpmnPlane = bpmnDiagram.getBpmnPlane();

			// Shapes are collected before the plane is rebound, and each is removed while the loop
			// iterates over this collection rather than over the plane's live children.
			final Collection<BpmnShape> bpmnShapeCollection = bpmnPlane.getChildElementsByType(BpmnShape.class);

			bpmnPlane.setBpmnElement(collaboration);

			// Shapes and edges left without an element belong to the pruned processes: they are removed
			for (BpmnShape bpmnShape : bpmnShapeCollection) {
				if (bpmnShape.getBpmnElement() == null) {
					bpmnPlane.removeChildElement(bpmnShape);
				}
			}
			for (BpmnEdge bpmnEdge : bpmnPlane.getChildElementsByType(BpmnEdge.class)) {
				if (bpmnEdge.getBpmnElement() == null) {
					bpmnPlane.removeChildElement(bpmnEdge);
				}
			}
		}
	}

	/**
	 * Single-process variant of metadata reading. validaEstruturaProcesso rejects files with more
	 * than one process or participant, and the first process is then read. A file with no process
	 * fails on iterator().next(), and that error is wrapped like any other.
	 */
	@Override
	public ProcessoNegocio getProcessMetadata(final String xmlBpmn, final BigDecimal codPrn, final BigDecimal versao) throws Exception {
		ProcessoNegocio processoNegocio = null;

		try {
			BpmnModelInstance bpmnModelInstance = this.getBpmnModelInstance(xmlBpmn);

			Collection<org.camunda.bpm.model.bpmn.instance.Process> processCollection = bpmnModelInstance
					.getModelElementsByType(org.camunda.bpm.model.bpmn.instance.Process.class);

			Collection<Participant> participantCollection = bpmnModelInstance.getModelElementsByType(Participant.class);

			this.validaEstruturaProcesso(processCollection, participantCollection);

			org.camunda.bpm.model.bpmn.instance.Process process = processCollection.iterator().next();
			processoNegocio = this.getProcess(codPrn, versao, process, bpmnModelInstance, participantCollection);

		} catch (Exception e) {
			throw MGEModelException.prettyMsg("Erro ao processar metadata do processo", e);
		}

		return processoNegocio;
	}

	/**
	 * Renames the only process to the key derived from codProcesso, sets its name and marks it not
	 * executable, then renames the participant that references it. Example: codProcesso 15 gives
	 * participant id "participant_15". Structure validation runs outside the try block, so its
	 * registered errors propagate unchanged, while later failures become WKF_E00008.
	 */
	@Override
	public String updateXMLsetName(final String xml, final BigDecimal codProcesso, final String nomeProcesso) throws Exception {
		String newXml = null;

		final BpmnModelInstance bpmnModelInstance = this.getBpmnModelInstance(xml);

		final String processKey = WorkflowUtils.getProcessKeyByProcessId(codProcesso);
		final String participantId = "participant_" + codProcesso;

		Collection<org.camunda.bpm.model.bpmn.instance.Process> processCollection = bpmnModelInstance
				.getModelElementsByType(org.camunda.bpm.model.bpmn.instance.Process.class);

		Collection<Participant> participantCollection = bpmnModelInstance.getModelElementsByType(Participant.class);

		this.validaEstruturaProcesso(processCollection, participantCollection);

		try {
			if (!processCollection.isEmpty()) {
				org.camunda.bpm.model.bpmn.instance.Process process = processCollection.iterator().next();

				process.setId(processKey);
				process.setName(nomeProcesso);
				process.setExecutable(false);
			}

			// This runs after the process id change, so the match against processKey finds the
			// participant of the renamed process.
			for (Participant participant : participantCollection) {
				if ((participant.getProcess() != null) && processKey.equals(participant.getProcess().getId())) {
					participant.setId(participantId);
					participant.setName(nomeProcesso);
				}
			}

			newXml = Bpmn.convertToString(bpmnModelInstance);
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "WKF_E00008",
					new Exception("Erro ao atualizar o nome do Processo no XML"));
		}

		return newXml;
	}

	/**
	 * Allows zero or one process and zero or one participant. The process count is checked first,
	 * so a file exceeding both limits reports WKF_E00009.
	 */
	private void validaEstruturaProcesso(final Collection<org.camunda.bpm.model.bpmn.instance.Process> processCollection,
			final Collection<Participant> participantCollection) throws Exception {
		if (processCollection.size() > 1) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "WKF_E00009",
					new Exception(i18n("errorFileHasMoreThanOneProcess")));
		}

		if (participantCollection.size() > 1) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "WKF_E00010",
					new Exception(i18n("errorFileHasMoreThanOneParticipant")));
		}
	}

	/**
	 * Runs Camunda schema validation first; a schema failure throws and is rethrown with the
	 * localized erroValidarXml message. ProcessValidator then checks every process, collecting
	 * findings per element, and all findings are flattened into code and message pairs. An empty
	 * list means the custom checks found nothing.
	 */
	@Override
	public List<ValidationError> validateXMLProcess(final String xml, final BigDecimal codPrn) throws Exception {
		final List<ValidationError> validationErrorsStr = new ArrayList<>();

		try {
			final BpmnModelInstance bpmnModelInstance = this.getBpmnModelInstance(xml);

			Bpmn.validateModel(bpmnModelInstance);

			final ValidationResultsCollectorImpl resultsCollector = new ValidationResultsCollectorImpl();
			final Collection<? extends ModelElementInstance> modelElementsByType = bpmnModelInstance
					.getModelElementsByType(org.camunda.bpm.model.bpmn.instance.Process.class);

			ProcessValidator processValidator = new ProcessValidator();

			for (ModelElementInstance element : modelElementsByType) {
				// The collector attributes each result to the current element, so it must be set
				// before validating each process.
				resultsCollector.setCurrentElement(element);
				processValidator.validate((org.camunda.bpm.model.bpmn.instance.Process) element, resultsCollector, codPrn);
			}

			final ValidationResults validationResults = resultsCollector.getResults();
			final Map<ModelElementInstance, List<ValidationResult>> validationErrors = validationResults.getResults();

			for (ModelElementInstance key : validationErrors.keySet()) {
				List<ValidationResult> resultsForProcess = validationErrors.get(key);

				for (ValidationResult resultForProcess : resultsForProcess) {
					validationErrorsStr.add(new ValidationError(resultForProcess.getCode(), resultForProcess.getMessage()));
				}
			}

		} catch (Exception e) {
			throw MGEModelException.prettyMsg(i18n("erroValidarXml", e.getMessage()), e);
		}

		return validationErrorsStr;
	}

	/**
	 * Parses the XML without stripping documentation. For a ModelParseException, the cause message
	 * is inspected: for duplicate ids and invalid NCName identifiers, the text between the first
	 * pair of single quotes is passed to a localized message. Example: "...ID value 'Task_1'..."
	 * yields "Task_1". Any other parse message is appended after an HTML break prefix, and
	 * non-parse failures get only the generic message.
	 */
	private BpmnModelInstance getBpmnModelInstance(final String xmlBpmn) throws MGEModelException {
		BpmnModelInstance bpmnModelInstance = null;

		try {
			bpmnModelInstance = Bpmn.readModelFromStream(this.buildInputStreamXML(xmlBpmn));
		} catch (ModelParseException e) {
			String message = e.getCause().getMessage();
			if (message.contains("There are multiple occurrences of ID value")) {
				message = i18n("errorMultipleIdOcurrences", message.split("'")[1]);
			} else if (message.contains("is not a valid value for 'NCName'")) {
				message = i18n("errorInvalidIdentifier", message.split("'")[1]);
			} else {
				message = "<br><br>- " + message;
			}

			throw MGEModelException.prettyMsg(i18n("erroprocessarxml") + message, e);
		} catch (final Exception e) {
			throw MGEModelException.prettyMsg(i18n("erroprocessarxml"), e);
		}

		return bpmnModelInstance;
	}

	@Override
	public InputStream buildInputStreamXML(final String xmlBpmn) throws Exception {
		return this.buildInputStreamXML(xmlBpmn, false);
	}

	/**
	 * Builds a UTF-8 stream from the XML; when removeTag is set, every
	 * documentation element is stripped from the tree first.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public InputStream buildInputStreamXML(final String xmlBpmn, final boolean removeTag) throws Exception {
		try {

			// A null or empty string is rejected with the registered error WKF_E00046, which the
			// catch below wraps again with the erroCarregarXml message.
			if (StringUtils.isEmpty(xmlBpmn)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "WKF_E00046",
						new Exception("O arquivo .bpmn n\u00c3\u00a3o pode ser nulo."));
			}

			InputStream bin = new ByteArrayInputStream(xmlBpmn.getBytes(Charset.forName("UTF-8")));

			if (!removeTag) {
				return bin;
			}

			final SAXBuilder builder = new SAXBuilder();
			// External general and parameter entities are switched off so the SAX parser does not
			// resolve them while building the document.
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			final Document doc = builder.build(bin);
			bin.close();

			final Element element = (Element) doc.getRootElement().detach();

			this.removeTagDocumentation(element);

			final ByteArrayOutputStream bout = new ByteArrayOutputStream(512);

			// The stripped tree is written back as UTF-8, matching the encoding used for the
			// unmodified stream above.
			XMLUtils.writeToStream(element, bout, "UTF-8");
			bin = new ByteArrayInputStream(bout.toByteArray());

			return bin;
		} catch (Exception e) {
			throw MGEModelException.prettyMsg(i18n("erroCarregarXml", e.getMessage()), e);
		}
	}

	/**
	 * Walks the JDOM tree depth-first and removes every child whose local name is "documentation",
	 * in any namespace. Removed elements are not descended into, and removal goes through the
	 * iterator so the live child list can change while it is being walked.
	 */
	@SuppressWarnings("rawtypes")
	private void removeTagDocumentation(final Element ele) {
		final Iterator ite = ele.getChildren().iterator();

		while (ite.hasNext()) {
			final Element child = (Element) ite.next();
			if ("documentation".equals(child.getName())) {
				ite.remove();
			} else {
				this.removeTagDocumentation(child);
			}
		}
	}

	/**
	 * Returns padrao when StringUtils.isNotEmpty rejects the value; used for the form scope and
	 * reentrancy-policy defaults.
	 */
	private String getValueOrDefault(final String value, final String padrao) {
		return StringUtils.isNotEmpty(value) ? value : padrao;
	}

	/**
	 * Looks up a localized message by key in the server-side bundle associated with this class.
	 */
	private String i18n(final String error) {
		return I18nServerSideBundle.getString(error, BpmnModelCamunda.class);
	}

	/**
	 * Same lookup, with params filled into the message; used for errors that name an identifier or
	 * carry an exception message.
	 */
	private String i18n(final String error, final Object... params) {
		return I18nServerSideBundle.getString(error, BpmnModelCamunda.class, params);
	}

}
