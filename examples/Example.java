import com.minolio.tools.jsonxml.BigFactory;
import com.minolio.tools.jsonxml.common.ValidationContext;
import com.minolio.tools.jsonxml.common.ValidationError;
import com.minolio.tools.jsonxml.json.schema.JSONSchema;

import java.io.StringReader;

/**
 * Parses a small JSON text, prints it as indented JSON and as XML, and validates it against a
 * small JSON schema. Run after the build: java -cp target/classes examples/Example.java
 */
public class Example {
    public static void main(String[] args) throws Exception {
        BigFactory factory = BigFactory.getInstance();
        Object data = factory.getParser("JSON").parse(new StringReader(
                "{\"name\":\"B\",\"age\":-1,\"tags\":[\"new\",\"vip\"]}"));
        System.out.println(factory.getFormatter("JSON", true).format(data));
        System.out.println(factory.getFormatter("XML", true).format("person", data));

        JSONSchema schema = new JSONSchema("{\"type\":\"object\",\"properties\":{"
                + "\"name\":{\"type\":\"string\",\"minLength\":2},"
                + "\"age\":{\"type\":\"integer\",\"minimum\":0}}}");
        ValidationContext context = factory.getValidationContext("JSON");
        System.out.println("valid: " + context.validate(schema, data));
        for (ValidationError error : context.getValidationErrors()) {
            System.out.println(error.getMessage());
        }
    }
}
