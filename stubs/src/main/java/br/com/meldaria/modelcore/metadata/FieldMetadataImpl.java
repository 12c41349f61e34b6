/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.metadata;

import java.math.BigDecimal;

public class FieldMetadataImpl implements FieldMetadata {
    public FieldMetadataImpl(BigDecimal p0, String p1, String p2) {}
    public String getName() {
        throw new UnsupportedOperationException();
    }
    public String getDescription() {
        throw new UnsupportedOperationException();
    }
    public void setDescription(String p0) {
        throw new UnsupportedOperationException();
    }
    public int getSize() {
        throw new UnsupportedOperationException();
    }
    public void setSize(int p0) {
        throw new UnsupportedOperationException();
    }
    public boolean isRequired() {
        throw new UnsupportedOperationException();
    }
    public void setRequired(Boolean p0) {
        throw new UnsupportedOperationException();
    }
    public void setReadOnly(Boolean p0) {
        throw new UnsupportedOperationException();
    }
    public boolean isSearch() {
        throw new UnsupportedOperationException();
    }
    public void setSearch(boolean p0) {
        throw new UnsupportedOperationException();
    }
    public SearchMetadata getSearchMetadata() {
        throw new UnsupportedOperationException();
    }
    public void setSearchMetadata(SearchMetadata p0) {
        throw new UnsupportedOperationException();
    }
    public String getProperty(String p0) {
        throw new UnsupportedOperationException();
    }
    public void putProperty(String p0, String p1) {
        throw new UnsupportedOperationException();
    }
    public void addOption(String p0, String p1) {
        throw new UnsupportedOperationException();
    }
    public void setOrder(int p0) {
        throw new UnsupportedOperationException();
    }
    public void setCanSearch(boolean p0) {
        throw new UnsupportedOperationException();
    }
    public void setVisibleSearchGrid(boolean p0) {
        throw new UnsupportedOperationException();
    }
    public void setVisible(boolean p0) {
        throw new UnsupportedOperationException();
    }
    public void setPresentationType(String p0) {
        throw new UnsupportedOperationException();
    }
    public void setPresentation(boolean p0) {
        throw new UnsupportedOperationException();
    }
    public void setUserField(boolean p0) {
        throw new UnsupportedOperationException();
    }
    public void setUserType(String p0) {
        throw new UnsupportedOperationException();
    }
    public void setCalculado(boolean p0) {
        throw new UnsupportedOperationException();
    }
    public void setPermitePadrao(boolean p0) {
        throw new UnsupportedOperationException();
    }
    public void setDefaultValue(Object p0) {
        throw new UnsupportedOperationException();
    }
}
