package com.minolio.tools.jsonxml.json.schema;

import com.minolio.tools.jsonxml.common.CRITICALITY;
import com.minolio.tools.jsonxml.common.ValidationContext;
import com.minolio.tools.jsonxml.common.ValidationError;
import com.minolio.tools.jsonxml.common.ValidationException;

import java.net.URI;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Extension of validation context for JSON schema processing.
 */
public class JSONValidationContext extends ValidationContext {
    /* attribute validators */
    static Map<ATTRIBUTE, JSONAttributeValidator> _attributeValidators = new EnumMap<ATTRIBUTE, JSONAttributeValidator>(ATTRIBUTE.class);
    /* list validator - used to process array attributes for JSON collections */
    static JSONDataValidator _listValidator = new JSONValidatorDefaultImpl.ListValidator();
    /* object validator - used to process sub-properties in generic objects */
    static JSONDataValidator _objectValidator = new JSONValidatorDefaultImpl.ObjectValidator();
    /* schema validator - used to process sub-schemas */
    static JSONDataValidator _schemaValidator = new JSONValidatorDefaultImpl.SchemaValidator();

    /**
     * Step through enumeration of implementations to load known validators
     */
    static {
        // Validators are found by reflection. Every nested class of JSONValidatorDefaultImpl that
        // implements JSONAttributeValidator is created through its no-argument constructor and
        // keyed by the attribute it reports. If two classes report the same attribute, only one
        // stays registered. The catch sits outside the loop, so a failure on any class ends the
        // scan and keeps only the validators registered before it.
        try {
            for (Class c : JSONValidatorDefaultImpl.class.getDeclaredClasses()) {
                if (JSONAttributeValidator.class.isAssignableFrom(c)) {
                    JSONAttributeValidator validator = (JSONAttributeValidator) c.newInstance();
                    _attributeValidators.put(validator.getAttribute(), validator);
                }
            }
        } catch (Throwable e) {
        }
    }

    /* validation and enforcement settings */
    /**
     * If true, default values for missing attributes should be assigned to data items being validated.
     */
    boolean _assignMissingDefaults = false;
    /**
     * If true, value formats should be enforced, or only warnings returned.
     */
    boolean _enforceFormat = false;
    /**
     * Dependencies loaded for processed scheme.
     */
    Map<URI, JSchema> _dependencies;

    public JSONValidationContext() {
        super();
    }

    public JSONValidationContext(Locale locale) {
        super(locale);
    }

    public JSONValidationContext(Locale locale, Map<URI, JSchema> dependencies) {
        super(locale);
        _dependencies = dependencies;
    }

    public JSONValidationContext(Map<URI, JSchema> dependencies) {
        super();
        _dependencies = dependencies;
    }

    /**
     * Get attribute validator for specified attribute
     *
     * @param attr attribute
     * @return attribute validator appropriate for requested attribute
     */
    public JSONAttributeValidator getValidator(ATTRIBUTE attr) {
        return _attributeValidators.get(attr);
    }

    /**
     * Get validator to process specified value
     *
     * @param value value to be validated
     * @return validator to process value
     */
    public JSONDataValidator getValidator(Object value) {
        // Iterable is tested before Map, so a value that implements both goes to the list
        // validator. Other objects reach the object validator only when a reflective builder is
        // set and accepts the value. Anything else gets null.
        if (value instanceof Iterable) {
            return _listValidator;
        } else if (value instanceof Map) {
            return _objectValidator;
        } else if (getReflectiveBuilder() != null && getReflectiveBuilder().testIsReflectable(value)) {
            return _objectValidator;
        } else {
            return null;
        }
    }

    /**
     * Get human readable summary of this context
     *
     * @return summary report
     */
    public String getSummary() {
        StringBuilder sb = new StringBuilder();
        // compile attribute coverage
        Map<ATTRIBUTE, Class> coverage = new LinkedHashMap<ATTRIBUTE, Class>();
        // Each attribute maps to the first class that handles it: its own registered validator,
        // then the object, list and schema validators, then any attribute validator that lists it
        // among its tested attributes. Null means no coverage. LinkedHashMap keeps enum
        // declaration order for the report.
        for (ATTRIBUTE attr : ATTRIBUTE.values()) {
            JSONDataValidator validator = _attributeValidators.get(attr);
            if (validator == null) {
                boolean covered = false;
                for (ATTRIBUTE coveredAttr : _objectValidator.getTestedAttributes()) {
                    if (attr.equals(coveredAttr)) {
                        coverage.put(attr, _objectValidator.getClass());
                        covered = true;
                        break;
                    }
                }
                if (!covered) {
                    for (ATTRIBUTE coveredAttr : _listValidator.getTestedAttributes()) {
                        if (attr.equals(coveredAttr)) {
                            coverage.put(attr, _listValidator.getClass());
                            covered = true;
                            break;
                        }
                    }
                }
                if (!covered) {
                    for (ATTRIBUTE coveredAttr : _schemaValidator.getTestedAttributes()) {
                        if (attr.equals(coveredAttr)) {
                            coverage.put(attr, _schemaValidator.getClass());
                            covered = true;
                            break;
                        }
                    }
                }
                if (!covered) {
                    for (JSONDataValidator dv : _attributeValidators.values()) {
                        for (ATTRIBUTE coveredAttr : dv.getTestedAttributes()) {
                            if (attr.equals(coveredAttr)) {
                                coverage.put(attr, dv.getClass());
                                covered = true;
                                break;
                            }
                        }
                        if (covered) {
                            break;
                        }
                    }
                }
                if (!covered) {
                    coverage.put(attr, null);
                }
            } else {
                coverage.put(attr, validator.getClass());
            }
        }
        // Only non-null entries count. For example, 20 handled out of 25 attributes prints
        // "(20/25)".
        int covered = 0;
        for (ATTRIBUTE attr : coverage.keySet()) {
            if (coverage.get(attr) != null) {
                covered++;
            }
        }
        sb.append("JSON schema attributes validation coverage (" + covered + "/" + ATTRIBUTE.values().length + "):\n");
        for (ATTRIBUTE attr : coverage.keySet()) {
            String name = attr.name();
            // Names are padded to 30 characters so the class names line up. Longer names are
            // printed unpadded.
            while (name.length() < 30) {
                name += " ";
            }
            Class dv = coverage.get(attr);
            sb.append("  " + name + ": " + (dv != null ? dv.getName() : "-- no validator --") + "\n");
        }
        // summary errors
        int err = 0;
        int wr = 0;
        // Every criticality other than warning is counted as an error.
        for (ValidationError ve : getValidationErrors()) {
            if (ve.getCriticality().equals(CRITICALITY.warning)) {
                wr++;
            } else {
                err++;
            }
        }
        // The third figure is the total list size. For example, 3 errors and 2 warnings print
        // "[3/2/5]".
        sb.append("Errors summary E/W/A [" + err + "/" + wr + "/" + getValidationErrors().size() + "]:\n");
        for (ValidationError ve : getValidationErrors()) {
            sb.append("  " + ve.getMessage() + "\n");
        }
        return sb.toString();
    }

    /**
     * If true, default values for missing attributes should be assigned to data items being validated.
     *
     * @return a boolean.
     */
    public boolean isAssignMissingDefaults() {
        return _assignMissingDefaults;
    }

    /**
     * Set indicator of missing values to be assigned or not
     *
     * @param assignMissingDefaults if true missing values will be assigned to defaults
     */
    public void setAssignMissingDefaults(boolean assignMissingDefaults) {
        _assignMissingDefaults = assignMissingDefaults;
    }

    /**
     * If true, value formats should be enforced, or only warnings returned.
     *
     * @return a boolean.
     */
    public boolean isEnforceFormat() {
        return _enforceFormat;
    }

    /**
     * Set enforce format indicator.
     *
     * @param enforceFormat a boolean.
     */
    public void setEnforceFormat(boolean enforceFormat) {
        _enforceFormat = enforceFormat;
    }

    /**
     * All loaded dependent schemas
     *
     * @return a {@link java.util.Map} object.
     */
    public Map<URI, JSchema> getDependencies() {
        return _dependencies;
    }

    /**
     * Set all dependent schemas
     *
     * @param dependencies a {@link java.util.Map} object.
     */
    public void setDependencies(Map<URI, JSchema> dependencies) {
        _dependencies = dependencies;
    }

    /**
     * Get specific dependency, if available
     *
     * @param schema schema for which dependency needs to be resolved
     * @return dependency by schema reference ($ref attribute)
     */
    public JSchema getDependency(JSchema schema) {
        try {
            // Dependencies are looked up by the schema's $ref URI. With no map, no schema or no
            // $ref, the result is null.
            if (schema != null && _dependencies != null && schema.get$ref() != null) {
                return _dependencies.get(schema.get$ref());
            } else {
                return null;
            }
        } catch (JSONSchemaException e) {
            return null;
        }
    }

    /**
     * Build JSON schema from source provided.
     *
     * @param source a {@link java.net.URI} object.
     * @return validation schema corresponding to source URI provided.
     * @throws com.minolio.tools.jsonxml.common.ValidationException if any.
     */
    @Override
    public ValidationSchema getValidationSchema(URI source, String encoding) throws ValidationException {
        // The schema's $ref targets go into this context's dependency map, where validation looks
        // them up; a null resolver keeps the schema's default one.
        if (_dependencies == null) {
            _dependencies = new HashMap<URI, JSchema>();
        }
        return new JSONSchema(source, encoding, _dependencies, getUrlResolver());
    }

    /**
     * Validate object using schema provided. Returns true if validation succeeded and false if errors were found.
     * Exception is raised only on fatal errors occurred. Actual validation errors either returned by validator or
     * assigned to context.
     *
     * @return true if validation succeeded with no errors, false if any error or warnings were found.
     * @throws com.minolio.tools.jsonxml.common.ValidationException if any.
     */
    @Override
    public boolean validate(ValidationSchema schema, Object object) throws ValidationException {
        // A missing schema is a fatal error. It is thrown rather than reported as a false result.
        if(schema == null) {
            throw new ValidationException("No JSON schema provided for validation.");
        }
        return schema.validate(this, object);
    }
}
