/*
 * Holds one filter's data: a numeric id, type, name and task count, plus two insertion-ordered
 * string-keyed maps, one for sub-filter values and one for configuration values. Either map can be
 * replaced whole through its setter or grown one entry at a time through its add method, which
 * creates the map on first use.
 */
package br.com.meldaria.workflow.model;

import java.math.BigDecimal;
import java.util.LinkedHashMap;

public class Filter {

	private BigDecimal idFilter;
	private String type;
	private String name;
	private BigDecimal qtdTask;
	/**
	 * Starts null, so getSubFilter returns null until addSubFilter runs or a map is set.
	 */
	private LinkedHashMap<String, Object> subFilter;
	/**
	 * Unlike subFilter, this starts as an empty map; only setConfigurations(null) makes it null,
	 * and addConfigurations recovers from that.
	 */
	private LinkedHashMap<String, Object> configurations = new LinkedHashMap<String, Object>();

	public BigDecimal getIdFilter() {
		return idFilter;
	}
	public void setIdFilter(BigDecimal idFilter) {
		this.idFilter = idFilter;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public BigDecimal getQtdTask() {
		return qtdTask;
	}
	public void setQtdTask(BigDecimal qtdTask) {
		this.qtdTask = qtdTask;
	}
	public LinkedHashMap<String, Object> getSubFilter() {
		return subFilter;
	}
	public void setSubFilter(LinkedHashMap<String, Object> subFilter) {
		this.subFilter = subFilter;
	}
	public void addSubFilter(String nomeCampo, Object valor) {
		if (this.subFilter == null) {
			this.subFilter = new LinkedHashMap<String, Object>();
		}
		this.subFilter.put(nomeCampo, valor);
	}
	public LinkedHashMap<String, Object> getConfigurations() {
		return configurations;
	}
	public void setConfigurations(LinkedHashMap<String, Object> configurations) {
		this.configurations = configurations;
	}
	public void addConfigurations(String nomeCampo, Object valor) {
		if (this.configurations == null) {
			this.configurations = new LinkedHashMap<String, Object>();
		}
		this.configurations.put(nomeCampo, valor);
	}
}
