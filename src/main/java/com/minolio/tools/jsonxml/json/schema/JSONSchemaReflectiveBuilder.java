/*
 * Adapts the generic reflective builder to JSchema in both directions. getReflectable turns a
 * schema into a map with lower-camel keys and drops attributes the schema does not set. It also
 * flattens enum constants and mixed attributes into strings or schemas. When reading,
 * reflectiveAdjust converts raw maps, lists and strings found under known element names into
 * schemas, links, URIs and type or format values before the base class assigns them.
 * string2EnumValue maps JSON spellings onto enum constant names, and getReflectableAccessors picks
 * one getter when two read the same key.
 */
package com.minolio.tools.jsonxml.json.schema;

import com.minolio.tools.jsonxml.common.Formats;
import com.minolio.tools.jsonxml.common.ObjectsRegistry;
import com.minolio.tools.jsonxml.common.Path;
import com.minolio.tools.jsonxml.common.ReflectiveBuilder;
import com.minolio.tools.jsonxml.common.StructureProcessingException;
import com.minolio.tools.jsonxml.common.Utilities;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JSONSchemaReflectiveBuilder extends ReflectiveBuilder {
	/**
	 * Compared with the path leaf in reflectiveAdjust: Properties, PatternProperties,
	 * Dependencies, Links and Extends match case-sensitively; Type, Disallow and Format ignore
	 * case.
	 */
	public static final String A_PROPERTIES= "Properties";
	public static final String A_PATTERN_PROPERTIES= "PatternProperties";
	public static final String A_DEPENDENCIES= "Dependencies";
	public static final String A_LINKS= "Links";
	public static final String A_EXTENDS= "Extends";
	public static final String A_TYPE= "Type";
	public static final String A_DISALLOW= "Disallow";
	public static final String A_FORMAT= "Format";	
	
	public JSONSchemaReflectiveBuilder() {
		mapClass("JSchema",JSchema.class);
	}
	
	@Override
	public Map<String,Object> getReflectable(Object object) {
		Map<String,Object> map= super.getReflectable(object);
		Map<String,Object> result= new LinkedHashMap<String,Object>();
		for (String key : map.keySet()) {
			Object val= map.get(key);
			// For a JSchema, the key is turned into its ATTRIBUTE constant, e.g. "Type" becomes
			// "_type", while "$"-prefixed keys keep no underscore. Values of attributes the schema
			// does not hold are nulled and skipped. Keys with no matching constant fall into the
			// catch and keep their value.
			if (object instanceof JSchema) {
				try {
					String attrName= key.substring(0,1).toLowerCase() + key.substring(1);
					attrName= attrName.startsWith("$")?attrName:"_"+attrName;
					ATTRIBUTE attr= ATTRIBUTE.valueOf(attrName);
					if (!((JSchema)object).exists(attr))
						val= null;
				} catch (Throwable t) {
					// invalid ATTRIBUTE, do nothing
				}				
			}
			if (val==null) continue;
			if (val instanceof JSONMixedAttribute) {
				JSONMixedAttribute t= (JSONMixedAttribute)val;
				val= t.isSchema()?t.getSchema():t.getValue();
			} else if (val instanceof ATTRIBUTE) {
				// ATTRIBUTE constants are written without their leading underscore.
				String s= val.toString();
				if (s.startsWith("_")) s= s.substring(1);
				val= s;
			} else if (val instanceof FRAGMENT_PROTOCOL) {
				// Enum names use underscores where the JSON form uses hyphens.
				val= ((FRAGMENT_PROTOCOL)val).name().replace("_","-");
			}
			if (val instanceof Iterable) {
				boolean a_or_t= false;
				List l= new ArrayList();
				for (Object o : (Iterable)val) {
					if (o!=null) {
						if (o instanceof ATTRIBUTE) {
							a_or_t= true;
							String s= o.toString();
							if (s.startsWith("_")) s= s.substring(1);
							o= s;
						} else if (o instanceof JSONMixedAttribute) {
							a_or_t= true;
							if (((JSONMixedAttribute)o).isSchema()) {
								o= ((JSONMixedAttribute)o).getSchema();
							} else {
								o= ((JSONMixedAttribute)o).getValue();
							}							
						}
					}
					l.add(o);
				}
				// A one-element list that held an ATTRIBUTE or mixed attribute is unwrapped to
				// that single value. Other lists stay lists, nulls included.
				if (l.size()==1 && a_or_t) {
					val= l.get(0);
				} else
					val= l;
			}
			key= key.substring(0,1).toLowerCase() + key.substring(1);
			result.put(key, val);
		}
		return result;
	}

	@Override
	public Object string2EnumValue(Class enumClass, String value) {
		if (ATTRIBUTE.class.equals(enumClass) 
			|| JSONValueType.class.equals(enumClass)
				) {
			// Restores the enum spelling: "string" for JSONValueType becomes "_string". Values
			// already starting with "$" or "_" are left alone.
			if (!(value.startsWith("$") || value.startsWith("_")))
				value= '_' + value;
		} else if (JSONValueFormat.class.equals(enumClass)
				|| FRAGMENT_PROTOCOL.class.equals(enumClass)
				) {
			// "date-time" becomes "date_time".
			value= value.replace("-", "_");
		}
		return super.string2EnumValue(enumClass,value);
	}
	
	@Override
	public Object reflectiveAdjust(Object parent,Object object,Class clazz,Path path,Formats formats,ObjectsRegistry objectsRegistry) throws StructureProcessingException {
		// The conversion is chosen by the leaf element name and the raw value's shape. Whatever
		// object ends up as is always passed to the base reflectiveAdjust.
		String element= path.getLeafName();
		if ((A_PROPERTIES.equals(element) || A_PATTERN_PROPERTIES.equals(element)) && (object instanceof Map)) {
			Map map= (Map)object;
			Map<String,JSchema> props= new LinkedHashMap<String,JSchema>();
			for (Object key : map.keySet()) {
				// Each property schema is built under its own key segment; the finally block pops
				// it even when the build fails.
				path.add((String)key);
				try {
					Object val= reflectiveBuild(map.get(key),JSchema.class,path,formats,objectsRegistry);
					props.put((String)key,(JSchema)val);
				} finally {
					path.remove();
				}
			}
			object= props;
		} else if (A_DEPENDENCIES.equals(element) && (object instanceof Map)) {
			Map deps= new LinkedHashMap<String,Object>();
			Map map= (Map)object;
			for (Object key : map.keySet()) {
				if (!(key instanceof String)) {
					throw new StructureProcessingException("Invalid dependency key: must be a string, found "+key.getClass()+" = "+key);
				}
				Object v= map.get(key);
				// String dependency values are kept as is; any other value is built as a schema
				// under the unchanged path.
				if (v instanceof String) {
					deps.put(key,v);
				} else {
					deps.put(key, reflectiveBuild(v,JSchema.class,path,formats,objectsRegistry));
				}
			}
			object= deps;
		} else if (A_LINKS.equals(element) && (object instanceof List)) {
			List list = new ArrayList();
			int idx=0;
			for (Object o : (List)object) {
				path.setIndex(idx++,true);
				Object val= reflectiveBuild(o,JLink.class,path,formats,objectsRegistry);
				list.add((JLink)val);
			}
			path.setIndex(null,true);
			object= list;
		} else if (clazz.equals(URI.class) && (object instanceof String)) {
			try {
				object= new URI((String)object);
			} catch (URISyntaxException usex) {
				throw new StructureProcessingException("Failed to build URI for "+object+": "+usex,usex);
			}
		} else if (A_EXTENDS.equals(element)) {
			object= createMixedAttribute(object,path,JSONValueExtends.class,formats,objectsRegistry);
		} else if (A_TYPE.equalsIgnoreCase(element)||A_DISALLOW.equalsIgnoreCase(element)) {
			if (object instanceof List) {
				List list = new ArrayList();
				int idx=0;
				for (Object o : (List)object) {
					path.setIndex(idx++,true);
					if (o instanceof String) {
						list.add(new JSONValueType((String)o));
						continue;				
					}
					// Entries whose schema build throws JSONSchemaException are left out of the
					// list, so the list can be shorter than the input.
					try {
						JSchema val= (JSchema)reflectiveBuild(o,JSchema.class,path,formats,objectsRegistry);
						list.add(new JSONValueType(val));
					} catch (JSONSchemaException jsex) {
						// do nothing ; object is not a schema
					}
				}
				path.setIndex(null,true);
				object= list;
			} else if (object instanceof String) {
				object= new JSONValueType((String)object);
			}			
		} else if (A_FORMAT.equalsIgnoreCase(element)) {
			if (object instanceof List) {
				List list = new ArrayList();
				int idx=0;
				for (Object o : (List)object) {
					path.setIndex(idx++,true);
					if (o instanceof String) {
						list.add(new JSONValueFormat((String)o));
						continue;				
					}
					try {
						JSchema val= (JSchema)reflectiveBuild(o,JSchema.class,path,formats,objectsRegistry);
						list.add(new JSONValueFormat(val));
					} catch (JSONSchemaException jsex) {
						// do nothing ; object is not a schema
					}
				}
				path.setIndex(null,true);
				object= list;
			} else if (object instanceof String) {
				object= new JSONValueFormat((String)object);
			}			
		} 
		return super.reflectiveAdjust(parent,object,clazz,path,formats,objectsRegistry);
	}
	
	@Override
	public Utilities.Pair<Object,Class>[] getReflectableAccessors(Object parent, String propertyName, boolean forWrite) {
		Utilities.Pair<Object,Class>[] result= super.getReflectableAccessors(parent, propertyName, forWrite);
		if (parent instanceof Class) return result;
		Set<Utilities.Pair<Object,Class>> disabled= new HashSet<Utilities.Pair<Object,Class>>();
		if (!forWrite) {
			for (Utilities.Pair<Object,Class> pA : result) {
				if (disabled.contains(pA)) continue;
				Method rA= (Method)pA.getA();
				if (pA.getA() instanceof Method) {
					
					for (Utilities.Pair<Object,Class> pB : result) {
						if (disabled.contains(pB)) continue;
						Method rB= (Method)pB.getA();
						if (!rB.equals(rA) && rB instanceof Method && accessor2Key(rA).equals(accessor2Key(rB))) {
							try {
								if (Boolean.class.equals(pA.getB()) || boolean.class.equals(pA.getB())) {
									if (rB.invoke(parent)!=null) {
										disabled.add(pA);
										break;
									} 
									disabled.add(pB);
									break;
								} else if (Boolean.class.equals(pB.getB()) || boolean.class.equals(pB.getB())) {
									if (rA.invoke(parent)!=null) {
										disabled.add(pB);
										break;
									}
									disabled.add(pA);
									break;
								}
							} catch (Throwable t) {
								// ignore
							}
						}
					}
				}
			}
		}
		if (disabled.size()>0) {
			// there were properties disabled
			List<Utilities.Pair<Object,Class>> l= new ArrayList<Utilities.Pair<Object,Class>>(result.length-disabled.size());
			for (Utilities.Pair<Object,Class> p : result) {
				if (!disabled.contains(p)) l.add(p);
			}
			return l.toArray(new Utilities.Pair[l.size()]);
		}
		return result;
	}
	

	/**
	 * Wraps strings with mixedClass's String constructor and everything else, after building it as
	 * a JSchema, with its JSchema constructor. Lists are converted element by element, and null is
	 * returned unchanged. A non-list value whose build is not a JSchema is returned unwrapped.
	 */
	public Object createMixedAttribute(Object object,Path path,Class mixedClass,Formats formats,ObjectsRegistry objectsRegistry) throws StructureProcessingException {
		if (object instanceof List) {
			List list = new ArrayList();
			int idx=0;
			for (Object o : (List)object) {
				path.setIndex(idx++,true);
				if (o instanceof String) {
					list.add(createParameterizedObject(mixedClass,String.class,o));
				} else {
					JSchema val= (JSchema)reflectiveBuild(o,JSchema.class,path,formats,objectsRegistry);
					list.add(createParameterizedObject(mixedClass,JSchema.class,val));
				}
			}
			path.setIndex(null,true);
			object= list;
		} else if (object instanceof String) {
			object= createParameterizedObject(mixedClass,String.class,object);
		} else if (object!=null) {
			object= reflectiveBuild(object,JSchema.class,path,formats,objectsRegistry);
			if (object instanceof JSchema) {
				object= createParameterizedObject(mixedClass,JSchema.class,object);
			}
		}
		return object;
	}
	
	public static Object createParameterizedObject(Class clazz,Class paramType,Object parameter) throws StructureProcessingException {
		try {
			// When paramType is null, the parameter's own class selects the constructor. Any
			// failure, such as no matching constructor or a constructor that throws, becomes a
			// StructureProcessingException without the original cause.
			Class pc= paramType!=null?paramType:(parameter!=null?parameter.getClass():null);
			if (parameter instanceof JSchema) pc= JSchema.class;	// schema subclasses use the JSchema constructor
			Constructor c= clazz.getConstructor(pc);
			return c.newInstance(parameter);
		} catch (Throwable th) {
			throw new StructureProcessingException("Failed to create parameterized instance for "+clazz+", "+parameter);
		}
	}
	
	@Override
	public Object getObjectInstance(Object object,Class clazz,Path path,Map values,Formats formats,ObjectsRegistry objectsRegistry) throws StructureProcessingException {
		// Mixed-attribute classes are not instantiated by the base builder. Instead the raw values
		// go through reflectiveAdjust so that the element-name conversions apply.
		if (JSONMixedAttribute.class.isAssignableFrom(clazz)) {
			return reflectiveAdjust(object,values,clazz,path,formats,objectsRegistry);
		}
		return super.getObjectInstance(object,clazz,path,values,formats,objectsRegistry);
	}
}
