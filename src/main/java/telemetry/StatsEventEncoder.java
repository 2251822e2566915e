/*
 * Writes a LogEvent as a protobuf message, with logEventKey as field 1, eventCount as field 2 and
 * inferenceDurationStats as field 3. The static block builds the three named, tagged descriptors
 * once. encode adds the event's values under them in tag order, so the encoder holds no state
 * between calls.
 */
package telemetry;

import java.io.IOException;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;

public final class StatsEventEncoder implements ObjectEncoder<LogEvent> {
    public static final StatsEventEncoder INSTANCE;
    public static final FieldDescriptor logEventDescriptor;
    public static final FieldDescriptor eventCountDescriptor;
    public static final FieldDescriptor inferenceDurationStatsDescriptor;

    static {
        INSTANCE = new StatsEventEncoder();
        // The descriptor is named "logEventKey", after the event field it carries, even though the
        // constant is logEventDescriptor; the name is what the descriptor records.
        FieldDescriptor.Builder builder = FieldDescriptor.builder("logEventKey");
        AtProtobuf protoTag = new AtProtobuf();
        protoTag.tag(1);
        logEventDescriptor = builder.withProperty(protoTag.build()).build();
        builder = FieldDescriptor.builder("eventCount");
        protoTag = new AtProtobuf();
        protoTag.tag(2);
        eventCountDescriptor = builder.withProperty(protoTag.build()).build();
        builder = FieldDescriptor.builder("inferenceDurationStats");
        protoTag = new AtProtobuf();
        protoTag.tag(3);
        inferenceDurationStatsDescriptor = builder.withProperty(protoTag.build()).build();
    }

    @Override
    public final void encode(LogEvent event, ObjectEncoderContext encoderContext) throws IOException {
        encoderContext.add(logEventDescriptor, event.logEventKey);
        encoderContext.add(eventCountDescriptor, event.eventCount);
        encoderContext.add(inferenceDurationStatsDescriptor, event.inferenceDurationStats);
    }
}
