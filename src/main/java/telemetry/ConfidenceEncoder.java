/*
 * Writes a Confidence as a protobuf message, with confidence under field number 1 and languageCode
 * under field number 2. The static block builds both field descriptors once, naming each and
 * tagging it through its own AtProtobuf builder. encode then adds the two values to the context in
 * tag order.
 */
package telemetry;

import java.io.IOException;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;

public final class ConfidenceEncoder implements ObjectEncoder<Confidence> {
    public static final ConfidenceEncoder INSTANCE;
    public static final FieldDescriptor confidenceDescriptor;
    public static final FieldDescriptor languageCodeDescriptor;

    @Override
    public final void encode(Confidence confidence, ObjectEncoderContext encoderContext) throws IOException {
        encoderContext.add(confidenceDescriptor, confidence.confidence);
        encoderContext.add(languageCodeDescriptor, confidence.languageCode);
    }

    static {
    // INSTANCE is created before the descriptors exist, which does no harm because encode reads
    // them only when it is called.
    INSTANCE= new ConfidenceEncoder();
    FieldDescriptor.Builder builder = FieldDescriptor.builder("confidence");
    AtProtobuf protoTag = new AtProtobuf();
    protoTag.tag(1);
    confidenceDescriptor = builder.withProperty(protoTag.build()).build();
    builder = FieldDescriptor.builder("languageCode");
    protoTag = new AtProtobuf();
    protoTag.tag(2);
    languageCodeDescriptor = builder.withProperty(protoTag.build()).build();
    }
}
