/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.vo.DynamicVO;
import java.sql.ResultSet;

public class EntityDAO {
    public EntityMetaData getEntity() {
        throw new UnsupportedOperationException();
    }
    public String getEntityName() {
        throw new UnsupportedOperationException();
    }
    public EntitySQLProvider getSQLProvider() {
        throw new UnsupportedOperationException();
    }
    public CompiledCriteria buildCompiledCriteria(String p0) {
        throw new UnsupportedOperationException();
    }
    public Object getFieldTypedValue(String p0, String p1) {
        throw new UnsupportedOperationException();
    }
    public EntityPrimaryKey getPrimaryKeyFromValueObject(DynamicVO p0) {
        throw new UnsupportedOperationException();
    }
    public Object getColumnFromResultSet(ResultSet p0, EntityPropertyDescriptor p1, String p2) {
        throw new UnsupportedOperationException();
    }

    public static class CompiledCriteria {
        public String getFrom() {
            throw new UnsupportedOperationException();
        }
        public String getWhere() {
            throw new UnsupportedOperationException();
        }
    }
}
