/*
 * Writes an Options value as a protobuf message, with options under field number 1 and errorCode
 * under field number 2. The static block builds both descriptors once, and encode adds the two
 * values under them in tag order. A new field needs its own descriptor with an unused tag.
 */
package telemetry;

import java.io.IOException;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;

public final class OptionsEncoder implements ObjectEncoder<Options> {
    public static final OptionsEncoder INSTANCE;
    public static final FieldDescriptor optionsDescriptor;
    public static final FieldDescriptor errorCodeDescriptor;

    @Override
    public final void encode(Options options, ObjectEncoderContext encoderContext) throws IOException {
        encoderContext.add(optionsDescriptor, options.options);
        encoderContext.add(errorCodeDescriptor, options.errorCode);
    }

    static {
    INSTANCE = new OptionsEncoder();
    FieldDescriptor.Builder builder = FieldDescriptor.builder("options");
    AtProtobuf protoTag = new AtProtobuf();
    protoTag.tag(1);
    optionsDescriptor = builder.withProperty(protoTag.build()).build();
    builder = FieldDescriptor.builder("errorCode");
    protoTag = new AtProtobuf();
    protoTag.tag(2);
    errorCodeDescriptor = builder.withProperty(protoTag.build()).build();
    }
}
