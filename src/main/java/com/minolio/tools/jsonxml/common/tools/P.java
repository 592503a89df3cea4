/*
 * Reads and writes values deep inside object graphs by walking a path of steps: a Map step uses
 * the element as a key, a Number step indexes a List or Object[], and a String step calls a
 * zero-argument getter or reads a field found by reflection. get and its typed variants, exists
 * and missing all go through read. set, add and delete call read with the last one or two elements
 * held back, then change the container read reached. methods and fields look up members per class
 * and options and keep them in static maps shared by every call. The nested PP carries its own
 * options and can first expand Path objects and slash- or dot-separated strings into single steps.
 */
package com.minolio.tools.jsonxml.common.tools;

import com.minolio.tools.jsonxml.common.Path;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class P {
    /**
     * Zero is replaced by DEFAULT_OPTIONS in read, set, add and delete, so passing 0 behaves like
     * passing 25.
     */
    public static final int O_UNDEFINED = 0;
    public static final int O_PUBLIC = 1 << 0; // 1
    public static final int O_PROTECTED = 1 << 1; // 2
    /**
     * When neither O_PROTECTED nor O_PRIVATE is set, methods and fields take only public members
     * from getMethods and getFields, inherited ones included.
     */
    public static final int O_PRIVATE = 1 << 2; // 4
    public static final int O_FIELDS = 1 << 3; // 8
    public static final int O_METHODS = 1 << 4; // 16
    public static final int DEFAULT_OPTIONS = O_METHODS | O_FIELDS | O_PUBLIC; // 25

    /**
     * The expansion bits are read only by PP.toParameters; read itself treats each path element as
     * exactly one step.
     */
    public static final int O_PATH_EXPAND = 1 << 9; // 512
    public static final int O_DOT_SEPARATED_STRING_EXPAND = 1 << 10; // 1024
    public static final int O_SLASH_SEPARATED_STRING_EXPAND = 1 << 11; // 2048
    public static final int O_OTHER_EXPAND = 1 << 12; // 4096

    /**
     * This mask is tested with any-bit semantics, so a single expansion flag is enough to turn
     * expansion on.
     */
    public static final int EXPANSIONS = O_PATH_EXPAND | O_DOT_SEPARATED_STRING_EXPAND | O_SLASH_SEPARATED_STRING_EXPAND | O_OTHER_EXPAND;

    /**
     * Example: get(person, 0, "address", "lines", 0) calls getAddress(), then getLines() on its
     * result, then takes item 0 of that List.
     */
    public static Object get(Object object, int options, Object... property) {
        return read(object, options, 0, property);
    }

    /**
     * Only a Boolean or a String can give true; a String is true only when it equals "true"
     * ignoring case, and null or any other type gives false.
     */
    public static Boolean getBool(Object object, int options, Object... property) {
        Object result = read(object, options, 0, property);
        if (result instanceof Boolean) {
            return (Boolean) result;
        } else {
            if (result instanceof String) {
                try {
                    return Boolean.parseBoolean((String) result);
                } catch (Throwable th0) {
                    // do nothing
                }
            }
            return false;
        }
    }

    /**
     * The cast is unchecked, so a result that is not a List throws ClassCastException; getIfList
     * returns null instead.
     */
    public static List getList(Object object, int options, Object... property) {
        return (List) read(object, options, 0, property);
    }

    public static List getIfList(Object object, int options, Object... property) {
        Object o = read(object, options, 0, property);

        if (o instanceof List) {
            return (List) o;
        } else {
            return null;
        }
    }

    /**
     * Same unchecked cast as getList, throwing for a non-Map result; getIfMap returns null
     * instead.
     */
    public static Map getMap(Object object, int options, Object... property) {
        return (Map) read(object, options, 0, property);
    }

    public static Map getIfMap(Object object, int options, Object... property) {
        Object o = read(object, options, 0, property);

        if (o instanceof Map) {
            return (Map) o;
        } else {
            return null;
        }
    }

    /**
     * Returns the toString of whatever the path reaches, so numbers or beans come back as their
     * text form.
     */
    public static String getStr(Object object, int options, Object... property) {
        Object o = read(object, options, 0, property);
        return o != null ? o.toString() : null;
    }

    /**
     * A path that ends on a null value, such as a key mapped to null, counts as missing just like
     * a path that could not be resolved.
     */
    public static boolean exists(Object object, int options, Object... property) {
        return read(object, options, 0, property) != null;
    }

    public static boolean missing(Object object, int options, Object... property) {
        return read(object, options, 0, property) == null;
    }

    /**
     * Walks property from object one element at a time, with ignore dropping that many elements
     * from the end so callers can stop at the container. A Map step uses Map.get unless the
     * element is a String ending in "()"; a String step on anything else tries zero-argument
     * methods, then fields; a non-String step is cast to Number and used as an index. A step that
     * cannot be resolved or that throws prints a message and returns null for the whole path.
     */
    private static Object read(Object object, int options, int ignore, Object... property) {
        Object result = object;

        if (object == null || property == null) {
            return null;
        }

        if (options == O_UNDEFINED) {
            options = DEFAULT_OPTIONS;
        }

        // Example: 3 elements with ignore 2 leave maxIdx at 1, so only the first element is
        // walked; an ignore larger than the length is not applied at all.
        int maxIdx = property.length;

        // ignore some tail of parameters
        if (ignore > 0 && ignore <= maxIdx) {
            maxIdx = maxIdx - ignore;
        }

        Iterator<Object> lstPs = Arrays.stream(property).iterator();
        while (lstPs.hasNext()) {
            Object p = lstPs.next();

            // ignored tail reached
            if (maxIdx <= 0) {
                break;
            } else {
                maxIdx--;
            }

            // Once a step yields null, the remaining elements are consumed without work, so the
            // result stays null.
            if (result == null) {
                continue;
            }

            // A trailing "()" forces method lookup even on a Map, e.g. "size()" on a HashMap calls
            // size() instead of looking up that key.
            boolean explicitMethod = p instanceof String && ((String) p).endsWith(("()"));


            // it's map
            if (result instanceof Map && !explicitMethod) {
                result = ((Map) result).get(p);
                // it's normal object
            } else {
                if (p instanceof String) {
                    boolean resolved = false;
                    // Methods are fetched with the same options, so protected or private getters
                    // are found only when those bits are set.
                    Collection<Method> ms = methods(result.getClass(), options, null);
                    if (ms != null) {
                        String mn = (String) p;
                        if (mn.endsWith("()")) {
                            mn = mn.substring(0, mn.length() - 2);
                        } else {
                            // "name" is looked up as getName(), and a method called exactly
                            // "name" is accepted too. An empty name throws
                            // StringIndexOutOfBoundsException here.
                            mn = "get" + mn.substring(0, 1).toUpperCase() + mn.substring(1);
                        }
                        for (Method m : ms) {
                            if (m.getName().equals(mn) || m.getName().equals(p)) {
                                // Only zero-argument methods are invoked; a same-named method with
                                // parameters is passed over and the loop keeps looking.
                                if (m.getParameterTypes() == null || m.getParameterTypes().length == 0) {
                                    try {
                                        result = m.invoke(result);
                                        resolved = true;
                                        break;
                                    } catch (Throwable th) {
                                        System.out.println("Failed to call " + mn + ": " + th);
                                        return null;
                                    }
                                }
                            }
                        }
                    }

                    // Fields are searched only when no method matched, so a getter wins over a
                    // field of the same name.
                    if (!resolved) {
                        // search for fields
                        Collection<Field> fs = fields(result.getClass(), options, null);
                        if (fs != null) {
                            for (Field f : fs) {
                                if (f.getName().equals(p)) {
                                    try {
                                        result = f.get(result);
                                        resolved = true;
                                        break;
                                    } catch (Throwable th) {
                                        System.out.println("Failed to get field " + p + ": " + th);
                                        return null;
                                    }
                                }
                            }
                        }
                    }

                    // A String that matches neither a method nor a field ends the walk with null.
                    if (!resolved) {
                        return null;
                    }

                } else {
                    // A non-String step has to be a Number; anything else fails the cast and lands
                    // in the catch, as does an out-of-range index, giving null instead of an
                    // exception.
                    int i = 0;
                    try {
                        i = ((Number) p).intValue();
                        if (result instanceof List) {
                            result = ((List) result).get(i);
                        } else {
                            // Arrays are cast to Object[], so a primitive array such as int[]
                            // fails the cast here and the path yields null.
                            if (result.getClass().getComponentType() != null) {
                                result = ((Object[]) result)[i];
                            }
                        }
                    } catch (Throwable th) {
                        System.out.println("Failed to get list/array item " + p + ": " + th);
                        return null;
                    }
                }
            }
        }


        return result;
    }

    /**
     * Needs at least a key and a value: the elements before the last two are walked with read, the
     * second to last names the slot and the last is the value. Example: set(bean, 0, "items", 2,
     * "x") reads bean.items and stores "x" at index 2.
     */
    public static boolean set(Object object, int options, Object... property) {
        if (object == null || property == null) {
            return false;
        }

        int pCount = property.length;

        if (pCount < 2) {
            return false;
        }

        if (options == O_UNDEFINED) {
            options = DEFAULT_OPTIONS;
        }

        // find last object, do not read last parameter as it's set value
        object = read(object, options, 2, property);

        if (object == null) {
            return false;
        }

        Object lastP = property[pCount - 2];
        Object value = property[pCount - 1];

        // The key is put without checking, so a missing key is created and an existing one is
        // overwritten.
        if (object instanceof Map) {
            ((Map) object).put(lastP, value);
            return true;
        } else {
            if (object instanceof List) {
                List l = (List) object;
                int idx = ((Number) lastP).intValue();

                // An index equal to size appends, e.g. size 3 with index 3 adds a fourth item; any
                // other index replaces in place, and List.set throws to the caller for an index
                // out of range.
                if (idx == l.size()) {
                    l.add(value);
                    return true;
                } else {
                    l.set(idx, value);
                    return true;
                }
            } else if (object.getClass().isArray()) {
                Object[] array = ((Object[]) object);
                int idx = ((Number) lastP).intValue();
                array[idx] = value;
                return true;
            } else {
                // set value somehow
                Collection<Method> ms = methods(object.getClass(), options, null);
                if (ms != null) {
                    // The key becomes a setter name, e.g. "name" gives setName, and a one-argument
                    // method of that name is invoked with the value.
                    String mn = "" + lastP;
                    mn = "set" + mn.substring(0, 1).toUpperCase() + mn.substring(1);
                    for (Method m : ms) {
                        if (m.getName().equals(mn)) {
                            // A setter that throws is ignored and the search goes on, ending in
                            // the field lookup below.
                            if (m.getParameterTypes() == null || m.getParameterTypes().length == 1) {
                                try {
                                    m.invoke(object, value);
                                    return true;
                                } catch (Throwable th) {
                                    // do nothing here
                                }
                            }
                        }
                    }
                }

                // value is not set - set it through field
                Collection<Field> fs = fields(object.getClass(), options, null);
                // A field is written directly when no setter took the value; a failing write
                // prints a message and returns false.
                if (fs != null) {
                    for (Field f : fs) {
                        if (f.getName().equals(lastP)) {
                            try {
                                f.set(object, value);
                                return true;
                            } catch (Throwable th) {
                                System.out.println("Failed to get field " + lastP + ": " + th);
                                return false;
                            }
                        }
                    }
                }
            }
            // value is not set and no field found
            return false;
        }
    }

    /**
     * Walks all but the last element and adds the last one to the Collection reached; a Map or
     * bean at that point gives false. Example: add(obj, 0, "tags", "new") adds "new" to obj's
     * tags.
     */
    public static boolean add(Object object, int options, Object... property) {
        if (object == null || property == null) {
            return false;
        }

        int pCount = property.length;

        if (pCount < 1) {
            return false;
        }

        if (options == O_UNDEFINED) {
            options = DEFAULT_OPTIONS;
        }

        // find last object, do not read last parameter as it's the value to add
        object = read(object, options, 1, property);

        if (object == null) {
            return false;
        }

        Object value = property[pCount - 1];

        if (object instanceof Collection) {
            Collection c = (Collection) object;
            c.add(value);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Walks all but the last element; the last one is a Map key, a List index or an element to
     * remove, and the result tells whether anything was removed.
     */
    public static boolean delete(Object object, int options, Object... property) {
        if (object == null || property == null) {
            return false;
        }

        int pCount = property.length;

        if (pCount < 1) {
            return false;
        }

        if (options == O_UNDEFINED) {
            options = DEFAULT_OPTIONS;
        }

        // find last object, do not read last parameter as it's the item to delete
        object = read(object, options, 1, property);

        if (object == null || !(object instanceof Collection || object instanceof Map)) {
            return false;
        }

        Object idx = property[pCount - 1];

        // For a Map only an existing key counts, so deleting an absent key returns false.
        if (object instanceof Map && ((Map) object).containsKey(idx)) {
            ((Map) object).remove(idx);
            return true;
        } else if (object instanceof List && idx instanceof Number) {
            if (((Number) idx).intValue() < ((List) object).size() && ((Number) idx).intValue() >= 0) {
                ((List) object).remove(((Number) idx).intValue());
                return true;
            }
            return false;
        } else if (object instanceof Set && ((Set) object).contains(idx)) {
            ((Set) object).remove(idx);
            return true;
        } else if (object instanceof Collection && ((Collection) object).contains(idx)) {
            ((Collection) object).remove(idx);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Keyed by class name plus "_" plus the full options value, e.g. "java.util.HashMap_25".
     * Entries are added but never removed, and every caller shares these maps.
     */
    private static Map<String, List<Method>> _cacheMethods = new HashMap<>();
    private static Map<String, List<Field>> _cacheFields = new HashMap<>();

    /**
     * Returns the methods read and set may call on clazz under options. Without O_PROTECTED or
     * O_PRIVATE it uses getMethods. Otherwise it walks getDeclaredMethods, keeps the first method
     * of each name that passes the visibility test, and then adds superclass methods. cache is the
     * name map being filled, and callers in this class pass null so a fresh one is made. A cache
     * hit returns a new ArrayList copied from the stored list.
     */
    @SuppressWarnings("unchecked")
    protected static Collection<Method> methods(Class clazz, int options, Map<String, Method> cache) {
        // check it is in cache
        Collection<Method> result = null;

        if (cache == null) {
            cache = new LinkedHashMap<>();
        }

        if (_cacheMethods.containsKey(clazz.getName() + "_" + options)) {
            result = new ArrayList<>();
            result.addAll(_cacheMethods.get(clazz.getName() + "_" + options));
        } else {
            if ((options & (O_PROTECTED | O_PRIVATE)) == O_UNDEFINED) {
                // simple try to resolve methods for object
                result = new ArrayList<>();
                result.addAll(Arrays.asList(clazz.getMethods()));
            } else {
                boolean includeProtected = (options & O_PROTECTED) != 0;
                boolean includePrivate = (options & O_PRIVATE) != 0;

                // iterate
                Method[] ms = clazz.getDeclaredMethods();
                for (Method m : ms) {
                    // Only the first declared method of each name is kept, so later overloads with
                    // that name are not reachable through lookups in this branch.
                    if (!cache.containsKey(m.getName())) {
                        // Private methods, and protected or package-private ones (modifiers
                        // exactly zero), are made accessible so invoke works from this class;
                        // public methods are kept without that.
                        if ((m.getModifiers() & Modifier.PRIVATE) != 0 && includePrivate) {
                            m.setAccessible(true);
                            cache.put(m.getName(), m);
                        } else if (((m.getModifiers() & Modifier.PROTECTED) != 0 || m.getModifiers() == 0) && includeProtected) {
                            m.setAccessible(true);
                            cache.put(m.getName(), m);
                        } else if ((m.getModifiers() & Modifier.PUBLIC) != 0) {
                            cache.put(m.getName(), m);
                        }
                    }
                }

                // Superclass methods are added to this name map behind the class's own, stopping
                // before Object. The superclass is looked up with a map of its own, so its cache
                // entry holds only its methods.
                if (!Object.class.equals(clazz.getSuperclass())) {
                    for (Method m : methods(clazz.getSuperclass(), options, null)) {
                        cache.putIfAbsent(m.getName(), m);
                    }
                }
            }

            if (result == null) {
                // The declared branch leaves result as a live view of the map values. The cache
                // below gets a separate copy.
                result = cache.values();
            }

            // This stored copy is what later calls receive, each time as a new list.
            List<Method> lst = new ArrayList<>(result.size());
            lst.addAll(result);

            _cacheMethods.put(clazz.getName() + "_" + options, lst);
        }

        return result;
    }

    /**
     * Works like methods, for fields: getFields when neither O_PROTECTED nor O_PRIVATE is set,
     * otherwise declared fields filtered by visibility plus superclass fields. The first field of
     * each name is kept, and results are stored in _cacheFields under the same key scheme.
     */
    @SuppressWarnings("unchecked")
    protected static Collection<Field> fields(Class clazz, int options, Map<String, Field> cache) {
        // check it is in cache
        Collection<Field> result = null;

        if (cache == null) {
            cache = new LinkedHashMap<>();
        }

        if (_cacheFields.containsKey(clazz.getName() + "_" + options)) {
            result = new ArrayList<>();
            result.addAll(_cacheFields.get(clazz.getName() + "_" + options));
        } else {
            if ((options & (O_PROTECTED | O_PRIVATE)) == 0) {
                // simple try to resolve fields for object
                result = new ArrayList<>();
                result.addAll(Arrays.asList(clazz.getFields()));

            } else {
                boolean includeProtected = (options & O_PROTECTED) != 0;
                boolean includePrivate = (options & O_PRIVATE) != 0;

                // iterate
                Field[] ms = clazz.getDeclaredFields();
                for (Field m : ms) {
                    if (!cache.containsKey(m.getName())) {
                        if ((m.getModifiers() & Modifier.PRIVATE) != 0 && includePrivate) {
                            m.setAccessible(true);
                            cache.put(m.getName(), m);
                        } else if (((m.getModifiers() & Modifier.PROTECTED) != 0 || m.getModifiers() == 0) && includeProtected) {
                            m.setAccessible(true);
                            cache.put(m.getName(), m);
                        } else if ((m.getModifiers() & Modifier.PUBLIC) != 0) {
                            cache.put(m.getName(), m);
                        }
                    }
                }

                // A subclass field shadows a superclass field of the same name, because
                // putIfAbsent keeps the entry already present.
                if (!Object.class.equals(clazz.getSuperclass())) {
                    for (Field f : fields(clazz.getSuperclass(), options, null)) {
                        cache.putIfAbsent(f.getName(), f);
                    }
                }
            }

            if (result == null) {
                result = cache.values();
            }

            List<Field> lst = new ArrayList<>(result.size());
            lst.addAll(result);

            _cacheFields.put(clazz.getName() + "_" + options, lst);
        }

        return result;
    }

    /**
     * Holds an options value and forwards to P's static methods, first passing the path through
     * toParameters so the expansion flags take effect.
     */
    public static class PP {

        /**
         * Starts at DEFAULT_OPTIONS (25). PP(int) replaces it, and 0 turns all expansions off
         * while P picks its defaults later.
         */
        int _options = DEFAULT_OPTIONS;

        public PP() {
        }

        public PP(int options) {
            _options = options;
        }

        /**
         * Adds bits with OR; e.g. from 25, setOptions(O_PATH_EXPAND) gives 537.
         */
        public void setOptions(int options) {
            _options = _options | options;
        }

        /**
         * Clears the bits only when all of them are set: from 25, unsetOptions(8) gives 17, but
         * unsetOptions(8 | 2) changes nothing because 2 is not set.
         */
        public void unsetOptions(int options) {
            if (hasOptions(options, false)) {
                _options = _options ^ (_options & options);
            }
        }

        /**
         * With any true it asks whether at least one bit is set, with false whether all are;
         * options 0 always gives false.
         */
        public boolean hasOptions(int options, boolean any) {
            if (options == O_UNDEFINED) {
                return false;
            } else {
                return any ? (_options & options) != 0 : (_options & options) == options;
            }
        }

        public Object get(Object object, Object... property) {
            return P.get(object, _options, toParameters(property));
        }

        public Boolean getBool(Object object, Object... property) {
            return P.getBool(object, _options, toParameters(property));
        }

        public List getList(Object object, Object... property) {
            return P.getList(object, _options, toParameters(property));
        }

        public List getIfList(Object object, Object... property) {
            return P.getIfList(object, _options, toParameters(property));
        }

        public Map getMap(Object object, Object... property) {
            return P.getMap(object, _options, toParameters(property));
        }

        public Map getIfMap(Object object, Object... property) {
            return P.getIfMap(object, _options, toParameters(property));
        }

        public String getStr(Object object, Object... property) {
            return P.getStr(object, _options, toParameters(property));
        }

        /**
         * Passes the path as given, without toParameters, so Path objects and separated strings
         * are looked up as single steps here and in missing.
         */
        public boolean exists(Object object, Object... property) {
            return P.exists(object, _options, property);
        }

        public boolean missing(Object object, Object... property) {
            return P.missing(object, _options, property);
        }

        /**
         * lastIsValue keeps the value from being expanded, so a String value containing "/" or "."
         * is stored whole, while the key before it can still be split.
         */
        public boolean set(Object object, Object... property) {
            return P.set(object, _options, toParameters(property, true));
        }

        public boolean add(Object object, Object... property) {
            return P.add(object, _options, toParameters(property, true));
        }

        /**
         * Uses plain toParameters, so the item to delete goes through expansion like every other
         * element.
         */
        public boolean delete(Object object, Object... property) {
            return P.delete(object, _options, toParameters(property));
        }

        public Object[] toParameters(Object[] properties) {
            return toParameters(properties, false);
        }

        /**
         * Builds a flat parameter array in which each element is copied or, when an enabled
         * expansion applies, replaced by its parts. The checks run in the order Path, slash, dot,
         * custom, and the first that applies wins. With both string flags set, "a.b/c" is split
         * only on "/", into "a.b" and "c".
         */
        public Object[] toParameters(Object[] properties, boolean lastIsValue) {
            if (properties == null) {
                return properties;
            }

            List result = new ArrayList();
            // With no value, SKIP_IDX equals the length, so no element is exempt from expansion.
            final int SKIP_IDX = lastIsValue ? properties.length - 1 : properties.length;
            final boolean CAN_EXPAND = hasOptions(EXPANSIONS, true);

            for (int i = 0; i < properties.length; i++) {
                Object o = properties[i];
                if (CAN_EXPAND && i != SKIP_IDX) {
                    if (hasOptions(O_PATH_EXPAND, false) && (o instanceof Path)) {
                        // expand Path object
                        List lst = P.getList(o, _options | O_PROTECTED, "_path");
                        // The tokens "[", "]" and "/" are dropped, and the token after "[" is
                        // added as an Integer when it parses. For example, a, [, 0, ], /, b gives
                        // "a", 0, "b". A token that does not parse is added as text.
                        boolean inIndex = false;
                        for (Object oo : lst) {
                            if (!"[".equals(oo) && !"]".equals(oo) && !"/".equals(oo)) {
                                int ooi;
                                if (inIndex) {
                                    try {
                                        ooi = Integer.parseInt((String) oo);
                                        result.add(ooi);
                                        inIndex = false;
                                    } catch (Throwable th) {
                                        result.add(oo);
                                    }
                                } else {
                                    result.add(oo);
                                }
                            } else {
                                inIndex = "[".equals(oo);
                            }
                        }
                    } else if (hasOptions(O_SLASH_SEPARATED_STRING_EXPAND, false) && o instanceof String && ((String) o).contains("/")) {
                        // Empty segments are dropped, so "/a//b" gives "a" and "b". A segment like
                        // "b[2]" becomes "b" and 2, and one whose brackets do not hold an integer
                        // is kept whole.
                        String[] oos = ((String) o).split("/");
                        int ooi;

                        for (String s : oos) {
                            if (s.length() > 0) {
                                if (s.contains("[")) {
                                    try {
                                        ooi = Integer.parseInt(s.substring(s.indexOf("[") + 1, s.lastIndexOf("]")));
                                        result.add(s.substring(0, s.indexOf("[")));
                                        result.add(ooi);
                                    } catch (Throwable th) {
                                        result.add(s);
                                    }
                                } else {
                                    result.add(s);
                                }
                            }
                        }
                    } else if (hasOptions(O_DOT_SEPARATED_STRING_EXPAND, false) && o instanceof String && ((String) o).contains(".")) {
                        // Same handling as the slash form with "." as separator, e.g. "x.y[1]"
                        // gives "x", "y", 1.
                        String[] oos = ((String) o).split("\\.");
                        int ooi;

                        for (String s : oos) {
                            if (s.length() > 0) {
                                if (s.contains("[")) {
                                    try {
                                        ooi = Integer.parseInt(s.substring(s.indexOf("[") + 1, s.lastIndexOf("]")));
                                        result.add(s.substring(0, s.indexOf("[")));
                                        result.add(ooi);
                                    } catch (Throwable th) {
                                        result.add(s);
                                    }
                                } else {
                                    result.add(s);
                                }
                            }
                        }
                    } else if (hasOptions(O_OTHER_EXPAND, false) && customExpand(o, result)) {
                        // special expand, custom can correct flag here and designate expanded if more complex
                    } else {
                        result.add(o);
                        continue;
                    }
                } else {
                    result.add(o);
                    continue;
                }
            }
            return result.toArray();
        }

        /**
         * Returns false here, so O_OTHER_EXPAND on its own adds elements unchanged. A subclass can
         * override it to append its own parts to target and return true, in which case the element
         * itself is not added.
         */
        public boolean customExpand(Object object, List target) {
            return false;
        }
    }
}
