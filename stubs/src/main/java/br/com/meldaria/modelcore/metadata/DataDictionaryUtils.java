/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.metadata;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import java.util.List;

public class DataDictionaryUtils {
    public static EntityDAO getDao(String p0, EntityFacade p1) {
        throw new UnsupportedOperationException();
    }
    public static FieldMetadata getFieldMetadata(String p0, String p1) {
        throw new UnsupportedOperationException();
    }
    public static List<FieldMetadata> getFieldsMetadata(String p0) {
        throw new UnsupportedOperationException();
    }
    public static String getNomeEntidadePai(String p0) {
        throw new UnsupportedOperationException();
    }
    public static String getPresentationField(EntityFacade p0, String p1) {
        throw new UnsupportedOperationException();
    }
    public static InstanciaVO createInstanciaAD(EntityFacade p0, InstanciaVO p1, int p2, String p3) {
        throw new UnsupportedOperationException();
    }

    public static class FieldRelation {
        public FieldRelation() {}
        public String fromField;
        public String toField;
    }

    public static class InstanceInformationMetadata {
        public List<DataDictionaryUtils.Relation> relations;
        public InstanceInformationMetadata(String p0, String p1, boolean p2) {}
    }

    public static class Property {
        public Property(String p0, String p1) {}
    }

    public static class Relation {
        public Relation() {}
        public String toEntity;
        public String description;
        public String type;
        public List<DataDictionaryUtils.FieldRelation> fields;
        public List<DataDictionaryUtils.Property> properties;
    }
}
