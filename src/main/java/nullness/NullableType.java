package nullness;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** A type use that may be null. */
@Target(ElementType.TYPE_USE)
public @interface NullableType {}
