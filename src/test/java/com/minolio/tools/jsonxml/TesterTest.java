/*
 * Uses the factory's Tester for each format to check that JSON and XML files are told apart, and
 * that validate returns one ValidationError for each broken source, with or without a schema. Each
 * test writes its inputs into a JUnit temporary directory through file(), then hands them to
 * validate() wrapped as StreamSources; validate() looks the tester up by format name on every
 * call.
 */
package com.minolio.tools.jsonxml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minolio.tools.jsonxml.common.ValidationError;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Telling JSON from XML and validating sources.
 */
public class TesterTest {

    /**
     * JUnit injects this directory before each test, so each test can reuse file names such as
     * a.json.
     */
    @TempDir
    File _dir;

    File file(String name, String content) throws IOException {
        File file = new File(_dir, name);
        Files.writeString(file.toPath(), content);
        return file;
    }

    /**
     * A null schema is passed on as null, so only well-formedness counts; otherwise the schema
     * file is wrapped the same way as the data.
     */
    List<ValidationError> validate(String format, File data, File schema) throws IOException {
        return BigFactory.getInstance().getTester(format).validate(new StreamSource(data), schema != null ? new StreamSource(schema) : null);
    }

    @Test
    public void tellsJsonFromXml() throws IOException {
        Tester json = BigFactory.getInstance().getTester("JSON");
        Tester xml = BigFactory.getInstance().getTester("XML");
        // The leading // comment and the leading blanks make sure that detection looks past them
        // to the content.
        File jsonFile = file("a.json", "// note\n{\"a\":1}");
        File xmlFile = file("a.xml", "  <a/>");
        assertTrue(json.test(jsonFile));
        assertFalse(json.test(xmlFile));
        // test is called with a File, a URI and a path String, so all three kinds of input are
        // tried.
        assertTrue(xml.test(xmlFile.toURI()));
        assertFalse(xml.test(jsonFile.getPath()));
    }

    @Test
    public void validatesSources() throws IOException {
        assertTrue(validate("JSON", file("ok.json", "{\"a\":[1,2]}"), null).isEmpty());
        assertEquals(1, validate("JSON", file("bad.json", "{\"a\":[1,2}"), null).size());
        assertTrue(validate("XML", file("ok.xml", "<a>1</a>"), null).isEmpty());
        assertEquals(1, validate("XML", file("bad.xml", "<a>1</b>"), null).size());

        File xsd = file("a.xsd", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"a\" type=\"xs:int\"/></xs:schema>");
        assertTrue(validate("XML", file("int.xml", "<a>1</a>"), xsd).isEmpty());
        // The XSD types element a as xs:int, so the text x gives exactly one error, while 1 gives
        // none.
        assertEquals(1, validate("XML", file("text.xml", "<a>x</a>"), xsd).size());

        File second = file("second.json", "{\"type\":\"string\"}");
        // The $ref holds the absolute file URI of second.json, so p must be a string and n an
        // integer.
        File schema = file("schema.json", "{\"type\":\"object\",\"properties\":{\"p\":{\"$ref\":\"" + second.toURI() + "\"},"
                + "\"n\":{\"type\":\"integer\"}}}");
        assertTrue(validate("JSON", file("good.json", "{\"p\":\"x\",\"n\":1}"), schema).isEmpty());
        // Both p (5, not a string) and n ("y", not an integer) fail, and the error for p is
        // expected first.
        List<ValidationError> errors = validate("JSON", file("wrong.json", "{\"p\":5,\"n\":\"y\"}"), schema);
        assertEquals(2, errors.size());
        assertEquals("/p", errors.get(0).getPath().toString());
    }
}
