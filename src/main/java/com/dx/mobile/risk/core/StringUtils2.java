/*
 * Provides small string helpers: an emptiness test, two join overloads that put the separator only
 * between items, and hex formatting of bytes routed through ByteBufferCodec. Fallback and format
 * strings come from a tiny encoded table.
 */
package com.dx.mobile.risk.core;

import com.dx.mobile.risk.core.protect.com.security.shell._sre_.StringDecoder;

import java.nio.ByteBuffer;
import java.util.Iterator;

public class StringUtils2 {

    // Encoded string table; entries are read by offset through StringDecoder.
    private static final String STRING_TABLE;

    static {
        STRING_TABLE = "JTAyeA==~~";
    }

    /**
     * Null and the zero-length string both count as empty; whitespace does not.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    // Joins any collection of <code>CharSequence</code> using <code>separator</code>
    public static String join(CharSequence separator, Iterable<? extends CharSequence> items) {
        StringBuilder stringBuilder = new StringBuilder();
        
        Iterator<? extends CharSequence> itr = items.iterator();
        try {
            while (itr.hasNext()) {
                stringBuilder.append(itr.next());
                if (itr.hasNext()) {
                    stringBuilder.append(separator);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return stringBuilder.toString();
    }

    // Joins array of <code>CharSequence</code> using <code>separator</code>
    public static String join(CharSequence separator, CharSequence... items) {
        // A null array makes the length check throw inside the try, so the result is an empty
        // string.
        StringBuilder stringBuilder = new StringBuilder();
        try {
            for (int i = 0; i < items.length; i++) {
                if (i == items.length - 1) {
                    stringBuilder.append(items[i]);
                } else {
                    stringBuilder.append(items[i]);
                    stringBuilder.append(separator);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return stringBuilder.toString();
    }

    /**
     * The input is first passed through ByteBufferCodec, and the codec's output is what gets
     * formatted. Masking with 0xFF turns a signed byte such as -1 into 255 before the format at
     * offset 0 is applied. A null or empty codec result, or any Throwable, returns entry 9.
     */
    public static String toHex(byte[] data) {
        try {
            ByteBufferCodec byteBufferCodec = new ByteBufferCodec();
            byteBufferCodec.toBytesFrom(ByteBuffer.wrap(data));
            data = byteBufferCodec.toBytes();
            if (data == null || data.length < 1)
                return StringDecoder.decode(STRING_TABLE, 9).toString();
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < data.length; i++) {
                stringBuilder.append(String.format(StringDecoder.decode(STRING_TABLE, 0).toString(), data[i] & 0xFF));
            }
            return stringBuilder.toString();
        } catch (Throwable t) {
            return StringDecoder.decode(STRING_TABLE, 9).toString();
        }
    }
}
