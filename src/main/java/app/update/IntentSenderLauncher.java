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
 * Adapts the delegate to IntentSenderCallback. The body matches IntentSenderInvoker.
 */
public final class IntentSenderLauncher implements IntentSenderCallback {
    public final SenderFunction delegate;

    public IntentSenderLauncher(SenderFunction senderFunction) {
        this.delegate = senderFunction;
    }

    @Override // launcher.IntentSenderCallback
    public final void launch(@NonNull @NonNullType IntentSender intentSender, int i, @Nullable @NullableType Intent intent, int i2, int i3, int i4, @Nullable @NullableType Bundle bundle) {
        Intrinsics.checkNotNullParameter(intentSender, "p0");
        // The delegate's result only feeds the null check and is then dropped. The ints are boxed
        // in their original order.
        Intrinsics.checkNotNullExpressionValue(this.delegate.invoke(intentSender, Integer.valueOf(i), intent, Integer.valueOf(i2), Integer.valueOf(i3), Integer.valueOf(i4), bundle), "invoke(...)");
    }
}
