/*
 * Holds a protobuf message either as serialized bytes or as a parsed message, parsing the bytes
 * only when getValue first asks for them with a default instance. ensureValue fills value and
 * cachedBytes under the object lock; getBytes and size prefer the cached bytes; setValue drops
 * both byte fields so later getBytes calls reserialize the new message.
 */
package data.lazy;

import com.google.protobuf.ByteString;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

/**
 * 延迟加载的域
 */
public class LazyField {

    static {
        ExtensionRegistry.getEmptyRegistry();
    }

    /**
     * 解析Message时使用的ExtensionRegistry
     */
    private ExtensionRegistry registry;
    /**
     * 尚未解析的序列化字节
     */
    private ByteString bytes;
    /**
     * 反序列化的Message
     */
    protected volatile MessageLite value;
    /**
     * 缓存的序列化字节
     */
    private volatile ByteString cachedBytes;

    public LazyField(ExtensionRegistry registry, ByteString bytes) {
        checkArgs(registry, bytes);
        this.registry = registry;
        this.bytes = bytes;
    }

    private static void checkArgs(ExtensionRegistry registry, ByteString bytes) {
        if (registry == null) {
            throw new NullPointerException("found null ExtensionRegistry");
        }
        if (bytes == null) {
            throw new NullPointerException("found null ByteString");
        }
    }

    /**
     * Avoids parsing: uses the cached or original bytes first and serializes the message only when
     * neither is present.
     */
    public int size() {
        if (cachedBytes != null) {
            return cachedBytes.size();
        }
        if (bytes != null) {
            return bytes.size();
        }
        if (value != null) {
            return value.getSerializedSize();
        }
        return 0;
    }

    protected void ensureValue(MessageLite defaultInstance) {
        //已经初始化则直接返回
        if (value != null) {
            return;
        }
        synchronized (this) {
            // Checked again inside the lock so two threads racing past the first check parse only
            // once.
            if (value != null) {
                return;
            }
            try {
                //有字节时从字节解析出Message
                if (bytes != null) {
                    value = defaultInstance.getParserForType().parseFrom(bytes, registry);
                    cachedBytes = bytes;
                } else {
                    //当前没有字节
                    value = defaultInstance;
                    cachedBytes = ByteString.EMPTY;
                }
            } catch (InvalidProtocolBufferException e) {
                // Bytes that fail to parse leave the default instance as the value and an empty
                // byte cache, so no exception reaches the caller.
                value = defaultInstance;
                cachedBytes = ByteString.EMPTY;
            }
        }
    }

    /**
     * 通过延迟加载的方式加载Message
     */
    public MessageLite getValue(MessageLite defaultInstance) {
        ensureValue(defaultInstance);
        return value;
    }

    public ByteString getBytes() {
        if (cachedBytes != null) {
            return cachedBytes;
        }
        if (bytes != null) {
            return bytes;
        }
        synchronized (this) {
            if (cachedBytes != null) {
                return cachedBytes;
            }
            // Reached only after setValue cleared both byte fields; a null value serializes as
            // empty.
            cachedBytes = (value == null) ? ByteString.EMPTY : value.toByteString();
            return cachedBytes;
        }
    }

    public MessageLite setValue(MessageLite value) {
        MessageLite origin = this.value;
        // Clearing both byte fields keeps getBytes and size from returning the old message's
        // bytes.
        this.bytes = null;
        this.cachedBytes = null;
        this.value = value;
        return origin;
    }
}
