/*
 * A schema link whose href, rel, target schema, method, enctype and submission schema are kept in
 * the shared attribute map under their own keys. Getters cast the stored value back to its type,
 * and setting null removes the entry. Validation is the plain JSchema validation.
 */
package com.minolio.tools.jsonxml.json.schema;

public class JLink extends JSchema {

    public String getHref() throws JSONSchemaException {
        // Returns null when no href was set.
        return (String)_attributes.get(ATTRIBUTE._href);
    }

    public void setHref(String value) throws JSONSchemaException {
        set(ATTRIBUTE._href, value);
    }

    public String getRel() {
        return (String)_attributes.get(ATTRIBUTE._rel);
    }

    public void setRel(String value) {
        set(ATTRIBUTE._rel, value);
    }

    public JSchema getTargetSchema() {
        return (JSchema)_attributes.get(ATTRIBUTE._targetSchema);
    }

    public void setTargetSchema(JSchema value) {
        set(ATTRIBUTE._targetSchema, value);
    }

    public METHOD getMethod() {
        // An unset method reads as GET, so callers never get null here.
        METHOD m = (METHOD)_attributes.get(ATTRIBUTE._method);
        return m != null ? m : METHOD.GET;
    }

    public void setMethod(METHOD value) {
        set(ATTRIBUTE._method, value);
    }

    public String getEnctype() {
        return (String)_attributes.get(ATTRIBUTE._enctype);
    }

    public void setEnctype(String value) {
        set(ATTRIBUTE._enctype, value);
    }

    public JSchema getSchema() {
        return (JSchema)_attributes.get(ATTRIBUTE._schema);
    }

    public void setSchema(JSchema value) {
        set(ATTRIBUTE._schema, value);
    }

    @Override
    public boolean validate(JSONValidationContext ctx, Object data, boolean recursive) throws JSONSchemaException {
        // Adds no link-specific checks; the data is validated by JSchema alone.
        return super.validate(ctx, data, recursive);
    }
}
