/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.metadata;

import br.com.meldaria.modelcore.dwfdata.DynamicReferenceLink;
import java.util.Collection;

public class EntityReference {
    public Object getParameter(String p0) {
        throw new UnsupportedOperationException();
    }
    public String getTargetEntity() {
        throw new UnsupportedOperationException();
    }
    public Collection<DynamicReferenceLink> getMembers() {
        throw new UnsupportedOperationException();
    }
}
