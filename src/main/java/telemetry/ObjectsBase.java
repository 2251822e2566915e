package telemetry;

/** The base of the object helpers. */
class ObjectsBase {}
