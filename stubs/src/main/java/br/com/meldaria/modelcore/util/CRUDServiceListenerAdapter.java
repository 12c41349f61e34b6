/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.util.FinderWrapper;
import java.util.Collection;
import java.util.List;

public class CRUDServiceListenerAdapter {
    protected List<String> standAloneColumns;
    public Collection loadCustomData(FinderWrapper p0) throws Exception {
        throw new UnsupportedOperationException();
    }
}
