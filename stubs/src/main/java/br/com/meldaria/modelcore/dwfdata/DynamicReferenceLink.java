/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.dwfdata;

/** One pair of fields of a dictionary link: a field of the entity and the matching field of the target. */
public class DynamicReferenceLink {
    private final String localField;
    private final String targetField;

    public DynamicReferenceLink(String localField, String targetField) {
        this.localField = localField;
        this.targetField = targetField;
    }

    public String getLocalField() {
        return localField;
    }

    public String getTargetField() {
        return targetField;
    }
}
