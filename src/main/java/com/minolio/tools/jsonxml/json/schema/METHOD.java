/*
 * Declares just two constants, GET and POST, with no fields or methods.
 */
package com.minolio.tools.jsonxml.json.schema;

public enum METHOD {

    GET,
    POST;

}
