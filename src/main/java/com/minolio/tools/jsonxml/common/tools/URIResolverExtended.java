package com.minolio.tools.jsonxml.common.tools;

import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolves references met in XML (external DTDs, entities, includes) for both transformers and
 * SAX readers, so they are loaded from their system identifiers.
 */
public class URIResolverExtended implements URIResolver, EntityResolver {

    public URIResolverExtended() {
    }

    /**
     * Returns the source of href, resolved against base when base is given.
     */
    @Override
    public Source resolve(String href, String base) throws TransformerException {
        try {
            URI uri = (base != null && base.length() > 0) ? new URI(base).resolve(href) : new URI(href);
            return new StreamSource(uri.toString());
        } catch (URISyntaxException | IllegalArgumentException ex) {
            throw new TransformerException("Failed to resolve " + href + " against " + base + ": " + ex, ex);
        }
    }

    /**
     * Returns the input source of systemId.
     */
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        InputSource source = new InputSource(systemId);
        source.setPublicId(publicId);
        return source;
    }
}
