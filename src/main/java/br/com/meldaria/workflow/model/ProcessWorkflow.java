/*
 * Carries one deployed process definition to the client as a mutable bean: the engine identifiers
 * processId, processKey and processVersion, plus nome, codPrn and versao.
 */
package br.com.meldaria.workflow.model;

import java.math.BigDecimal;

/**
 * A process definition deployed on the engine, as the task list shows it to the client.
 */
public class ProcessWorkflow {

	private String processId;
	private String processKey;
	private Integer processVersion;
	private String nome;
	/**
	 * codPrn and versao are BigDecimal, so compare them with compareTo rather than equals when
	 * their scales may differ.
	 */
	private BigDecimal codPrn;
	private BigDecimal versao;

	public String getProcessId() {
		return processId;
	}
	public void setProcessId(String processId) {
		this.processId = processId;
	}
	public void setProcessKey(String processKey) {
		this.processKey = processKey;
	}
	public void setProcessVersion(Integer processVersion) {
		this.processVersion = processVersion;
	}
	public void setNome(String nome) {
		this.nome = nome;
	}
	public BigDecimal getCodPrn() {
		return codPrn;
	}
	public void setCodPrn(BigDecimal codPrn) {
		this.codPrn = codPrn;
	}
	public BigDecimal getVersao() {
		return versao;
	}
	public void setVersao(BigDecimal versao) {
		this.versao = versao;
	}

}
