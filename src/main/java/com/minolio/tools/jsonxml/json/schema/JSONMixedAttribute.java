package com.minolio.tools.jsonxml.json.schema;

/**
 * Base of schema attribute values that hold either a predefined name (String) or a schema
 * (JSchema), e.g. 'type', 'format' and 'extends'.
 */
public abstract class JSONMixedAttribute {

    /**
     * A String name or a JSchema.
     */
    protected Object _value;
    /**
     * True for a name that is not one of the predefined ones.
     */
    protected boolean _custom;

    /**
     * Tells whether the value is acceptable for this attribute.
     *
     * @param schemaOrName a String name or a JSchema
     * @return true if acceptable
     */
    public abstract boolean validate(Object schemaOrName);

    public boolean isSchema() {
        return _value instanceof JSchema;
    }

    public JSchema getSchema() {
        return isSchema() ? (JSchema) _value : null;
    }

    public Object getValue() {
        return _value;
    }

    public boolean isCustom() {
        return _custom;
    }

    /**
     * Values loaded from a schema are new objects, so they are compared with the constants by
     * class and value.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Object other = ((JSONMixedAttribute) obj)._value;
        return _value == null ? other == null : _value.equals(other);
    }

    @Override
    public int hashCode() {
        return getClass().hashCode() * 31 + (_value != null ? _value.hashCode() : 0);
    }

    /**
     * The bare value, e.g. "string".
     */
    @Override
    public String toString() {
        return String.valueOf(_value);
    }
}
