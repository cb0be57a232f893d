/*
 * Interface for a string list whose elements may be held as String, ByteString or byte arrays,
 * with access to each raw form.
 */
package data.lazy;

import com.google.protobuf.ByteString;

import java.util.List;

/**
 * 延迟加载String的List
 */
public interface LazyStringList extends ReadableList {

    /**
     * 返回底层元素的不可修改List，元素可以是String、ByteString或byte[]
     */
    List<?> getUnderlyingElements();

    void addByteString(ByteString element);

    LazyStringList getUnmodifiableView();

    ByteString getByteString(int index);

    Object getRaw(int index);
}
