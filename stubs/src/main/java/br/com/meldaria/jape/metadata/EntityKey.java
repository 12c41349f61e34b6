/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.metadata;

import java.util.Collection;
import java.util.List;

/** The primary key of an entity, its members in key order. */
public class EntityKey {
    private final List<EntityKeyMember> members;

    public EntityKey(List<EntityKeyMember> members) {
        this.members = members;
    }

    public Collection<EntityKeyMember> getMembers() {
        return members;
    }
}
