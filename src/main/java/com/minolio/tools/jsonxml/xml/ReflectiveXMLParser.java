package com.minolio.tools.jsonxml.xml;

import com.minolio.tools.jsonxml.common.ParserContext;
import com.minolio.tools.jsonxml.common.Path;
import com.minolio.tools.jsonxml.common.StructureProcessingException;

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
        ParserContext context = xmlContext;
        if (context.getReflectiveBuilder() != null) {
            Object parent = (context.getStack().size() > 1 ? context.getStack().get(context.getStack().size() - 2) : null);
            parent = context.getStack().peek();
            context.getReflectiveBuilder().reflectiveBuild(parent, jsonObject, Path.createFor(context.getPath(), tag, null), context.getFormats(), context.getObjectsRegistry());
        }
    }
    
}
