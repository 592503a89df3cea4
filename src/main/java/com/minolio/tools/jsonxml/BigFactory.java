package com.minolio.tools.jsonxml;

import com.minolio.tools.jsonxml.common.DataValidator;
import com.minolio.tools.jsonxml.common.FormatterContext;
import com.minolio.tools.jsonxml.common.ParserContext;
import com.minolio.tools.jsonxml.common.ReflectiveBuilder;
import com.minolio.tools.jsonxml.common.StructureProcessingContext;
import com.minolio.tools.jsonxml.common.StructureProcessingException;
import com.minolio.tools.jsonxml.common.ValidationContext;
import com.minolio.tools.jsonxml.common.tools.URLResolver;
import com.minolio.tools.jsonxml.dump.DumpFormat;
import com.minolio.tools.jsonxml.json.JSONFormatterContext;
import com.minolio.tools.jsonxml.json.JSONParser;
import com.minolio.tools.jsonxml.json.JSONParserContext;
import com.minolio.tools.jsonxml.json.JSONParserLite;
import com.minolio.tools.jsonxml.json.TesterJSON;
import com.minolio.tools.jsonxml.json.schema.JSONSchemaException;
import com.minolio.tools.jsonxml.json.schema.JSONValidationContext;
import com.minolio.tools.jsonxml.xml.TesterXML;
import com.minolio.tools.jsonxml.xml.XMLFormatterContext;
import com.minolio.tools.jsonxml.xml.XMLParser;
import com.minolio.tools.jsonxml.xml.XMLParserContext;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Factory is used to allow creation of structure processors (parsers, validators, etc.
 * for input structures, e.g. JSON, XML) using a format identifier.
 */
public class BigFactory {
    // predefined format name
    public static final String F_XML = "XML";
    public static final String F_JSON = "JSON";
    public static final String F_DUMP = "Dump";

    private static BigFactory _instance = new BigFactory();

    /**
     * Captured once at construction; later changes to the JVM default do not reach this factory.
     */
    Locale _locale = Locale.getDefault();
    TimeZone _timeZone = TimeZone.getDefault();

    Map<String, Processors> _processors = new LinkedHashMap<String, Processors>();

    private ReflectiveBuilder _reflectiveBuilder;
    private URLResolver _urlResolver;

    private BigFactory() {
        init();
    }

    /**
     * A null locale or time zone keeps the default captured when the fields were initialised. A
     * null resolver is stored as null.
     */
    private BigFactory(Locale locale, TimeZone timeZone,
            ReflectiveBuilder reflectiveBuilder, URLResolver urlResolver) {
        if (locale != null) {
            _locale = locale;
        }
        if (timeZone != null) {
            _timeZone = timeZone;
        }
        if (reflectiveBuilder != null) {
            _reflectiveBuilder = reflectiveBuilder;
        }
        _urlResolver = urlResolver;
        init();
    }

    /**
     * Instance of the factory available to all clients of this library.
     *
     * @return Factory instance
     */
    public static BigFactory getInstance() {
        return _instance;
    }

    /**
     * Creates a new instance of a factory using provided locale, time zone and reflective
     * builder.
     *
     * @param locale Locale
     * @param timeZone Time zone
     * @param reflectiveBuilder Reflective builder
     * @return Factory instance
     */
    public static BigFactory getInstance(Locale locale, TimeZone timeZone, ReflectiveBuilder reflectiveBuilder) {
        // Returns a new, independent factory each time; the shared instance from getInstance() is
        // not affected.
        return new BigFactory(locale, timeZone, reflectiveBuilder, null);
    }

    /**
     * Creates a new instance of a factory using provided locale, time zone, reflective
     * builder and URL resolver.
     *
     * @param locale Locale
     * @param timeZone Time zone
     * @param reflectiveBuilder Reflective builder
     * @param urlResolver URL resolver to use, if any
     * @return Factory instance
     */
    public static BigFactory getInstance(Locale locale, TimeZone timeZone, ReflectiveBuilder reflectiveBuilder,
            URLResolver urlResolver) {
        return new BigFactory(locale, timeZone, reflectiveBuilder, urlResolver);
    }

    /**
     * Returns current locale.
     *
     * @return Locale
     */
    public Locale getLocale() {
        return _locale;
    }

    /**
     * Returns current time zone.
     *
     * @return TimeZone
     */
    public TimeZone getTimeZone() {
        return _timeZone;
    }

    /**
     * Only a non-null argument replaces the shared instance.
     */
    protected static synchronized void setInstance(BigFactory instance) {
        if (instance != null) {
            _instance = instance;
        }
        else {
            instance = new BigFactory();
        }
    }

    /**
     * Runs from both constructors, so an override executes before any subclass field initialisers.
     * The map is cleared first, so calling it again drops formats added through addFormat.
     */
    protected void init() {
        _processors.clear();
        _processors.put(F_XML,
                new Processors(
                        F_XML,
                        XMLParser.class,
                        XMLParserContext.class,
                        XMLFormatterContext.class,
                        null,
                        null,
                        TesterXML.class
                        ));
        // The lookup key and the data format name differ here: "JSONLight" is the key, while
        // getFormatName reports "JSON". Lookups always go by key.
        _processors.put("JSONLight",
                new Processors(
                        F_JSON,
                        JSONParserLite.class,
                        JSONParserContext.class,
                        JSONFormatterContext.class,
                        JSONValidationContext.class,
                        null,
                        TesterJSON.class
                        ));
        _processors.put(F_JSON,
                new Processors(
                        F_JSON,
                        JSONParser.class,
                        JSONParserContext.class,
                        JSONFormatterContext.class,
                        JSONValidationContext.class,
                        null,
                        TesterJSON.class
                        ));
        // Dump supports formatting only; every other getter returns null for it.
        _processors.put(F_DUMP,
                new Processors(F_DUMP, null, null, DumpFormat.class, null, null, null));
    }

    public String[] getSupportedFormats() {
        // Sorted, so the result does not follow registration order. For the built-in keys it is
        // ["Dump", "JSON", "JSONLight", "XML"], using case-sensitive String ordering.
        String[] formats = _processors.keySet().toArray(new String[_processors.size()]);
        Arrays.sort(formats);
        return formats;
    }

    /**
     * Returns parser instance for given format, or null if parsing is not supported
     * for specified format.
     *
     * @param formatName Format name
     * @return Parser instance, or null if the format has no parser
     * @throws StructureProcessingException on unsupported format name
     */
    public Parser getParser(String formatName) throws StructureProcessingException {
        Processors processors = _processors.get(formatName);
        // Contract shared by all getters: an unregistered name (including null) throws with the
        // supported names listed. A registered name lacking this processor returns null, and so
        // does a failed reflective instantiation.
        if (processors == null || processors.getParser() == null) {
            if (processors == null) {
                throw new StructureProcessingException("Unknown format: " + formatName + ". Supported formats are: "
                        + Arrays.toString(getSupportedFormats()));
            }
            return null;
        }
        try {
            // Class.newInstance needs an accessible no-argument constructor. Anything the
            // constructor itself throws propagates unchanged; only the two reflective exceptions
            // become null.
            return (Parser) adjust(processors.getParser().newInstance());
        }
        catch (InstantiationException ex) {
            return null;
        }
        catch (IllegalAccessException ex) {
            return null;
        }
    }

    public ParserContext getParserContext(String formatName) throws StructureProcessingException {
        return getParserContext(formatName, _locale, _timeZone);
    }

    /**
     * Returns parser context instance for specified format, or null if the format
     * has no parser context.
     *
     * @param formatName Format name
     * @param locale Locale
     * @param timeZone Time zone
     * @return Parser context instance
     * @throws StructureProcessingException on unsupported format name
     */
    public ParserContext getParserContext(String formatName, Locale locale, TimeZone timeZone)
            throws StructureProcessingException {
        Processors processors = _processors.get(formatName);
        if (processors == null || processors.getParserContext() == null) {
            if (processors == null) {
                throw new StructureProcessingException("Unknown format: " + formatName + ". Supported formats are: "
                        + Arrays.toString(getSupportedFormats()));
            }
            return null;
        }
        try {
            // Same preference order as in getFormatter: (Locale, TimeZone), then a single Locale
            // or TimeZone, then the no-argument constructor. With both one-argument forms present,
            // the one chosen depends on constructor order, which is unspecified.
            Constructor<?>[] constructors = processors.getParserContext().getConstructors();
            for (Constructor<?> c : constructors) {
                Class<?>[] params = c.getParameterTypes();
                if (params.length == 2 && params[0].equals(Locale.class) &&
                        params[1].equals(TimeZone.class)) {
                    return (ParserContext) adjust(c.newInstance(locale, timeZone));
                }
            }
            for (Constructor<?> c : constructors) {
                Class<?>[] params = c.getParameterTypes();
                if (params.length == 1 && params[0].equals(Locale.class)) {
                    return (ParserContext) adjust(c.newInstance(locale));
                }
                else if (params.length == 1 && params[0].equals(TimeZone.class)) {
                    return (ParserContext) adjust(c.newInstance(timeZone));
                }
            }
            return (ParserContext) adjust(processors.getParserContext().newInstance());
        }
        catch (InstantiationException ex) {
            return null;
        }
        catch (IllegalAccessException ex) {
            return null;
        }
        catch (InvocationTargetException ex) {
            return null;
        }
    }

    /**
     * Returns a formatter initialized with non-indented format flag, current locale and time zone.
     *
     * @param formatName Format name
     * @return Formatter instance
     * @throws StructureProcessingException on unsupported format name
     */
    public Formatter getFormatter(String formatName) throws StructureProcessingException {
        return getFormatter(formatName, _locale, _timeZone, false);
    }

    /**
     * Returns a formatter initialized with specified indentation flag, current locale and time zone.
     *
     * @param formatName Format name
     * @param indented Indented output flag
     * @return Formatter instance
     * @throws StructureProcessingException on unsupported format name
     */
    public Formatter getFormatter(String formatName, boolean indented) throws StructureProcessingException {
        return getFormatter(formatName, _locale, _timeZone, indented);
    }

    /**
     * Returns formatter instance for specified format, initialized with specified locale and time zone
     * and given indentation flag.
     *
     * @param formatName Format name
     * @param locale Locale
     * @param timeZone Time zone
     * @param indented Indented output flag
     * @return Formatter instance
     * @throws StructureProcessingException on unsupported format name
     */
    public Formatter getFormatter(String formatName, Locale locale, TimeZone timeZone, boolean indented)
            throws StructureProcessingException {
        Processors processors = _processors.get(formatName);
        if (processors == null || processors.getStructureFormat() == null) {
            if (processors == null) {
                throw new StructureProcessingException("Unknown format: " + formatName + ". Supported formats are: "
                        + Arrays.toString(getSupportedFormats()));
            }
            return null;
        }
        try {
            // Constructors are tried from most to least specific: (Locale, TimeZone, boolean),
            // then (Locale, TimeZone), then any single-argument form, then no arguments. The
            // indented flag may be declared as boolean or Boolean.
            Constructor<?>[] constructors = processors.getStructureFormat().getConstructors();
            for (Constructor<?> c : constructors) {
                Class<?>[] params = c.getParameterTypes();
                if (params.length == 3 && params[0].equals(Locale.class) &&
                        params[1].equals(TimeZone.class) && isBoolean(params[2])) {
                    return (Formatter) adjust(c.newInstance(locale, timeZone, indented));
                }
            }
            for (Constructor<?> c : constructors) {
                Class<?>[] params = c.getParameterTypes();
                if (params.length == 2 && params[0].equals(Locale.class) &&
                        params[1].equals(TimeZone.class)) {
                    return (Formatter) adjust(c.newInstance(locale, timeZone));
                }
            }
            // The first matching one-argument constructor wins. Class.getConstructors returns
            // constructors in no particular order, so a class with several one-argument forms may
            // get any of them.
            for (Constructor<?> c : constructors) {
                Class<?>[] params = c.getParameterTypes();
                if (params.length == 1 && isBoolean(params[0])) {
                    return (Formatter) adjust(c.newInstance(indented));
                }
                else if (params.length == 1 && params[0].equals(Locale.class)) {
                    return (Formatter) adjust(c.newInstance(locale));
                }
                else if (params.length == 1 && params[0].equals(TimeZone.class)) {
                    return (Formatter) adjust(c.newInstance(timeZone));
                }
            }
            // The cast to Formatter depends on adjust having wrapped the context. That happens
            // only when the formatter context class is also a StructureProcessingContext.
            return (Formatter) adjust(processors.getStructureFormat().newInstance());
        }
        catch (InstantiationException ex) {
            return null;
        }
        catch (IllegalAccessException ex) {
            return null;
        }
        catch (InvocationTargetException ex) {
            return null;
        }
    }

    private static boolean isBoolean(Class<?> type) {
        return type.equals(Boolean.class) || type.equals(boolean.class);
    }

    /**
     * Returns validation context for specified format.
     *
     * @param formatName Format name
     * @return Validation context instance
     * @throws StructureProcessingException on unsupported format name
     */
    public ValidationContext getValidationContext(String formatName) throws StructureProcessingException {
        return getValidationContext(formatName, _locale);
    }

    /**
     * Returns validation context for specified format and locale.
     *
     * @param formatName Format name
     * @param locale Locale
     * @return Validation context instance
     * @throws StructureProcessingException on unsupported format name
     */
    public ValidationContext getValidationContext(String formatName, Locale locale)
            throws StructureProcessingException {
        Processors processors = _processors.get(formatName);
        if (processors == null || processors.getValidator() == null) {
            if (processors == null) {
                throw new StructureProcessingException("Failed to instantiate validation context. Unknown format: "
                        + formatName + ". Supported formats are: "
                        + Arrays.toString(getSupportedFormats()));
            }
            return null;
        }
        try {
            Constructor<?>[] constructors = processors.getValidator().getConstructors();
            // Only a (Locale) constructor is looked for; otherwise the no-argument constructor is
            // used. XML registers no validation context, so it gets null.
            for (Constructor<?> c : constructors) {
                Class<?>[] params = c.getParameterTypes();
                if (params.length == 1 && params[0].equals(Locale.class)) {
                    return (ValidationContext) adjust(c.newInstance(locale));
                }
            }
            return (ValidationContext) adjust(processors.getValidator().newInstance());
        }
        catch (InstantiationException ex) {
            return null;
        }
        catch (IllegalAccessException ex) {
            return null;
        }
        catch (InvocationTargetException ex) {
            return null;
        }
    }

    /**
     * Returns structure tester instance.
     *
     * @param formatName Format name
     * @return Tester instance
     * @throws StructureProcessingException on unsupported format name
     */
    public Tester getTester(String formatName) throws StructureProcessingException {
        Processors processors = _processors.get(formatName);
        if (processors == null || processors.getTester() == null) {
            if (processors == null) {
                throw new StructureProcessingException("Failed to instantiate tester. Unknown format: "
                        + formatName + ". Supported formats are: "
                        + Arrays.toString(getSupportedFormats()));
            }
            return null;
        }
        try {
            return (Tester) adjust(processors.getTester().newInstance());
        }
        catch (InstantiationException ex) {
            return null;
        }
        catch (IllegalAccessException ex) {
            return null;
        }
    }

    /**
     * Returns data validator for given format.
     *
     * @param formatName Format name
     * @return Data structure validator, if applicable, or null
     * @throws StructureProcessingException if provided format is not recognized
     */
    public DataValidator getDataValidator(String formatName) throws StructureProcessingException {
        // None of the built-in formats registers a data validator, so this returns null for them
        // unless one is added through addFormat.
        Processors processors = _processors.get(formatName);
        if (processors == null || processors.getDataValidator() == null) {
            if (processors == null) {
                throw new StructureProcessingException("Failed to instantiate data validator. Unknown format: "
                        + formatName + ". Supported formats are: "
                        + Arrays.toString(getSupportedFormats()));
            }
            return null;
        }
        try {
            return (DataValidator) adjust(processors.getDataValidator().newInstance());
        }
        catch (InstantiationException ex) {
            return null;
        }
        catch (IllegalAccessException ex) {
            return null;
        }
    }

    /**
     * Returns structure comparison provider instance.
     *
     * @return Comparison provider instance
     */
    public Comparer getComparer() {
        // A new comparer on every call; it takes none of this factory's locale, time zone or
        // builder settings.
        return new Comparer();
    }

    /**
     * Applies factory settings to a freshly built processor. The reflective builder is set while
     * the instance is still the context itself, before a formatter context is swapped for the
     * Formatter that wraps it. Wrapping and the other settings happen only for
     * StructureProcessingContext instances; anything else is returned unchanged.
     */
    public Object adjust(Object instance) {
        if (instance instanceof StructureProcessingContext) {
            if (getReflectiveBuilder() != null) {
                ((StructureProcessingContext) instance).setReflectiveBuilder(getReflectiveBuilder());
            }
            if (instance instanceof FormatterContext) {
                instance = new Formatter((FormatterContext) instance);
            }
            if (instance instanceof ValidationContext) {
                // Passes false, so a validation context gets a resolver only when one was
                // configured on this factory.
                URLResolver resolver = getUrlResolver(false);
                if (resolver != null) {
                    ((ValidationContext) instance).setUrlResolver(resolver);
                }
            }
        }
        return instance;
    }

    //----------------------------------------
    // accessors + supporting classes

    /**
     * Allows to add new or replace existing processor set for new or existing format name.
     *
     * @param name Format name
     * @param processors Processor set descriptor
     */
    public void addFormat(String name, Processors processors) {
        // A null name or processor set is ignored silently. Reusing a name replaces its entry but
        // keeps the name's original position in the map.
        if (name != null && processors != null) {
            _processors.put(name, processors);
        }
    }

    protected ReflectiveBuilder getReflectiveBuilder() {
        return _reflectiveBuilder;
    }

    protected void setReflectiveBuilder(ReflectiveBuilder reflectiveBuilder) {
        _reflectiveBuilder = reflectiveBuilder;
    }

    /**
     * With enforce set and no resolver configured, a new CacheingURLResolver is built on every
     * call and never stored. If its constructor throws JSONSchemaException, null is returned.
     * Without enforce, the configured resolver (possibly null) is returned as is.
     */
    public URLResolver getUrlResolver(boolean enforce) {
        if (enforce) {
            try {
                return (_urlResolver != null) ? _urlResolver : new URLResolver.CacheingURLResolver();
            }
            catch (JSONSchemaException ex) {}
            return null;
        }
        return _urlResolver;
    }

    public void setUrlResolver(URLResolver urlResolver) {
        _urlResolver = urlResolver;
    }

    /**
     * Class representing processor set (parser, parser context, structure formatter,
     * validator, etc.) for given format.
     */
    public static class Processors {
        private String _formatName;
        private Class<? extends Parser> _parser;
        private Class<? extends ParserContext> _parserContext;
        private Class<? extends FormatterContext> _structureFormat;
        private Class<? extends ValidationContext> _validator;
        private Class<? extends DataValidator> _dataValidator;
        private Class<? extends Tester> _tester;

        public Processors(String name, Class<? extends Parser> parser,
                Class<? extends ParserContext> parserContext, Class<? extends FormatterContext> formatter,
                Class<? extends ValidationContext> validator, Class<? extends DataValidator> dataValidator,
                Class<? extends Tester> tester) {
            setFormatName(name);
            setParser(parser);
            setParserContext(parserContext);
            setStructureFormat(formatter);
            setValidator(validator);
            setDataValidator(dataValidator);
            setTester(tester);
        }

        public String getFormatName() {
            return _formatName;
        }

        public Class<? extends Parser> getParser() {
            return _parser;
        }

        protected Class<? extends ParserContext> getParserContext() {
            return _parserContext;
        }

        public Class<? extends FormatterContext> getStructureFormat() {
            return _structureFormat;
        }

        public Class<? extends ValidationContext> getValidator() {
            return _validator;
        }

        public Class<? extends Tester> getTester() {
            return _tester;
        }

        protected void setFormatName(String formatName) {
            _formatName = formatName;
        }

        protected void setParser(Class<? extends Parser> parser) {
            _parser = parser;
        }

        protected void setParserContext(Class<? extends ParserContext> parserContext) {
            _parserContext = parserContext;
        }

        protected void setStructureFormat(Class<? extends FormatterContext> formatter) {
            _structureFormat = formatter;
        }

        protected void setValidator(Class<? extends ValidationContext> validator) {
            _validator = validator;
        }

        protected void setTester(Class<? extends Tester> tester) {
            _tester = tester;
        }

        protected Class<? extends DataValidator> getDataValidator() {
            return _dataValidator;
        }

        protected void setDataValidator(Class<? extends DataValidator> dataValidator) {
            _dataValidator = dataValidator;
        }
    }

    public String getInfo() {
        StringBuilder sb = new StringBuilder();

        // Lists formats in sorted key order and reads the Processors fields directly, which the
        // enclosing class can do.
        sb.append("BigFactory [" + getClass().getName() + "]");
        sb.append("\n  Locale             : " + getLocale());
        sb.append("\n  Time zone          : " + getTimeZone());
        sb.append("\n  reflective builder : " + getReflectiveBuilder());
        sb.append("\n  URI resolver       : " + getUrlResolver(false));

        for (String format : getSupportedFormats()) {
            Processors processors = _processors.get(format);

            sb.append("\n  format: " + format + ", data format: " + processors.getFormatName());
            sb.append("\n    parser             : " + processors._parser);
            sb.append("\n    parserContext      : " + processors._parserContext);
            sb.append("\n    formatter          : " + processors._structureFormat);
            sb.append("\n    validation context : " + processors._validator);
            sb.append("\n    data validator     : " + processors._dataValidator);
            sb.append("\n    tester             : " + processors._tester);
        }
        return sb.toString();
    }
}
