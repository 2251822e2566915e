// Stand-in: this annotation is not in the served error_prone_annotations; Flag marks methods with
// it to say that ignoring their result is neither checked nor forbidden.
package com.google.errorprone.annotations;

public @interface ResultIgnorabilityUnspecified {}
