/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.comercial.processors;

import java.util.Map;

public class EnvironmentProcessor {
    public EnvironmentProcessor() {}
    public void setUseOnlyKnowedFunctions(boolean p0) {
        throw new UnsupportedOperationException();
    }
    public void addStaticFunctions(Class<?> p0) {
        throw new UnsupportedOperationException();
    }
    public void addInstanceFunctions(Object p0) {
        throw new UnsupportedOperationException();
    }
    public void putVariables(Map<String,Object> p0) {
        throw new UnsupportedOperationException();
    }
}
