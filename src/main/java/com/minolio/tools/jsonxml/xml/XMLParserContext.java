package com.minolio.tools.jsonxml.xml;

import com.minolio.tools.jsonxml.common.ParserContext;

import java.util.Locale;

/**
 * Context for XMLParser.
 */
public class XMLParserContext extends ParserContext {

    /**
     * Create new context with default settings.
     */
    public XMLParserContext() {
        super();
    }
    
    /**
     * Create new context sharing stack, path and formats of the given one.
     * @param context
     */
    public XMLParserContext(ParserContext context) {
        super();
        if (context != null) {
            setStack(context.getStack());
            setPath(context.getPath());
            setFormats(context.getFormats());
        }
    }

    public XMLParserContext(Locale locale) {
        // The locale is not used
        super();
    }

    
}
