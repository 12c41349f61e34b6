/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package com.meldaria.util;

import java.io.OutputStream;
import org.jdom.Element;

public class XMLUtils {
    public static String elementToString(Element p0) {
        throw new UnsupportedOperationException();
    }
    public static String getRequiredAttributeAsString(Element p0, String p1) {
        throw new UnsupportedOperationException();
    }
    public static void writeToStream(Element p0, OutputStream p1, String p2) {
        throw new UnsupportedOperationException();
    }
}
