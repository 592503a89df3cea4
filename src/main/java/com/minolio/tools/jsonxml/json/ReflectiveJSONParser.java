/*
 * Extends JSONParser so that string values become primitives where the formats can convert them,
 * and finished objects are turned into Java objects by the context's reflective builder, with JSON
 * references resolved before and after that build.
 */
package com.minolio.tools.jsonxml.json;

import java.util.ArrayList;
import java.util.List;

public class ReflectiveJSONParser extends JSONParser {

	/**
	 * Paths of the objects the builder replaced, in the order they were built.
	 */
	List<String> reflected = new ArrayList<>();
	
	@Override
	public Object postProcessStringValue(JSONParserContext context, String object) {
		Object result = super.postProcessStringValue(context, object);
		Object primitive = context.getFormats().toPrimitiveValue(result);
		// A null from toPrimitiveValue means no conversion, so the post-processed string is kept.
		if ( primitive != null ) {
			return primitive;
		}
		return result;
	}

	@Override
	public Object postProcessObject(JSONParserContext context, Object object, boolean resolveReferences) {
		// resolve JSON references first
		object = super.postProcessObject(context, object, true);
		
		// build Java object via reflective builder, if any
		if (context.getReflectiveBuilder() != null) {
			Object reflectedObject = context.getReflectiveBuilder().reflectiveBuild(object, context.getPath(), context.getFormats(),
					context.getObjectsRegistry());
			if ( reflectedObject != null ) {
				reflected.add(context.getPath().toString());
			}
			// If the builder returns null, the resolved map or list is passed on unchanged.
			object = reflectedObject != null ? reflectedObject : object;  
		}
		// resolve JSON references again
		if ( resolveReferences ) {
			object = context.getObjectsRegistry().resolveReference(context.getPath().toString(), object);
		}
		return object;
	}

}
