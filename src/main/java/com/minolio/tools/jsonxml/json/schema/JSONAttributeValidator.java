package com.minolio.tools.jsonxml.json.schema;

import java.util.Collections;

/**
 * Validator of specific Schema attribute.
 */
public abstract class JSONAttributeValidator extends JSONDataValidator {

    /**
     * Returns attribute validator validates
     *
     * @return
     */
    public abstract ATTRIBUTE getAttribute();

    /**
     * Validate
     *
     * @param ctx
     * @param data
     * @param schema
     * @return
     */
    public abstract boolean validate(JSONValidationContext ctx, Object data, JSchema schema) throws JSONSchemaException;

    /**
     * This implementation doesn't support recursive=true
     * @param ctx
     * @param data
     * @param schema
     * @param recursive
     * @return
     */
    @Override
    public boolean validate(JSONValidationContext ctx, Object data, JSchema schema, boolean recursive) throws JSONSchemaException {
        // The recursive flag is dropped; an attribute validator checks only its own attribute.
        return validate(ctx, data, schema);
    }

    @Override
    public Iterable<ATTRIBUTE> getTestedAttributes() {
        // One validator tests exactly one attribute.
        return Collections.singletonList(getAttribute());
    }
}
