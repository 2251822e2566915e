/*
 * On each get, asks the given factory for a transport named "FIREBASE_ML_SDK" that carries
 * byte-array payloads with proto encoding; ByteArrayTransformer passes those payloads through
 * unchanged.
 */
package telemetry;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.TransportFactory;
import com.google.firebase.inject.Provider;

public final class ModelOutputSupplier implements Provider {
    public final TransportFactory transportFactory;

    public ModelOutputSupplier(TransportFactory transportFactory) {
        this.transportFactory = transportFactory;
    }

    @Override
    public final Object get() {
        return transportFactory.getTransport("FIREBASE_ML_SDK", byte[].class, Encoding.of("proto"), ByteArrayTransformer.INSTANCE);
    }
}
