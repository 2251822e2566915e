package telemetry;

import java.io.IOException;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;

/**
 * Writes a ModelInfo as a protobuf message with four fields: name as field 1, type as 2, version
 * as 3 and featureLevel as 4. The static block builds one named descriptor per field, each tagged
 * through a fresh AtProtobuf builder. encode adds the model's values in that same order.
 */
public final class ModelInfoEncoder implements ObjectEncoder<ModelInfo> {
    public static final ModelInfoEncoder INSTANCE;
    public static final FieldDescriptor nameDescriptor;
    public static final FieldDescriptor typeDescriptor;
    public static final FieldDescriptor versionDescriptor;
    public static final FieldDescriptor featureLevelDescriptor;

    @Override
    public final void encode(ModelInfo modelInfo, ObjectEncoderContext encoderContext) throws IOException {
        encoderContext.add(nameDescriptor, modelInfo.name);
        encoderContext.add(typeDescriptor, modelInfo.type);
        encoderContext.add(versionDescriptor, modelInfo.version);
        encoderContext.add(featureLevelDescriptor, modelInfo.featureLevel);
    }

    static {
    INSTANCE = new ModelInfoEncoder();
    FieldDescriptor.Builder builder = FieldDescriptor.builder("name");
    AtProtobuf protoTag = new AtProtobuf();
    protoTag.tag(1);
    nameDescriptor = builder.withProperty(protoTag.build()).build();
    builder = FieldDescriptor.builder("type");
    protoTag = new AtProtobuf();
    protoTag.tag(2);
    typeDescriptor = builder.withProperty(protoTag.build()).build();
    builder = FieldDescriptor.builder("version");
    protoTag = new AtProtobuf();
    protoTag.tag(3);
    versionDescriptor = builder.withProperty(protoTag.build()).build();
    builder = FieldDescriptor.builder("featureLevel");
    protoTag = new AtProtobuf();
    // The field numbers run from 1 to 4 in declaration order. A new field needs a number not used
    // here so that existing readers keep decoding the old fields.
    protoTag.tag(4);
    featureLevelDescriptor = builder.withProperty(protoTag.build()).build();
    }
}
