/*
 * Holds parsing-session state by inheriting StructureProcessingContext unchanged, passing an
 * optional default locale to its constructor.
 */
package com.minolio.tools.jsonxml.common;

import java.util.Locale;

/**
 * Container for parsing session data.
 *
 */
public class ParserContext extends StructureProcessingContext {

    public ParserContext() {
        super();
    }

    public ParserContext(Locale defaultLocale) {
        super(defaultLocale);
    }

}
