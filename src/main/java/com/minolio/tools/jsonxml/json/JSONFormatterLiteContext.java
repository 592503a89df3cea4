/*
 * Streams a value as JSON text to a Writer while walking it. writeValue writes scalars directly
 * and sends maps, reflectable objects and iterables to writeObject or writeArray, which call
 * writeValue again for each member. The context's Path tracks the current key or index, so dates
 * and numbers are formatted for that path. When references are enabled, an object seen before is
 * written as the quoted path of its first occurrence. Nesting level and a reused StringBuilder are
 * kept on the instance and change during each write.
 */
package com.minolio.tools.jsonxml.json;

import com.minolio.tools.jsonxml.common.Formats;
import com.minolio.tools.jsonxml.common.Path;
import com.minolio.tools.jsonxml.common.ReflectiveBuilder;
import com.minolio.tools.jsonxml.common.StructureProcessingContext;
import com.minolio.tools.jsonxml.common.Utilities;

import java.io.IOException;
import java.io.Writer;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * 
 * Context for JSON streaming formatter libary
 * 
 */
public class JSONFormatterLiteContext extends StructureProcessingContext {

	/**
	 * Forty spaces, written in chunks by writeSpaces; at four spaces per level, indentation deeper
	 * than ten levels takes more than one chunk.
	 */
	private static char[] SPACES = "                                        ".toCharArray();
	private Writer _writer;
	/**
	 * Scratch buffer reused by every writeStringValue call, which empties it first.
	 */
	private StringBuilder _sb = new StringBuilder();
	/**
	 * writeObject and writeArray raise this while writing members and lower it before the closing
	 * bracket, so the closing line is indented at the parent's level.
	 */
	private int _level;
	private boolean _indent;
	private boolean _wrapObjectMaps = false;
	private boolean _insertReferences = false;
	
	
	public JSONFormatterLiteContext(Writer writer) {
		setWriter(writer);
		initFormats();
	}

	/**
	 * Initialize default formats
	 */
	public void initFormats() {
		Formats fs = getFormats();
		
		// Each list is cleared before one pattern is added, so these patterns replace whatever the
		// base context held.
		fs.getDateTimes().clear();
		fs.addDateTimeFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		
		fs.getDates().clear();
		fs.addDateFormat("yyyy-MM-dd");
		
		fs.getTimes().clear();
		fs.addTimeFormat("HH:mm:ss");
		
		fs.getNumbers().clear();
		// US locale without grouping gives JSON number text, for example 1234.5 rather than
		// 1.234,5 or 1,234.5. Up to 340 fraction digits, the most a double can need, are kept, so
		// 1.0E-15 is written as 0.000000000000001 and not rounded to 0.
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(340);
		fs.addNumberFormat(nf);
		
		setFormats(fs);
	}
	
	public void setWriter(Writer writer) {
		this._writer = writer;
	}

	/**
	 * Also used for string values, dates and reference paths, since all of them are written as
	 * escaped, quoted JSON strings.
	 */
	public void writeName(String name) throws IOException { 
		getWriter().write('"');
		writeStringValue(name);
		getWriter().write('"');
	}
	
	public void writeValue(Object value) throws IOException {
		if (value == null) {
			getWriter().write("null");
		} else if (Utilities.isScalarOrString(value)) {
			if (value instanceof String) {
				writeName((String)value);
			} else if (value instanceof Boolean) {
				getWriter().write(((Boolean)value).toString());
			} else if (value instanceof Date) {
				// Dates are written as quoted strings, while numbers below are written unquoted.
				writeName(getFormats().format(getPath(), value, 0));
			} else if (Utilities.isNumericClass(value.getClass())){
				getWriter().write(getFormats().format(getPath(), value, 0));
			} else {
				// A scalar of any other type produces a block comment in place of a value.
				writeComment("Unsupported value type: "+value.getClass());
			}
		} else if (isInsertReferences() && getObjectsRegistry().isProcessedObject(value)) {
			writeName(getObjectsRegistry().getProcessedObjectPath(value));
		} else {
			if (isInsertReferences()) {
				getObjectsRegistry().registerProcessedObject(getPath().toString(), value);
			}
			if (value instanceof Iterable) {
				writeArray((Iterable)value);
			} else {
				writeObject(value);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void writeObject(Object object) throws IOException {
		// An object that is neither a Map nor reflectable leaves map null, and nothing is written
		// for it.
		Map map = null;
		if (object instanceof Map) {
			map = (Map) object;
		} else if (getReflectiveBuilder() != null && getReflectiveBuilder().testIsReflectable(object)) {
			map = getReflectiveBuilder().getReflectable(object);
		}

		if (map != null) {
			if (isWrapObjectMaps()) {
				map = ReflectiveBuilder.wrapMap(map);
			}
			getWriter().write('{');
			levelDown();
			boolean isFirst = true;
			Path path = getPath();
			for (Object key : map.keySet()) {
				// Non-string keys get only a comment and leave isFirst unchanged, so the comma
				// placement among real entries stays correct.
				if (key instanceof String) {
					path.add((String)key);
					if (isFirst) {
						isFirst = false;
					} else {
						writeObjectSeparator();
					}
					writeLine();
					writePrefix();
					writeName((String)key);
					writeValueSeparator();
					writeValue(map.get(key));
					path.remove();
				} else {
					writeLine();
					writeComment("Ignored non-string key: "+key+" in map: "+map);
					writeLine();
				}
			}
			levelUp();
			// An empty map prints as {} with no line break inside, even in indented mode.
			if (!map.isEmpty()) {
				writeLine();
				writePrefix();
			}
			getWriter().write('}');
		}
	}

	public void writeArray(Iterable array) throws IOException {
		getWriter().write('[');
		levelDown();
		boolean isFirst = true;
		int count = 0;
		Path path = getPath();
		for (Object value : array) {
			if (isFirst) {
				isFirst = false;
			} else {
				writeObjectSeparator();
			}
			writeLine();
			writePrefix();
			// The index is set before each element, for example 2 for the third, so nested paths
			// and registered references name that position; it is cleared after the loop.
			path.setIndex(count,true);
			writeValue(value);
			count++;
		}
		path.setIndex(null,true);
		levelUp();
		if (count > 0) {
			writeLine();
			writePrefix();
		}
		getWriter().write(']');
	}

	void levelDown() {
		setLevel(getLevel()+1);
	}

	void levelUp() {
		setLevel(getLevel()-1);
	}


	void writePrefix() throws IOException {
		if (isIndent()) {
			// Four spaces per level, for example level 3 gives 12 spaces.
			writeSpaces(getLevel()*4);
		}
	}

	void writeValueSeparator() throws IOException {
		if (isIndent()) {
			getWriter().write(": ");
		} else {
			getWriter().write(':');
		}
	}

	void writeObjectSeparator() throws IOException {
		getWriter().write(',');
	}

	void writeLine() throws IOException {
		if (isIndent()) {
			getWriter().write('\n');
		}
	}

	void writeComment(String comment) throws IOException {
		getWriter().write("/* ");
		writeStringValue(comment);
		getWriter().write("*/");
	}

	void writeStringValue(String value) throws IOException {
		if (getSb().length() > 0) getSb().delete(0, getSb().length());
		char[] chars = value.toCharArray();
		for (char c : chars) {
			switch (c) {
				// Quote, backslash and the three listed control characters get short escapes.
				case '"' : getSb().append('\\').append('"'); break;
				case '\\' : getSb().append('\\').append('\\'); break;
				case '\n' : getSb().append('\\').append('n'); break;
				case '\r' : getSb().append('\\').append('r'); break;
				case '\t' : getSb().append('\\').append('t'); break;
				// Slash is written as \/, the same replacement JSONFormatterContext uses.
				case '/' : getSb().append('\\').append(c); break;
				// Other control characters, such as backspace and form feed, are written as \\u
				// escapes, because JSON forbids them raw.
				default : if (c < ' ') getSb().append(String.format("\\u%04x", (int) c)); else getSb().append(c);
			}
		}
		getWriter().write(getSb().toString());
	}

	void writeSpaces(int count) throws IOException {
		if (count <= 0) return;
		// For example, a count of 48 writes the full 40-space array once, then the first 8 spaces.
		while (count > SPACES.length) {
			getWriter().write(SPACES);
			count -= SPACES.length;
		}
		if (count <= SPACES.length) {
			getWriter().write(SPACES, 0, count);
		}
	}	

	protected Writer getWriter() {
		return _writer;
	}

	protected StringBuilder getSb() {
		return _sb;
	}

	protected void setSb(StringBuilder sb) {
		this._sb = sb;
	}

	protected int getLevel() {
		return _level;
	}

	protected void setLevel(int level) {
		this._level = level;
	}

	protected boolean isIndent() {
		return _indent;
	}

	protected void setIndent(boolean indent) {
		this._indent = indent;
	}

	protected boolean isWrapObjectMaps() {
		return _wrapObjectMaps;
	}

	protected void setWrapObjectMaps(boolean wrapObjectMaps) {
		this._wrapObjectMaps = wrapObjectMaps;
	}

	protected boolean isInsertReferences() {
		// References are inserted only when the flag is set and a registry exists, so writeValue
		// never reaches a null registry through this check.
		return _insertReferences && getObjectsRegistry() != null;
	}

	protected void setInsertReferences(boolean insertReferences) {
		this._insertReferences = insertReferences;
	}
}
