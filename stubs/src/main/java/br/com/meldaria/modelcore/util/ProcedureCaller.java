/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;
import java.sql.Connection;

public class ProcedureCaller {
    public ProcedureCaller(String p0) {}
    public String getExecucutionId() {
        throw new UnsupportedOperationException();
    }
    public void addInputParameter(String p0) {
        throw new UnsupportedOperationException();
    }
    public void addOutputParameter(int p0, String p1) {
        throw new UnsupportedOperationException();
    }
    public void addDBInputParameter(Connection p0, String p1, int p2, String p3, BigDecimal p4) {
        throw new UnsupportedOperationException();
    }
    public void execute(Connection p0) {
        throw new UnsupportedOperationException();
    }
    public String resultAsString(String p0) {
        throw new UnsupportedOperationException();
    }
}
