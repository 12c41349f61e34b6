/*
 * Describes one element of a business process for a process code and version: id, name, type,
 * documentation, a candidate expression with its language, a string property map, and collections
 * of variables, forms and candidate users. The expression and its language are linked, because
 * clearing the expression also clears the language. Because of that, set the expression before
 * setting its language.
 */
package br.com.meldaria.workflow.model.bpmn;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Elemento {

	private BigDecimal codPrn;
	private BigDecimal versao;
	private String idElemento;
	private String nome;
	private String tipo;
	private String documentacao;
	/**
	 * Stored only after passing through StringUtils.getEmptyAsNull in its setter.
	 */
	private String expressaoCanditado;
	private String languageExpressao;
	/**
	 * A HashMap created lazily by addPropriedades, so getPropriedades returns null until a
	 * property is added or a map is set. The map does not keep insertion order.
	 */
	private Map<String, String> propriedades;
	private Collection<Variavel> variaveis;
	private Collection<FormularioProcessoNegocio> formularios;

	/**
	 * Like the variables and forms collections, this has no add method. It stays null until a
	 * whole collection is set.
	 */
	private Collection<UsuarioCandidato> usuariosCandidatos;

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
	public String getIdElemento() {
		return idElemento;
	}
	public void setIdElemento(String idElemento) {
		this.idElemento = idElemento;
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
	public String getDocumentacao() {
		return documentacao;
	}
	public void setDocumentacao(String documentacao) {
		this.documentacao = documentacao;
	}
	public Map<String, String> getPropriedades() {
		return propriedades;
	}
	public void setPropriedades(Map<String, String> propriedades) {
		this.propriedades = propriedades;
	}
	public Collection<Variavel> getVariaveis() {
		return variaveis;
	}
	public void setVariaveis(Collection<Variavel> variaveis) {
		this.variaveis = variaveis;
	}
	public Collection<FormularioProcessoNegocio> getFormularios() {
		return formularios;
	}
	public void setFormularios(Collection<FormularioProcessoNegocio> formularios) {
		this.formularios = formularios;
	}
	public Collection<UsuarioCandidato> getUsuariosCandidatos() {
		return usuariosCandidatos;
	}
	public void setUsuariosCandidatos(Collection<UsuarioCandidato> usuariosCandidatos) {
		this.usuariosCandidatos = usuariosCandidatos;
	}
	public void addPropriedades(String key, String value) {
		if (this.propriedades == null) {
			this.propriedades = new HashMap<>();
		}

		this.propriedades.put(key, value);
	}
	/**
	 * Order matters here. When the stored expression is null, any language set earlier is wiped; a
	 * non-null expression leaves the language as it was. For example, setLanguageExpressao and
	 * then a setExpressaoCanditado whose stored result is null leaves both fields null.
	 */
	public void setExpressaoCanditado(String expressaoCanditado) {
		this.expressaoCanditado = StringUtils.getEmptyAsNull(expressaoCanditado);
		if (this.expressaoCanditado == null) {
			languageExpressao = null;
		}
	}
	public String getExpressaoCanditado() {
		return expressaoCanditado;
	}
	public String getLanguageExpressao() {
		return languageExpressao;
	}
	public void setLanguageExpressao(String languageExpressao) {
		this.languageExpressao = languageExpressao;
	}

}
