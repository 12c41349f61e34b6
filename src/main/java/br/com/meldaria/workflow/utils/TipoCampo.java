/*
 * Maps each field type to a one-letter code and back; fromString matches codes case-sensitively
 * and returns null for null or unknown input, so "s" does not yield TEXTO.
 */
package br.com.meldaria.workflow.utils;

public enum TipoCampo {
	LISTA("L"), LIGADO_DESLIGADO("B"), PESQUISA("W"), SENHA("X"), TEXTO("S"), TEXTO_LONGO("C"), TEMPO("T"), ARQUIVO("A"), DATA_HORA("H"), DATA("D"), RICH_TEXT("R"), INTEIRO("I"), DECIMAL("F");

	private String tipo;

	TipoCampo(String tipo) {
		this.tipo = tipo;
	}

	public String getType() {
		return tipo;
	}

	public static TipoCampo fromString(String s) {
		if (s == null) return null;

		for (TipoCampo t : values())
			if (t.tipo.equals(s))
				return t;

		return null;
	}
}
