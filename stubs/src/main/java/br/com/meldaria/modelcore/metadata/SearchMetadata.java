/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.metadata;

public class SearchMetadata {
    public SearchMetadata() {}
    public String getTargetEntity() {
        throw new UnsupportedOperationException();
    }
    public void setTargetEntity(String p0) {
        throw new UnsupportedOperationException();
    }
    public void setTargetField(String p0) {
        throw new UnsupportedOperationException();
    }
    public String getRelationshipName() {
        throw new UnsupportedOperationException();
    }
    public void setRelationshipName(String p0) {
        throw new UnsupportedOperationException();
    }
    public String getFormCriteria() {
        throw new UnsupportedOperationException();
    }
    public void setFormCriteria(String p0) {
        throw new UnsupportedOperationException();
    }
    public String getDescriptionField() {
        throw new UnsupportedOperationException();
    }
    public void setResourceIDCadastro(String p0) {
        throw new UnsupportedOperationException();
    }
}
