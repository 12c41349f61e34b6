/*
 * Carries one form instance: a record code, entity and description texts, several settings held as
 * strings, a field configuration already parsed into a Gson JsonObject, and a collection of nested
 * InstanceForm details that lets forms form a tree. The tipo value is fixed by the only
 * constructor and has no setter. Every other field starts null and is filled through setters.
 */
package br.com.meldaria.workflow.model;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.Collection;

public class InstanceForm {

	private BigDecimal codRegistro;

	private String entityName;
	private String description;
	private String cardinality;
	private String scope;
	private String politicaReetrancia;
	/**
	 * Kept as a parsed JsonObject. FormularioProcessoNegocio keeps its configuracaoCampos as JSON
	 * text instead, so moving data between the two needs a parse or a serialization.
	 */
	private JsonObject configuracaoCampos;
	private String salvarDestino;
	private String tipo;
	private String ordemAbas;
	/**
	 * A String here, whereas FormularioProcessoNegocio stores its utilizaTarefa as a Boolean.
	 */
	private String utilizaTarefa;

	/**
	 * Detail forms of the same class, so nesting can go to any depth. The field stays null until
	 * set, and readers must check for null before iterating.
	 */
	private Collection<InstanceForm> instanceFormDetalhe;

	/**
	 * The type can only be given here, because tipo has no setter and keeps this value for the
	 * object's lifetime.
	 */
	public InstanceForm(String tipo) {
		this.tipo = tipo;
	}

	public BigDecimal getCodRegistro() {
		return codRegistro;
	}

	public void setCodRegistro(BigDecimal codRegistro) {
		this.codRegistro = codRegistro;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCardinality() {
		return cardinality;
	}

	public void setCardinality(String cardinality) {
		this.cardinality = cardinality;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getPoliticaReetrancia() {
		return politicaReetrancia;
	}

	public void setPoliticaReetrancia(String politicaReetrancia) {
		this.politicaReetrancia = politicaReetrancia;
	}

	public JsonObject getConfiguracaoCampos() {
		return configuracaoCampos;
	}

	public void setConfiguracaoCampos(JsonObject configuracaoCampos) {
		this.configuracaoCampos = configuracaoCampos;
	}

	public String getSalvarDestino() {
		return salvarDestino;
	}

	public void setSalvarDestino(String salvarDestino) {
		this.salvarDestino = salvarDestino;
	}

	public String getTipo() {
		return tipo;
	}

	public String getOrdemAbas() {
		return ordemAbas;
	}

	public void setOrdemAbas(String ordemAbas) {
		this.ordemAbas = ordemAbas;
	}

	public String getUtilizaTarefa() {
		return utilizaTarefa;
	}
	public void setUtilizaTarefa(String utilizaTarefa) {
		this.utilizaTarefa = utilizaTarefa;
	}
	public Collection<InstanceForm> getInstanceFormDetalhe() {
		return instanceFormDetalhe;
	}
	public void setInstanceFormDetalhe(Collection<InstanceForm> instanceFormDetalhe) {
		this.instanceFormDetalhe = instanceFormDetalhe;
	}
}
