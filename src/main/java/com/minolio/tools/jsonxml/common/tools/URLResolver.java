package com.minolio.tools.jsonxml.common.tools;

import com.minolio.tools.jsonxml.json.schema.JSONSchemaException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.stream.StreamSource;

/**
 * Fetches the text of schemas and other resources named by URL or URI, e.g. for $ref.
 */
public interface URLResolver {

    /**
     * Returns the text at url, decoded with encoding (UTF-8 when null).
     */
    public StreamSource resolveURL(URL url, String encoding) throws IOException;

    /**
     * Returns the text at uri, decoded with encoding (UTF-8 when null).
     */
    public String resolveURI(URI uri, String encoding) throws JSONSchemaException;

    /**
     * Reads the content of each URL once and serves later requests from its cache.
     */
    public static class CacheingURLResolver implements URLResolver {
        /**
         * Keyed by URL text, since URL.equals may resolve host names.
         */
        private Map<String, byte[]> _cache = new HashMap<String, byte[]>();

        public CacheingURLResolver() throws JSONSchemaException {
        }

        @Override
        public StreamSource resolveURL(URL url, String encoding) throws IOException {
            return new StreamSource(new StringReader(getText(url, encoding)));
        }

        @Override
        public String resolveURI(URI uri, String encoding) throws JSONSchemaException {
            try {
                return getText(uri.toURL(), encoding);
            } catch (IOException | RuntimeException ex) {
                throw new JSONSchemaException("Failed to resolve " + uri + ": " + ex, ex);
            }
        }

        private synchronized String getText(URL url, String encoding) throws IOException {
            byte[] content = _cache.get(url.toString());
            if (content == null) {
                try (InputStream is = url.openStream()) {
                    content = is.readAllBytes();
                }
                _cache.put(url.toString(), content);
            }
            return new String(content, encoding != null ? encoding : "UTF-8");
        }
    }
}
