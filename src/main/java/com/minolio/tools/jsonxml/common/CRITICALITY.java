/*
 * Declares three levels, warning, error and fatal, in that ordinal order.
 */
package com.minolio.tools.jsonxml.common;

public enum CRITICALITY
{
    warning,
    error,
    fatal
}
