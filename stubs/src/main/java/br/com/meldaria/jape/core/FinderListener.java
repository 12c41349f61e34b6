/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.core;

import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;

public interface FinderListener {
    void beforeExecute(EntityMetaData p0, FinderWrapper p1) throws Exception;
}
