/*
 * Describes a form tied to a process element as a set of plain settings, with child forms held in
 * a collection that can build a tree. The field configuration is stored as JSON text, and
 * getConfigCamposAsJsonArray parses it on demand and returns its properties array. The constructor
 * used decides whether the child collection starts empty or null, and whether tipo gets a value.
 */
package br.com.meldaria.workflow.model.bpmn;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

public class FormularioProcessoNegocio {

	private BigDecimal nuForm;
	private BigDecimal nuFormPai;
	private BigDecimal nuEle;
	private String nomeInstancia;
	private String cardinalidade;
	private String escopo;
	private BigDecimal ordem;
	private String descricao;
	private String politicaReetrancia;
	/**
	 * Kept as JSON text rather than a parsed object. Changing an array returned by
	 * getConfigCamposAsJsonArray never alters this string.
	 */
	private String configuracaoCampos;
	private String tipo;
	private String salvarDestino;
	private String ordemAbas;
	private Boolean utilizaTarefa;

	private Collection<FormularioProcessoNegocio> formulariosDetalhe;

	/**
	 * Leaves tipo null but prepares an empty child list, so children can be added right away.
	 */
	public FormularioProcessoNegocio() {
		formulariosDetalhe = new ArrayList<FormularioProcessoNegocio>();
	}

	/**
	 * Sets the type but leaves formulariosDetalhe null. Callers must set a collection before
	 * adding children, unlike with the no-argument constructor.
	 */
	public FormularioProcessoNegocio(String tipo) {
		this.tipo = tipo;
	}

	public BigDecimal getNuForm() {
		return nuForm;
	}

	public void setNuForm(BigDecimal nuForm) {
		this.nuForm = nuForm;
	}

	public BigDecimal getNuFormPai() {
		return nuFormPai;
	}

	public void setNuFormPai(BigDecimal nuFormPai) {
		this.nuFormPai = nuFormPai;
	}

	public BigDecimal getNuEle() {
		return nuEle;
	}

	public void setNuEle(BigDecimal nuEle) {
		this.nuEle = nuEle;
	}

	public String getNomeInstancia() {
		return nomeInstancia;
	}

	public void setNomeInstancia(String nomeInstancia) {
		this.nomeInstancia = nomeInstancia;
	}

	public String getCardinalidade() {
		return cardinalidade;
	}

	public void setCardinalidade(String cardinalidade) {
		this.cardinalidade = cardinalidade;
	}

	public String getEscopo() {
		return escopo;
	}

	public void setEscopo(String escopo) {
		this.escopo = escopo;
	}

	public BigDecimal getOrdem() {
		return ordem;
	}

	public void setOrdem(BigDecimal orderForm) {
		this.ordem = orderForm;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public String getPoliticaReetrancia() {
		return politicaReetrancia;
	}

	public void setPoliticaReetrancia(String politicaReetrancia) {
		this.politicaReetrancia = politicaReetrancia;
	}

	public String getConfiguracaoCampos() {
		return configuracaoCampos;
	}

	public void setConfiguracaoCampos(String configuracaoCampos) {
		this.configuracaoCampos = configuracaoCampos;
	}

	public String getSalvarDestino() {
		return salvarDestino;
	}

	public void setSalvarDestino(String salvarDestino) {
		this.salvarDestino = salvarDestino;
	}

	/**
	 * tipo has no setter, so only the String constructor can give it a value. Objects built with
	 * the no-argument constructor keep it null.
	 */
	public String getTipo() {
		return tipo;
	}

	public String getOrdemAbas() {
		return ordemAbas;
	}

	public void setOrdemAbas(String ordemAbas) {
		this.ordemAbas = ordemAbas;
	}
	public Collection<FormularioProcessoNegocio> getFormulariosDetalhe() {
		return formulariosDetalhe;
	}

	public void setFormulariosDetalhe(Collection<FormularioProcessoNegocio> formulariosDetalhe) {
		this.formulariosDetalhe = formulariosDetalhe;
	}
	public Boolean getUtilizaTarefa() {
		return utilizaTarefa;
	}
	public void setUtilizaTarefa(Boolean utilizaTarefa) {
		this.utilizaTarefa = utilizaTarefa;
	}
	/**
	 * Works in steps: if getEmptyAsNull returns null, or the conversion returns null, the method
	 * returns null. Otherwise it reads the member named properties. In Gson, an absent member
	 * yields null and a member that is not an array throws ClassCastException. For example, text
	 * shaped as {"properties":[...]} yields that array, while {"other":1} yields null.
	 */
	public JsonArray getConfigCamposAsJsonArray() {
		if (StringUtils.getEmptyAsNull(configuracaoCampos) != null) {
			JsonObject oConfigCampos = JsonUtils.convertStringToJsonObject(configuracaoCampos);
			if (oConfigCampos != null) {
				return oConfigCampos.getAsJsonArray("properties");
			}
		}

		return null;
	}
}
