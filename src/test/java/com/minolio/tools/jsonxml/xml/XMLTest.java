/*
 * Tests XML output and parsing: `Formatter.toXMLString` with JSON-oriented and plain formatter
 * contexts, `XMLParser` turning elements into nested maps and lists, and `ReflectiveXMLParser`
 * mapping named elements to beans through a `ReflectiveBuilder`. Several tests format a map, parse
 * it back and compare the result's `toString`, so they depend on `LinkedHashMap` keeping insertion
 * order.
 */
package com.minolio.tools.jsonxml.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.minolio.tools.jsonxml.BigFactory;
import com.minolio.tools.jsonxml.Formatter;
import com.minolio.tools.jsonxml.common.ReflectiveBuilder;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * XML output and parsing.
 */
public class XMLTest {

    /**
     * A new parser with the default context is made per call.
     */
    static Object parse(String xml) throws IOException {
        return new XMLParser().parse(new StringReader(xml));
    }

    /**
     * A bean whose setters the reflective parser fills from the `name` and `age` child elements;
     * the text `5` ends up as the int `5`.
     */
    public static class Person {
        private String _name;
        private int _age;

        public String getName() { return _name; }
        public void setName(String name) { _name = name; }
        public int getAge() { return _age; }
        public void setAge(int age) { _age = age; }
    }

    /**
     * Only `person` elements are mapped to `Person`; other elements stay maps, as
     * `repeatedBeansKeepTheirPlaces` shows for `x`.
     */
    static Object parseBeans(String xml) throws IOException {
        XMLParserContext ctx = new XMLParserContext();
        ReflectiveBuilder rb = new ReflectiveBuilder();
        rb.mapClass("person", Person.class);
        ctx.setReflectiveBuilder(rb);
        return new ReflectiveXMLParser().parse(new StringReader(xml), ctx);
    }

    @Test
    public void formatsXmlThatParsesBack() throws IOException {
        // Insertion order decides element order in the output, which the exact-string assertions
        // depend on.
        Map<String, Object> in = new LinkedHashMap<String, Object>();
        in.put("k", "v");
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("a", 1);
        m.put("s", "Tom & <Jerry>");
        m.put("items", Arrays.asList(1, "b"));
        m.put("one", Arrays.asList("x"));
        m.put("none", new ArrayList<Object>());
        m.put("in", in);
        String expected = "{root={a=1, s=Tom & <Jerry>, items=[1, b], one=[x], none=[], in={k=v}}}";
        // In the expected text, lists carry `json="list"`: their children are `item` when there
        // are several, a one-element list repeats its own name (`<one><one>x</one></one>`), and
        // text is escaped as `&amp;`, `&lt;` and `&gt;`.
        String compact = Formatter.toXMLString("root", m, new XMLFormatterContextForJSON(false));
        assertEquals("<root><a>1</a><s>Tom &amp; &lt;Jerry&gt;</s><items json=\"list\"><item>1</item><item>b</item></items>"
                + "<one json=\"list\"><one>x</one></one><none json=\"list\"></none><in><k>v</k></in></root>", compact);
        // The `json="list"` marker lets the parser rebuild `one` and `none` as lists even though
        // they hold fewer than two children.
        assertEquals(expected, parse(compact).toString());
        String indented = Formatter.toXMLString("root", m, new XMLFormatterContextForJSON(true));
        assertEquals(expected, parse(indented).toString());
        // Indented output starts with a newline and adds two spaces per nesting level.
        assertEquals("\n  <root>\n    <a>1</a>\n    <s>Tom &amp; &lt;Jerry&gt;</s>\n    <items json=\"list\">\n",
                indented.substring(0, indented.indexOf("      <item>")));
        // The factory's XML formatter writes no list marker here, so `one` comes back as the map
        // `{one=x}` and `none` as an empty map, while `items` is still a list because its element
        // repeats.
        assertEquals("{root={a=1, s=Tom & <Jerry>, items=[1, b], one={one=x}, none={}, in={k=v}}}",
                parse(BigFactory.getInstance().getFormatter("XML").format("root", m)).toString());
    }

    @Test
    public void parsesXml() throws IOException {
        // The repeated `y` becomes a list and `&amp;` is unescaped.
        assertEquals("{r={x=1, y=[2, 3], t=Tom & Jerry}}", parse("<r><x>1</x><y>2</y><y>3</y><t>Tom &amp; Jerry</t></r>").toString());
        // The factory parser honours `json="list"`, so `b` with one child becomes `[x]`, and the
        // whitespace between elements adds no entries.
        assertEquals("{r={a=1, b=[x]}}",
                BigFactory.getInstance().getParser("XML").parse(new StringReader("<r>\n<a>1</a>\n<b json=\"list\"><i>x</i></b>\n</r>")).toString());
    }

    @Test
    public void parsesXmlIntoBeans() throws IOException {
        // The root `r` maps to a map that holds the `Person` bean built from `person`.
        Map result = (Map) ((Map) parseBeans("<r><person><name>Ann</name><age>5</age></person></r>")).get("r");
        Person person = (Person) result.get("person");
        assertEquals("Ann", person.getName());
        assertEquals(5, person.getAge());
    }

    @Nested
    public class XMLFormatterContextRules {
        @Test
        public void attributesStayAttributes() throws IOException {
            XMLParserContext ctx = new XMLParserContext();
            // The same `@` prefix set on both the parser and the formatter lets `id` go back out
            // as an attribute rather than a child element.
            ctx.setAttributePrefix("@");
            Object parsed = new XMLParser().parse(new StringReader("<r id=\"7\"><n>x</n></r>"), ctx);
            XMLFormatterContext format = new XMLFormatterContext(false);
            format.setAttributePrefix("@");
            assertEquals("<r id=\"7\"><n>x</n></r>", Formatter.toXMLString(parsed, format));
        }

        @Test
        public void nestedListsAndArraysAreItems() throws IOException {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            // A nested `List` and a primitive `int[]` both come back as lists of items.
            m.put("rows", Arrays.asList(Arrays.asList(1, 2), new int[] {3}));
            String xml = Formatter.toXMLString("root", m, new XMLFormatterContextForJSON(false));
            assertEquals("{root={rows=[[1, 2], [3]]}}", parse(xml).toString());
        }
    }

    @Nested
    public class XMLParserRules {
        @Test
        public void repeatedElementKeepsItsSiblings() throws IOException {
            assertEquals("{a={x=1, y=[2, 3]}}", parse("<a><x>1</x><y>2</y><y>3</y></a>").toString());
            // Sibling `x` stays beside the list `y`, but when the only children are repeated `y`s
            // the element itself becomes the list `[2, 3]`.
            assertEquals("{a=[2, 3]}", parse("<a>\n<y>2</y>\n<y>3</y>\n</a>").toString());
        }

        @Test
        public void externalDtdEntityExpands(@TempDir File dir) throws IOException {
            File dtd = new File(dir, "r.dtd");
            Files.writeString(dtd.toPath(), "<!ENTITY who \"World\">");
            // The entity `who` is defined only in the external DTD file, so the expected `Hello
            // World` shows that the DTD is loaded through its file URI and expanded.
            assertEquals("{r={g=Hello World}}", parse("<!DOCTYPE r SYSTEM \"" + dtd.toURI() + "\"><r><g>Hello &who;</g></r>").toString());
        }

        @Test
        public void testRejectsMalformedXml() {
            // The mismatched closing tag makes `XMLParser.test` throw `IOException`.
            assertThrows(IOException.class, () -> XMLParser.test(new StringReader("<a>1</b>")));
        }
    }

    @Nested
    public class ReflectiveXMLParserRules {
        @Test
        public void repeatedBeansKeepTheirPlaces() throws IOException {
            // The two `person` beans are collected into a list in document order, and `x` stays a
            // separate entry.
            Map result = (Map) ((Map) parseBeans("<r><x>1</x><person><name>Ann</name></person><person><name>Bob</name></person></r>")).get("r");
            List persons = (List) result.get("person");
            assertEquals("Ann", ((Person) persons.get(0)).getName());
            assertEquals("Bob", ((Person) persons.get(1)).getName());
        }
    }
}
