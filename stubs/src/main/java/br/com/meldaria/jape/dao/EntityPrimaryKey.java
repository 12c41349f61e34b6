/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.dao;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Objects;

/** The values of an entity's key, in key order. */
public class EntityPrimaryKey {
    private final Object[] values;

    public EntityPrimaryKey(Object[] values) {
        this.values = values == null ? new Object[0] : values.clone();
    }

    public Object[] getValues() {
        return values.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EntityPrimaryKey) || ((EntityPrimaryKey) o).values.length != values.length) {
            return false;
        }
        for (int i = 0; i < values.length; i++) {
            if (!Objects.equals(norm(values[i]), norm(((EntityPrimaryKey) o).values[i]))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 1;
        for (Object v : values) {
            h = 31 * h + Objects.hashCode(norm(v));
        }
        return h;
    }

    private static Object norm(Object v) {
        return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
