/*
 * Adds up the hash codes of a set's elements, counting null as 0 and letting int overflow wrap.
 * For the Integer set {1, 2, null}, the sum is 1 + 2 + 0 = 3.
 */
package telemetry;

import java.util.Iterator;
import java.util.Set;

public final class SetHashing {
    public static int sumHashes(Set set) {
        int sum = 0;
        Iterator iterator = set.iterator();
        int elementHash;
        for(; iterator.hasNext(); sum += elementHash) {
            Object element = iterator.next();
            if (element != null) {
                elementHash = element.hashCode();
            } else {
                elementHash = 0;
            }
        }
        return sum;
    }
}
