/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.metadata;

import java.util.Map;

/**
 * A field of an entity: a column of its table, or a calculated field whose value is an SQL
 * expression of the dictionary. Type codes: see the TYPE_ constants.
 */
public class EntityField {
    public static final int TYPE_STRING = 0;
    public static final int TYPE_INTEGER = 1;
    public static final int TYPE_DECIMAL = 2;
    public static final int TYPE_TIMESTAMP = 3;
    /** Long text (CLOB), loaded lazily by the platform. */
    public static final int TYPE_TEXT = 4;
    /** Binary (BLOB), loaded lazily by the platform. */
    public static final int TYPE_BINARY = 5;

    private final String name;
    private final String column;
    private final int type;
    private final String userType;
    private final int size;
    private final boolean nullable;
    private final String expression;
    private final String defaultValue;
    private final Map<String, Object> userObject;

    public EntityField(String name, String column, int type, String userType, int size, boolean nullable, String expression, String defaultValue, Map<String, Object> userObject) {
        this.name = name;
        this.column = column;
        this.type = type;
        this.userType = userType;
        this.size = size;
        this.nullable = nullable;
        this.expression = expression;
        this.defaultValue = defaultValue;
        this.userObject = userObject;
    }

    public String getName() {
        return name;
    }

    /** The table column, or null for a calculated field. */
    public String getColumn() {
        return column;
    }

    /** One letter: S text, I integer, F decimal, H date and time, D date, T time, C long text, B binary. */
    public String getUserType() {
        return userType;
    }

    /** A map with the Boolean "keyOwner": a key member that is not a foreign key. */
    public Object getUserObject() {
        return userObject;
    }

    public boolean isLazyLoad() {
        return type == TYPE_TEXT || type == TYPE_BINARY;
    }

    public int getType() {
        return type;
    }

    public int getSize() {
        return size;
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isCalculated() {
        return expression != null;
    }

    /** The SQL expression of a calculated field (with this. for the entity's table). */
    public String getExpression() {
        return expression;
    }

    /** The dictionary default: ctx[usuario_logado], dbdate() or a literal text. */
    public String getDefaultValue() {
        return defaultValue;
    }
}
