/*
 * Two ways of delimiting fragment paths: by slashes or by dots.
 */
package com.minolio.tools.jsonxml.json.schema;

public enum FRAGMENT_PROTOCOL {
    slash_delimited,
    dot_delimited;
}
