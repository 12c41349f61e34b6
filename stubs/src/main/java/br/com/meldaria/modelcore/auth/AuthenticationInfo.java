/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.auth;

import java.math.BigDecimal;

/** The user logged in on the current thread: user code and user group (TSIUSU). */
public class AuthenticationInfo {
    private static final ThreadLocal<AuthenticationInfo> CURRENT = new ThreadLocal<>();

    private final BigDecimal userID;
    private final BigDecimal groupID;

    public AuthenticationInfo(BigDecimal userID, BigDecimal groupID) {
        this.userID = userID;
        this.groupID = groupID;
    }

    /** Makes this the logged user of the current thread (null logs out). */
    public static void setCurrent(AuthenticationInfo auth) {
        CURRENT.set(auth);
    }

    public static AuthenticationInfo getCurrent() {
        AuthenticationInfo auth = CURRENT.get();
        if (auth == null) {
            throw new IllegalStateException("Nenhum usuario logado.");
        }
        return auth;
    }

    public static AuthenticationInfo getCurrentOrNull() {
        return CURRENT.get();
    }

    public BigDecimal getUserID() {
        return userID;
    }

    public BigDecimal getGroupID() {
        return groupID;
    }
}
