/*
 * Writer that forwards every character write, flush and close to a base Writer and does nothing
 * when the base is null. The element-typed overloads ignore the element and write only the text,
 * or the second value of a pair, through Writer.write(String), which ends up in write(char[], int,
 * int). The FormatterContext is only stored and returned here.
 */
package com.minolio.tools.jsonxml.common.tools;

import com.minolio.tools.jsonxml.common.FormatterContext;
import com.minolio.tools.jsonxml.common.PRIMITIVE_TYPE;
import com.minolio.tools.jsonxml.common.STRUCTURE_FORMAT_ELEMENT;
import com.minolio.tools.jsonxml.common.Utilities;

import java.io.IOException;
import java.io.Writer;

public class StructureWriter extends Writer {
    Writer _base = null;
    private FormatterContext _format;

    public StructureWriter(Writer base) {
        _base = base;
    }

    public StructureWriter(Writer base, FormatterContext format) {
        _base = base;
        _format = format;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        if (_base != null) {
            _base.write(cbuf, off, len);
        }
    }

    @Override
    public void flush() throws IOException {
        if (_base != null) {
            _base.flush();
        }
    }

    @Override
    public void close() throws IOException {
        if (_base != null) {
            _base.close();
        }
    }

    public void write(STRUCTURE_FORMAT_ELEMENT element, String s) throws IOException {
        write(s);
    }

    /**
     * Only getB of the pair is written; the PRIMITIVE_TYPE in getA is not used.
     */
    public void write(STRUCTURE_FORMAT_ELEMENT element, Utilities.Pair<PRIMITIVE_TYPE, String> s) throws IOException {
        write(s.getB());
    }

    public FormatterContext getFormat() {
        return _format;
    }

    public void setFormat(FormatterContext format) {
        _format = format;
    }


}
