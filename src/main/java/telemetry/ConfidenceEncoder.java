package telemetry;

import java.io.IOException;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

public final class ConfidenceEncoder implements ObjectEncoder {
    public static final ConfidenceEncoder INSTANCE;
    public static final FieldDescriptor confidenceDescriptor;
    public static final FieldDescriptor languageCodeDescriptor;

    @Override
    public final void encode(Object obj, Object context) throws IOException {
        Confidence confidence = (Confidence)obj;
        ObjectEncoderContext encoderContext = (ObjectEncoderContext)context;
        encoderContext.add(confidenceDescriptor, confidence.confidence);
        encoderContext.add(languageCodeDescriptor, confidence.languageCode);
    }

    static {
    // confidence takes tag 1 and languageCode tag 2. A new field needs an unused tag; changing
    // either existing number breaks decoding of payloads already written.
    INSTANCE= new ConfidenceEncoder();
    FieldDescriptor.Builder builder = FieldDescriptor.builder("confidence");
    ProtoTagBuilder protoTag = new ProtoTagBuilder();
    protoTag.tag(1);
    confidenceDescriptor = builder.withProperty(protoTag.build()).build();
    builder = FieldDescriptor.builder("languageCode");
    protoTag = new ProtoTagBuilder();
    protoTag.tag(2);
    languageCodeDescriptor = builder.withProperty(protoTag.build()).build();
    }
}
