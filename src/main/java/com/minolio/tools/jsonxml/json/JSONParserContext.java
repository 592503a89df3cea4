package com.minolio.tools.jsonxml.json;

import com.minolio.tools.jsonxml.common.Formats;
import com.minolio.tools.jsonxml.common.ParserContext;

import java.util.Locale;

/**
 * Parser's context. Holds parser's state and encapsulates JSON format (strictness, formats definition etc.)
 */
public class JSONParserContext extends ParserContext {

	/**
	 * By default we are strict - require quotes around json names
	 */
	private boolean _strict = true;
	
    /**
     * Marker object returned by the parser for entry delimiters
     */
    public static Object OBJECT_DELIMITER_TAG = new Object();

    /**
     * Opening JSON array character
     */
    public static final char OPEN_LIST = '[';

    /**
     * Opening JSON object '{' character
     */
    public static final char OPEN_OBJECT = '{';

    /**
     * Closing JSON list character
     */
    public static final char CLOSE_LIST = ']';

    /**
     * Closing JSON object '}' character
     */
    public static final char CLOSE_OBJECT = '}';

    /**
     * JSON object entries delimiter
     */
    public static final char OBJECTS_DELIMITER = ',';

    /**
     * JSON name-value entries delimiter
     */
    public static final char VALUE_DELIMITER = ':';

    /**
     * JSON formatter context
     */
    private JSONFormatterContext _jsonFormat = new JSONFormatterContext();

    /**
     * Line currently read
     */
    private int _line;

    /**
     * Position in curent line
     */
    private long _position;

    /**
     * Position in input string
     */
    private long _globalPosition;

    /**
     * Flags end of stream encountered
     */
    private boolean _eof = false;

    /**
     * Default constructor
     */
    public JSONParserContext() {
        super();
    }

    /**
     * Constructor copying stack, path and formats from another context
     */
    public JSONParserContext(ParserContext context) {
        super();
        if (context != null) {
        	// Only the stack, path and formats carry over. Strictness, the JSON formatter and the
        	// position counters start at their defaults.
        	setStack(context.getStack());
        	setPath(context.getPath());
        	setFormats(context.getFormats());
        }
    }

    /**
     * Constructor; the locale is not used
     */
    public JSONParserContext(Locale locale) {
        // The locale is not stored, so the default formats apply.
        super();
    }

    /**
     * @return the jsonFormat
     */
    public JSONFormatterContext getJsonFormat() {
        return _jsonFormat;
    }

    /**
     * @param jsonFormat the jsonFormat to set
     */
    public void setJsonFormat(JSONFormatterContext jsonFormat) {
        // Setting null makes getFormats and setFormats fall back to the base context.
        this._jsonFormat = jsonFormat;
    }

    /** {@inheritDoc} */
    @Override
    public Formats getFormats() {
        // Formats live in the JSON formatter, so parser and formatter share them.
        if (_jsonFormat != null) {
            return _jsonFormat.getFormats();
        }
        return super.getFormats();
    }

    /** {@inheritDoc} */
    @Override
    public void setFormats(Formats formats) {
        if (_jsonFormat != null) {
            // enforceStrictSyntax replaces the given formats with US-locale defaults without
            // grouping. Only the time zone of the Formats passed in survives.
            _jsonFormat.setFormats(formats);
            _jsonFormat.enforceStrictSyntax();
        } else {
            super.setFormats(formats);
        }
    }

    /**
     * @return the line
     */
    public int getLine() {
        return _line;
    }

    /**
     * @param line the line to set
     */
    public void setLine(int line) {
        this._line = line;
    }

    /**
     * @return the position
     */
    public long getPosition() {
        return _position;
    }

    /**
     * @param position the position to set
     */
    public void setPosition(long position) {
        this._position = position;
    }

    /**
     * @return the globalPosition
     */
    public long getGlobalPosition() {
        return _globalPosition;
    }

    /**
     * @param globalPosition the globalPosition to set
     */
    public void setGlobalPosition(long globalPosition) {
        this._globalPosition = globalPosition;
    }

    /**
     * @return the eof
     */
    public boolean isEOF() {
        return _eof;
    }

    /**
     * @param eof the eof to set
     */
    public void setEOF(boolean eof) {
        this._eof = eof;
    } 

	/**
	 * @return the strict
	 */
	public boolean isStrict() {
		return _strict;
	}
 
	/**
	 * @param strict the strict to set
	 */
	public void setStrict(boolean strict) {
		// When true, an unquoted object name makes the parser throw.
		this._strict = strict;
	}
}
