/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.ws.transformer.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Map;
import org.jdom.Element;
import org.jdom.Verifier;

/**
 * Turns JSON into XML: an object becomes an element with one child element per member, in order;
 * a text, number or boolean becomes the element's text; JSON null an empty element; an array one
 * element per item, all named after the member. A member name that is not a valid XML name gives
 * an element named "item" with the name in its "name" attribute.
 */
public class Json2XMLParser {
    public static Element jsonToElement(String name, JsonObject json) {
        Element element = newElement(name);
        if (json != null) {
            fill(element, json);
        }
        return element;
    }

    private static Element newElement(String name) {
        if (name != null && Verifier.checkElementName(name) == null) {
            return new Element(name);
        }
        Element element = new Element("item");
        element.setAttribute("name", String.valueOf(name));
        return element;
    }

    /** Adds one child per member of the object, or sets the text of a primitive. */
    private static void fill(Element element, JsonElement json) {
        if (json.isJsonObject()) {
            for (Map.Entry<String, JsonElement> member : json.getAsJsonObject().entrySet()) {
                addMember(element, member.getKey(), member.getValue());
            }
        } else if (json.isJsonPrimitive()) {
            element.setText(json.getAsString());
        }
    }

    private static void addMember(Element parent, String name, JsonElement value) {
        if (value != null && value.isJsonArray()) {
            for (JsonElement item : value.getAsJsonArray()) {
                addMember(parent, name, item);
            }
            return;
        }
        Element child = newElement(name);
        if (value != null && !value.isJsonNull()) {
            fill(child, value);
        }
        parent.addContent(child);
    }
}
