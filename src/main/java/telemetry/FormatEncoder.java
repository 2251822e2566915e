package telemetry;

import java.io.IOException;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

public final class FormatEncoder implements ObjectEncoder {
    public static final FormatEncoder INSTANCE;
    public static final FieldDescriptor formatDescriptor;

    @Override
    public final void encode(Object obj, Object context) throws IOException {
        Format format = (Format)obj;
        ObjectEncoderContext encoderContext = (ObjectEncoderContext)context;
        encoderContext.add(formatDescriptor, format.format);
    }

    static {
    // One field, format, tagged 1; the descriptor is created once when the class loads and reused
    // for every encode through INSTANCE.
    INSTANCE = new FormatEncoder();
    FieldDescriptor.Builder builder = FieldDescriptor.builder("format");
    ProtoTagBuilder protoTag = new ProtoTagBuilder();
    protoTag.tag(1);
    formatDescriptor = builder.withProperty(protoTag.build()).build();
    }
}
