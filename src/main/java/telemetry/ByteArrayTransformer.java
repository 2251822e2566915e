/*
 * Passes a transport payload through unchanged as a byte array; a payload that is not a byte[]
 * makes apply throw ClassCastException.
 */
package telemetry;

import com.google.android.datatransport.Transformer;

public final class ByteArrayTransformer implements Transformer {
    public static final ByteArrayTransformer INSTANCE = new ByteArrayTransformer();

    @Override
    public final Object apply(Object obj) {
        return (byte[])obj;
    }
}
