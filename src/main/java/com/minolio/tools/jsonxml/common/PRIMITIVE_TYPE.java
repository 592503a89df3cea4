/*
 * Lists JSON and XML primitive value kinds, including none and other.
 */
package com.minolio.tools.jsonxml.common;

/**
 * JSON/XML primitive types.
 *
 */
public enum PRIMITIVE_TYPE {
    none, number, date, time, datetime, bool, string, enumeration, other;
}
