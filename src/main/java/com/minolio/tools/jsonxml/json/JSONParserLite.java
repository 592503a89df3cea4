package com.minolio.tools.jsonxml.json;

import com.minolio.tools.jsonxml.Parser;
import com.minolio.tools.jsonxml.common.Formats;
import com.minolio.tools.jsonxml.common.ParserContext;
import com.minolio.tools.jsonxml.common.tools.BufferingReader;

import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JSONParserLite extends Parser {

	/**
	 * What parse expects or has just seen. EOO, EOL and EOF mean a '}', a ']' or the end of input
	 * was hit instead of a value.
	 */
	public enum NEXT {
		ITEM, 
		NAME, 
		VALUE_SEPARATOR, 
		EOO, 
		EOL, 
		EOF
	}

	static public Object parse(BufferingReader reader) throws IOException {
		JSONParserLite parser = new JSONParserLite();
		JSONParserLiteContext ctx = new JSONParserLiteContext(reader);
		parser.parse(ctx);
		return ctx.getObject();
	}

	/**
	 * Read loops stop when read returns this value; the string readers also stop on -1.
	 */
	public static final int EOF = BufferingReader.EOF;


	/**
	 * Consumes whitespace, comments and commas, then handles one token and returns. Nesting depth
	 * becomes recursion depth. A return with next == EOF means input ended.
	 */
	public void parse(JSONParserLiteContext ctx) throws IOException {
		
		// Local to this call, so a comma followed by '}' or ']' in the same call is rejected. That
		// covers "[1,]" and also ",," in a row.
		boolean objectSeparatorDetected = false;
		int c;
		while ((c = ctx.read()) != EOF) {
			switch (c) {
			case '{': { // OBJECT
				if (ctx.next != NEXT.ITEM) {
					throw new IOException("Syntax error: found OBJECT, expected " + ctx.next);
				}
				Map map = newObject();
				ctx.next = NEXT.NAME;
				ctx.inObject = true;
				// Yields either a key (next becomes VALUE_SEPARATOR) or '}' (EOO), so "{}" gives
				// an empty map.
				parse(ctx); // read name
				while (ctx.next != NEXT.EOO) { // until closing }
					if (ctx.next == NEXT.EOF) {
						throw new IOException("EOF detected but object is not closed.");
					}
					if (ctx.next == NEXT.EOL) {
						throw new IOException("Syntax error: found LIST END, expected OBJECT END");
					}

					// The key must be taken now, because the next parse call overwrites
					// ctx.object.
					String key = (String) ctx.object; // object key name
					parse(ctx); // read value separator
					if (ctx.next != NEXT.ITEM) {
						throw new IOException(
								"Next item to read after value separator must be " + NEXT.ITEM + ", found " + ctx.next);
					}
					parse(ctx); // parse next object (which is item after ':')
					// A subclass may return null from newObject to check syntax without building
					// anything.
					if (map != null) {
						// For a duplicate key, the later value replaces the earlier one.
						map.put(key, ctx.object); // keep reference to this object
					}
					ctx.object = null; // release reference
					ctx.next = NEXT.NAME;
					// A nested array clears inObject, so it is restored here. That makes the next
					// ',' expect a name.
					ctx.inObject = true;
					parse(ctx); // read name
				}
				// Overwrites the last value so the caller receives the finished map.
				ctx.object = map;
				ctx.next = NEXT.ITEM;
				return;
			}
			case '}': { // OBJECT
				if ( objectSeparatorDetected ) {
					throw new IOException("Syntax error: no value OBJECT DELIMITER (','), found '" + (char)c + "'");
				}
				ctx.next = NEXT.EOO;
				return;
			}
			case ':': {
				if (ctx.next != NEXT.VALUE_SEPARATOR) {
					throw new IOException("Syntax error: found VALUE DELIMITER, expected " + ctx.next);
				}
				ctx.next = NEXT.ITEM;
				return;
			}
			case '/': { // comment START
				c = ctx.read();
				if (c == '*') { // multi line comment
					// read till EOF or '*/'; the opening '*' does not start the closing pair
					int last = 0;
					while ((c = ctx.read()) != EOF) {
						if ((c == '/') && (last == '*')) { // end of comment
							break;
						}
						last = c;
					}
				} else if (c == '/') {
					while ((c = ctx.read()) != EOF) {
						if ((c == '\n') || (c == '\r')) { // end of comment
							break;
						}
					}
				} else {
					throw new IOException("Unexpected characters /" + (char) c);
				}
				break;
			}
			case '\r':
			case '\n':
			case '\t':
			case ' ':
				break; // ignore white space
			case '[': {
				if (ctx.next != NEXT.ITEM) {
					throw new IOException("Syntax error: found LIST, expected " + ctx.next);
				}
				List list = newList();
				ctx.next = NEXT.ITEM;
				ctx.inObject = false;
				parse(ctx);
				// Each pass yields one element or ']', so "[]" gives an empty list.
				while (ctx.next != NEXT.EOL) {
					if (ctx.next == NEXT.EOF) {
						throw new IOException("EOF detected but array is not closed.");
					}
					if (ctx.next == NEXT.EOO) {
						throw new IOException("Syntax error: found OBJECT END, expected LIST END");
					}
					if (list != null) {
						list.add(ctx.object);
					}
					ctx.object = null; // release instance
					ctx.next = NEXT.ITEM;
					ctx.inObject = false;
					parse(ctx);
				}
				ctx.object = list;
				ctx.next = NEXT.ITEM;
				return;
			}
			case ']': { // array END
				if ( objectSeparatorDetected ) {
					throw new IOException("Syntax error: no value OBJECT DELIMITER (','), found '" + (char)c + "'");
				}
				ctx.next = NEXT.EOL;
				return;
			}
			case ',': 
			{ // OBJECT SEPARATOR - can occur only in objects or arrays
				if ( objectSeparatorDetected ) {
					throw new IOException("Syntax error: found duplicate OBJECT DELIMITER (','), expected " + ctx.next);
				}
				objectSeparatorDetected = true;
				// The same ',' leads to a key inside objects and to a value inside arrays.
				if (ctx.inObject) {
					ctx.next = NEXT.NAME;
				} else {
					ctx.next = NEXT.ITEM;
				}
				break; // ignore
			}
			case '"': 
			{ // STRING
				if (ctx.next == NEXT.VALUE_SEPARATOR) {
					throw new IOException("Syntax error: found STRING, expected " + ctx.next);
				}
				// Strings go into a fixed char buffer, so one longer than its capacity fails.
				ctx.object = readString(ctx.reader, ctx.string);
				if (ctx.next == NEXT.NAME) {
					ctx.next = NEXT.VALUE_SEPARATOR; // after READING string/name it is possible to set next to value separator
				} else {
					ctx.next = NEXT.ITEM; // after reading any object / value including string, next can be only ending or
											// separator
				}
				return;
			}
			default : {
				if (ctx.next != NEXT.ITEM) {
					throw new IOException("Syntax error: found non-string VALUE, expected " + ctx.next);
				}
				// Puts the first character back so readValue sees the whole token.
				ctx.reader.unread();
				// readValue returns once the next delimiter has been put back, and next stays
				// ITEM, so the following call sees that ',', '}' or ']'.
				ctx.object = readValue(ctx.reader, ctx.string);
				return;
			}
			}
			
		}
		// The loops for an open object or array turn this into a "not closed" error.
		ctx.next = NEXT.EOF;
	}


	/**
	 * The formats and context arguments are ignored.
	 */
	@Override
	public Object parse(Reader r, Formats formatters) throws IOException {
		return parse(r);
	}

	@Override
	public Object parse(Reader r, ParserContext context) throws IOException {
		return parse(r);
	}

	@Override
	public Object parse(Reader r) throws IOException {
		JSONParserLiteContext ctx = new JSONParserLiteContext(r);
		parse(ctx);
		return ctx.getObject();
	}
	
	/**
	 * Overridable. Insertion order of keys is kept.
	 */
	public Map newObject() {
		return new LinkedHashMap();
	}

	public List newList() {
		return new ArrayList();
	}

	/**
	 * Reads String in an existing StringBuilder, clears any content inside
	 * StringBuilder before doing so.
	 * 
	 * @param r
	 * @param sb
	 * @return
	 * @throws IOException
	 */
	public String readString(Reader r, StringBuilder sb) throws IOException {
		int c;
		int len = sb.length();
		if (len > 0) {
			sb.delete(0, len);
		}
		while ((c = r.read()) != '"') {
			if (c == EOF || c == -1) {
				throw new IOException("Unexpected EOF while reading STRING");
			}
			if (c == '\\') {
				c = r.read();
				switch (c) {
				case '"':
					c = '"';
					break;
				case '/':
					c = '/';
					break;
				case '\\':
					c = '\\';
					break;
				case 'n':
					c = '\n';
					break;
				case 't':
					c = '\t';
					break;
				case 'r':
					c = '\r';
					break;
				case 'b':
					c = '\b';
					break;
				case 'f':
					c = '\f';
					break;
				case 'u':
					c = readUnicode(r);
					break;
				default:
					throw new IOException("Unknown escape character: " + c);
				}
			}
			sb.append((char) c);
		}
		return sb.toString();
	}

	
	/**
	 * Reads the four hex digits of a unicode escape and returns the char they give.
	 */
	static int readUnicode(Reader r) throws IOException {
		char[] hex = new char[4];
		for (int i = 0; i < hex.length; i++) {
			hex[i] = (char) r.read();
		}
		try {
			return Integer.parseInt(new String(hex), 16);
		} catch (NumberFormatException ex) {
			throw new IOException("Invalid unicode escape: " + new String(hex));
		}
	}

	/**
	 * Utility method to read a String from a JSON encoded string (char stream),
	 * replacing JSON escape sequences with their regular meaning (e.g.
	 * '\"', '\/', '\\', '\n', '\r', '\t', '\b', '\f', '\\uXXXX')
	 * 
	 * @param r
	 * @param buffer A reusable char array large enough for the string
	 * @return
	 * @throws IOException
	 */
	static public String readString(Reader r, char [] buffer) throws IOException {
		// Empty string "" gives "". Content longer than buffer.length fails instead of growing.
		int c;
		int charIdx = 0;
		while ((c = r.read()) != '"') {
			if (c == EOF || c == -1) {
				throw new IOException("Unexpected EOF while reading STRING");
			}
			if (c == '\\') {
				c = r.read();
				switch (c) {
				case '"':
					c = '"';
					break;
				case '/':
					c = '/';
					break;
				case '\\':
					c = '\\';
					break;
				case 'n':
					c = '\n';
					break;
				case 'r':
					c = '\r';
					break;
				case 't':
					c = '\t';
					break;
				case 'b':
					c = '\b';
					break;
				case 'f':
					c = '\f';
					break;
				case 'u':
					c = readUnicode(r);
					break;
				default:
					throw new IOException("Unknown escape character: " + c);
				}
			}
			if (charIdx >= buffer.length) {
				throw new IOException("STRING exceeds maximum length of " + buffer.length + " characters");
			}
			buffer[charIdx++] = (char) c;
		}
		return new String(buffer, 0, charIdx);
	}

	/**
	 * A token ends at whitespace, '/', ',', '}', ']' or the end of input, and that delimiter is
	 * pushed back, so a bare top-level "42" with nothing after it is read too. End of input
	 * before any character raises "Unexpected EOF".
	 */
	public static Object readValue(BufferingReader r, StringBuilder sb) throws IOException {
		int c;
		boolean isInt = true;
		boolean isDouble = true;
		int len = sb.length();
		if ( len > 0 ) {
			sb.delete(0, len);
		}
		while ((c = r.read()) != EOF || sb.length() > 0) {
			switch (c) {
			case EOF:
			case ' ':
			case '\t':
			case '\n':
			case '\r':
			case '/':
			case ',':
			case '}':
			case ']':
				String v = sb.toString();
				// Only digits with an optional leading '-' count as integer. "-12" gives Integer
				// -12, "3000000000" gives a Long, and a whole number beyond the long range a
				// Double.
				if (isInt) {
					try {
						r.unread();
						return Integer.parseInt(v);
					} catch (Exception ex) {
						return wholeNumber(v, ex);
					}
				} else if (isDouble) {
					try {
						r.unread();
						return Double.parseDouble(v);
					} catch (Exception ex) {
						throw new IOException("Invalid double: " + ex);
					}
				} else {
					// Any other token must be exactly true, false or null.
					r.unread();
					if ("true".equals(v)) {
						return Boolean.TRUE;
					} else if ("false".equals(v)) {
						return Boolean.FALSE;
					} else if ("null".equals(v)) {
						return null;
					}
					throw new IOException("Unparseable value: " + v);
				}
			case '{':
			case '[':
			case '"':
			case ':':
			case '\\':
				throw new IOException("Unexpected character in/after value: " + c + ": " + (char)c);
			default:
				sb.append((char)c);
				if (isInt && (c != '-' || sb.length() != 1) && !Character.isDigit(c)) {
					isInt = false;
				}
				if (isDouble && !isInt) {
					switch (c) {
					case '-':
					case 'E':
					case 'e':
					case '.':
						break;
					default:
						if (!Character.isDigit(c)) {
							isDouble = false;
						}
					}
				}
				break;
			}
		}
		throw new IOException("Unexpected EOF");
	}

	/**
	 * A whole number outside the int range comes back as a Long, or beyond that as a Double.
	 */
	static Object wholeNumber(String v, Exception intError) throws IOException {
		try {
			BigInteger n = new BigInteger(v);
			return n.bitLength() < 64 ? (Object) n.longValue() : (Object) n.doubleValue();
		} catch (NumberFormatException ex) {
			throw new IOException("Invalid integer: " + intError);
		}
	}

	/**
	 * Same rules as the StringBuilder variant, but limited to buffer.length characters.
	 */
	public static Object readValue(final BufferingReader r, final char[] buffer) throws IOException {
		int c;
		boolean isInt = true;
		boolean isDouble = true;
		int charIdx = 0;
		while ((c = r.read()) != EOF || charIdx > 0) {
			switch (c) {
			case EOF:
			case ' ':
			case '\t':
			case '\n':
			case '\r':
			case '/':
			case ',':
			case '}':
			case ']':
				String v = new String(buffer, 0, charIdx);
				if (isInt) {
					try {
						r.unread();
						return Integer.parseInt(v);
					} catch (Exception ex) {
						return wholeNumber(v, ex);
					}
				} else if (isDouble) {
					try {
						r.unread();
						return Double.parseDouble(v);
					} catch (Exception ex) {
						throw new IOException("Invalid double: " + ex);
					}
				} else {
					r.unread();
					if ("true".equals(v)) {
						return Boolean.TRUE;
					} else if ("false".equals(v)) {
						return Boolean.FALSE;
					} else if ("null".equals(v)) {
						return null;
					}
					throw new IOException("Unparseable value: " + v);
				}
			case '{':
			case '[':
			case '"':
			case ':':
			case '\\':
				throw new IOException("Unexpected character in/after value: " + c + ": " + (char) c);
			default:
				if (charIdx >= buffer.length) {
					throw new IOException("Value exceeds maximum length of " + buffer.length + " characters");
				}
				buffer[charIdx++] = (char) c;
				if (isInt && (c != '-' || charIdx != 1) && !Character.isDigit(c)) {
					isInt = false;
				}
				if (isDouble && !isInt) {
					switch (c) {
					case '-':
					case 'E':
					case 'e':
					case '.':
						break;
					default:
						if (!Character.isDigit(c)) {
							isDouble = false;
						}
					}
				}
				break;
			}
		}
		throw new IOException("Unexpected EOF");
	}

}
