package com.minolio.tools.jsonxml.common;

import java.io.IOException;

/**
 * An IOException for processing failures that can carry a StructureErrorInfo with location and
 * expected and found text; only the three-argument constructor sets it.
 */
public class StructureProcessingException extends IOException {
    private StructureErrorInfo _details;

    public StructureErrorInfo getDetails() {
        return _details;
    }

    public StructureProcessingException(final String string, final Throwable throwable) {
        super(string, throwable);
    }

    public StructureProcessingException(final String string) {
        super(string);
    }

    public StructureProcessingException(String message, Throwable cause, StructureErrorInfo details) {
        super(message, cause);
        _details=details;
    }

    @Override
    public String toString() {
        // The details, when present, follow the usual exception text after one space.
        return (super.toString() + ((getDetails() != null) ? (" " + getDetails()) : ""));
    }
}
