/*
 * Writes a Format as a protobuf message with one field, format, under field number 1. The static
 * block builds the descriptor once, and each encode call adds the format value under it.
 */
package telemetry;

import java.io.IOException;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;

public final class FormatEncoder implements ObjectEncoder<Format> {
    public static final FormatEncoder INSTANCE;
    public static final FieldDescriptor formatDescriptor;

    @Override
    public final void encode(Format format, ObjectEncoderContext encoderContext) throws IOException {
        encoderContext.add(formatDescriptor, format.format);
    }

    static {
    INSTANCE = new FormatEncoder();
    FieldDescriptor.Builder builder = FieldDescriptor.builder("format");
    AtProtobuf protoTag = new AtProtobuf();
    protoTag.tag(1);
    formatDescriptor = builder.withProperty(protoTag.build()).build();
    }
}
