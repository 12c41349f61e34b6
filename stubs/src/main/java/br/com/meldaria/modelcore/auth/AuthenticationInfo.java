/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.auth;

import java.math.BigDecimal;

public class AuthenticationInfo {
    public static AuthenticationInfo getCurrent() {
        throw new UnsupportedOperationException();
    }
    public static AuthenticationInfo getCurrentOrNull() {
        throw new UnsupportedOperationException();
    }
    public BigDecimal getUserID() {
        throw new UnsupportedOperationException();
    }
    public BigDecimal getGroupID() {
        throw new UnsupportedOperationException();
    }
}
