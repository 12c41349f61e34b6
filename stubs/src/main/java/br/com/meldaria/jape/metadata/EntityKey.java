/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.metadata;

import java.util.Collection;

public class EntityKey {
    public Collection<EntityKeyMember> getMembers() {
        throw new UnsupportedOperationException();
    }
}
