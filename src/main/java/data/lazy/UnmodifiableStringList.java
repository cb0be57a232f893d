package data.lazy;

import com.google.protobuf.ByteString;

import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

/**
 * Read-only view of a LazyStringList; every mutator throws UnsupportedOperationException.
 */
public class UnmodifiableStringList extends AbstractList<String> implements LazyStringList, RandomAccess {
    private final LazyStringList list;

    public UnmodifiableStringList(LazyStringList list) {
        this.list = list;
    }

    @Override
    public String get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public List<?> getUnderlyingElements() {
        return list.getUnderlyingElements();
    }

    @Override
    public void addByteString(ByteString element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public LazyStringList getUnmodifiableView() {
        return this;
    }

    @Override
    public ByteString getByteString(int index) {
        return list.getByteString(index);
    }

    @Override
    public Object getRaw(int index) {
        return list.getRaw(index);
    }
}
