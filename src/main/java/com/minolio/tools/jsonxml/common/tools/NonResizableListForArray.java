/*
 * Presents a fixed-size slice of an array, either of objects or of any primitive type, as a
 * java.util.List whose reads and writes go straight to that array. An ArrayWrapper gives uniform
 * access by index; the primitive variants box values on get and unbox them on set. The slice is
 * the half-open range [_minIdx, _maxIdx), and every list index is shifted by _minIdx before it
 * reaches the wrapper. Operations that would change the size throw UnsupportedOperationException,
 * while get, set and the list iterator work in place. subList builds a new view over the same
 * wrapper, so nested slices share one storage.
 */
package com.minolio.tools.jsonxml.common.tools;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * This class supports list access on data which are directly load from a fixed 
 * array of data instance.
 * User can use set operator to update value in original array. The list reads 
 * in the array as data source. 
 * 
 * @param <T> element type
 */
public class NonResizableListForArray<T> implements List<T>{

    /**
     * Backing storage; subList hands this same wrapper to the new view, so both views see each
     * other's writes.
     */
    ArrayWrapper<T> _array;
    /**
     * Inclusive first backing slot of the slice.
     */
    int _minIdx;
    /**
     * Exclusive end slot of the slice, so size() is _maxIdx - _minIdx.
     */
    int _maxIdx;

    /**
     * Uniform access by index to an object or primitive array, so the list code never branches on
     * the element type.
     */
    public interface ArrayWrapper<T> {

        int getLength();

        T get(int index);

        void set(int index, T value);
    }

    /**
     * Keeps the caller's array reference rather than a copy, so set() writes into that array.
     */
    public class ObjectArray<T> implements ArrayWrapper<T> {

        T[] _a;

        public ObjectArray(T[] a) {
            _a = a;
        }

        @Override
        public int getLength() {
            return _a.length;
        }

        @Override
        public T get(int index) {
            return _a[index];
        }

        @Override
        public void set(int index, T e) {
            _a[index] = e;
        }
    }

    /**
     * Boxes the primitive on each get and unboxes on each set; the other primitive wrappers below
     * follow the same pattern.
     */
    public class ByteArray<T> implements ArrayWrapper<T> {

        byte[] _p;

        public ByteArray(byte[] p) {
            _p = p;
        }

        @Override
        public int getLength() {
            return _p.length;
        }

        @Override
        public T get(int index) {
            return (T) (Byte) _p[index];
        }

        @Override
        public void set(int index, T e) {
            // The element is cast and unboxed, so null throws NullPointerException and any other
            // wrapper type throws ClassCastException.
            _p[index] = (Byte) e;
        }
    }

    public class ShortArray<T> implements ArrayWrapper<T> {

        short[] _p;

        public ShortArray(short[] p) {
            _p = p;
        }

        @Override
        public int getLength() {
            return _p.length;
        }

        @Override
        public T get(int index) {
            return (T) (Short) _p[index];
        }

        @Override
        public void set(int index, T e) {
            _p[index] = (Short) e;
        }
    }

    public class IntArray<T> implements ArrayWrapper<T> {

        int[] _p;

        public IntArray(int[] p) {
            _p = p;
        }

        @Override
        public int getLength() {
            return _p.length;
        }

        @Override
        public T get(int index) {
            return (T) (Integer) _p[index];
        }

        @Override
        public void set(int index, T e) {
            _p[index] = (Integer) e;
        }
    }

    public class LongArray<T> implements ArrayWrapper<T> {

        long[] _p;

        public LongArray(long[] p) {
            _p = p;
        }

        @Override
        public int getLength() {
            return _p.length;
        }

        @Override
        public T get(int index) {
            return (T) (Long) _p[index];
        }

        @Override
        public void set(int index, T e) {
            _p[index] = (Long) e;
        }
    }

    public class FloatArray<T> implements ArrayWrapper<T> {

        float[] _p;

        public FloatArray(float[] p) {
            _p = p;
        }

        @Override
        public int getLength() {
            return _p.length;
        }

        @Override
        public T get(int index) {
            return (T) (Float) _p[index];
        }

        @Override
        public void set(int index, T e) {
            _p[index] = (Float) e;
        }
    }

    public class DoubleArray<T> implements ArrayWrapper<T> {

        double[] _p;

        public DoubleArray(double[] p) {
            _p = p;
        }

        @Override
        public int getLength() {
            return _p.length;
        }

        @Override
        public T get(int index) {
            return (T) (Double) _p[index];
        }

        @Override
        public void set(int index, T e) {
            _p[index] = (Double) e;
        }
    }

    public class CharArray<T> implements ArrayWrapper<T> {

        char[] _p;

        public CharArray(char[] p) {
            _p = p;
        }

        @Override
        public int getLength() {
            return _p.length;
        }

        @Override
        public T get(int index) {
            return (T) (Character) _p[index];
        }

        @Override
        public void set(int index, T e) {
            _p[index] = (Character) e;
        }
    }

    public class BoolArray<T> implements ArrayWrapper<T> {

        boolean[] _p;

        public BoolArray(boolean[] p) {
            _p = p;
        }

        @Override
        public int getLength() {
            return _p.length;
        }

        @Override
        public T get(int index) {
            return (T) (Boolean) _p[index];
        }

        @Override
        public void set(int index, T e) {
            _p[index] = (Boolean) e;
        }
    }

    /**
     * Picks a wrapper from the argument's runtime array type and covers the whole array.
     */
    public NonResizableListForArray(Object array) {
        // With null the list wraps an empty Object array and has size 0.
        if (null == array) {
            array = new Object[0];
        }

        // For a non-array argument none of the fields are set, so size() is 0 and _array stays
        // null.
        if (array.getClass().isArray()) {
            if (array instanceof byte[]) {
                _array = new ByteArray<T>((byte[]) array);
            } else if (array instanceof short[]) {
                _array = new ShortArray<T>((short[]) array);
            } else if (array instanceof int[]) {
                _array = new IntArray<T>((int[]) array);
            } else if (array instanceof long[]) {
                _array = new LongArray<T>((long[]) array);
            } else if (array instanceof float[]) {
                _array = new FloatArray<T>((float[]) array);
            } else if (array instanceof double[]) {
                _array = new DoubleArray<T>((double[]) array);
            } else if (array instanceof char[]) {
                _array = new CharArray<T>((char[]) array);
            } else if (array instanceof boolean[]) {
                _array = new BoolArray<T>((boolean[]) array);
            } else {
                // Any reference array, such as a String[], ends up here through an unchecked cast.
                _array = new ObjectArray<T>((T[]) array);
            }
            _minIdx = 0;
            _maxIdx = _array.getLength();
        }
    }

    public NonResizableListForArray(T[] array) {
        _array = new ObjectArray<T>(array);
        _minIdx = 0;
        _maxIdx = _array.getLength();
    }

    /**
     * Here maxIdx is inclusive; a negative minIdx is raised to 0, and a maxIdx below minIdx is
     * raised to minIdx, which still gives one element.
     */
    public NonResizableListForArray(T[] array, int minIdx, int maxIdx) {
        _array = new ObjectArray<T>(array);

        minIdx = Math.max(0, minIdx);
        _minIdx = minIdx;

        if (maxIdx < minIdx) {
            maxIdx = minIdx;
        }
        // Example: with length 10, minIdx 2 and maxIdx 5, _maxIdx is min(6, 10) = 6 and size() is
        // 4; with maxIdx 20 it is clamped to 10.
        _maxIdx = Math.min(maxIdx + 1, _array.getLength());
    }

    /**
     * Same range rules as the constructor above, applied to an existing wrapper; subList relies on
     * this one to share storage.
     */
    public NonResizableListForArray(NonResizableListForArray.ArrayWrapper<T> array, int minIdx, int maxIdx) {
        _array = array;

        minIdx = Math.max(0, minIdx);
        _minIdx = minIdx;

        if (maxIdx < minIdx) {
            maxIdx = minIdx;
        }
        _maxIdx = Math.min(maxIdx + 1, _array.getLength());
    }

    @Override
    public int size() {
        return _maxIdx - _minIdx;
    }

    @Override
    public boolean isEmpty() {
        return (0 == size());
    }

    /**
     * A null argument matches a null slot; otherwise the stored element's equals is called with o,
     * and only slots inside the slice are checked.
     */
    @Override
    public boolean contains(Object o) {
        for (int i = _minIdx; i < _maxIdx; i++) {
            if (null == o && null == _array.get(i)) {
                return true;
            }
            if (null != _array.get(i) && _array.get(i).equals(o)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Iterator<T> iterator() {
        return listIterator();
    }

    /**
     * Copies the slice in order, so result[i] comes from backing slot i + _minIdx.
     */
    @Override
    public Object[] toArray() {
        Object[] result = new Object[size()];
        for (int i = 0; i < size(); i++) {
            result[i] = _array.get(i + _minIdx);
        }
        return result;
    }

    @Override
    public <T> T[] toArray(T[] a) {
        // With no array to fill, the Object[] from toArray() is returned under a cast.
        if (null == a) {
            return (T[]) toArray();
        }

        // A smaller array is replaced by a new one of the same type; in a larger one the slot
        // after the elements is set to null.
        if (a.length < size()) {
            a = (T[]) Array.newInstance(a.getClass().getComponentType(), size());
        }
        for (int i = 0; i < size(); i++) {
            a[i] = (T) _array.get(i + _minIdx);
        }
        if (a.length > size()) {
            a[size()] = null;
        }

        return a;
    }

    @Override
    public boolean add(T e) {
        throw new UnsupportedOperationException("Not supported in non-resizable list.");
    }

    @Override
    public boolean remove(Object o) {
        throw new UnsupportedOperationException("Not supported in non-resizable list.");
    }

    /**
     * A null or empty collection counts as contained; only non-null slots are compared, so a null
     * in c is never found and makes the result false.
     */
    @Override
    public boolean containsAll(Collection<?> c) {
        if (null == c || c.isEmpty()) {
            return true;
        }

        for (Object o : c) {
            boolean found = false;

            for (int i = _minIdx; i < _maxIdx; i++) {
                if (_array.get(i) != null
                        && _array.get(i).equals(o)) {
                    found = true;
                }
            }

            if (!found) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        throw new UnsupportedOperationException("Not supported in non-resizable list.");
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> c) {
        throw new UnsupportedOperationException("Not supported in non-resizable list.");
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        throw new UnsupportedOperationException("Not supported in non-resizable list.");
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException("Not supported in non-resizable list.");
    }

    /**
     * Clearing an empty list changes nothing, so it is allowed; only a non-empty list throws.
     */
    @Override
    public void clear() {
        if (0 == size()) {
            return;
        }
        throw new UnsupportedOperationException("Not supported in non-resizable list.");
    }

    /**
     * The index is shifted into the backing array: with _minIdx 2, get(1) reads slot 3.
     */
    @Override
    public T get(int index) {
        int idx = _minIdx + index;
        return _array.get(idx);
    }

    /**
     * The old value is read before the write so it can be returned, as List.set requires.
     */
    @Override
    public T set(int index, T element) {
        int idx = _minIdx + index;
        T previous = _array.get(idx);
        _array.set(idx, element);
        return previous;
    }

    @Override
    public void add(int index, T element) {
        throw new UnsupportedOperationException("Not supported in non-resizable list.");
    }

    @Override
    public T remove(int index) {
        throw new UnsupportedOperationException("Not supported in non-resizable list.");
    }

    /**
     * Compares with o.equals(element) and reports the position relative to the slice: a match in
     * slot 5 with _minIdx 2 returns 3.
     */
    @Override
    public int indexOf(Object o) {
        for (int i = _minIdx; i < _maxIdx; i++) {
            if (null == o && null == _array.get(i)) {
                return i - _minIdx;
            }
            if (null != o && o.equals(_array.get(i))) {
                return i - _minIdx;
            }
        }
        return -1;
    }

    /**
     * Scans from the last slot of the slice down to _minIdx, so the highest matching position
     * wins.
     */
    @Override
    public int lastIndexOf(Object o) {
        for (int i = _maxIdx - 1; i >= _minIdx; i--) {
            if (null == o && null == _array.get(i)) {
                return i - _minIdx;
            }
            if (null != o && o.equals(_array.get(i))) {
                return i - _minIdx;
            }
        }
        return -1;
    }

    @Override
    public ListIterator<T> listIterator() {
        return listIterator(0);
    }

    @Override
    public ListIterator<T> listIterator(int index) {
        // The cursor holds a backing-array slot, not a list index, so its bounds are _minIdx and
        // _maxIdx.
        int currentIdx = index + _minIdx;
        return new ListIterator<T>() {

            int _currentIdx = currentIdx;
            // slot of the element last returned by next() or previous()
            int _lastIdx = -1;

            @Override
            public boolean hasNext() {
                return (_currentIdx < _maxIdx);
            }

            @Override
            public T next() {
                if (hasNext()) {
                    // Records the slot just returned so set() can write to it, then moves the
                    // cursor forward; past the end it throws UnsupportedOperationException.
                    return _array.get(_lastIdx = _currentIdx++);
                } else {
                    throw new UnsupportedOperationException("No next item is available.");
                }
            }

            @Override
            public boolean hasPrevious() {
                return (_currentIdx > _minIdx);
            }

            @Override
            public T previous() {
                if (hasPrevious()) {
                    // Moves the cursor back first, so the element returned is the one just before
                    // the cursor, and that slot becomes the target of set().
                    return _array.get(_lastIdx = --_currentIdx);
                } else {
                    throw new UnsupportedOperationException("No previous item is available.");
                }
            }

            // Converts the cursor back to a list index: with _minIdx 2 and the cursor at slot 4,
            // nextIndex() is 2 and previousIndex() is 1.
            @Override
            public int nextIndex() {
                return _currentIdx - _minIdx;
            }

            @Override
            public int previousIndex() {
                return (_currentIdx - _minIdx - 1);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public void set(T e) {
                // Writes to the slot last returned by next() or previous(); before either call
                // _lastIdx is -1 and that index goes to the wrapper.
                _array.set(_lastIdx, e);
            }

            @Override
            public void add(T e) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };
    }

    /**
     * The new view wraps the same storage, so a write through either view is seen by both. It
     * ends before toIndex, and is empty when both indexes are equal.
     */
    @Override
    public List<T> subList(int fromIndex, int toIndex) {
        // toIndex is exclusive, while the constructor takes an inclusive end, hence the -1; for
        // equal indexes the constructor raises the end to give one slot.
        NonResizableListForArray<T> result = new NonResizableListForArray<T>(_array, _minIdx + fromIndex, _minIdx + toIndex - 1);
        // The exact exclusive end then replaces the one the constructor computed: with _minIdx 2,
        // subList(3, 3) starts at slot 5, and 5 here makes it empty.
        result._maxIdx = _minIdx + toIndex;
        return result;
    }
}
