package com.minolio.tools.jsonxml.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple structural path implementation. Stores path as list of tokens
 * including "/" and "[", "]" for arrays.
 *
 */
public class Path {

    public static final String SEPARATOR = "/";
    public static final String ARRAY_OPEN = "[";
    public static final String ARRAY_CLOSE = "]";

    /**
     * Tokens for "/a[2]/b" are "/", "a", "[", "2", "]", "/", "b".
     */
    protected List<String> _path = new ArrayList<>();
    /**
     * _depth counts names only, _idepth counts names plus indices: "/a[2]/b" gives 2 and 3.
     */
    protected int _depth;
    protected int _idepth;

    public static final int NOT_INDEXED = -1;
    public static final int NON_NUMERIC_INDEX = -2;
    

    /**
     * Produces an empty root path, used by parse, createFor and getParent.
     */
    private Path() { }

    /**
     * Constructor
     *
     * @param name name
     */
    public Path(String name) {
        // A null or empty name leaves a root path.
        add(name);
    }

    /**
     * Constructor
     *
     * @param name name
     * @param index index
     */
    public Path(String name, int index) {
        add(name, index);
    }

    /**
     * Constructor
     *
     * @param parent parent path
     * @param name name
     * @param index index
     */
    public Path(Path parent, String name, int index) {
        copyPath(parent);
        add(name, index);
    }

    /**
     * Add pair (name, index)
     *
     * @param name name
     * @param index index
     */
    public void add(String name, int index) {
        // Any negative index, including NOT_INDEXED, adds no index tokens.
        add(name, index > -1 ? "" + index : null); // adjusting for negative indices
    }

    /**
     * Add pair (name, index)
     *
     * @param name name
     * @param index index
     */
    public void add(String name, String index) {
        // Null, empty or "/" names are ignored and leave the depths unchanged.
        if (SEPARATOR.equals(name) || name == null || name.equals("")) {
            return;
        }
        ++_depth;
        ++_idepth;
        if(index != null) ++_idepth;
        _path.add(SEPARATOR);
        _path.add(name);
        if(index != null) {
            _path.add(ARRAY_OPEN);
            _path.add(index);
            _path.add(ARRAY_CLOSE);
        }
    }

    /**
     * Add name with negative index indicating that no array or that this is
     * just access to this value.
     *
     * @param name Name to push onto path
     */
    public void add(String name) {
        add(name, NOT_INDEXED);
    }

    /**
     * Remove element from path together with index.
     *
     * @return Element removed.
     */
    public String remove() {
        if(_path.size() > 0) {
            String last = null;
            // The index triple sits after the name, so it is removed first.
            if(isArray()) {
                _path.remove(_path.size() - 1); // ]
                _path.remove(_path.size() - 1); // index
                _path.remove(_path.size() - 1); // [
                --_idepth;
            }
            if(_path.size() > 0) {
                // Removes the name and then the separator before it.
                last = _path.remove(_path.size() - 1); // name, then separator
                if ((_path.size() > 0) && SEPARATOR.equals(_path.get(_path.size() - 1))) {
                    _path.remove(_path.size() - 1);
                }
            }
            --_depth;
            --_idepth;
            return last;
        } else {
            return null;
        }
    }

    /**
     * Clear path to initial root state.
     */
    public void clear() {
        _path.clear();
        _depth = 0;
        _idepth = 0;
    }

    /**
     * Return path string with brackets for arrays.
     *
     * @return Printable string representation of path
     */
    @Override
    public String toString() {
        return toString(false);
    }

    /**
     *
     * @param noArrays Omit array indices.
     * @return Printable string representation of path
     */
    public String toString(boolean noArrays) {
        StringBuilder sb = new StringBuilder();
        int skip = 0;
        for(String s : _path) {
            // On "[" the next three tokens ("[", index, "]") are dropped: "/a[2]/b" prints "/a/b".
            if(noArrays && ARRAY_OPEN.equals(s)) skip = 3;
            if(skip == 0) sb.append(s);
            if(skip > 0) --skip;
        }
        return sb.toString();
    }

    /**
     * Transform path to String, where all parts to be used in URL are
     * URL-encoded. Array index is written as a separate path part.
     *
     * @return String representation of URL-encoded path.
     */
    public String toURLString() {
        // "/a b[2]" gives "/a+b/2": the index becomes its own path segment, and URLEncoder writes
        // a space as "+".
        try {
            StringBuilder sb = new StringBuilder();
            boolean index = false;
            for (String s : _path) {
                if (SEPARATOR.equals(s)) {
                    sb.append(s);
                } else if (ARRAY_OPEN.equals(s)) {
                    sb.append(SEPARATOR.charAt(0));
                    index = true;
                } else if (ARRAY_CLOSE.equals(s)) {
                    index = false;
                } else if (index) {
                    // index is encoded as well
                    sb.append(URLEncoder.encode(s, "UTF-8"));
                } else {
                    sb.append(URLEncoder.encode(s, "UTF-8"));
                }
            }
            return sb.toString();
        } catch (UnsupportedEncodingException ueex) {
            // UTF-8 is always supported by the JVM, so this null is not expected in practice.
            return null;
        }
    }
    /**
     * Get path for the given level starting from root. This may return path
     * object with not array index or last array element as object.
     *
     * @param level Level to get path for.
     * @return Corresponding Path
     *
     */
    public Path getPathForLevel(int level) {
        return getPathForLevel(level, false);
    }

    /**
     *
     * @param level Level to get path for.
     * @param indexAsLevel Indices are included as value for "level"
     *
     * @return Corresponding Path
     *
     */
    public Path getPathForLevel(int level, boolean indexAsLevel) {
        // Levels outside 0..depth give null; level equal to depth gives a full copy.
        if (level < 0 || level > getDepth(indexAsLevel)) {
            return null;
        } else {
            // add(null) is ignored, so this starts as an empty path.
            Path p = new Path(null);
            p.copyPath(this);
            while(p.getDepth(indexAsLevel) > level) {
                // With indices as levels, "/a[1]/b[2]" at level 3 gives "/a[1]/b": the index is
                // dropped before its name.
                if(p.getIndexString() != null && indexAsLevel) {
                    // only the index is truncated, the element itself is kept
                    p.setIndex(null, true);
                } else {
                    // Without indices as levels, a name is removed together with its index: level
                    // 1 of "/a[1]/b[2]" is "/a[1]".
                    p.remove();
                }
            }
            return p;
        }
    }

    /**
     * Returns parent for structural level, not level for the last array element
     *
     * @return Parent path for this path.
     */
    public Path getParent() {
        if (getDepth() == 0) {
            return null;
        }
        Path result = new Path();
        result.copyPath(this);
        // Drops the last name with its index, so the parent of "/a/b[3]" is "/a".
        result.remove();
        return result;
    }

    /**
     * Copy path
     *
     * @param from Path to copy.
     */
    public void copyPath(Path from) {
        // Appends to the existing tokens and adds the depths, so it is called on empty paths to
        // get an exact copy.
        for (int i = 0; i < from._path.size(); i++) {
            _path.add(from._path.get(i));
        }
        _depth += from.getDepth();
        _idepth += from.getDepth(true);
    }

    /**
     * Is last stored value array
     *
     * @return true for array
     */
    public boolean isArray() {
        // The last three tokens must be "[", index, "]".
        if (_path.isEmpty() || _path.size() < 3) {
            return false;
        }
        return ARRAY_CLOSE.equals(_path.get(_path.size() - 1))
                && ARRAY_OPEN.equals(_path.get(_path.size() - 3));
    }

    /**
     * Return index if type index number, otherwise NON_NUMERIC_INDEX,
     * or NOT_INDEXED if not array.
     *
     * @return Index int.
     */
    public int getIndexInt() {
        if (isArray()) {
            try {
                return Integer.parseInt(getIndexString());
            } catch (NumberFormatException nfex) {
                // Returned for a non-numeric index such as "x".
                return NON_NUMERIC_INDEX;
            }
        }
        return NOT_INDEXED;
    }

    /**
     * Return index return as String
     *
     * @return Index, if it is array, other - null.
     */
    public String getIndexString() {
        if (isArray()) {
            return _path.get(_path.size() - 2);
        }
        return null;
    }

    /**
     * Set index of the last element if it is an array. NOT_INDEXED removes
     * the index.
     *
     * @param index Index to set.
     * @param noNew Set to true to add index to the last element if it has none.
     */
    public void setIndex(int index, boolean noNew) {
        // Other negatives are not treated as removal: -2 is stored as the text "-2".
        if (index == NOT_INDEXED) {
            setIndex((String) null, noNew);
        } else {
            setIndex("" + index, noNew);
        }
    }

    /**
     * Set index of the last element if it is an array. Null removes the index.
     *
     * @param index Index to set.
     * @param nonew Set to true to add index to the last element if it has none.
     */
    public void setIndex(String index, boolean nonew) {
        // Without nonew, a last element that has no index is left unchanged.
        if (isArray() || nonew) {
            if (isArray()) {
                if (index == null) {
                    _path.remove(_path.size() - 1); // ]
                    _path.remove(_path.size() - 1); // index
                    _path.remove(_path.size() - 1); // [
                    --_idepth;
                } else {
                    _path.set(_path.size() - 2, index); // index
                }
            } else {
                if (index != null) {
                    _path.add(ARRAY_OPEN);
                    _path.add(index);
                    _path.add(ARRAY_CLOSE);
                    ++_idepth;
                }
            }
        }
    }

    /**
     * Return leaf name (if array, then not array value name, but containing name)
     *
     * @return Leaf element name.
     */
    public String getLeafName() {
        if (_path.isEmpty()) {
            return ""; // for use in formatting, null leads to 'null' string
        }
        if (isArray()) {
            // Skips "]", the index and "[" to reach the name.
            return _path.get(_path.size() - 4);
        } else {
            return _path.get(_path.size() - 1);
        }
    }

    /**
     * Return depth ignoring array indices.
     *
     * @return Path depth.
     */
    public int getDepth() {
        return getDepth(false);
    }

    /**
     * Get depth with option to include indices as separate levels. "/abc[123]"
     * would return 2 with indices counted.
     *
     * @param indexAsLevel Include indices as separate levels.
     * @return Depth of path.
     */
    public int getDepth(boolean indexAsLevel) {
        return indexAsLevel ? _idepth : _depth;
    }

    /**
     * Return if this path is root (no levels in path)
     *
     * @return true if path at root
     */
    public boolean isRoot() {
        return _path.isEmpty();
    }

    /**
     * Parse path string to elements.
     *
     * @param path path string
     * @return Path object.
     */
    public static Path parse(String path) {
        Path p = new Path();
        if(path != null) {
            // A leading "/" yields an empty first item, which is skipped below.
            String[] items = path.split(SEPARATOR);
            for(String item : items) {
                // A name is required before "[": "a[2]" becomes name "a" with index "2", while
                // "[2]" is kept as a plain name.
                if(item.endsWith(ARRAY_CLOSE) && item.indexOf(ARRAY_OPEN) > 0) {
                    int idx = item.indexOf(ARRAY_OPEN);
                    p.add(item.substring(0, idx), item.substring(idx + 1, item.length() - 1));
                } else {
                    if (item.length() > 0) {
                        p.add(item);
                    }
                }
            }
        }
        return p;
    }

    /**
     * Construct path basing on existing parent path, object name and index. Can
     * be used, for example, for concatenating parent path string and parent
     * names.
     *
     * @param parent existing path
     * @param name name of the object
     * @param index index of the object if in array
     * @return Constructed Path object containing wrapping parent with current.
     */
    public static Path createFor(Path parent, String name, String index) {
        Path path = new Path();
        if(parent != null) path.copyPath(parent);
        // The name may hold several levels, and the index applies to the last one only: parent
        // "/p", name "x/y", index "3" gives "/p/x/y[3]". A null index removes an index already
        // present in the name.
        Path sub = parse(name);
        sub.setIndex(index, true);
        path.copyPath(sub);
        return path;
    }
}
