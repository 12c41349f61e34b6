/*
 * Contract for working with BPMN process XML: it reads process metadata for a process code and
 * version, builds one process by id, renames the process inside the XML, returns validation
 * errors, and wraps XML text in an input stream. Every method declares throws Exception, so
 * callers must catch or propagate checked failures.
 */
package br.com.meldaria.workflow.model.bpmn;

import br.com.meldaria.workflow.model.engine.validator.ValidationError;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

public interface BpmnModel {

	ProcessoNegocio getProcessMetadata(String xmlBpmn, BigDecimal codPrn, BigDecimal versao) throws Exception;
	/**
	 * Returns every process found in the XML, where getProcessMetadata returns a single one for
	 * the same arguments.
	 */
	Collection<ProcessoNegocio> getProcessesMetadata(String xmlBpmn, BigDecimal codPrn, BigDecimal versao)
			throws Exception;

	String prepareXMLReading(String xml) throws Exception;
	ProcessoNegocio buildUnicoProcessoNegocio(String xmlBpmn, String idProcess) throws Exception;
	String updateXMLsetName(String xml, BigDecimal codProcesso, String nomeProcesso) throws Exception;
	List<ValidationError> validateXMLProcess(String xml, BigDecimal codPrn) throws Exception;

	InputStream buildInputStreamXML(String xmlBpmn) throws Exception;
	/**
	 * The single-argument overload leaves the removeTag choice to the implementation.
	 */
	InputStream buildInputStreamXML(String xmlBpmn, boolean removeTag) throws Exception;
}
