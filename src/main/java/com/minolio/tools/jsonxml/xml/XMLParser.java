package com.minolio.tools.jsonxml.xml;

import com.minolio.tools.jsonxml.Parser;
import com.minolio.tools.jsonxml.common.Formats;
import com.minolio.tools.jsonxml.common.ParserContext;
import com.minolio.tools.jsonxml.common.Path;
import com.minolio.tools.jsonxml.common.StructureProcessingException;
import com.minolio.tools.jsonxml.common.tools.URIResolverExtended;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;

import org.xml.sax.Attributes;
import org.xml.sax.DTDHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Simple parser from XML to JSON structure.
 * Note, the parser is extremely 'generous' to the quality of read XML,
 * i.e. it will NOT cause 'parsing errors' if quality of XML is moderate.
 * The parser allows characters in the names for elements or attributes, so whatever
 * is allowed for XML is allowed to the JSON as well.
 * 
 * <b>WARNING</b>: the parser uses the <code>&#64;json="list"</code> attribute to detect elements that represent lists.
 *                 If you parse some standards schema, this may cause problems.
 *                 Consider using alternative parser then.
 */
public class XMLParser extends Parser { 

    static Logger log = Logger.getLogger(XMLParser.class.getName());

    /**
     * Override this if you want to change the logic about the definition if given element should be list or not.
     */
    public boolean elementIsList(DefaultHandler handler, String uri, String localName, String qName, Attributes attrs) {
        return "list".equals(attrs.getValue("json"));
    }

    /**
     * Pre-process the JSON element, before it is combined (i.e. embedded or added to a list).
     */
    public Object preProcessElementObject(XMLParserContext xmlContext, Object object) {
        return object;
    }

    /**
     * Post-process the JSON element, after it was combined (i.e. embedded or added to a list).
     */
    public Object postProcessElementObject(XMLParserContext xmlContext, Object object) {
        if (object instanceof Map && ((Map) object).containsKey("")) {
            // The text came in chunks, so it is trimmed here, once, as a whole
            ((Map) object).put("", ((Map) object).get("").toString().trim());
            if (((Map) object).size() == 1) {
                object = ((Map) object).get("");
            } else if (((Map) object).get("").equals("")) {
                // Generated because of white-space
                ((Map) object).remove("");
            }
        }
        Object primitive = xmlContext.getFormats().toPrimitiveValue(object);
        if (primitive != null) {
            object = primitive;
        }
        Path path = xmlContext.getPath();
        log.log(Level.FINEST, "XMLParser: postProcess: " + path + " [" + (object != null ? object.getClass().getSimpleName() : "null") + "] = " + object);
        return object;
    }
    
    /**
     * Once an object is parsed and postProcessed (e.g. mapped to primitive value if its a text),
     * this method will be triggered. The default is implemented to do nothing.
     * Could be used in subclasses, such as ReflectiveXMLParser, to trigger partial build of objection.
     */
    public void postProcessReflectiveObject(XMLParserContext xmlContext, String tag, Object jsonObject, int indexInList) throws StructureProcessingException {
    }
    
    public Object parse(Reader reader) throws IOException {
        return parse(reader, (Formats) null);
    }

    
    /**
     * Parse the content, using the setup for given formats.
     * @param reader
     * @param formats
     * @return
     * @throws IOException
     * @throws StructureProcessingException
     */
    public Object parse(Reader reader, Formats formats) throws IOException, StructureProcessingException {
        XMLParserContext context = new XMLParserContext();
        if (formats != null) {
            context.setFormats(formats);
        }
        return parse(reader, context);
    }
    
    /**
     * Parse the content, via given context. 
     * @param reader
     * @param context
     * @return
     * @throws IOException
     * @throws StructureProcessingException
     */
    public Object parse(Reader reader, ParserContext context) throws IOException, StructureProcessingException {
        XMLParserContext xmlContext = context != null ? (context instanceof XMLParserContext ? (XMLParserContext) context : new XMLParserContext(context)) : new XMLParserContext();
        try {

            URIResolverExtended resolver = null;
            if (!(TransformerFactory.newInstance().getURIResolver() instanceof URIResolverExtended)) {
                resolver = new URIResolverExtended();
                TransformerFactory.newInstance().setURIResolver(resolver);
            } else {
                resolver = (URIResolverExtended) TransformerFactory.newInstance().getURIResolver();
            }

            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setValidating(false);
            SAXParser saxParser = factory.newSAXParser();
            saxParser.getXMLReader().setEntityResolver(resolver);

            XMLReader xmlReader = saxParser.getXMLReader();

            xmlReader.setEntityResolver(resolver);

            xmlReader.setDTDHandler(new DTDHandler() {

                public void notationDecl(String name, String publicId, String systemId) throws SAXException {
                }

                public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) throws SAXException {
                }

            });

            xmlReader.setContentHandler(new DefaultHandler() {

                // ===========================================================
                // SAX DocumentHandler methods
                // ===========================================================

                public void startDocument() throws SAXException {
                    xmlContext.getStack().push(new LinkedHashMap());
                }

                public void endDocument() throws SAXException {
                }

                public void startElement(String namespaceURI, String lName, String qnameIn, Attributes attrs) throws SAXException {
                    if (xmlContext.getStack().peek() instanceof Map && ((Map) xmlContext.getStack().peek()).containsKey(qnameIn) && ((Map) xmlContext.getStack().peek()).size() == 1) {
                        // For some reasons, it is a bit more complicated to get
                        // xml to list.
                        // Must change parent obj
                        Map pop1 = (Map) xmlContext.getStack().pop();
                        List obj = new ArrayList();
                        xmlContext.getStack().push(obj);
                        obj.add(pop1.get(qnameIn));
                        xmlContext.getPath().remove();
                        xmlContext.getPath().add(qnameIn, 0);
                    }
                    if (elementIsList(this, namespaceURI, lName, qnameIn, attrs)) {
                        List obj = new ArrayList();
                        xmlContext.getStack().push(obj);
                        xmlContext.getPath().add(qnameIn, 0);
                    } else {
                        Map obj = new LinkedHashMap();
                        xmlContext.getStack().push(obj);
                        xmlContext.getPath().add(qnameIn);

                        for (int i = 0; i < attrs.getLength(); i++) {
                            String key = attrs.getQName(i).trim();
                            String value = attrs.getValue(i);
                            if (key == null || key.trim().length() == 0) {
                                // The attribute form ="value" -> invalid in XML
                            } else {
                                obj.put(xmlContext.getAttributePrefix() + key, value);
                            }
                        }
                    }
                    Object holder = preProcessElementObject(xmlContext, xmlContext.getStack().peek());
                    if (holder != null && holder != xmlContext.getStack().peek()) {
                        xmlContext.getStack().pop();
                        xmlContext.getStack().push(holder);
                    }
                }

                public void characters(char buf[], int offset, int len) throws SAXException {
                    String value = new String(buf, offset, len);
                    if (xmlContext.getStack().peek() instanceof Map) {
                        Map m = (Map) xmlContext.getStack().peek();
                        // Text may arrive in several chunks, so append to what is already there
                        if (m.containsKey("")) {
                            m.put("", m.get("") + value);
                        } else {
                            m.put("", value);
                        }
                    }
                }

                public void endElement(String namespaceURI, String sName, String qnameIn) throws SAXException {
                    Object obj = xmlContext.getStack().pop();
                    String sTagName = qnameIn;
                    xmlContext.getPath().remove();
                    obj = postProcessElementObject(xmlContext, obj);
                    if (xmlContext.getStack().peek() instanceof List) {
                        ((List) xmlContext.getStack().peek()).add(obj);
                        String listName = xmlContext.getPath().remove();
                        xmlContext.getPath().add(listName, ((List) xmlContext.getStack().peek()).size());
                    } else if (xmlContext.getStack().peek() instanceof Map) {
                        Map parent = (Map) xmlContext.getStack().peek();
                        if (parent.containsKey(sTagName)) {
                            if (parent.get(sTagName) instanceof List) {
                                // Nothing to do
                            } else {
                                // Change object
                                Object previous = parent.get(sTagName);
                                List newObject = new ArrayList();
                                newObject.add(previous);
                                parent.put(sTagName, newObject);
                                if (parent.size() == 2 && parent.containsKey("") && parent.get("").toString().trim().isEmpty()) {
                                    // The parent holds only this element and white-space text:
                                    // replace the parent on the stack by the new list
                                    xmlContext.getStack().pop();
                                    xmlContext.getStack().push(newObject);
                                }
                            }
                            ((List) parent.get(sTagName)).add(obj);
                        } else {
                            parent.put(sTagName, obj);
                        }
                    }
                    try {
                        postProcessReflectiveObject(xmlContext, sTagName, obj, xmlContext.getStack().peek() instanceof List ? ((List) xmlContext.getStack().peek()).size() : -1);
                    } catch (StructureProcessingException pex) {
                        throw new SAXException("Nested error.", pex);
                    }
                }

            });
            xmlReader.parse(new InputSource(reader));
        } catch (ParserConfigurationException pcex) {
            throw new IOException("SAXParser configuration error: " + pcex, pcex);
        } catch (SAXException sex) {
            throw new IOException("SAXParser parsing error: " + sex, sex);
        }
        return xmlContext.getStack().pop();
    }
    
    public static void test(Reader reader) throws IOException, SAXException {
        try {

            URIResolverExtended resolver = null;
            if (!(TransformerFactory.newInstance().getURIResolver() instanceof URIResolverExtended)) {
                resolver = new URIResolverExtended();
                TransformerFactory.newInstance().setURIResolver(resolver);
            } else {
                resolver = (URIResolverExtended) TransformerFactory.newInstance().getURIResolver();
            }

            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setValidating(false);
            SAXParser saxParser = factory.newSAXParser();
            saxParser.getXMLReader().setEntityResolver(resolver);

            XMLReader xmlReader = saxParser.getXMLReader();

            xmlReader.setEntityResolver(resolver);

            xmlReader.setDTDHandler(new DTDHandler() {

                public void notationDecl(String name, String publicId, String systemId) throws SAXException {
                }

                public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) throws SAXException {
                }

            });

            xmlReader.setContentHandler(new DefaultHandler() {

                // ===========================================================
                // SAX DocumentHandler methods
                // ===========================================================

                public void startDocument() throws SAXException {
                }

                public void endDocument() throws SAXException {
                }

                public void startElement(String namespaceURI, String lName, String name, Attributes attrs) throws SAXException {
                }

                public void characters(char buf[], int offset, int len) throws SAXException {
                }

                public void endElement(String namespaceURI, String sName, String qnameIn) throws SAXException {
                }
            });
            xmlReader.parse(new InputSource(reader));
        } catch (ParserConfigurationException pcex) {
            throw new IOException("SAXParser configuration error: " + pcex, pcex);
        } catch (SAXException sex) {
            throw new IOException("SAXParser parsing error: " + sex, sex);
        }
    }

    
}
