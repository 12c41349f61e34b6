/*
 * Describes one candidate of a user task as a mutable bean. Each kind of candidate has its own
 * BigDecimal code field: codUsu, codGrupoUsu or codEquipe. Alongside them are a sequencia and an
 * ativo flag kept as a String.
 */
package br.com.meldaria.workflow.model.bpmn;

import java.math.BigDecimal;

/**
 * A candidate of a user task: a user, a user group or a team.
 */
public class UsuarioCandidato {

	private BigDecimal sequencia;
	private BigDecimal codUsu;
	private BigDecimal codGrupoUsu;
	private BigDecimal codEquipe;
	private String ativo;

	public void setSequencia(BigDecimal sequencia) {
		this.sequencia = sequencia;
	}
	public BigDecimal getCodUsu() {
		return codUsu;
	}
	public void setCodUsu(BigDecimal codUsu) {
		this.codUsu = codUsu;
	}
	/**
	 * Reads codGrupoUsu, the field written by setCodGrupoUsu; the getter's name differs from the
	 * setter's.
	 */
	public BigDecimal getCodGrupoUusu() {
		return codGrupoUsu;
	}
	public void setCodGrupoUsu(BigDecimal codGrupoUsu) {
		this.codGrupoUsu = codGrupoUsu;
	}
	public BigDecimal getCodEquipe() {
		return codEquipe;
	}
	public void setCodEquipe(BigDecimal codEquipe) {
		this.codEquipe = codEquipe;
	}
	public String getAtivo() {
		return ativo;
	}
	public void setAtivo(String ativo) {
		this.ativo = ativo;
	}

}
