/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package com.meldaria.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class XMLUtils {
    /** The element and its subtree as XML text, with no XML declaration; text and spacing are kept as they are. */
    public static String elementToString(Element element) {
        return new XMLOutputter(Format.getRawFormat()).outputString(element);
    }

    /** The attribute's value; throws IllegalArgumentException when the element has no such attribute or it is blank. */
    public static String getRequiredAttributeAsString(Element element, String name) {
        String value = element.getAttributeValue(name);
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("Atributo obrigatório '" + name + "' não informado no elemento <" + element.getName() + ">");
        }
        return value;
    }

    /** Writes the element as an XML document (declaration included) in the given encoding; the stream is flushed, not closed. */
    public static void writeToStream(Element element, OutputStream out, String encoding) {
        Format format = Format.getRawFormat().setEncoding(encoding == null ? "UTF-8" : encoding);
        try {
            XMLOutputter outputter = new XMLOutputter(format);
            out.write(("<?xml version=\"1.0\" encoding=\"" + format.getEncoding() + "\"?>").getBytes(format.getEncoding()));
            outputter.output(element, out);
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
