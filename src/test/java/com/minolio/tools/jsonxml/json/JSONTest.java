/*
 * Tests JSON parsing with JSONParser, the strict JSONParserLite and ReflectiveJSONParser. It also
 * tests JSON, XML and dump formatting, and lookup of processors in BigFactory by format name. Most
 * tests parse through parse() or format the small ordered map from sample(); its insertion order
 * fixes the key order in the expected text. User, Holder and Unregistered are beans that the
 * reflective parser fills or must refuse. Nested classes group the rules of single components,
 * several of them as round trips through Formatter.toJSONString and back.
 */
package com.minolio.tools.jsonxml.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minolio.tools.jsonxml.BigFactory;
import com.minolio.tools.jsonxml.Formatter;
import com.minolio.tools.jsonxml.common.FormatterContext;
import com.minolio.tools.jsonxml.common.ReflectiveBuilder;
import com.minolio.tools.jsonxml.common.StructureProcessingException;
import com.minolio.tools.jsonxml.common.tools.BufferingReader;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * JSON parsing and formatting.
 */
public class JSONTest {

    /**
     * The escaped quote inside the JSON string s parses to x"y, and e is a JSON null that prints
     * as null.
     */
    static final String TEXT = "{\"a\":1,\"b\":[1,[],[2]],\"s\":\"x\\\"y\",\"e\":null}";

    static Object parse(String text) throws IOException {
        return new JSONParser().parse(new StringReader(text));
    }

    /**
     * LinkedHashMap keeps l before d, so formatted text has a fixed key order; each call returns a
     * new map.
     */
    static Map<String, Object> sample() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("l", Arrays.asList(1, "x"));
        map.put("d", 3.14159);
        return map;
    }

    public static class User {
        private String _name;
        private int _age;
        private boolean _active;

        public String getName() { return _name; }
        public void setName(String name) { _name = name; }
        public int getAge() { return _age; }
        public void setAge(int age) { _age = age; }
        public boolean isActive() { return _active; }
        public void setActive(boolean active) { _active = active; }
    }

    public static class Holder {
        private int[] _numbers;
        private Map _map;

        public int[] getNumbers() { return _numbers; }
        public void setNumbers(int[] numbers) { _numbers = numbers; }
        public Map getMap() { return _map; }
        public void setMap(Map map) { _map = map; }
    }

    /**
     * Counts its instances; the data may name it, but it is never registered.
     */
    public static class Unregistered {
        /**
         * Static, so it counts instances across the whole run; it must still be 0 after the last
         * parse in parsesJsonIntoBeans.
         */
        static int _created;

        public Unregistered() { _created++; }
    }

    @Test
    public void parsesJson() throws IOException {
        // A // comment line before the text is skipped; the next assertion repeats this with an
        // empty comment.
        assertEquals("{a=1, b=[1, [], [2]], s=x\"y, e=null}", parse("// comment\n" + TEXT).toString());
        assertEquals("{a=1, b=[1, [], [2]], s=x\"y, e=null}", parse("//\n" + TEXT).toString());
        assertEquals("{a=1, b=[1, [], [2]], s=x\"y, e=null}",
                BigFactory.getInstance().getParser("JSON").parse(new StringReader(TEXT)).toString());
    }

    @Test
    public void parsesJsonStrictly() throws IOException {
        assertEquals("{a=1, b=[1, [], [2]], s=x\"y, e=null}", new JSONParserLite().parse(new StringReader(TEXT)).toString());
        // The JSONLight parser rejects a trailing comma by throwing IOException.
        assertThrows(IOException.class, () -> BigFactory.getInstance().getParser("JSONLight").parse(new StringReader("[1,]")));
        assertEquals(Arrays.asList(3000000000L, "A\b\f"), new JSONParserLite().parse(new StringReader("[3000000000,\"\\u0041\\b\\f\"]")));
        // readString starts after an opening quote and returns the decoded text up to the closing
        // quote.
        assertEquals("A\b", new JSONParserLite().readString(new StringReader("\\u0041\\b\""), new StringBuilder()));
        assertEquals(3000000000L, JSONParserLite.readValue(new BufferingReader(new StringReader("3000000000 ")), new StringBuilder()));
        // a reader that hands over one character at a time
        Reader slow = new Reader() {
            Reader _text = new StringReader("[1,2]");
            // Each read returns at most one character whatever length is asked for, so the parser
            // must keep reading after short reads.
            public int read(char[] buffer, int offset, int length) throws IOException { return _text.read(buffer, offset, 1); }
            public void close() { }
        };
        assertEquals(Arrays.asList(1, 2), new JSONParserLite().parse(slow));
    }

    @Test
    public void parsesJsonIntoBeans() throws IOException {
        JSONParserContext ctx = new JSONParserContext();
        ReflectiveBuilder rb = new ReflectiveBuilder();
        // Mapping the key user to User makes its object come back as a User filled from name, age
        // and active.
        rb.mapClass("user", User.class);
        ctx.setReflectiveBuilder(rb);
        Map result = (Map) new ReflectiveJSONParser().parse(new StringReader("{\"user\":{\"name\":\"Bob\",\"age\":41,\"active\":true}}"), ctx);
        User user = (User) result.get("user");
        assertEquals("Bob", user.getName());
        assertEquals(41, user.getAge());
        assertTrue(user.isActive());

        // Template for a map written as a list of A/B pairs with their type names; the two %s
        // slots take the value type and the value.
        String map = "{\"" + ReflectiveBuilder.REFLECTION_COMPLEX_MAP_KEY + "\":[{\"AType\":\"java.lang.Integer\",\"BType\":\"%s\",\"A\":1,\"B\":%s}]}";
        rb.mapClass("h", Holder.class);
        ctx = new JSONParserContext();
        ctx.setReflectiveBuilder(rb);
        // Holder's int[] is filled from [1,2], and its Map from one pair, Integer 1 to String one.
        result = (Map) new ReflectiveJSONParser().parse(new StringReader("{\"h\":{\"numbers\":[1,2],\"map\":" + String.format(map, "java.lang.String", "\"one\"") + "}}"), ctx);
        Holder holder = (Holder) result.get("h");
        assertEquals("[1, 2]", Arrays.toString(holder.getNumbers()));
        assertEquals("{1=one}", holder.getMap().toString());
        ctx = new JSONParserContext();
        ctx.setReflectiveBuilder(rb);
        // The template now names Unregistered as the value type; the counter checks that no
        // instance of it is created.
        new ReflectiveJSONParser().parse(new StringReader("{\"h\":{\"map\":" + String.format(map, Unregistered.class.getName(), "{}") + "}}"), ctx);
        assertEquals(0, Unregistered._created);
    }

    @Test
    public void formatsJson() throws IOException {
        Map<String, Object> map = sample();
        User user = new User();
        user.setName("Al");
        map.put("u", user);
        String text = Formatter.toJSONString(map, false);
        // User is written as an object after the map's own keys, with its name under "Name".
        assertTrue(text.startsWith("{\"l\":[1,\"x\"],\"d\":3.14159,\"u\":{") && text.contains("\"Name\":\"Al\""), text);
        Formatter formatter = BigFactory.getInstance().getFormatter("JSON", true);
        String first = formatter.format(sample());
        assertEquals("{\n    \"l\": [\n        1,\n        \"x\"\n    ],\n    \"d\": 3.14159\n}", first);
        // the same formatter, the same map again
        Map<String, Object> again = sample();
        // Formatting the same map twice with one formatter must give equal text, so nothing kept
        // from the first call may change the second.
        assertEquals(formatter.format(again), formatter.format(again));
        // Doubles are written without an exponent, 1e-15 as 0.000000000000001, and at full
        // precision, 0.1 + 0.2 as 0.30000000000000004.
        assertEquals("[0.000000000000001,0.30000000000000004]", Formatter.toJSONString(Arrays.asList(1e-15, 0.1 + 0.2), false));
    }

    @Test
    public void streamsJson() throws IOException {
        // JSONFormatterLite writes the same compact text whether it returns a String or writes to
        // a Writer.
        assertEquals("{\"l\":[1,\"x\"],\"d\":3.14159}", JSONFormatterLite.format(sample()));
        StringWriter sw = new StringWriter();
        JSONFormatterLite.format(sw, sample());
        assertEquals("{\"l\":[1,\"x\"],\"d\":3.14159}", sw.toString());
        assertEquals("[0.000000000000001,0.30000000000000004]", JSONFormatterLite.format(Arrays.asList(1e-15, 0.1 + 0.2)));
    }

    @Test
    public void dumpsWithTypes() throws IOException {
        // The Dump format tags each value with its simple class name and indents by two spaces per
        // level.
        assertEquals("{\n  l [ArrayList] =[\n    [Integer] 1,\n    [String] x\n  ],\n  d [Double] =3.14159\n}",
                BigFactory.getInstance().getFormatter("Dump", true).format(sample()));
        // The expected text keeps the indent spaces without newlines.
        assertEquals("{  l=[    1,    x  ],  d=3.14159}", Formatter.toFormattedString(sample(), new FormatterContext(false)));
        // The Java literal is C:\\new, so the single backslash in the input comes out doubled.
        assertEquals("C:\\\\new", Formatter.toFormattedString("C:\\new", new FormatterContext(false)));
    }

    @Test
    public void looksProcessorsUpByName() throws StructureProcessingException {
        BigFactory factory = BigFactory.getInstance();
        assertEquals("[Dump, JSON, JSONLight, XML]", Arrays.toString(factory.getSupportedFormats()));
        assertTrue(factory.getParser("JSONLight") instanceof JSONParserLite);
        assertTrue(factory.getParserContext("JSON") instanceof JSONParserContext);
        assertEquals("XML", factory.getTester("XML").getName());
        assertTrue(factory.getInfo().contains("format: Dump"));
        // A factory made with getInstance(null, null, null) takes new formats through addFormat;
        // here the format Copy gets JSONParser as its parser.
        BigFactory own = BigFactory.getInstance(null, null, null);
        own.addFormat("Copy", new BigFactory.Processors("JSON", JSONParser.class, null, null, null, null, null));
        assertTrue(own.getParser("Copy") instanceof JSONParser);
        // Unknown format names throw StructureProcessingException instead of returning null.
        assertThrows(StructureProcessingException.class, () -> factory.getParser("YAML"));
        assertThrows(StructureProcessingException.class, () -> factory.getFormatter("YAML"));
    }

    @Nested
    public class JSONParserRules {
        @Test
        public void nestedListEqualToItsParentDoesNotEndIt() throws IOException {
            // When the inner [1] closes, the outer list holds just 1 and so equals it; the parser
            // must still tell the two lists apart and not end the outer one. The same holds for []
            // inside [[],2].
            assertEquals("[1, [1]]", parse("[1,[1]]").toString());
            assertEquals("[[], 2]", parse("[[],2]").toString());
        }

        @Test
        public void escapedQuoteStaysInString() throws IOException {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            map.put("a", "x\"y\\z");
            map.put("path", "C:\\new\\table");
            // The round trip must keep the quote and the backslashes, and the backslashes before n
            // and t must not turn into a newline or a tab.
            assertEquals(map, parse(Formatter.toJSONString(map, false)));
        }

        @Test
        public void inputEndingInsideObjectIsAnError() throws IOException {
            JSONParserContext ctx = new JSONParserContext();
            // Input that ends inside { still yields the partial map, and exactly one error is
            // recorded in the context instead of being thrown.
            assertEquals("{}", new JSONParser().parse(new StringReader("{"), ctx).toString());
            assertEquals(1, ctx.getErrors().size());
        }

        @Test
        public void unquotedNameKeepsItsFirstCharacter() throws IOException {
            JSONParserContext ctx = new JSONParserContext();
            ctx.setStrict(false);
            // In non-strict mode the unquoted name ab is read whole; the default strict parse
            // throws for the same text.
            assertEquals("{ab=1}", new JSONParser().parse(new StringReader("{ab:1}"), ctx).toString());
            assertThrows(StructureProcessingException.class, () -> parse("{ab:1}"));
        }

        @Test
        public void crossReferencesComeBackShared() throws IOException {
            Map<String, Object> self = new LinkedHashMap<String, Object>();
            self.put("x", 1);
            self.put("me", self);
            // A map that contains itself must come back as a single map that contains itself.
            Map back = (Map) parse(Formatter.toJSONString(self, false));
            assertSame(back, back.get("me"));

            Map<String, Object> inner = new LinkedHashMap<String, Object>();
            inner.put("up", inner);
            Map<String, Object> outer = new LinkedHashMap<String, Object>();
            outer.put("in", inner);
            outer.put("again", inner);
            // inner is reached twice and refers to itself, so after the round trip all three
            // references must be the same map.
            back = (Map) parse(Formatter.toJSONString(outer, false));
            assertSame(back.get("in"), ((Map) back.get("in")).get("up"));
            assertSame(back.get("in"), back.get("again"));
        }
    }

    @Nested
    public class FormatsRules {
        @Test
        public void numberWithRemainderIsNoNumber() throws IOException {
            // 12a is not a whole number and stays a string, while 12 parses as a Long and 1.5 as a
            // Double.
            assertEquals(Arrays.asList("12a", 12L, 1.5), parse("[12a,12,1.5]"));
        }

        @Test
        public void addedNumberFormatIsTried() throws IOException {
            JSONParserContext ctx = new JSONParserContext();
            ctx.getFormats().addNumberFormat(NumberFormat.getPercentInstance(Locale.US));
            ctx.getFormats().addNumberFormat(NumberFormat.getCurrencyInstance(Locale.US));
            // The added percent and currency formats turn 50% into 0.5 and $1.50 into 1.5; 12a
            // matches none of them and stays a string.
            assertEquals(Arrays.asList(0.5, 1.5, "12a"), new JSONParser().parse(new StringReader("[50%,$1.50,12a]"), ctx));
        }
    }

    @Nested
    public class ObjectsRegistryRules {
        @Test
        public void objectsSharingAnIdentityHashAreBothWritten() throws IOException {
            // maps are made until two of them share an identity hash code
            Map<Integer, Map<String, Object>> seen = new HashMap<Integer, Map<String, Object>>();
            List<Map<String, Object>> pair = null;
            // seen holds every map, so none can be collected; the loop ends when put returns an
            // earlier map with the same identity hash.
            for (int i = 0; pair == null; i++) {
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                map.put("i", i);
                Map<String, Object> other = seen.put(System.identityHashCode(map), map);
                if (other != null) {
                    pair = Arrays.asList(other, map);
                }
            }
            // Both maps of the pair must be written and read back as separate objects, even though
            // their identity hashes are equal.
            assertEquals(pair.toString(), parse(Formatter.toJSONString(pair, false)).toString());
        }
    }

    @Nested
    public class JSONFormatterLiteRules {
        @Test
        public void nonStringKeyKeepsNextComma() throws IOException {
            Map<Object, Object> map = new LinkedHashMap<Object, Object>();
            map.put("a", 1);
            map.put(2, 2);
            map.put("b", 3);
            // The non-string key 2 is written as a comment, and the comma before "b" must still
            // appear.
            assertEquals("{\"a\":1/* Ignored non-string key: 2 in map: {a=1, 2=2, b=3}*/,\"b\":3}", JSONFormatterLite.format(map));
        }
    }

    @Nested
    public class BigFactoryRules {
        @Test
        public void indentedFlagReachesEveryFormatter() throws StructureProcessingException {
            List<Object> list = new ArrayList<Object>(Arrays.asList(1));
            for (String format : new String[] {"JSON", "Dump", "XML"}) {
                // Each format is called with a name and a value and with indented set to true, so
                // every output must contain a newline.
                String text = BigFactory.getInstance().getFormatter(format, true).format("l", list);
                assertTrue(text.contains("\n"), format + ": " + text);
            }
        }
    }
}
