/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class DatasetUtils {
    public static Pattern FILE_SESSION_KEY = Pattern.compile("");
    public static Object buildValueStandAlone(StandAloneFieldMD p0, Object p1) {
        throw new UnsupportedOperationException();
    }
    public static JsonObject criaRetornoLoadRecords(JdbcWrapper p0, Collection<DynamicVO> p1, DatasetInfo p2, Object p3, boolean p4) {
        throw new UnsupportedOperationException();
    }

    public static class DatasetInfo {
    }

    public static class InformacoesAnexo {
        public InformacoesAnexo() {}
        public String path;
        public Timestamp lastModifiedDate;
        public BigDecimal codUsu;
        public String name;
        public String type;
        public int size;
    }

    public static class LoadRecordRequest {
        public List<HashMap<String,String>> pks;
    }

    public static class LoadRecordsRequest {
        public String entityName;
        public List<String> fields;
        public Map<String,String> txProperties;
    }

    public static class Record {
        public Map<Integer,Object> values;
        public Map<String,Object> pk;
        public Map<String,Object> buildModifiedValues(DatasetInfo p0) {
            throw new UnsupportedOperationException();
        }
    }

    public static class RemoveRecordRequest {
        public String entityName;
        public List<HashMap<String,String>> pks;
        public Map<String,String> txProperties;
        public Map<String,DatasetUtils.StandAloneFieldMD> standAloneFieldsMD;
    }

    public static class SaveRequest {
        public String entityName;
        public List<String> fields;
        public List<DatasetUtils.Record> records;
        public Map<String,String> txProperties;
        public Map<String,DatasetUtils.StandAloneFieldMD> standAloneFieldsMD;
        public DatasetInfo buildDsInfo(EntityFacade p0) {
            throw new UnsupportedOperationException();
        }
    }

    public static class StandAloneFieldMD {
    }
}
