package telemetry;

/** The model that ran: its name, type, version and feature level. */
public final class ModelInfo {
    public final String name;
    public final int type;
    public final String version;
    public final int featureLevel;

    public ModelInfo(String name, int type, String version, int featureLevel) {
        this.name = name;
        this.type = type;
        this.version = version;
        this.featureLevel = featureLevel;
    }
}
