package com.minolio.tools.jsonxml.json.schema;

import com.minolio.tools.jsonxml.common.ValidationException;

/**
 * Raised when a JSON schema cannot be loaded, built or applied.
 */
public class JSONSchemaException extends ValidationException {

    public JSONSchemaException(final String string) {
        super(string);
    }

    public JSONSchemaException(final String string, final Throwable throwable) {
        super(string, throwable);
    }
}
