/*
 * Holds the value of a schema 'type' attribute, either a JSchema or one of eight primitive type
 * names. Unlike the format attribute, an unknown name is rejected: the String constructor throws
 * the unchecked InvalidParameterException, and a null schema throws JSONSchemaException. The
 * shared constants and PREDEFINED_TYPES give ready instances for each name.
 */
package com.minolio.tools.jsonxml.json.schema;

import java.security.InvalidParameterException;
import java.util.Arrays;

/**
 * JSON value for 'type' attribute of the schema.
 */
public class JSONValueType extends JSONMixedAttribute {
	public static final String __STRING = "string";
	public static final String __NUMBER = "number";
	public static final String __INTEGER = "integer";
	public static final String __BOOLEAN = "boolean";
	public static final String __OBJECT = "object";
	public static final String __ARRAY = "array";
	public static final String __NULL = "null";
	public static final String __ANY = "any";

	/**
	 * This must come before the constants below, because their constructors call validate during
	 * static initialization, and a later declaration would leave the array null at that point.
	 */
	public static final String[] PREDEFINED = {__STRING, __NUMBER, __INTEGER, __BOOLEAN, __OBJECT, __ARRAY, __NULL, __ANY};
	public static final JSONValueType STRING = new JSONValueType(__STRING);
	public static final JSONValueType NUMBER = new JSONValueType(__NUMBER);
	public static final JSONValueType INTEGER = new JSONValueType(__INTEGER);
	public static final JSONValueType BOOLEAN = new JSONValueType(__BOOLEAN);
	public static final JSONValueType OBJECT = new JSONValueType(__OBJECT);
	public static final JSONValueType ARRAY = new JSONValueType(__ARRAY);
	public static final JSONValueType NULL = new JSONValueType(__NULL);
	public static final JSONValueType ANY = new JSONValueType(__ANY);
	/**
	 * The shared instances are listed in the same order as PREDEFINED, so index i in one array
	 * matches index i in the other.
	 */
	public static final JSONValueType[] PREDEFINED_TYPES = {STRING, NUMBER, INTEGER, BOOLEAN, OBJECT, ARRAY, NULL, ANY};

	/**
	 * <p>Constructor for JSONValueType.</p>
	 *
	 * @param schemaOrType a {@link java.lang.String} object.
	 */
	public JSONValueType(final String schemaOrType) {
		// For example, "integer" is stored, while "Integer" or null throws, since the match is
		// exact and case-sensitive.
		if (validate(schemaOrType)) {
			_value = schemaOrType;
		} else {
			throw new InvalidParameterException("Invalid type: " + schemaOrType + ". Need schema or one of predefined types: " + Arrays.toString(PREDEFINED));
		}
	}

	/**
	 * <p>Constructor for JSONValueType.</p>
	 *
	 * @param schemaOrType a {@link com.minolio.tools.jsonxml.json.schema.JSchema} object.
	 * @throws com.minolio.tools.jsonxml.json.schema.JSONSchemaException if any.
	 */
	public JSONValueType(final JSchema schemaOrType) throws JSONSchemaException {
		_value = schemaOrType;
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
		// A JSchema is always accepted, and a string only by exact comparison against PREDEFINED,
		// so any other object type returns false.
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
