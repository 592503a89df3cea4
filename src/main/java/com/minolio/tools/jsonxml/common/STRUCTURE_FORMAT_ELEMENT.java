/*
 * Lists, as enum constants, the structural pieces of the serial form: map and list bounds,
 * elements, separators, values and cross-references.
 */
package com.minolio.tools.jsonxml.common;

public enum STRUCTURE_FORMAT_ELEMENT {
    Null,
    startMap,
    endMap,
    startList,
    endList,
    newLine,
    prefix,
    startElement,
    endElement,
    valueSeparator,
    objectSeparator,
    startValue,
    endValue,
    scalarValue,
    numericValue,
    stringValue,
    crossReferenceValue,
}
