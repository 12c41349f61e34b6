/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.vo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

public interface DynamicVO extends EntityVO {
    BigDecimal asBigDecimal(String p0);
    BigDecimal asBigDecimalOrZero(String p0);
    boolean asBoolean(String p0);
    String asString(String p0);
    long asLong(String p0);
    double asDouble(String p0);
    Timestamp asTimestamp(String p0);
    Collection<DynamicVO> asCollection(String p0);
    DynamicVO asDymamicVO(String p0);
    Object getProperty(String p0);
    void setProperty(String p0, Object p1);
    void setPrimaryKey(Object p0);
    DynamicVO buildClone();
    void clearReferences();
    Iterator<VOProperty> iterator();
}
