package com.minolio.tools.jsonxml.json.schema;

import com.minolio.tools.jsonxml.Formatter;
import com.minolio.tools.jsonxml.common.Formats;
import com.minolio.tools.jsonxml.common.ObjectsRegistry;
import com.minolio.tools.jsonxml.common.Path;
import com.minolio.tools.jsonxml.common.ValidationContext;
import com.minolio.tools.jsonxml.common.ValidationException;
import com.minolio.tools.jsonxml.common.tools.URLResolver;
import com.minolio.tools.jsonxml.json.JSONFormatterContext;
import com.minolio.tools.jsonxml.json.JSONParserLite;
import com.minolio.tools.jsonxml.json.JSONParserLiteContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.stream.StreamSource;

/**
 * JSON Schema wrapper.
 */
public class JSONSchema implements ValidationContext.ValidationSchema {

    public static String JSON_SCHEMA_URL = "http://json-schema.org/schema";

    private URL _url;
    private JSchema _schema;
    /**
     * The same map is handed to every nested JSONSchema, so all $ref targets in a schema tree
     * gather here, keyed by URI.
     */
    private Map<URI, JSchema> _dependencies = new HashMap<URI, JSchema>();

    // URL resolver for $ref
    private URLResolver _uriResolver = new URLResolver.CacheingURLResolver();

    /**
     * Creates schema from URI
     * @param uri
     */
    public JSONSchema(URI uri, String encoding) throws JSONSchemaException {
        this(uri, encoding, null, null);
    }

    /**
     * Creates schema from URI
     * @param uri
     */
    public JSONSchema(URI uri, String encoding, Map<URI, JSchema> dependencies, URLResolver uriResolver) throws JSONSchemaException {
        // A null map or resolver keeps the fresh default, which isolates this schema from other
        // loads.
        if (dependencies != null) {
            _dependencies = dependencies;
        }
        if (uriResolver != null) {
            _uriResolver = uriResolver;
        }

        try {
            _url = uri.toURL();
            _schema = load(_uriResolver.resolveURL(_url, encoding));
        } catch (MalformedURLException muex) {
            // _url is not yet assigned when toURL fails, so the message uses the URI.
            throw new JSONSchemaException("Failed to load JSON schema from " + uri + ": " + muex, muex);
        } catch (IOException ioex) {
            throw new JSONSchemaException("Failed to load JSON schema from " + _url + ": " + ioex, ioex);
        }
    }

    /**
     * Creates schema from URI
     * @param uri
     */
    public JSONSchema(URI uri) throws JSONSchemaException {
        this(uri, "UTF-8");
    }

    /**
     * Creates schema from URL
     * @param url
     */
    public JSONSchema(URL url, String encoding) throws JSONSchemaException {
        _url = url;
        try {
            _schema = load(_uriResolver.resolveURL(_url, encoding));
        } catch (IOException ioex) {
            throw new JSONSchemaException("Failed to load JSON schema from " + _url + ": " + ioex, ioex);
        }
    }

    /**
     * Creates schema from URL
     * @param url
     */
    public JSONSchema(URL url) throws JSONSchemaException {
        this(url, "UTF-8");
    }

    /**
     * Creates schema from file
     * @param file
     */
    public JSONSchema(File file, String encoding) throws JSONSchemaException {
        this(file.toURI(), encoding);
    }

    public JSONSchema(File file) throws JSONSchemaException {
        this(file.toURI());
    }

    /**
     * Create JSON schema
     *
     * @param schema - JSON Schema text
     */
    public JSONSchema(String schema) throws JSONSchemaException {
        this(new StringReader(schema));
    }

    /**
     * Create JSON schema
     *
     * @param reader - JSON Schema reader
     */
    public JSONSchema(Reader reader) throws JSONSchemaException {
        _schema = load(new StreamSource(reader));
    }

    public JSONSchema(Reader reader, Map<URI, JSchema> dependencies) throws JSONSchemaException {
        if (dependencies != null) {
            _dependencies = dependencies;
        }
        _schema = load(new StreamSource(reader));
    }

    /**
     * Create JSON schema
     *
     * @param stream - input stream with charcters in specified encoding
     * @param encoding - stream encoding name
     */
    public JSONSchema(InputStream stream, String encoding) throws JSONSchemaException {
        try {
            _schema = load(new StreamSource(new InputStreamReader(stream, encoding)));
        } catch (IOException ioex) {
            throw new JSONSchemaException("Failed to load JSON schema from stream: " + ioex, ioex);
        }
    }

    /**
     * Create JSON schema
     *
     * @param stream - input stream with charcters in UTF-8
     */
    public JSONSchema(InputStream stream) throws JSONSchemaException {
        this(stream, "UTF-8");
    }

    /**
     * Create JSON schema
     *
     * @param schema - JSchema to wrap
     */
    public JSONSchema(JSchema schema) throws JSONSchemaException {
        // A null argument is replaced by an empty schema, so getSchema() is non-null after this
        // constructor.
        _schema = schema != null ? schema : new JSchema();
    }

    /**
     * Create JSON schema with empty schema.
     */
    public JSONSchema() throws JSONSchemaException {
        _schema = new JSchema();
    }

    /**
     * @param source
     * @return
     * @throws JSONSchemaException
     */
    private Reader getStreamSourceReader(StreamSource source) throws JSONSchemaException {
        try {
            // An explicit reader wins. Otherwise the input stream is decoded as UTF-8, and any
            // failure, such as a missing stream, surfaces as JSONSchemaException.
            return source.getReader() != null
                ? source.getReader()
                : new InputStreamReader(source.getInputStream(), "UTF-8");
        } catch (Throwable th) {
            throw new JSONSchemaException("Failed to get reader from stream source. Error: " + th, th);
        }

    }

    /**
     * Loads JSchema from JSON Schema input source.
     *
     * @param source
     * @return
     * @throws JSONSchemaException
     */
    public JSchema load(StreamSource source) throws JSONSchemaException {
        Reader r = getStreamSourceReader(source);
        // Setup JSON parser.
        JSONParserLite tjp = new JSONParserLite();
        JSONParserLiteContext ctx = new JSONParserLiteContext(r);
        // Parse and get Map
        try {
            tjp.parse(ctx);
        } catch (IOException ioex) {
            // _url is set only for URL and URI sources; string, reader and stream sources report a
            // generic source.
            throw new JSONSchemaException("Failed to load JSON schema from " + (_url != null ? _url.toString() : " from string|reader") + ": " + ioex, ioex);
        }
        // build jsonSchema
        Object o = ctx.getObject(); // map
        JSONSchemaReflectiveBuilder rb = new JSONSchemaReflectiveBuilder();
        {
            Object ro = rb.reflectiveBuild(o, new Path("JSchema"), new Formats(), new ObjectsRegistry());

            // A result that is not a JSchema means the parsed root could not be built into a
            // schema.
            if (ro instanceof JSchema) {
                // check 'empty' schema
                if (((JSchema)ro).emptySchema() && o instanceof Map) {
                    // check if empty schema is there
                    Map map = (Map)o;
                    // An empty build from a non-empty map means no key was recognized. Only "{}"
                    // or a map holding just "name" is accepted as an empty schema.
                    if (map.containsKey("name")) {
                        if (map.size() > 1) {
                            throw new JSONSchemaException("Invalid JSON schema: " + (_url != null ? _url : o));
                        }
                    } else if (map.size() > 0) {
                        throw new JSONSchemaException("Invalid JSON schema: " + (_url != null ? _url : o));
                    }
                }
                // Referenced schemas are fetched before the schema is returned, so validation can
                // look them up.
                loadRefs((JSchema)ro);
                return (JSchema)ro;
            } // if
            throw new JSONSchemaException("Invalid schema: " + (_url != null ? _url : o));
        }
    }

    /**
     * @param schema
     */
    public void loadRefs(JSchema schema) throws JSONSchemaException {
        if (schema == null) {
            return;
        }

        // load $ref schema
        if (schema.get$ref() != null) {
            // no #... in $ref
            if (schema.get$ref().toString().startsWith("#")) {
                // Ok, handled as "reference"
                return;
            }
            try {
                // A URI already in the map is not fetched again. It is put there before its load,
                // so schemas that refer to each other are loaded once. A failed load is ignored
                // and leaves the URI absent.
                if (!_dependencies.containsKey(schema.get$ref())) {
                    _dependencies.put(schema.get$ref(), null);
                    JSONSchema js = new JSONSchema(schema.get$ref(), "UTF-8", _dependencies, _uriResolver);
                    _dependencies.put(schema.get$ref(), js.getSchema());
                }
            } catch (Throwable th) {
                _dependencies.remove(schema.get$ref());
            }
        }

        // Walks properties, patternProperties and additionalProperties to collect their refs.
        Map<String, JSchema> ps = schema.getProperties();
        if (ps != null) {
            for (String key : ps.keySet()) {
                loadRefs(ps.get(key));
            }
        }

        ps = schema.getPatternProperties();
        if (ps != null) {
            for (String key : ps.keySet()) {
                loadRefs(ps.get(key));
            }
        }

        JSchema aps = schema.getAdditionalProperties();
        if (aps != null) {
            loadRefs(aps);
        }
    }

    /**
     * Saves JSON Schema to Writer.
     * @param writer
     * @throws IOException
     */
    public void save(Writer writer) throws IOException {
        save(writer, false);
    }

    /**
     * Saves JSON Schema to Writer.
     * @param writer
     * @param indented - should splits in lines
     * @throws IOException
     */
    public void save(Writer writer, boolean indented) throws IOException {
        JSONSchemaReflectiveBuilder rb = new JSONSchemaReflectiveBuilder();
        // The builder needs this name-to-class mapping to format JSchema values.
        rb.mapClass("JSchema", JSchema.class);
        // format
        JSONFormatterContext format = new JSONFormatterContext(indented);
        format.setReflectiveBuilder(rb);
        Formatter.toFormattedString(writer, _schema, "", format, false);
    }

    /**
     * Validate JSON data using JSON Schema.
     *
     * @param ctx
     * @param data
     * @return
     */
    public boolean validate(ValidationContext ctx, Object data) throws ValidationException {
        // Only a JSONValidationContext is accepted, since JSON validation needs its dependency
        // map.
        if (ctx instanceof JSONValidationContext) {
            return validate((JSONValidationContext)ctx, data);
        }
        throw new ValidationException("Need instance of JSONValidationContext, got " + ctx);
    }

    /**
     * Validate JSON data using JSON Schema.
     *
     * @param data
     * @return
     */
    public boolean validate(Object data) throws JSONSchemaException {
        // validate this schema...
        return validate(new JSONValidationContext(_dependencies), getSchema(), data, true);
    }

    /**
     * Validate JSON data using JSON Schema.
     *
     * @param ctx
     * @param data
     * @return
     */
    public boolean validate(JSONValidationContext ctx, Object data) throws JSONSchemaException {
        // validate this schema...
        return validate(ctx, getSchema(), data, true);
    }

    /**
     * Validate JSON data using JSON Schema.
     *
     * @param ctx
     * @param data
     * @return
     */
    protected boolean validate(JSONValidationContext ctx, JSchema schema, Object data, boolean recursive) throws JSONSchemaException {
        // A null schema fails validation instead of throwing.
        if (schema == null) {
            return false;
        }
        // validate this schema...
        return schema.validate(ctx, data, recursive);
    }

    /**
     * Returns {@link JSchema}
     *
     * @return
     */
    public JSchema getSchema() {
        return _schema;
    }

    /**
     * Sets {@link JSchema}
     */
    public void setSchema(JSchema schema) {
        _schema = schema;
    }

    /**
     * @return the uriResolver
     */
    public URLResolver getUriResolver() {
        return _uriResolver;
    }

    /**
     * @param uriResolver the uriResolver to set
     */
    public void setUriResolver(URLResolver uriResolver) {
        _uriResolver = uriResolver;
    }
}
