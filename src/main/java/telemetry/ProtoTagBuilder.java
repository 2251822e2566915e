package telemetry;

import com.google.firebase.encoders.proto.AtProtobuf;
import com.google.firebase.encoders.proto.Protobuf;

/** The encoders' name for firebase-encoders-proto's AtProtobuf, which is final: a field's proto tag. */
final class ProtoTagBuilder {
    private final AtProtobuf atProtobuf = new AtProtobuf();

    ProtoTagBuilder tag(int tag) {
        atProtobuf.tag(tag);
        return this;
    }

    Protobuf build() {
        return atProtobuf.build();
    }
}
