/*
 * Static helpers for a JSON/XML tool: English singular/plural conversion of keys, checks for
 * numeric and scalar types, opening a resource or file as a reader, turning a string into a URL,
 * and a reflective walk that estimates the memory footprint of an object graph. estimateObjectSize
 * recurses through array elements and instance fields found by getFields. It records each visited
 * object in a SizeInfo, so shared or cyclic references are walked only once. SizeInfo accumulates
 * counters and per-class tallies, and its toString renders the report. Callers pass null to start
 * a fresh SizeInfo, or pass an existing one to sum across several roots.
 */
package com.minolio.tools.jsonxml.common;

import com.minolio.tools.jsonxml.common.tools.NonResizableListForArray;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Utilities {


    /**
     * Simple pair class
     * @param <A> a type of the a
     * @param <B> a type of the b
     */
    public static class Pair<A,B> {
        private A a;
        private B b;

        public Pair(A a, B b) {
            setA(a);
            setB(b);
        }

        public A getA() {
            return a;
        }

        public void setA(A a) {
            this.a = a;
        }

        public B getB() {
            return b;
        }

        public void setB(B b) {
            this.b = b;
        }
    }





    /**
     * Turns a singular key into a plural: a word already ending in a single "s" is returned
     * unchanged ("items"), "ss" gets "es" ("class" becomes "classes"), a trailing "y" becomes
     * "ies" ("city" becomes "cities"), and anything else gets "s" ("item" becomes "items").
     */
    public static String single2multiple(String key) {
        if (key.endsWith("s") && ! key.endsWith("ss")) return key;
        if (key.endsWith("ss")) {
            return key + "es";
        }
        if (key.endsWith("y")) {
            return key.substring(0, key.length()-1) + "ies";
        }
        return key + "s";
    }

    /**
     * Reverses single2multiple by suffix, checked in this order: "ies" becomes "y" ("cities" to
     * "city"), "ses" drops "es" ("classes" to "class"), "ss" is kept, and a lone "s" is dropped
     * ("items" to "item"); the order matters because "ies", "ses" and "ss" words also end in "s".
     */
    public static String multiple2single(String key) {
        if (key.endsWith("ies")) {
            return key.substring(0, key.length()-3) + 'y' ;
        }
        if (key.endsWith("ses")) {
            return key.substring(0, key.length()-2) ;
        }
        if (key.endsWith("ss")) {
            return key;
        }
        if (key.endsWith("s")) {
            return key.substring(0, key.length()-1);
        }
        return key;
    }





    /**
     * Matches boxed and primitive forms of the six Java numeric types, plus Number and BigDecimal,
     * by exact class equality, so other Number subclasses such as BigInteger return false.
     */
    public static boolean isNumericClass(Class c) {
        return
                c.equals(Byte.class)    ||
                        c.equals(byte.class)    ||
                        c.equals(Short.class)   ||
                        c.equals(short.class)   ||
                        c.equals(Integer.class) ||
                        c.equals(int.class)     ||
                        c.equals(Long.class)    ||
                        c.equals(long.class)    ||
                        c.equals(Float.class)   ||
                        c.equals(float.class)   ||
                        c.equals(Double.class)  ||
                        c.equals(double.class)  ||
                        c.equals(Number.class)  ||
                        c.equals(BigDecimal.class)
                ;
    }


    /**
     * Check if object is scalar or string.
     */
    public static boolean isScalarOrString(Object object) {
        // A null value counts as scalar, so callers treat a missing value as a leaf rather than
        // descending into it.
        if (object == null) return true;
        Class c = object.getClass();
        if (c.isPrimitive() || c.isEnum()) {
            return true;
        }

        if (object instanceof Boolean) {
            return true;
        }

        if (object instanceof Character) {
            return true;
        }

        if (object instanceof String) {
            return true;
        }

        if (object instanceof Date) {
            return true;
        }

        // Numbers qualify only through the exact-class list in isNumericClass.
        if (isNumericClass(object.getClass())) return true;
        return false;
    }


    /**
     * Get content of resource identified by string, scanning classpath.
     * Falls back to a file under ./src/test/java if the resource is not found.
     */
    public static Reader getReaderForResource(String resource) throws IOException {
        // getResourceAsStream returns null for a missing resource, and InputStreamReader rejects a
        // null stream with NullPointerException, which is what sends control to the file fallback;
        // a null context class loader also ends up there.
        try {
            return new InputStreamReader(Thread.currentThread().
                    getContextClassLoader().getResourceAsStream(resource),
                    "UTF-8");
        } catch (NullPointerException npex) {
            // The fallback path is relative to the working directory and is read with the platform
            // default charset rather than UTF-8; a missing file surfaces as FileNotFoundException.
            return new FileReader(
                    new File( new File("./src/test/java"), resource));
        }
    }

    /**
     * Estimate object size. Used reflection
     */
    public static SizeInfo estimateObjectSize(Object o, SizeInfo si){

        // The same SizeInfo is threaded through every recursive call, so counters accumulate
        // across the whole graph.
        if (si == null) si = new SizeInfo();
        // Identity-based visit check: an object reached again through another reference or a cycle
        // is neither counted nor walked a second time.
        if (o == null || si.isProcessed(o))  return si;

        Class type = o.getClass();
        if (type.equals(String.class)) {
            si.strings += 1;
            if (o != null) {
                if (! si.isProcessed(o)) {
                    si.setProcessed(o);
                    si.uniqueStrings += 1;
                    // Rough estimate of two bytes per char plus two, e.g. "abc" adds 3*2+2 = 8.
                    si.bytes += ((String) o).length() * 2 + 2;
                } else {
                    si.setProcessed(o);
                }
            }
            return si;
        }


        if (type.isPrimitive()) {
            throw new RuntimeException("Got primitive type for field via reflection. Never got it in tests before!");
        }




        // Leaf values end the walk here; types with no case below, such as enums, BigDecimal or
        // Number, add no bytes but still count as scalars and objects.
        if (isScalarOrString(o)) {

            if (o instanceof Byte) {
                si.bytes += 1;
            } else if (o instanceof Short) {
                si.bytes += 2;
            } else if (o instanceof Integer) {
                si.bytes += 4;
            } else if (o instanceof Character) {
                si.bytes += 4;
            } else if (o instanceof Long) {
                si.bytes += 8;
            } else if (o instanceof Float) {
                si.bytes += 10;
            } else if (o instanceof Double) {
                si.bytes += 12;
            } else if (o instanceof Boolean) {
                si.bytes += 1;
            } else if (o instanceof Date) {
                si.bytes += 8;
            }
            si.scalars += 1;
            si.objects += 1;
            si.setProcessed(o);
            return si;
        }



        // Arrays are walked element by element through a list view; level tracks the current
        // nesting depth and is restored after the loop.
        if (type.isArray()) {
            si.arrays += 1;
            if (! si.isProcessed(o)) {
                si.setProcessed(o);
                si.uniqueArrays += 1;
                si.level ++;
                for (Object vi : new NonResizableListForArray<>(o)) {
                    estimateObjectSize(vi, si);
                }
                si.level --;
            }
            return si;
        }











        // Any other object is counted and marked before its fields are walked, so a field that
        // refers back to this object stops at the visit check at the top.
        si.objects += 1;
        if (! si.isProcessed(o)) {
            si.setProcessed(o);
            si.uniqueObjects += 1;
        }  else {
            si.setProcessed(o);
        }

        // Lists and maps are tallied here but then walked like any other object, through their own
        // fields rather than by iterating their elements.
        if (o instanceof List) si.lists += 1;
        if (o instanceof Map){
            si.maps += 1;
        }





        // This includes superclass fields, which getFields has made accessible where the module
        // system allows it.
        List<Field> fields = getFields(o.getClass(), null);

        // Static fields are not sized, only counted in statics and marked; a Field already marked
        // is skipped.
        for (Field f : fields) {
            if (si.isProcessed(f)) continue;
            boolean isStatic = (f.getModifiers() & Modifier.STATIC) != 0;
            if (isStatic) {
                si.setProcessed(f);
                si.statics += 1;
                continue;
            }

            si.fields += 1;
            Object value = null;
            try {
                // A field that getFields could not make accessible throws here; that is counted in
                // failedGets and printed to stdout instead of aborting the walk. Primitive field
                // values come back boxed, so they reach the scalar branch.
                value = f.get(o);
            } catch (Throwable th) {
                si.failedGets += 1;
                System.out.println("Failed to get " + f.getName() + " from " + o.getClass().getName() + ": " + th);
            }

            // Null field values are skipped without being counted.
            if (value == null ) continue;

            estimateObjectSize(value, si);
        }
        return si;
    }


    /**
     * Tries the string as a URL first; if that fails for any reason it is treated as a file path
     * and converted to a file: URL, e.g. "data/a.json" resolves against the working directory.
     * Returns null if both attempts fail.
     */
    public static URL asURL(String s) {
        try {
            return  new URL(s);
        } catch (Throwable th) {
            try {
                File f = new File(s);
                return f.toURI().toURL();
            } catch (Throwable th1) {
                return null;
            }
        }
    }


    public static class SizeInfo {
        /**
         * Stores identity hash codes rather than references, so the tally does not keep visited
         * objects reachable.
         */
        Set<Integer> _processed = new HashSet<>();
        /**
         * Number of first markings per class.
         */
        Map<Class, Integer> _counts = new LinkedHashMap<>();
        /**
         * Number of repeat markings per class.
         */
        Map<Class, Integer> _refCounts = new LinkedHashMap<>();
        long objects;
        long uniqueObjects;
        long fields;
        long scalars;
        long statics;
        long strings;
        long uniqueStrings;
        long failedGets;
        long bytes;
        long arrays;
        long uniqueArrays;
        long lists;
        long maps;
        int level = 0;



        public boolean isProcessed(Object o) {
            return _processed.contains(System.identityHashCode(o));
        }

        /**
         * The first marking of an object raises its class count in _counts, and marking an
         * already-seen object raises _refCounts instead; null is recorded under identity hash 0
         * but adds to neither map.
         */
        public void setProcessed(Object o) {
            int hc = System.identityHashCode(o);
            Class c = o != null ? o.getClass() : null;
            if (! _processed.contains(hc)) {
                _processed.add(hc);
                if (c == null) {
                    return;
                }

                if (_counts.containsKey(c)) {
                    _counts.put(c, _counts.get(c) + 1);
                } else {
                    _counts.put(c, 1);
                }
            } else {
                if (c == null) {
                    return ;
                }
                if (_refCounts.containsKey(c)) {
                    _refCounts.put(c, _refCounts.get(c) + 1);
                } else {
                    _refCounts.put(c, 1);
                }
            }
        }


        @Override
        public String toString() {

            StringBuilder sb = new StringBuilder();
            sb.append("SizeInfo: ");
            sb.append("\n     objects       : ");
            sb.append(objects);

            sb.append("\n     uniqueObjects : ");
            sb.append(uniqueObjects);


            sb.append("\n     fields        : ");
            sb.append(fields);


            sb.append("\n     scalars       : ");
            sb.append(scalars);

            sb.append("\n     statics       : ");
            sb.append(statics);

            sb.append("\n     strings       : ");
            sb.append(strings);

            sb.append("\n     uniqueStrings : ");
            sb.append(uniqueStrings);

            sb.append("\n     bytes         : ");
            sb.append(bytes);

            sb.append("\n     arrays        : ");
            sb.append(arrays);

            sb.append("\n     uniqueArrays  : ");
            sb.append(uniqueArrays);

            sb.append("\n     lists         : ");
            sb.append(lists);

            sb.append("\n     maps          : ");
            sb.append(maps);

            sb.append("\n     failedGets    : ");
            sb.append(failedGets);
            sb.append("\n  Class instances count 1sts/refs:");

            // Rows follow first-marking order because the maps are LinkedHashMaps, and class names
            // are padded to 50 characters to align the columns, e.g. 3 first markings and 2
            // repeats print as "000003 / 000002 = 0000005".
            for (Class c : _counts.keySet()) {
                String s = c.getName();
                while (s.length() < 50) {
                    s = s + " ";
                }
                int cnt = _counts.get(c);
                if (_refCounts.containsKey(c)){
                    int refs = _refCounts.get(c);
                    sb.append(MessageFormat.format("\n    {0} : {1,number,000000} / {2,number,000000} = {3,number,0000000}", s, cnt, refs, cnt + refs));
                } else {
                    sb.append(MessageFormat.format("\n    {0} : {1,number,000000}               = {2,number,0000000}", s, cnt, cnt));
                }
            }

            return sb.toString();
        }
    }

    /**
     * Collects the declared fields of clazz and each superclass up to, but not including, Object,
     * appending subclass fields before superclass ones; pass null to start a new list, or an
     * existing list to append to, which is also returned.
     */
    public static List<Field> getFields(Class clazz, List<Field> fields) {
        if (fields == null ) {
            fields = new ArrayList<>();
        }

        if (clazz == null || clazz.equals(Object.class)) return fields;


        for (Field f : clazz.getDeclaredFields()){
            try {
                f.setAccessible(true);
            } catch (RuntimeException e) {
                // A field the module system keeps closed stays in the list; reading it counts as
                // a failed get.
            }
            fields.add(f);
        }

        return getFields(clazz.getSuperclass(), fields);
    }


}
