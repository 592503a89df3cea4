package com.minolio.tools.jsonxml.json;

import com.minolio.tools.jsonxml.Parser;
import com.minolio.tools.jsonxml.common.Formats;
import com.minolio.tools.jsonxml.common.ParserContext;
import com.minolio.tools.jsonxml.common.StructureErrorInfo;
import com.minolio.tools.jsonxml.common.StructureProcessingException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * JSON parser
 */
public class JSONParser extends Parser {
	/**
	 * logger
	 */
	static Logger log = Logger.getLogger(Parser.class.getName());

	
    /**
     * Hook to post-process string values in JSON. By default the value is returned unchanged.
     * @param context JSON processing context
     * @param object Object to process 
     * @return Processed object
     */
    public Object postProcessStringValue(JSONParserContext context, final String object) {
        // Subclasses override this to convert string values. Names never pass through here.
        return object;
    }

    /**
     * Post-process parsed object: string values are passed to {@link #postProcessStringValue} and optionally
     * resolved as references.
     * @param context Parser context
     * @param object Object to process
     * @param resolveReferences Perform key reference expansion
     * @return Processed object
     */
    public Object postProcessObject(JSONParserContext context, final Object object, final boolean resolveReferences) {
        Object result = object;
        if (result instanceof String) {
            result = postProcessStringValue(context, (String)result);
            if (result instanceof String && resolveReferences) {
                // A string left after the hook is passed to the registry together with the current
                // path. The registry may replace it, which is how path strings written in
                // reference mode can map back to objects.
                result = context.getObjectsRegistry().resolveReference(context.getPath().toString(), result);
            }
        } 
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public Object parse(Reader r) throws IOException {
        return parse(r, (Formats)null);
    }

    /**
     * This method initializes parsing context with the given formats and parses the input. Use
     * this method if you need to tune up the formatting constraints of the parser.
     * @param r Reader to get JSON data from
     * @param formats Formats to initialize context with. If null is passed, the context's default formats are used.
     * @return New data object
     * @see com.minolio.tools.jsonxml.Parser#parse(java.io.Reader)
     */
    @Override
    public Object parse(Reader r, Formats formats) throws IOException {
        JSONParserContext context = new JSONParserContext();
        if (formats != null) {
            context.setFormats(formats);
        }
        return parse(r, context);
    }

    @Override
	public Object parse(Reader r, ParserContext jsonContext) throws IOException {
    	
    	if (!r.markSupported()) {
    		r = new BufferedReader(r);
    	}
    	// Any ParserContext is accepted. A non-JSON one has its stack, path and formats copied
    	// into a new JSONParserContext, and null gives a fresh context.
    	final JSONParserContext context = (jsonContext != null ? (jsonContext instanceof JSONParserContext ? (JSONParserContext)jsonContext : new JSONParserContext(jsonContext)) : new JSONParserContext());
    	// This wrapper counts line, column and global position and copies them into the context
    	// after every read and reset, so errors carry the location. It also gives readNotString
    	// the mark and reset it needs.
    	r = new BufferedReader(r) {
    		int buf_limit = 0;
    		int line = 1;
    		long pos = 1;
    		long globalPos = 0;
    		int old_line;
    		long old_pos;
    		int last_ch = 0;
		    @Override
    		public void mark(int readAheadLimit) throws IOException {
			    super.mark(readAheadLimit);
			    buf_limit = readAheadLimit;
			    old_line = line;
			    old_pos = pos;
    		}
    		@Override
    		public int read() throws IOException {
				int ch = super.read();
				if (ch != -1) {
					globalPos++;
					pos++;
					if (ch == '\r' || ch == '\n') {
						pos = 1;
						// Each CR, LF or CR LF pair ends a line. Any CR or LF resets the column
						// to 1.
						if (ch == '\r' || last_ch != '\r') {
							line++;
						}
					}
					last_ch = ch;
				}
				copyToContext();
				return ch;
    		}
    		@Override
    		public void reset() throws IOException {
			    super.reset();
			    // A reset rewinds the global position by the full mark limit and restores the line
			    // and column saved at mark. With mark(1), one character is rewound.
			    globalPos -= buf_limit;
			    line = old_line;
			    pos = old_pos;
    			copyToContext();
    		}
    		void copyToContext() {
    			context.setLine(line);
    			context.setPosition(pos);
    			context.setGlobalPosition(globalPos);
    		}
    	};
        return parseJSON(r, false, context);
    }

    /**
     * Main parsing function. Recurse to process arrays and objects. Read and interpret 'name: value' entries from
     * object. When a quoted name is expected but not found, strict mode reports an error; otherwise the name is
     * read up to the name-value delimiter.
     * @param r Reader from which data shall be parser
     * @param asName Hint to indicate that we are treating current entry as JSON name (identifier or string constant in
     *            JSON
     * @param context Processing context
     * @return Parsed object. JSON arrays and objects give rise to Java lists and maps
     * @throws IOException
     */
    Object parseJSON(Reader r, final boolean asName, final JSONParserContext context) throws IOException {
        Object result = null;
        // Any number of comments may come before a token.
        char ch = nextNonSpaceChar(r);
        while (ch == '/') {
        	skipComment(r);
        	ch = nextNonSpaceChar(r);
        }
        switch (ch) {
        //Open array
            case JSONParserContext.OPEN_LIST :
                // Elements are parsed recursively until a nested call returns this list itself,
                // which happens when the ']' branch pops it off the stack. Delimiter markers are
                // not stored.
                result = new ArrayList();
                // track working objects. Once we return from here, this objects is the result
                context.getStack().push(result);
                Object value;
                context.getPath().setIndex(0, true);
                if (result != null) {
                    value = parseJSON(r, false, context);
                    while (result != value && !context.isEOF()) {
	                    if (!JSONParserContext.OBJECT_DELIMITER_TAG.equals(value)) {
	                        ((List)result).add(value);
	                    }
	                    // The path index becomes the next element's position. A comma does not
	                    // advance it, because the list size is unchanged.
	                    context.getPath().setIndex(((List)result).size(), true);
                        value = parseJSON(r, false, context);
                    }
					// A list left open at end of input is recorded as an error, and the partial
					// list is returned.
					if (context.isEOF()) {
		                context.addError(new StructureErrorInfo(" ABNORMAL LIST END @"+context.getPath(), ""+JSONParserContext.CLOSE_LIST, "EOF"));
					}
				}
                break;

            // Close array or report error
            case JSONParserContext.CLOSE_LIST :
                // A ']' is legal only when the top of the stack is a list. Otherwise the error is
                // recorded and thrown.
                Object o = context.getStack().peek();
                if (o instanceof List) {
                    result = context.getStack().pop();
                    context.getPath().setIndex(null, true);
                } else {
                    StructureErrorInfo error = new StructureErrorInfo(context.getLine(), (int)context.getPosition(), "'"+context.getJsonFormat().getObjectSeparator()+"' or '"+JSONParserContext.CLOSE_OBJECT+"'", "'"+ch+"'");
                    context.addError(error);
                    throw new StructureProcessingException("No open list to close.", null, error);
                }
                break;

            // Array element delimiter is simply skipped
            case JSONParserContext.OBJECTS_DELIMITER :
                // A comma returns the marker object, which both loops skip.
                result = JSONParserContext.OBJECT_DELIMITER_TAG;
                break;

            // Start of object
            case JSONParserContext.OPEN_OBJECT :
                // LinkedHashMap keeps the keys in input order.
                result = new LinkedHashMap();
                context.getStack().push(result);
                // Registered at once, so a reference from inside to this map resolves.
                context.getObjectsRegistry().registerProcessedObject(context.getPath().toString(), result);
                if (result != null) {
					// Names are parsed with asName true. A '}' returns the map itself, which ends
					// the object at once.
					Object name = parseJSON(r, true, context);
                    value = null;
                    if (name != null && !result.equals(name)) {
                        context.getPath().add(name.toString());
						value = parseJSON(r, false, context);
                        context.getPath().remove();
                    }
                    while (name != null && !result.equals(name) && !context.isEOF()) {
	                    if (!JSONParserContext.OBJECT_DELIMITER_TAG.equals(name)) {
	                        ((Map)result).put(name, value);
	                    }
                        name = parseJSON(r, true, context);
                        // A delimiter or a closing brace in the name position has no value to
                        // read.
                        if (name == null || result.equals(name) || JSONParserContext.OBJECT_DELIMITER_TAG.equals(name)) {
	                        value = null;
                        } else {
	                        context.getPath().add(name.toString());
							value = parseJSON(r, false, context);
                            context.getPath().remove();
                        }
                    }
					if (context.isEOF()) {
                        context.addError(new StructureErrorInfo("ABNORMAL OBJECT END @"+context.getPath(), ""+JSONParserContext.CLOSE_OBJECT, "EOF"));
					}
				}
                break;

            // Close object or report error
            case JSONParserContext.CLOSE_OBJECT :
                o = context.getStack().peek();
                if (o instanceof Map) {
                    result = context.getStack().pop();
                } else {
                    StructureErrorInfo error = new StructureErrorInfo(context.getLine(), (int)context.getPosition(), "'"+context.getJsonFormat().getObjectSeparator()+"' or '"+JSONParserContext.CLOSE_LIST+"'", "'"+ch+"'");
                    context.addError(error);
                    throw new StructureProcessingException("No open object to close.", null, error);
                }
                break;

            // EOF
            case READER_EOF :
                // At end of input the EOF flag is set and the result stays null, which stops the
                // enclosing loops.
                context.setEOF(true);
                break;

            // Required name entry
            default :
                if (asName) {
                    String name = null;
                    if (ch == '\'' || ch == '"') {
                        // The name runs up to the matching quote. The second read discards
                        // everything up to and including ':'.
                        name = readQuotedString(r, ch);
                        // Skip name:value separator
                        readQuotedString(r, JSONParserContext.VALUE_DELIMITER);
                    } else {
	                    // Strict mode throws on unquoted names. Otherwise the name is read up to
	                    // ':'.
	                    if (context.isStrict()) {
	                        StructureErrorInfo error = new StructureErrorInfo(context.getLine(), (int)context.getPosition(), "'"+context.getJsonFormat().getQuoteName()+"'", "'"+ch+"'");
	                        context.addError(error);
	                        throw new StructureProcessingException("Illegal start of identifier name", null, error);
	                    }
                        name = ch + readQuotedString(r, JSONParserContext.VALUE_DELIMITER);
                    }
                    result = name;
                } else {
                    String s;
                    if (ch == '\'' || ch == '"') {
                        result = readQuotedString(r, ch);
                        // Quoted values are only unescaped, never type-converted, so "12" stays a
                        // String.
                        result = context.getJsonFormat().decodeStringValue((String)result);
                    } else {
	                    // An unquoted token is the first character plus everything up to
	                    // whitespace or a delimiter. The literal null returns at once, skipping
	                    // post-processing and registration.
	                    s = ch + readNotString(r);
	                    if (s.equals("null")) {
	                    	return null; // shortcut to return true null, if the literal is 'null'
	                    } 
	                    // A token that Formats cannot convert is kept as a decoded string.
	                    Object primitive = context.getFormats().toPrimitiveValue(s);
	                    if (primitive != null) {
		                    result = primitive;
	                    } else {
		                    result = context.getJsonFormat().decodeStringValue(s);
	                    }
					}
                }
        }
        // Names are neither post-processed, resolved as references nor registered: they share
        // the path of their object. Every other result is registered under the current path.
        if (!asName) {
			result = postProcessObject(context, result, true);
            context.getObjectsRegistry().registerProcessedObject(context.getPath().toString(), result);
        }
        return result;
    }

    /**
     * Reads a quoted string
     * @param r Reader to get characters from
     * @param quoteChar Quote character to stop reading
     * @return Quoted string
     * @throws IOException If any IO problem happens
     */
    String readQuotedString(Reader r, char quoteChar) throws IOException {
        StringBuilder sb = new StringBuilder();
        char ch = readChar(r);
        // The closing quote is consumed but not included. A backslash takes the next character
        // with it, so an escaped quote does not end the string. At end of input, whatever was
        // read so far is returned.
        while (ch != READER_EOF && ch != quoteChar) {
            sb.append(ch);
            if (ch == '\\' && (ch = readChar(r)) != READER_EOF) {
                sb.append(ch);
            }
            ch = readChar(r);
        }
        return sb.toString();
    } 

    /**
     * Reads a non-string constant. Stops on white space or one of delimiter characters. Note that delimiters are
     * left in input, while white space is consumed.
     * @param r Reader to consume characters from
     * @return Extracted string constant.
     * @throws IOException In case of IO problem
     */
    String readNotString(Reader r) throws IOException {
        StringBuilder sb = new StringBuilder();
        // A mark is set before each character so that a terminating delimiter can be pushed back
        // for the caller. A whitespace terminator is consumed.
        r.mark(1);
        char ch = readChar(r);
        while (ch != READER_EOF && !isWhiteSpace(ch)
                 && ch != JSONParserContext.CLOSE_OBJECT && ch != JSONParserContext.CLOSE_LIST && ch != JSONParserContext.OBJECTS_DELIMITER) {
            sb.append(ch);
            r.mark(1);
            ch = readChar(r);
        }
        if (ch == JSONParserContext.CLOSE_OBJECT || ch == JSONParserContext.CLOSE_LIST || ch == JSONParserContext.OBJECTS_DELIMITER ) {
        	r.reset();
        }
        return sb.toString();
    }

    /**
     * Skip a comment
     * @param r
     * @throws IOException
     */
	void skipComment(Reader r) throws IOException {
		// The opening '/' has already been consumed, and the next character picks the comment
		// type.
		int ch = r.read();
		if (ch == '/') {
			ch = r.read();
			while (ch != -1) {
				if (ch == '\n' || ch == '\r') {
					return;
				}
				ch = r.read();
			}
		} else if (ch == '*') {
			// A block comment ends only at a '*' immediately followed by '/'.
			int last = r.read();
			ch = r.read();
			while (ch != -1) {
				if (ch == '/' && last == '*') {
					return;
				}
				last = ch;
				ch = r.read();
			}
		} else {
			// A '/' not followed by '/' or '*' is an error.
			throw new IOException("Unrecognized comment type.");
		}
	}
}
