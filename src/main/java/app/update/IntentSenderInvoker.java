package app.update;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import functions.SenderFunction;

import kotlin.jvm.internal.Intrinsics;

import launcher.IntentSenderCallback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import nullness.NonNullType;
import nullness.NullableType;

/**
 * Same forwarding as IntentSenderLauncher: every launch argument goes to the delegate unchanged.
 */
public final class IntentSenderInvoker implements IntentSenderCallback {
    public final SenderFunction delegate;

    public IntentSenderInvoker(SenderFunction senderFunction) {
        this.delegate = senderFunction;
    }

    @Override // launcher.IntentSenderCallback
    public final void launch(@NonNull @NonNullType IntentSender intentSender, int i, @Nullable @NullableType Intent intent, int i2, int i3, int i4, @Nullable @NullableType Bundle bundle) {
        Intrinsics.checkNotNullParameter(intentSender, "p0");
        // The ints are boxed for the delegate. Its return value reaches only the null check and
        // never the caller.
        Intrinsics.checkNotNullExpressionValue(this.delegate.invoke(intentSender, Integer.valueOf(i), intent, Integer.valueOf(i2), Integer.valueOf(i3), Integer.valueOf(i4), bundle), "invoke(...)");
    }
}
