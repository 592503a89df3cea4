package com.minolio.tools.jsonxml.common;

/**
 * Raised when validation cannot be carried out, e.g. a missing or invalid schema.
 */
public class ValidationException extends StructureProcessingException {

    public ValidationException(final String string) {
        super(string);
    }

    public ValidationException(final String string, final Throwable throwable) {
        super(string, throwable);
    }
}
