package com.minolio.tools.jsonxml.json.schema;

import java.util.Arrays;

/**
 * JSON value for 'extends' attribute of the schema. Allows inheritance from the
 * top-level schemas or examining schemas that are part of instance.  <code>JSONValueExtends</code> class.
 */
public class JSONValueExtends extends JSONMixedAttribute {
	public static final String __SCHEMA = "http://json-schema.org/schema";
	public static final String __HYPER_SCHEMA = "http://json-schema.org/hyper-schema";
	/**
	 * PREDEFINED must stay declared before SCHEMA and HYPER_SCHEMA. Their constructors call
	 * validate, which walks PREDEFINED, and it would still be null at that point of class
	 * initialization.
	 */
	public static final String[] PREDEFINED = {__SCHEMA, __HYPER_SCHEMA};
	public static final JSONValueExtends SCHEMA = new JSONValueExtends(__SCHEMA);
	public static final JSONValueExtends HYPER_SCHEMA = new JSONValueExtends(__HYPER_SCHEMA);

	/**
	 * <p>Constructor for JSONValueExtends.</p>
	 *
	 * @param schemaOrType a {@link java.lang.String} object.
	 */
	public JSONValueExtends(final String schemaOrType) {
		// A string that matches neither predefined URI leaves _value unassigned and raises no
		// error.
		if (validate(schemaOrType)) {
			_value = schemaOrType;
		}
	}

	/**
	 * <p>Constructor for JSONValueExtends.</p>
	 *
	 * @param schemaOrType a {@link com.minolio.tools.jsonxml.json.schema.JSchema} object.
	 * @throws com.minolio.tools.jsonxml.json.schema.JSONSchemaException if any.
	 */
	public JSONValueExtends(final JSchema schemaOrType) throws JSONSchemaException {
		_value = schemaOrType;
		// A null schema is rejected with a checked exception, although _value has already been
		// set.
		if (schemaOrType == null) {
			throw new JSONSchemaException("Invalid schema for type: null. Need schema or one of predefined types: " + Arrays.toString(PREDEFINED));
		}
	}

	/**
	 * <p>validate.</p>
	 *
	 * @param schemaOrType a {@link java.lang.Object} object.
	 * @return a boolean.
	 */
	@Override
	public boolean validate(Object schemaOrType) {
		if (schemaOrType instanceof JSchema) {
			return true;
		} else if (schemaOrType instanceof String) {
			for (String t : PREDEFINED) {
				if (t.equals(schemaOrType)) {
					return true;
				}
			}
		}
		return false;
	}
}
