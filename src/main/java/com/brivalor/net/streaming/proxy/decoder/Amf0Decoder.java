/*
 * Reads AMF0 values one at a time from a slice of a byte array, using a single cursor mPos that
 * every read helper advances and checks against mEnd. readValue reads the type byte and dispatches
 * on it. Objects, ECMA arrays and typed objects go through readProperties, and strict arrays go
 * through readStrictArray; both call readValue again for each member. Each complex value is added
 * to mReferences before its members are read, so a reference type can point back to an enclosing
 * or earlier value. Every read goes through require, so a length past the slice end raises an
 * IOException rather than an index failure.
 */
package com.brivalor.net.streaming.proxy.decoder;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Decoder of AMF0 values (the encoding of FLV script-data tags).
 *
 * Type mapping: number → Double, boolean → Boolean, string / long string / XML document →
 * String, object / ECMA array / typed object → Map&lt;String, Object&gt; (in stream order),
 * strict array → List&lt;Object&gt;, date → java.util.Date, null / undefined → null. References
 * resolve to the object they point to. Any other type, or a truncated value, throws an
 * IOException.
 */
public final class Amf0Decoder {

    /**
     * Type marker bytes that readValue dispatches on; 0x0E is not listed, so it reaches the
     * default branch and throws.
     */
    private static final int TYPE_NUMBER = 0x00;
    private static final int TYPE_BOOLEAN = 0x01;
    private static final int TYPE_STRING = 0x02;
    private static final int TYPE_OBJECT = 0x03;
    private static final int TYPE_MOVIECLIP = 0x04;
    private static final int TYPE_NULL = 0x05;
    private static final int TYPE_UNDEFINED = 0x06;
    private static final int TYPE_REFERENCE = 0x07;
    private static final int TYPE_ECMA_ARRAY = 0x08;
    private static final int TYPE_OBJECT_END = 0x09;
    private static final int TYPE_STRICT_ARRAY = 0x0A;
    private static final int TYPE_DATE = 0x0B;
    private static final int TYPE_LONG_STRING = 0x0C;
    private static final int TYPE_UNSUPPORTED = 0x0D;
    private static final int TYPE_XML_DOCUMENT = 0x0F;
    private static final int TYPE_TYPED_OBJECT = 0x10;

    /** Nesting limit, so a hostile document cannot exhaust the stack. */
    private static final int MAX_DEPTH = 32;

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * The caller's array is stored and read in place, so it must not change while values are being
     * decoded.
     */
    private final byte[] mData;
    /**
     * Exclusive end index, equal to offset plus length, so a slice of a larger buffer decodes
     * without reading the bytes after it.
     */
    private final int mEnd;
    private int mPos;
    /**
     * Current nesting of objects and arrays; enter raises it and each complex reader lowers it
     * when its value is complete.
     */
    private int mDepth;

    /** Complex values (objects and arrays) in the order they start, for reference types. */
    private final List<Object> mReferences = new ArrayList<>();

    /**
     * Decoding starts at offset; for example, offset 0 and length 20 allow reads of bytes 0 to 19.
     */
    public Amf0Decoder(byte[] data, int offset, int length) {
        mData = data;
        mPos = offset;
        mEnd = offset + length;
    }

    /**
     * @return True while undecoded bytes remain.
     */
    public boolean hasRemaining() {
        return mPos < mEnd;
    }

    /**
     * Decodes the next value.
     */
    public Object readValue() throws IOException {
        // On an empty slice, require throws here before any value is produced.
        int type = readU8();

        switch (type) {
            case TYPE_NUMBER:
                // A number is an 8-byte big-endian IEEE 754 double, so its raw bits are
                // reinterpreted rather than converted.
                return Double.longBitsToDouble(readS64());

            case TYPE_BOOLEAN:
                return readU8() != 0;

            case TYPE_STRING:
                // A short string has a 16-bit length prefix, so it holds at most 65535 bytes.
                return readUtf8(readU16());

            case TYPE_OBJECT:
                return readProperties(new LinkedHashMap<String, Object>());

            case TYPE_NULL:
            case TYPE_UNDEFINED:
            case TYPE_UNSUPPORTED:
                return null;

            case TYPE_REFERENCE: {
                int idx = readU16();
                // Indices count complex values from 0 in the order they started; with one
                // enclosing object decoded so far, index 0 returns that same map instance.
                if (idx >= mReferences.size())
                    throw new IOException("AMF0 reference out of range: " + idx);
                return mReferences.get(idx);
            }

            case TYPE_ECMA_ARRAY:
                // The count is only a hint: the properties end with the object end marker.
                readU32();
                return readProperties(new LinkedHashMap<String, Object>());

            case TYPE_STRICT_ARRAY:
                return readStrictArray();

            case TYPE_DATE: {
                double millis = Double.longBitsToDouble(readS64());
                // Time zone, reserved and always 0.
                readU16();
                // The cast truncates fractional milliseconds.
                return new Date((long) millis);
            }

            case TYPE_LONG_STRING:
            case TYPE_XML_DOCUMENT:
                // The 32-bit length is checked by require before readUtf8 narrows it to int.
                return readUtf8(readU32());

            case TYPE_TYPED_OBJECT:
                // The class name is dropped, the properties are kept.
                readUtf8(readU16());
                return readProperties(new LinkedHashMap<String, Object>());

            case TYPE_MOVIECLIP:
            default:
                // A movie clip marker, or any unlisted marker, ends decoding of the whole slice.
                throw new IOException("Unsupported AMF0 type: " + type);
        }
    }

    /**
     * Registers the map as a reference and nests one level before reading pairs, so references
     * inside the object can resolve to it. Pairs are a key string followed by a value, until an
     * empty key is followed by the end marker. A repeated key replaces the earlier value but keeps
     * its first position in the LinkedHashMap.
     */
    private Map<String, Object> readProperties(Map<String, Object> map) throws IOException {
        enter();
        mReferences.add(map);

        while (true) {
            String key = readUtf8(readU16());
            // The end marker is tested only after an empty key, so an empty key followed by any
            // other type is stored as a normal property.
            if (key.isEmpty() && peekU8() == TYPE_OBJECT_END) {
                // Consumes the end marker that peekU8 left in place.
                ++mPos;
                break;
            }
            map.put(key, readValue());
        }

        --mDepth;
        return map;
    }

    private List<Object> readStrictArray() throws IOException {
        enter();
        long count = readU32();
        // Every value takes at least one byte.
        if (count > mEnd - mPos)
            throw new IOException("AMF0 strict array too long: " + count);

        // The check above keeps count no larger than the remaining bytes, so this int cast cannot
        // overflow.
        List<Object> list = new ArrayList<>((int) count);
        // Registered after the count is read but before any element, which matches the start order
        // that references use.
        mReferences.add(list);
        for (long i = 0; i < count; ++i) {
            list.add(readValue());
        }

        --mDepth;
        return list;
    }

    private void enter() throws IOException {
        if (++mDepth > MAX_DEPTH)
            throw new IOException("AMF0 nesting too deep");
    }

    /**
     * Takes a long so 32-bit lengths pass through require before the narrowing cast; String's
     * charset constructor replaces malformed UTF-8 rather than throwing.
     */
    private String readUtf8(long length) throws IOException {
        require(length);
        String str = new String(mData, mPos, (int) length, UTF8);
        mPos += (int) length;
        return str;
    }

    private int peekU8() throws IOException {
        require(1);
        // Masks to 0..255 because Java bytes are signed.
        return mData[mPos] & 0xFF;
    }

    private int readU8() throws IOException {
        require(1);
        return mData[mPos++] & 0xFF;
    }

    private int readU16() throws IOException {
        require(2);
        // Big-endian, so the first byte is the high one.
        int value = ((mData[mPos] & 0xFF) << 8) | (mData[mPos + 1] & 0xFF);
        mPos += 2;
        return value;
    }

    private long readU32() throws IOException {
        require(4);
        // The first byte is widened to long before the shift, so values from 0x80000000 upward
        // stay positive.
        long value = ((long) (mData[mPos] & 0xFF) << 24)
                | ((mData[mPos + 1] & 0xFF) << 16)
                | ((mData[mPos + 2] & 0xFF) << 8)
                | (mData[mPos + 3] & 0xFF);
        mPos += 4;
        return value;
    }

    private long readS64() throws IOException {
        long high = readU32();
        long low = readU32();
        // low is already non-negative from readU32, so the OR needs no mask; for example, high
        // 0x3FF00000 and low 0 give the bits of 1.0.
        return (high << 32) | low;
    }

    private void require(long length) throws IOException {
        // Compares against the remaining byte count instead of computing mPos plus length, which
        // could overflow for a large 32-bit length; negative lengths are rejected too.
        if (length < 0 || length > mEnd - mPos)
            throw new IOException("Truncated AMF0 data");
    }
}
