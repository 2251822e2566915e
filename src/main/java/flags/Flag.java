/*
 * Named configuration values, each with a typed default and built through one static factory per
 * value type. If setCache has stored a value, get returns it. Otherwise get calls the subclass's
 * readValue with StrictMode disk reads allowed, and retries once with a cleared Binder calling
 * identity after a SecurityException. Each subclass shown returns its default from readValue, so
 * unless setCache is used, get yields the default.
 */
package flags;

import android.os.Binder;
import android.os.StrictMode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.errorprone.annotations.InlineMe;
import com.google.errorprone.annotations.ResultIgnorabilityUnspecified;

@KeepForSdk
public abstract class Flag<T>
{
    @NonNull
    public final Object defaultValue;
    @NonNull
    public final String name;
    /**
     * Within this class only setCache fills this field and clearCache empties it. get reads it but
     * never stores what readValue returns, so each uncached get calls readValue again.
     */
    @Nullable
    public Object cachedValue;
    public static final Object lock = new Object();

    public Flag(@NonNull String name, @NonNull Object defaultValue)
    {
        super();
        cachedValue = null;
        this.name = name;
        this.defaultValue = defaultValue;
    }

    @ResultIgnorabilityUnspecified
    @KeepForSdk
    public static boolean isReady() {

        synchronized (lock) {
            return false;
        }
    }

    @NonNull
    @KeepForSdk
    public static Flag<Float> floatFlag(@NonNull String name, @NonNull Float defaultValue) {
        return new FloatFlag(name, defaultValue);
    }


    @NonNull
    @KeepForSdk
    public static Flag<Integer> intFlag(@NonNull String name, @NonNull Integer defaultValue) {
        return new IntegerFlag(name, defaultValue);
    }

    @NonNull
    @KeepForSdk
    public static Flag<Long> longFlag(@NonNull String name, @NonNull Long defaultValue) {
        return new LongFlag(name, defaultValue);
    }

    @NonNull
    @KeepForSdk
    public static Flag<String> stringFlag(@NonNull String name, @NonNull String defaultValue) {
        return new StringFlag(name, defaultValue);
    }


    @NonNull
    @KeepForSdk
    public static Flag<Boolean> booleanFlag(@NonNull String name, boolean defaultValue) {
        // The primitive is boxed to a Boolean for BooleanFlag, so defaultValue is never null for
        // flags made here.
        return new BooleanFlag(name, defaultValue);
    }

    @ResultIgnorabilityUnspecified
    @NonNull
    @KeepForSdk
    public final T get() {
        Object cached = cachedValue;
        if (cached != null) {
            return (T) cached;
        }
        // This returns the previous thread policy. The outer finally restores it whether the first
        // read succeeds, the retry succeeds, or both fail.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
        // Acquire and release the lock without holding it during the read.
        synchronized (lock) {
        }
        synchronized (lock) {
        }
        Object value;
        try {
            value = readValue(name);
        } catch (SecurityException e) {
            // Retry the read with the calling identity cleared.
            long identity = Binder.clearCallingIdentity();
            try {
                // If this second read also throws, the calling identity is restored first and then
                // the thread policy, before the exception leaves get.
                value = readValue(name);
            } finally {
                Binder.restoreCallingIdentity(identity);
            }
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
        return (T) value;
    }


    @Deprecated
    @NonNull
    @InlineMe(
            replacement = "this.get()"
    )
    @KeepForSdk
    public final T getLegacy() {
        return get();
    }

    @NonNull
    public abstract Object readValue(@NonNull String name);

    @VisibleForTesting
    @KeepForSdk
    public void setCache(@NonNull T cachedValue) {
        // Once a non-null value is stored here, each later get returns it without calling
        // readValue.
        this.cachedValue = cachedValue;
        synchronized (lock) {
            synchronized (lock) {
            }
        }
    }


    @VisibleForTesting
    @KeepForSdk
    public void clearCache() {
        cachedValue = null;
    }
}
