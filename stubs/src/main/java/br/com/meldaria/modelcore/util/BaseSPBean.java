/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.util;

import javax.ejb.SessionContext;

public class BaseSPBean {
    protected SessionContext context;
    public void ejbActivate() {
        throw new UnsupportedOperationException();
    }
    public void ejbPassivate() {
        throw new UnsupportedOperationException();
    }
    public void ejbRemove() {
        throw new UnsupportedOperationException();
    }
}
