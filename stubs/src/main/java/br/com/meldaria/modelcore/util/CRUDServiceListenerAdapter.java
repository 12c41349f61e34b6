/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.util.FinderWrapper;
import java.util.Collection;
import java.util.List;

/**
 * A listener of the record service, registered as "crud.listener": loadCustomData gives the rows
 * of a loadRecords instead of the finder's (null: the finder's rows); standAloneColumns are fields
 * of those rows that the entity's table does not have.
 */
public class CRUDServiceListenerAdapter {
    protected List<String> standAloneColumns;

    public Collection loadCustomData(FinderWrapper finder) throws Exception {
        return null;
    }

    public List<String> getStandAloneColumns() {
        return standAloneColumns;
    }
}
