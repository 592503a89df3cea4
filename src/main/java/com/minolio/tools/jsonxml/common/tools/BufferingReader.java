package com.minolio.tools.jsonxml.common.tools;

import java.io.IOException;
import java.io.Reader;

public class BufferingReader extends Reader {

    /**
     * The end of input is marked in the buffer with this char, so an input char U+FFFF also reads
     * as end of input.
     */
    public static final int EOF = Character.MAX_VALUE;
    
    Reader reader;
    char[] chars;
    
    int lastIdx;
    int readIdx;
    char last;

    public BufferingReader(Reader reader) {
        this.reader = reader;
        this.chars = new char[1024];
    }

    public BufferingReader(Reader reader, int bufferSize) {
        this.reader = reader;
        this.chars = new char[(bufferSize < 64)?64:bufferSize];
    }
    
    public BufferingReader(Reader reader, char[] buffer) {
        this.reader = reader;
        this.chars = (null == buffer || 0 >= buffer.length)?new char[64]:buffer;
    }
    
    @Override
    public int read() throws IOException {
        if (0 == lastIdx || readIdx == lastIdx) { // Need read more.
            load();
        }
        // Once the end marker has been returned, every later read returns EOF again.
        if (last == Character.MAX_VALUE) {
            return EOF;
        }
        last = chars[readIdx++];
        return last;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        // Bulk reads bypass the buffer, and load() relies on this to refill from the wrapped
        // reader.
        return reader.read(cbuf, off, len);
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
    
    void load() throws IOException {
        if (0 < lastIdx) {
            last = chars[lastIdx-1];
        }
        
        lastIdx = read(chars);
        // Only -1 places the end marker; a short read just fills less of the buffer.
        if (lastIdx < 0) { // EOF
            if (0 > lastIdx) lastIdx = 0;
            chars[lastIdx++] = (char)EOF;
        }
        readIdx = 0;
    }

    public int unread() throws IOException {
        return unread(1);
    }
    
    int unread(int count) throws IOException {

        // Cannot step back past the start of the current buffer fill, so 0 chars are reported as
        // unread.
        if (readIdx < count && 0 == readIdx && 0 < count) {
            // Unread before first character in ReadBuffer, and no
            // empty space in ReadBuffer. Don't unread and just return 0.
            return 0;
        }

        readIdx -= count;
        
        // If unread EOF, get non-null char from last character, so the end marker is read again.
        if (last == Character.MAX_VALUE && readIdx > 0) {
            last = chars[readIdx-1];
        }
        return count;
    }
}
