package com.minolio.tools.jsonxml.json.schema;

import com.minolio.tools.jsonxml.common.Utilities;
import com.minolio.tools.jsonxml.common.tools.NonResizableListForArray;

import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * JSON-Schema definition: typed accessors for the schema attributes and validation of data against them.
 * <p>
 * Method {@link JSchema#validate(com.minolio.tools.jsonxml.json.schema.JSONValidationContext, java.lang.Object, boolean)}
 * checks whether given data structure is valid by this schema. If it is, method returns <b>true</b>,
 * otherwise <b>false</b>.
 */
public class JSchema extends JBase {

    /**
     * The name is kept outside the attribute map but still takes part in equals and hashCode.
     */
    String _name; // not specified by standard, optional

    public JSchema() {
    }

    /**
     * Schema name.
     *
     * @return schema name
     */
    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public List<JSONValueType> getType() throws JSONSchemaException {
        Object value = _attributes.get(ATTRIBUTE._type);
        if (value == null) {
            return null;
        }
        @SuppressWarnings("unchecked") List<JSONValueType> list = (List<JSONValueType>) value;
        return list;
    }

    /**
     * A single type is stored as a one-element list, so getType always sees a List for values set
     * through these setters.
     */
    public void setType(JSONValueType type) throws JSONSchemaException {
        set(ATTRIBUTE._type, type != null ? Collections.singletonList(type) : null);
    }

    /**
     * The array is wrapped, not copied, as a fixed-size list.
     */
    public void setType(JSONValueType[] types) throws JSONSchemaException {
        set(ATTRIBUTE._type, types != null ? Arrays.asList(types) : null);
    }

    private void setType(List<JSONValueType> types) throws JSONSchemaException {
        set(ATTRIBUTE._type, types);
    }

    public Map<String, JSchema> getProperties() throws JSONSchemaException {
        return (Map<String, JSchema>) _attributes.get(ATTRIBUTE._properties);
    }

    public JSchema getProperty(String name) throws JSONSchemaException {
        Map<String, JSchema> props = getProperties();
        if (props != null) {
            return props.get(name);
        }
        return null;
    }

    public boolean hasProperties() throws JSONSchemaException {
        Map<String, JSchema> ps = getProperties();
        return ps != null && !ps.isEmpty();
    }

    public void setProperties(Map<String, JSchema> properties) throws JSONSchemaException {
        set(ATTRIBUTE._properties, properties);
    }

    public void setProperty(String name, JSchema value) throws JSONSchemaException {
        Map<String, JSchema> props = getProperties();
        if (props == null) {
            // A LinkedHashMap is created lazily on the first put, so properties keep their
            // insertion order.
            props = new LinkedHashMap<String, JSchema>();
            set(ATTRIBUTE._properties, props);
        }
        props.put(name, value);
    }

    public Map<String, JSchema> getPatternProperties() throws JSONSchemaException {
        return (Map<String, JSchema>) _attributes.get(ATTRIBUTE._patternProperties);
    }

    /**
     * A null name returns null without consulting the map.
     */
    public JSchema getPatternProperty(String name) throws JSONSchemaException {
        if (name == null) {
            return null;
        }
        Map<String, JSchema> props = getPatternProperties();
        if (props != null) {
            return props.get(name);
        }
        return null;
    }

    public void setPatternProperties(Map<String, JSchema> properties) throws JSONSchemaException {
        set(ATTRIBUTE._patternProperties, properties);
    }

    public void setPatternProperty(String name, JSchema value) throws JSONSchemaException {
        Map<String, JSchema> props = getPatternProperties();
        if (props == null) {
            // A LinkedHashMap is created lazily on the first put, keeping patterns in insertion
            // order.
            props = new LinkedHashMap<String, JSchema>();
            set(ATTRIBUTE._patternProperties, props);
        }
        props.put(name, value);
    }

    public JSchema getAdditionalProperties() throws JSONSchemaException {
        Object value = _attributes.get(ATTRIBUTE._additionalProperties);
        // additionalProperties holds either a JSchema or a Boolean. This getter returns null for
        // the Boolean form.
        if (value instanceof JSchema) {
            return (JSchema) value;
        }
        return null;
    }

    public Boolean isAdditionalProperties() throws JSONSchemaException {
        Object value = _attributes.get(ATTRIBUTE._additionalProperties);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // This also returns true when a JSchema is stored, because schema-valued and boolean forms
        // share one attribute. Use getAdditionalProperties for the schema form.
        return true; // allowed unless explicitly set to false
    }

    public void setAdditionalProperties(JSchema properties) throws JSONSchemaException {
        set(ATTRIBUTE._additionalProperties, properties);
    }

    public void setAdditionalProperties(Boolean allowed) throws JSONSchemaException {
        set(ATTRIBUTE._additionalProperties, allowed);
    }

    public JSchema getItems() throws JSONSchemaException {
        return (JSchema) _attributes.get(ATTRIBUTE._items);
    }

    public void setItems(JSchema value) throws JSONSchemaException {
        set(ATTRIBUTE._items, value);
    }

    public JSchema getAdditionalItems() throws JSONSchemaException {
        Object value = _attributes.get(ATTRIBUTE._additionalItems);
        if (value instanceof JSchema) {
            return (JSchema) value;
        }
        return null;
    }

    /**
     * Whether additional array items are allowed.
     *
     * @return the boolean value of <b>additionalItems</b>, or true if it is not a boolean
     * @throws JSONSchemaException
     */
    public Boolean isAdditionalItems() throws JSONSchemaException {
        Object value = _attributes.get(ATTRIBUTE._additionalItems);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // This also returns true when a JSchema is stored in additionalItems. The schema form is
        // read with getAdditionalItems.
        return true; // allowed unless explicitly set to false
    }

    public void setAdditionalItems(JSchema value) throws JSONSchemaException {
        set(ATTRIBUTE._additionalItems, value);
    }

    public void setAdditionalItems(Boolean value) throws JSONSchemaException {
        set(ATTRIBUTE._additionalItems, value);
    }

    /**
     * By default property is not required.
     *
     * @return true if property is required
     * @throws JSONSchemaException
     */
    public Boolean isRequired() throws JSONSchemaException {
        // A missing attribute means not required.
        Boolean b = (Boolean) _attributes.get(ATTRIBUTE._required);
        return b != null && b;
    }

    public void setRequired(Boolean value) throws JSONSchemaException {
        set(ATTRIBUTE._required, value);
    }

    /**
     * Attribute allows to declare dependencies among the attributes of <b>JSchema</b> instance.
     *
     * @return dependency
     * @throws JSONSchemaException
     */
    public Map<String, Object> getDependencies() throws JSONSchemaException {
        return (Map<String, Object>) _attributes.get(ATTRIBUTE._dependencies);
    }

    public void setDependencies(Map<String, Object> value) throws JSONSchemaException {
        set(ATTRIBUTE._dependencies, value);
    }

    public Number getMinimum() throws JSONSchemaException {
        return (Number) _attributes.get(ATTRIBUTE._minimum);
    }

    public void setMinimum(Number value) throws JSONSchemaException {
        set(ATTRIBUTE._minimum, value);
    }

    public Number getMaximum() throws JSONSchemaException {
        return (Number) _attributes.get(ATTRIBUTE._maximum);
    }

    public void setMaximum(Number value) throws JSONSchemaException {
        set(ATTRIBUTE._maximum, value);
    }

    public Boolean isExclusiveMinimum() throws JSONSchemaException {
        // Missing means the minimum bound is inclusive.
        Boolean b = (Boolean) _attributes.get(ATTRIBUTE._exclusiveMinimum);
        return b != null && b;
    }

    public void setExclusiveMinimum(Boolean value) throws JSONSchemaException {
        set(ATTRIBUTE._exclusiveMinimum, value);
    }

    public Boolean isExclusiveMaximum() throws JSONSchemaException {
        // Missing means the maximum bound is inclusive.
        Boolean b = (Boolean) _attributes.get(ATTRIBUTE._exclusiveMaximum);
        return b != null && b;
    }

    public void setExclusiveMaximum(Boolean value) throws JSONSchemaException {
        set(ATTRIBUTE._exclusiveMaximum, value);
    }

    /**
     * Defines minimum number of items in JSON list.
     *
     * @return minimum number
     * @throws JSONSchemaException
     */
    public Integer getMinItems() throws JSONSchemaException {
        return (Integer) _attributes.get(ATTRIBUTE._minItems);
    }

    public void setMinItems(Integer value) throws JSONSchemaException {
        // Null clears the limit and zero is allowed. Only negative counts are rejected.
        if (value != null && value < 0) {
            throw new JSONSchemaException("Minimum number of list items cannot be negative: " + value);
        }
        set(ATTRIBUTE._minItems, value);
    }

    /**
     * Defines maximum number of items in JSON list
     *
     * @return maximum number
     * @throws JSONSchemaException
     */
    public Integer getMaxItems() throws JSONSchemaException {
        return (Integer) _attributes.get(ATTRIBUTE._maxItems);
    }

    public void setMaxItems(Integer value) throws JSONSchemaException {
        // Null clears the limit and zero is allowed. Minimum and maximum are not checked against
        // each other here.
        if (value != null && value < 0) {
            throw new JSONSchemaException("Maximum number of list items cannot be negative: " + value);
        }
        set(ATTRIBUTE._maxItems, value);
    }

    /**
     * Items in JSON array must be unique.
     *
     * @return true if JSON array must contain only unique items
     * @throws JSONSchemaException
     */
    public Boolean isUniqueItems() throws JSONSchemaException {
        Boolean b = (Boolean) _attributes.get(ATTRIBUTE._uniqueItems);
        // Missing means duplicates are allowed.
        return b != null && b;
    }

    public void setUniqueItems(Boolean value) throws JSONSchemaException {
        set(ATTRIBUTE._uniqueItems, value);
    }

    /**
     * Regular expression a JSON string must match.
     *
     * @return regular expression specified by string
     */
    public String getPattern() throws JSONSchemaException {
        return (String) _attributes.get(ATTRIBUTE._pattern);
    }

    /**
     * The regex is compiled here so an invalid pattern fails when the schema is built, not during
     * validation. The compiled Pattern is not kept; only the string is stored.
     */
    public void setPattern(String value) throws JSONSchemaException {
        if (value != null) {
            try {
                Pattern.compile(value);
            } catch (PatternSyntaxException psex) {
                throw new JSONSchemaException("Invalid regular expression for pattern: " + value + ". ERROR: " + psex, psex);
            } // end try-catch
        } // end if
        set(ATTRIBUTE._pattern, value);
    }

    /**
     * Minimal length of JSON string
     *
     * @return minimal string length
     */
    public Integer getMinLength() throws JSONSchemaException {
        return (Integer) _attributes.get(ATTRIBUTE._minLength);
    }

    public void setMinLength(Integer value) throws JSONSchemaException {
        // Null clears the limit and zero is allowed.
        if (value != null && value < 0) {
            throw new JSONSchemaException("Minimal length cannot be negative: " + value);
        }
        set(ATTRIBUTE._minLength, value);
    }

    /**
     * Maximum length of JSON string to be valid
     *
     * @return maximum length of string
     * @throws JSONSchemaException
     */
    public Integer getMaxLength() throws JSONSchemaException {
        return (Integer) _attributes.get(ATTRIBUTE._maxLength);
    }

    public void setMaxLength(Integer value) throws JSONSchemaException {
        // Null clears the limit. Minimum and maximum lengths are not checked against each other
        // here.
        if (value != null && value < 0) {
            throw new JSONSchemaException("Maximal length cannot be negative: " + value);
        }
        set(ATTRIBUTE._maxLength, value);
    }

    /**
     * Enumeration specifies how value for this schema must look like. Only one of enumeration values must match
     * given value. Enumeration items should be unique or exception will be thrown.
     *
     * @return enumeration
     * @throws JSONSchemaException
     */
    public List getEnum() throws JSONSchemaException {
        return (List) _attributes.get(ATTRIBUTE._enum);
    }

    /**
     * Enumeration must be unique list - duplication of items in one list is not allowed.
     *
     * @param values enumeration
     * @throws JSONSchemaException
     */
    public void setEnum(List values) throws JSONSchemaException {
        // Duplicates are detected with HashSet, so uniqueness follows equals and hashCode. For
        // example, [1, 2, 1] fails on the third item, but Integer 1 and Long 1 count as distinct.
        // A null item is accepted once. Passing null clears the enumeration.
        if (values != null) {
            Set set = new HashSet();
            for (Object value : values) {
                if (set.contains(value)) {
                    throw new JSONSchemaException("Enumeration must contain only UNIQUE items. Duplicate item(s) found: " + value);
                }
                set.add(value);
            }
        }
        set(ATTRIBUTE._enum, values);
    }

    /**
     * Enumeration will be set to list of objects from parameter unless specified parameter is <b>null</b>
     * in which case enumeration will be reset to <b>null</b> (undefined) value.
     *
     * @param values list of values to be enumerated by this schema
     * @throws JSONSchemaException in case items of given array are not unique and duplicates are found
     */
    public void setEnum(Object[] values) throws JSONSchemaException {
        // Duplicates are checked here and again by the List overload, so both entry points reject
        // the same input.
        if (values != null) {
            Set set = new HashSet();
            for (Object value : values) {
                if (set.contains(value)) {
                    throw new JSONSchemaException("Enumeration must contain only UNIQUE items. Duplicate item(s) found: " + value);
                }
                set.add(value);
            }
        }
        if (values != null) {
            setEnum(Arrays.asList(values));
        } else {
            setEnum((List) null);
        }
    }

    

    /**
     * The order of the branches matters. Lists are used directly, other Collections and Iterables
     * are copied, and arrays of any component type, including primitive arrays, take the first
     * branch. Any other single object becomes a one-element enumeration.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setEnum(Object values) throws JSONSchemaException {
        if (values == null) {
            setEnum((List) null);
        } else if (values.getClass().isArray()) {
            setEnum(new NonResizableListForArray(values));
        } else if (values instanceof List) {
            setEnum((List) values);
        } else if (values instanceof Collection) {
            List list = new ArrayList();
            Iterator iterator = ((Collection) values).iterator();
            while (iterator.hasNext()) {
                list.add(iterator.next());
            } // end while
            setEnum(list);
        } else if (values instanceof Iterable) {
            List list = new ArrayList();
            for (Object item : (Iterable<Object>) values) {
                list.add(item);
            }
            setEnum(list);
        } else if (values instanceof Iterator) {
            List list = new ArrayList();
            while (((Iterator) values).hasNext()) {
                list.add(((Iterator) values).next());
            }
            setEnum(list);
        } else if (values instanceof Enumeration) {
            setEnum(Collections.list((Enumeration<Object>) values));
        } else if (values instanceof Class && ((Class) values).isEnum()) {
            try {
                Method valuesMethod = ((Class) values).getMethod("values");
                Object[] constants = (Object[]) valuesMethod.invoke(values);
                String[] names = new String[constants.length];
                for (int i = 0; i < constants.length; i++) {
                    names[i] = "" + constants[i];
                } // end for
                setEnum(names);
                setEnum(constants);
            } catch (Throwable e) {
                throw new JSONSchemaException("Failed to build schema enumeration from enumeration class: " + values);
            }
        } else {
            setEnum(Collections.singletonList(values));
        }
    }

    /**
     * The stored default is never handed out directly. Scalars and strings are returned as is.
     * Maps and lists are shallow-copied, so their elements are shared. Anything else is cloned, so
     * each call returns a fresh object.
     */
    public Object getDefault() throws JSONSchemaException {
        Object prototype = _attributes.get(ATTRIBUTE._default);
        if (prototype == null) {
            return null;
        }
        if (Utilities.isScalarOrString(prototype)) {
            return prototype;
        }
        if (prototype instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<Object, Object>();
            for (Object key : ((Map) prototype).keySet()) {
                map.put(key, ((Map) prototype).get(key));
            }
            return map;
        }
        if (prototype instanceof List) {
            List<Object> list = new ArrayList<Object>();
            for (Object element : (List) prototype) {
                list.add(element);
            }
            return list;
        }
        try {
            // getDeclaredMethod finds only a clone method declared on the runtime class itself,
            // not one inherited. Any lookup or invocation failure becomes JSONSchemaException.
            Method cloneMethod = prototype.getClass().getDeclaredMethod("clone");
            return cloneMethod.invoke(prototype);
        } catch (Throwable e) {
            throw new JSONSchemaException("Failed to clone non-primitive default " + prototype + ": " + e, e);
        }
    }

    public boolean hasDefault() {
        return exists(ATTRIBUTE._default);
    }

    /**
     * Default value to be used if no value present. Non-scalar values other than maps and lists
     * must be cloneable; a clone is stored.
     *
     * @param value
     * @throws JSONSchemaException
     */
    public void setDefault(Object value) throws JSONSchemaException {
        // Only values that are not scalars, strings, maps or lists are cloned on the way in, and
        // they must implement Cloneable. Maps and lists are stored as given and copied on read by
        // getDefault.
        if (value != null
                && !Utilities.isScalarOrString(value)
                && !(value instanceof Map)
                && !(value instanceof List)) {
            if (!(value instanceof Cloneable)) {
                throw new JSONSchemaException("Default MUST be cloneable or immutable object.");
            }
            try {
                Method cloneMethod = value.getClass().getDeclaredMethod("clone");
                value = cloneMethod.invoke(value);
            } catch (Throwable e) {
                throw new JSONSchemaException("Failed to clone non-primitive default " + value + ": " + e, e);
            } // end try-catch
        }
        set(ATTRIBUTE._default, value);
    }

    /**
     * Title property of schema
     *
     * @return title of schema
     * @throws JSONSchemaException
     */
    public String getTitle() throws JSONSchemaException {
        return (String) _attributes.get(ATTRIBUTE._title);
    }

    public void setTitle(String value) throws JSONSchemaException {
        set(ATTRIBUTE._title, value);
    }

    /**
     * Description property of schema.
     *
     * @return description of schema
     * @throws JSONSchemaException
     */
    public String getDescription() throws JSONSchemaException {
        return (String) _attributes.get(ATTRIBUTE._description);
    }

    public void setDescription(String value) throws JSONSchemaException {
        set(ATTRIBUTE._description, value);
    }

    /**
     * Format property specified for schema.
     *
     * @return format of JSON described by schema
     * @throws JSONSchemaException
     */
    public JSONValueFormat getFormat() throws JSONSchemaException {
        return (JSONValueFormat) _attributes.get(ATTRIBUTE._format);
    }

    public void setFormat(JSONValueFormat value) throws JSONSchemaException {
        set(ATTRIBUTE._format, value);
    }

    /**
     * This numerical attribute defines the value by which JSON-value described by schema
     * must be divisible without remainder.
     *
     * @return divider to check if value described by schema is dividable by this argument
     * @throws JSONSchemaException
     */
    public Number getDivisibleBy() throws JSONSchemaException {
        return (Number) _attributes.get(ATTRIBUTE._divisibleBy);
    }

    public void setDivisibleBy(Number value) throws JSONSchemaException {
        set(ATTRIBUTE._divisibleBy, value);
    }

    /**
     * Attribute defines types which the value must not have.
     *
     * @return disallow
     * @throws JSONSchemaException
     */
    public List<JSONValueType> getDisallow() throws JSONSchemaException {
        Object value = _attributes.get(ATTRIBUTE._disallow);
        if (value == null) {
            return null;
        }
        @SuppressWarnings("unchecked") List<JSONValueType> list = (List<JSONValueType>) value;
        return list;
    }

    /**
     * A single disallowed type is stored as a one-element list, matching the shape returned by
     * getDisallow.
     */
    public void setDisallow(JSONValueType type) throws JSONSchemaException {
        set(ATTRIBUTE._disallow, type != null ? Collections.singletonList(type) : null);
    }

    public void setDisallow(JSONValueType[] types) throws JSONSchemaException {
        set(ATTRIBUTE._disallow, types != null ? Arrays.asList(types) : null);
    }

    private void setDisallow(List<JSONValueType> types) throws JSONSchemaException {
        set(ATTRIBUTE._disallow, types);
    }

    /**
     * Definitions this schema extends, returned as a list whether stored as list, array or single value.
     * @return extends
     * @throws JSONSchemaException
     */
    @SuppressWarnings("unchecked")
    public List<JSONValueExtends> getExtends() throws JSONSchemaException {
        Object value = _attributes.get(ATTRIBUTE._extends);
        if (value == null) {
            return null;
        }
        // The stored value may be a list, an array, or a single value, because
        // setExtends(JSONValueExtends) stores its argument without wrapping it. Any other type is
        // rejected.
        if (value instanceof List) {
            return (List<JSONValueExtends>) value;
        } // end if
        if (value.getClass().isArray()) {
            return Arrays.asList((JSONValueExtends[]) value);
        } // end if
        if (value instanceof JSONValueExtends) {
            return Collections.singletonList((JSONValueExtends) value);
        }
        throw new JSONSchemaException("Illegal type definition: " + value);
    }

    public void setExtends(JSONValueExtends extend) throws JSONSchemaException {
        set(ATTRIBUTE._extends, extend);
    }

    public void setExtends(JSONValueExtends[] extend) throws JSONSchemaException {
        set(ATTRIBUTE._extends, extend != null ? Arrays.asList(extend) : null);
    }

    private void setExtends(List<JSONValueExtends> extend) throws JSONSchemaException {
        set(ATTRIBUTE._extends, extend);
    }

    /**
     * Schema {@link URI}.
     *
     * @return schema's {@link URI}
     * @throws JSONSchemaException
     */
    public URI getId() throws JSONSchemaException {
        return (URI) _attributes.get(ATTRIBUTE._id);
    }

    public void setId(URI value) throws JSONSchemaException {
        set(ATTRIBUTE._id, value);
    }

    /**
     * Reference to another schema, e.g. addressed by its {@link #getId()}.
     *
     * @return {@link URI} of schema which is referenced from this schema
     * @throws JSONSchemaException
     */
    public URI get$ref() throws JSONSchemaException {
        return (URI) _attributes.get(ATTRIBUTE.$ref);
    }

    public void set$ref(URI value) throws JSONSchemaException {
        set(ATTRIBUTE.$ref, value);
    }

    /**
     * This {@link URI} points to a JSON document, which should be used as a hyper-schema to describe structure
     * of the current schema.
     *
     * @return schema defining this schema
     * @throws JSONSchemaException
     */
    public URI get$schema() throws JSONSchemaException {
        return (URI) _attributes.get(ATTRIBUTE.$schema);
    }

    public void set$schema(URI value) throws JSONSchemaException {
        set(ATTRIBUTE.$schema, value);
    }

    /**
     * This schema attribute describes hyper-text definitions. See {@link JLink}
     * definition for more details.
     * @return links
     */
    public List<JLink> getLinks() {
        return (List<JLink>) _attributes.get(ATTRIBUTE._links);
    }

    public void setLinks(List<JLink> links) throws JSONSchemaException {
        set(ATTRIBUTE._links, links);
    }

    public void setLinks(JLink[] links) throws JSONSchemaException {
        set(ATTRIBUTE._links, links != null ? Arrays.asList(links) : null);
    }

    public FRAGMENT_PROTOCOL getFragmentResolution() {
        return (FRAGMENT_PROTOCOL) _attributes.get(ATTRIBUTE._fragmentResolution);
    }

    public void setFragmentResolution(FRAGMENT_PROTOCOL value) throws JSONSchemaException {
        set(ATTRIBUTE._fragmentResolution, value);
    }

    /**
     * Readonly property specified for hyper-schema
     * @return readonly property
     */
    public Boolean isReadonly() {
        // An absent attribute reads as false.
        if (exists(ATTRIBUTE._readonly)) {
            return (Boolean) _attributes.get(ATTRIBUTE._readonly);
        }
        return false; // default is FALSE
    }

    public void setReadonly(Boolean value) {
        set(ATTRIBUTE._readonly, value);
    }

    /**
     * Content encoding - charset name used to convert value described by schema to string.
     *
     * @return content encoding
     */
    public String getContentEncoding() {
        return (String) _attributes.get(ATTRIBUTE._contentEncoding);
    }

    public void setContentEncoding(String value) throws JSONSchemaException {
        // Null clears the encoding. An unsupported name throws JSONSchemaException. A
        // syntactically illegal name makes Charset.isSupported throw IllegalCharsetNameException
        // instead.
        if (value != null && !Charset.isSupported(value)) {
            throw new JSONSchemaException("Unsupported content encoding: " + value);
        }
        set(ATTRIBUTE._contentEncoding, value);
    }

    public URI getPathStart() throws JSONSchemaException {
        return (URI) _attributes.get(ATTRIBUTE._pathStart);
    }

    public void setPathStart(URI value) throws JSONSchemaException {
        set(ATTRIBUTE._pathStart, value);
    }

    /**
     * Media-type
     *
     * @return media-type
     */
    public String getMediaType() {
        return (String) _attributes.get(ATTRIBUTE._mediaType);
    }

    public void setMediaType(String value) throws JSONSchemaException {
        set(ATTRIBUTE._mediaType, value);
    }

    /**
     * Validation does not stop at the first failure. A dependency schema registered for this
     * schema in the context is checked first, and its result seeds the outcome. Then every
     * attribute validator runs, and then the data validator. The result is true only if all of
     * them pass.
     */
    public boolean validate(JSONValidationContext ctx, Object data, boolean recursive) throws JSONSchemaException {
        boolean result = true;
        // a dependency registered for this schema in the context is validated as well
        JSchema depSchema = ctx.getDependency(this);
        if (depSchema != null) {
            result = depSchema.validate(ctx, data, recursive);
        } // end if
        // Every ATTRIBUTE constant is visited even after a failure, so each validator still gets
        // its turn. Constants without a validator in the context are skipped.
        for (ATTRIBUTE attr : ATTRIBUTE.values()) { // all attributes are validated
            JSONAttributeValidator av = ctx.getValidator(attr);
            if (av != null) {
                if (!av.validate(ctx, data, this)) {
                    result = false;
                } // end if
            } // end if
        } // end for
        // Attribute validators above also receive null data. Only the per-type data validator is
        // skipped for null.
        if (data != null) { // data is validated only if it exists
            JSONDataValidator v = ctx.getValidator(data);
            if (v != null) {
                if (!v.validate(ctx, data, this, recursive)) {
                    result = false;
                } // end if
            } // end if
        } // end if
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // An exact class match is required, so a subclass instance never equals a JSchema. Names
        // are compared first, then the JBase state.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final JSchema other = (JSchema) obj;
        if ((this._name == null) ? (other._name != null) : !this._name.equals(other._name)) {
            return false;
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // This uses the same fields as equals, so equal schemas hash alike. With a null name the
        // own part is 79 * 7 = 553, plus super.hashCode().
        int hash = 7;
        hash = 79 * hash + (this._name != null ? this._name.hashCode() : 0);
        return hash + super.hashCode();
    }

}
