/*
 * Carries one parse or processing error: either a line and position, or a free-text description,
 * plus what was expected and what was found. toString picks its layout by whether a description is
 * set.
 */
package com.minolio.tools.jsonxml.common;

public class StructureErrorInfo {
    private int _line;
    private int _pos;
    private String _expected;
    private String _found;
    private String _description;

    public StructureErrorInfo(final int line, final int pos, final String expected, final String found) {
        _line = line;
        _pos = pos;
        _expected = expected;
        _found = found;
    }

    public StructureErrorInfo(final String description, final String expected, final String found) {
        _description = description;
        // -1 marks an error with no position in the input.
        _line = -1;
        _pos = -1;
        _expected = expected;
        _found = found;
    }

    @Override
    public String toString() {
        // With a description, expected and found are appended unless both are null, e.g. "Bad
        // value"; otherwise the position is shown, e.g. "line: 3, pos: 7, expected: }, found=]".
        return ((getDescription() != null) ? getDescription() + ((getExpected() == null) && (getFound() == null) ? "" :
            (", expected: " + getExpected() + ", found=" + getFound())) :
            "line: " + getLine() + ", pos: " + getPos() + ", " +
            "expected: " + getExpected() + ", found=" + getFound());
    }

    public int getLine() {
        return _line;
    }

    public void setLine(final int line) {
        this._line = line;
    }

    public int getPos() {
        return _pos;
    }

    public void setPos(int pos) {
        _pos = pos;
    }

    public String getExpected() {
        return _expected;
    }

    public void setExpected(String expected) {
        _expected = expected;
    }

    public String getFound() {
        return _found;
    }

    public void setFound(String found) {
        _found = found;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        _description = description;
    }
}
