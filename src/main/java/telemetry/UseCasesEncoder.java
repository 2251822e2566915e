/*
 * Writes a UseCases value as a protobuf message with one field, useCases, under field number 1.
 * The static block builds that descriptor once, and encode adds the value under it on each call.
 */
package telemetry;

import java.io.IOException;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;

public final class UseCasesEncoder implements ObjectEncoder<UseCases> {
    public static final UseCasesEncoder INSTANCE;
    public static final FieldDescriptor useCasesDescriptor;

    @Override
    public final void encode(UseCases useCases, ObjectEncoderContext encoderContext) throws IOException {
        encoderContext.add(useCasesDescriptor, useCases.useCases);
    }

    static {
    INSTANCE = new UseCasesEncoder();
    FieldDescriptor.Builder builder = FieldDescriptor.builder("useCases");
    AtProtobuf protoTag = new AtProtobuf();
    protoTag.tag(1);
    useCasesDescriptor = builder.withProperty(protoTag.build()).build();
    }
}
