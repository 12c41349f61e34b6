/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.dwfdata;

public class DynamicReferenceLink {
    public String getLocalField() {
        throw new UnsupportedOperationException();
    }
}
