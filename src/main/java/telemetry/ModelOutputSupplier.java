package telemetry;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.Transport;
import com.google.android.datatransport.TransportFactory;
import com.google.firebase.inject.Provider;

public final class ModelOutputSupplier implements Provider {
    public final TransportFactory transport;

    public ModelOutputSupplier(TransportFactory transport) {
        super();
        this.transport = transport;
    }

    @Override
    public final Object get() {
        TransportFactory factory = transport;
        Encoding encoding = Encoding.of("proto");
        ByteArrayTransformer transformer = ByteArrayTransformer.INSTANCE;
        // A new Transport is requested on every call; events sent on it must be byte arrays, with
        // the name and proto encoding passed unchanged.
        Transport result = factory.getTransport("FIREBASE_ML_SDK", byte[].class, encoding, transformer);
        return result;
    }
}
