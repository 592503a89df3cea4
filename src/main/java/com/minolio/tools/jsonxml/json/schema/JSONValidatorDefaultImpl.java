package com.minolio.tools.jsonxml.json.schema;

import com.minolio.tools.jsonxml.common.Path;
import com.minolio.tools.jsonxml.common.Utilities;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * This class contains various attribute/type validators for schema elements.
 *
 */
public class JSONValidatorDefaultImpl {
	
	/**
	 * This utility method used to compare 
	 * two object field-by-field. This method compares 
	 * also numbers. 
	 * Comparison try to avoid loops and thus will
	 * fail with {@link JSONSchemaException} after diving 100 levels 
	 * deep in data. 
	 * @param ctx context to be used for comparison
	 * @param data1 data to be compared
	 * @param data2 data to be compared
	 * @param depth current depth of deep comparison
	 * @return <code>true</code> if specified data are same, false otherwise
	 * @throws JSONSchemaException maximal comparison depth exceeded
	 */
	@SuppressWarnings({ "rawtypes" })
	public static boolean same(JSONValidationContext ctx, Object data1, Object data2, int depth) throws JSONSchemaException{
		// Each nested list or map element adds one level, so a self-referencing structure ends
		// here with an exception instead of a stack overflow.
		if(depth > 100)
			throw new JSONSchemaException("Can't compare object to depth deeper than 100 or self-reference(s) exist.");
		
		if(data1 == null && data2 == null)
			return true;
		
		if(data1 == null || data2 == null)
			return false;
		
		if(Utilities.isScalarOrString(data1)){
			if(data1.equals(data2))
				return true;
			else
				return false;
		}
		
		// both are lists
		if(data1 instanceof Iterable && data2 instanceof Iterable){
			Iterator ia = ((Iterable) data1).iterator();
			Iterator ib = ((Iterable) data2).iterator();
			// Lists are compared element by element in order; [1,2] and [2,1] differ, as do lists
			// of different lengths.
			while(ia.hasNext()){
				if(!ib.hasNext())
					return false; // number of elements mismatch
				Object oa = ia.next();
				Object ob = ib.next();
				if(!same(ctx, oa, ob, depth + 1))
					return false;
			}
			// both must be finished simultaneously...
			if(!ib.hasNext())
				return true;
			else
				return false;
		}
		
		// both are objects/maps
		Map ma = ctx.toMap(data1);
		Map mb = ctx.toMap(data2);
		// A null from toMap means the value cannot be read as an object, so it is never the same
		// as anything.
		if(ma == null || mb == null)
			return false;

		// wrong size != same
		if(ma.size() != mb.size())
			return false;
		
		// compare all properties
		for(Object key: ma.keySet()){
			Object oa = ma.get(key);
			Object ob = mb.get(key);
			if(!same(ctx, oa, ob, depth + 1))
				return false;
		}

		// equals (the hard way)
		return true;
	}
	
	/**
	 * Validator for generic type - can be multiple data types, 
	 * takes care also about number class types (integer, number).
	 * Can be &quot;disallow&quot; attribute as well (by taking care
	 * about {@link #_disallow} flag).
	 */
	public static class AV_Type extends JSONAttributeValidator{
		/**
		 * Used to validate 'disallow' attribute - 
		 * returns <code>true</code> if all items failed.
		 */
		boolean _disallow = false;
		
		@Override
		public ATTRIBUTE getAttribute(){
			// to be overriden...
			return ATTRIBUTE._type;
		}
		
		@Override
		public boolean validate(JSONValidationContext ctx, Object data, JSchema schema) throws JSONSchemaException{
			if(schema == null)
				throw new JSONSchemaException(getClass().getName() + "Invalid validator call: schema is null.");
			
			// verify only non-null data
			if(data == null)
				return true;
			
			boolean ok = false;
			Class clazz = data.getClass();
			
			// get expected types
			List<JSONValueType> types = _disallow ? schema.getDisallow() : schema.getType();
			// Nothing to check when no types are listed or ANY is among them.
			if(types == null || types.isEmpty() || types.contains(JSONValueType.ANY))
				return true;
			
			// test expected types (may be more different types)
			for(JSONValueType type: types) {
				if(ok)
					break;
				
				if(type.equals(JSONValueType.ANY)) {
					ok = true;
				}
				else if(type.equals(JSONValueType.STRING)){
					if(data instanceof String)
						ok = true;
				}
				else if(type.equals(JSONValueType.NUMBER)){
					if(data instanceof Number)
						ok = true;
				}
				else if(type.equals(JSONValueType.INTEGER)){
					// Only Byte, Short, Integer and Long count as integers; a Double holding 2.0
					// fails this type.
					if(data instanceof Number)
						ok = (data instanceof Byte || data instanceof Short || data instanceof Integer || data instanceof Long);
				}
				else if(type.equals(JSONValueType.BOOLEAN)){
					if(data instanceof Boolean)
						ok = true;
				}
				else if(type.equals(JSONValueType.ARRAY)){
					// A Java array or a List counts as an array; other Iterables such as a Set do
					// not.
					if(data instanceof List || clazz.isArray())
						ok = true;
				}
				else if(type.equals(JSONValueType.OBJECT)){
					// Any value that is not scalar, string, List or array counts as an object, so
					// plain Java beans are accepted.
					if(data instanceof Map) // native structure
						ok = true;
					else if (!Utilities.isScalarOrString(data) && !(data instanceof List) && !(clazz.isArray())) // java object model
						ok = true;
				}
				else if(type.equals(JSONValueType.NULL)){
					// can't be here
				}
				else if(type.isSchema() && type.getSchema().validate(ctx, data, true)){
					ok = true;
				}
			}

			// With disallow, a match on any listed type is the failure case.
			if(_disallow)
				ok = !ok; // reverse logic - none of disallowed types must be true, that means ok is false
			
			if(ok == false){
				ctx.addValidationError(new JSONValidationError(
						ctx.getPath(), 
						data, 
						schema, 
						getAttribute(), 
						"Invalid data type (" + (data != null ? data.getClass().getName() : "null") + "). " 
							+ (_disallow ? "Disallowed " : "Expected ") + types + "."));
			}
			
			return ok;
		}
	}
	
	/**
	 * Validation of data according required attribute in schema 
	 * (this is validator of {@link ATTRIBUTE#_required} attribute).
	 * 
	 */
	public static class AV_Required extends JSONAttributeValidator{
		
		@Override
		public boolean validate(JSONValidationContext ctx, Object data, JSchema schema) throws JSONSchemaException{
			// only non-null non-available value for mandatory schema
			if(schema.isRequired() && data == null) {
				ctx.addValidationError(new JSONValidationError(
						ctx.getPath(),
						data,
						schema,
						getAttribute(), 
						"Missing mandatory value."));
				return false;
			}
			
			return true;
		}

		@Override
		public ATTRIBUTE getAttribute() {
			return ATTRIBUTE._required;
		}
	}
	
	/**
	 * Validates dependencies on <b>object</b> properties.
	 * <p/>
	 * Each existing property/key can depend on another key to exist 
	 * (dependency given as string) or on its value being valid against 
	 * a schema (dependency given as schema) - otherwise the data is invalid.
	 * 
	 */
	public static class AV_Dependencies extends JSONAttributeValidator {

		@Override
		public ATTRIBUTE getAttribute() {
			return ATTRIBUTE._dependencies;
		}
		
		@Override
		public boolean validate(JSONValidationContext ctx, Object data, JSchema schema) throws JSONSchemaException {
			if(ctx == null || schema == null)
				throw new JSONSchemaException("Invalid context or schema: neither can be null.");
			
			Map<String, Object> deps = schema.getDependencies();
			if(deps == null || deps.isEmpty())
				return true;
			
			if(data == null)
				return true;
			
			// for easy readability
			Map map = ctx.toMap(data);
			// Data that cannot be read as an object fails when dependencies are defined.
			if(map == null){
				ctx.addValidationError(new JSONValidationError(
						ctx.getPath(), 
						data, 
						schema, 
						getAttribute(), 
						"Failed to test dependencies for non-object."));
				return false;
			}

			boolean ok = true;
			for(String dep: deps.keySet()){
				// Only keys present in the data are checked. A string dependency requires the
				// named key to be present as well; a schema dependency validates the value under
				// the key itself.
				if(map.containsKey(dep)){ // it makes sence to test dependencies only for existing key...
					Object v = deps.get(dep);
					if(v instanceof JSchema){
						if(!((JSchema) v).validate(ctx, map.get(dep), true)){
							ctx.addValidationError(new JSONValidationError(
									ctx.getPath(), 
									data, 
									schema, 
									getAttribute(), 
									"Dependency validatione failed: " + dep));
							ok = false;
						}						
					}
					else if (v instanceof String){
						if(!map.containsKey(v)){
							ctx.addValidationError(new JSONValidationError(
									ctx.getPath(), 
									data, 
									schema, 
									getAttribute(), 
									"Missing dependency: " + dep));
							ok = false;						
						}
					}
					else
						throw new JSONSchemaException("Invalid dependency value: must be schema or string, found " + v);
				}
			}
			
			return ok;
		}		
	}
	
	/**
	 * Minimum of number value
	 * 
	 * @see Utilities#isNumericClass(Class)
	 * 
	 */
	public static class AV_Minimum extends JSONAttributeValidator{
		@Override
		public ATTRIBUTE getAttribute(){
			return ATTRIBUTE._minimum;
		}

		/**
		 * The exclusive flag is read by this validator, so it is listed as tested here too.
		 */
		@Override
		public Iterable<ATTRIBUTE> getTestedAttributes(){
			List<ATTRIBUTE> l = new ArrayList<ATTRIBUTE>(2);
			l.add(getAttribute());
			l.add(ATTRIBUTE._exclusiveMinimum);
			return l;
		}

		@Override
		public boolean validate(JSONValidationContext ctx, Object data, JSchema schema) throws JSONSchemaException{
			if(ctx == null || schema == null)
				throw new JSONSchemaException("Invalid context or schema: neither can be null.");
			if(data == null || !schema.exists(getAttribute()))
				return true;

			Number min = schema.getMinimum();
			boolean exclusive = schema.isExclusiveMinimum();

			// Non-numeric data passes; only numbers are range-checked.
			if(Utilities.isNumericClass(data.getClass())){
				// Both sides are compared as doubles, so long values above 2^53 lose precision:
				// 9007199254740993 compares as 9007199254740992.
				double val = ((Number) data).doubleValue();
				double mind = min.doubleValue();
				
				int res = val < mind ? -1 : (val == mind ? 0 : 1);

				if(res < 0){
					ctx.addValidationError(new JSONValidationError(
							ctx.getPath(), 
							data, 
							schema, 
							getAttribute(), 
							"Value is less than minimum [" + min + "]: " + data + "."));
					return false;
				}
				else if(exclusive && res == 0){
					ctx.addValidationError(new JSONValidationError(
							ctx.getPath(), 
							data, 
							schema, 
							getAttribute(), 
							"Value equals to exclusive minimum [" + min + "]."));
					return false;
				}
			}
			
			return true;
		}
	}

	/**
	 * Maximum of number value.
	 * 
	 * @see Utilities#isNumericClass(Class)
	 */
	public static class AV_Maximum extends JSONAttributeValidator{

		@Override
		public ATTRIBUTE getAttribute(){
			return ATTRIBUTE._maximum;
		}

		@Override
		public Iterable<ATTRIBUTE> getTestedAttributes(){
			List<ATTRIBUTE> l = new ArrayList<ATTRIBUTE>(2);
			l.add(getAttribute());
			l.add(ATTRIBUTE._exclusiveMaximum);
			return l;
		}

		@Override
		public boolean validate(JSONValidationContext ctx, Object data, JSchema schema) throws JSONSchemaException{
			if(ctx == null || schema == null)
				throw new JSONSchemaException("Invalid context or schema: neither can be null.");
			if(data == null || !schema.exists(getAttribute()))
				return true;

			Number max = schema.getMaximum();
			boolean exclusive = schema.isExclusiveMaximum();
			if(Utilities.isNumericClass(data.getClass())){
				double val = ((Number) data).doubleValue();
				double maxd = max.doubleValue();
				int res = val > maxd ? 1 : (val == maxd ? 0 : -1);
				if(res > 0){
					ctx.addValidationError(new JSONValidationError(
							ctx.getPath(), 
							data, 
							schema, 
							getAttribute(), 
							"Value is greater than maximum [" + max + "]: " + data + "."));
					return false;
				}
				else if(exclusive && res == 0){
					ctx.addValidationError(new JSONValidationError(
							ctx.getPath(), 
							data, 
							schema, 
							getAttribute(), 
							"Value equals to exclusive maximum [" + max + "]."));
					return false;
				}
			}
			
			return true;
		}
	}

	/**
	 * Minimal number of items in array.
	 */
	public static class AV_MinItems extends JSONAttributeValidator{

		@Override
		public ATTRIBUTE getAttribute(){
			return ATTRIBUTE._minItems;
		}

		@Override
		public boolean validate(JSONValidationContext ctx, Object data, JSchema schema) throws JSONSchemaException{
			if(ctx == null || schema == null)
				throw new JSONSchemaException("Invalid context or schema: neither can be null.");
			
			Collection coll = ctx.toCollection(data);
			if(coll == null || !schema.exists(getAttribute()))
				return true;

			Number min = schema.getMinItems();
			Integer count = coll.size();
			if(count < min.intValue()){
				ctx.addValidationError(new JSONValidationError(
						ctx.getPath(), 
						data, 
						schema, 
						getAttribute(), 
						"Too few elements in array. Minimum is " + min + ", actually " + count + "."));
				return false;
			}
			
			return true;
		}
	}

	/**
	 * Maximal number of items in array.
	 */
	public static class AV_MaxItems extends JSONAttributeValidator{

		@Override
		public ATTRIBUTE getAttribute(){
			return ATTRIBUTE._maxItems;
		}

		@Override
		public boolean validate(JSONValidationContext ctx, Object data, JSchema schema) throws JSONSchemaException{
			if(ctx == null || schema == null)
				throw new JSONSchemaException("Invalid context or schema: neither can be null.");
			
			Collection coll = ctx.toCollection(data);
			if(coll == null || !schema.exists(getAttribute()))
				return true;
			
			Number max = schema.getMaxItems();
			Integer count = coll.size();
			if(count > max.intValue()){
				ctx.addValidationError(new JSONValidationError(
						ctx.getPath(), 
						data, 
						schema, 
						getAttribute(), 
						"Too many elements in array. Maximum is " + max + ", actually " + count + "."));
				return false;
			}

			return true;
		}
	}

	/**
	 * Implementation of unique items in array: the point is to 
	 * identify all objects that are same.
	 * 
	 */
	public static class AV_UniqueItems extends JSONAttributeValidator{
		private boolean _stopOnFirstError = true;
		
		@Override
		public ATTRIBUTE getAttribute(){
			return ATTRIBUTE._uniqueItems;
		}

		@SuppressWarnings("rawtypes")
		@Override
		public boolean validate(JSONValidationContext ctx, Object data, JSchema schema) throws JSONSchemaException{
			if(ctx == null || schema == null)
				throw new JSONSchemaException("Invalid context or schema: neither can be null.");
			
			Collection coll = ctx.toCollection(data);
			if(coll == null || !schema.exists(getAttribute()))
				return true;
			
			if(!schema.isUniqueItems())
				return true;
			
			boolean ok = true;

			boolean allDuplicates = !isStopOnFirstError();
			Set<String> duplicateIdxs = allDuplicates ? new HashSet<String>() : null;
			
			Iterator ia = coll.iterator();
			int idxA = 0;
			while(ia.hasNext()){
				Object oa = ia.next();
				// A fresh inner iterator per outer element makes this a pairwise O(n^2) scan; the
				// collection must allow repeated iteration.
				Iterator ib = coll.iterator();
				int idxB = 0;
				while(ib.hasNext()){
					Object ob = ib.next();
					// Equal indexes are skipped so an element is never compared with itself; depth
					// restarts at 0 for each pair.
					if(idxA != idxB && JSONValidatorDefaultImpl.same(ctx, oa, ob, 0)){
						
						boolean createError = true;
						
						String key = null;
						if(allDuplicates){
							// Every duplicate pair is found twice, as (a,b) and as (b,a). The key
							// orders the indexes so it is reported once: in [x, y, x] the pair is
							// met at idxA 0 and idxA 2, both giving "0-2".
							key = Math.min(idxA, idxB) + "-" + Math.max(idxA, idxB);
							if(duplicateIdxs.contains(key))
								createError = false;
							else
								duplicateIdxs.add(key);
						}
						if(createError)
							ctx.addValidationError(new JSONValidationError(
									ctx.getPath(), 
									data, 
									schema, 
									getAttribute(), 
									"Duplicate items in array at [" + idxA + "] and [" + idxB + "]."));
						
						ok = false;
						// By default the first duplicate ends validation, so only one error is
						// added.
						if(isStopOnFirstError())
							return ok;
					}
					idxB++;
				}
				idxA++;
			}

			return ok;
		}

		public boolean isStopOnFirstError(){
			return _stopOnFirstError;
		}

		public void setStopOnFirstError(boolean stopOnFirstError){
			this._stopOnFirstError = stopOnFirstError;
		}
		
	}	
	/**
	 * Validation of regular expression (regex style pattern).
	 * 
	 */
	public static class AV_Pattern extends JSONAttributeValidator{
		@Override
		public ATTRIBUTE getAttribute(){
			return ATTRIBUTE._pattern;
		}
		
		@Override
		public boolean validate(JSONValidationContext ctx, Object data, JSchema schema) throws JSONSchemaException{
			if(ctx == null || schema == null)
				throw new JSONSchemaException("Invalid context or schema: neither can be null.");
			
			if(!(data instanceof String) || !schema.exists(getAttribute()))
				return true;
			
			// String.matches requires the whole string to match: pattern "ab" does not match
			// "xaby". Non-string data passes.
			if(!((String) data).matches(schema.getPattern())){
				ctx.addValidationError(new JSONValidationError(
						ctx.getPath(), 
						data, 
						schema, 
						getAttribute(), 
						"Value does not match regular expression [" + schema.getPattern() + "]: " + data));
				return false;
			}
			
			return true;
		}
	}

	/**
	 * String lenght validation minimal case.
	 * 
	 */
	public static class AV_MinLength extends JSONAttributeValidator{
		@Override
		public ATTRIBUTE getAttribute(){
			return ATTRIBUTE._minLength;
		}

		@Override
		public boolean validate(JSONValidationContext ctx, Object data, JSchema schema) throws JSONSchemaException{
			if(ctx == null || schema == null)
				throw new JSONSchemaException("Invalid context or schema: neither can be null.");
			
			if(!(data instanceof String) || !schema.exists(getAttribute()))
				return true;
			
			Integer min = schema.getMinLength();
			// Length counts UTF-16 code units, so a character outside the basic plane counts as 2.
			if(((String) data).length() < min.intValue()){
				ctx.addValidationError(new JSONValidationError(
						ctx.getPath(), 
						data, 
						schema, 
						getAttribute(), 
						"Too short string [" + min + "]: " + ((String) data).length() + ", " + data + "."));
				return false;
			}

			return true;
		}
	}

	/**
	 * String lenght validation maximal case.
	 * 
	 */
	public static class AV_MaxLength extends JSONAttributeValidator{
		@Override
		public ATTRIBUTE getAttribute(){
			return ATTRIBUTE._maxLength;
		}
		@Override
		public boolean validate(JSONValidationContext ctx, Object data, JSchema schema) throws JSONSchemaException{
			if(ctx == null || schema == null)
				throw new JSONSchemaException("Invalid context or schema: neither can be null.");
			
			if(!(data instanceof String) || !schema.exists(getAttribute()))
				return true;
			
			Integer max = schema.getMaxLength();
			if(((String) data).length() > max.intValue()){
				ctx.addValidationError(new JSONValidationError(
						ctx.getPath(), 
						data, 
						schema, 
						getAttribute(), 
						"Too long string [" + max + "]: " + ((String) data).length() + ", " + data + "."));
				return false;
			}
			
			return true;
		}
	}

	/**
	 * This attribute defines an enumeration of possible values that this
	 * instance may take on. If the attribute is present, the instance must have
	 * one of the values in the array.<br/>
	 * <code>
	 * { "type": "string", "enum": ["small", "medium", "large"] }
	 * </code>
	 * 
	 */
	public static class AV_Enum extends JSONAttributeValidator{
		@Override
		public ATTRIBUTE getAttribute(){
			return ATTRIBUTE._enum;
		}

		@Override
		public boolean validate(JSONValidationContext ctx, Object data, JSchema schema) throws JSONSchemaException{
			if(ctx == null || schema == null)
				throw new JSONSchemaException("Invalid context or schema: neither can be null.");
			// verify only non-null data
			if(data == null)
				return true;
		if(!schema.exists(getAttribute()))
			return true;	
			
			List values = schema.getEnum();
			// List lookup uses equals. The fallback lets a string match a Java enum constant
			// through its toString when the enum list holds enum values, judged by its first
			// element.
			if(!values.contains(data)){ // try again in generic way
				if(data instanceof String && values.get(0).getClass().isEnum()){
					for(Object o: values)
						if(data.equals(o.toString()))
							return true;
				}

				ctx.addValidationError(new JSONValidationError(
						ctx.getPath(), 
						data, 
						schema, 
						getAttribute(), 
						"Value is not in list [" + values + "]: " + data + "."));
				return false;
			}
			
			
			return true;
		}
	}
	
	/**
	 * Validator of disallowed types (reversed type validation).
	 */
	public static class AV_Disallow extends AV_Type{
		
		@Override
		public ATTRIBUTE getAttribute(){
			return ATTRIBUTE._disallow;
		}
		
		/**
		 * Reuses the type check with the result inverted and the disallowed list read instead.
		 */
		public AV_Disallow(){
			_disallow = true;
		}
	}

	/**
	 * Validator of number divisibility.
	 */
	public static class AV_DivisibleBy extends JSONAttributeValidator{

		@Override
		public ATTRIBUTE getAttribute(){
			return ATTRIBUTE._divisibleBy;
		}

		@Override
		public boolean validate(JSONValidationContext ctx, Object data, JSchema schema) throws JSONSchemaException{
			if(ctx == null || schema == null)
				throw new JSONSchemaException("Invalid context or schema: neither can be null.");
			
			if(!(data instanceof Number) || !schema.exists(getAttribute()))
				return true;
			
			Number divider = schema.getDivisibleBy();
			if(divider.equals(0))
				throw new JSONSchemaException("Divider SHOULD NOT be 0 in schema " + schema);
			
			// Divisibility is tested in decimal, so 0.3 is divisible by 0.1 although the double
			// quotient is not whole; a quotient that is not finite fails. The reported "reminder" is
			// the fractional part of the double quotient, not the integer remainder: 10 by 4 gives
			// 2.5, so 0.5 is shown rather than 2.
			double result = (((Number) data).doubleValue()) / divider.doubleValue();
			if(!Double.isFinite(result) || new BigDecimal(data.toString()).remainder(new BigDecimal(divider.toString())).signum() != 0){
				ctx.addValidationError(new JSONValidationError(
						ctx.getPath(), 
						data, 
						schema, 
						getAttribute(), 
						"Value is not divisible by [" + divider + "] without reminder: " + data + ", reminder is " + (result - ((long) result)) + "."));
				return false;				
			}
			
			return true;
		}
	}
	
	/**
	 * Validator of value formats.
	 */
	public static class AV_Format extends JSONAttributeValidator{
		@Override
		public ATTRIBUTE getAttribute(){
			return ATTRIBUTE._format;
		}

		@Override
		public boolean validate(JSONValidationContext ctx, Object data, JSchema schema) throws JSONSchemaException{
			if(ctx == null || schema == null)
				throw new JSONSchemaException("Invalid context or schema: neither can be null.");
			
			if(data == null || !schema.exists(getAttribute()))
				return true;
			
			JSONValueFormat fmt = schema.getFormat();
			
			// The catch order below is required: NumberFormatException and PatternSyntaxException
			// both extend IllegalArgumentException, so they must stay ahead of it or the compiler
			// rejects them as unreachable. Any caught exception adds its own error and then falls
			// through to the generic error at the end, so a failed parse reports two errors.
			try{
				if(fmt.equals(JSONValueFormat.DATE_TIME)){
					if(data instanceof String){
						JSONValueFormat.F_DATE_TIME.parse((String) data);
						return true;
					}
					else if(data instanceof Date)
						return true;
				}
				else if(fmt.equals(JSONValueFormat.DATE)){
					if(data instanceof String){
						JSONValueFormat.F_DATE.parse((String) data);
						return true;
					}
					else if(data instanceof Date)
						return true;
				}
				else if(fmt.equals(JSONValueFormat.TIME)){
					if(data instanceof String){
						JSONValueFormat.F_TIME.parse((String) data);
						return true;
					}
					else if(data instanceof Date)
						return true;
				}
				else if(fmt.equals(JSONValueFormat.UTC_MILLISEC)){
					// Any non-negative Number is accepted as a millisecond timestamp.
					if(data instanceof Number && ((Number) data).longValue() >= 0)
						return true;
				}
				else if(fmt.equals(JSONValueFormat.REGEX)){
					if(data instanceof String){
						Pattern.compile((String) data);
						return true;
					}
				}
				else if(fmt.equals(JSONValueFormat.COLOR)){
					if(data instanceof JSONValueFormat.F_COLOR_NAME)
						return true;
					else if(data instanceof String && ((String) data).length() > 1){
						String color = (String) data;
						if(color.startsWith("#")){
							// Exactly 3 or 6 hex digits after '#', e.g. "#fa0" or "#ffaa00".
							if(color.matches("#[0-9a-fA-F]{3}") || color.matches("#[0-9a-fA-F]{6}"))
								return true;
						}
						else if(color.startsWith("rgb(")){
							// Three 0-255 values separated by commas with no spaces:
							// "rgb(255,0,10)" passes, "rgb(256,0,0)" fails.
							if(color.matches("rgb\\(\\b(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\,){2}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\b\\)"))
								return true;
						}
						else if(JSONValueFormat.F_COLOR_NAME.valueOf(color) != null)
							return true;
					}
				}
				else if(fmt.equals(JSONValueFormat.STYLE)){
					if(data instanceof String){
						// Only the surrounding braces are checked, not the content.
						return ((String) data).startsWith("{") && ((String) data).endsWith("}");
				}
				}
				else if(fmt.equals(JSONValueFormat.PHONE)){
					// Accepts plain digit groups, a "(area)" prefix form, or a '+' international
					// form, each with optional " ext. N" parts. Since && binds tighter than ||,
					// any Number is accepted regardless of the pattern.
					if(data instanceof String && ((String) data).matches("[0-9][ ,0-9]*( ext. [0-9]+)*|\\([0-9]+\\)[ ,\\-,0-9]+( ext. [0-9]+)*|\\+[0-9]+[ ,0-9]+( ext. [0-9]+)*") || data instanceof Number)
					return true;
				}
				else if(fmt.equals(JSONValueFormat.URI)){
					if(data instanceof String){
						try{
							new URI((String) data);
							return true;
						}
						catch(URISyntaxException usex){
							// skip it, return false anyway
						}
					}
				}
				else if(fmt.equals(JSONValueFormat.EMAIL)){
					// The top-level domain must be 2 to 4 letters.
					if(data instanceof String && ((String) data).matches("\\b[A-Za-z0-9._%-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}\\b"))
					return true;
				}
				else if(fmt.equals(JSONValueFormat.IP_ADDRESS)){
					if(data instanceof String){
						boolean isIP = ((String) data).matches("\\b(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\b");
						if(isIP)
							return true;
				}
				}
				else if(fmt.equals(JSONValueFormat.IPV6)){
					if (data instanceof String) {
						boolean OK = true;
						// Groups are split on ':' and parsed as hex into eight slots. Without an
						// empty group all eight must be present: "1:2:3" leaves null slots and
						// fails. Non-hex text ends in NumberFormatException, caught below as a
						// format error.
						String[] ip = ((String) data).split(":");
						Integer[] ip6 = new Integer[8];
						int zeroIdx = -1;
						for (int i = 0; i < ip.length; i++) {
							if (i == ip6.length) {
								// more than eight groups
								OK = false;
								break;
							}
							if ("".equals(ip[i])) {
								ip6[i] = 0;
								zeroIdx = i;
								break;
							}
							ip6[i] = Integer.parseInt(ip[i], 16);
						}
						if (zeroIdx != -1) {
							// The groups after the empty one are aligned to the end of the eight
							// slots by counting back with shift = 8 - number of split parts; the
							// slots between them and the empty group are zero.
							int shift = ip6.length - ip.length;
							for (int i = ip6.length - 1; i > zeroIdx; --i) {
								if (i - shift <= zeroIdx || "".equals(ip[i - shift]))
									ip6[i] = 0;
								else
									ip6[i] = Integer.parseInt(ip[i - shift], 16);
							}
						}
						for (int i = 0; i < ip6.length; ++i) {
							if (ip6[i] == null)
								OK = false;
							else {
								// Each group must fit 16 bits: "1ffff" parses to 131071 and fails;
								// a leading '-' parses to a negative value and fails.
								if ((ip6[i] < 0) || (ip6[i] > 65535))
									OK = false;
							}
						}
						if (OK)
							return true;
					}
				}
				else if(fmt.equals(JSONValueFormat.HOST_NAME)){
					// Under 256 characters in total, with dot-separated labels of 1 to 63
					// characters that start with a letter or digit.
					if (data instanceof String && ((String) data).length() < 256) {
						if (((String) data).matches("[a-zA-Z0-9][a-zA-Z0-9\\-]{0,62}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,62})*"))
							return true;
					}
				}
				else if(fmt.isSchema()){
					if(fmt.getSchema().validate(ctx, data, true))
						return true;
				}
			}
			catch(ParseException pex){
				ctx.addValidationError(new JSONValidationError(
						ctx.getPath(), 
						data, 
						schema, 
						getAttribute(), 
						"Format error [" + fmt + "] for " + data + ". ERROR: " + pex + "."));
			}
			catch(NumberFormatException nfex){
				ctx.addValidationError(new JSONValidationError(
						ctx.getPath(), 
						data, 
						schema, 
						getAttribute(), 
						"Format error [" + fmt + "] for " + data + ". ERROR: " + nfex + "."));
			}
			catch(PatternSyntaxException psex){
				ctx.addValidationError(new JSONValidationError(
						ctx.getPath(), 
						data, 
						schema, 
						getAttribute(), 
						"Format error [" + fmt + "] for " + data + ". ERROR: " + psex + "."));
			}
			catch(IllegalArgumentException iaex){
				ctx.addValidationError(new JSONValidationError(
						ctx.getPath(), 
						data, 
						schema, 
						getAttribute(), 
						"Format error [" + fmt + "] for " + data + ". ERROR: " + iaex + "."));
			}

			// Reached when no branch accepted the data, including unknown formats and data of a
			// type the format does not handle.
			ctx.addValidationError(new JSONValidationError(
					ctx.getPath(), 
					data, 
					schema, 
					getAttribute(), 
					"Unrecognized or invalid format [" + fmt + "] for " + data + "."));
			return false;
		}
	}
	
	/**
	 * This attribute defines the schema(s) that the object extends (inherits all properties from). 
	 * Data must be valid against each extended schema.
	 * <pre>
	 * { "properties": { "gender": { "type": "string" } } }
	 * {
	 *   "extends": { "type": "string" },
	 *   "catchphrase": { "type": "string" },
	 *   "properties": { "alterEgo": { "type": "string" } } 
	 * }
	 * </pre>
	 * equivalent to 
	 * <pre>
	 * { "type": "string" }
	 * { "catchphrase": { "type": "string" }, "alterEgo": {"type": "string"}, "gender": { "type": "string" } }
	 * </pre>
	 * 
	 */
	public static class AV_Extends extends JSONAttributeValidator{
		@Override
		public ATTRIBUTE getAttribute(){
			return ATTRIBUTE._extends;
		}

		@Override
		public boolean validate(JSONValidationContext ctx, Object data, JSchema schema) throws JSONSchemaException{
			if(ctx == null || schema == null)
				throw new JSONSchemaException("Invalid context or schema: neither can be null.");
			
			if(!schema.exists(getAttribute()))
				return true;
			
			boolean result = true;
			List<JSONValueExtends> exts = schema.getExtends();
			// All extended schemas are validated without stopping early so every error is
			// collected; entries that are not schemas are ignored.
			for(JSONValueExtends ext: exts){
				if(ext.isSchema() && !ext.getSchema().validate(ctx, data, true))
					result = false;
			}
			
			return result;
		}
	}	
	
	/**
	 * <code><b>ObjectValidator</b> is a schema validator for objects.</code>
	 * 
	 * Validates <b>properties</b> and assigns missing defaults.
	 * <dl>
	 * <dt>properties</dt>
	 * <dd>
	 * This value contains a list of key-value objects, where key represents name of property
	 * and value representation of property schema (must be valid schema object).
	 * The containing object is named (let's call it) property definition object.
	 * </dd>
	 * </dl>
	 * 
	 * <b>Properties of property definition object MUST be valid JSON schemas.</b>
	 * 
	 */
	public static class ObjectValidator extends JSONDataValidator{
		
		@Override
		public boolean validate(JSONValidationContext ctx, Object data, JSchema schema, boolean recursive) throws JSONSchemaException{
			if(!(data instanceof Map)){
				// Data that is neither a Map nor reflectable is rejected without adding an error.
				if(ctx.getReflectiveBuilder() == null || !ctx.getReflectiveBuilder().testIsReflectable(data))
					return false;
			}
			
			Path path = ctx.getPath();
			
			boolean ok = true;
			Map map = (data instanceof Map ? (Map) data : ctx.getReflectiveBuilder().getReflectable(data));
			
			// properties - test all properties in data
			Set<String> processed = new HashSet<String>();
			for(Object oKey: map.keySet()){
				// Keys are cast to String, so data maps must use string keys.
				String key = (String) oKey;
				Object value = map.get(key);
							
				// ensure correct schema for property defitintion
				JSchema subSchema = schema.getProperty(key);
				// Properties that have no schema are not checked here.
				if(subSchema != null){
					processed.add(key);
					// The path is pushed before and popped after each property so errors carry the
					// property name; push and pop must stay balanced or later paths are wrong.
					path.add(key);
					if(!subSchema.validate(ctx, value, recursive))
						ok = false;
					path.remove();
				}
			}
			
			// properties - verify schema rules for all defined properties (defaults, ect.)
			if(schema.getProperties() != null)
			for(String key: schema.getProperties().keySet()){
				JSchema subSchema = schema.getProperty(key);
				path.add(key);
				
				// handle defaults
				if(!processed.contains(key) && subSchema.hasDefault() && ctx.isAssignMissingDefaults()) {
					try{
						Object value = subSchema.getDefault();
						// This writes into the caller's data, a Map directly or a reflected object
						// through the builder. The default value itself is not validated.
						if(data instanceof Map)
							((Map) data).put(key, value);
						else
							ctx.getReflectiveBuilder().setReflectable(data, key, value);
					}
					catch(Throwable th){
						// Any failure while assigning, including reflection errors, becomes a
						// schema exception carrying the property path.
						throw new JSONSchemaException("Failed to assign default value at " + path + ": " + th, th);
					}
				}
				else if(!processed.contains(key) && !subSchema.validate(ctx, map.get(key), recursive))
					ok = false;
				path.remove();
			}
			
			return ok;
		}
		
		@Override
		public Iterable<ATTRIBUTE> getTestedAttributes(){
			List<ATTRIBUTE> l = new ArrayList<ATTRIBUTE>(2);
			l.add(ATTRIBUTE._properties);
			l.add(ATTRIBUTE._patternProperties);
			l.add(ATTRIBUTE._default);
			return l;
		}
		
	}

	/**
	 * List validator.
	 * 
	 */
	public static class ListValidator extends JSONDataValidator{

		@Override
		public Iterable<ATTRIBUTE> getTestedAttributes(){
			List<ATTRIBUTE> l = new ArrayList<ATTRIBUTE>(3);
			l.add(ATTRIBUTE._items);
			l.add(ATTRIBUTE._minItems);
			l.add(ATTRIBUTE._maxItems);
			l.add(ATTRIBUTE._uniqueItems);
			return l;
		}

		@Override
		public boolean validate(JSONValidationContext ctx, Object data, JSchema schema, boolean recursive) throws JSONSchemaException{
			// Only Iterables are handled; Java arrays are rejected here.
			if(data instanceof Iterable){
				List<JSONValueType> types = schema.getType();
				// No type means no type check, as in AV_Type.
				if(types != null && !types.contains(JSONValueType.ARRAY) && !types.contains(JSONValueType.ANY)){
					ctx.addValidationError(new JSONValidationError(ctx.getPath(), data, schema, ATTRIBUTE._type, "Data type is array [" + data.getClass().getName() + "], expected " + schema.getType()));
					return false;
				}
				else{
					Path path = ctx.getPath();

					boolean ok = true;
					int idx = 0;
					JSchema itemSchema = schema.getItems();
					if(itemSchema == null){
						// A missing items definition adds an error but still leaves the result
						// true.
						ctx.addValidationError(new JSONValidationError(path, data, schema, ATTRIBUTE._items, "Missing items definition for array.", false));
					}
					else{
						// List-level rules (minItems, maxItems, uniqueItems) are checked by their
						// attribute validators against the array's own schema.
						// validate item-level
						Iterable iter = (Iterable) data;
						Iterator iterator = iter.iterator();
						while(iterator.hasNext()){
							Object item = iterator.next();
							// Each item gets its index on the path so errors point at the element;
							// the index is cleared after the loop.
							path.setIndex(idx++, true);
							if(!itemSchema.validate(ctx, item, recursive))
								ok = false;							
						}
					}

					path.setIndex(null, true);
					
					return ok;
				}
			}
			else
				return false;
			
		}
		
	}
	
	/**
	 * Validator for a schema itself.
	 *
	 */
	public static class SchemaValidator extends JSONDataValidator{

		@Override
		public Iterable<ATTRIBUTE> getTestedAttributes(){
			List<ATTRIBUTE> l = new ArrayList<ATTRIBUTE>(16);
			l.add(ATTRIBUTE._title);
			l.add(ATTRIBUTE._description);
			l.add(ATTRIBUTE._id);
			l.add(ATTRIBUTE.$ref);
			l.add(ATTRIBUTE.$schema);
			l.add(ATTRIBUTE._links);
			l.add(ATTRIBUTE._href);
			l.add(ATTRIBUTE._rel);
			l.add(ATTRIBUTE._targetSchema);
			l.add(ATTRIBUTE._method);
			l.add(ATTRIBUTE._enctype);
			l.add(ATTRIBUTE._schema);
			l.add(ATTRIBUTE._fragmentResolution);
			l.add(ATTRIBUTE._readonly);
			l.add(ATTRIBUTE._contentEncoding);
			l.add(ATTRIBUTE._pathStart);
			l.add(ATTRIBUTE._mediaType);
			return l;
		}

		@Override
		public boolean validate(JSONValidationContext ctx, Object data, JSchema schema, boolean recursive) throws JSONSchemaException{
			// The listed attributes are descriptive only and always accepted.
			return true;
		}
	}

}
