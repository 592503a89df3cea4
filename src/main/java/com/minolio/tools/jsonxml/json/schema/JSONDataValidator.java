package com.minolio.tools.jsonxml.json.schema;

import com.minolio.tools.jsonxml.common.DataValidator;
import com.minolio.tools.jsonxml.common.ValidationContext;
import com.minolio.tools.jsonxml.common.ValidationException;

/**
 * Schema attribute validator
 */
public abstract class JSONDataValidator implements DataValidator {

    /**
     * Perform validation
     *
     * @param ctx
     * @param data
     * @param target
     * @return
     */
    public abstract boolean validate(JSONValidationContext ctx, Object data, JSchema target, boolean recursive) throws JSONSchemaException;

    /**
     * Returns attributes this validator tests
     * @return
     */
    public abstract Iterable<ATTRIBUTE> getTestedAttributes();

    /**
     * Perform validation
     *
     * @param ctx
     * @param data
     * @param target
     * @return
     */
    public boolean validate(ValidationContext ctx, Object data, Object target, boolean recursive) throws ValidationException {
        // Casts to the JSON types; any other context or target type throws ClassCastException.
        return validate((JSONValidationContext)ctx, data, (JSchema)target, recursive);
    }
}
