/*
 * Infers a JSON schema from a sample Java value: lists and arrays, maps, scalars and strings, and
 * objects the context's reflective builder can turn into maps. The constructor pushes the name
 * onto the context path and scans the value into a throwaway JSchema. It then takes that schema's
 * first property as the root of the target JSONSchema. scan recurses and stores each child schema
 * on its parent under the path's current leaf name, so the shared Path must hold the right leaf
 * whenever setProperty runs. Array elements each get their own schema, which itemsSchema folds
 * into one through mergeSchemas.
 */
package com.minolio.tools.jsonxml.json.schema;

import com.minolio.tools.jsonxml.common.Path;
import com.minolio.tools.jsonxml.common.ReflectiveBuilder;
import com.minolio.tools.jsonxml.common.StructureProcessingContext;
import com.minolio.tools.jsonxml.common.Utilities;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JSONSchemaBuilder {
	/**
	 * Receives the inferred root schema; the constructor writes into it, so it must be non-null
	 * when scan produces a property.
	 */
	JSONSchema _schema;
	StructureProcessingContext _ctx;
	/**
	 * May be null; scan then ignores objects that are not lists, arrays, maps, scalars or strings.
	 */
	ReflectiveBuilder _rb;
	
	public JSONSchemaBuilder(JSONSchema schema,Object object) throws JSONSchemaException {
		this(schema,"schema",object,null);
	}
	
	public JSONSchemaBuilder(JSONSchema schema,String name,Object object) throws JSONSchemaException {
		this(schema,name,object,null);
	}
	
	public JSONSchemaBuilder(JSONSchema schema,String name,Object object,StructureProcessingContext ctx) throws JSONSchemaException {
		_ctx= ctx!=null?ctx:new StructureProcessingContext();
		_rb= _ctx.getReflectiveBuilder();
		_ctx.getPath().add(name);
		_schema= schema;
		// Container only: scan stores the value's schema as a property of js keyed by the path
		// leaf, which is the name pushed just above.
		JSchema js= createSchema();
		scan(js, _ctx.getPath(), object);
		if (js.getProperties()!=null) {
			// only the first (root) property is used as the schema
			for (String key : js.getProperties().keySet()) {
				_schema.setSchema(js.getProperties().get(key));
				break;
			}
		}
		if (_schema!=null && _schema.getSchema()!=null) {
			_schema.getSchema().setName(name);			
		}
	}
	
	/**
	 * Adds object's schema to schema's properties under path.getLeafName(). A null value, or one
	 * that matches none of the four branches, adds no key. Branch order decides the type: a List
	 * or array is always treated as ARRAY, before any Map, scalar or reflection check.
	 */
	public void scan(JSchema schema,Path path,Object object) throws JSONSchemaException {
		if (object==null) return;
		if (object instanceof List || object.getClass().isArray()) {
			JSchema obj= createSchema();
			obj.setType(JSONValueType.ARRAY);
			List<JSchema> items= new ArrayList<JSchema>();
			int idx= 0;
			List elements;
			if (object instanceof List) {
				elements= (List)object;
			} else {
				elements= new ArrayList();
				// Array.get boxes primitive elements, so int[] and Object[] are both scanned as a
				// List.
				for (int i=0; i<Array.getLength(object); i++) elements.add(Array.get(object,i));
			}
			for (Object item : elements) {
				JSchema iobj= createSchema();
				items.add(iobj);
				// Each element is scanned under the indexed leaf into its own iobj; the index is
				// cleared afterwards so the array is stored under the plain leaf name.
				path.setIndex(idx++,true);
				scan(iobj,path,item);
			}
			path.setIndex(null,true);
			// An empty list leaves items null, because itemsSchema finds no properties to return.
			obj.setItems( itemsSchema(items) );
			schema.setProperty(path.getLeafName(), obj);
			return;
		}
		if (object instanceof Map) {
			JSchema obj= createSchema();
			obj.setType( JSONValueType.OBJECT );
			for (Object key : ((Map)object).keySet()) {
				path.add(key.toString());
				scan(obj, path, ((Map)object).get(key));
				path.remove();
			}
			schema.setProperty(path.getLeafName(), obj);
			return;
		}
		if (Utilities.isScalarOrString(object)) {
			JSchema prop= createSchema();
			if (object instanceof String) {
				prop.setType( JSONValueType.STRING );
			} else if (object instanceof Boolean) {
				prop.setType( JSONValueType.BOOLEAN );
			} else if (Utilities.isNumericClass(object.getClass())) {
				Class nc= object.getClass();
				// Only Double, Float and BigDecimal map to NUMBER. Every other numeric class is typed
				// INTEGER.
				if (nc.equals(Double.class) || nc.equals(Float.class) || nc.equals(BigDecimal.class)) {
					prop.setType( JSONValueType.NUMBER );
				} else {
					prop.setType( JSONValueType.INTEGER );				
				}
			}
			// Scalars start as required; mergeSchemas clears the flag for keys missing from other
			// array elements. A scalar that is not a String, Boolean or numeric class gets the
			// flag but no type.
			prop.setRequired(Boolean.TRUE);
			schema.setProperty(path.getLeafName(), prop);
			return;
		}
		if (_rb!=null && _rb.testIsReflectable(object)) {
			Map map= _rb.getReflectable(object);
			JSchema obj= createSchema();
			obj.setType( JSONValueType.OBJECT );
			for (Object key : map.keySet()) {
				path.add(key.toString());
				scan(obj,path,map.get(key));
				path.remove();
			}
			schema.setProperty(path.getLeafName(), obj);
			return;
		}
	}
	
	/**
	 * Merges every element schema into an empty result, then returns the first entry of the merged
	 * properties map. Returns null when there are no elements or nothing was merged.
	 */
	public JSchema itemsSchema(List<JSchema> items) throws JSONSchemaException {
		JSchema result= createSchema();
		for (JSchema item : items) {
			mergeSchemas(result, item, true);
		}
		if (result.getProperties()!=null) {
			for (String key : result.getProperties().keySet()) {
				return result.getProperties().get(key);
			}
		}
		return null;
	}
	
	/**
	 * Merges second into first in place. Attributes only in first are dropped, attributes in both
	 * are combined by kind, and attributes only in second are added to first. restrictive is only
	 * passed to nested merges. A shared attribute of any other kind throws JSONSchemaException.
	 */
	public void mergeSchemas(JSchema first,JSchema second,boolean restrictive) throws JSONSchemaException {
		for (ATTRIBUTE attr : first._attributes.keySet()) {
			if (second._attributes.containsKey(attr)) {
				Object va= first._attributes.get(attr);
				Object vb= second._attributes.get(attr);
				switch (attr) {
					case _type: {
						// Union of both types without duplicates. Example: INTEGER merged with
						// NUMBER gives [INTEGER, NUMBER], then INTEGER is removed, leaving
						// [NUMBER].
						List<JSONValueType> all= new ArrayList<JSONValueType>();
						if (va instanceof Iterable) {
							for (Object vai : (Iterable)va) {
								if (!all.contains(vai))
									all.add((JSONValueType)vai);
							}
						} else if (va!=null && !all.contains(va)) {
							all.add((JSONValueType)va);
						}
						if (vb instanceof Iterable) {
							for (Object vbi : (Iterable)vb) {
								if (!all.contains(vbi))
									all.add((JSONValueType)vbi);
							}
						} else if (vb!=null && !all.contains(vb)) {
							all.add((JSONValueType)vb);
						}
						if (all.contains(JSONValueType.NUMBER) && all.contains(JSONValueType.INTEGER)) {
							all.remove(JSONValueType.INTEGER);
						}
						// More than five distinct types, or ANY alongside any other type,
						// collapses to [ANY].
						if (all.size()>5 || (all.size()>1 && all.contains(JSONValueType.ANY)) ) {
							all.clear();
							all.add(JSONValueType.ANY);
						}
						first._attributes.put(attr,all);
						break;
					}
					case _properties:
					case _patternProperties:
					case _additionalProperties: {
						Map<String,JSchema> all= (Map<String,JSchema>)va;
						Map<String,JSchema> other= (Map<String,JSchema>)vb;
						for (String key : all.keySet()) {
							if (other.containsKey(key)) {
								mergeSchemas( all.get(key), other.get(key), restrictive );
							} else {
								// entries that do not exist in other have to be marked as non-required
								JSchema v= all.get(key);
								if (v.isRequired())
									v.setRequired(false);
							}
						}
						// Keys only in other are likewise made non-required, then added to first's
						// map.
						for (String key : other.keySet()) {
							if (!all.containsKey(key)) {
								JSchema v= other.get(key);
								if (v.isRequired())
									v.setRequired(false);
								all.put(key, v);
							}
						}
						break;
					}
					case _required: {
						// The merged result stays required only if both sides are.
						if (first.isRequired() && !second.isRequired())
							first.setRequired(false);
						break;
					}
					case _items: {
						mergeSchemas( (JSchema)va, (JSchema)vb, restrictive );
						break;
					}
					default: {
						throw new JSONSchemaException("Merge schemas error: unhandled attribute: "+attr);
					}
				}
			} else {
				first._attributes.remove(attr);
			}
		}
		for (ATTRIBUTE attr : second._attributes.keySet()) {
			if (!first._attributes.containsKey(attr)) {
				first._attributes.put(attr,second._attributes.get(attr));
			}
		}
	}
	
	public JSONSchema getSchema() {
		return _schema;
	}
	
	public JSchema createSchema() {
		return new JSchema();
	}
	
	public JLink createLink() {
		return new JLink();
	}
}
