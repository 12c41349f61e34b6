/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.util;

import javax.ejb.SessionContext;

/** Base of the platform's service beans: holds the EJB context the container hands in. */
public class BaseSPBean {
    protected SessionContext context;

    public void ejbActivate() {
    }

    public void ejbPassivate() {
    }

    public void ejbRemove() {
    }
}
