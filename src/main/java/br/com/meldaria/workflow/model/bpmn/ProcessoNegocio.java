package br.com.meldaria.workflow.model.bpmn;

import java.util.Collection;

/**
 * A process of a BPMN diagram: an element that holds its own elements and its XML.
 */
public class ProcessoNegocio extends Elemento {

	/**
	 * The process's own elements are held apart from xmlBpmn, so setting one does not change the
	 * other.
	 */
	private Collection<Elemento> elementos;
	private String xmlBpmn;

	public Collection<Elemento> getElementos() {
		return elementos;
	}
	public void setElementos(Collection<Elemento> elementos) {
		this.elementos = elementos;
	}
	public String getXmlBpmn() {
		return xmlBpmn;
	}
	public void setXmlBpmn(String xmlBpmn) {
		this.xmlBpmn = xmlBpmn;
	}

}
