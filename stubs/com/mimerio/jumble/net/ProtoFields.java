/*
 * Stand-in for the Jumble Mumble client library (com.mimerio.jumble, a renamed fork that is not
 * published). Only the members the app calls, written from its callers. See JumbleService.
 */
package com.mimerio.jumble.net;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The few protobuf wire rules the control messages need: varint and length-delimited fields,
 * written in order and read into a field-number map (repeated fields keep every value).
 */
public final class ProtoFields {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final Map<Integer, List<Object>> fields = new HashMap<>();

    public ProtoFields varint(int field, long value) {
        writeVarint((long) field << 3);
        writeVarint(value);
        return this;
    }

    public ProtoFields bool(int field, boolean value) {
        return varint(field, value ? 1 : 0);
    }

    public ProtoFields bytes(int field, byte[] value) {
        writeVarint((long) field << 3 | 2);
        writeVarint(value.length);
        out.write(value, 0, value.length);
        return this;
    }

    public ProtoFields string(int field, String value) {
        return bytes(field, value.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    private void writeVarint(long v) {
        while ((v & ~0x7FL) != 0) {
            out.write((int) ((v & 0x7F) | 0x80));
            v >>>= 7;
        }
        out.write((int) v);
    }

    /** Reads a message; fixed32/fixed64 fields are kept as longs, others as Long or byte[]. */
    public static ProtoFields parse(byte[] data) {
        ProtoFields p = new ProtoFields();
        int[] pos = { 0 };
        while (pos[0] < data.length) {
            long key = readVarint(data, pos);
            int field = (int) (key >>> 3);
            int wire = (int) (key & 7);
            Object value;
            switch (wire) {
                case 0:
                    value = readVarint(data, pos);
                    break;
                case 1:
                    value = readFixed(data, pos, 8);
                    break;
                case 2: {
                    int len = (int) readVarint(data, pos);
                    if (len < 0 || pos[0] + len > data.length) throw new IllegalArgumentException("truncated field " + field);
                    byte[] b = new byte[len];
                    System.arraycopy(data, pos[0], b, 0, len);
                    pos[0] += len;
                    value = b;
                    break;
                }
                case 5:
                    value = readFixed(data, pos, 4);
                    break;
                default:
                    throw new IllegalArgumentException("wire type " + wire);
            }
            List<Object> list = p.fields.get(field);
            if (list == null) {
                list = new ArrayList<>();
                p.fields.put(field, list);
            }
            list.add(value);
        }
        return p;
    }

    private static long readVarint(byte[] data, int[] pos) {
        long result = 0;
        int shift = 0;
        while (true) {
            if (pos[0] >= data.length) throw new IllegalArgumentException("truncated varint");
            int b = data[pos[0]++] & 0xFF;
            result |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return result;
            shift += 7;
            if (shift > 63) throw new IllegalArgumentException("varint too long");
        }
    }

    private static long readFixed(byte[] data, int[] pos, int n) {
        if (pos[0] + n > data.length) throw new IllegalArgumentException("truncated fixed");
        long v = 0;
        for (int i = 0; i < n; i++) v |= (long) (data[pos[0]++] & 0xFF) << (8 * i);
        return v;
    }

    public boolean has(int field) {
        return fields.containsKey(field);
    }

    public long getLong(int field, long fallback) {
        List<Object> l = fields.get(field);
        return l == null || !(l.get(0) instanceof Long) ? fallback : (Long) l.get(0);
    }

    public boolean getBool(int field, boolean fallback) {
        return getLong(field, fallback ? 1 : 0) != 0;
    }

    public byte[] getBytes(int field) {
        List<Object> l = fields.get(field);
        return l == null || !(l.get(0) instanceof byte[]) ? null : (byte[]) l.get(0);
    }

    public String getString(int field) {
        byte[] b = getBytes(field);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }
}
