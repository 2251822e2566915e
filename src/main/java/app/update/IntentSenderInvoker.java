/*
 * Adapts a seven-argument function to Play Core's IntentSenderForResultStarter, so the function
 * can be used wherever that starter interface is expected.
 */
package app.update;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.play.core.common.IntentSenderForResultStarter;

import kotlin.jvm.functions.Function7;
import kotlin.jvm.internal.Intrinsics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Same forwarding as IntentSenderLauncher: every argument goes to the delegate unchanged.
 */
public final class IntentSenderInvoker implements IntentSenderForResultStarter {
    /**
     * Receives the sender, request code, fill-in intent, three flag ints and the options bundle in
     * that order; its return value is only checked for null.
     */
    public final Function7<? super IntentSender, ? super Integer, ? super Intent, ? super Integer, ? super Integer, ? super Integer, ? super Bundle, ?> delegate;

    public IntentSenderInvoker(Function7<? super IntentSender, ? super Integer, ? super Intent, ? super Integer, ? super Integer, ? super Integer, ? super Bundle, ?> senderFunction) {
        this.delegate = senderFunction;
    }

    @Override
    public final void startIntentSenderForResult(@NonNull IntentSender intentSender, int requestCode, @Nullable Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, @Nullable Bundle options) {
        Intrinsics.checkNotNullParameter(intentSender, "p0");
        // The int arguments are boxed with Integer.valueOf. If the delegate returns null, this
        // call throws, so the delegate must return a non-null value such as Unit.
        Intrinsics.checkNotNullExpressionValue(this.delegate.invoke(intentSender, Integer.valueOf(requestCode), fillInIntent, Integer.valueOf(flagsMask), Integer.valueOf(flagsValues), Integer.valueOf(extraFlags), options), "invoke(...)");
    }
}
