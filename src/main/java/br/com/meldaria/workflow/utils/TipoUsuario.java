/*
 * Maps user, group and team to U, G and E; fromString ignores case and falls back to USUARIO for
 * null or unknown input.
 */
package br.com.meldaria.workflow.utils;

public enum TipoUsuario {
	USUARIO("U"), GRUPO("G"), EQUIPE("E");

	private String tipo;

	TipoUsuario(String tipo) {
		this.tipo = tipo;
	}

	public String getType() {
		return tipo;
	}

	public static TipoUsuario fromString(String s) {
		if (s == null) return USUARIO;

		for (TipoUsuario t : values())
			if (t.tipo.equalsIgnoreCase(s))
				return t;

		return USUARIO;
	}
}
