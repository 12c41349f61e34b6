/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.metadata;

public interface FieldMetadata {
    String getName();
    String getDescription();
    void setDescription(String p0);
    int getSize();
    void setSize(int p0);
    boolean isRequired();
    void setRequired(Boolean p0);
    void setReadOnly(Boolean p0);
    boolean isSearch();
    void setSearch(boolean p0);
    SearchMetadata getSearchMetadata();
    void setSearchMetadata(SearchMetadata p0);
    String getProperty(String p0);
    void putProperty(String p0, String p1);
    void addOption(String p0, String p1);
    void setOrder(int p0);
    void setCanSearch(boolean p0);
    void setVisibleSearchGrid(boolean p0);
    void setVisible(boolean p0);
    void setPresentationType(String p0);
    void setPresentation(boolean p0);
    void setUserField(boolean p0);
    void setUserType(String p0);
    void setCalculado(boolean p0);
    void setPermitePadrao(boolean p0);
    void setDefaultValue(Object p0);
}
