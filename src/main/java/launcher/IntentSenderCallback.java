package launcher;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.play.core.common.IntentSenderForResultStarter;

/** Starts an IntentSender for a result; usable wherever the Play library takes its starter. */
public interface IntentSenderCallback extends IntentSenderForResultStarter {
    void launch(IntentSender intentSender, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, Bundle options);

    @Override
    default void startIntentSenderForResult(IntentSender intentSender, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, Bundle options) {
        launch(intentSender, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags, options);
    }
}
