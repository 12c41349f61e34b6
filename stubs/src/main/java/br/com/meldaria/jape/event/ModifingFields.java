/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.event;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/** The fields a create or update changes. */
public class ModifingFields {
    private final Set<String> fields;
    private boolean reavaliate;

    public ModifingFields(Collection<String> fields) {
        this.fields = new LinkedHashSet<>(fields);
    }

    public boolean isModifing(String field) {
        return fields.contains(field);
    }

    /** Whether any of the comma-separated fields changes. */
    public boolean isModifingAny(String commaSeparated) {
        for (String field : commaSeparated.split(",")) {
            if (fields.contains(field.trim())) {
                return true;
            }
        }
        return false;
    }

    /** Asks for the VO, changed by the listener, to be compared again and its changes written. */
    public void setReavaliate(boolean reavaliate) {
        this.reavaliate = reavaliate;
    }

    public Set<String> getFields() {
        return fields;
    }
}
