/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.metadata;

/** What a search field looks up: the target entity and field, and how it is shown. A plain holder. */
public class SearchMetadata {
    private String targetEntity;
    private String targetField;
    private String relationshipName;
    private String formCriteria;
    private String descriptionField;
    private String resourceIDCadastro;

    public SearchMetadata() {
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    public void setTargetField(String targetField) {
        this.targetField = targetField;
    }

    public String getRelationshipName() {
        return relationshipName;
    }

    public void setRelationshipName(String relationshipName) {
        this.relationshipName = relationshipName;
    }

    public String getFormCriteria() {
        return formCriteria;
    }

    public void setFormCriteria(String formCriteria) {
        this.formCriteria = formCriteria;
    }

    /** The field shown for the found row; null means the target entity's presentation field. */
    public String getDescriptionField() {
        return descriptionField;
    }

    public void setDescriptionField(String descriptionField) {
        this.descriptionField = descriptionField;
    }

    public void setResourceIDCadastro(String resourceIDCadastro) {
        this.resourceIDCadastro = resourceIDCadastro;
    }
}
