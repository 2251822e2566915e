/*
 * Null-safe equality: two nulls or the same reference count as equal, and otherwise
 * first.equals(second) decides.
 */
package telemetry;

import javax.annotation.CheckForNull;

public final class NullableEquality extends ObjectsBase {
    public static boolean equalsNullable(@CheckForNull Object first, @CheckForNull Object second) {
        return first == second || (first != null && first.equals(second));
    }
}
