/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.metadata;

import java.math.BigDecimal;
import java.util.Map;

/** A source of entity metadata that the platform asks for the entities it serves. */
public interface MetadataBroker {
    String getTableName(String entityName) throws Exception;

    Map<BigDecimal, FieldMetadata> getFieldsInfo(String tableName, String entityName, String locale) throws Exception;

    void validateRemove(String instanceName, BigDecimal nuInstance) throws Exception;
}
