/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.metadata;

import br.com.meldaria.modelcore.dwfdata.DynamicReferenceLink;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A dictionary link from an entity to another, named by the target entity: type "1-1" (read with
 * asDymamicVO) or "1-N" (asCollection). Parameters: "merge-on-root" ("true"/"false").
 */
public class EntityReference {
    private final String targetEntity;
    private final List<DynamicReferenceLink> members;
    private final Map<String, Object> parameters;

    public EntityReference(String targetEntity, List<DynamicReferenceLink> members, Map<String, Object> parameters) {
        this.targetEntity = targetEntity;
        this.members = members;
        this.parameters = parameters;
    }

    public Object getParameter(String name) {
        return parameters.get(name);
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public Collection<DynamicReferenceLink> getMembers() {
        return members;
    }
}
