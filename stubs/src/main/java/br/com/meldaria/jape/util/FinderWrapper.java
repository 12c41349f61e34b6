/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.util;

public class FinderWrapper {
    public FinderWrapper(String p0, String p1, Object[] p2) {}
    public String getEntity() {
        throw new UnsupportedOperationException();
    }
    public String getWhere() {
        throw new UnsupportedOperationException();
    }
    public void setWhere(String p0) {
        throw new UnsupportedOperationException();
    }
    public void setOrderBy(String p0) {
        throw new UnsupportedOperationException();
    }
}
