/*
 * Marks list-valued elements with json="list", the attribute XMLParser.elementIsList checks to
 * rebuild lists when parsing.
 */
package com.minolio.tools.jsonxml.xml;

import java.util.List;
import java.util.Map;

public class XMLFormatterContextForJSON extends XMLFormatterContext {
    
    public XMLFormatterContextForJSON() {
    }
    
    public XMLFormatterContextForJSON(boolean indented) {
        super(indented);
    }
    
    public String getElementExtendedAttributes(String key, Object object) {
        String extensions = "";
        if (object instanceof List<?>) {
            extensions = " json=\"list\"";
        } else if (object instanceof Map<?, ?> && key != null && ((Map) object).get(key) instanceof List) {
            extensions = " json=\"list\"";
        }
        return extensions;
    }
}
