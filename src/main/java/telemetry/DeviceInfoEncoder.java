/*
 * Writes a DeviceInfo as a protobuf message, with deviceInfos under field number 1 and errorInfo
 * under field number 2. The descriptors are built once in the static block, and encode only adds
 * the two values under them. The encoder therefore keeps no state between calls, and its single
 * INSTANCE can be shared.
 */
package telemetry;

import java.io.IOException;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;

public final class DeviceInfoEncoder implements ObjectEncoder<DeviceInfo> {
    public static final DeviceInfoEncoder INSTANCE;
    public static final FieldDescriptor deviceInfosDescriptor;
    public static final FieldDescriptor errorInfoDescriptor;

    @Override
    public final void encode(DeviceInfo deviceInfo, ObjectEncoderContext encoderContext) throws IOException {
        encoderContext.add(deviceInfosDescriptor, deviceInfo.deviceInfos);
        encoderContext.add(errorInfoDescriptor, deviceInfo.errorInfo);
    }

    static {
        INSTANCE= new DeviceInfoEncoder();
        FieldDescriptor.Builder builder = FieldDescriptor.builder("deviceInfos");
        AtProtobuf protoTag = new AtProtobuf();
        protoTag.tag(1);
        deviceInfosDescriptor = builder.withProperty(protoTag.build()).build();
        // Each FieldDescriptor.builder call starts a fresh descriptor, so reassigning the variable
        // does not carry over the previous field.
        builder = FieldDescriptor.builder("errorInfo");
        protoTag = new AtProtobuf();
        protoTag.tag(2);
        errorInfoDescriptor = builder.withProperty(protoTag.build()).build();
    }
}
