/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.metadata.interceptor;

import br.com.meldaria.modelcore.metadata.FieldMetadata;

public interface FieldMetadataInterceptor {
    void interceptMetadata(FieldMetadata p0);
}
