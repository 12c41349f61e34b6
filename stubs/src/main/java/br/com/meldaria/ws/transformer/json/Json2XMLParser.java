/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.ws.transformer.json;

import com.google.gson.JsonObject;
import org.jdom.Element;

public class Json2XMLParser {
    public static Element jsonToElement(String p0, JsonObject p1) {
        throw new UnsupportedOperationException();
    }
}
