/*
 * Abstract base for parsers that read a structure from a Reader. Subclasses supply parse with an
 * optional ParserContext or Formats. It offers static helpers to read single characters and skip
 * spaces, tabs, new lines and carriage returns, with end of stream reported as READER_EOF.
 */
package com.minolio.tools.jsonxml;

import com.minolio.tools.jsonxml.common.Formats;
import com.minolio.tools.jsonxml.common.ParserContext;

import java.io.IOException;
import java.io.Reader;
import java.util.logging.Logger;

public abstract class Parser {
    // value of (char) -1 as returned by readChar at end of stream
    public static final int READER_EOF = 65535;

    /**
     * These four characters are the only ones treated as whitespace.
     */
    static char[] WHITE_SPACE_CHARS = { ' ', '\t', '\n', '\r' };

    static Logger log = Logger.getLogger(Parser.class.getName());

    public abstract Object parse(Reader r) throws IOException;

    public abstract Object parse(Reader r, ParserContext ctx) throws IOException;

    public abstract Object parse(Reader r, Formats format) throws IOException;

    /**
     * ch starts as a space, so at least one character is always read. The result is the first
     * non-whitespace character, or READER_EOF when the stream ends first.
     */
    public static char nextNonSpaceChar(Reader r) throws IOException {
        char ch = ' ';

        while (ch != READER_EOF && isWhiteSpace(ch)) {
            ch = readChar(r);
        }

        return ch;
    }

    public static char readChar(Reader r) throws IOException {
        // The -1 that read returns at end of stream becomes READER_EOF through the char cast.
        return (char)r.read();
    }

    public static boolean isWhiteSpace(char ch) {
        // READER_EOF is never whitespace, which guarantees that nextNonSpaceChar's loop ends.
        if (ch != READER_EOF) {
            for (int i = 0; i < WHITE_SPACE_CHARS.length; i++) {
                if (ch == WHITE_SPACE_CHARS[i]) {
                    return true;
                }
            }
        }
        return false;
    }
}
