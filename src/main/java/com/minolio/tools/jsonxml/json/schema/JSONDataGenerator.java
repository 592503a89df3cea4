/*
 * Builds sample JSON data that fits a JSchema. generate asks the context for a value type and
 * creates a value, then recursively fills maps from the schema's properties and lists from its
 * items schema. GenerationContext makes every random choice: the type, the item count, whether an
 * optional property appears, numbers within minimum and maximum, and strings shaped by format and
 * length limits. The context's Path is shared state. generate pushes each property key or item
 * index before recursing and undoes it afterwards, and willCreate reads the path depth.
 */
package com.minolio.tools.jsonxml.json.schema;

import com.minolio.tools.jsonxml.common.Path;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON Data generator based on JSON Schema.
 */
public class JSONDataGenerator {

    /**
     * Generation Context.
     */
    public static class GenerationContext extends JSONValidationContext {

        /**
         * Bounds for random TIME values, parsed once. If parsing fails both stay 0, and every
         * generated time then comes from instant 0.
         */
        public static long MIN_TIME = 0;
        public static long MAX_TIME = 0;

        static {
            // A parse failure is swallowed so that class loading never fails here.
            try {
                MIN_TIME = JSONValueFormat.F_TIME.parse("00:00:00").getTime();
                MAX_TIME = JSONValueFormat.F_TIME.parse("23:59:59").getTime();
            } catch (Throwable t) {
                // noop
            }
        }

        /**
         * Creates new value of specified type.
         *
         * @param schema
         * @param type
         * @return
         */
        public Object create(JSchema schema, JSONValueType type, int index) throws JSONSchemaException {
            // A null type yields null, which generate returns as is.
            if (type == null) {
                return null;
            }

            // default value gets precedence
            if (schema.hasDefault() && index == 0) {
                return schema.getDefault();
            }

            if (type.equals(JSONValueType.STRING)) {
                return getRandomString(schema, index);
            }

            if (type.equals(JSONValueType.NUMBER)) {
                return getRandomNumber(schema.getMinimum(), schema.getMaximum(), schema.isExclusiveMinimum(), schema.isExclusiveMaximum(), false);
            }

            if (type.equals(JSONValueType.INTEGER)) {
                // The random number is already a whole value held as a double; intValue turns it
                // into an Integer.
                return getRandomNumber(schema.getMinimum(), schema.getMaximum(), schema.isExclusiveMinimum(), schema.isExclusiveMaximum(), true).intValue();
            }

            if (type.equals(JSONValueType.BOOLEAN)) {
                // The random value is scaled to 0..25 and rounded; an even result gives true.
                return Math.round(Math.random() * 25) % 2 == 0;
            }

            if (type.equals(JSONValueType.ANY)) {
                // The random index is below PREDEFINED.length. Any index but the last picks the
                // type at that index of PREDEFINED_TYPES and recurses; the last index gives null.
                int rt = (int)(Math.random() * JSONValueType.PREDEFINED.length);
                if (rt < JSONValueType.PREDEFINED.length - 1) {
                    return create(schema, JSONValueType.PREDEFINED_TYPES[rt], index);
                }
                return null;
            }

            if (type.equals(JSONValueType.ARRAY)) {
                // Returned empty; generate adds the items afterwards.
                return new ArrayList<Object>();
            }

            if (type.equals(JSONValueType.OBJECT)) {
                // LinkedHashMap keeps properties in the order generate adds them.
                return new LinkedHashMap<String, Object>();
            }

            return null;
        }

        /**
         * @return Default number of items
         */
        public int getDefaultItemsCount() {
            // Upper item count used when the schema sets no maxItems.
            return 25;
        }

        /**
         * @param schema
         * @return Number of items generator should create
         */
        public int getItemsCount(JSchema schema) throws JSONSchemaException {
            // define bounds
            Integer min = schema.getMinItems();
            // Example: minItems 30 and no maxItems gives max 25, which is below min, so max
            // becomes 55. With no minItems and maxItems -5, min becomes -30, and a negative result
            // makes generate create no items.
            Integer max = schema.getMaxItems();
            boolean minUndefined = min == null;

            if (min == null) {
                min = 0;
            }

            if (max == null) {
                max = getDefaultItemsCount();
            }

            // try to treat min better...
            if (min > max) {
                if (minUndefined) {
                    // min was not defined:
                    min = max - getDefaultItemsCount();
                } else {
                    // min was defined
                    max = min + getDefaultItemsCount();
                }
            }

            // min <= max; generate number in bounds
            int result = (int)Math.round(Math.random() * (max - min)) + min;
            // The rounded value already lies in [min, max]; the clamps only guard that range.
            if (result < min) {
                result = min;
            }
            if (result > max) {
                result = max;
            }
            return result;
        }

        /**
         * @param schema
         * @return
         */
        public boolean willCreate(JSchema schema) throws JSONSchemaException {
            // create with default only if required
            // or take some risk
            return schema.isRequired()
                || (Math.round(Math.random()) > 0.1)
                || this.getPath().getDepth() < 3;
        }

        /**
         * @param schema
         * @return
         */
        public JSONValueType getItemType(JSchema schema) throws JSONSchemaException {
            // A schema without a type may produce any type. The random index is always below the
            // size, so the fallback to the first type is only a guard.
            List<JSONValueType> vt = schema.getType();
            if (vt == null) {
                return JSONValueType.ANY;
            }
            int rt = (int)(Math.random() * vt.size());
            if (rt < vt.size()) {
                return vt.get(rt);
            }
            return vt.get(0);
        }

        /**
         * @return Default rand range
         */
        public double getDefaultRange() {
            // Width of the random span used when a bound is missing, and divisor for the
            // exclusive-bound step.
            return 1000;
        }

        /**
         * @param min
         * @param max
         * @param excludeMin
         * @param excludeMax
         * @param asInteger
         * @return
         */
        public Number getRandomNumber(Number min, Number max, boolean excludeMin, boolean excludeMax, boolean asInteger) {
            // Without bounds the result is in [0, 1000); as an integer it is rounded, giving 0 to
            // 1000.
            if (min == null && max == null) {
                return asInteger
                    ? (double) (int) Math.round(Math.random() * getDefaultRange())
                    : Math.random() * getDefaultRange();
            }

            double d = Math.random();
            if (max == null) {
                // With only a minimum, e.g. 5, d falls in [5, 1005). An exclusive minimum hit
                // exactly moves to 6 for integers or 5.001 otherwise.
                d = d * getDefaultRange() + min.doubleValue();
                if (excludeMin && d <= min.doubleValue()) {
                    d = min.doubleValue() + (asInteger ? 1d : 1d / getDefaultRange());
                }
            } else if (min == null) {
                // With only a maximum the span is mirrored below it, e.g. (-990, 10] for maximum
                // 10.
                d = max.doubleValue() - d * getDefaultRange();
                if (excludeMax && d >= max.doubleValue()) {
                    d = max.doubleValue() - (asInteger ? 1d : 1d / getDefaultRange());
                }
            } else {
                // Example: min 10, max 20, not integer. The range is 10 and the step is 0.01, so
                // an exclusive minimum hit exactly moves to 10.01, and an exclusive maximum pulls
                // values of 20 or more back by 0.01.
                double range = max.doubleValue() - min.doubleValue();
                d = d * range + min.doubleValue();
                if (excludeMin && d <= min.doubleValue()) {
                    d += asInteger ? 1d : range / getDefaultRange();
                }
                if (excludeMax && d >= max.doubleValue()) {
                    d -= asInteger ? 1d : range / getDefaultRange();
                }
            }
            if (!asInteger) {
                return d;
            }
            // The rounded value is kept within the whole numbers that the bounds allow, e.g. 1 to
            // 9 for an exclusive minimum 0 and an exclusive maximum 10.
            d = Math.round(d);
            if (min != null) {
                // Fractional bounds are handled too: an exclusive minimum 2.5 gives at least 3
                // (floor 2 plus 1), and an exclusive maximum 7.5 gives at most 7 (ceil 8 minus 1).
                d = Math.max(d, excludeMin ? Math.floor(min.doubleValue()) + 1 : Math.ceil(min.doubleValue()));
            }
            if (max != null) {
                d = Math.min(d, excludeMax ? Math.ceil(max.doubleValue()) - 1 : Math.floor(max.doubleValue()));
            }
            // Returned as a double holding a whole number; create turns it into an Integer.
            return (double) (int) d;
        }

        /**
         * Generates string for custom format.
         * @param schema
         * @param index
         * @return
         */
        public Object getCustomString(JSchema schema, int index) {
            // Returns null here, and adjustString passes non-strings through, so a custom format
            // yields null unless a subclass overrides this.
            return null;
        }

        /**
         * Generates string to be used as JSON Schema json value.
         * @param schema
         * @param index
         * @return
         */
        public Object getRandomString(JSchema schema, int index) throws JSONSchemaException {

            // Length limits apply only to strings with a format; the plain fallback at the end
            // ignores minLength and maxLength.
            if (schema.getFormat() != null) {
                JSONValueFormat format = schema.getFormat();
                Integer min = schema.getMinLength();
                Integer max = schema.getMaxLength();
                // be quite indulgent
                if (min == null) {
                    min = 0;
                }
                if (max == null) {
                    // Without maxLength, strings are cut only beyond 65535 characters.
                    max = 65535;
                }

                if (format.isSchema()) {
                    // The format's own schema is generated with this same context and path; a
                    // non-string result comes back unchanged.
                    return adjustString(
                            new JSONDataGenerator().generate(this, format.getSchema()),
                            min,
                            max);
                }

                // get custom value
                if (format.isCustom()) {
                    return adjustString(getCustomString(schema, index), min, max);
                }

                // handle dates
                if (JSONValueFormat.DATE_TIME.equals(format)) {
                    // A random instant between time 0 and now. A formatting failure gives null
                    // instead of an exception.
                    long l = Math.round(Math.random() * (new Date()).getTime());
                    try {
                        return adjustString(JSONValueFormat.F_DATE_TIME.format(new Date(l)), min, max);
                    } catch (Throwable t) {
                        return null;
                    }
                }

                if (JSONValueFormat.DATE.equals(format)) {
                    long l = Math.round(Math.random() * (new Date()).getTime());
                    try {
                        return adjustString(JSONValueFormat.F_DATE.format(new Date(l)), min, max);
                    } catch (Throwable t) {
                        return null;
                    }
                }

                if (JSONValueFormat.TIME.equals(format)) {
                    // A random time of day between 00:00:00 and 23:59:59, taken from the bounds
                    // parsed in the static block.
                    long l = MIN_TIME + Math.round(Math.random() * (MAX_TIME - MIN_TIME));
                    try {
                        return adjustString(JSONValueFormat.F_TIME.format(new Date(l)), min, max);
                    } catch (Throwable t) {
                        return null;
                    }
                }

                // handle colors
                if (JSONValueFormat.COLOR.equals(format)) {
                    // Picks a random color name by index, from 0 to the last one, then applies the
                    // length limits.
                    return adjustString("" + JSONValueFormat.F_COLOR_NAME.values()[(int)Math.round(Math.random() * (JSONValueFormat.F_COLOR_NAME.values().length - 1))], min, max);
                }

                // handle style
                if (JSONValueFormat.STYLE.equals(format)) {
                    return adjustString("{ font-familty: Arial; }", min, max);
                }

                // handle email, phone, etc
                if (JSONValueFormat.EMAIL.equals(format)) {
                    return adjustString("aaa@bbb.ccc", min, max);
                }
                if (JSONValueFormat.PHONE.equals(format)) {
                    return adjustString("(111) 123 4567", min, max);
                }

                // Other formats give the format name plus the index, e.g. "<format>_0", trimmed or
                // padded to the limits.
                return adjustString("" + format.toString() + "_" + index, min, max);
            }

            // Strings without a format are "string_" plus the index, e.g. "string_0".
            return "string_" + index;
        }

        /**
         * Corrects string value if it is too long or too short.
         */
        public Object adjustString(Object object, int minLength, int maxLength) {
            // Example: "abc" with minLength 5 becomes "abc__", and with maxLength 2 it becomes
            // "ab". Non-string values, including null, are returned unchanged.
            if (object instanceof String) {
                String value = (String)object;
                if (value != null) {
                    if (value.length() > maxLength) {
                        value = value.substring(0, maxLength);
                    } else if (value.length() < minLength) {
                        StringBuilder sb = new StringBuilder(value);
                        for (int i = value.length(); i < minLength; i++) {
                            sb.append('_');
                        }
                        value = sb.toString();
                    }
                }
                return value;
            }
            return object;
        }
    }

    /**
     * Generates JSON data based on schema.
     *
     * @param ctx    - generation context
     * @param schema - JSON Schema
     * @return Generated value.
     */
    public Object generate(GenerationContext ctx, JSchema schema) throws JSONSchemaException {
        // A missing subschema, e.g. a property or items with no schema, becomes null in the
        // output.
        if (schema == null) {
            return null;
        }

        // The context's own Path, shared by every recursive call; each step below restores it
        // before returning.
        Path path = ctx.getPath();
        JSONValueType type = ctx.getItemType(schema);

        // Index 0 lets the schema's default win whenever one is set.
        Object object = ctx.create(schema, type, 0);

        if (object instanceof Map) {
            Map map = (Map)object;
            if (schema.hasProperties()) {
                // An optional property is kept when willCreate is true: the property is required,
                // a rounded coin flip comes up 1, or the path depth is below 3. Skipped keys are
                // left out of the map, not set to null.
                for (String key : schema.getProperties().keySet()) {
                    path.add(key);
                    JSchema subschema = schema.getProperty(key);
                    if (ctx.willCreate(subschema)) {
                        map.put(key, generate(ctx, subschema));
                    }
                    // Pops the key pushed above so sibling properties see the parent path.
                    path.remove();
                }
            }
            return map;
        } else if (object instanceof List) {
            List list = (List)object;
            // Every item is generated from the same items schema; the count comes from
            // getItemsCount and may be zero.
            for (int i = 0, count = ctx.getItemsCount(schema); i < count; i++) {

                // The path marks the current item index so nested generation and willCreate see
                // the item position.
                path.setIndex(i, true);
                JSchema subschema = schema.getItems();
                Object item = generate(ctx, subschema);
                list.add(item);
            }
            // Clears the item index after the loop so the path again points at the array itself.
            path.setIndex(null, true);
            return list;
        }

        // Scalars, defaults that are neither Map nor List, and null are returned as created.
        return object;
    }
}
