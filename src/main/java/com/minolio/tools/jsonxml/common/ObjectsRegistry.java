package com.minolio.tools.jsonxml.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps track of processed and referenced objects using their identityHashCode's.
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

    // objects are mapped under identityHashCode
    private Map<Integer, String> _processedObjects = new HashMap<>();
    /**
     * Inverse of _processedObjects: object path to identity hash code of the object registered
     * under it.
     */
    private Map<String, Integer> _processedKeys = new HashMap<>();
    // key is object path, value is identity hash code of referenced object
    private Map<String, Object> _referencedObjects = new HashMap<>();
    // key is identity hash code, value is reference path
    private Map<Object, String> _referenceObjects = new HashMap<>();

    /**
     * Maps identity hash codes back to the objects, because the other tables store only hash
     * codes.
     */
    private Map<Object, Object> _iid2Object = new HashMap<>();

    /**
     * Clear tables between processing different objects that may be not nested.
     */
    public void clear() {
        // All five tables are cleared together; a stale hash in one would resolve against an
        // object from an earlier run.
        getProcessedObjects().clear();
        getProcessedKeys().clear();
        getReferencedObjects().clear();
        getReferenceObjects().clear();
        _iid2Object.clear();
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
            // stored Integer is compared with the boxed hash of the new object.
            if (uoid == null || !uoid.equals(System.identityHashCode(object))) {
                // Drops any earlier path of this object so that it is re-registered under
                // objectPath below.
                if (_processedObjects.containsKey(System.identityHashCode(object))) {
                    _processedObjects.remove(System.identityHashCode(object));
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
        _processedObjects.put(System.identityHashCode(object), objectPath);
        getProcessedKeys().put(objectPath, System.identityHashCode(object));
        _iid2Object.put(System.identityHashCode(object), object);
    }

    /**
     * Return unique object path for processed object.
     *
     * @param object Object processed
     * @return Path string.
     */
    public String getProcessedObjectPath(Object object) {
        if (isProcessedObject(object)) {
            return getProcessedObjects().get(System.identityHashCode(object)).toString();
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
        return object != null && _processedObjects.containsKey(System.identityHashCode(object));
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
            getReferencedObjects().put(objectPath, System.identityHashCode(object));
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
            getReferenceObjects().put(System.identityHashCode(object), objectPath);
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
        boolean isReferenceObject = (object != null && getReferenceObjects().containsKey(System.identityHashCode(object)));
        if (isReferenceObject) {
            // without path any reference object is reported
            if (path == null) {
                return true;
            }
            // but normally, if it is referenced object with same path, then
            // it is referenced object itself.
            String refKey = getReferenceObjects().get(System.identityHashCode(object));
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
                        getProcessedKeys().put(path, System.identityHashCode(obj));
                    }
                } else {
                    obj = _iid2Object.get(obj);
                    // populate reference caches.
                    registerReferencedObject(values[3], obj);
                    registerReferenceObject(obj, values[3]);
                    // put also reference path to processed objects, to resolve it in case it appears again
                    getProcessedKeys().put(path, System.identityHashCode(obj));
                }
                // Null when the target path is known to neither table.
                return obj;
            } else {
                // Non-string reference: from its reference path, to the target hash, to the
                // object; null if no referenced object was registered for that path.
                String key = getReferenceObjects().get(System.identityHashCode(reference));
                Object obj = _iid2Object.get(getReferencedObjects().get(key));
                return obj;
            }
        }
        return reference;
    }

    public Map<String, Integer> getProcessedKeys() {
        return _processedKeys;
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
