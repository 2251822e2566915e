/*
 * Writes ErrorDetails as a protobuf message with a single field, errorCode, under field number 1.
 * The static block builds that descriptor once, and each call to encode adds the errorCode value
 * under it.
 */
package telemetry;

import java.io.IOException;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;

public final class ErrorEncoder implements ObjectEncoder<ErrorDetails> {
    public static final ErrorEncoder INSTANCE;
    public static final FieldDescriptor errorCodeDescriptor;

    @Override
    public final void encode(ErrorDetails errorDetails, ObjectEncoderContext encoderContext) throws IOException {
        encoderContext.add(errorCodeDescriptor, errorDetails.errorCode);
    }

    static {
    INSTANCE = new ErrorEncoder();
    FieldDescriptor.Builder builder = FieldDescriptor.builder("errorCode");
    AtProtobuf protoTag = new AtProtobuf();
    protoTag.tag(1);
    errorCodeDescriptor = builder.withProperty(protoTag.build()).build();
    }
}
