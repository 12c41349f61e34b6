/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.util.enuns;

/**
 * State of a row of a shadow table ("_FLW"), kept in its DBSTATE column: EXISTENTE edits a stored
 * record (the row holds its full key), TRANSIENTE is a record not stored yet, DELETE removes the
 * stored record when the task finishes.
 */
public enum DbState {
    EXISTENTE("E"), TRANSIENTE("T"), DELETE("D");

    private final String valor;

    DbState(String valor) {
        this.valor = valor;
    }

    /** The value stored in the DBSTATE column. */
    public String getValor() {
        return valor;
    }

    /** The state of a DBSTATE value (or of a state name); null for null or blank. */
    public static DbState fromString(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        for (DbState state : values()) {
            if (state.valor.equalsIgnoreCase(text.trim()) || state.name().equalsIgnoreCase(text.trim())) {
                return state;
            }
        }
        throw new IllegalArgumentException("DBSTATE desconhecido: " + text);
    }
}
