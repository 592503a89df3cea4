/*
 * Tests the factory's Comparer on parsed JSON, reads and writes along paths in maps, lists and
 * bean members, the NonResizableListForArray view over an int array, and the object size estimate
 * in Utilities. compare() builds a ComparatorContext, sets whether list order matters, and returns
 * the comparison dumped as text. This lets expected results be stated as whole multi-line strings.
 */
package com.minolio.tools.jsonxml.common.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minolio.tools.jsonxml.BigFactory;
import com.minolio.tools.jsonxml.Comparer;
import com.minolio.tools.jsonxml.common.Path;
import com.minolio.tools.jsonxml.common.Utilities;
import com.minolio.tools.jsonxml.json.JSONParser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * Comparing structures and paths into them.
 */
public class ToolsTest {

    /**
     * Base and Derived each declare a private getId, so Derived's method hides Base's rather than
     * overriding it, and each class has a different answer for "id".
     */
    public static class Base {
        private String _id = "base";
        private String getId() { return _id; }
    }

    public static class Derived extends Base {
        private String getId() { return "derived"; }
    }

    static Object parse(String text) throws IOException {
        return new JSONParser().parse(new StringReader(text));
    }

    /**
     * depth caps how far the comparison descends. unordered lets list items match at any index,
     * which the dump shows as an arrow such as /b[0] -> /b[1].
     */
    static String compare(Object a, Object b, int depth, boolean unordered) {
        Comparer comparer = BigFactory.getInstance().getComparer();
        Comparer.ComparatorContext ctx = new Comparer.ComparatorContext();
        ctx.setUnorderedLists(unordered);
        return comparer.dumpComparatorPair(comparer.compare(ctx, a, b, depth), "");
    }

    @Test
    public void comparesStructures() throws IOException {
        Object a = parse("{\"a\":1,\"b\":[1,2],\"c\":\"x\",\"m\":{\"k\":[1]}}");
        Object b = parse("{\"a\":1,\"b\":[2,1],\"d\":\"y\",\"m\":{\"k\":[2]}}");
        // In order, [1,2] against [2,1] differs at each index: 1 is less than 2, and 2 is greater
        // than 1. c, present only in a, is missing_b. d, present only in b, is missing_a and is
        // listed after a's keys.
        assertEquals(" mismatch:nested_mismatch \n    /a match:full \n    /b mismatch:nested_mismatch \n"
                + "        /b[0] mismatch:less \n        /b[1] mismatch:greater \n    /c mismatch:missing_b \n"
                + "    /m mismatch:nested_mismatch \n        /m/k mismatch:nested_mismatch \n            /m/k[0] mismatch:less \n"
                + "    /d mismatch:missing_a \n", compare(a, b, 5, false));
        // Without order, b matches fully because each item finds its equal at the other index.
        // m/k's [1] has no equal in [2], so its item is reported as missing_a instead of less.
        assertEquals(" mismatch:nested_mismatch \n    /a match:full \n    /b match:full \n"
                + "        /b[0] -> /b[1] match:full \n        /b[1] -> /b[0] match:full \n    /c mismatch:missing_b \n"
                + "    /m mismatch:nested_mismatch \n        /m/k mismatch:nested_mismatch \n            /m/k[0] mismatch:missing_a \n    /d mismatch:missing_a \n", compare(a, b, 5, true));
    }

    @Test
    public void readsAndWritesAlongPaths() throws IOException {
        Map m = (Map) parse("{\"user\":{\"name\":\"B\",\"tags\":[\"a\",\"b\"]}}");
        assertEquals("b", P.get(m, 0, "user", "tags", 1));
        // The dot-separated form user.tags[1] names the same element as the separate keys user,
        // tags and 1.
        assertEquals("b", new P.PP(P.O_DOT_SEPARATED_STRING_EXPAND).get(m, "user.tags[1]"));
        assertTrue(P.set(m, 0, "user", "name", "Bob"));
        assertTrue(P.add(m, 0, "user", "tags", "c"));
        // After set, add and delete, the list has lost a and gained c at its end, as the toString
        // check shows.
        assertTrue(P.delete(m, 0, "user", "tags", 0));
        assertEquals("{user={name=Bob, tags=[b, c]}}", m.toString());
        assertTrue(P.exists(m, 0, "user", "name"));
        assertFalse(P.exists(m, 0, "user", "age"));
        assertEquals("/user/tags[1]", Path.parse("/user/tags[1]").toString());

        // each class keeps its own members, whichever class is read first
        assertEquals("derived", P.get(new Derived(), P.O_METHODS | P.O_PRIVATE, "id"));
        assertEquals("base", P.get(new Base(), P.O_METHODS | P.O_PRIVATE, "id"));
        assertEquals("base", P.get(new Base(), P.O_FIELDS | P.O_PRIVATE, "_id"));
        // _id is declared only in Base, yet reading it through a Derived instance still gives
        // base.
        assertEquals("base", P.get(new Derived(), P.O_FIELDS | P.O_PRIVATE, "_id"));
    }

    @Nested
    public class ComparerRules {
        @Test
        public void depthLimitEndsCleanly() throws IOException {
            // At depth 0 the roots are reported as a full match without their items being
            // compared.
            assertEquals(" match:full \n", compare(Arrays.asList(1, 2), Arrays.asList(2, 1), 0, true));
            // At depth 1 only top-level entries are compared: m counts as a full match although
            // its x values differ, while the scalar n still shows less.
            assertEquals(" mismatch:nested_mismatch \n    /m match:full \n    /n mismatch:less \n",
                    compare(parse("{\"m\":{\"x\":1},\"n\":2}"), parse("{\"m\":{\"x\":2},\"n\":3}"), 1, false));
            // At depth 2 the list l is opened but its inner lists [1] and [2] are not, so /l[0] is
            // a full match.
            assertEquals(" mismatch:nested_mismatch \n    /l match:full \n        /l[0] match:full \n    /n mismatch:less \n",
                    compare(parse("{\"l\":[[1]],\"n\":2}"), parse("{\"l\":[[2]],\"n\":3}"), 2, false));
        }
    }

    @Nested
    public class NonResizableListForArrayRules {
        @Test
        public void followsTheListContract() {
            int[] array = {1, 2, 3, 4};
            // The view writes through to the array, so set on the iterator changes array[0] to 9.
            NonResizableListForArray<Integer> view = new NonResizableListForArray<Integer>(array);
            assertEquals(Arrays.asList(1, 2, 3, 4), new ArrayList<Integer>(view));
            assertEquals(Arrays.asList(2, 3), new ArrayList<Integer>(view.subList(1, 3)));
            // An empty range such as subList(2, 2) must be allowed and yield an empty list.
            assertTrue(view.subList(2, 2).isEmpty());
            ListIterator<Integer> it = view.listIterator();
            assertEquals(0, it.nextIndex());
            it.next();
            assertEquals(1, it.nextIndex());
            it.set(9);
            assertEquals(9, array[0]);
            // set returns the element it replaced, here 2, as the List contract requires.
            assertEquals(2, view.set(1, 5));
            assertEquals("[9, 5, 3, 4]", Arrays.toString(view.toArray(new Integer[0])));
        }
    }

    @Nested
    public class UtilitiesRules {
        @Test
        public void closedJdkFieldsCountAsFailedGets() {
            // The ArrayList copies the single element of List.of, so the estimate must count
            // exactly one list.
            assertTrue(Utilities.estimateObjectSize(new ArrayList<Object>(List.of("a")), null).toString().contains("lists         : 1"));
        }
    }
}
