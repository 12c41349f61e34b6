package br.com.meldaria.workflow.model.bpmn;

import br.com.meldaria.workflow.model.engine.validator.ValidationError;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

/**
 * Operations on process definitions and their XML; every method can throw a checked Exception.
 */
public interface BpmnModel {

	ProcessoNegocio getProcessMetadata(String engine, BigDecimal codPrn, BigDecimal versao) throws Exception;
	Collection<ProcessoNegocio> getProcessesMetadata(String nomeProcesso, BigDecimal versao, BigDecimal status)
			throws Exception;

	String prepareXMLReading(String xml) throws Exception;
	ProcessoNegocio buildUnicoProcessoNegocio(String fileName, String xml) throws Exception;
	String updateXMLsetName(String xml, BigDecimal nuPagina, String lable) throws Exception;
	List<ValidationError> validateXMLProcess(String xml, BigDecimal pageNumber) throws Exception;

	InputStream buildInputStreamXML(String xmlReading) throws Exception;
	/**
	 * The single-argument overload leaves the metadata choice to the implementation.
	 */
	InputStream buildInputStreamXML(String xmlReading, boolean insertMetaDados) throws Exception;
}
