package com.minolio.tools.jsonxml;

import com.minolio.tools.jsonxml.common.Path;
import com.minolio.tools.jsonxml.common.StructureProcessingContext;
import com.minolio.tools.jsonxml.common.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Comparer performs deep comparison of objects, lists, and maps with nulls.
 * <p>
 * Compare is performed from public compare() method, which returns two
 * objects compared at the specified depth as ComparatorPair object.
 * ComparatorPair wraps two nested objects at key and index level with their qualitative comparison.
 * When the depth is negative no comparison is performed and null is returned.
 * <p>
 * Comparer is stateless. You can use the same instance for multiple compare operations,
 * in the same thread or from multiple threads.
 * <p>
 * Comparator can handle many different situations:
 * <ul>
 * <li>scalars and strings match if identical in value
 * <li>numeric types match if their double values are equal
 * <li>other objects are compared by their reflectable properties
 * <li>maps match when all values match
 * <li>lists match when all items match
 * <li>arrays match when all items match
 *
 */
public class Comparer 
{
    /**
     * Enumeration of possible match statuses.
	 */
    public enum COMPARE_STATUS
    {
        /**Status is not known */
        unknown,
        /**Objects match */
        match,
        /**Object mismatch */
        mismatch
    }
    
    /**
     * Enumeration of possible match qualities.
	 */
    public enum MATCH_QUALITY
    {
        no,
        full,
        greater,
        less,
        /**
         * Set when the class of a can be assigned from the class of b but the values differ; the
         * status is still mismatch.
         */
        value_match,
        value_mismatch,
        type_mismatch,
        missing_a,
        missing_b,
        /**
         * Set on a map or list when any nested pair does not match or one side has extra entries.
         */
        nested_mismatch,
        multi_match
    }
    
    /**
     * A node of the comparison tree. It holds both values, their path, status and quality, and
     * links to its nested pairs and its parent.
     */
    public static class ComparatorPair extends Utilities.Pair
    {
        private COMPARE_STATUS _status = COMPARE_STATUS.unknown;
        private MATCH_QUALITY _quality = MATCH_QUALITY.no;
        private List<ComparatorPair> _nested = new ArrayList<ComparatorPair>();
        private String _path;
        private String _pathB;
        private boolean _multiMatch = false;
        private ComparatorPair _parentCP;
        
        public ComparatorPair(Object a, Object b)
        {
            super(a, b);
        }
        
        public ComparatorPair(String path, Object a, Object b)
        {
            this(a, b);
            _path = path;
        }
        
        public COMPARE_STATUS getStatus() 
        {
            return _status;
        }
        public void setStatus(COMPARE_STATUS status) 
        {
            this._status = status;
        }
        
        public List<ComparatorPair> getNested() 
        {
            return _nested;
        }
        public void addNested(ComparatorPair cp) 
        {
            if (cp != null) {
	            // A pair that is already nested (by equals) is not added again, and its parent is
	            // set only when it is added.
	            if (_nested.contains(cp)) {
	                return;
	            }
	            _nested.add(cp);
	            cp.setParentCP(this);
	        }
        }
        
        public String getPath() 
        {
            return _path;
        }
        public void setPath(String path) 
        {
            this._path = path;
        }
        
        public MATCH_QUALITY getQuality() 
        {
            return _quality;
        }
        public void setQuality(MATCH_QUALITY quality) 
        {
            this._quality = quality;
        }
        
        public boolean isMultiMatch() 
        {
            return _multiMatch;
        }
        public void setMultiMatch(boolean multiMatch) 
        {
            this._multiMatch = multiMatch;
        }
        
        public String getPathB() 
        {
            // Without a separate B path, B is taken to sit at the same path as A.
            return _pathB != null ? _pathB : _path;
        }
        public void setPathB(String pathB) 
        {
            this._pathB = pathB;
        }
        
        public ComparatorPair find(String path, String pathB)
        {
            // The search descends only into nested pairs whose path is a prefix of the target
            // path.
            if (getPath().equals(path) && (pathB == null || getPathB().equals(pathB))) {
                return this;
            } else if (path.startsWith(getPath()) && getNested() != null) { 
                for (ComparatorPair scp : getNested()) {
                    scp = scp.find(path, pathB);
                    if (scp != null) {
                        return scp;
                    }
                }
            }
            return null;
        }
        
        public ComparatorPair find(String path, Object a, Object b)
        {
            if (getPath().equals(path)) {
                // A pair matches only when both its A and B equal the given values, with null
                // matching null.
                boolean matchA = (getA() == null && a == null) || (getA() != null && getA().equals(a));
                boolean matchB = (getB() == null && b == null) || (getB() != null && getB().equals(b));
                if (matchA && matchB) {
                    return this;
                }
            } 
            if (path.startsWith(getPath()) && getNested() != null) { 
                for (ComparatorPair scp : getNested()) {
                    scp = scp.find(path, a, b);
                    if (scp != null) {
                        return scp;
                    }
                }
            }
            return null;
        }
        
        public boolean matchA(Object obj, boolean identityMatch)
        {
        	if ((getA() == null && obj == null)) {
    			return true;
    		} else if ((getA() != null && obj == null) || (getA() == null && obj != null)) {
    			return false;
    		} else if (identityMatch) {
    			// Identity is checked through identity hash codes instead of equals.
    			return System.identityHashCode(getA()) == System.identityHashCode(obj);
    		} else {
    			return getA().equals(obj);
    		}
        }
        public boolean matchB(Object obj, boolean identityMatch)
        {
        	if ((getB() == null && obj == null)) {
    			return true;
    		} else if ((getB() != null && obj == null) || (getB() == null && obj != null)) {
    			return false;
    		} else if (identityMatch) {
    			return System.identityHashCode(getB()) == System.identityHashCode(obj);
    		} else {
    			return getB().equals(obj);
    		}
        }
        
        /**
         * Flattens the tree in pre-order, root first, appending to the given list or to a new one
         * when it is null.
         */
        public static List<ComparatorPair> toList(ComparatorPair root, List<ComparatorPair> list)
        {
            if (list == null) {
                list = new ArrayList<ComparatorPair>();
            }
    		list.add(root);
            for (ComparatorPair cp : root.getNested()) {
                toList(cp, list);
            }
            return list;
        }

		public ComparatorPair getParentCP() {
			return _parentCP;
		}

		public void setParentCP(ComparatorPair parentCP) {
			this._parentCP = parentCP;
		}
   }
    
    /**
     * Options for one comparison: drop values from pairs, match list items regardless of order,
     * report extra matches, and allow reflection of non-map objects.
     */
    public static class ComparatorContext extends StructureProcessingContext
    {
        private boolean _skipObjects = false;
        private boolean _unorderedLists = false;
        private boolean _checkMultiMatch = false;
        private boolean _reflectionAllowed = true;
        
        public boolean isSkipObjects() 
        {
            return _skipObjects;
        }
        public void setSkipObjects(boolean skipObjects) 
        {
            this._skipObjects = skipObjects;
        }
        
        public boolean isUnorderedLists() 
        {
            return _unorderedLists;
        }
        public void setUnorderedLists(boolean unordered) 
        {
            this._unorderedLists = unordered;
        }
        
        public boolean isCheckMultiMatch() 
        {
            return _checkMultiMatch;
        }
        public void setCheckMultiMatch(boolean checkMultiMatch) 
        {
            this._checkMultiMatch = checkMultiMatch;
        }
        
        public boolean isReflectionAllowed() {
			return _reflectionAllowed;
		}

		public void setReflectionAllowed(boolean reflectionAllowed) {
			this._reflectionAllowed = reflectionAllowed;
		}
    }

    /**
     * Public entry point to the Comparer. 
     * This method delegates the call to internal compare() method called with fakeObject = false.
     * @see #compare(ComparatorContext, Object, Object, int, boolean)
     * @param context comparison context
     * @param a first of the objects to compare
     * @param b second object to compare
     * @param depth maximum depth to compare. When 0 - only first level objects are compared for matching and quality.
     * 
     * @return ComparatorPair object representing two compared objects and their quality
     */
    public ComparatorPair compare(ComparatorContext context, Object a, Object b, int depth)
    {
        return compare(context, a, b, depth, false);
    }
    
    /**
     * Internal comparison. 
     * Returns result as a tree of ComparatorPairs.
     * Nested objects at the nested levels are linked.
     * 
     * @param context comparison context
     * @param a first of the objects to compare
     * @param b second of the objects to compare
     * @param depth remaining depth to compare
     * @param fakeObject when true the object is not pushed to the stack nor registered (used for reflected objects).
     * 
     * @return ComparatorPair object representing two compared pairs and their quality
     */
    @SuppressWarnings("unchecked")
    public ComparatorPair compare(ComparatorContext context, Object a, Object b, int depth, boolean fakeObject)
    {
        if (context == null) {
        	return null;
        }
        // Children are called with depth - 1, so a negative depth marks the limit and yields no
        // pair.
        if (depth < 0) {
            return null;
        }
        // Only real objects go on the stack and into the registry. The pop below runs under the
        // same condition, which keeps the stack balanced.
        if (!fakeObject) {
	        context.getStack().push(a);
	        context.getObjectsRegistry().registerProcessedObject(context.getPath().toString(), a);
        }

        // The path is captured before any child call changes it.
        ComparatorPair cp = new ComparatorPair(context.getPath().toString(), a, b);
        // Pair values are dropped to keep the result tree small. matchA, matchB and find(path, a,
        // b) then see null on both sides.
        if (context.isSkipObjects()) {
            cp.setA(null);
            cp.setB(null);
        }
        // Every pair starts as a full match, and the branches below only downgrade it.
        cp.setStatus(COMPARE_STATUS.match);
        cp.setQuality(MATCH_QUALITY.full); 
        
        if (a == null && b == null) {
            // both null: full match
        } else if (a != null && b == null) {
            cp.setStatus(COMPARE_STATUS.mismatch);
            cp.setQuality(MATCH_QUALITY.missing_b); 
        } else if (a == null) { // (b != null) 
            cp.setStatus(COMPARE_STATUS.mismatch);
            cp.setQuality(MATCH_QUALITY.missing_a); 
        
        // Map -> Map
        } else if (a instanceof Map) {
        	// A map against a non-map b is still compared when reflection is allowed, by turning b
        	// into a map of its reflectable properties.
        	if (b instanceof Map || context.isReflectionAllowed()) {
	            @SuppressWarnings("rawtypes")
	            Map<String, Object> mapA = context.getReflectiveBuilder().wrapMap((Map)a);
	            Map<String, Object> mapB = b instanceof Map 
	            		? context.getReflectiveBuilder().wrapMap((Map)b) 
	            		: context.getReflectiveBuilder().getReflectable(b);
	            compareMaps(cp, context, mapA, mapB, depth);
        	} else {
	            cp.setStatus(COMPARE_STATUS.mismatch);
	            cp.setQuality(MATCH_QUALITY.type_mismatch); 
        	}
            
        // List -> List, Array
        } else if (a instanceof List || a.getClass().isArray()) {
        	// A null b was handled above, so b.getClass() is reached only with b present.
        	if (b instanceof List || b.getClass().isArray()) {
        		@SuppressWarnings("rawtypes")
        		List listA = (a instanceof List ? (List)a : Arrays.asList((Object[])a));
        		@SuppressWarnings("rawtypes")
        		List listB = (b instanceof List ? (List)b : Arrays.asList((Object[])b));
                compareLists(cp, context, listA, listB, depth);
        	} else {
	            cp.setStatus(COMPARE_STATUS.mismatch);
	            cp.setQuality(MATCH_QUALITY.type_mismatch); 
        	}
            
        } else if (a.equals(b)) { // equal objects
            cp.setStatus(COMPARE_STATUS.match);
            
        } else if ((a.getClass().isAssignableFrom(b.getClass()) 
        			|| b.getClass().isAssignableFrom(a.getClass()))
        		&& a instanceof Comparable && b instanceof Comparable) {
            int test = ((Comparable)a).compareTo(b);
            if (test < 0) {
                cp.setStatus(COMPARE_STATUS.mismatch);
                cp.setQuality(MATCH_QUALITY.less); 
            } else if (test > 0) {
                cp.setStatus(COMPARE_STATUS.mismatch);
                cp.setQuality(MATCH_QUALITY.greater); 
            }
            
        } else if (Utilities.isNumericClass(a.getClass()) && Utilities.isNumericClass(b.getClass())) {
            Number numA = (Number)a;
            Number numB = (Number)b;
            // Mixed numeric types are compared through their double values, so Integer 1 and Long
            // 1L match. Values that convert to the same double also count as a match.
            int test = Double.valueOf(numA.doubleValue()).compareTo(numB.doubleValue());
            if (test < 0) {
                cp.setStatus(COMPARE_STATUS.mismatch);
                cp.setQuality(MATCH_QUALITY.less); 
            } else if (test > 0) {
                cp.setStatus(COMPARE_STATUS.mismatch);
                cp.setQuality(MATCH_QUALITY.greater); 
            }
            
        } else if (!Utilities.isScalarOrString(a)) {
            Map<String, ?> map = context.getReflectiveBuilder().getReflectable(a);
            // The reflected map of a is compared in place of a, with fakeObject true so nothing is
            // pushed or registered a second time under the same path. The pair from that call
            // replaces cp, so its status and quality are the ones returned.
            cp = compare(context, map, b, depth, true);
            
        } else if (a.getClass().isAssignableFrom(b.getClass())) {
            cp.setStatus(COMPARE_STATUS.mismatch);
            cp.setQuality(MATCH_QUALITY.value_match); 
        } else {
            cp.setStatus(COMPARE_STATUS.mismatch);
            cp.setQuality(MATCH_QUALITY.type_mismatch); 
        }
        if (!fakeObject) {
        	context.getStack().pop();
        }
        return cp;
    }
    
    void compareMaps(ComparatorPair cp, ComparatorContext context, Map<String, Object> a, Map<String, Object> b, int depth)
    {
        boolean matches = true;
        Map<String, Object> processedKeys = new HashMap<String, Object>();
        for (String key : a.keySet()) {
            processedKeys.put(key, key);
            context.getPath().add(key);
            ComparatorPair scp = compare(context, a.get(key), b.get(key), depth - 1, false);
            cp.addNested(scp);
            // With depth 0 the child call gets -1 and returns null, so the loop ends at the first
            // key, and the key leaves the path. The parent then keeps the full match status set by
            // compare.
            if (scp == null && depth == 0) { // max depth is reached
                context.getPath().remove();
                return;
            } else  if (scp.getStatus() != COMPARE_STATUS.match) {
                matches = false;
            }
            context.getPath().remove();
        }
        for (String key : b.keySet()) {
            if (!processedKeys.containsKey(key)) {
                // Any key that exists only in b makes the whole map a nested mismatch.
                if (matches) {
                    matches = false;
                }
                processedKeys.put(key, key);
                context.getPath().add(key);
                // Keys present only in b are compared against a null a, which yields missing_a. At
                // depth 0 the result is null and addNested ignores it.
                ComparatorPair scp = compare(context, null, b.get(key), depth - 1, false);
                cp.addNested(scp);
                context.getPath().remove();
            }
        }
        if (!matches) {
            cp.setStatus(COMPARE_STATUS.mismatch);
            cp.setQuality(MATCH_QUALITY.nested_mismatch); 
        }
    }
    
    void compareLists(ComparatorPair cp, ComparatorContext context, List a, List b, int depth)
    {
        boolean matches = true;
        // Each A item is compared with every B item until a match is found, so the cost is size(a)
        // times size(b) comparisons.
        if (context.isUnorderedLists()) {
            List<Integer> matchingBLs = new ArrayList<Integer>();
            for (int i = 0; i < a.size(); i++) { // primary list
                Object objA = a.get(i);
                boolean matchesFound = false;
                for (int j = 0; j < b.size(); j++) { // secondary list
                    Object objB = b.get(j);
                    // Matched B items are tracked by identity hash, so one instance that appears
                    // twice in b counts as matched for both slots once either slot matches.
                    int objBId = System.identityHashCode(objB);
                    context.getPath().setIndex(i, true);
                    ComparatorPair scp = compare(context, objA, objB, depth - 1, false);
                    if (scp == null && depth == 0) { // max depth is reached
                        context.getPath().setIndex(null, true);
                        return;
                    }
                    // When the matched B item sits at another index, its own path is stored so the
                    // dump can show both positions, for example "[0] -> [2]".
                    if (i != j) { // we need to set different path for B side
                        Path copy = new Path(null);
                        copy.copyPath(context.getPath());
                        copy.setIndex(j, true);
                        scp.setPathB(copy.toString());
                    }
                    if (scp.getStatus() == COMPARE_STATUS.match) {
                        cp.addNested(scp);
                        matchingBLs.add(objBId);
                        // Reached for a second match only when multi-match checking is on;
                        // otherwise the loop breaks after the first match.
                        if (matchesFound) { // not the first match found for objA from A by All B
                            scp.setQuality(MATCH_QUALITY.multi_match);
                        }
                        matchesFound = true;
                        if (!context.isCheckMultiMatch()) {
                            break; // only the 1st match is needed, we're done for this objA from A
                        }
                    }
                }
                if (!matchesFound) {
                    matches = false;
                }
            }
            // B items that no A item matched are reported as missing_a and make the list a
            // mismatch.
            for (int i = 0; i < b.size(); i++) { // secondary list
                Object objB = b.get(i);
                int objBId = System.identityHashCode(objB);
                if (!matchingBLs.contains(objBId)) {
                    if (matches) {
                        matches = false;
                    }
                    context.getPath().setIndex(i, true);
                    // The four-argument overload is the same as passing fakeObject false.
                    ComparatorPair scp = compare(context, null, objB, depth - 1);
                    cp.addNested(scp);
                }
            }
        } else { 
            for (int i = 0; i < a.size(); i++) { // left/primary list
                Object objA = a.get(i);
                // Items beyond the end of b are compared against null and come out as missing_b.
                Object objB = i < b.size() ? b.get(i) : null;
                context.getPath().setIndex(i, true);
                ComparatorPair scp = compare(context, objA, objB, depth - 1, false);
                if (scp == null && depth == 0) { // max depth is reached
                    context.getPath().setIndex(null, true);
                    return;
                } else  if (scp.getStatus() != COMPARE_STATUS.match) {
                    matches = false;
                }
                cp.addNested(scp);
            }
            for (int i = a.size(); i < b.size(); i++) {  // right/secondary list
                if (matches) {
                    matches = false;
                }
                Object objB = i < b.size() ? b.get(i) : null;
                context.getPath().setIndex(i, true);
                ComparatorPair scp = compare(context, null, objB, depth - 1, false);
                cp.addNested(scp);
            }
        }
        // The index is cleared so the parent path carries no list index after the list is done.
        context.getPath().setIndex(null, true);
        if (!matches) {
            cp.setStatus(COMPARE_STATUS.mismatch);
            cp.setQuality(MATCH_QUALITY.nested_mismatch); 
        }
    }
    
    // Utility
    
    public String dumpComparatorPair(ComparatorPair cp, String prefix)
    {
        return dumpComparatorPair(cp, prefix, false);
    }
    
    public String dumpComparatorPair(ComparatorPair cp, String prefix, boolean skipMatching)
    {
        if (prefix == null) {
            prefix = "";
        }
        String delimiter = " ";
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(cp.getPath()); 
        if (!cp.getPath().equals(cp.getPathB())) { // show pathB too for index issues
            sb.append(" -> "); 
            sb.append(cp.getPathB()); 
        }
        sb.append(delimiter);
        sb.append(cp.getStatus());
        sb.append(':');
        sb.append(cp.getQuality());
        sb.append(delimiter);
        if (!cp.getNested().isEmpty()) {
            sb.append('\n');
            for (ComparatorPair scp : cp.getNested()) {
                // With skipMatching set, only nested pairs whose status is not match are printed.
                if ((scp != null && !skipMatching) || (skipMatching && !scp.getStatus().equals(COMPARE_STATUS.match))) {
                    sb.append(dumpComparatorPair(scp, prefix + "    ", skipMatching));
                }
            }
        } else {
            sb.append('\n');
        }
        return sb.toString();
    }
}
