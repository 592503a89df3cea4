package com.minolio.tools.jsonxml.common;

import com.minolio.tools.jsonxml.common.tools.NonResizableListForArray;
import com.minolio.tools.jsonxml.common.tools.URLResolver;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base, validating context. Supposed to have support of ValidationSchema and validation functionality
 */
public abstract class ValidationContext  extends StructureProcessingContext {
    /**
     * Errors accumulate over validations until reset() is called.
     */
    private List<ValidationError> _validationErrors = new ArrayList<>();
    private URLResolver _urlResolver;

    public URLResolver getUrlResolver() {
        return _urlResolver;
    }

    public void setUrlResolver(URLResolver urlResolver) {
        _urlResolver = urlResolver;
    }

    public ValidationContext(Locale locale) {
        super(locale);
    }

    public ValidationContext() {
    }


    /**
     * Base class representing validation schema.
     */
    public  interface ValidationSchema {

        public boolean validate(Object o) throws ValidationException;
        public boolean validate(ValidationContext context, Object o) throws ValidationException;

    }

     /**
     * Fetch validation schema by URI
     */
    public abstract ValidationSchema getValidationSchema(URI schemaUri,  String uriString) throws  ValidationException;

    public abstract boolean validate(ValidationSchema schema, Object object) throws ValidationException;


    /**
     * Get list of validation errors
     */
    public List<ValidationError> getValidationErrors() {
        // Returns the live list, so changes made by callers show up in this context.
        return _validationErrors;
    }



    /**
     * Add validation error
     */
    public void addValidationError(ValidationError error){
        getValidationErrors().add(error);
    }


    /**
     * Convert object to map if possible (by reflection)
     */
    public Map toMap(Object data) {
        if (data instanceof Map) return (Map) data;
        // A non-Map object is converted only when a reflective builder is set and accepts it.
        // Otherwise the result is null.
        if (getReflectiveBuilder() != null && getReflectiveBuilder().testIsReflectable(data)) {
            return getReflectiveBuilder().getReflectable(data);
        }
        return null;
    }


    /**
     * Convert object to iterable if possible
     */
    public Iterable toIterable(Object data) {
        // Arrays are not Iterable, so they give null here. toCollection handles them.
        if (data instanceof Iterable) return (Iterable) data;
        return null;
    }

    /**
     * Convert object to collection if possible. Take care about arrays
     */
    public Collection toCollection(Object data) {
        if (data instanceof Collection) return (Collection) data;
        if (data != null && data.getClass().isArray()) {
            // The array is wrapped in NonResizableListForArray rather than copied into a new list.
            return new NonResizableListForArray<>(data);
        }
        return null;
    }

    @Override
    public void reset() {
        // Parent state is reset first, then this context's errors are cleared.
        super.reset();
        getValidationErrors().clear();
    }
}
