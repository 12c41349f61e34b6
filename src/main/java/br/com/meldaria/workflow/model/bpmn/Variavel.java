/*
 * Describes one process variable: element number, name, type, scope, description, default value,
 * required and read settings held as text, an order, and an optional string property map.
 * addPropriedades creates the map lazily. getPropriedade and temPropriedades guard against a
 * missing map, but getPropriedades returns it as is.
 */
package br.com.meldaria.workflow.model.bpmn;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class Variavel {

	private BigDecimal nuEle;
	private String nome;
	private String tipo;
	private String escopo;
	private String descricao;
	private String valorPadrao;
	/**
	 * These are strings rather than booleans, so each holds whatever text the caller stores.
	 */
	private String obrigatorio;
	private String leitura;
	private BigDecimal ordem;
	private Map<String, String> propriedades;

	public BigDecimal getNuEle() {
		return nuEle;
	}

	public void setNuEle(BigDecimal nuEle) {
		this.nuEle = nuEle;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public String getEscopo() {
		return escopo;
	}

	public void setEscopo(String escopo) {
		this.escopo = escopo;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public String getValorPadrao() {
		return valorPadrao;
	}

	public void setValorPadrao(String valorPadrao) {
		this.valorPadrao = valorPadrao;
	}

	public String getObrigatorio() {
		return obrigatorio;
	}

	public void setObrigatorio(String obrigatorio) {
		this.obrigatorio = obrigatorio;
	}

	public String getLeitura() {
		return leitura;
	}

	public void setLeitura(String leitura) {
		this.leitura = leitura;
	}

	public BigDecimal getOrdem() {
		return ordem;
	}

	public void setOrdem(BigDecimal ordem) {
		this.ordem = ordem;
	}

	/**
	 * Returns null in several cases: no map, an empty map, an absent key, or a key mapped to null.
	 * A null result cannot tell these cases apart.
	 */
	public String getPropriedade(String key) {
		return temPropriedades() ? propriedades.get(key) : null;
	}
	public void addPropriedades(String key, String value) {
		if (this.propriedades == null) {
			this.propriedades = new HashMap<String, String>();
		}

		this.propriedades.put(key, value);
	}
	/**
	 * True only when the map exists and holds at least one entry. A map cleared through
	 * getPropriedades counts as having none.
	 */
	public boolean temPropriedades() {
		return (propriedades != null) && (!propriedades.isEmpty());
	}
	/**
	 * Returns null if no property was ever added. Unlike getPropriedade, this has no null guard.
	 */
	public Map<String, String> getPropriedades() {
		return propriedades;
	}
}
