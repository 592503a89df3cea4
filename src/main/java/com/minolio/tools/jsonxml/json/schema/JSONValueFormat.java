/*
 * Holds the value of a schema 'format' attribute, either a JSchema or a format name string. Names
 * in PREDEFINED are stored as they are, and any other string is still kept but flagged as custom,
 * so an unknown format never fails construction, unlike the type attribute. validate only reports
 * whether a value is a schema or a predefined name, and the shared DateFormat constants carry the
 * patterns for the date and time formats.
 */
package com.minolio.tools.jsonxml.json.schema;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;

/**
 * Value formats for JSON schema attribute 'format'.
 */
public class JSONValueFormat extends JSONMixedAttribute {

	/**
	 * When parsing, Z in the date-time pattern takes a numeric offset such as -0800, not a literal
	 * letter Z.
	 */
	public static final DateFormat F_DATE_TIME = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	public static final DateFormat F_DATE = new SimpleDateFormat("yyyy-MM-dd");
	public static final DateFormat F_TIME = new SimpleDateFormat("HH:mm:ss");

	public static final String __DATE_TIME = "date-time";
	public static final String __DATE = "date";
	public static final String __TIME = "time";
	public static final String __UTC_MILLISEC = "utc-millisec";
	public static final String __REGEX = "regex";
	public static final String __COLOR = "color";
	public static final String __STYLE = "style";
	public static final String __PHONE = "phone";
	public static final String __URI = "uri";
	public static final String __EMAIL = "email";
	public static final String __IP_ADDRESS = "ip-address";
	public static final String __IPV6 = "ipv6";
	public static final String __HOST_NAME = "host-name";
	/**
	 * The constants are lowercase, so F_COLOR_NAME.valueOf matches a lowercase colour keyword such
	 * as navy directly and throws on any other spelling.
	 */
	public enum F_COLOR_NAME {
		aqua, black, blue, fuchsia, gray, green, lime, maroon, navy, olive, orange, purple, red, silver, teal, white, yellow
	}

	/**
	 * Static fields initialize in textual order, so this array must stay above the constants
	 * below: their constructors call validate, which would loop over a null array and fail class
	 * initialization.
	 */
	public static final String[] PREDEFINED = {
		__DATE_TIME, __DATE, __TIME, __UTC_MILLISEC, __REGEX, 
		__COLOR, __STYLE, __PHONE, __URI, __EMAIL,
		__IP_ADDRESS, __IPV6, __HOST_NAME
	};

	/**
	 * Each shared constant goes through the String constructor with a predefined name, so none of
	 * them is marked custom.
	 */
	public static final JSONValueFormat DATE_TIME = new JSONValueFormat(__DATE_TIME);
	public static final JSONValueFormat DATE = new JSONValueFormat(__DATE);
	public static final JSONValueFormat TIME = new JSONValueFormat(__TIME);
	public static final JSONValueFormat UTC_MILLISEC = new JSONValueFormat(__UTC_MILLISEC);
	public static final JSONValueFormat REGEX = new JSONValueFormat(__REGEX);
	public static final JSONValueFormat COLOR = new JSONValueFormat(__COLOR);
	public static final JSONValueFormat STYLE = new JSONValueFormat(__STYLE);
	public static final JSONValueFormat PHONE = new JSONValueFormat(__PHONE);
	public static final JSONValueFormat URI = new JSONValueFormat(__URI);
	public static final JSONValueFormat EMAIL = new JSONValueFormat(__EMAIL);
	public static final JSONValueFormat IP_ADDRESS = new JSONValueFormat(__IP_ADDRESS);
	public static final JSONValueFormat IPV6 = new JSONValueFormat(__IPV6);
	public static final JSONValueFormat HOST_NAME = new JSONValueFormat(__HOST_NAME);

	/**
	 * <p>Constructor for JSONValueFormat.</p>
	 *
	 * @param schemaOrFormat a {@link java.lang.String} object.
	 */
	public JSONValueFormat(final String schemaOrFormat) {
		// Both branches store the string, and only an unknown name sets _custom: "email" is kept
		// unflagged, "percent" is kept with _custom true, and null is also kept and flagged.
		if (validate(schemaOrFormat)) {
			_value = schemaOrFormat;
		} else {
			_value = schemaOrFormat;
			_custom = true;
		}
	}

	/**
	 * <p>Constructor for JSONValueFormat.</p>
	 *
	 * @param schemaOrType a {@link com.minolio.tools.jsonxml.json.schema.JSchema} object.
	 * @throws com.minolio.tools.jsonxml.json.schema.JSONSchemaException if any.
	 */
	public JSONValueFormat(final JSchema schemaOrType) throws JSONSchemaException {
		_value = schemaOrType;
		if (schemaOrType == null) {
			throw new JSONSchemaException("Invalid schema for format: null. Need schema or one of predefined formats: " + Arrays.toString(PREDEFINED));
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
		// A JSchema always passes, and a string passes only on an exact, case-sensitive match, so
		// "Email", null or any other object returns false.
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
