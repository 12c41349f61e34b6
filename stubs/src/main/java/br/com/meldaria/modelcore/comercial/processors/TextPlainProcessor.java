/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.comercial.processors;

import org.xml.sax.InputSource;

public class TextPlainProcessor {
    public static TextPlainProcessor newInstance(InputSource p0) {
        throw new UnsupportedOperationException();
    }
    public TextPlainProcessor run(EnvironmentProcessor p0) {
        throw new UnsupportedOperationException();
    }
    public String getDocument() {
        throw new UnsupportedOperationException();
    }
}
