package com.minolio.tools.jsonxml.xml;

import com.minolio.tools.jsonxml.common.Path;
import com.minolio.tools.jsonxml.common.StructureProcessingException;

import java.util.List;
import java.util.Map;

/**
 * Extension to the XMLParser that allows you to parse "reflectively", i.e. trigger
 * a partial creation of data for the already processed portion of XML.
 */
public class ReflectiveXMLParser extends XMLParser {

    /**
     * Once an object is parsed and postProcessed (e.g. mapped to primitive value if its a text),
     * this method will be triggered. The default is implemented to pass the built object to the
     * reflective builder, if such is set, so the nested actions are taken.
     */
    @Override
    public void postProcessReflectiveObject(XMLParserContext xmlContext, String tag, Object jsonObject, int indexInList) throws StructureProcessingException {
        if (xmlContext.getReflectiveBuilder() != null) {
            Object parent = xmlContext.getStack().peek();
            // A repeated element sits in a list under its tag: the built object takes its item's place
            if (parent instanceof Map && ((Map) parent).get(tag) instanceof List) {
                parent = ((Map) parent).get(tag);
            }
            xmlContext.getReflectiveBuilder().reflectiveBuild(parent, jsonObject, Path.createFor(xmlContext.getPath(), tag, null), xmlContext.getFormats(), xmlContext.getObjectsRegistry());
        }
    }
    
}
