package telemetry;

import java.io.IOException;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

public final class UseCasesEncoder implements ObjectEncoder {
    public static final UseCasesEncoder INSTANCE;
    public static final FieldDescriptor useCasesDescriptor;

    @Override
    public final void encode(Object obj, Object context) throws IOException {
        UseCases useCases = (UseCases)obj;
        ObjectEncoderContext encoderContext = (ObjectEncoderContext)context;
        encoderContext.add(useCasesDescriptor, useCases.useCases);
    }

    static {
    // A single field, useCases, with tag 1; renumbering it would make payloads encoded earlier
    // unreadable as this field.
    INSTANCE = new UseCasesEncoder();
    FieldDescriptor.Builder builder = FieldDescriptor.builder("useCases");
    ProtoTagBuilder protoTag = new ProtoTagBuilder();
    protoTag.tag(1);
    useCasesDescriptor = builder.withProperty(protoTag.build()).build();
    }
}
