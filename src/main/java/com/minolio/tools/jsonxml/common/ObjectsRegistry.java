package com.minolio.tools.jsonxml.common;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Keeps track of processed and referenced objects using the number given to each object.
 * Keeps unique object paths for processed objects to identify the first
 * instance of nested object.
 *
 */
public class ObjectsRegistry {

    /**
     * Reference prefix
     */
    public static final String REFERENCE_PREFIX = "#REF#";

    /**
     * Reference delimiter used in reference string format.
     */
    public static final String REFERENCE_DELIMITER = "#";

    // objects are mapped under their number
    private Map<Integer, String> _processedObjects = new HashMap<>();
    /**
     * Inverse of _processedObjects: object path to the number of the object registered under it.
     */
    private Map<String, Integer> _processedKeys = new HashMap<>();
    // key is object path, value is the number of referenced object
    private Map<String, Object> _referencedObjects = new HashMap<>();
    // key is object number, value is reference path
    private Map<Object, String> _referenceObjects = new HashMap<>();

    /**
     * Maps numbers back to the objects, because the other tables store only numbers.
     */
    private Map<Object, Object> _iid2Object = new HashMap<>();

    /**
     * Numbers objects by identity in the order they are registered. Identity hash codes are not
     * used as numbers, because two live objects may share one.
     */
    private Map<Object, Integer> _identities = new IdentityHashMap<>();

    /**
     * Clear tables between processing different objects that may be not nested.
     */
    public void clear() {
        // All tables are cleared together; a stale number in one would resolve against an
        // object from an earlier run.
        getProcessedObjects().clear();
        getProcessedKeys().clear();
        getReferencedObjects().clear();
        getReferenceObjects().clear();
        _iid2Object.clear();
        _identities.clear();
    }

    public Map<Integer, String> getProcessedObjects() {
        return _processedObjects;
    }

    public Map<String, Object> getReferencedObjects() {
        return _referencedObjects;
    }

    public Map<Object, String> getReferenceObjects() {
        return _referenceObjects;
    }

    /**
     * Register processed object.
     *
     * @param objectPath path
     * @param object real object
     */
    public void registerProcessedObject(String objectPath, Object object) {
        // A null path registers nothing, so the object does not become processed.
        if (objectPath == null) {
            return;
        }
        if (getProcessedKeys().containsKey(objectPath)) {
            // this is reference, one of processed objects is outdated now
            Object uoid = getProcessedKeys().get(objectPath);
            // The path now holds a different object, so the previous mapping is replaced; the
            // stored Integer is compared with the number of the new object.
            if (uoid == null || !uoid.equals(identity(object))) {
                // Drops any earlier path of this object so that it is re-registered under
                // objectPath below.
                if (_processedObjects.containsKey(identity(object))) {
                    _processedObjects.remove(identity(object));
                }
                // If the object previously at this path was a reference, the new object takes over
                // its reference path.
                if (getReferenceObjects().containsKey(uoid)) {
                    String rPath = getReferenceObjects().get(uoid);
                    registerReferencedObject(rPath, object);
                    registerReferenceObject(object, rPath);
                }
            }
        }
        _processedObjects.put(identity(object), objectPath);
        getProcessedKeys().put(objectPath, identity(object));
        _iid2Object.put(identity(object), object);
    }

    /**
     * Return unique object path for processed object.
     *
     * @param object Object processed
     * @return Path string.
     */
    public String getProcessedObjectPath(Object object) {
        if (isProcessedObject(object)) {
            return getProcessedObjects().get(_identities.get(object)).toString();
        }
        return null;
    }

    /**
     * Is given object already processed.
     *
     * @param object object processed
     * @return True if object was processed.
     */
    public boolean isProcessedObject(Object object) {
        // Null is never processed.
        return object != null && _processedObjects.containsKey(_identities.get(object));
    }

    /**
     * Object is referencable if it is not scalar or String, to avoid unnecessary overhead.
     *
     * @param object Object to check.
     * @return True if object is referencable.
     */
    public boolean isReferencable(Object object) {
        // Scalars and strings are not tracked.
        return !Utilities.isScalarOrString(object);
    }

    /**
     * Register referenced object
     *
     * @param objectPath Object path
     * @param object Object.
     */
    public void registerReferencedObject(String objectPath, Object object) {
        if (objectPath != null) {
            getReferencedObjects().put(objectPath, identity(object));
        }
    }

    /**
     * Register reference object
     *
     * @param object Object.
     * @param objectPath Reference path
     */
    public void registerReferenceObject(Object object, String objectPath) {
        if (objectPath != null) {
            getReferenceObjects().put(identity(object), objectPath);
        }
    }

    /**
     * Is object a reference.
     *
     * @param object Object to check.
     * @return True if it is a reference object.
     */
    public boolean isReference(Object object) {
        return this.isReference(null, object);
    }

    public boolean isReference(String path, Object object) {
        // Any string starting with "#REF#" counts as a reference, whether or not its target is
        // registered.
        boolean isStringRef = (object instanceof String) && ((String) object).startsWith(REFERENCE_PREFIX);
        if (isStringRef) {
            return true;
        }
        boolean isReferenceObject = (object != null && getReferenceObjects().containsKey(_identities.get(object)));
        if (isReferenceObject) {
            // without path any reference object is reported
            if (path == null) {
                return true;
            }
            // but normally, if it is referenced object with same path, then
            // it is referenced object itself.
            String refKey = getReferenceObjects().get(_identities.get(object));
            // A registered object seen at its own reference path is the target itself, not a
            // reference to it.
            if (!path.equals(refKey)) {
                return true;
            }
        }
        return false;
    }

    public Object resolveReference(String path, Object reference) {
        if (isReference(path, reference)) {
            if (reference instanceof String) {
                // For "#REF#java.util.Map#/a/b" the parts are "", "REF", "java.util.Map" and
                // "/a/b", so values[3] is the target path ("" for the root object); a path that
                // itself contains "#" is cut at it.
                String[] values = ((String) reference).split(REFERENCE_DELIMITER, -1);
                // trying target cache
                Object obj = getReferencedObjects().get(values[3]);
                if (obj == null) {
                    // trying cache if source appeared first
                    obj = getProcessedKeys().get(values[3]);
                    if (getProcessedKeys().containsKey(values[3])) {
                        obj = _iid2Object.get(obj);
                        // populate reference caches.
                        registerReferencedObject(values[3], obj);
                        registerReferenceObject(obj, values[3]);
                        // put also reference path to processed objects, to resolve it in case it appears again
                        getProcessedKeys().put(path, identity(obj));
                    }
                } else {
                    obj = _iid2Object.get(obj);
                    // populate reference caches.
                    registerReferencedObject(values[3], obj);
                    registerReferenceObject(obj, values[3]);
                    // put also reference path to processed objects, to resolve it in case it appears again
                    getProcessedKeys().put(path, identity(obj));
                }
                // Null when the target path is known to neither table.
                return obj;
            } else {
                // Non-string reference: from its reference path, to the target number, to the
                // object; null if no referenced object was registered for that path.
                String key = getReferenceObjects().get(_identities.get(reference));
                return _iid2Object.get(getReferencedObjects().get(key));
            }
        }
        return reference;
    }

    public Map<String, Integer> getProcessedKeys() {
        return _processedKeys;
    }

    private Integer identity(Object object) {
        Integer id = _identities.get(object);
        if (id == null) {
            id = _identities.size();
            _identities.put(object, id);
        }
        return id;
    }

    /**
     * Produces a reference in the format #REF#<refClass>#<XPath/JPath>
     *
     * @param refClass Reference class object if exist
     * @param pathStr XPath/JPath corresponding to the reference
     * @return Reference string.
     */
    public static String buildReferenceString(Class refClass, String pathStr) {
        StringBuilder builder = new StringBuilder();
        builder.append(REFERENCE_PREFIX);
        // A missing class is written as "null", so the string always has the same number of
        // "#"-separated parts for resolveReference.
        builder.append(refClass != null ? refClass.getCanonicalName() : "null");
        builder.append(REFERENCE_DELIMITER);
        builder.append(pathStr);
        return builder.toString();
    }

}
