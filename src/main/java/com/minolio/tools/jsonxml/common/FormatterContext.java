/*
 * Holds the punctuation a formatter writes (prefix, newline, separators, indent and quotes), plus
 * key skip patterns and an ordered escape map, on top of StructureProcessingContext state. While
 * walking a structure, a formatter calls getFormattedScalarValue for scalars, filteredKeys for map
 * keys, getCrossReference for objects already on the stack or processed, and the start and end
 * methods for delimiters. encodeStringValue and decodeStringValue invert each other while the
 * escape key stays first in the map.
 */
package com.minolio.tools.jsonxml.common;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Pattern;

public class FormatterContext extends StructureProcessingContext
{
    private String prefix;
    private String newLine;
    private String valueSeparator;
    private String objectSeparator;
    private String indentString;
    private String quoteName;
    private String quoteValue;
    private List<String> skip;
    /**
     * Ordered map from raw text to escaped text; decodeStringValue treats its first key as the
     * escape character.
     */
    private Map<String, String> replacements;

    /**
     * init(false) empties prefix and newline, so nothing separates output lines.
     */
    public FormatterContext()
    {
        this.prefix = "";
        this.newLine = "\n";
        this.valueSeparator = "=";
        this.objectSeparator = ",";
        this.indentString = "  ";
        this.quoteName = "";
        this.quoteValue = "";
        this.skip = new ArrayList<String>();
        this.replacements = new LinkedHashMap<>();
        replacements.put("\\", "\\\\");
        replacements.put("\n", "\\n");
        replacements.put("\r", "\\r");
        replacements.put("\t", "\\t");

        init(false);
    }

    /**
     * The anonymous LinkedHashMap subclass keeps the same key order as the default constructor.
     */
    public FormatterContext(boolean indented)
    {
        this.prefix = "";
        this.newLine = "\n";
        this.valueSeparator = "=";
        this.objectSeparator = ",";
        this.indentString = "  ";
        this.quoteName = "";
        this.quoteValue = "";
        this.skip = new ArrayList<String>();
        this.replacements = new LinkedHashMap<String, String>()
        {
            {
                put("\\", "\\\\");
                put("\n", "\\n");
                put("\r", "\\r");
                put("\t", "\\t");
            }
        };

        init(indented);
    }

    /**
     * Called from both constructors, so an override runs before a subclass's own field
     * initializers.
     */
    protected void init(boolean indented)
    {
        if (!indented)
        {
            setPrefix("");
            setNewLine("");
            setIndentString("  ");
        }
    }

    //------------------------- common methods for child formatters
    public Utilities.Pair<PRIMITIVE_TYPE, String> getFormattedScalarValue(Object object)
    {
        // Index -1 becomes 0 in Formats. A String gets type none there and is returned here
        // escaped and wrapped in quoteValue; with a double quote as quoteValue, a newline b
        // becomes quote, a, backslash, n, b, quote.
        Utilities.Pair<PRIMITIVE_TYPE, String> result = getFormats().formatAndType(getPath(), object, -1);

        if (result.getA() == PRIMITIVE_TYPE.none && object != null)
        {
            if (object instanceof String || object.getClass().isEnum())
            {
                result = new Utilities.Pair<PRIMITIVE_TYPE, String>(PRIMITIVE_TYPE.string, getQuoteValue() + encodeStringValue(object.toString()) + getQuoteValue());
            }
        }

        return result;
    }

    /**
     * Null keys are dropped and a key is skipped when its toString fully matches any pattern: with
     * _.* the key _id is dropped and id kept. Map order is kept.
     */
    public Collection<String> filteredKeys(Map obj)
    {
        Collection<String> result = new ArrayList<String>(obj.size());
        if (getSkip().isEmpty())
        {
            result.addAll(obj.keySet());
        }
        else
        {
            for (Object key : obj.keySet())
            {
                if (key == null)
                {
                    continue;
                }
                boolean found = false;
                String s = key.toString();
                for (String expr : getSkip())
                {
                    if (s.matches(expr))
                    {
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    result.add(s);
                }
            }
        }
        return result;
    }


    /**
     * Besides String, File and any class whose qualified name contains .log4j. count as text.
     */
    public boolean isString(Object object)
    {
        if (object == null)
        {
            return false;
        }
        if (object instanceof String)
        {
            return true;
        }
        if (object instanceof File || object.getClass().getName().contains(".log4j."))
        {
            return true;
        }
        return false;
    }

    /**
     * Check if processed object is an attribute.
     * Returns true if object is scalar or string, attribute prefix is not empty
     * and name of the object starts with attribute prefix
     */
    public boolean isAttribute(Object obj)
    {
        String attrPrefix = getAttributePrefix();
        // With a null or empty prefix, the && stops before the leaf name is read.
        boolean isNamedAsAttribute = attrPrefix != null && attrPrefix.length() > 0 && getPath().getLeafName().startsWith(attrPrefix);
        boolean isScalar = Utilities.isScalarOrString(obj);
        return isNamedAsAttribute && isScalar;
    }

    /**
     * Replacements are applied in map order, the escape character first, and decode applies them
     * in reverse so it undoes encode. For example, a newline becomes the two characters backslash
     * and n.
     */
    public String encodeStringValue(String value)
    {
        if (value == null)
        {
            return null;
        }
        if (getReplacements() != null)
        {
            // Backslash must be doubled before the other keys add theirs; doubled afterwards, a
            // newline would become three characters.
            for (String key : getReplacements().keySet())
            {
                value = value.replace(key, getReplacements().get(key));
            }
        }

        return value;
    }

    public String decodeStringValue(String value)
    {
        if (value == null)
        {
            return null;
        }
        if (getReplacements() != null && !getReplacements().isEmpty())
        {
            // The stack reverses the key order. The first key is the escape character: the value
            // is split at its replacement, the others are undone in each piece, and the pieces
            // are joined with the key again, so an escaped escape before an n stays a backslash
            // and an n.
            Stack<String> ks = new Stack<String>();
            for (String key : getReplacements().keySet())
            {
                ks.push(key);
            }

            // firstElement is the first key pushed while pop takes from the top, so the other keys
            // are undone last to first.
            String first = ks.firstElement();
            // Limit -1 keeps trailing empty pieces, so ab ending in two backslashes decodes to ab
            // and one backslash.
            String[] pieces = value.split(Pattern.quote(getReplacements().get(first)), -1);
            while (ks.size() > 1)
            {
                String key = ks.pop();
                for (int i = 0; i < pieces.length; i++)
                {
                    pieces[i] = pieces[i].replace(getReplacements().get(key), key);
                }
            }
            value = String.join(first, pieces);
        }

        return value;
    }

    /**
     * The stack check runs first, so an object still being processed is referenced by the path of
     * its stack level, and one processed earlier by its recorded path. Either path is registered
     * as referenced. An empty string means no reference applies.
     */
    public String getCrossReference(Object object)
    {
        if (object != null && getObjectsRegistry().isReferencable(object) && getStack().contains(object))
        {
            String s = getQuoteValue() + ObjectsRegistry.buildReferenceString(object.getClass(), getPath().getPathForLevel(getStack().indexOf(object), true).toString()) + getQuoteValue();
            getObjectsRegistry().registerReferencedObject(getPath().getPathForLevel(getStack().indexOf(object), true).toString(), object);
            return s;
        }

        if (object != null && getObjectsRegistry().isReferencable(object) && getObjectsRegistry().isProcessedObject(object))
        {
            String objectPath = getObjectsRegistry().getProcessedObjectPath(object);
            String s = getQuoteValue() + ObjectsRegistry.buildReferenceString(object.getClass(), objectPath) + getQuoteValue();
            getObjectsRegistry().registerReferencedObject(objectPath, object);
            return s;
        }

        return "";
    }

    /**
     * Returns the registered path of an already processed object. Otherwise, if the
     * object is on the processing stack, returns the path for its level; if neither,
     * returns empty string
     */
    public String getReferencePath(Object object)
    {
        // Unlike getCrossReference, this adds no quotes, registers nothing and calls
        // getPathForLevel without the second argument.
        String s = getObjectsRegistry().getProcessedObjectPath(object);

        if (s == null && object != null && getObjectsRegistry().isReferencable(object) && getStack().contains(object))
        {
            s = getPath().getPathForLevel(getStack().indexOf(object)).toString();
        }
        else if (s == null && object != null && getObjectsRegistry().isReferencable(object) && getObjectsRegistry().isProcessedObject(object))
        {
            s = getObjectsRegistry().getProcessedObjectPath(object);
        }
        else if (s == null)
        {
            s = "";
        }

        return s;
    }

    /**
     * Default delimiters are JSON-style brackets; each hook receives the object, so an override
     * can vary its output.
     */
    public String startMap(Map object)
    {
        return "{";
    }

    public String endMap(Map object)
    {
        return "}";
    }

    public String startList(List object)
    {
        return "[";
    }

    public String endList(List object)
    {
        return "]";
    }

    public String startElement(String name, Object object)
    {
        return getQuoteName() + name + getQuoteName();
    }

    public String endElement(String name, Object object)
    {
        return "";
    }

    public String startValue(Object object)
    {
        return "";
    }

    public String endValue(Object object)
    {
        return "";
    }

    //--------------- Getters and setters
    public String getPrefix()
    {
        return prefix;
    }

    public void setPrefix(String prefix)
    {
        this.prefix = prefix;
    }

    public String getNewLine()
    {
        return newLine;
    }

    public void setNewLine(String newLine)
    {
        this.newLine = newLine;
    }

    public String getValueSeparator()
    {
        return valueSeparator;
    }

    public void setValueSeparator(String valueSeparator)
    {
        this.valueSeparator = valueSeparator;
    }

    public String getObjectSeparator()
    {
        return objectSeparator;
    }

    public void setObjectSeparator(String objectSeparator)
    {
        this.objectSeparator = objectSeparator;
    }

    public String getIndentString()
    {
        return indentString;
    }

    public void setIndentString(String indentString)
    {
        this.indentString = indentString;
    }

    public String getQuoteName()
    {
        return quoteName;
    }

    public void setQuoteName(String quoteName)
    {
        this.quoteName = quoteName;
    }

    public String getQuoteValue()
    {
        return quoteValue;
    }

    public void setQuoteValue(String quoteValue)
    {
        this.quoteValue = quoteValue;
    }

    public List<String> getSkip()
    {
        return skip;
    }

    /**
     * filteredKeys calls isEmpty on this list, so it must not be null.
     */
    public void setSkip(List<String> skip)
    {
        this.skip = skip;
    }

    public Map<String, String> getReplacements()
    {
        return replacements;
    }

    /**
     * A null map turns off both escaping and unescaping; any other map needs its escape key first
     * for decoding to work.
     */
    public void setReplacements(Map<String, String> replacements)
    {
        this.replacements = replacements;
    }
}
