/*
 * Exercises JSON schema handling end to end: loading schemas from text, files, streams and URIs
 * whose `$ref`s point at other files, validating parsed JSON, building and saving `JSchema` trees,
 * inferring a schema from a sample with `JSONSchemaBuilder`, and generating random data that must
 * then validate. Tests write schema files into the per-test temporary directory through `file()`,
 * parse data with `parse()`, and compare validation results as the strings made by `errors()`. The
 * nested classes hold narrower rules for formats, enums, list items, reflective loading, stream
 * encoding and the data generator.
 */
package com.minolio.tools.jsonxml.json.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minolio.tools.jsonxml.BigFactory;
import com.minolio.tools.jsonxml.common.ValidationContext;
import com.minolio.tools.jsonxml.common.ValidationError;
import com.minolio.tools.jsonxml.common.tools.URLResolver;
import com.minolio.tools.jsonxml.json.JSONParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * JSON schemas: loading, validating, building, inferring and generating.
 */
public class JSONSchemaTest {

    /**
     * Shared schema: `name` is a required string of at least 2 characters, `age` is an integer of
     * at least 0, and `size` must be `S` or `M`, defaulting to `M`; `validatesData` and
     * `AV_EnumRules` both validate against it.
     */
    static final String PERSON = "{\"type\":\"object\",\"properties\":{"
            + "\"name\":{\"type\":\"string\",\"required\":true,\"minLength\":2},"
            + "\"age\":{\"type\":\"integer\",\"minimum\":0},"
            + "\"size\":{\"enum\":[\"S\",\"M\"],\"default\":\"M\"}}}";

    /**
     * JUnit injects a fresh directory for each test, so files with the same name in different
     * tests never meet.
     */
    @TempDir
    File _dir;

    /**
     * A new `JSONParser` is made per call; JSON objects come back as `Map`s, which the casts in
     * the tests rely on.
     */
    static Object parse(String text) throws IOException {
        return new JSONParser().parse(new StringReader(text));
    }

    /**
     * Paths of the errors found validating data.
     */
    static List<String> errors(JSONSchema schema, String data) throws IOException {
        // Each error becomes criticality, a space, then path, so an error on the root value reads
        // `"error "` with a trailing space, as the `divisibleBy` and `disallow` checks expect.
        JSONValidationContext ctx = new JSONValidationContext();
        schema.validate(ctx, parse(data));
        List<String> paths = new ArrayList<String>();
        for (ValidationError error : ctx.getValidationErrors()) {
            // The list keeps the context's error order, so assertions also check the order in
            // which properties were visited.
            paths.add(error.getCriticality() + " " + error.getPath());
        }
        return paths;
    }

    /**
     * The returned `File` lets callers embed `toURI()` in a `$ref` of another schema.
     */
    File file(String name, String content) throws IOException {
        File file = new File(_dir, name);
        Files.writeString(file.toPath(), content);
        return file;
    }

    @Test
    public void loadsSchemaWithRefs() throws IOException {
        File second = file("second.json", "{\"type\":\"string\"}");
        // `first.json` refers to `second.json` by absolute file URI, so `p` must be a string: `5`
        // fails and `"x"` passes.
        JSONSchema schema = new JSONSchema(file("first.json", "{\"type\":\"object\",\"properties\":{\"p\":{\"$ref\":\"" + second.toURI() + "\"}}}"));
        assertFalse(schema.validate(parse("{\"p\":5}")));
        assertTrue(schema.validate(parse("{\"p\":\"x\"}")));
        // A missing schema file surfaces as `JSONSchemaException` from the URL constructor, not as
        // an `IOException`.
        assertThrows(JSONSchemaException.class, () -> new JSONSchema(new File(_dir, "none.json").toURI().toURL()));

        // two schemas that refer to each other are each fetched once more at most
        int[] fetches = {0};
        // Counts every `resolveURL` call before handing it to the caching resolver, to measure how
        // often the files are fetched.
        URLResolver counting = new URLResolver.CacheingURLResolver() {
            @Override
            public StreamSource resolveURL(URL url, String encoding) throws IOException {
                fetches[0]++;
                return super.resolveURL(url, encoding);
            }
        };
        // `a`'s path is needed before `b.json` is written so `b` can refer to it; `a.json` is
        // written afterwards so it can refer back to `b`.
        File a = new File(_dir, "a.json");
        File b = file("b.json", "{\"type\":\"object\",\"properties\":{\"a\":{\"$ref\":\"" + a.toURI() + "\"}}}");
        file("a.json", "{\"type\":\"object\",\"properties\":{\"b\":{\"$ref\":\"" + b.toURI() + "\"}}}");
        schema = new JSONSchema(a.toURI(), "UTF-8", null, counting);
        // Two files yield three resolver calls, so loading stops after one repeated fetch instead
        // of following the cycle forever.
        assertEquals(3, fetches[0]);
        // `b` resolves to `b.json`, whose type is object, so the integer `5` fails; this shows the
        // chain a→b was followed.
        assertFalse(schema.validate(parse("{\"b\":5}")));
    }

    @Test
    public void validatesThroughFactory() throws IOException {
        URLResolver resolver = new URLResolver.CacheingURLResolver();
        // The resolver handed to the factory must be the very instance the context returns, so
        // `$ref` loading through the context goes through it.
        ValidationContext ctx = BigFactory.getInstance(null, null, null, resolver).getValidationContext("JSON");
        assertSame(resolver, ctx.getUrlResolver());
        File second = file("second.json", "{\"type\":\"string\",\"minLength\":2}");
        File first = file("first.json", "{\"type\":\"object\",\"properties\":{\"p\":{\"$ref\":\"" + second.toURI() + "\"}}}");
        // `second.json` requires a string of at least 2 characters: `5` fails the type, `"x"`
        // fails `minLength`, and `"xy"` passes.
        ValidationContext.ValidationSchema schema = ctx.getValidationSchema(first.toURI(), "UTF-8");
        assertFalse(ctx.validate(schema, parse("{\"p\":5}")));
        assertFalse(ctx.validate(schema, parse("{\"p\":\"x\"}")));
        assertTrue(ctx.validate(schema, parse("{\"p\":\"xy\"}")));
        // With `true`, the default factory hands out a caching resolver.
        assertTrue(BigFactory.getInstance().getUrlResolver(true) instanceof URLResolver.CacheingURLResolver);
    }

    @Test
    public void validatesData() throws IOException {
        JSONSchema schema = new JSONSchema(PERSON);
        assertEquals(List.of(), errors(schema, "{\"name\":\"Bob\",\"age\":5}"));
        // `"B"` is 1 character against `minLength` 2, and `-1` is below `minimum` 0; the errors
        // come in property order, name before age.
        assertEquals(List.of("error /name", "error /age"), errors(schema, "{\"name\":\"B\",\"age\":-1}"));
        JSONValidationContext ctx = new JSONValidationContext();
        // With this flag set, validation writes the default `"M"` into the absent `size` entry of
        // the parsed map, which must therefore be mutable.
        ctx.setAssignMissingDefaults(true);
        Map data = (Map) parse("{\"name\":\"Bob\"}");
        assertTrue(schema.validate(ctx, data));
        assertEquals("M", data.get("size"));

        // `0.3` is 3 × 0.1 and passes, while `0.35` is 3.5 × 0.1 and fails; the error lies on the
        // root value, so its path is empty.
        schema = new JSONSchema("{\"divisibleBy\":0.1}");
        assertEquals(List.of(), errors(schema, "0.3"));
        assertEquals(List.of("error "), errors(schema, "0.35"));
    }

    @Test
    public void buildsAndSavesSchema() throws IOException {
        JSchema property = new JSchema();
        // The property allows either string or null and must start with `a`.
        property.setType(new JSONValueType[] {JSONValueType.STRING, JSONValueType.NULL});
        property.setPattern("^a");
        JSchema jschema = new JSchema();
        jschema.setType(JSONValueType.OBJECT);
        jschema.setProperty("p", property);
        StringWriter sw = new StringWriter();
        // The expected text shows the saved form: `properties` before `type`, and a multi-type
        // written as a list of type names.
        new JSONSchema(jschema).save(sw);
        assertEquals("{\"properties\":{\"p\":{\"type\":[\"string\",\"null\"],\"pattern\":\"^a\"}},\"type\":\"object\"}", sw.toString());
        // Loading the saved text again gives a `JSchema` equal to the one built by hand, so save
        // and load are inverse for these keywords.
        assertEquals(jschema, new JSONSchema(sw.toString()).getSchema());
    }

    @Test
    public void infersSchemaFromSample() throws IOException {
        // `k` is `1` in the first item and `2.5` in the second, and `m` appears only in the first.
        Object sample = parse("{\"a\":1,\"b\":\"x\",\"c\":[{\"k\":1,\"m\":true},{\"k\":2.5}]}");
        JSONSchema schema = new JSONSchema();
        // The builder fills the passed schema from the sample; the builder object itself is not
        // kept.
        new JSONSchemaBuilder(schema, sample);
        assertEquals(JSONValueType.STRING, schema.getSchema().getProperty("b").getType().get(0));
        // Seeing both `1` and `2.5` for `k` gives `NUMBER`, the type that covers both, rather than
        // `INTEGER`.
        assertEquals(JSONValueType.NUMBER, schema.getSchema().getProperty("c").getItems().getProperty("k").getType().get(0));
        assertTrue(schema.validate(sample));
        // `a` holds a string where the sample had a number, so the inferred schema rejects the
        // value.
        assertFalse(schema.validate(parse("{\"a\":\"no\",\"b\":\"x\",\"c\":[]}")));

        // A `BigDecimal` built directly rather than by the parser must still map to a type that
        // the inferred schema accepts.
        Map<String, Object> decimal = Map.of("d", new BigDecimal("1.5"));
        schema = new JSONSchema();
        new JSONSchemaBuilder(schema, decimal);
        assertTrue(schema.validate(decimal));
    }

    @Test
    public void generatesValidData() throws IOException {
        JSONSchema schema = new JSONSchema("{\"type\":\"object\",\"properties\":{"
                + "\"e\":{\"type\":\"string\",\"format\":\"email\",\"required\":true},"
                + "\"d\":{\"type\":\"string\",\"format\":\"date-time\",\"required\":true},"
                + "\"i\":{\"type\":\"integer\",\"minimum\":0,\"maximum\":10,\"required\":true},"
                + "\"l\":{\"type\":\"array\",\"items\":{\"type\":\"integer\"},\"maxItems\":3,\"required\":true},"
                + "\"x\":{\"type\":\"any\"}}}");
        // Generation is random, so 20 rounds give each constraint several chances to be broken.
        for (int i = 0; i < 20; i++) {
            Map data = (Map) new JSONDataGenerator().generate(new JSONDataGenerator.GenerationContext(), schema.getSchema());
            assertTrue(((String) data.get("e")).contains("@"));
            // The generated map is the failure message, so a failing sample can be seen.
            assertTrue(schema.validate(data), data.toString());
        }
    }

    @Nested
    public class AV_FormatRules {
        @Test
        public void badValuesAreErrorsNotExceptions() throws IOException {
            JSONSchema ipv6 = new JSONSchema("{\"format\":\"ipv6\"}");
            // The compressed form `1::2` and eight full groups are valid IPv6, while nine groups
            // are not.
            assertTrue(ipv6.validate("1::2"));
            assertTrue(ipv6.validate("1:2:3:4:5:6:7:8"));
            assertFalse(ipv6.validate("1:2:3:4:5:6:7:8:9"));
            // A number under the `uri` format yields `false` rather than an exception.
            assertFalse(new JSONSchema("{\"format\":\"uri\"}").validate(5L));
        }

        @Test
        public void afternoonTimesKeepTheirHour() throws ParseException {
            // `15:30:00` must format back as 15, not 3, so the time format keeps a 24-hour clock.
            assertEquals("15:30:00", JSONValueFormat.F_TIME.format(JSONValueFormat.F_TIME.parse("15:30:00")));
            // A date-time with a `+0000` offset, formatted and parsed again, gives an equal
            // `Date`.
            Date date = JSONValueFormat.F_DATE_TIME.parse("2020-01-01T15:30:00+0000");
            assertEquals(date, JSONValueFormat.F_DATE_TIME.parse(JSONValueFormat.F_DATE_TIME.format(date)));
        }
    }

    @Nested
    public class AV_EnumRules {
        @Test
        public void missingOptionalPropertyPasses() throws IOException {
            JSONSchema schema = new JSONSchema(PERSON);
            // An absent `size` passes despite the enum, while `"L"` is outside it and is reported
            // at `/size`.
            assertEquals(List.of(), errors(schema, "{\"name\":\"Bob\"}"));
            assertEquals(List.of("error /size"), errors(schema, "{\"name\":\"Bob\",\"size\":\"L\"}"));
        }
    }

    @Nested
    public class ListValidatorRules {
        @Test
        public void itemRulesApplyToItems() throws IOException {
            // The `minItems` rule belongs to the inner arrays, so `[[1]]` is reported at `[0]`,
            // the path of the short inner array, not the outer one.
            JSONSchema schema = new JSONSchema("{\"type\":\"array\",\"items\":{\"type\":\"array\",\"minItems\":2,\"items\":{}}}");
            assertEquals(List.of(), errors(schema, "[[1,2]]"));
            assertEquals(List.of("error [0]"), errors(schema, "[[1]]"));
        }

        @Test
        public void noTypeMeansNoTypeCheck() throws IOException {
            JSONSchema schema = new JSONSchema("{\"items\":{\"type\":\"integer\"}}");
            // With no top-level type, `items` still applies, and only the string at index 1 fails
            // `integer`.
            assertEquals(List.of("error [1]"), errors(schema, "[1,\"a\"]"));
        }
    }

    @Nested
    public class JSONSchemaReflectiveBuilderRules {
        @Test
        public void loadsDisallowAndPatternProperties() throws IOException {
            // `disallow` with `string` rejects the root string, reported with an empty path.
            assertEquals(List.of("error "), errors(new JSONSchema("{\"disallow\":\"string\"}"), "\"x\""));
            JSONSchema schema = new JSONSchema("{\"patternProperties\":{\"^a\":{\"type\":\"integer\"}}}");
            // Pattern properties are stored and looked up by their regular-expression text.
            assertEquals(JSONValueType.INTEGER, schema.getSchema().getPatternProperty("^a").getType().get(0));
        }
    }

    @Nested
    public class JSONSchemaRules {
        @Test
        public void streamIsReadInItsEncoding() throws IOException {
            // In ISO-8859-1, `é` is one byte that is not valid UTF-8 on its own, so the title only
            // comes back intact if the stream is decoded in the stated encoding.
            byte[] text = "{\"title\":\"\u00e9t\u00e9\"}".getBytes(StandardCharsets.ISO_8859_1);
            assertEquals("\u00e9t\u00e9", new JSONSchema(new ByteArrayInputStream(text), "ISO-8859-1").getSchema().getTitle());
        }
    }

    @Nested
    public class JSONDataGeneratorRules {
        @Test
        public void everyTypeIsPicked() throws IOException {
            // Values are recorded by class, with `null` and maps given labels because `null` has
            // no class and map classes vary.
            Set<Object> kinds = new HashSet<Object>();
            JSONSchema any = new JSONSchema("{\"type\":\"any\"}");
            JSONSchema listed = new JSONSchema("{\"type\":[\"boolean\",\"null\",\"object\"]}");
            // 300 rounds give each random type choice many chances to come up.
            for (int i = 0; i < 300; i++) {
                Object value = new JSONDataGenerator().generate(new JSONDataGenerator.GenerationContext(), any.getSchema());
                kinds.add(value == null ? "null" : value instanceof Map ? "map" : value.getClass());
                value = new JSONDataGenerator().generate(new JSONDataGenerator.GenerationContext(), listed.getSchema());
                // For the listed types, the test only needs to see that `object` is sometimes
                // chosen.
                kinds.add(value instanceof Map ? "listed map" : "other");
            }
            assertTrue(kinds.contains(Boolean.class) && kinds.contains("map") && kinds.contains("null") && kinds.contains("listed map"), kinds.toString());
        }

        @Test
        public void numbersStayWithinBounds() throws IOException {
            // An exclusive minimum of 0 with maximum 10 leaves the integers 1 to 10; the number
            // schema leaves the interval from 0 (excluded) to 1 (included).
            JSchema integer = new JSONSchema("{\"type\":\"integer\",\"minimum\":0,\"exclusiveMinimum\":true,\"maximum\":10}").getSchema();
            JSchema number = new JSONSchema("{\"type\":\"number\",\"minimum\":0,\"exclusiveMinimum\":true,\"maximum\":1}").getSchema();
            // an overshoot is one draw in a thousand
            for (int i = 0; i < 5000; i++) {
                // The cast shows that an integer schema yields an `Integer`.
                int n = (Integer) new JSONDataGenerator().generate(new JSONDataGenerator.GenerationContext(), integer);
                assertTrue(n >= 1 && n <= 10, "" + n);
                double d = ((Number) new JSONDataGenerator().generate(new JSONDataGenerator.GenerationContext(), number)).doubleValue();
                // `d` must be strictly above 0 because the minimum is exclusive, and may equal 1.
                assertTrue(d > 0 && d <= 1, "" + d);
            }
        }
    }
}
