package br.com.meldaria.workflow.programmabletask;

/**
 * Tipos de ação programada de listener
 */
public enum TipoAcaoProgramada {
    /**
     * Tipo function
     */
    JAVA("0"),

    /**
     * Tipo database call
     */
    BANCODADOS("1"),

    /**
     * Tipo Script
     */
    SCRIPT("2");

    String tipo;

    TipoAcaoProgramada(String t) {
        tipo = t;
    }

    public String getTipo() { return tipo; }

    /**
     * Matches the stored code exactly ("0", "1", "2"); null or an unknown code returns null, so
     * callers must handle null.
     */
    public static TipoAcaoProgramada fromString(String s) {
        if (s == null) return null;

        for (TipoAcaoProgramada t : values())
            if (t.tipo.equals(s))
                return t;

        return null;
    }
}
