/*
 * Stores a schema's keywords as a map from ATTRIBUTE to value, which subclasses read directly and
 * write through set. A null value removes its key, so a key that is present always holds a
 * non-null value. Equality and hash codes depend only on this map.
 */
package com.minolio.tools.jsonxml.json.schema;

import java.util.EnumMap;
import java.util.Map;

/**
 * JSON Base Schema class. Works as map for the underlining data.
 */
public class JBase implements Cloneable {

    /**
     * EnumMap iterates in ATTRIBUTE declaration order and rejects null keys; subclasses such as
     * JLink read it directly by key.
     */
    Map<ATTRIBUTE, Object> _attributes = new EnumMap<ATTRIBUTE, Object>(ATTRIBUTE.class);

    // ---------------------------------------------------------------------------------------------------------------
    // getters and setters
    // ---------------------------------------------------------------------------------------------------------------
    protected void set(ATTRIBUTE attr, Object value) {
        // Passing null unsets the attribute instead of storing null, so exists and emptySchema
        // report only attributes that hold a value.
        if (value != null) {
            _attributes.put(attr, value);
        } else if (_attributes.containsKey(attr)) {
            _attributes.remove(attr);
        }
    }

    protected boolean exists(ATTRIBUTE attr) {
        return _attributes.containsKey(attr);
    }

    // ---------------------------------------------------------------------------------------------------------------
    // object level
    // ---------------------------------------------------------------------------------------------------------------
    public boolean emptySchema() {
        // True when no attribute holds a value, e.g. after every set call passed null.
        return _attributes.isEmpty();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final JBase other = (JBase) obj;
        // Two schemas of the same class are equal when their attribute maps hold equal values
        // under the same keys.
        if (this._attributes != other._attributes && (this._attributes == null || !this._attributes.equals(other._attributes))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Derived from the attribute map alone, which keeps it consistent with equals.
        hash = 47 * hash + (this._attributes != null ? this._attributes.hashCode() : 0);
        return hash;
    }
}
