/*
 * A mutable list of strings that stores each element as a String, ByteString or byte array and
 * converts between forms only when an element is read. get caches a decoded String in place when
 * the bytes are valid UTF-8, and getByteString always caches the encoded form. Every mutating
 * method checks mutability first, and EMPTY is a shared immutable instance.
 */
package data.lazy;

import com.google.protobuf.ByteString;
import com.google.protobuf.Internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

/**
 * 延迟加载字符串的字节集合
 */
public class LazyStringArrayList extends MutableListBase<String> implements LazyStringList, RandomAccess {
    private static final LazyStringArrayList DEFAULT_INSTANCE = new LazyStringArrayList();

    public static final LazyStringList EMPTY;

    static {
        // Made immutable before being published as EMPTY so the shared instance cannot be changed.
        DEFAULT_INSTANCE.makeImmutable();
        EMPTY = DEFAULT_INSTANCE;
    }

    private final List<Object> values;

    public LazyStringArrayList() {
        this(10);
    }

    public LazyStringArrayList(int initialCapacity) {
        this(new ArrayList<Object>(initialCapacity));
    }

    private LazyStringArrayList(ArrayList<Object> values) {
        this.values = values;
    }

    /**
     * Copies the raw elements of from through addAll, so they keep their String or byte form
     * instead of being converted.
     */
    public LazyStringArrayList(LazyStringList from) {
        values = new ArrayList<>(from.size());
        addAll(from);
    }

    private static ByteString toByteStringValue(Object values) {
        if (values instanceof ByteString) {
            return ((ByteString) values);
        } else if (values instanceof String) {
            return ByteString.copyFromUtf8((String) values);
        } else {
            // Any element that is neither ByteString nor String is taken to be a byte array;
            // another type fails the cast.
            byte[] bytes = (byte[]) values;
            return ByteString.copyFrom(bytes);
        }
    }

    private static String toStringValue(Object values) {
        if (values instanceof String) {
            return (String) values;
        } else if (values instanceof ByteString) {
            ByteString bytes = (ByteString) values;
            return bytes.toStringUtf8();
        } else {
            byte[] bytes = (byte[]) values;
            return Internal.toStringUtf8(bytes);
        }
    }

    @Override
    public List<?> getUnderlyingElements() {
        return Collections.unmodifiableList(values);
    }

    @Override
    public LazyStringList getUnmodifiableView() {
        // A list that is no longer modifiable already serves as its own view.
        return isModifiable() ? new UnmodifiableStringList(this) : this;
    }

    //
    // Note: All mutable methods must call ensureIsMutable() before changing the underlying list.
    //

    @Override
    public void add(int index, String element) {
        ensureIsMutable();
        values.add(index, element);
        ++modCount;
    }

    @Override
    public void addByteString(ByteString element) {
        ensureIsMutable();
        values.add(element);
        ++modCount;
    }

    @Override
    public boolean addAll(int index, Collection<? extends String> c) {
        ensureIsMutable();
        // Using a lazy list's raw elements skips decoding them to String on the way in.
        Collection<?> collection = c instanceof LazyStringList ? ((LazyStringList) c).getUnderlyingElements() : c;
        boolean ret = values.addAll(index, collection);
        ++modCount;
        return ret;
    }

    @Override
    public boolean addAll(Collection<? extends String> c) {
        return addAll(size(), c);
    }

    @Override
    public String set(int index, String s) {
        ensureIsMutable();
        // Returns the replaced element as a String, decoding it if it was stored as bytes.
        return toStringValue(values.set(index, s));
    }

    @Override
    public ByteString getByteString(int index) {
        Object object = values.get(index);
        ByteString byteString = toByteStringValue(object);
        // Identity check: a ByteString element comes back as the same object, so only converted
        // Strings and arrays are replaced.
        if (byteString != object) {
            //转换后的ByteString替换原元素，下次直接使用
            values.set(index, byteString);
        }
        return byteString;
    }

    @Override
    public void clear() {
        ensureIsMutable();
        values.clear();
        ++modCount;
    }

    @Override
    public Object getRaw(int index) {
        return values.get(index);
    }

    @Override
    public String get(int index) {
        Object object = values.get(index);
        if (object instanceof String) {
            return (String) object;
        } else if (object instanceof ByteString) {
            ByteString bytes = (ByteString) object;
            String str = bytes.toStringUtf8();
            // Invalid UTF-8 is left in byte form, so the original bytes survive for getByteString
            // while get still returns the decoded text.
            if (bytes.isValidUtf8()) {
                values.set(index, str);
            }
            return str;
        } else {
            byte[] bytes = (byte[]) object;
            String str = Internal.toStringUtf8(bytes);
            if (Internal.isValidUtf8(bytes)) {
                values.set(index, str);
            }
            return str;
        }
    }

    @Override
    public String remove(int index) {
        this.ensureIsMutable();
        Object o = values.remove(index);
        modCount++;
        return toStringValue(o);
    }

    @Override
    public int size() {
        return values.size();
    }

}
