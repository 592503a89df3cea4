/*
 * Converts the generic maps and lists produced by parsing into typed objects through public
 * setters, and reads an object's public getters back into a map for writing. Classes that pass
 * registerClass can be mapped to a path leaf name; reflectiveBuild(object, path, ...) looks that
 * leaf up and hands off to the class-based overload. That overload instantiates the class, walks
 * its one-argument set methods, fetches each value from the source map, converts it recursively,
 * and invokes the setter. Accessor lookups are cached per class, name and direction in _cache.
 * Maps with non-String keys travel wrapped under REFLECTION_COMPLEX_MAP_KEY as lists of pair
 * entries, which unwrapMap rebuilds, and each built object is registered by path string in the
 * ObjectsRegistry.
 */
package com.minolio.tools.jsonxml.common;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides logic to reflectively build objects being deserialized
 */
public class ReflectiveBuilder {
    /**
     * Key to identify maps without String keys. Such maps at serialization
     * are converted to maps with single key REFLECTION_COMPLEX_MAP_KEY,
     * and value is list of entity, each is map of "A":key1, "B":value1, "AType":key1.getClass().getName(),
     * "BType":value1.getClass().getName()
     */
    public static String REFLECTION_COMPLEX_MAP_KEY = "RCMK_84c17cc5_64ed_4645_bd96_907ab824c653";

    /**
     * Same as Utilities.Pair, but for non-specific case adds property AType
     * with value of A-object's class full name and property BType with value
     * of B-object's class full name.
     */
    public static class PairForReflection<A, B> extends Utilities.Pair<A, B> {
        public PairForReflection(final A a, final B b) {
           super(a, b);
        }

        /**
         * Read as the AType property by getReflectable's get-prefix scan; gives the runtime class
         * name of A, e.g. java.lang.Integer for key 5, or null when A is null.
         */
        public String getAType() {
            return (getA() != null ? getA().getClass().getName() : null);
        }

        public String getBType() {
            return (getB() != null ? getB().getClass().getName() : null);
        }
    }

    /**
     * List of classes to register for reflective deserialization.
     */
    List<Class> _classes = new ArrayList<Class>();
    /**
     * Path leaf name to target class, in insertion order; only classes that registerClass accepted
     * are ever put here.
     */
    Map<String, Class> _mappedClasses = new LinkedHashMap<String, Class>();

    /**
     * To be overridden this method should register class for soon-to-be use as direct object to be 
     * build from serial format. By default any class having empty constructor will be registered.
     * 
     * @param clazz to be registered
     */
    public boolean registerClass(final Class clazz) {
        // A null class is rejected with false.
        if (clazz != null) {
            // An already registered class returns true at once, so _classes holds no duplicates.
            if (_classes.contains(clazz)) {
                return true;
            }
            try {
                // Null parameter types ask for the public no-argument constructor; when there is
                // none the lookup throws and the catch below leaves the class unregistered.
                clazz.getConstructor((Class[]) null);
                _classes.add(clazz);
                return true;
            } catch (Throwable t) {
                // no public no-argument constructor: not registered
            }
        }
        return false;
    }

    /**
     * The path is matched against the leaf name of the path given to reflectiveBuild; mapping the
     * same path again replaces its class.
     */
    public boolean mapClass(String path, Class clazz) {
        if (registerClass(clazz)) {
            _mappedClasses.put(path, clazz);
            return true;
        }
        return false;
    }

    /**
     * Filters by package prefix, so java.util.ArrayList gives false while
     * com.minolio.tools.jsonxml.common.Path gives true; null gives false.
     */
    public boolean testIsReflectable(final Object object) {
        if (object == null) {
            return false;
        }
        String className = object.getClass().getName();
        return ((!className.startsWith("java.")) && (!className.startsWith("sun.")));
    }

    public Map<String, Object> getReflectable(final Object object) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        if (testIsReflectable(object)) {
            // The pattern ".+" with set=false matches get.+ or is.+, so every public no-argument
            // getter is read, getClass included, which the check below drops.
            for (Utilities.Pair<Object, Class> rm : getReflectableAccessors(object, ".+", false)) {
                Object m = rm.getA();
                // Keys keep the capitalised form left after the prefix, e.g. getName gives "Name".
                String k = accessor2Key(m);
                if (k.equals("Class")) {
                    continue;
                }
                // A getter that throws is printed and its key left out; the remaining getters
                // still run.
                try {
                    result.put(k, (m instanceof Method) ? ((Method) m).invoke(object) :
                            ((Field) m).get(object));
                } catch (Throwable t) {
                    System.out.println("  extends problem: " + object);
                    t.printStackTrace(System.out);
                }
            }
        }
        return result;
    }

    public void setReflectable(final Object object, final String fieldName, final Object value) throws StructureProcessingException {
        // Only the first setter whose parameter type accepts the value's runtime class is invoked,
        // then the loop stops; a primitive parameter such as int does not accept Integer here, so
        // such setters are passed over.
        for (Utilities.Pair<Object, Class> rm : getReflectableAccessors(object, fieldName, true)) {
            if (rm.getB().isAssignableFrom(value.getClass())) {
                try {
                    if (rm.getA() instanceof Method) {
                        ((Method) rm.getA()).invoke(object, value);
                    } else if (rm.getA() instanceof Field) {
                        ((Field) rm.getA()).set(object, value);
                    } else {
                        // Thrown inside the try so the catch wraps it like any reflection failure.
                        throw new Exception("Unsupported type of accessor. Expected Method or Field, found " + rm.getA());
                    }
                    break;
                } catch (Throwable t) {
                    throw new StructureProcessingException("Failed to set " + fieldName + " for " + object + " with " + value, t);
                }
            }
        }
    }

    /**
     * Accepts an instance or a Class and returns (Method, type) pairs, where type is the parameter
     * type for setters and the return type for getters. Only public methods, inherited ones
     * included, are collected.
     */
    public Utilities.Pair<Object, Class>[] getReflectableAccessors(final Object object, final String name, final boolean set) {
        if (object == null) {
            return new Utilities.Pair[0];
        }
        // For example "com.minolio.tools.jsonxml.common.Path_.+_true"; an instance and its Class
        // share one entry.
        String key = ((object instanceof Class) ? ((Class) object).getName() : object.getClass().getName()) + "_" + name + "_" + set;
        if (_cache.containsKey(key)) {
            return _cache.get(key);
        } else {
            List<Utilities.Pair<Object, Class>> m = new ArrayList<Utilities.Pair<Object, Class>>();
            // The name is spliced into a regular expression, and String.matches needs the whole
            // method name to match, so name "Value" finds setValue but not setValueX.
            String mn = ((set) ? ("set" + name) : ("get" + name + "|is" + name));
            Method[] ms = ((object instanceof Class) ? ((Class) object).getMethods() : object.getClass().getMethods());
            for (Method me : ms) {
                if (me.getName().matches(mn)) {
                    // Setters must take exactly one parameter and getters none; each overload gets
                    // its own entry, in getMethods order.
                    if ((set && me.getParameterTypes().length == 1) ||
                            (!set && me.getParameterTypes().length == 0)) {
                        m.add(new Utilities.Pair<Object, Class>(me,
                                set ? me.getParameterTypes()[0] : me.getReturnType()));
                    }
                }
            }
            // Empty results are cached too, so a repeated miss costs only the map lookup.
            Utilities.Pair<Object, Class>[] result = m.toArray(new Utilities.Pair[m.size()]);
            _cache.put(key, result);
            return result;
        }
    }

    /**
     * Shared by every call on this builder and never evicted.
     */
    protected Map<String, Utilities.Pair<Object, Class>[]> _cache = new HashMap<String, Utilities.Pair<Object, Class>[]>();

    /**
     * Builds the object, then stores the result where the object sat: by first equal element in a
     * list, under the leaf name in a map, or through a setter on any other parent. Nothing is
     * stored when the build returns null or something equal to the input.
     */
    public void reflectiveBuild(final Object parent, final Object object, Path path, final Formats formats, final ObjectsRegistry objectsRegistry) throws StructureProcessingException {
        String key = path.getLeafName();
        Object result = reflectiveBuild(object, path, formats, objectsRegistry);
        if ((parent != null) && (result != null) && (!result.equals(object))) {
            if (parent instanceof List) {
                List v = (List) parent;
                int index = v.indexOf(object);
                v.set(index, result);
            } else if (parent instanceof Map) {
                Map v = (Map) parent;
                v.put(key, result);
            } else {
                setReflectable(parent, key, result);
            }
        }
    }

    public Object reflectiveBuild(final Object object, final Path path, final Formats formats, final ObjectsRegistry objectsRegistry) {
        if ((object == null) || (path == null)) {
            return object;
        }
        // The nested build adds and removes path keys, so it works on a copy and the caller's path
        // stays as it was.
        Path pathCopy = new Path(null);
        pathCopy.copyPath(path);
        String key = pathCopy.getLeafName();
        // Objects at unmapped leaf names are returned unchanged.
        if (_mappedClasses.containsKey(key)) {
            Object v = null;
            try {
                v = reflectiveBuild(object, _mappedClasses.get(key), pathCopy, formats, objectsRegistry);
            } catch (Throwable t) {
                t.printStackTrace(System.out);
            }
            // A failed or null build falls back to the original object; failures are only printed.
            return (v != null ? v : object);
        }
        return object;
    }

    /**
     * Maps aimed at a non-array, non-list class become objects; otherwise the value is converted
     * to a number, wrapped into an array or a list, or returned as it is.
     */
    public Object reflectiveBuild(Object object, Class clazz, final Path path, final Formats formats, final ObjectsRegistry objectsRegistry) throws StructureProcessingException {
        if ((clazz != null) && (object != null) && (object instanceof Map)) {
            if ((!clazz.isArray()) && (!List.class.isAssignableFrom(clazz))) {
                Map itemsBase = (Map) object;
                // A wrapped map always comes back as a Map, whatever clazz asked for.
                if (isWrappedMap(itemsBase)) {
                    return unwrapMap(itemsBase, path, formats, objectsRegistry);
                }
                Object result = null;
                try {
                    // newInstance fails for interfaces, abstract classes and classes without an
                    // accessible no-argument constructor; the fallback then picks a concrete
                    // class.
                    result = clazz.newInstance();
                } catch (Throwable t) {
                    if (clazz.equals(List.class)) {
                        clazz = ArrayList.class;
                    } else if (clazz.equals(Map.class)) {
                        clazz = LinkedHashMap.class;
                    } else {
                        // There is no break, and clazz narrows at each match, so the last
                        // registered class assignable to the current pick wins.
                        for (Class c : _classes) {
                            if (clazz.isAssignableFrom(c)) {
                                clazz = c;
                            }
                        }
                    }
                    // Subclasses may swap the class here; null leaves result null, so nothing is
                    // built.
                    clazz = getReflectiveBuildClassFor(object, clazz, path, formats, objectsRegistry);
                    if (clazz != null) {
                        result = getObjectInstance(object, clazz, path, itemsBase, formats, objectsRegistry);
                    }
                }
                if (result == null) {
                    return result;
                }
                // Property keys already set; with overloaded setters for one key, only the first
                // that succeeds is applied.
                Set<String> done = new HashSet<String>();
                for (Utilities.Pair<Object, Class> rm : getReflectableAccessors(clazz, ".+", true)) {
                    Object w = rm.getA();
                    String k = accessor2Key(w);
                    if (done.contains(k)) {
                        continue;
                    }
                    try {
                        // The key is on the path while its value is built, so nested objects
                        // register under their own path; finally removes it even when an exception
                        // escapes.
                        path.add(k);
                        Class paramType = rm.getB();
                        Object value = getValue(result, path, k, itemsBase);
                        // Records whether the source had the key. A value that conversion turned
                        // into null is not set, while an absent key calls the setter with null.
                        boolean valueToBuild = (value != null);
                        // Enum constants are matched by exact name; an unknown name throws from
                        // Enum.valueOf and leaves this method.
                        if (paramType.isEnum() && (value instanceof String)) {
                            value = string2EnumValue(paramType, (String) value);
                        } else if ((value != null) && (!paramType.isAssignableFrom(value.getClass()))) {
                            value = reflectiveBuild(value, paramType, path, formats, objectsRegistry);
                        } else if ((value instanceof Map) && (((Map) value).size() == 1) && (((Map) value).containsKey(REFLECTION_COMPLEX_MAP_KEY))) {
                            value = reflectiveBuild(value, paramType, path, formats, objectsRegistry);
                        }
                        value = reflectiveAdjust(result, value, paramType, path, formats, objectsRegistry);
                        if ((valueToBuild && (value != null)) || (!valueToBuild)) {
                            if (w instanceof Method) {
                                // Setters run for null, assignable values, or numeric and Boolean
                                // values bound for primitives, which reflection unboxes; a failing
                                // invoke is ignored and leaves the key unmarked, so another
                                // overload can try.
                                if ((value == null) || paramType.isAssignableFrom(value.getClass()) ||
                                        (paramType.isPrimitive() && (Utilities.isNumericClass(value.getClass()) || value instanceof Boolean))) {
                                    try {
                                        ((Method) w).invoke(result, value);
                                        done.add(k);
                                    } catch (Throwable t) {
                                    }
                                }
                            } else if (w instanceof Field) {
                                try {
                                    ((Field) w).set(result, value);
                                    done.add(k);
                                } catch (Throwable t) {
                                    throw new StructureProcessingException("Failed to set field " + ((Field) w).getName() +
                                            " for " + object + " with " + value +
                                            " (" + (value != null ? value.getClass().getSimpleName() : "null") + ")", t);
                                }
                            }
                        }
                    } finally {
                        path.remove();
                    }
                }
                // Registered after all properties, so nested objects register first.
                objectsRegistry.registerProcessedObject(path.toString(), result);
                return result;
            }
            // A Map aimed at an array or List type is returned unchanged.
            return object;
        }
        if (Utilities.isNumericClass(clazz)) {
            // A null from asNumber falls through to the array and list handling below.
            Object result = formats.asNumber(object, clazz);
            if (result != null) {
                return result;
            }
        }
        if (clazz.isArray()) {
            // For enum arrays, string items are turned into constants first, e.g. ["A","B"] for
            // Color[] gives {Color.A, Color.B}.
            if (clazz.getComponentType().isEnum()) {
                if (object instanceof String) {
                    object = string2EnumValue(clazz.getComponentType(), (String) object);
                } else if (object instanceof Iterable) {
                    List v = new ArrayList();
                    for (Object o : (Iterable) object) {
                        if (o instanceof String) {
                            o = string2EnumValue(clazz.getComponentType(), (String) o);
                        }
                        v.add(o);
                    }
                    object = v.toArray((Object[]) Array.newInstance(clazz.getComponentType(), v.size()));
                }
            }
            // A single scalar is adjusted to the component type and wrapped into a one-element
            // array; lists stay as they are for reflectiveAdjust.
            if ((!object.getClass().isArray()) && (!(object instanceof List))) {
                Object[] v = (Object[]) Array.newInstance(clazz.getComponentType(), 1);
                object = reflectiveAdjust(null, object, clazz.getComponentType(), path, formats, objectsRegistry);
                v[0] = object;
                object = v;
            }
            return object;
        } else if (List.class.isAssignableFrom(clazz)) {
            // Any other value is wrapped into an immutable one-element list.
            return Collections.singletonList(object);
        }
        return object;
    }

    /**
     * Reshapes a value to its declared type: a List becomes an array of the component type, with
     * numeric items converted through Formats, and an array becomes a List for List targets; other
     * values pass through.
     */
    public Object reflectiveAdjust(final Object parent, Object object, final Class clazz, final Path path, final Formats formats, final ObjectsRegistry objectsRegistry) throws StructureProcessingException {
        if (clazz.isArray() && (object instanceof List)) {
            // Array.set unwraps items into a primitive array, such as int[], as well
            Object array = Array.newInstance(clazz.getComponentType(), ((List) object).size());
            for (int i = 0; i < Array.getLength(array); i++) {
                Object item = ((List) object).get(i);
                Array.set(array, i, Utilities.isNumericClass(clazz.getComponentType()) ? formats.asNumber(item, clazz.getComponentType()) : item);
            }
            object = array;
        }
        if (List.class.isAssignableFrom(clazz)) {
            if ((object != null) && (object.getClass().isArray())) {
                // Arrays.asList gives a fixed-size list backed by the array.
                object = Arrays.asList((Object[]) object);
            }
        }
        return object;
    }

    public Object string2EnumValue(final Class enumClass, final String enumValue) {
        // The match is exact and case-sensitive; an unknown name throws IllegalArgumentException.
        return (Enum.valueOf(enumClass, enumValue));
    }

    public static boolean isWrappedMap(final Map itemsBase) {
        // A map counts as wrapped whenever it has the key, whatever other keys it holds.
        return ((itemsBase != null) && itemsBase.containsKey(REFLECTION_COMPLEX_MAP_KEY));
    }

    public static Map wrapMap(Map itemsBase) {
        // Maps whose keys are all Strings, empty maps included, are returned as they are.
        Collection c = itemsBase.keySet();
        boolean stringed = true;
        for (Object k : c) {
            if (!(k instanceof String)) {
                stringed = false;
                break;
            }
        }
        if ((!stringed)) {
            // For example {1:"a"} becomes {REFLECTION_COMPLEX_MAP_KEY: [pair(1,"a")]}, and the
            // pair exposes A, B, AType and BType when written out.
            Map result = new LinkedHashMap();
            List<ReflectiveBuilder.PairForReflection<Object, Object>> v = new ArrayList<ReflectiveBuilder.PairForReflection<Object, Object>>();
            for (Object o : itemsBase.entrySet()) {
                v.add(new PairForReflection(((Map.Entry) o).getKey(), ((Map.Entry) o).getValue()));
            }
            result.put(REFLECTION_COMPLEX_MAP_KEY, v);
            itemsBase = result;
        }
        return itemsBase;
    }

    /**
     * For each entry, AType and BType are taken as back-references or loaded through
     * loadAllowedClass; A and B are then built against those classes, and every piece is
     * registered by path. Any failure prints the error and returns the wrapped map unchanged.
     */
    public Map unwrapMap(final Map itemsBase, final Path path, final Formats formats, final ObjectsRegistry objectsRegistry) {
        if (ReflectiveBuilder.isWrappedMap(itemsBase)) {
            Path pws = Path.createFor(path, null, null);
            List rc = null;
            Object vtmp = itemsBase.get(REFLECTION_COMPLEX_MAP_KEY);
            // The entries come as a list, or as a one-entry map whose single value is taken as the
            // only entry; anything else is returned as it is.
            if (vtmp instanceof List) {
                rc = (List) vtmp;
            } else if ((vtmp instanceof Map) && (((Map) vtmp).size() == 1)) {
                rc = new ArrayList();
                rc.add(((Map) vtmp).values().iterator().next());
            } else {
                return itemsBase;
            }
            Map result = new LinkedHashMap();
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            Path rcPath = Path.createFor(path, ReflectiveBuilder.REFLECTION_COMPLEX_MAP_KEY, null);
            Path p = null;
            int i = 0;
            try {
                for (Object oo : rc) {
                    // The same index is set on both paths, so entry i registers its parts under
                    // index i.
                    rcPath.setIndex("" + i, true);
                    pws.setIndex("" + i, true);
                    Map itemsBaseItem = (Map) oo;
                    p = Path.createFor(rcPath, "AType", null);
                    Class classOfA = (objectsRegistry.isReference(p.toString(), itemsBaseItem.get(p.getLeafName()))) ?
                            ((Class) objectsRegistry.resolveReference(p.toString(), itemsBaseItem.get("AType"))) :
                            loadAllowedClass(cl, (String) itemsBaseItem.get(p.getLeafName()));
                    objectsRegistry.registerProcessedObject(p.toString(), classOfA);
                    p = Path.createFor(rcPath, "BType", null);
                    Class classOfB = (objectsRegistry.isReference(p.toString(), itemsBaseItem.get(p.getLeafName()))) ?
                            ((Class) objectsRegistry.resolveReference(p.toString(), itemsBaseItem.get(p.getLeafName()))) :
                            loadAllowedClass(cl, (String) itemsBaseItem.get(p.getLeafName()));
                    objectsRegistry.registerProcessedObject(p.toString(), classOfB);
                    p = Path.createFor(rcPath, "A", null);
                    Object a = (objectsRegistry.isReference(p.toString(), itemsBaseItem.get(p.getLeafName()))) ?
                            objectsRegistry.resolveReference(p.toString(), itemsBaseItem.get(p.getLeafName())) :
                            reflectiveBuild(itemsBaseItem.get(p.getLeafName()), classOfA, p, formats, objectsRegistry);
                    objectsRegistry.registerProcessedObject(p.toString(), a);
                    p = Path.createFor(rcPath, "B", null);
                    Object b = (objectsRegistry.isReference(p.toString(), itemsBaseItem.get(p.getLeafName()))) ?
                            objectsRegistry.resolveReference(p.toString(), itemsBaseItem.get(p.getLeafName())) :
                            reflectiveBuild(itemsBaseItem.get(p.getLeafName()), classOfB, p, formats, objectsRegistry);
                    objectsRegistry.registerProcessedObject(p.toString(), b);
                    // LinkedHashMap keeps entry order; when a key repeats, the later entry's value
                    // wins.
                    result.put(a, b);
                    i++;
                }
            } catch (Throwable t) {
                t.printStackTrace(System.out);
                return itemsBase;
            }
            // Clears the entry index so the rebuilt map registers under the un-indexed path.
            pws.setIndex(null, true);
            objectsRegistry.registerProcessedObject(pws.toString(), result);
            return result;
        }
        return itemsBase;
    }

    /**
     * Loads a key or value class named in a wrapped map, without initializing it. The data may
     * name only a registered class, String, Boolean, Character, a number class, or a collection or
     * map of java.util; any other name is refused, so the data picks no class to build.
     */
    Class loadAllowedClass(final ClassLoader cl, final String name) throws ClassNotFoundException {
        // Initialization is off, so no static initializer runs while the name is checked.
        Class c = Class.forName(name, false, cl);
        if (_classes.contains(c) || String.class.equals(c) || Boolean.class.equals(c) || Character.class.equals(c)
                || Utilities.isNumericClass(c)
                || (name.startsWith("java.util.") && (Collection.class.isAssignableFrom(c) || Map.class.isAssignableFrom(c)))) {
            return c;
        }
        // Refused names raise the same exception type as unknown ones, so callers handle both
        // alike.
        throw new ClassNotFoundException("Class not registered for reflective building: " + name);
    }

    // Hook for subclasses to pick the concrete class to instantiate; by default the given class is used.
    Class getReflectiveBuildClassFor(final Object object, final Class clazz, Path path, final Formats formats, final ObjectsRegistry objectsRegistry) throws StructureProcessingException {
        return clazz;
    }

    /**
     * Boolean has no no-argument constructor, so it is read from the map entry at the path's leaf
     * name: a Boolean is copied, a string is parsed ("TRUE" gives true, anything else false), and
     * other values give null. Any other class that cannot be created raises
     * StructureProcessingException.
     */
    public Object getObjectInstance(final Object object, final Class clazz, Path path, final Map itemsBase, final Formats formats, final ObjectsRegistry objectsRegistry) throws StructureProcessingException {
        try {
            return clazz.newInstance();
        } catch (Throwable t) {
            if (Boolean.class.equals(clazz)) {
                Object val = itemsBase.get(path.getLeafName());
                try {
                    if (val instanceof Boolean) {
                        return new Boolean(((Boolean) val).booleanValue());
                    } else if (!(val instanceof String)) {
                        return null;
                    }
                    return Boolean.parseBoolean((String) val);
                } catch (Throwable tt) {
                    return null;
                }
            }
            throw new StructureProcessingException("Failed to create instance of object " + clazz + ", " + itemsBase, t);
        }
    }

    /**
     * Tries the key as given, then with a lower-case first letter, then all upper-case, e.g.
     * "UserId", "userId", "USERID"; the string "null" counts as no value.
     */
    public Object getValue(final Object object, final Path path, final String fieldName, final Map itemsBase) {
        Object value = itemsBase.get(fieldName);
        if (value == null) {
            value = itemsBase.get(fieldName.substring(0, 1).toLowerCase() + fieldName.substring(1));
            if (value == null) {
                value = itemsBase.get(fieldName.toUpperCase());
            }
        }
        if ((value != null) && (value.equals("null"))) {
            value = null;
        }
        return value;
    }

    /**
     * The "is" prefix is checked first and cuts two characters, e.g. isActive gives "Active",
     * while get and set cut three; fields keep their name, and other objects give null.
     */
    public static String accessor2Key(final Object m) {
        if (m instanceof Method) {
            String k = ((Method) m).getName();
            if (k.startsWith("is")) {
                return k.substring(2);
            } else if (k.startsWith("get") || k.startsWith("set")) {
                return k.substring(3);
            }
            return k;
        } else if (m instanceof Field) {
            return ((Field) m).getName();
        }
        return null;
    }
}
