/*
 * Adapts an Activity to the IntentSenderForResultStarter interface, so code that only holds a
 * starter can launch an IntentSender whose result comes back to that Activity with the given
 * request code.
 */
package app.splitinstall;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.play.core.common.IntentSenderForResultStarter;

/**
 * Activity Intent Sender 启动器
 * <p>
 * 使用 Activity 启动 IntentSender
 *
 */
public final class ActivityIntentSenderStarter implements IntentSenderForResultStarter {
    public final Activity activity;

    /**
     * The installManager argument is not stored; only the Activity is kept for later launches.
     */
    public ActivityIntentSenderStarter(DefaultInstallManager installManager, Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void startIntentSenderForResult(IntentSender intentSender, int requestCode,
            Intent intent, int flagsMask, int flagsValues, int extraFlags,
            Bundle options) throws IntentSender.SendIntentException {
        // 通过 Activity 启动 IntentSender
        this.activity.startIntentSenderForResult(intentSender, requestCode, intent,
                flagsMask, flagsValues, extraFlags);
    }
}
