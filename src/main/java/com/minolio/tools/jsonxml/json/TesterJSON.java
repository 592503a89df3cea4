package com.minolio.tools.jsonxml.json;

import com.minolio.tools.jsonxml.Parser;
import com.minolio.tools.jsonxml.Tester;
import com.minolio.tools.jsonxml.common.CRITICALITY;
import com.minolio.tools.jsonxml.common.ValidationError;
import com.minolio.tools.jsonxml.json.schema.JSchema;
import com.minolio.tools.jsonxml.json.schema.JSONSchema;
import com.minolio.tools.jsonxml.json.schema.JSONValidationContext;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.stream.StreamSource;

public class TesterJSON extends Tester {

	@Override
	public boolean test(URL source) throws IOException {
		InputStream is = null;
		try {
			is = new BufferedInputStream(source.openStream(), 256);
			int c = 0;
			while ((c = is.read()) != JSONParserLite.EOF) {
				if (Parser.isWhiteSpace((char) c)) {
					continue;
				}
				if (c == '/') {
					c = is.read();
					if (c == '/') {
						// A line comment must end with a newline; one that runs to the end of the
						// stream fails the test.
						boolean OK = false;
						while ((c = is.read()) != JSONParserLite.EOF && c != -1) {
							if ((c == '\r') || (c == '\n')) {
								OK = true;
								break;
							}
						}
						if (OK) {
							continue;
						}
						return false;
					} else if (c == '*') {
						boolean OK = false;
						int last = 0;
						while ((c = is.read()) != JSONParserLite.EOF && c != -1) {
							if ((c == '/') && (last == '*')) {
								OK = true;
								break;
							}
							last = c;
						}
						if (OK) {
							continue;
						}
						return false;
					} else {
						return false;
					}
				} else if ((c == '[') || (c == '{')) {
					return true;
				}
				// Only the first significant character decides, so a top-level "abc" string or 42
				// is not treated as JSON here.
				return false;
			}
			return false;
		} catch (IOException ioex) {
			return false;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException ioex) {
			}
		}
	}

	@Override
	public String getName() {
		return "JSON";
	}

	@Override
	public List<ValidationError> validate(StreamSource source, StreamSource schema) throws IOException {
		if ( schema != null ) {
			JSONParserLite parser = new JSONParserLite();
			try {
				Object data = parser.parse(getReader(source));
				// The schema and the context share one map, so the schema's $ref targets are used.
				Map<URI, JSchema> dependencies = new HashMap<URI, JSchema>();
				JSONSchema sch = new JSONSchema(getReader(schema), dependencies);
				JSONValidationContext vctx = new JSONValidationContext(dependencies);
				boolean hasErrors = !sch.validate(vctx, data) ;
				if ( hasErrors ) {
					return vctx.getValidationErrors();
				}
			} catch ( IOException ioex ) {
				// An I/O or syntax error becomes a single error-level ValidationError carrying the
				// exception text.
				final String err = "" + ioex;
				return Collections.singletonList(new ValidationError(CRITICALITY.error) {
					@Override
					public String getMessage() {
						return "JSON validation failed: " + err;
					}
				});
			}
		} else {
			// Null containers make the parser skip building maps and lists, so this check verifies
			// syntax without keeping the data.
			JSONParserLite parser = new JSONParserLite() {
				@Override
				public List newList() { return null; }
				@Override
				public Map newObject() { return null; }
			};
			try {
				parser.parse(getReader(source));
			} catch ( IOException ioex ) {
				final String err = "" + ioex;
				return Collections.singletonList(new ValidationError(CRITICALITY.error) {
					@Override
					public String getMessage() {
						return "JSON validation failed: " + err;
					}
				});
			}
		}
		// Reached when parsing succeeds and, with a schema, validation passes.
		return Collections.EMPTY_LIST;
	}

}
