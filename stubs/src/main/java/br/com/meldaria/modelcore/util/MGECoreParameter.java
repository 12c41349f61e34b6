/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.util;

public class MGECoreParameter {
    public static Object getParameter(String p0) {
        throw new UnsupportedOperationException();
    }
    public static Integer getParameterAsInt(String p0) {
        throw new UnsupportedOperationException();
    }
}
