/*
 * Checks whether content is XML and validates it. The test method reads a URL's stream and looks
 * only at the first character that is not whitespace, while validate either parses the content
 * with XMLParser.test when no schema is given, or checks it against a W3C XML Schema. Parsing
 * failures come back as one error-level ValidationError rather than being thrown.
 */
package com.minolio.tools.jsonxml.xml;

import com.minolio.tools.jsonxml.Parser;
import com.minolio.tools.jsonxml.Tester;
import com.minolio.tools.jsonxml.common.CRITICALITY;
import com.minolio.tools.jsonxml.common.ValidationError;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

/**
 * Class to test/validate that given content is XML.
 */
public class TesterXML extends Tester {
    
    public TesterXML() {
    }
    
    /**
     * Returns true only when the first non-whitespace character is '<'. For example, "  <a/>"
     * skips two spaces and returns true, "{" stops at once and returns false, and an empty stream
     * or a read error also returns false.
     */
    public boolean test(URL url) throws IOException {
        InputStream is = null;
        
        try {
            is = new BufferedInputStream(url.openStream(), 256);
            int c = 0;
            while ((c = is.read()) != -1) {
                if (Parser.isWhiteSpace(((char) c))) {
                    // It may contain whitespace
                    continue;
                }
                if (c == '<') {
                    return true;
                }
                break;
            }
            return false;
        } catch (IOException ioex) {
            return false;
        } finally {
            // Errors on close are ignored so that the result already decided is kept.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ioex) {}
        }
    }

    public String getName() {
        return "XML";
    }

    
    public List<ValidationError> validate(StreamSource xml, StreamSource xsd) throws IOException {
        if (xsd == null) {
            // Just try to parse it
            try {
                XMLParser.test(getReader(xml));
                // No xsd, so it passed
                return Collections.emptyList();
            } catch (SAXException sex) {
                // The message is copied into a final local so the anonymous ValidationError can
                // return it later.
                final String err = (sex + "");
                return Collections.singletonList(new ValidationError(CRITICALITY.error) {
                    public String getMessage() {
                        return "XML validation failed: " + err;
                    }
                });
            } catch (IOException ioex) {
                final String err = (ioex + "");
                return Collections.singletonList(new ValidationError(CRITICALITY.error) {
                    public String getMessage() {
                        return "XML validation failed: " + err;
                    }
                });
            }
        } else {
            // An IOException raised during schema validation is not caught here and reaches the
            // caller.
            try {
                SchemaFactory factory = SchemaFactory
                        .newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
                Schema schema = factory.newSchema(xsd);
                Validator validator = schema.newValidator();
                validator.validate(xml);
                // So, done
                return Collections.emptyList();
            } catch (SAXException sex) {
                final String err = (sex + "");
                return Collections.singletonList(new ValidationError(CRITICALITY.error) {
                    public String getMessage() {
                        return "XML validation failed: " + err;
                    }
                });
            }
        }

    }
}
