package telemetry;

import java.io.IOException;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

public final class ErrorEncoder implements ObjectEncoder {
    public static final ErrorEncoder INSTANCE;
    public static final FieldDescriptor errorCodeDescriptor;

    @Override
    public final void encode(Object obj, Object context) throws IOException {
        ErrorDetails errorDetails = (ErrorDetails)obj;
        ObjectEncoderContext encoderContext = (ObjectEncoderContext)context;
        encoderContext.add(errorCodeDescriptor, errorDetails.errorCode);
    }

    static {
    // errorCode is tag 1 in this message only; other encoders give the same name other numbers, so
    // match by encoder, not by field name.
    INSTANCE = new ErrorEncoder();
    FieldDescriptor.Builder builder = FieldDescriptor.builder("errorCode");
    ProtoTagBuilder protoTag = new ProtoTagBuilder();
    protoTag.tag(1);
    errorCodeDescriptor = builder.withProperty(protoTag.build()).build();
    }
}
