/*
 * Writes a DetectionEvent as a protobuf message with four fields: durationMs as field 1,
 * detectorOptions as 2, eventType as 3 and errorCode as 4. The static block builds one named,
 * tagged descriptor per field, reusing the builder and AtProtobuf variables for each. encode adds
 * the event's values under those descriptors.
 */
package telemetry;

import java.io.IOException;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;

public final class DetectionEventEncoder implements ObjectEncoder<DetectionEvent> {
    public static final DetectionEventEncoder INSTANCE;
    public static final FieldDescriptor durationMsDescriptor;
    public static final FieldDescriptor detectorOptionsDescriptor;
    public static final FieldDescriptor eventTypeDescriptor;
    public static final FieldDescriptor errorCodeDescriptor;

    public DetectionEventEncoder() {
    }

    @Override
    public final void encode(DetectionEvent event, ObjectEncoderContext encoderContext) throws IOException {
        encoderContext.add(durationMsDescriptor, event.durationMs);
        encoderContext.add(detectorOptionsDescriptor, event.detectorOptions);
        encoderContext.add(eventTypeDescriptor, event.eventType);
        encoderContext.add(errorCodeDescriptor, event.errorCode);
    }

    static {
        INSTANCE = new DetectionEventEncoder();
        FieldDescriptor.Builder builder = FieldDescriptor.builder("durationMs");
        AtProtobuf protoTag = new AtProtobuf();
        // tag(1) changes the AtProtobuf builder itself, so the build() call that follows carries
        // field number 1. In protobuf output the field numbers, not the names, identify fields, so
        // renumbering breaks readers of messages already written.
        protoTag.tag(1);
        durationMsDescriptor = builder.withProperty(protoTag.build()).build();
        builder = FieldDescriptor.builder("detectorOptions");
        protoTag = new AtProtobuf();
        protoTag.tag(2);
        detectorOptionsDescriptor = builder.withProperty(protoTag.build()).build();
        builder = FieldDescriptor.builder("eventType");
        protoTag = new AtProtobuf();
        protoTag.tag(3);
        eventTypeDescriptor = builder.withProperty(protoTag.build()).build();
        builder = FieldDescriptor.builder("errorCode");
        protoTag = new AtProtobuf();
        protoTag.tag(4);
        errorCodeDescriptor = builder.withProperty(protoTag.build()).build();
    }
}
