/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.metadata;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/** The description of a field for the platform's screens: a plain holder. */
public class FieldMetadataImpl implements FieldMetadata {
    private final BigDecimal id;
    private final String name;
    private final String tableName;
    private String description;
    private int size;
    private boolean required;
    private boolean readOnly;
    private boolean search;
    private SearchMetadata searchMetadata;
    private final Map<String, String> properties = new LinkedHashMap<>();
    private final Map<String, String> options = new LinkedHashMap<>();
    private int order;
    private boolean canSearch;
    private boolean visibleSearchGrid;
    private boolean visible = true;
    private String presentationType;
    private boolean presentation;
    private boolean userField;
    private String userType;
    private boolean calculado;
    private boolean permitePadrao;
    private Object defaultValue;

    public FieldMetadataImpl(BigDecimal id, String name, String tableName) {
        this.id = id;
        this.name = name;
        this.tableName = tableName;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = Boolean.TRUE.equals(required);
    }

    public void setReadOnly(Boolean readOnly) {
        this.readOnly = Boolean.TRUE.equals(readOnly);
    }

    public boolean isSearch() {
        return search;
    }

    public void setSearch(boolean search) {
        this.search = search;
    }

    public SearchMetadata getSearchMetadata() {
        return searchMetadata;
    }

    public void setSearchMetadata(SearchMetadata searchMetadata) {
        this.searchMetadata = searchMetadata;
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    public void putProperty(String name, String value) {
        properties.put(name, value);
    }

    public void addOption(String value, String label) {
        options.put(value, label);
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setCanSearch(boolean canSearch) {
        this.canSearch = canSearch;
    }

    public void setVisibleSearchGrid(boolean visibleSearchGrid) {
        this.visibleSearchGrid = visibleSearchGrid;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setPresentationType(String presentationType) {
        this.presentationType = presentationType;
    }

    public void setPresentation(boolean presentation) {
        this.presentation = presentation;
    }

    public void setUserField(boolean userField) {
        this.userField = userField;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public void setCalculado(boolean calculado) {
        this.calculado = calculado;
    }

    public void setPermitePadrao(boolean permitePadrao) {
        this.permitePadrao = permitePadrao;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
