package flags;

import android.os.Binder;
import android.os.StrictMode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.errorprone.annotations.InlineMe;
import com.google.errorprone.annotations.ResultIgnorabilityUnspecified;

import n.m1_2;

/**
 * A named value with a fixed default; get() returns a value stored by setCache, otherwise whatever
 * readValue produces for the name.
 */
@qa.a_2
public abstract class Flag<T>
{
    @NonNull
    public final Object defaultValue;
    @NonNull
    public final String name;
    @Nullable
    public Object cachedValue;
    /**
     * Static, so one monitor is shared by every flag of every type.
     */
    public static final Object lock = new Object();

    public Flag(@NonNull String name, @NonNull Object defaultValue)
    {
        super();
        cachedValue = null;
        this.name = name;
        this.defaultValue = defaultValue;
    }

    @ResultIgnorabilityUnspecified
    @qa.a_2
    public static boolean isReady() {

        // Always answers false; the lock is held only for the return.
        Object obj = lock;
        synchronized(obj) {
            return false;
        }
    }

    @NonNull
    @qa.a_2
    public static Flag<Float> floatFlag(@NonNull String name, @NonNull Float defaultValue) {
        return new FloatFlag(name, defaultValue);
    }


    @NonNull
    @qa.a_2
    public static Flag<Integer> intFlag(@NonNull String name, @NonNull Integer defaultValue) {
        return new IntegerFlag(name, defaultValue);
    }

    @NonNull
    @qa.a_2
    public static Flag<Long> longFlag(@NonNull String name, @NonNull Long defaultValue) {
        return new LongFlag(name, defaultValue);
    }

    @NonNull
    @qa.a_2
    public static Flag<String> stringFlag(@NonNull String name, @NonNull String defaultValue) {
        return new StringFlag(name, defaultValue);
    }


    @NonNull
    @qa.a_2
    public static Flag<Boolean> booleanFlag(@NonNull String name, boolean defaultValue) {
        return new BooleanFlag(name, defaultValue);
    }

    @ResultIgnorabilityUnspecified
    @NonNull
    @qa.a_2
    public final T get() {
        Object cached = cachedValue;
        if (cached != null) {
            return (T) cached;
        }
        // Disk reads are permitted only around the read; the finally restores the caller's policy
        // even when readValue throws.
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
                value = readValue(name);
            } finally {
                Binder.restoreCallingIdentity(identity);
            }
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
        // The read result is not cached, so each call without a cached value reads again.
        return (T) value;
    }


    @Deprecated
    @NonNull
    @InlineMe(
            replacement = "this.get()"
    )
    @qa.a_2
    public final T getLegacy() {
        return get();
    }

    @NonNull
    public abstract Object readValue(@NonNull String name);

    @m1_2
    @qa.a_2
    public void setCache(@NonNull T cachedValue) {
        this.cachedValue = cachedValue;
        Object lockObject = lock;
        synchronized (lockObject) {
            synchronized (lockObject) {
            }
        }
    }


    @m1_2
    @qa.a_2
    public void clearCache() {
        cachedValue = null;
    }
}
