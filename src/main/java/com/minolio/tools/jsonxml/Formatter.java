/*
 * Serializes an object graph into JSON, XML or another text structure, using a FormatterContext
 * that supplies delimiters, separators, indentation and scalar formatting. Each piece of output
 * goes to a StructureWriter tagged with its STRUCTURE_FORMAT_ELEMENT kind. Instance methods reset
 * their held context before each run, while the static helpers build a fresh context and
 * StringWriter. Everything funnels into the recursive toFormattedString, which dispatches on
 * runtime type: maps, lists, enumerations, iterators and arrays, strings, scalars, and other
 * objects that are reflected into maps or written by toString. The context's stack, path and
 * objects registry are shared across the recursion, so one context must not serve two runs at
 * once.
 */
package com.minolio.tools.jsonxml;

import com.minolio.tools.jsonxml.common.FormatterContext;
import com.minolio.tools.jsonxml.common.PRIMITIVE_TYPE;
import com.minolio.tools.jsonxml.common.ReflectiveBuilder;
import com.minolio.tools.jsonxml.common.STRUCTURE_FORMAT_ELEMENT;
import com.minolio.tools.jsonxml.common.Utilities;
import com.minolio.tools.jsonxml.common.tools.NonResizableListForArray;
import com.minolio.tools.jsonxml.common.tools.StructureWriter;
import com.minolio.tools.jsonxml.json.JSONFormatterContext;
import com.minolio.tools.jsonxml.xml.XMLFormatterContext;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class Formatter {
    static Logger log = Logger.getLogger(Formatter.class.getName());

    private FormatterContext _format;

    public Formatter(FormatterContext format) {
        // A null context falls back to a JSON context with its default settings, so _format is
        // never null after construction.
        _format = format != null ? format : new JSONFormatterContext();
    }

    public String format(Object data) {
        // A null name means ensureObjectName leaves the data unwrapped.
        return format(null, data);
    }

    /**
     * The context is reset first, so a Formatter may be reused.
     */
    public String format(String name, Object data) {
        getFormat().reset();
        return toFormattedString(name, data, getFormat());
    }

    public void format(Writer sw, Object data, String prefix) throws IOException {
        getFormat().reset();
        // Unlike the static helpers, this path skips ensureObjectName and uses the caller's
        // prefix. The writer is wrapped in a StructureWriter unless it already is one.
        toFormattedString(sw, data, prefix,  getFormat(), false);
    }

    protected FormatterContext getFormat() {
        return _format;
    }

    protected void setFormat(FormatterContext format) {
        this._format = format;
    }

    public static String toJSONString(Object jo, boolean indented) {
        return toJSONString(null, jo, indented);
    }

    public static String toJSONString(String name, Object jo, boolean indented) {
        return toJSONString(name, jo, new JSONFormatterContext(indented));
    }

    public static String toJSONString(Object jo, JSONFormatterContext format) {
        return toJSONString(null, jo, format);
    }

    public static String toJSONString(String name, Object jo, JSONFormatterContext format) {
        StringWriter sw = new StringWriter();
        // A null context is replaced by a non-indented one.
        if (format == null) {
            format = new JSONFormatterContext(false);
        }
        try {
            // The name is applied first, so the root may become a single-entry map. Any
            // IOException is swallowed, and whatever was written so far is returned.
            toFormattedString(sw, ensureObjectName(jo, name), format.getPrefix(),  format, false);
        }
        catch (IOException ioex) {
            // ignore this - should never happen
        }
        return sw.toString();
    }

    public static String toXMLString(Object jo, boolean indented) {
        return toXMLString(null, jo, indented);
    }

    public static String toXMLString(String name, Object jo, boolean indented) {
        return toXMLString(name, jo, new XMLFormatterContext(indented));
    }

    public static String toXMLString(Object jo, XMLFormatterContext format) {
        return toXMLString(null, jo, format);
    }

    public static String toXMLString(String name, Object jo, XMLFormatterContext format) {
        StringWriter sw = new StringWriter();
        if (format == null) {
            format = new XMLFormatterContext(false);
        }
        try {
            toFormattedString(sw, ensureObjectName(jo, name), format.getPrefix(),  format, false);
        }
        catch (IOException ioex) {
            // ignore this - should never happen
        }
        return sw.toString();
    }

    public static String toFormattedString(Object jo, FormatterContext format) {
        return toFormattedString(null, jo, format);
    }

    public static String toFormattedString(String name, Object jo, FormatterContext format) {
        StringWriter sw = new StringWriter();
        if (format == null) {
            format = new FormatterContext(false);
        }
        try {
            toFormattedString(sw, ensureObjectName(jo, name), format.getPrefix(),  format, false);
        }
        catch (IOException ioex) {
            // ignore this - should never happen
        }
        return sw.toString();
    }

    public static void toFormattedString(Writer sw, Object jo, String prefix, FormatterContext format, boolean fakeObject) throws IOException {
        // Wrapping happens once at the entry point. The recursive calls pass a StructureWriter and
        // so resolve to the overload below.
        if (!(sw instanceof StructureWriter)) {
            sw = new StructureWriter(sw, format);
        }
        toFormattedString((StructureWriter)sw, jo, prefix, format, fakeObject);
    }

    /**
     * fakeObject marks a value built to stand in for the caller's object: a list made from an
     * array, iterator or enumeration, or a map reflected from a bean. Such values are not pushed
     * or registered, because the object they stand for already was.
     */
    public static void toFormattedString(StructureWriter sw, Object jo, String prefix, FormatterContext format, boolean fakeObject) throws IOException {
        if (format == null || sw == null) {
            throw new IOException("Writer or format context is null");
        }
        
        // The null check precedes everything else, so null never touches the stack or the
        // registry.
        if (jo == null) {
            sw.write(STRUCTURE_FORMAT_ELEMENT.Null, "null");
            return;
        }
        
        if (format.isResolveCrossReferences()) {
            // An object still on the stack is an ancestor of itself, which is a cycle. An object
            // already processed and marked referencable is shared. In both cases only a reference
            // is written, which stops infinite recursion.
            if (format.getStack().contains(jo)
                    || (format.getObjectsRegistry().isProcessedObject(jo) && format.getObjectsRegistry().isReferencable(jo))) {
                sw.write(STRUCTURE_FORMAT_ELEMENT.crossReferenceValue, format.getCrossReference(jo));
                return;
            }
        }
 
        // Iterators and enumerations that will be expanded are never pushed or registered
        // themselves; only the list built from their contents is formatted.
        boolean treatAsFakeObject = (jo instanceof Iterator) && format.isExpandIterators()
                || (jo instanceof Enumeration) && format.isExpandEnumerations();
        
        if (!fakeObject && !treatAsFakeObject) {
            format.getStack().push(jo);
            // The object is registered under the current path string, so later references to it
            // can name where it first appeared.
            format.getObjectsRegistry().registerProcessedObject(format.getPath().toString(), jo);
        }

        if (jo instanceof Map) {
            sw.write(STRUCTURE_FORMAT_ELEMENT.startMap, format.startMap((Map)jo));

            Map map = (Map) jo;
            map = ReflectiveBuilder.wrapMap(map);

            int idx = 0;
            int maxIdx;

            // maxIdx counts only the keys that pass the context's filter, so separators depend on
            // what is actually written. With 3 keys, the first two are followed by an object
            // separator, and the third is followed by a new line instead.
            Collection keys = format.filteredKeys(map);
            maxIdx = keys.size();
            for (Object key : keys) {
                idx++;

                sw.write(STRUCTURE_FORMAT_ELEMENT.newLine, format.getNewLine());
                sw.write(STRUCTURE_FORMAT_ELEMENT.prefix, prefix);
                sw.write(STRUCTURE_FORMAT_ELEMENT.prefix, format.getIndentString());

                sw.write(STRUCTURE_FORMAT_ELEMENT.startElement, format.startElement(key.toString(), map.get(key)));
                sw.write(STRUCTURE_FORMAT_ELEMENT.valueSeparator, format.getValueSeparator());

                // The key is added to the path before recursing, so nested objects register under
                // a path ending in this key. It is removed again after the element closes, keeping
                // the path balanced.
                format.getPath().add(key.toString());
                toFormattedString(sw, map.get(key), prefix + format.getIndentString(), format, false);
                sw.write(STRUCTURE_FORMAT_ELEMENT.endElement, format.endElement(key.toString(), map.get(key)));
                format.getPath().remove();

                if (idx < maxIdx) {
                    sw.write(STRUCTURE_FORMAT_ELEMENT.objectSeparator, format.getObjectSeparator());
                }

                if (idx == maxIdx) {
                    sw.write(STRUCTURE_FORMAT_ELEMENT.newLine, format.getNewLine());
                }
            }

            // The closing prefix is written only when keys were written, so an empty map's end
            // follows its start directly.
            if (!keys.isEmpty()) {
                sw.write(STRUCTURE_FORMAT_ELEMENT.prefix, prefix);
            }
            sw.write(STRUCTURE_FORMAT_ELEMENT.endMap, format.endMap((Map)jo));
        }
        else if (jo instanceof List) {
            // An empty list gets only its start and end, with no new lines or indentation between
            // them.
            if (((List)jo).isEmpty()) {
                sw.write(STRUCTURE_FORMAT_ELEMENT.startList, format.startList((List)jo));
                sw.write(STRUCTURE_FORMAT_ELEMENT.endList, format.endList((List)jo));
            }
            else {
                sw.write(STRUCTURE_FORMAT_ELEMENT.startList, format.startList((List)jo));
                sw.write(STRUCTURE_FORMAT_ELEMENT.newLine, format.getNewLine());

                int idx = 0;
                int maxIdx = ((List)jo).size();
                for (Object sjo : (List)jo) {
                    // The index is set before idx is incremented, so path indexes are zero-based
                    // while idx counts elements written.
                    format.getPath().setIndex(idx, true);
                    idx++;

                    sw.write(STRUCTURE_FORMAT_ELEMENT.prefix, prefix);
                    sw.write(STRUCTURE_FORMAT_ELEMENT.prefix, format.getIndentString());

                    toFormattedString(sw, sjo, prefix + format.getIndentString(), format, false);

                    // With 2 elements, the first is followed by a separator and a new line, and
                    // the last by neither. The new line after the loop then ends the last element.
                    if (idx < maxIdx) {
                        sw.write(STRUCTURE_FORMAT_ELEMENT.objectSeparator, format.getObjectSeparator());
                    }

                    if (idx < maxIdx) {
                        sw.write(STRUCTURE_FORMAT_ELEMENT.newLine, format.getNewLine());
                    }
                }

                sw.write(STRUCTURE_FORMAT_ELEMENT.newLine, format.getNewLine());
                sw.write(STRUCTURE_FORMAT_ELEMENT.prefix, prefix);
                sw.write(STRUCTURE_FORMAT_ELEMENT.endList, format.endList((List)jo));
            }
        }
        else if (jo instanceof Enumeration && format.isExpandEnumerations(jo)) {
            // The enumeration is drained here, so it is exhausted after formatting. Its elements
            // are then written as a list, with fakeObject set.
            Enumeration enm = (Enumeration)jo;
            ArrayList al = new ArrayList();
            while (enm.hasMoreElements()) {
                al.add(enm.nextElement());
            }
            toFormattedString(sw, al, prefix, format, true);
        }
        else if (jo instanceof Iterator && format.isExpandIterators(jo)) {
            Iterator it = (Iterator)jo;
            ArrayList al = new ArrayList();
            while (it.hasNext()) {
                al.add(it.next());
            }
            toFormattedString(sw, al, prefix, format, true);
        }
        else if (jo.getClass().isArray()) {
            // Arrays are viewed as a List and go through the list branch, so array and list output
            // match.
            toFormattedString(sw, new NonResizableListForArray(jo), prefix, format, true);
        }
        else if (format.isString(jo)) {
            sw.write(STRUCTURE_FORMAT_ELEMENT.startValue, format.startValue(jo));
            sw.write(STRUCTURE_FORMAT_ELEMENT.scalarValue, format.getFormattedScalarValue(jo));
            sw.write(STRUCTURE_FORMAT_ELEMENT.endValue, format.endValue(jo));
        }
        else {
            sw.write(STRUCTURE_FORMAT_ELEMENT.startValue, format.startValue(jo));

            // objects of a class named "Null" are written as null
            if (jo.getClass().getSimpleName().equalsIgnoreCase("Null")) {
                // This recursion returns at the null check, so only the null token is written
                // between startValue and endValue.
                toFormattedString(sw, null, prefix + format.getIndentString(), format, false);
            }
            else {
                // A primitive type other than none means the context recognised a scalar and
                // already formatted it.
                Utilities.Pair<PRIMITIVE_TYPE, String> value = format.getFormattedScalarValue(jo);
                if (value.getA() != PRIMITIVE_TYPE.none) {
                    sw.write(STRUCTURE_FORMAT_ELEMENT.scalarValue, value);
                } else {
                    // An object that is not a scalar is turned into a property map. A non-empty
                    // map is written as a map without being pushed a second time. An empty one
                    // falls back to the object's toString, formatted as a string.
                    Map obj2map = format.getReflectiveBuilder().getReflectable(jo);
                    if (!obj2map.isEmpty()) {
                        toFormattedString(sw, obj2map, prefix, format, true);
                    }
                    else {
                        sw.write(STRUCTURE_FORMAT_ELEMENT.stringValue, format.getFormattedScalarValue(jo.toString()));
                    }
                }
            }
            sw.write(STRUCTURE_FORMAT_ELEMENT.endValue, format.endValue(jo));
        }
        
        // The pop uses the same condition as the push, keeping the stack balanced for every path
        // that reaches this point.
        if (!fakeObject && !treatAsFakeObject) {
            format.getStack().pop();
        }
    }

    /**
     * Wraps the object in a single-entry HashMap under the name, so {"point": p} results from name
     * "point" and object p. A null object, a null or blank name, lists, arrays and strings are
     * returned unchanged.
     */
    public static Object ensureObjectName(Object object, String name) {
        if (object == null || (name == null || name.trim().length() == 0)) {
            return object;
        }
        if (!(object instanceof List) && !object.getClass().isArray()) {
            if (object instanceof String) {
                return object;
            }
            else {
                Map wrapper = new HashMap();
                wrapper.put(name, object);
                return wrapper;
            }
        }
        return object;
    }

}
