package qa;

/** The project's marker on the flag API: its classes and members that callers outside may use. */
public @interface a_2 {}
