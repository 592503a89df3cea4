/*
 * Carries the state that one JSONParserLite run shares across its recursive parse calls: the token
 * expected next, whether a comma leads to a name or an item, the last value and the reader.
 */
package com.minolio.tools.jsonxml.json;

import com.minolio.tools.jsonxml.common.tools.BufferingReader;

import java.io.IOException;
import java.io.Reader;

public class JSONParserLiteContext {

	JSONParserLite.NEXT next = JSONParserLite.NEXT.ITEM;
	
	BufferingReader reader;
	
	boolean inObject = false;

	Object object;

	/**
	 * Reused for every string and bare value, so a longer one raises an IOException.
	 */
	char[] string = new char[65535];

	public JSONParserLiteContext(Reader r) {
		this.reader = r instanceof BufferingReader ? (BufferingReader)r : new BufferingReader(r, 2048);
	}

	public Object getObject() {
		return object;
	}
	
	public int read() throws IOException {
		return reader.read();
	}
	
	public void unread() throws IOException {
		reader.unread();
	}
}
