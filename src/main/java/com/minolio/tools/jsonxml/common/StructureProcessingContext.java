/*
 * Bundles the state of one processing run: a stack, the current path, number formats, the objects
 * registry, collected errors, the reflective builder, and flags for expanding iterators and
 * enumerations, resolving cross-references and the attribute prefix. reset clears the stack, path,
 * registry and errors but keeps formats, builder, flags and prefix, so one context can be reused
 * across runs.
 */
package com.minolio.tools.jsonxml.common;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

public class StructureProcessingContext {
    /**
     * The overrides only delegate to Stack, so it behaves exactly as a plain Stack.
     */
    private Stack _stack = new Stack() {
        @Override
        public synchronized Object pop() {
            return super.pop();
        }

        @Override
        public Object push(Object item) {
            return super.push(item);
        }
    };
    /**
     * As with the stack, the overrides only delegate to Path.
     */
    private Path _path=new Path(null) {
        @Override
        public void add(String key, String leafName) {
            super.add(key, leafName);
        }

        @Override
        public String remove() {
            return super.remove();
        }
    };
    private Formats _formats = new Formats();
    private ObjectsRegistry _objectsRegistry = new ObjectsRegistry();
    private List<StructureErrorInfo> _errors = new ArrayList<StructureErrorInfo>();
    private ReflectiveBuilder _reflectiveBuilder = new ReflectiveBuilder();
    private boolean _expandIterators = true;
    private boolean _expandEnumerations = true;
    private boolean _resolveCrossReferences = true;
    private String _attributePrefix = "";

    public StructureProcessingContext() {}

    public StructureProcessingContext(final Locale locale) {
        // Replaces the default formats with locale-specific ones; the second argument is passed as
        // null.
        _formats = new Formats(locale, null);
    }

    public Stack getStack() {
        return _stack;
    }

    public Path getPath() {
        return _path;
    }

    public Formats getFormats() {
        return _formats;
    }

    public void setFormats(final Formats formats) {
        this._formats = formats;
    }

    /**
     * Protected so subclasses can supply their own stack or path.
     */
    protected void setStack(Stack stack) {
        _stack = stack;
    }

    protected void setPath(Path path) {
        _path = path;
    }

    public ObjectsRegistry getObjectsRegistry() {
        return _objectsRegistry;
    }

    public void setObjectsRegistry(ObjectsRegistry objectsRegistry) {
        this._objectsRegistry = objectsRegistry;
    }

    public List<StructureErrorInfo> getErrors() {
        // Returns the live list, so holders see later additions and the clearing done by reset.
        return _errors;
    }

    public void addError(final StructureErrorInfo error) {
        // A null error is ignored.
        if (error != null) {
            _errors.add(error);
        }
    }

    public ReflectiveBuilder getReflectiveBuilder() {
        return _reflectiveBuilder;
    }

    public void setReflectiveBuilder(final ReflectiveBuilder reflectiveBuilder) {
        _reflectiveBuilder = reflectiveBuilder;
    }

    public boolean isExpandIterators() {
        return _expandIterators;
    }

    public boolean isExpandIterators(final Object object) {
        // True only when expansion is on and the object is itself an Iterator; an Iterable such as
        // a List gives false.
        return isExpandIterators() && (object instanceof Iterator);
    }

    public void setExpandIterators(final boolean expandIterators) {
        _expandIterators = expandIterators;
    }

    public boolean isExpandEnumerations() {
        return _expandEnumerations;
    }

    public boolean isExpandEnumerations(final Object object) {
        // Same rule for Enumeration objects.
        return isExpandEnumerations() && (object instanceof Enumeration);
    }

    public void setExpandEnumerations(final boolean expandEnumerations) {
        _expandEnumerations = expandEnumerations;
    }

    public boolean isResolveCrossReferences() {
        return _resolveCrossReferences;
    }

    public void setResolveCrossReferences(final boolean resolveCrossReferences) {
        _resolveCrossReferences = resolveCrossReferences;
    }

    public String getAttributePrefix() {
        return _attributePrefix;
    }

    public void setAttributePrefix(String attributePrefix) {
        _attributePrefix = attributePrefix;
    }

    public void reset() {
        this.getStack().clear();
        this.getPath().clear();
        this.getObjectsRegistry().clear();
        this.getErrors().clear();
    }
}
