package telemetry;

/** A recognition confidence and the language it was measured for. */
public final class Confidence {
    public final float confidence;
    public final String languageCode;

    public Confidence(float confidence, String languageCode) {
        this.confidence = confidence;
        this.languageCode = languageCode;
    }
}
