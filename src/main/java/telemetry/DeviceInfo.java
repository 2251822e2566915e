package telemetry;

import java.util.List;

/** What was known of the device, and the error met while reading it. */
public final class DeviceInfo {
    public final List<String> deviceInfos;
    public final ErrorDetails errorInfo;

    public DeviceInfo(List<String> deviceInfos, ErrorDetails errorInfo) {
        this.deviceInfos = deviceInfos;
        this.errorInfo = errorInfo;
    }
}
