/*
 * Abstract checker that tests data at a source, with the check itself left to subclasses, and
 * validates a data StreamSource against a schema source. The String, File and URI overloads each
 * convert their argument toward a URL and end in the abstract test(URL). getReader gives
 * subclasses one way to read a StreamSource, whichever of reader, stream or system id it carries.
 */
package com.minolio.tools.jsonxml;

import com.minolio.tools.jsonxml.common.Utilities;
import com.minolio.tools.jsonxml.common.ValidationError;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

public abstract class Tester {

    public abstract String getName();

    public abstract boolean test(URL datasource) throws IOException;

    public boolean test(String datasource) throws IOException {
        return test(Utilities.asURL(datasource));
    }

    public boolean test(URI datasource) throws IOException {
        // A URI that cannot form a URL makes the test fail with false instead of throwing.
        try {
            return test(datasource.toURL());
        } catch (MalformedURLException muex) {
            return false;
        }
    }

    public boolean test(File datasource) throws IOException {
        // A File goes through its URI and then the URI overload, so a malformed result also yields
        // false.
        return test(datasource.toURI());
    }

    public abstract List<ValidationError> validate(StreamSource datasource, StreamSource schema) throws IOException;

    /**
     * Reader of a source: its reader, its input stream read as UTF-8, or else the content its
     * system id names (a source made from a File).
     */
    protected static Reader getReader(StreamSource source) throws IOException {
        if (source.getReader() != null) {
            return source.getReader();
        }
        // The input stream is preferred over the system id. The returned reader is not closed
        // here; closing it is left to the caller.
        return new InputStreamReader(source.getInputStream() != null ? source.getInputStream() : new URL(source.getSystemId()).openStream(), "UTF-8");
    }

}
