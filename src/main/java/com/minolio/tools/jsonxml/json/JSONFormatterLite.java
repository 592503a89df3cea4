package com.minolio.tools.jsonxml.json;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

/**
 * This class formats objects as JSON-compliant data, using streaming formatter to lessen memory requirements. 
 * Object data is stored in core Java collection classes (List and Map) and primitives are primarily formatted as Strings.
 */
public class JSONFormatterLite {


    /**
	 * helper method for formatting data as a String
	 */
	public static String format(Object data) throws IOException {
		// This writes compact output with no newlines or indentation.
		return format(data, false);
	}

    /**
	 * helper method for formatting data as a String
	 */
	public static String format(Object data, boolean indent) throws IOException {
		StringWriter writer = new StringWriter();
		JSONFormatterLiteContext ctx = new JSONFormatterLiteContext(writer);
		ctx.setIndent(indent);
		format(ctx, data);
		return writer.toString();
	}

	/**
	 * helper method for formatting data to a {@link Writer}
	 */
	public static void format(Writer writer, Object data) throws IOException {
		// The context keeps its default, so indentation is off. The writer is neither flushed nor
		// closed here.
		JSONFormatterLiteContext ctx = new JSONFormatterLiteContext(writer);
		format(ctx, data);
	}

	/**
	 * main method for formatting data
	 */
	public static void format(JSONFormatterLiteContext ctx, Object data) throws IOException {
		// Each helper above builds a fresh context, so the level, path and reference state do not
		// carry over between calls.
		ctx.writeValue(data);
	}

}
