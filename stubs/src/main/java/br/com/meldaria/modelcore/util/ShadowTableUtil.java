/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.extensions.actionbutton.Registro;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Map;

public class ShadowTableUtil {
    public static void buildShadowTable(JdbcWrapper p0, String p1) {
        throw new UnsupportedOperationException();
    }
    public static Registro buildShadowRecord(JdbcWrapper p0, String p1, Condition p2, DynamicVO p3) {
        throw new UnsupportedOperationException();
    }
    public static DynamicVO buildVO(EntityDAO p0, ResultSet p1) {
        throw new UnsupportedOperationException();
    }
    public static BigDecimal getSequenciaRegistro(JdbcWrapper p0, String p1, Map<String,Object> p2, RecordVisibility p3) {
        throw new UnsupportedOperationException();
    }
    public static Collection<DynamicVO> loadShadowVOs(EntityFacade p0, JdbcWrapper p1, EntityDAO p2, Map<String,Object> p3, FinderWrapper p4, RecordVisibility p5) {
        throw new UnsupportedOperationException();
    }
    public static Collection<DynamicVO> loadShadowVOs(EntityFacade p0, JdbcWrapper p1, EntityDAO p2, Map<String,Object> p3, FinderWrapper p4, RecordVisibility p5, String p6, Map<String,Object> p7) {
        throw new UnsupportedOperationException();
    }

    public static class Condition {
        public Condition() {}
        public Condition append(String p0) {
            throw new UnsupportedOperationException();
        }
        public boolean isEmpty() {
            throw new UnsupportedOperationException();
        }
        public void addParam(String p0, Object p1) {
            throw new UnsupportedOperationException();
        }
        public void addExtraField(String p0, String p1) {
            throw new UnsupportedOperationException();
        }
    }

    public enum RecordVisibility {
        EVERY, PROCESS, INSTANCE_TASK;
        public static RecordVisibility eval(boolean p0, boolean p1) {
            throw new UnsupportedOperationException();
        }
    }
}
