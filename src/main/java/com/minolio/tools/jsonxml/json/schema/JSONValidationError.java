/*
 * Records one JSON schema validation failure: the offending data, the schema and attribute being
 * checked, and a description, all rendered into a single message line.
 */
package com.minolio.tools.jsonxml.json.schema;

import com.minolio.tools.jsonxml.common.CRITICALITY;
import com.minolio.tools.jsonxml.common.Path;
import com.minolio.tools.jsonxml.common.ValidationError;

/**
 * JSON schema validation error
 */
public class JSONValidationError extends ValidationError {
	Object _data;
	JSchema _schema;
	ATTRIBUTE _errorAttribute;
	String _description;

	public JSONValidationError(Path path, Object data, JSchema schema, ATTRIBUTE errorAttribute, String description) {
		super(CRITICALITY.error, path);
		_data = data;
		_schema = schema;
		_errorAttribute = errorAttribute;
		_description = description;
	}

	/**
	 * The flag sets the criticality: true gives error and false gives warning, which is the split
	 * the context summary counts as E and W.
	 */
	public JSONValidationError(Path path, Object data, JSchema schema, ATTRIBUTE errorAttribute, String description, boolean error) {
		super(error ? CRITICALITY.error : CRITICALITY.warning, path);
		setPath(path);
		_data = data;
		_schema = schema;
		_errorAttribute = errorAttribute;
		_description = description;
	}

	@Override
	public String getMessage() {
		// Builds "[" + criticality + "] " + path + " [" + attribute + "]: " + description from the
		// string forms of each part.
		return "[" + getCriticality() + "] " + getPath() + " [" + _errorAttribute + "]: " + _description;
	}
}
