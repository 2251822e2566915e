package annotation;

/** A value that may be null. */
public @interface Nullable {}
