package com.minolio.tools.jsonxml.xml;

import com.minolio.tools.jsonxml.common.FormatterContext;
import com.minolio.tools.jsonxml.common.Utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * XML specific data formatter. Each map key becomes an element, each list item a child element
 * named after the list, and keys starting with the attribute prefix become attributes, so that
 * XMLParser reads the output back.
 */
public class XMLFormatterContext extends FormatterContext {

    /**
     * Default constructor, not indented
     */
    public XMLFormatterContext() {
        super();
    }

    /**
     * Constructor
     * @param indented Indented mode - one element a line
     */
    public XMLFormatterContext(final boolean indented) {
        super(indented);
    }

    /** {@inheritDoc} */
    @Override
    protected void init(final boolean indented) {
        setPrefix("");
        setNewLine(indented ? "\n" : "");
        setValueSeparator("");
        setObjectSeparator("");
        setIndentString(indented ? "  " : "");
        setQuoteName("");
        setQuoteValue("");
        // '&' goes first, so the entities written for '<' and '>' are not escaped again.
        getReplacements().clear();
        getReplacements().put("&", "&amp;");
        getReplacements().put("<", "&lt;");
        getReplacements().put(">", "&gt;");
    }

    /**
     * Extra attributes for the start tag of an element; none here.
     * @param key Element name
     * @param object Element value
     * @return Attributes text, with a leading space, or ""
     */
    public String getElementExtendedAttributes(String key, Object object) {
        return "";
    }

    /**
     * Attribute keys are written within the start tag of their element, not as elements.
     */
    @Override
    public Collection<String> filteredKeys(Map obj) {
        // Keys are not always Strings, although the collection is typed so.
        Collection result = new ArrayList();
        for (Object key : super.filteredKeys(obj)) {
            if (!isAttribute(key, obj.get(key))) {
                result.add(key);
            }
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public String startMap(final Map object) {
        return startItem(object);
    }

    /** {@inheritDoc} */
    @Override
    public String endMap(final Map object) {
        return endItem(object);
    }

    /** {@inheritDoc} */
    @Override
    public String startList(final List object) {
        return startItem(object);
    }

    /** {@inheritDoc} */
    @Override
    public String endList(final List object) {
        return endItem(object);
    }

    /**
     * The key "" holds the element's text, which is written without a tag.
     */
    @Override
    public String startElement(final String name, final Object object) {
        return name.length() > 0 ? startTag(name, object) : "";
    }

    /** {@inheritDoc} */
    @Override
    public String endElement(final String name, final Object object) {
        return name.length() > 0 ? "</" + name + ">" : "";
    }

    /** {@inheritDoc} */
    @Override
    public String startValue(final Object object) {
        return startItem(object);
    }

    /** {@inheritDoc} */
    @Override
    public String endValue(final Object object) {
        return endItem(object);
    }

    /**
     * Start tag of a list item element; nothing for other objects.
     */
    String startItem(final Object object) {
        return isListItem(object) ? startTag(itemName(), object) : "";
    }

    /**
     * End tag of a list item element; nothing for other objects.
     */
    String endItem(final Object object) {
        return isListItem(object) ? "</" + itemName() + ">" : "";
    }

    /**
     * Start tag with the extended attributes and, for a map, its attribute entries.
     */
    String startTag(final String name, final Object object) {
        StringBuilder sb = new StringBuilder("<" + name + getElementExtendedAttributes(name, object));
        if (object instanceof Map) {
            Map map = (Map) object;
            for (Object key : map.keySet()) {
                if (isAttribute(key, map.get(key))) {
                    sb.append(" " + key.toString().substring(getAttributePrefix().length()) + "=\""
                            + encodeStringValue(map.get(key).toString()).replace("\"", "&quot;") + "\"");
                }
            }
        }
        return sb.append(">").toString();
    }

    /**
     * True for a scalar entry whose key starts with the attribute prefix, as XMLParser names
     * attributes.
     */
    boolean isAttribute(final Object key, final Object value) {
        String attrPrefix = getAttributePrefix();
        return attrPrefix != null && attrPrefix.length() > 0 && key != null && key.toString().startsWith(attrPrefix)
                && value != null && Utilities.isScalarOrString(value);
    }

    /**
     * True when the object, or the array it is shown for, sits on the stack right above a list or
     * array.
     */
    boolean isListItem(final Object object) {
        Stack stack = getStack();
        int top = stack.size() - 1;
        if (top < 1 || (stack.get(top) != object && !stack.get(top).getClass().isArray())) {
            return false;
        }
        Object container = stack.get(top - 1);
        return container instanceof List || container.getClass().isArray();
    }

    /**
     * Name of a list item element: the singular of the list name.
     */
    String itemName() {
        return getPath().getDepth() > 0 ? Utilities.multiple2single(getPath().getLeafName()) : "item";
    }
}
