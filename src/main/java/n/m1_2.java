package n;

/** The project's marker on the flag API's methods that change a flag's cached value. */
public @interface m1_2 {}
